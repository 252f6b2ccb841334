/*
 * Builds and runs the form for creating or editing a family member's profile and health-assessment
 * answers. asyncInit reads the input definitions from a local database on a worker thread and
 * groups them by group name. init then builds one group panel per group, with an InputItemView for
 * each model, and all later code finds those views by tag. Check listeners, loadTNB and
 * onListChange show or hide dependent rows according to sex and the hypertension answer, and
 * checkLayoutBound then restyles each group's visible rows. Saving may first upload a cropped head
 * image and then posts the fields; loadFinished routes replies by request type 1 (submit), 2
 * (member info) or 3 (image).
 */
package com.privano.gxy.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.assess.AssessQuestionFragment;
import com.privano.gxy.db.InputDataDB;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.InputModel;
import com.privano.gxy.view.InputItemView;
import com.privano.gxy.view.SingleInputItemWindow;
import com.privano.http.KWHttpRequest;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chenai.util.Base64Coder;
import org.chenai.util.BitmapUtil;
import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCreateFragment1 extends BaseFragment implements View.OnClickListener, KWHttpRequest.KwHttpRequestListener {

	/**
	 * Holds the row names kept visible and marked required in assessment mode (fromEdit). Because
	 * the list is static, the two entries that onCreateView removes for an existing member stay
	 * removed for every later instance in the same process.
	 */
	private static List<String> needSignViewNames;// 需要标记的名字

	private ScrollView mScrollView;// 滑动之用
	private LinearLayout layoutRoot;
	/**
	 * Every InputItemView that createGroup builds, in creation order; setEditStatus enables or
	 * disables all of them together.
	 */
	private ArrayList<InputItemView> mAllView;// 保存所有的组件
	private ImageView imgHead;
	private ArrayList<InputItemView> mTNBlist;// 高血压的选中部件
	private InputItemView sexView;
	/**
	 * Set from the upload reply in parseSubmitImg or from the loaded photo in parseMemberInfo;
	 * toSubmit posts it only when a new bitmap was picked.
	 */
	private String mImgHeadUrl;// 头像地址
	/**
	 * The question rows whose values parseMemberInfo fills from MEMBER_ARCHIVE and toSubmit
	 * serialises into the param field.
	 */
	private ArrayList<InputItemView> mCaseViews;// 保存评估问题组件
	/**
	 * The cropped image from the crop result. When it is non-null, saving uploads it first and
	 * only then submits the member.
	 */
	private Bitmap mImgBitmap;
	private boolean isFirstCreate;// 是否是第一次新建
	private boolean isEdit;// 编辑状态
	private String mId;// 成员id
	private View btnMore;// 更多

	/**
	 * Built on the thread that creates the fragment; asyncInit posts init through it so the views
	 * are touched on that thread and not on the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		}
	};
	private InputItemView tnbView;
	/**
	 * 1 for male, 2 for female, kept up to date by onListChange; toSubmit reads it to pick which
	 * relation row to send.
	 */
	private int mSex = 2;// 默认为女
	/**
	 * Read in onCreateView and createGroup, so it must be set before the fragment's view is
	 * created.
	 */
	private boolean fromEdit;

	public static MemberCreateFragment1 newInstance() {
		return newInstance(null);
	}

	static {
		// Each entry must match a model name exactly after trim, because createGroup tests
		// needSignViewNames.contains(model.name.trim()).
		String[] strings = { "姓名", "性别", "与本人关系", "出生日期", "你是否患高血压或服用过治疗高血压的药物", "何时确诊高血压", "你上一次做血压测量的时间为", "是否饮酒（一杯的量是啤酒350ml或红酒150ml或低度白酒45ml）", "看病时是否有固定的医生", "你是否患糖尿病或服用过治疗糖尿病的药物", "你是否患高胆固醇或服用过治疗高胆固醇的药物", "你上一次做胆固醇测试的时间为", "你多久运动一次，比如健身、跳舞、散步、体力劳动等", "你平均每次运动多长时间", "是否吸烟", "你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg", "你的近亲中是否有糖尿病患者" };
		needSignViewNames = new ArrayList<String>();
		for (String str : strings) {
			needSignViewNames.add(str);
		}
	}

	/**
	 * A null or empty id opens create mode; any other id makes onCreateView and init treat the
	 * fragment as editing that member.
	 */
	public static MemberCreateFragment1 newInstance(String id) {
		MemberCreateFragment1 fragment = new MemberCreateFragment1();
		Bundle args = new Bundle();
		args.putString("mId", id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Switches the form to assessment mode: only rows listed in needSignViewNames are shown, and a
	 * successful save opens the question screen.
	 */
	public void setFromEdit(boolean fromEdit) {
		this.fromEdit = fromEdit;
	}

	public void setFirstCreateMember(boolean isFirstCreate) {
		this.isFirstCreate = isFirstCreate;
	}

	/**
	 * For each group panel, the first visible row gets the top background and every later visible
	 * row the centre one; then the last of them is changed to the bottom background, and a lone
	 * visible row gets the border. Example: rows A (GONE), B, C and D give B top, C centre and D
	 * bottom. Every child of layout_root must contain a group_list.
	 */
	private void checkLayoutBound() {
		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		int len = layoutRoot.getChildCount();
		for (int i = 0; i < len; i++) {
			LinearLayout listView = (LinearLayout) layoutRoot.getChildAt(i).findViewById(R.id.group_list);
			int first = -1;
			int last = -1;
			int size = listView.getChildCount();
			for (int j = 0; j < size; j++) {
				View view = listView.getChildAt(j);
				if (view.getVisibility() == View.VISIBLE) {
					if (first == -1) {
						first = j;
						view.setBackgroundResource(R.drawable.button_white_up);
					} else {
						last = j;
						view.setBackgroundResource(R.drawable.button_white_center);
					}
				}
			}
			// last stays -1 when at most one row is visible, so a group with exactly one visible
			// row falls to the border case.
			if (last != -1) {
				listView.getChildAt(last).setBackgroundResource(R.drawable.button_white_buttom);
			} else if (first != -1) {
				listView.getChildAt(first).setBackgroundResource(R.drawable.button_border);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root stays hidden until its data is ready: init shows it in create mode and
		// parseMemberInfo shows it in edit mode.
		mRoot = inflater.inflate(R.layout.fragment_create_member2, container, false);
		mRoot.setVisibility(View.GONE);
		btnMore = findViewById(R.id.btn_more);
		btnMore.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.view_scroll);
		try {
			// getArguments() is null for a fragment not made by newInstance; the catch then leaves
			// mId null and the form opens in create mode.
			mId = getArguments().getString("mId");
			if (!TextUtils.isEmpty(mId)) {
				// Removing these entries keeps the diagnosis and doctor rows out of the
				// assessment-mode list for existing members.
				needSignViewNames.remove("何时确诊高血压");
				needSignViewNames.remove("看病时是否有固定的医生");
				this.setTitle("基本档案");
				isEdit = true;
			} else {
				// Both branches start in edit mode, so init's setEditStatus call puts the Save
				// button up straight away.
				isEdit = true;
				this.setTitle("新建成员");
				btnMore.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView ivMemberHeaderBG = (ImageView) findViewById(R.id.img_member_head_bg);

		// Assessment mode shows a notice and a different header image, and overrides the title.
		if (fromEdit) {
			Toast.makeText(getApplicationContext(), "系统将调用您的档案信息进行评估，这些信息将对评估结果产生影响，请如实填写。", Toast.LENGTH_LONG).show();
			this.setTitle("健康评估");
			ivMemberHeaderBG.setImageResource(R.drawable.member_head_bg1);
		} else {
			ivMemberHeaderBG.setImageResource(R.drawable.member_head_bg);
		}

		asyncInit();

		return mRoot;
	}

	@Override
	public void onDestroyView() {
		hideRightButton();
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Needs init to have run, since mAllView and imgHead are assigned there. When turning editing
	 * off, the Edit button replaces Save only for an existing member.
	 */
	public void setEditStatus(boolean editable) {
		this.isEdit = editable;
		int len = mAllView.size();
		for (int i = 0; i < len; i++) {
			InputItemView itemView = mAllView.get(i);
			if (editable) {

				itemView.setEnabled(true);
			} else {

				itemView.setEnabled(false);
			}
		}
		if (editable) {
			imgHead.setEnabled(true);
			if (TextUtils.isEmpty(mId)) {
			} else {
			}
			// The same right button gives onClick a save when isEdit is true and a switch back to
			// editing otherwise.
			this.setRightButton("保存", this);
		} else {
			imgHead.setEnabled(false);
			if (!TextUtils.isEmpty(mId)) {
				this.hideLeftButton();
				this.setRightButton("编辑", this);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 异步进行初始化
	 */
	private void asyncInit() {
		// The progress dialog stays up until init closes it in create mode, or until loadFinished
		// closes it after the member request.
		showProDialog("加载中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputDataDB db = new InputDataDB(getApplicationContext());
				ArrayList<InputModel> models = db.getCreateMemberInputModels();
				db.close();
				// HashMap keeps no order, so groups records each group name as it first appears,
				// and the panels follow the database order.
				ArrayList<String> groups = new ArrayList<String>();
				HashMap<String, ArrayList<InputModel>> map = new HashMap<String, ArrayList<InputModel>>();
				for (InputModel m : models) {
					if (map.containsKey(m.group)) {
						map.get(m.group).add(m);
					} else {
						ArrayList<InputModel> ms = new ArrayList<InputModel>();
						map.put(m.group, ms);
						ms.add(m);
						groups.add(m.group);
					}
				}
				// Hands the grouped models to the handler's thread, because views may only be
				// built there.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						init(groups, map);
					}
				});
			}
		}).start();
	}

	/**
	 * 初始化组件
	 * 
	 * @param groups
	 * @param map
	 */
	private void init(ArrayList<String> groups, HashMap<String, ArrayList<InputModel>> map) {

		// These lists must exist before createGroup runs, since it adds each row to mAllView and
		// mCaseViews as it builds it.
		mTNBlist = new ArrayList<InputItemView>();
		mAllView = new ArrayList<InputItemView>();
		mCaseViews = new ArrayList<InputItemView>();
		imgHead = (ImageView) findViewById(R.id.img_photo);
		imgHead.setOnClickListener(this);
		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		for (String group : groups) {
			layoutRoot.addView(createGroup(group, map.get(group)), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		sexView = getInputViewByTag("性别");
		tnbView = getInputViewByTag("你是否患高血压或服用过治疗高血压的药物");

		// The hypertension row is always marked required, and loadTNB sets the dependent rows from
		// its starting answer.
		tnbView.setInputSign(true);
		loadTNB(tnbView.getCheckIndex() == 0);

		// Index 0 of a cholesterol or diabetes answer shows the matching last-test row. For sex,
		// index 0 means male. For exercise frequency, index 0 hides the duration row.
		InputItemView.OnCheckListener listener = new InputItemView.OnCheckListener() {

			@Override
			public void onCheck(InputItemView view, int check) {
				if ("你是否患高胆固醇或服用过治疗高胆固醇的药物".equals(view.getTag())) {
					getInputViewByTag("你上一次做胆固醇测试的时间为？").setVisibility(check == 0 ? View.VISIBLE : View.GONE);
				} else if ("你是否患糖尿病或服用过治疗糖尿病的药物".equals(view.getTag())) {
					getInputViewByTag("你上一次做血糖测量的时间为？").setVisibility(check == 0 ? View.VISIBLE : View.GONE);
				} else if ("性别".equals(view.getTag())) {
					onListChange(check == 0, tnbView.getCheckIndex());
				} else if ("你多久运动一次，比如健身、跳舞、散步、体力劳动等".equals(view.getTag())) {
					getInputViewByTag("你平均每次运动多长时间 ").setVisibility(check == 0 ? View.GONE : View.VISIBLE);
				}
				checkLayoutBound();
			}
		};
		sexView.setCheckListener(listener);
		sexView.setCheck(false);// 更改选择事件
		InputItemView cholesterolView = getInputViewByTag("你是否患高胆固醇或服用过治疗高胆固醇的药物");
		InputItemView diabetesView = getInputViewByTag("你是否患糖尿病或服用过治疗糖尿病的药物");
		InputItemView exerciseView = getInputViewByTag("你多久运动一次，比如健身、跳舞、散步、体力劳动等");
		cholesterolView.setCheckListener(listener);
		diabetesView.setCheckListener(listener);
		exerciseView.setCheckListener(listener);

		// Runs when a hypertension choice is picked; which is the chosen index, and index 0 shows
		// the diagnosis and doctor rows.
		tnbView.setOnRadioClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onListChange(sexView.isCheck(), which);
				loadTNB(which == 0);
			}
		});

		// Edit mode: the root stays hidden until parseMemberInfo fills the values and applies the
		// same dependency rules.
		if (!TextUtils.isEmpty(mId)) {
			requestMemberInfo(mId);
			setEditStatus(isEdit);
			if (fromEdit) {
				setTitle("健康评估");
			} else {
				setTitle("基本档案");
			}
		} else {
			// Create mode applies the dependency rules to the default answers; an exercise index
			// of -1 (nothing chosen) hides the duration row like index 0 does.
			loadTNB(tnbView.getCheckIndex() == 0);
			onListChange(sexView.isCheck(), tnbView.getCheckIndex());
			int exerciseIndex = exerciseView.getCheckIndex();
			getInputViewByTag("你平均每次运动多长时间 ").setVisibility(exerciseIndex == 0 || exerciseIndex == -1 ? View.GONE : View.VISIBLE);
			getInputViewByTag("你上一次做胆固醇测试的时间为？").setVisibility(cholesterolView.getCheckIndex() == 0 ? View.VISIBLE : View.GONE);
			getInputViewByTag("你上一次做血糖测量的时间为？").setVisibility(diabetesView.getCheckIndex() == 0 ? View.VISIBLE : View.GONE);

			mRoot.setVisibility(View.VISIBLE);
			cancelProDialog();
			setEditStatus(isEdit);
			this.setTitle("新建成员");
		}

		checkLayoutBound();

		// Needs at least four group panels. Groups 1 to 3 and all their children start hidden
		// until the user taps the more button.
		ViewGroup layout1 = (ViewGroup) layoutRoot.getChildAt(1);
		ViewGroup layout2 = (ViewGroup) layoutRoot.getChildAt(2);
		ViewGroup layout3 = (ViewGroup) layoutRoot.getChildAt(3);

		layout1.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		layout3.setVisibility(View.GONE);

		for (int i = 0; i < layout1.getChildCount(); i++) {
			layout1.getChildAt(i).setVisibility(View.GONE);
		}
		for (int i = 0; i < layout2.getChildCount(); i++) {
			layout2.getChildAt(i).setVisibility(View.GONE);
		}
		for (int i = 0; i < layout3.getChildCount(); i++) {
			layout3.getChildAt(i).setVisibility(View.GONE);
		}
	}

	/**
	 * 性别发生改变
	 * 
	 * @param isMan
	 * @param tnb
	 */
	private void onListChange(boolean isMan, int tnb) {

		// Shows the relation row that matches the sex. The pregnancy row stays hidden for men and
		// is shown for women only when the hypertension answer is not index 0.
		InputItemView viewWomen = (InputItemView) layoutRoot.findViewWithTag("与本人关系(女)");
		InputItemView viewMan = (InputItemView) layoutRoot.findViewWithTag("与本人关系(男)");
		InputItemView pregnancyView = (InputItemView) layoutRoot.findViewWithTag("你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg？");
		if (isMan) {
			mSex = 1;// 男
			viewMan.setVisibility(View.VISIBLE);
			viewWomen.setVisibility(View.GONE);
			pregnancyView.setVisibility(View.GONE);
		} else {
			mSex = 2;// 女
			// Checks the current tnbView index, not the tnb argument.
			if (tnbView.getCheckIndex() != 0) {
				pregnancyView.setVisibility(View.VISIBLE);
				pregnancyView.setBackgroundResource(R.drawable.button_white_buttom);
			}
			viewMan.setVisibility(View.GONE);
			viewWomen.setVisibility(View.VISIBLE);
		}
		// 遍历组的更改位置状态
		checkLayoutBound();
	}

	/**
	 * 跟高血压相关
	 * 
	 * @param isTNB
	 */
	private void loadTNB(boolean isTNB) {
		// isTNB true shows the diagnosis and doctor rows and hides the pregnancy row. False hides
		// both rows and shows the pregnancy row when the sex index is not 0 (not male).
		InputItemView pregnancyView = (InputItemView) layoutRoot.findViewWithTag("你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg？");

		View diagnosisView = getInputViewByTag("何时确诊高血压");
		View doctorView = getInputViewByTag("看病时是否有固定的医生");
		if (isTNB) {
			diagnosisView.setVisibility(View.VISIBLE);
			doctorView.setVisibility(View.VISIBLE);
			pregnancyView.setVisibility(View.GONE);
		} else {
			if (sexView.getCheckIndex() != 0) {
				pregnancyView.setVisibility(View.VISIBLE);
			}

			diagnosisView.setVisibility(View.GONE);
			doctorView.setVisibility(View.GONE);

			// In assessment mode with no hypertension, the relatives-diabetes row and the whole
			// last group panel are hidden as well.
			if (fromEdit) {
				InputItemView view = getInputViewByTag("你的近亲中是否有糖尿病患者");
				view.setVisibility(View.GONE);
				View lastGroup = layoutRoot.getChildAt(layoutRoot.getChildCount() - 1);
				lastGroup.setVisibility(View.GONE);
			}
		}
		checkLayoutBound();
	}

	/**
	 * 创建一组分隔
	 * 
	 * @param group
	 *            分隔名称
	 * @param models
	 *            组内的model集合
	 * @return
	 */
	private final View createGroup(String group, ArrayList<InputModel> models) {
		// A name holding a full-width parenthesis is split at it. For example,
		// "基本信息（完整的资料有利于健康评估）" shows "基本信息" as the title and "（完整的资料有利于健康评估）" as the description.
		// An empty name hides both texts.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_group, null);

		TextView tvName = (TextView) view.findViewById(R.id.group_name);
		TextView tvDesc = (TextView) view.findViewById(R.id.group_decs);
		if (TextUtils.isEmpty(group)) {
			tvName.setVisibility(View.GONE);
			tvDesc.setVisibility(View.GONE);
		} else if (group.contains("（")) {
			tvName.setText(group.substring(0, group.indexOf("（")));
			tvDesc.setText(group.substring(group.indexOf("（"), group.indexOf("）") + 1));
		} else {
			tvName.setText(group);
		}
		LinearLayout listView = (LinearLayout) view.findViewById(R.id.group_list);

		// last ends as the index of the last row left visible. In assessment mode only rows named
		// in needSignViewNames count; otherwise every row does.
		int last = -1;
		int len = models.size();
		for (int i = 0; i < len; i++) {
			InputModel model = models.get(i);
			final InputItemView itemView = new InputItemView(getActivity());
			itemView.setInputModel(model);
			mAllView.add(itemView);
			if (fromEdit) {
				if (needSignViewNames.contains(model.name.trim())) {
					itemView.setInputSign(true);
					last = i;
				} else {
					itemView.setVisibility(View.GONE);
				}
			} else {
				last = i;
			}
			// Decides which rows go into mCaseViews for upload. The hypertension row and its two
			// follow-up rows always do, and so does any row in a named group other than the
			// basic-information group. Rows with an empty group are only marked required.
			if ("你是否患高血压或服用过治疗高血压的药物".equals(model.name)) {
				mCaseViews.add(itemView);
				itemView.setInputSign(true);
			} else if ("何时确诊高血压".equals(model.name) || "看病时是否有固定的医生".equals(model.name)) {

				mCaseViews.add(itemView);
				if (fromEdit)
					itemView.setInputSign(true);
			} else if (TextUtils.isEmpty(model.group)) {// 最开始的项
				itemView.setInputSign(true);
			} else if (!model.group.equals("基本信息（完整的资料有利于健康评估）")) {
				mCaseViews.add(itemView);
			}

			itemView.setBackgroundResource(R.drawable.button_white_center);
			listView.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Rows of type 7 get no row-wide click handler, so their own input takes the touch.
			if (itemView.mInputModel.type != 7)
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						itemView.checkOnClick();
					}
				});
		}
		// A group with no visible row is hidden. With one row, that row gets the border. Otherwise
		// the first row gets the top background and the last visible row the bottom one;
		// checkLayoutBound later refines this.
		if (last == -1) {
			view.setVisibility(View.GONE);
		} else if (last == 0) {
			listView.getChildAt(0).setBackgroundResource(R.drawable.button_border);
		} else {
			listView.getChildAt(0).setBackgroundResource(R.drawable.button_white_up);
			listView.getChildAt(last).setBackgroundResource(R.drawable.button_white_buttom);
		}
		// 新建成员时先隐藏有名称的分组
		if (TextUtils.isEmpty(mId) && !TextUtils.isEmpty(group)) {
			view.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * The camera writes into head.png in the image cache directory, creating its parent folders
	 * first; request code 0 tells onActivityResult to crop that file.
	 */
	private void toCamera() {
		if (!Util.SDCardExists()) {
			showToast("存储卡不可用，暂无法完成拍照!");
			return;
		}
		File vFile = new File(ParamsConfig.IMG_CACHE_PATH + "/head.png");
		if (!vFile.exists()) {
			File vDirPath = vFile.getParentFile();
			vDirPath.mkdirs();
		}
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vFile));
		startActivityForResult(cameraIntent, 0);
	}

	/**
	 * Request code 1 tells onActivityResult to crop the returned content URI.
	 */
	private void toPhoto() {
		if (!Util.SDCardExists()) {
			showToast("存储卡不可用，暂无法从相册提取相片!");
			return;
		}
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
		galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(galleryIntent, 1);
	}

	/**
	 * 点击头像事件
	 */
	private void toChangeHead() {
		String[] items = new String[] { "手机拍照", "从相册上传", "取消" };
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 2 (cancel) matches no case, so it does nothing beyond the window's own
				// handling.
				switch (which) {
				case 0:
					toCamera();
					break;
				case 1:
					toPhoto();
					break;
				}
			}
		};
		SingleInputItemWindow dialog = new SingleInputItemWindow(getContext(), items, "选择方式", -1, 0, 0);
		dialog.setOnItemClick(listener);
		dialog.setOutTouchCancel(true);
		dialog.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
	}

	/**
	 * 更改头像
	 * 
	 * @param bitmap
	 */
	private final void onChangeHead(Bitmap bitmap) {
		// A null bitmap keeps the current photo.
		if (bitmap != null) {
			imgHead.setImageBitmap(bitmap);
		}
	}

	/**
	 * 根据tag设置显示的value
	 * 
	 * @param tag
	 * @param value
	 * @throws JSONException
	 */
	private void setValueByTag(String tag, String value) throws JSONException {// {"value":"30","code":""}
		// Types 2, 6 and 7 keep the text in value; every other type keeps a choice code in code.
		// For example, tag "身高" with "170" on a type 2 row gives {"value":"170","code":""}. An
		// empty value or "null" is skipped, and a missing tag ends in the catch.
		if ((TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value))) {
			return;
		}
		try {
			InputItemView view = (InputItemView) layoutRoot.findViewWithTag(tag);
			JSONObject object = new JSONObject();
			if (view.getInputModel().type == 2 || view.getInputModel().type == 6 || view.getInputModel().type == 7) {
				object.put("value", value);
				object.put("code", "");
			} else {
				object.put("value", "");
				object.put("code", value);
			}
			view.setValue(object.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据tag获取显示的value
	 * 
	 * @param tag
	 * @return
	 */
	private String getValueByTag(String tag) {
		// Plain text with no brace comes back unchanged. JSON yields its value or code field,
		// using the same type split as setValueByTag, and unparsable JSON gives "". A tag with no
		// view throws here, where it is not caught.
		InputItemView view = (InputItemView) layoutRoot.findViewWithTag(tag);
		String value = view.getValue();
		if (TextUtils.isEmpty(value) || !value.contains("{")) {
			return value;
		}
		try {
			if (view.getInputModel().type == 2 || view.getInputModel().type == 6 || view.getInputModel().type == 7) {
				value = new JSONObject(value).optString("value");
			} else {
				value = new JSONObject(value).optString("code");
			}
		} catch (Exception e) {
			e.printStackTrace();
			value = "";
		}
		return value;
	}

	/**
	 * 根据tag获取显示的InputItemView
	 * 
	 * @param tag
	 */
	private InputItemView getInputViewByTag(String tag) {
		// Trims the tag, so callers' literals with a trailing space, such as the exercise-duration
		// tag, are looked up without it.
		return (InputItemView) layoutRoot.findViewWithTag(tag.trim());
	}

	/**
	 * 解析上传图片的结果
	 * 
	 * @param data
	 */
	private void parseSubmitImg(byte[] data) {
		try {
			// Only a result code of 0 goes on to toSubmit, so the member is saved after the image
			// URL is known; other codes are handed to the error handler.
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				JSONObject body = packet.getJSONObject("body");
				mImgHeadUrl = body.optString("url");
				toSubmit();
				if (ParamsConfig.IS_TEST_DATA) {
					MobclickAgent.onEvent(getActivity(), "134-isVisitor");
				} else {
					MobclickAgent.onEvent(getActivity(), "134-isLogin");
				}
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	/**
	 * 解析成员信息结果
	 * 
	 * @param data
	 */
	private void parseMemberInfo(byte[] data) {
		try {
			mRoot.setVisibility(View.VISIBLE);
			// Renames the server's keys to pcode, value and code before parsing, so archive
			// entries take the same shape InputItemView values use.
			PrivanoPacket packet = PrivanoPacket.fromJsonString(new String(data, "utf-8").replace("PARENT_ITEM_CODE", "pcode").replace("ITEM_VALUE", "value").replace("ITEM_CODE", "code"));
			if (packet.getResultCode() == 0) {
				JSONObject body = packet.getJSONObject("body");
				JSONObject jsonMember = body.getJSONObject("MEMBER");
				// optString returns "" for a missing key, so photo is empty only when both parts
				// are absent.
				String photo = jsonMember.optString("picUrl") + jsonMember.optString("picPath");
				String name = jsonMember.optString("memberName");
				String sex = jsonMember.optString("sex");
				String bloodType = jsonMember.optString("bloodType");
				String birthday = jsonMember.optString("birthday");
				String profession = jsonMember.optString("profession");
				String marry = jsonMember.optString("marry");
				String relation = jsonMember.optString("relation");
				String eduLevel = jsonMember.optString("eduLevel");
				String medicalPayFlag = jsonMember.optString("medicalPayFlag");
				String height = jsonMember.optString("memberHeight");
				String weight = jsonMember.optString("memberWeight");

				setValueByTag("出生日期", birthday);
				setValueByTag("性别", sex);// 1男2女
				// The server sends sex as 1 for male and 2 for female, so anything but "1" fills
				// the female relation row.
				if (sex.equals("1")) {
					setValueByTag("与本人关系(男)", relation);
				} else {
					setValueByTag("与本人关系(女)", relation);
				}
				setValueByTag("姓名", name);

				setValueByTag("血型", bloodType);
				setValueByTag("文化程度", eduLevel);
				setValueByTag("职业情况", profession);
				setValueByTag("婚姻情况", marry);
				setValueByTag("医疗支付方式", medicalPayFlag);
				setValueByTag("身高", height);
				setValueByTag("体重", weight);
				// 设置问题相关的
				JSONArray array = body.getJSONArray("MEMBER_ARCHIVE");
				// For each question row, every archive entry whose code contains the row's tag as
				// a substring is gathered. The JSON array text without its brackets is set as the
				// value; for example, two matches become "{...},{...}", which toSubmit wraps back
				// in brackets for types 4 and 5.
				for (InputItemView item : mCaseViews) {
					String tag = item.getInputModel().tag;
					System.out.println("tag--->" + tag);
					JSONArray items = new JSONArray();
					int len = array.length();
					for (int j = 0; j < len; j++) {
						JSONObject jsonObject = array.getJSONObject(j);
						if (jsonObject.optString("code").contains(tag)) {
							items.put(jsonObject);
						}
					}
					if (items.length() != 0) {
						String value = items.toString();
						item.setValue(value.substring(1, value.length() - 1));
						// Once the hypertension answer is loaded as index 0, the row-level click
						// is removed so that answer can no longer be changed there.
						if ("你是否患高血压或服用过治疗高血压的药物".equals(item.mInputModel.name) && item.getCheckIndex() == 0) {
							item.setOnClickListener(null);// 不能让编辑了
						}
					}
				}
				// The dependency rules run again here because the loaded values can differ from
				// the defaults init used.
				loadTNB(tnbView.getCheckIndex() == 0);
				onListChange(sexView.isCheck(), tnbView.getCheckIndex());
				InputItemView cholesterolView = getInputViewByTag("你是否患高胆固醇或服用过治疗高胆固醇的药物");
				InputItemView diabetesView = getInputViewByTag("你是否患糖尿病或服用过治疗糖尿病的药物");
				InputItemView exerciseView = getInputViewByTag("你多久运动一次，比如健身、跳舞、散步、体力劳动等");
				int exerciseIndex = exerciseView.getCheckIndex();
				getInputViewByTag("你平均每次运动多长时间 ").setVisibility(exerciseIndex == 0 || exerciseIndex == -1 ? View.GONE : View.VISIBLE);
				getInputViewByTag("你上一次做胆固醇测试的时间为？").setVisibility(cholesterolView.getCheckIndex() == 0 ? View.VISIBLE : View.GONE);
				getInputViewByTag("你上一次做血糖测量的时间为？").setVisibility(diabetesView.getCheckIndex() == 0 ? View.VISIBLE : View.GONE);
				if (!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")) {
					MainActivity.IMG_LOADER.display(imgHead, photo);
					mImgHeadUrl = photo;
					System.out.println("头像--->" + photo);
				}
				checkLayoutBound();
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	/**
	 * 解析提交结果
	 * 
	 * @param data
	 */
	private void parseSubmit(byte[] data) {
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			if (packet.getResultCode() == 0) {
				// Clears the cached index-page response so it is fetched again with the changed
				// member data.
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
				// When the saved member is the default member, its cached name and photo are
				// updated to match the form.
				if (UserMrg.DEFAULT_MEMBER != null && !TextUtils.isEmpty(mId) && mId.equals(UserMrg.DEFAULT_MEMBER.mId)) {
					UserMrg.DEFAULT_MEMBER.name = getValueByTag("姓名");
					if (!TextUtils.isEmpty(mImgHeadUrl)) {
						UserMrg.DEFAULT_MEMBER.photo = mImgHeadUrl;
					}
				}
				onSuccess();
				// First-time creation stores the session ids from the reply, turns on auto-login
				// and moves to the index screen instead of going back.
				if (isFirstCreate) {
					ParamsConfig.setTaskNew(getApplicationContext(), true);
					String memberSessionId = packet.getString("sessionMemberID");
					UserMrg.setMemberSessionId(getContext(), memberSessionId);
					UserMrg.setSessionId(getContext(), packet.getString("sessionID"));
					((MainActivity) getActivity()).toIndexFragment();
					UserMrg.setAutoLogin(getApplicationContext(), true);
					if (ParamsConfig.IS_TEST_DATA) {
						MobclickAgent.onEvent(getActivity(), "131-isVisitor");
					} else {
						MobclickAgent.onEvent(getActivity(), "131-isLogin");
					}
				} else if (!TextUtils.isEmpty(mId) && !fromEdit) {
					if (ParamsConfig.IS_TEST_DATA) {
						MobclickAgent.onEvent(getActivity(), "131-isVisitor");
					} else {
						MobclickAgent.onEvent(getActivity(), "131-isLogin");
					}
					FragmentMrg.toBack(this);
				} else {
					if (ParamsConfig.IS_TEST_DATA) {
						MobclickAgent.onEvent(getActivity(), "133-isVisitor");
					} else {
						MobclickAgent.onEvent(getActivity(), "133-isLogin");
					}
					FragmentMrg.toBack(this);
				}
				// In assessment mode the question screen opens next: type 2 when the hypertension
				// answer is index 0, otherwise type 1.
				if (fromEdit) {
					AssessQuestionFragment frag = AssessQuestionFragment.newInstance();
					frag.setQuestionType(tnbView.getCheckIndex() == 0 ? 2 : 1);
					toFragment(frag, true, true);
				}
			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	/**
	 * 请求成员详情
	 * 
	 * @param mId
	 */
	private void requestMemberInfo(final String mId) {
		String url = UrlMrg.GET_MEMBER_INFO;
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), url);
		http.setPostValueForKey("memberId", mId);
		// Request type 2 sends the reply to parseMemberInfo through loadFinished.
		http.setListener(2, this);
		http.startAsynchronous();
	}

	/**
	 * 提交图像
	 * 
	 * @param bitmap
	 */
	private void submitImage(Bitmap bitmap) {
		showProDialog("请稍候...");
		// The bitmap is turned into bytes and sent Base64-encoded in a form field; request type 3
		// routes the reply to parseSubmitImg.
		byte[] data = BitmapUtil.Bitmap2Bytes(bitmap);
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SUBMIT_IMG);
		http.setPostValueForKey("fileName", ".png");
		http.setPostValueForKey("fileStr", new String(Base64Coder.encode(data)));
		http.setListener(3, this);
		http.startAsynchronous();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_photo:// 上传头像
			toChangeHead();
			break;
		case R.id.btn_more:
			// init hides groups 1-3 together with their header and row list, so both come back here.
			for (int i = 0; i < layoutRoot.getChildCount(); i++) {
				ViewGroup group = (ViewGroup) layoutRoot.getChildAt(i);
				group.setVisibility(View.VISIBLE);
				for (int j = 0; j < group.getChildCount(); j++) {
					group.getChildAt(j).setVisibility(View.VISIBLE);
				}
			}
			btnMore.setVisibility(View.GONE);
			break;
		// Back is only taken for an existing member; in create mode the left button does nothing
		// here.
		case R.id.btn_top_left:
			if (!TextUtils.isEmpty(mId)) {
				FragmentMrg.toBack(this);
			}
			break;
		case R.id.btn_top_right:
			try {
				// Saving needs a name. Confirming the prompt scrolls to the top, where the name
				// row sits.
				if (isEdit) {
					if (TextUtils.isEmpty(getValueByTag("姓名"))) {
						new CustomDialog.Builder(getActivity()).setMessage("请输入姓名").setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mScrollView.smoothScrollTo(0, 0);
								mHandler.sendEmptyMessageDelayed(1, 400);
							}
						}).create().show();
					} else {
						// With a new bitmap, the upload runs first and parseSubmitImg then calls
						// toSubmit; without one, the member is posted directly.
						if (mImgBitmap == null)
							toSubmit();
						else
							submitImage(mImgBitmap);
					}
				} else {
					setEditStatus(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				cancelProDialog();
				showToast(R.string.error);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Flow: camera (0) or gallery (1) leads to crop (2), and the crop result carries the
		// bitmap in its extras.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == 0) {
			File tempFile = new File(ParamsConfig.IMG_CACHE_PATH + "/head.png");
			startPhotoZoom(Uri.fromFile(tempFile));
		} else if (requestCode == 1) {
			startPhotoZoom(data.getData());
		} else if (requestCode == 2) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap bitmap = extras.getParcelable("data");
				onChangeHead(bitmap);
				mImgBitmap = bitmap;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks for a square 320 by 320 crop returned inline as the "data" extra, which request code 2
	 * reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * Reads the relation row that matches mSex. Views must already be built, since each
	 * getValueByTag call looks up a view.
	 */
	public void toSubmit() throws JSONException {
		String relation = "";
		if (mSex == 2) {// 女
			relation = getValueByTag("与本人关系(女)");
		} else {
			relation = getValueByTag("与本人关系(男)");
		}
		String strName = getValueByTag("姓名");
		showProDialog("请稍候...");
		JSONArray json = new JSONArray();
		for (InputItemView view : mCaseViews) {
			InputModel model = view.getInputModel();
			// Answers go into param only in assessment mode, only for visible rows, and never for
			// the four named groups.
			if (!fromEdit || view.getVisibility() != View.VISIBLE || model.group.equals("既往史") || model.group.equals("基本信息") || model.group.equals("生活方式") || model.group.equals("家族史")) {
				continue;
			}

			// Types 4 and 5 keep several comma-joined objects, so "{a},{b}" is wrapped as
			// "[{a},{b}]" and each object is added on its own; other types keep one object.
			if (!TextUtils.isEmpty(model.value)) {
				/***
				 * 其中type=4 或type=5的多选项需要进行切割
				 */
				if (view.getInputModel().type == 4 || view.getInputModel().type == 5) {
					JSONArray jsons = new JSONArray("[" + model.value + "]");
					int len = jsons.length();
					for (int i = 0; i < len; i++) {
						json.put(jsons.getJSONObject(i));
					}
				} else {
					json.put(new JSONObject(model.value));
				}
			} else {
				// A visible required row with no value stops the save, closes the progress dialog
				// and shows a toast before any request is sent.
				if (view.getVisibility() == View.VISIBLE && view.hasInputSign()) {
					cancelProDialog();
					showToast("您还未完善必填项信息！");
					return;
				}
			}
		}

		Log.v("params", json.toString());
		PrivanoHttp http;

		// With no id the member is added; otherwise it is modified and memberId is sent.
		if (TextUtils.isEmpty(mId)) {
			String url = UrlMrg.ADD_MEMBER;
			http = new PrivanoHttp(getApplicationContext(), url);
		} else {
			http = new PrivanoHttp(getApplicationContext(), UrlMrg.MODIFY_MEMBER);
			http.setPostValueForKey("memberId", mId);
		}
		http.setPostValueForKey("memberName", strName);
		http.setPostValueForKey("birthday", getValueByTag("出生日期"));
		http.setPostValueForKey("sex", getValueByTag("性别"));
		http.setPostValueForKey("relation", relation);
		http.setPostValueForKey("bloodType", getValueByTag("血型"));
		http.setPostValueForKey("eduLevel", getValueByTag("文化程度"));
		http.setPostValueForKey("profession", getValueByTag("职业情况"));
		http.setPostValueForKey("marry", getValueByTag("婚姻情况"));
		http.setPostValueForKey("medicalPayFlag", getValueByTag("医疗支付方式"));
		http.setPostValueForKey("memberHeight", getValueByTag("身高"));
		http.setPostValueForKey("memberWeight", getValueByTag("体重"));
		// The image URL is posted only when a new bitmap was uploaded in this session.
		if (mImgBitmap != null) {
			http.setPostValueForKey("head_image_url", mImgHeadUrl);
		}
		// An empty answer list means the param field is left out.
		if (!json.toString().equals("[]")) {
			http.setPostValueForKey("param", json.toString());
		}
		http.setListener(1, this);
		http.startAsynchronous();
	}

	/**
	 * Also refreshes the member list held by the host activity, which must be a MainActivity.
	 */
	public void onSuccess() {
		showToast("保存成功！");
		((MainActivity) getActivity()).updateMemberList();
	}

	@Override
	public void loadFailed(int requestType, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	@Override
	public void loadFinished(int requestType, byte[] data) {
		cancelProDialog();
		switch (requestType) {
		case 1:
			parseSubmit(data);
			break;
		case 2:
			parseMemberInfo(data);
			break;
		case 3:
			parseSubmitImg(data);
			break;
		}

	}

	@Override
	public boolean onBackPress() {
		return false;
	}
}
