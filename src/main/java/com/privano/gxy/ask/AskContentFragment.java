/*
 * Shows one question thread as a chat-style list and lets the user post follow-ups as text or as a
 * photo from the camera or gallery. setAskInfo must run before the view is created, because
 * onCreateView immediately requests the thread details for mInfo.questionId. All network calls
 * share this fragment as listener and are told apart by request type: 1 loads the thread, 2 posts
 * a reply, 3 uploads an image. A successful reply or upload triggers a fresh load, which rebuilds
 * listItems and refreshes the adapter, the remaining follow-up count and the limit banner.
 */
package com.privano.gxy.ask;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.ImageDialogActivity;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.AskDocInfo;
import com.privano.gxy.model.AskInfo;
import com.privano.gxy.view.SingleInputItemWindow;
import com.privano.http.KWHttpRequest;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.chenai.util.BitmapUtil;
import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 咨询内容
 */
public class AskContentFragment extends BaseFragment implements
		View.OnClickListener, KWHttpRequest.KwHttpRequestListener,
		DialogInterface.OnClickListener {

	/**
	 * Rows come from AskContentAdapter; a footer view is added in init before the adapter is set.
	 */
	private ListView listView;
	private AskContentAdapter mAdapter;
	/**
	 * Loader for avatars, configured with the head icon as its loading and failure image.
	 */
	private FinalBitmap mImgLoader;
	/**
	 * Question being shown; its questionId is sent with every detail and reply request.
	 */
	private AskInfo mInfo;
	private TextView tvLeaveNum;

	/** 回复输入框 **/
	private EditText edtContent;
	/**
	 * 上传图片
	 ***/
	private String imgPath;

	/**
	 * Same list object as mInfo.list, so clearing and refilling it on each load also changes the
	 * list held by mInfo.
	 */
	private ArrayList<AskDocInfo> listItems;

	/**
	 * Banner shown only when the server reports zero follow-ups left.
	 */
	private View viewLimit;

	public static AskContentFragment newInstance() {
		AskContentFragment fragment = new AskContentFragment();
		return fragment;
	}

	/**
	 * Must be called before onCreateView; otherwise mInfo is null when requestQuestionInfo reads
	 * its questionId.
	 */
	public void setAskInfo(AskInfo info) {
		mInfo = info;
		listItems = mInfo.list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared MainActivity.IMG_LOADER is switched to the default image placeholder here and
		// switched back to the head icon in onDestroyView, so other screens using it see their
		// usual placeholder again.
		mImgLoader = MainActivity
				.createImgLoader(getApplicationContext());
		mImgLoader.configLoadingImage(R.drawable.icon_head);
		mImgLoader.configLoadfailImage(R.drawable.icon_head);
		MainActivity.IMG_LOADER
				.configLoadingImage(R.drawable.img_defualt);
		MainActivity.IMG_LOADER
				.configLoadfailImage(R.drawable.img_defualt);
		mRoot = inflater.inflate(R.layout.fragment_ask_content, container,
				false);
		// The root stays hidden until the first detail load succeeds in loadFinished.
		mRoot.setVisibility(View.GONE);
		init();
		setTitle("问题正文");
		requestQuestionInfo();
		return mRoot;
	}

	@Override
	public void onDestroyView() {
		MainActivity.IMG_LOADER
				.configLoadingImage(R.drawable.icon_head);
		MainActivity.IMG_LOADER
				.configLoadfailImage(R.drawable.icon_head);
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Sends one of two analytics events depending on the test-data flag.
		if (ParamsConfig.IS_TEST_DATA) {
			MobclickAgent.onEvent(getActivity(), "12-isVisitor");
		} else {
			MobclickAgent.onEvent(getActivity(), "12-isLogin");
		}
	}

	

	private View createHeader() {
		View view = View.inflate(getApplicationContext(),
				R.layout.item_ask_head, null);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_value);
		ImageView imgPhoto = (ImageView) view.findViewById(R.id.img_photo);
		ImageView imgAskPhoto = (ImageView) view
				.findViewById(R.id.img_ask_photo);
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		tvContent.setText(mInfo.questionCon);
		tvTime.setText(mInfo.insertDt);
		tvName.setText(mInfo.fromUserName);
		mImgLoader.display(imgPhoto, mInfo.fromUserUrl);
		if (TextUtils.isEmpty(mInfo.attachUrl)) {
			imgAskPhoto.setVisibility(View.GONE);
		} else {
			imgAskPhoto.setVisibility(View.VISIBLE);
			MainActivity.IMG_LOADER.display(imgAskPhoto,
					mInfo.attachUrl);
			imgAskPhoto.setOnClickListener(this);
		}
		return view;
	}

	private View createFootView() {
		View view = View
				.inflate(getApplicationContext(), R.layout.item_ask_foot, null);
		return view;
	}

	/**
	 * Needs mRoot already inflated, since findViewById looks up views inside it.
	 */
	private void init() {
		viewLimit = findViewById(R.id.tv_no_limit);
		viewLimit.setOnClickListener(this);
		tvLeaveNum = (TextView) findViewById(R.id.tv_leave_num);
		View btnReply = findViewById(R.id.btn_reply);
		View btnPhoto = findViewById(R.id.btn_addphoto);
		btnReply.setOnClickListener(this);
		btnPhoto.setOnClickListener(this);
		edtContent = (EditText) findViewById(R.id.et_reply_edit);

		listView = (ListView) findViewById(R.id.list_view);
		listView.addFooterView(createFootView());
		mAdapter = new AskContentAdapter();
		listView.setAdapter(mAdapter);

	}

	/**
	 * 获取问题信息
	 */
	private void requestQuestionInfo() {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.ASK_DETAIL);
		http.setPostValueForKey("questionId", mInfo.questionId);
		// Request type 1 routes the response to the thread-rebuild branch of loadFinished.
		http.setListener(1, this);
		http.startAsynchronous();
	}

	/**
	 * 提交问题
	 * 
	 * @param content
	 */
	private void requestSubmitAsk(String content, String imgUrl) {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.ASK_ADD_CONTENT);
		http.setPostValueForKey("questionId", mInfo.questionId);
		// Content and image are exclusive: an empty content sends imgUrl with type "2", otherwise
		// the text with type "1". For example, requestSubmitAsk(null, url) posts url as type "2".
		http.setPostValueForKey("answerContents",
				TextUtils.isEmpty(content) ? imgUrl : content);
		http.setPostValueForKey("type", TextUtils.isEmpty(content) ? "2" : "1");
		// Request type 2; on success loadFinished reloads the thread and clears the input box.
		http.setListener(2, this);
		http.startAsynchronous();
	}

	/**
	 * 提交
	 */
	private void requestSubmitAsk() {
		// Length is checked in UTF-16 units: "a" is rejected with the range message, "ab" is
		// submitted, and 501 characters are rejected.
		String str = edtContent.getText().toString();
		if (TextUtils.isEmpty(str)) {
			showToast("请输入内容");
		} else if (str.length() < 2 || str.length() > 500) {
			showToast("请输入2-500字符，包含汉字、字母数字、符号");
		} else {
			requestSubmitAsk(str, null);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Dispatches the reply button, photo button and question attachment image.
		case R.id.btn_reply:
			requestSubmitAsk();
			break;
		case R.id.btn_addphoto:
			toChangePhoto();
			break;
		case R.id.img_ask_photo:
			Intent intent = new Intent(getActivity(),
					ImageDialogActivity.class);
			intent.putExtra("pic", mInfo.attachUrl);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Any failure, whatever the request type, only closes the dialog and shows the time-out
	 * message; the list is left unchanged.
	 */
	@Override
	public void loadFailed(int requestType, int errorCode) {
		cancelProDialog();
		showToast(R.string.time_out);
	}

	@Override
	public void loadFinished(int requestType, byte[] response) {
		cancelProDialog();
		switch (requestType) {
		case 1:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(response);
				if (packet.getResultCode() == 0) {
					mRoot.setVisibility(View.VISIBLE);
					// Rebuild order: the question text as a type-1 row, then the attachment as an
					// image row if present, then the server answers. All question rows have
					// answerUserType 1, so they render on the right.
					listItems.clear();
					AskDocInfo ask = new AskDocInfo();
					ask.continueType = 1;
					ask.answerCon = mInfo.questionCon;
					ask.answerUserType = 1;
					ask.answerUserName = mInfo.fromUserName;
					ask.answerUserUrl = mInfo.fromUserUrl;
					ask.insertDt = mInfo.insertDt;
					listItems.add(ask);
					if (!TextUtils.isEmpty(mInfo.attachUrl)) {
						AskDocInfo ask1 = new AskDocInfo();
						// continueType 0 makes the adapter treat answerCon as an image URL rather
						// than text.
						ask1.continueType = 0;
						ask1.answerCon = mInfo.attachUrl;
						ask1.answerUserType = 1;
						ask1.insertDt = mInfo.insertDt;
						ask1.answerUserName = mInfo.fromUserName;
						ask1.answerUserUrl = mInfo.fromUserUrl;
						listItems.add(ask1);
					}
					JSONObject body = packet.getJSONObject("body");
					JSONArray list = body.getJSONArray("list");
					int len = list.length();
					// The server list is walked from last to first, so a list [a, b, c] is
					// appended as c, b, a after the question rows.
					for (int i = len - 1; i >= 0; i--) {

						JSONObject obj = list.getJSONObject(i);
						AskDocInfo info = new AskDocInfo();
						info.answerCon = obj.optString("answerCon");
						info.answerUserName = obj.optString("answerUserName");
						info.answerUserType = obj.optInt("answerUserType");
						info.continueType = obj.optInt("continueType");
						info.questionAnswerId = obj
								.optString("questionAnswerId");
						info.answerUserUrl = obj.optString("answerUserUrl");
						info.insertDt = obj.optString("insertDt");
						listItems.add(info);

					}
					// optInt yields 0 when leaveNum is absent, which shows the limit banner.
					mInfo.leaveNum = body.optInt("leaveNum");
					mAdapter.notifyDataSetChanged();
					// Scrolls to the last row of the thread.
					listView.setSelection(listItems.size() - 1);
					tvLeaveNum.setText(String.format("您的追问次数还剩%d次",
							mInfo.leaveNum));
					// Zero remaining follow-ups shows the limit banner; any other value, including
					// negative, hides it.
					if (mInfo.leaveNum == 0) {
						viewLimit.setVisibility(View.VISIBLE);
					} else {
						viewLimit.setVisibility(View.GONE);
					}
				} else {
					showToast(packet.getResultMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(response);
				if (packet.getResultCode() == 0) {
					// Reloading rebuilds the whole thread from the server instead of appending the
					// new reply locally.
					requestQuestionInfo();
					edtContent.setText("");
				} else {
					showToast(packet.getResultMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				PrivanoPacket packet = PrivanoPacket.fromJsonString(response);
				if (packet.getResultCode() == 0) {
					// The upload response's body.url becomes the content of an image reply of type
					// "2".
					String imgUrl = packet.getJSONObject("body").optString("url");
					requestSubmitAsk(null, imgUrl);
					requestQuestionInfo();
					edtContent.setText("");
					MobclickAgent.onEvent(getActivity(), "ask_img_upload");
				} else {
					showToast(packet.getResultMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public boolean onBackPress() {
		return false;
	}

	class AskContentAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public AskDocInfo getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so every branch below sets visibility, gravity and background
			// explicitly to clear state left by the previous row.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_ask_content, null);
			}
			ImageView imgPhotoLeft = null;
			ImageView imgPhotoRight = null;
			TextView tvContent = null;
			TextView tvLeft = null;
			TextView tvRight = null;
			ImageView imgContent = (ImageView) convertView
					.findViewById(R.id.iv_content);
			tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			TextView tvTime = (TextView) convertView
					.findViewById(R.id.tv_value);
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			View layoutLeft = convertView.findViewById(R.id.layout_left);
			View layoutRight = convertView.findViewById(R.id.layout_right);
			View layoutContent = convertView
					.findViewById(R.id.layout_ask_content);
			AskDocInfo info = getItem(position);
			// answerUserType 1 puts the bubble on the right with the right avatar; any other value
			// uses the left layout.
			if (info.answerUserType == 1) {
				layoutLeft.setVisibility(View.GONE);
				layoutRight.setVisibility(View.VISIBLE);
				imgPhotoRight = (ImageView) convertView
						.findViewById(R.id.img_right);
				tvRight = (TextView) convertView.findViewById(R.id.tv_right);
				tvName.setGravity(Gravity.RIGHT);
				layoutContent
						.setBackgroundResource(R.drawable.ask_layout_right);
				mImgLoader.display(imgPhotoRight, info.answerUserUrl);
			} else {
				imgPhotoLeft = (ImageView) convertView.findViewById(R.id.img_left);
				tvLeft = (TextView) convertView.findViewById(R.id.tv_left);
				layoutLeft.setVisibility(View.VISIBLE);
				layoutRight.setVisibility(View.GONE);
				tvName.setGravity(Gravity.LEFT);
				layoutContent
						.setBackgroundResource(R.drawable.ask_layout_left);
				mImgLoader.display(imgPhotoLeft, info.answerUserUrl);
			}
			tvName.setText(info.answerUserName);
			// Type 1 shows answerCon as text; every other value treats it as an image URL, stored
			// as the view's tag for the click handler.
			if (info.continueType == 1) {// 文字
				tvContent.setText(info.answerCon);
				imgContent.setVisibility(View.GONE);
				tvContent.setVisibility(View.VISIBLE);
			} else {// 图片
				MainActivity.IMG_LOADER.display(imgContent,
						info.answerCon);
				imgContent.setVisibility(View.VISIBLE);
				imgContent.setTag(info.answerCon);
				imgContent.setOnClickListener(this);
				tvContent.setVisibility(View.GONE);
			}
			try {

				// Keeps the text up to the last colon, so "10:20:30" shows "10:20". A value with
				// no colon or a null value throws, which is caught and leaves the time text as it
				// was.
				tvTime.setText(info.insertDt.substring(0,
						info.insertDt.lastIndexOf(":")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.iv_content:
				// The tag holds the image URL set in getView.
				ImageDialogActivity.showImg(getActivity(), v.getTag().toString());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * change photo
	 */
	private void toChangePhoto() {
		// Item positions map to the switch below: 0 opens the camera, 1 opens the gallery, and 2
		// (cancel) falls to the default, doing nothing.
		String items[] = new String[]{"手机拍照", "从相册上传", "取消"};
		DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			    switch (which) {
				case 0:
					toCamera();
					break;
				case 1:
					toPhoto();
					break;
				default:
					break;
				}
			}
		};
		SingleInputItemWindow dialog = new SingleInputItemWindow(getContext(),
        		items, "选择方式", -1, 0, 0);
		dialog.setOnItemClick(onItemClick);
		dialog.setOutTouchCancel(true);
		dialog.showAtLocation(mRoot, Gravity.CENTER,0,0);
    }

	/**
	 * 选择图片后的回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the callers: 0 from toCamera, 1 from toPhoto. Results other than
		// RESULT_OK are ignored.
		if (resultCode == Activity.RESULT_OK) {
			try {
				if (requestCode == 0) {
					// 从相机返回的数据
					Bitmap myBitmap = BitmapUtil.getBitmapFromPath(
							ParamsConfig.IMG_CACHE_PATH + "/head.png", 800, 800);
					// The camera writes to this fixed file, passed as the "output" extra in
					// toCamera. imgPath must be set before submitImage, which uploads the file at
					// imgPath.
					imgPath = ParamsConfig.IMG_CACHE_PATH + "/head.png";
					submitImage(myBitmap);
				} else if (requestCode == 1) {
					// 从相册返回的数据
					String picPath = getAbsoluteImageFromUri(data.getData());
					// The gallery path comes from the media store query, falling back to the URI's
					// own path.
					Bitmap myBitmap = BitmapUtil.getBitmapFromPath(picPath, 800,
							800);
					imgPath = picPath;
					submitImage(myBitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading or decoding the chosen image ends here with a toast;
				// no upload is started.
				showToast("图片选择出错");
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** 从uri取得绝对地址 **/
	private String getAbsoluteImageFromUri(Uri uri) {
		// Asks the content resolver for the DATA column and returns its value from the first row;
		// when the resolver or cursor is null, uri.getPath() is returned instead.
		String[] proj = {MediaStore.Images.Media.DATA};
		if (getActivity().getContentResolver() != null) {
			Cursor cursor = getActivity().getContentResolver().query(uri, proj,
					null, null, null);
			if (cursor != null) {
				try {
					int columnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					return cursor.getString(columnIndex);
				} finally {
					// The cursor is closed in finally, so it is released even if the column lookup
					// throws.
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/**
	 * 上传图片
	 * 
	 * @param bitmap
	 */
	private void submitImage(Bitmap bitmap) {
		showProDialog("请稍候...");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.SUBMIT_IMG_NEW);
		// The upload reads the file at imgPath, not the bitmap, so imgPath must be set before this
		// call and the bitmap can be recycled right after the request starts.
		http.setUploadFileForKey("file", imgPath);
		// Request type 3; on success loadFinished posts the returned URL as an image reply.
		http.setListener(3, this);
		http.startAsynchronous();
		// 释放位图
		try {
			// A null bitmap throws here; the exception is caught and the upload already started is
			// not affected.
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转到相机
	 */
	private void toCamera() {
		if (Util.SDCardExists()) {
			File vFile = new File(ParamsConfig.IMG_CACHE_PATH + "/head.png");
			// Only the parent directories are created; the camera app writes the file itself to
			// the URI given as EXTRA_OUTPUT.
			if (!vFile.exists()) {
				File vDirPath = vFile.getParentFile();
				vDirPath.mkdirs();
			}
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vFile));
			// Request code 0 tells onActivityResult to read the fixed camera file.
			startActivityForResult(cameraIntent, 0);
		} else {
			showToast("存储卡不可用，暂无法完成拍照!");
		}

	}

	/**
	 * 转到相册
	 */
	private void toPhoto() {
		if (Util.SDCardExists()) {
			Intent galleryIntent = new Intent(
					Intent.ACTION_PICK,
					null);
			// Restricts the picker to images in external media storage; the chosen item's URI
			// arrives as data.getData() under request code 1.
			galleryIntent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(galleryIntent, 1);
		} else {
			showToast("存储卡不可用，暂无法从相册提取相片!");
		}

	}

}
