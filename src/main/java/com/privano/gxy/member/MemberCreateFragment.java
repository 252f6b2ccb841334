/*
 * Builds a member profile form from input models read from a local database, grouped into
 * sections, and sends it to the server as a new or modified member. asyncInit loads and groups the
 * models on a worker thread, then posts to init on the handler's thread; init builds each section
 * with createGroup and wires listeners that show or hide follow-up questions. With a member id,
 * init sends request type 2, and parseMemberInfo fills the fields and shows the form. Saving can
 * first upload a cropped head photo (type 3), whose URL toSubmit then sends (type 1). loadFinished
 * routes each response by that type. Shared state such as mCaseViews, mSex, mImgBitmap and
 * mImgHeadUrl links the steps.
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

public class MemberCreateFragment extends BaseFragment implements View.OnClickListener, KWHttpRequest.KwHttpRequestListener{
	/**
	 * mCaseViews holds the item views whose answers toSubmit sends in the param array and
	 * parseMemberInfo fills from MEMBER_ARCHIVE.
	 */
	private ArrayList<InputItemView> mAllView,mTNBlist,mCaseViews;
	private ImageView imgHead;
	private LinearLayout layoutRoot;
	/**
	 * Member id from the fragment arguments. Empty means a new member; it chooses ADD_MEMBER or
	 * MODIFY_MEMBER and whether member info is requested.
	 */
	private String mId;
	private View btnMore;
	/**
	 * Assessment mode: only items in needSignViewNames are shown and marked required, and a
	 * successful save opens the assessment questions.
	 */
	private boolean fromEdit;
	/**
	 * When set, a successful save stores the session ids from the response and opens the index.
	 */
	private boolean isFirstCreate;
	private boolean isEdit;
	/**
	 * Cropped photo from the crop result. When it is non-null, saving uploads it before submitting
	 * the form.
	 */
	private Bitmap mImgBitmap;
	private ScrollView mScrollView;
	/**
	 * URL returned by the image upload, or the photo URL loaded for an existing member.
	 */
	private String mImgHeadUrl;

	private InputItemView sexView,tnbView;
	/**
	 * Item names compared with model.name.trim() in createGroup. The list is static, so all
	 * instances share it.
	 */
	private static List<String> needSignViewNames;
	static{
		String[] views = new String[]{"姓名","性别","与本人关系","出生日期","你是否患高血压或服用过治疗高血压的药物","何时确诊高血压","你上一次做血压测量的时间为"
				,"是否饮酒（一杯的量是啤酒350ml或红酒150ml或低度白酒45ml）","看病时是否有固定的医生"
				,"你是否患糖尿病或服用过治疗糖尿病的药物","你多久运动一次，比如健身、跳舞、散步、体力劳动等","你平均每次运动多长时间","是否吸烟"
				,"你是否患高胆固醇或服用过治疗高胆固醇的药物","你上一次做胆固醇测试的时间为","你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg","你的近亲中是否有糖尿病患者"};
		needSignViewNames = new ArrayList<String>();
		for (String name : views) {
			needSignViewNames.add(name);
		}
	}

	/**
	 * Creates the fragment with no id, which onCreateView treats as a new member.
	 */
	public static MemberCreateFragment newInstance() {
		return newInstance(null);
	}
	/**
	 * The id is stored under the "mId" argument that onCreateView reads back.
	 */
	public static MemberCreateFragment newInstance(String id) {
		MemberCreateFragment fragment = new MemberCreateFragment();
		Bundle args = new Bundle();
		args.putString("mId", id);
		fragment.setArguments(args);
		return fragment;
	}public void setFromEdit(boolean fromEdit) {
		this.fromEdit = fromEdit;
	}
	public void setFirstCreateMember(boolean first){
		this.isFirstCreate = first;
	}

	/**
	 * Redraws the rounded backgrounds of every section from the current visibility. The first
	 * visible item gets the top style and later visible ones the center style. The last visible
	 * one is then switched to the bottom style, and a single visible item gets the full border.
	 * Example: items 0, 2 and 3 visible with 1 gone gives 0 up, 2 center and 3 bottom. It expects
	 * every child of layoutRoot to contain a group_list.
	 */
	private void checkLayoutBound(){
		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		final int len = layoutRoot.getChildCount();
		for(int i=0;i<len;i++){
			LinearLayout listView = (LinearLayout) layoutRoot.getChildAt(i).findViewById(R.id.group_list);
			int first=-1,last=-1;
			int size = listView.getChildCount();
			for (int j = 0; j < size; j++) {
				View view = listView.getChildAt(j);
				if(view.getVisibility()==View.VISIBLE){
					if(first==-1){
						first = j;
						view.setBackgroundResource(R.drawable.button_white_up);
					}else{
						last = j;
						view.setBackgroundResource(R.drawable.button_white_center);
					}
				}
			}
			if(last!=-1){
				listView.getChildAt(last).setBackgroundResource(R.drawable.button_white_buttom);
			}else if(first !=-1){
				listView.getChildAt(first).setBackgroundResource(R.drawable.button_border);
			}
			
		}
	}
	/**
	 * The root stays hidden until its data is ready: init shows it for a new member,
	 * parseMemberInfo for an existing one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_create_menber,container,false);
		mRoot.setVisibility(View.GONE);
		btnMore = findViewById(R.id.btn_more);
		btnMore.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.view_scroll);
		try {
			mId = getArguments().getString("mId");
			// For an existing member, these two hypertension follow-ups are removed before
			// asyncInit runs, so createGroup sees the shorter list.
			if(!TextUtils.isEmpty(mId)){
				needSignViewNames.remove("何时确诊高血压");
				needSignViewNames.remove("看病时是否有固定的医生");
				setTitle("基本档案");
				isEdit = true;
			}else{
				isEdit = true;
				setTitle("新建成员");
				btnMore.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageView ivMemberHeaderBG = (ImageView) findViewById(R.id.img_member_head_bg);
		// Assessment mode replaces the title and the header image chosen above.
		if(fromEdit){
			Toast.makeText(getApplicationContext(), "系统将调用您的档案信息进行评估，这些信息将对评估结果产生影响，请如实填写。", Toast.LENGTH_LONG).show();
			setTitle("健康评估");
			ivMemberHeaderBG.setImageResource(R.drawable.member_head_bg1);
		}else{
			ivMemberHeaderBG.setImageResource(R.drawable.member_head_bg);
		}
		asyncInit();
		return mRoot;
	}
	@Override
	public void onDestroyView() {
		// Removes the right button that setEditStatus installs.
		hideRightButton();
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	/**
	 * Enables or disables the form. When editable, the right button reads 保存 and onClick treats it
	 * as save; otherwise an existing member gets 编辑, which makes the form editable again. It uses
	 * mAllView and imgHead, so call it only after init.
	 */
	public void setEditStatus(boolean editable){
		isEdit = editable;
		final int len = mAllView.size();
		InputItemView itemView;
		for (int i = 0; i < len; i++) {
			itemView = mAllView.get(i);
			if(editable){
				itemView.setEnabled(true);
			}else{
				itemView.setEnabled(false);
			}
		}
		if(editable){
			imgHead.setEnabled(true);
			setRightButton("保存", this);
		}else{
			imgHead.setEnabled(false);
			if(!TextUtils.isEmpty(mId)){
				hideLeftButton();
				setRightButton("编辑", this);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
	 * loader thread's post runs init there. No message code is handled.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};
	/**
	 * Shows a progress dialog, then reads the models off the calling thread and groups them by
	 * model.group. The groups list keeps first-seen order, which the HashMap does not. Example:
	 * models in groups A, B, A give groups [A, B] with A→[m1, m3] and B→[m2]. The dialog is closed
	 * in init for a new member, or in loadFinished after the info request.
	 */
	private void asyncInit(){
		showProDialog("加载中，请稍候...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				final InputDataDB db = new InputDataDB(getApplicationContext());
				final ArrayList<InputModel> models = db.getCreateMemberInputModels();
				// The models are already in memory, so the database is closed before grouping.
				db.close();
				final ArrayList<String> groups = new ArrayList<String>();;
				final HashMap<String, ArrayList<InputModel>> map = new HashMap<String, ArrayList<InputModel>>();
				for (InputModel m : models) {
					if(map.containsKey(m.group)){
						map.get(m.group).add(m);
					}else{
						ArrayList<InputModel> list = new ArrayList<InputModel>();
						map.put(m.group, list);
						list.add(m);
						groups.add(m.group);
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						init(groups,map);
					}
				});
			}
		}).start();
	}
	/**
	 * mCaseViews must exist before createGroup adds to it, and layoutRoot must be set before any
	 * tag lookup, since getInputViewByTag searches it.
	 */
	private void init(ArrayList<String> groups, HashMap<String, ArrayList<InputModel>> map) {
		mTNBlist = new ArrayList<InputItemView>();
		mAllView = new ArrayList<InputItemView>();
		mCaseViews = new ArrayList<InputItemView>();
		imgHead = (ImageView) findViewById(R.id.img_photo);
		imgHead.setOnClickListener(this);
		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		for (String group : groups) {
			layoutRoot.addView(createGroup(group, map.get(group)), LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		sexView = getInputViewByTag("性别");
		tnbView = getInputViewByTag("你是否患高血压或服用过治疗高血压的药物");
		// The hypertension question is required in every mode.
		tnbView.setInputSign(true);

		// Choice index 0 of the hypertension question is treated as having hypertension, which
		// shows the diagnosis and doctor items.
		loadTNB(tnbView.getCheckIndex() == 0);
		// One listener serves four questions and tells them apart by tag. Option 0 of the
		// cholesterol or diabetes question reveals its follow-up, option 0 of the exercise
		// question hides the duration item, and for sex position 0 counts as male. Each branch
		// ends by redrawing backgrounds.
		InputItemView.OnCheckListener listener = new InputItemView.OnCheckListener() {

			@Override
			public void onCheck(InputItemView item,int position) {
				if ("你是否患高胆固醇或服用过治疗高胆固醇的药物".equals(item.getTag())){
					getInputViewByTag("你上一次做胆固醇测试的时间为？").setVisibility(position==0?View.VISIBLE:View.GONE);
				} else if ("你是否患糖尿病或服用过治疗糖尿病的药物".equals(item.getTag())){
					getInputViewByTag("你上一次做血糖测量的时间为？").setVisibility(position==0?View.VISIBLE:View.GONE);
				} else if("性别".equals(item.getTag())){
					onListChange(position==0,tnbView.getCheckIndex());
				} else if("你多久运动一次，比如健身、跳舞、散步、体力劳动等".equals(item.getTag())){
					getInputViewByTag("你平均每次运动多长时间 ").setVisibility(position==0?View.GONE:View.VISIBLE);
				}
				checkLayoutBound();
			}
		};
		sexView.setCheckListener(listener);
		sexView.setCheck(false);
		final  InputItemView cholesterolView = getInputViewByTag("你是否患高胆固醇或服用过治疗高胆固醇的药物");
		final InputItemView diabetesView = getInputViewByTag("你是否患糖尿病或服用过治疗糖尿病的药物");
		final InputItemView exerciseView = getInputViewByTag("你多久运动一次，比如健身、跳舞、散步、体力劳动等");
		cholesterolView.setCheckListener(listener);
		diabetesView.setCheckListener(listener);
		exerciseView.setCheckListener(listener);
		// which is the chosen index. onListChange receives it directly because the view's own
		// index may not be updated yet.
		tnbView.setOnRadioClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onListChange(sexView.isCheck(),which);
				loadTNB(which == 0);
			}
		});
		// For an existing member, the form stays hidden and the dialog stays open until request
		// type 2 returns. parseMemberInfo then applies the same visibility rules.
		if(!TextUtils.isEmpty(mId)){
			requestMemberInfo(mId);
			setEditStatus(isEdit);
			if(fromEdit){
				setTitle("健康评估");
			}else{
				setTitle("基本档案");
			}
		}else{
			loadTNB(tnbView.getCheckIndex() == 0);
			onListChange(sexView.isCheck(),tnbView.getCheckIndex());
			// -1 means nothing chosen, so both -1 and 0 hide the duration item.
			int index  = exerciseView.getCheckIndex();
			getInputViewByTag("你平均每次运动多长时间 ").setVisibility((index==0||index==-1)?View.GONE:View.VISIBLE);
			getInputViewByTag("你上一次做胆固醇测试的时间为？").setVisibility((cholesterolView.getCheckIndex()==0)?View.VISIBLE:View.GONE);
			getInputViewByTag("你上一次做血糖测量的时间为？").setVisibility((diabetesView.getCheckIndex()==0)?View.VISIBLE:View.GONE);
			mRoot.setVisibility(View.VISIBLE);
			cancelProDialog();
			setEditStatus(isEdit);
			setTitle("新建成员");
		}
		checkLayoutBound();
	}


	/**
	 * 1 for male, 2 for female, starting at 2. toSubmit uses it to pick which relation item to
	 * read.
	 */
	private int mSex=2;
	/**
	 * Shows the male or female relation list. Men never see the pregnancy question; women see it
	 * only when the hypertension index is not 0.
	 */
	private void onListChange(boolean isMan, int tnb) {
		final InputItemView viewWomen = (InputItemView) layoutRoot.findViewWithTag("与本人关系(女)");
		final InputItemView viewMan = (InputItemView) layoutRoot.findViewWithTag("与本人关系(男)");
		final InputItemView pregnancyView = (InputItemView) layoutRoot.findViewWithTag("你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg？");
		if (isMan) {
			mSex  =1;
			viewMan.setVisibility(View.VISIBLE);
			viewWomen.setVisibility(View.GONE);
			pregnancyView.setVisibility(View.GONE);
		} else {
			mSex  =2;
			if(tnbView.getCheckIndex()!=0){
				pregnancyView.setVisibility(View.VISIBLE);
				pregnancyView.setBackgroundResource(R.drawable.button_white_buttom);
			}
			viewMan.setVisibility(View.GONE);
			viewWomen.setVisibility(View.VISIBLE);
		}
		checkLayoutBound();
	}
	/**
	 * isTNB shows the diagnosis and doctor items and hides pregnancy. In assessment mode it also
	 * hides the relatives-with-diabetes item and the last section. The other branch reverses this,
	 * showing pregnancy only when the sex index is not 0.
	 */
	private void loadTNB(boolean isTNB){
		final InputItemView pregnancyView = (InputItemView) layoutRoot.findViewWithTag("你是否曾患妊娠糖尿病或您刚出生的孩子体重是否>4kg或<2.5kg？");
		final View diagnosisView = getInputViewByTag("何时确诊高血压");
		final View doctorView = getInputViewByTag("看病时是否有固定的医生");
		if(isTNB){
			diagnosisView.setVisibility(View.VISIBLE);
			doctorView.setVisibility(View.VISIBLE);
			if(fromEdit){
				getInputViewByTag("你的近亲中是否有糖尿病患者").setVisibility(View.GONE);
				// The last child of layoutRoot is the section for the last group init added.
				layoutRoot.getChildAt(layoutRoot.getChildCount()-1).setVisibility(View.GONE);
			}
			pregnancyView.setVisibility(View.GONE);
		}else{
			if(sexView.getCheckIndex()!=0){
				pregnancyView.setVisibility(View.VISIBLE);
			}
			diagnosisView.setVisibility(View.GONE);
			doctorView.setVisibility(View.GONE);
			if(fromEdit){
				getInputViewByTag("你的近亲中是否有糖尿病患者").setVisibility(View.VISIBLE);
				layoutRoot.getChildAt(layoutRoot.getChildCount()-1).setVisibility(View.VISIBLE);
			}
		}
		checkLayoutBound();
	}

	/**
	 * Inflates one section. A name with a full-width parenthesis is split into title and
	 * description: "基本信息（完整的资料有利于健康评估）" gives the title "基本信息" and the description
	 * "（完整的资料有利于健康评估）", with the closing bracket kept by the +1.
	 */
	private final View createGroup(String name,ArrayList<InputModel> models) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_group, null);
		final TextView tv = (TextView) view.findViewById(R.id.group_name);
		final TextView desc = (TextView) view.findViewById(R.id.group_decs);
		if(TextUtils.isEmpty(name)){
			tv.setVisibility(View.GONE);
			desc.setVisibility(View.GONE);
		}else if(name.contains("（")){
			tv.setText(name.substring(0, name.indexOf("（")));
			desc.setText(name.substring(name.indexOf("（"), name.indexOf("）")+1));
		}else{
			tv.setText(name);
		}
		LinearLayout listView = (LinearLayout) view.findViewById(R.id.group_list);

		int len = models.size();	
		InputModel model;
		int lastItemVisibleIndex=-1;
		for (int i = 0; i < len; i++) {
			model = models.get(i);
			final InputItemView itemView = new InputItemView(getActivity());
			itemView.setInputModel(model);
			// In assessment mode, only listed items are shown and marked required.
			// lastItemVisibleIndex tracks the last shown item for the corner backgrounds below.
			if(fromEdit){
				if(needSignViewNames.contains(model.name.trim())){
					itemView.setInputSign(true);
					lastItemVisibleIndex = i;
				}else{
					itemView.setVisibility(View.GONE);
				}
			}else{
				lastItemVisibleIndex = i;
			}
			// The hypertension question and its two follow-ups always join mCaseViews. Items with
			// an empty group are required but not sent in param, and items of the basic-info group
			// are sent as named fields by toSubmit instead.
			if("你是否患高血压或服用过治疗高血压的药物".equals(model.name)){
				mCaseViews.add(itemView);
				itemView.setInputSign(true);
			}
			else if("何时确诊高血压".equals(model.name) || "看病时是否有固定的医生".equals(model.name)){
				mCaseViews.add(itemView);
				if(fromEdit){
					itemView.setInputSign(true);
				}
			}else{
				if(TextUtils.isEmpty(model.group)){
					itemView.setInputSign(true);
				}else if(!model.group.equals("基本信息（完整的资料有利于健康评估）")){
					mCaseViews.add(itemView);
				}
			}
			// The center style is a default; the first and last visible items are fixed after the
			// loop.
			itemView.setBackgroundResource(R.drawable.button_white_center);
			listView.addView(itemView,LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Type 7 items get no row click; every other row forwards a tap to checkOnClick.
			if(itemView.mInputModel.type!=7){
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemView.checkOnClick();
					}
				});
			}
		}
		// No visible item hides the whole section. Backgrounds are set from the first child, which
		// in assessment mode may be hidden; later checkLayoutBound calls redraw them.
		if(lastItemVisibleIndex==-1){
			view.setVisibility(View.GONE);
		}else if(lastItemVisibleIndex==0){
			listView.getChildAt(0).setBackgroundResource(R.drawable.button_border);
		}else{
			listView.getChildAt(0).setBackgroundResource(R.drawable.button_white_up);
			listView.getChildAt(lastItemVisibleIndex).setBackgroundResource(R.drawable.button_white_buttom);
		}
		// For a new member, only the unnamed section is shown at first; btn_more reveals the named
		// ones.
		if(TextUtils.isEmpty(mId) && !TextUtils.isEmpty(name)){
			view.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * The camera writes its capture to head.png in the image cache path under request code 0. The
	 * parent directory is created when the file does not exist yet.
	 */
	private void toCamera(){
		if(!Util.SDCardExists()){
			showToast("存储卡不可用，暂无法完成拍照!");
		}else{
			// 拍照回传图片
			File file = new File(ParamsConfig.IMG_CACHE_PATH+"/head.png");
			if (!file.exists()) {
				File dir = file.getParentFile();
				dir.mkdirs();
			}
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Picks an image from the gallery under request code 1; onActivityResult then crops it.
	 */
	private void toPhoto(){
		if(!Util.SDCardExists()){
			showToast("存储卡不可用，暂无法从相册提取相片!");
		}else{
			// 从相册选取图片
			Intent intent = new Intent(Intent.ACTION_PICK,null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
			startActivityForResult(intent, 1);
		}
	}
	/**
	 * Index 2 (cancel) falls to the default branch and does nothing.
	 */
	private void toChangeHead(){
		final String[] items = {
				"手机拍照","从相册上传","取消"
		};
		DialogInterface.OnClickListener listener  = new DialogInterface.OnClickListener() {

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
		SingleInputItemWindow dialog = new SingleInputItemWindow(getContext(), items, "选择方式", -1, 0, 0);
		dialog.setOnItemClick(listener);
		dialog.setOutTouchCancel(true);
		dialog.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
	}
	private final void onChangeHead(Bitmap bitmap){
		if(bitmap !=null)
			imgHead.setImageBitmap(bitmap);
	}
	/**
	 * Empty values and the literal text "null" are skipped, so missing server fields leave the
	 * defaults. Types 2, 6 and 7 store the text as value; others store it as code. Example: sex
	 * "1" becomes {"value":"","code":"1"}. A missing tag fails inside the try and is only printed.
	 */
	private void setValueByTag(String tag,String value) throws JSONException{
		if(TextUtils.isEmpty(value) || "null".equalsIgnoreCase(value)){
			return;
		}
		try {
			final InputItemView view = (InputItemView) layoutRoot.findViewWithTag(tag);
			JSONObject json = new JSONObject();
			if(view.getInputModel().type == 2 || view.getInputModel().type == 6 || view.getInputModel().type == 7){
				json.put("value", value);
				json.put("code", "");
			}else{
				json.put("value", "");
				json.put("code", value);
			}
			view.setValue(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reverse of setValueByTag. A value without "{" is returned as is. A JSON value gives value
	 * for types 2, 6 and 7 and code otherwise, so {"value":"","code":"1"} on a type 3 item yields
	 * "1". Bad JSON yields "".
	 */
	private String getValueByTag(String tag){
		final InputItemView view = (InputItemView) layoutRoot.findViewWithTag(tag);
		String result = view.getValue();
		if (!TextUtils.isEmpty(result) && result.contains("{")) {
			try {
				if (view.getInputModel().type == 2 || view.getInputModel().type == 6 || view.getInputModel().type == 7) {
					result = new JSONObject(result).optString("value");
				} else {
					result = new JSONObject(result).optString("code");
				}
			} catch (Exception e) {
				result = "";
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * The tag is trimmed before the lookup; null is returned when no view has it.
	 */
	private InputItemView getInputViewByTag(String tag){
		return (InputItemView) layoutRoot.findViewWithTag(tag.trim());
	}

	/**
	 * On success, the returned URL is stored before toSubmit runs, so toSubmit can send it as
	 * head_image_url. loadFinished has already closed the dialog, and toSubmit opens a new one.
	 */
	private void parseSubmitImg(byte[] data){
		try {
			final PrivanoPacket response = PrivanoPacket.fromJsonString(data);
			if (response.getResultCode() == 0) {
				final JSONObject body = response.getJSONObject("body");
				mImgHeadUrl = body.optString("url");
				toSubmit();
				if(ParamsConfig.IS_TEST_DATA){
					MobclickAgent.onEvent(getActivity(), "134-isVisitor");
				}else{
					MobclickAgent.onEvent(getActivity(), "134-isLogin");
				}
			} else{
				PrivanoHttpErrorControl.parseError(getActivity(), response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}
	/**
	 * Fills the form from the member info response, then applies the visibility rules and shows
	 * the photo.
	 */
	private void parseMemberInfo(byte[] data){
		try {
			mRoot.setVisibility(View.VISIBLE);
			// 将服务端字段名换成输入项使用的 pcode/value/code
			final String jsonData =new String(data, "utf-8").replace("PARENT_ITEM_CODE","pcode").replace("ITEM_VALUE","value").replace("ITEM_CODE", "code");
			final PrivanoPacket response = PrivanoPacket.fromJsonString(jsonData);
			if (response.getResultCode() == 0) {
				final JSONObject body = response.getJSONObject("body");
				final JSONObject jsonMember = body.getJSONObject("MEMBER");
				// optString gives "" for a missing key, so with both keys missing photo is "" and
				// is skipped below.
				final String photo = jsonMember.optString("picUrl") + jsonMember.optString("picPath");
				String name = jsonMember.optString("memberName");
				String sex = jsonMember.optString("sex");
				String bloodType = jsonMember.optString("bloodType");
				String birthday =  jsonMember.optString("birthday"); 
				String profession = jsonMember.optString("profession");
				String marry = jsonMember.optString("marry");
				String relation = jsonMember.optString("relation");
				String eduLevel = jsonMember.optString("eduLevel");
				String medicalPayFlag = jsonMember.optString("medicalPayFlag");
				String height = jsonMember.optString("memberHeight");
				String weight = jsonMember.optString("memberWeight");
				setValueByTag("出生日期", birthday);
				// Sex "1" selects the male relation item, matching mSex being 1 for men.
				setValueByTag("性别", sex);
				if(sex.equals("1")){
					setValueByTag("与本人关系(男)", relation);
				}else{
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
				final JSONArray array = body.getJSONArray("MEMBER_ARCHIVE");
				String tag;
				// For each case view, collects the archive entries whose code contains the view's
				// tag, then stores them with the outer brackets stripped. Example: two matches
				// give "{...},{...}", the form toSubmit wraps in "[" and "]" again for types 4 and
				// 5.
				for (InputItemView item : mCaseViews) {
					tag = item.getInputModel().tag;
					System.out.println("tag--->"+tag);
					JSONArray items= new JSONArray ();
					final int len = array.length();
					for (int i = 0; i < len; i++) {
						final JSONObject obj = array.getJSONObject(i);
						if(obj.optString("code").contains(tag)){
							items.put(obj);
						}
					}
					if(items.length()!=0){
						String value = items.toString();
						item.setValue(value.substring(1,value.length()-1));

						// A hypertension answer of index 0 loses its row click, so that row no
						// longer opens the input on tap.
						if("你是否患高血压或服用过治疗高血压的药物".equals(item.mInputModel.name) && item.getCheckIndex()==0){
							item.setOnClickListener(null);
						}
					}
				}
				// Re-runs the visibility rules of init's new-member branch now that the loaded
				// answers set the check indexes.
				loadTNB(tnbView.getCheckIndex() == 0);
				onListChange(sexView.isCheck(),tnbView.getCheckIndex());
				final InputItemView cholesterolView = getInputViewByTag("你是否患高胆固醇或服用过治疗高胆固醇的药物");
				final InputItemView diabetesView = getInputViewByTag("你是否患糖尿病或服用过治疗糖尿病的药物");
				final InputItemView exerciseView = getInputViewByTag("你多久运动一次，比如健身、跳舞、散步、体力劳动等");

				int index  = exerciseView.getCheckIndex();
				getInputViewByTag("你平均每次运动多长时间 ").setVisibility((index==0||index==-1)?View.GONE:View.VISIBLE);
				getInputViewByTag("你上一次做胆固醇测试的时间为？").setVisibility((cholesterolView.getCheckIndex()==0)?View.VISIBLE:View.GONE);
				getInputViewByTag("你上一次做血糖测量的时间为？").setVisibility((diabetesView.getCheckIndex()==0)?View.VISIBLE:View.GONE);

				// The URL is kept so that parseSubmit can copy it to the default member.
				if(!TextUtils.isEmpty(photo) && !photo.equalsIgnoreCase("null")){
					MainActivity.IMG_LOADER.display(imgHead, photo);
					mImgHeadUrl = photo;
					System.out.println("头像--->"+photo);
				}
				checkLayoutBound();
			} else{
				PrivanoHttpErrorControl.parseError(getActivity(), response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}
	/**
	 * On success the cached INDEX data is cleared and, when this form is the default member's, its
	 * name is updated; its photo is updated only when a URL is known. A first create stores the session IDs from this
	 * response before opening the index.
	 */
	private void parseSubmit(byte[] data){
		try {
			final PrivanoPacket response = PrivanoPacket.fromJsonString(data);
			if(response.getResultCode() ==  0){
				PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
				if(UserMrg.DEFAULT_MEMBER!=null && !TextUtils.isEmpty(mId) && mId.equals(UserMrg.DEFAULT_MEMBER.mId)){
					UserMrg.DEFAULT_MEMBER.name = getValueByTag("姓名");
					if(!TextUtils.isEmpty(mImgHeadUrl)){
						UserMrg.DEFAULT_MEMBER.photo = mImgHeadUrl;	
					}
				}
				onSuccess();
				// The session ids come from top-level keys of this response.
				if(isFirstCreate){
					ParamsConfig.setTaskNew(getApplicationContext(), true);

					String memberSessionId = response.getString("sessionMemberID");
					UserMrg.setMemberSessionId(getContext(), memberSessionId);
					UserMrg.setSessionId(getContext(), response.getString("sessionID"));
					((MainActivity)getActivity()).toIndexFragment();
					UserMrg.setAutoLogin(getApplicationContext(), true);
					if(ParamsConfig.IS_TEST_DATA){
						MobclickAgent.onEvent(getActivity(), "131-isVisitor");
					}else{
						MobclickAgent.onEvent(getActivity(), "131-isLogin");
					}
				}
				else if (!TextUtils.isEmpty(mId)&&!fromEdit) {
					//编辑成员信息
					if(ParamsConfig.IS_TEST_DATA){
						MobclickAgent.onEvent(getActivity(), "131-isVisitor");
					}else{
						MobclickAgent.onEvent(getActivity(), "131-isLogin");
					}
					FragmentMrg.toBack(this);
				} else {
					if(ParamsConfig.IS_TEST_DATA){
						MobclickAgent.onEvent(getActivity(), "133-isVisitor");
					}else{
						MobclickAgent.onEvent(getActivity(), "133-isLogin");
					}
					FragmentMrg.toBack(this);
				} 
				// Opens question type 2 when the hypertension index is 0, and type 1 otherwise.
				if(fromEdit){
					//根据是否有高血压 发起评估 
					final AssessQuestionFragment frag = AssessQuestionFragment.newInstance();
					frag.setQuestionType(tnbView.getCheckIndex()==0?2:1);
					toFragment(frag, true, true);
				}
			}else {
				PrivanoHttpErrorControl.parseError(getActivity(), response);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}	
	}
	/**
	 * Posts memberId; the reply returns as request type 2.
	 */
	private void requestMemberInfo(String id){
		final String url = UrlMrg.GET_MEMBER_INFO;
		final PrivanoHttp http = new PrivanoHttp(getApplicationContext(), url);
		http.setPostValueForKey("memberId", id);
		http.setListener(2,this);
		http.startAsynchronous();
	}

	/**
	 * Encodes the PNG bytes of the bitmap with Base64 into fileStr; the reply returns as request
	 * type 3.
	 */
	private void submitImage(Bitmap bitmap) {
		showProDialog("请稍候...");
		byte[] data = BitmapUtil.Bitmap2Bytes(bitmap) ;
		final String url = UrlMrg.SUBMIT_IMG;
		final PrivanoHttp http = new PrivanoHttp(getApplicationContext(), url);
		http.setPostValueForKey("fileName", ".png");
		http.setPostValueForKey("fileStr", new String(Base64Coder.encode(data)));
		http.setListener(3,this);
		http.startAsynchronous();
	}
	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.img_photo:
			toChangeHead();
			break;
		// Reveals every section and then hides the button, which is shown only for a new member.
		case R.id.btn_more:
			final int len =layoutRoot.getChildCount();
			for(int i=0;i<len;i++){
				layoutRoot.getChildAt(i).setVisibility(View.VISIBLE);
			}
			btnMore.setVisibility(View.GONE);
			break;
		// The left button goes back only for an existing member.
		case R.id.btn_top_left:
			if(!TextUtils.isEmpty(mId)){
				FragmentMrg.toBack(this);
			}
			break;
		case R.id.btn_top_right:
			try {
				// When editing, a missing name shows a prompt that scrolls to the top. Otherwise,
				// with a new photo the form is saved through submitImage, then parseSubmitImg,
				// then toSubmit, and without one by toSubmit directly. When not editing, the tap
				// only enables editing.
				if(isEdit){
					if(TextUtils.isEmpty(getValueByTag("姓名"))){
						new CustomDialog.Builder(getActivity()).setMessage("请输入姓名").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                mScrollView.smoothScrollTo(0, 0);
                                mHandler.sendEmptyMessageDelayed(1, 400);
							}
						}).create().show();

					}else{
						if(mImgBitmap==null){
							toSubmit();
						}else{
							submitImage(mImgBitmap);
						}
					}
				}else{
					setEditStatus(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Request codes chain: 0 (camera) and 1 (gallery) both open the crop screen, and code 2
	 * returns the cropped bitmap. Non-OK results are ignored, and super is called only for OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) {
				File tempFile = new File(ParamsConfig.IMG_CACHE_PATH+"/head.png");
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
	}
	/**
	 * Requests a square 320 by 320 crop. return-data puts the bitmap into the "data" extra that
	 * code 2 reads.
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
	 * In assessment mode every case view is read; otherwise only visible ones. Type 4 and 5 values
	 * hold comma-separated objects, so they are wrapped in brackets and each object is added;
	 * other types hold one object. An empty value on a visible required item closes the dialog,
	 * shows a toast and returns before any request.
	 */
	public void toSubmit() throws JSONException{
		final String url;
		String relation;
		if(mSex==2){
			relation = getValueByTag("与本人关系(女)");
		}else{
			relation = getValueByTag("与本人关系(男)");
		}
		final String strName = getValueByTag("姓名");
		showProDialog("请稍候...");
		final JSONArray json = new JSONArray();
		InputModel model;
		for (InputItemView view : mCaseViews) {
			if(fromEdit || view.getVisibility()==View.VISIBLE){
				model = view.getInputModel();
				if(!TextUtils.isEmpty(model.value)){
					if(view.getInputModel().type == 4 || view.getInputModel().type == 5){
						final JSONArray jsons = new JSONArray("["+model.value+"]");
						int len = jsons.length();
						for (int i = 0; i < len; i++) {
							json.put(jsons.getJSONObject(i));
						}
					}else{
						json.put(new JSONObject(model.value));
					}
				}else if(view.getVisibility()==View.VISIBLE && view.hasInputSign()){
					cancelProDialog();
					showToast("你还未完善必填项信息！");
					return;
				}
			}

		}
		Log.v("params", json.toString());
		PrivanoHttp http;
		// An empty id adds a member; otherwise the modify URL also receives memberId.
		if(TextUtils.isEmpty(mId)){
			url = UrlMrg.ADD_MEMBER;
			http = new PrivanoHttp(getApplicationContext(), url);
		}else{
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
		// head_image_url is sent only when a new photo was picked, after parseSubmitImg has set
		// mImgHeadUrl.
		if(mImgBitmap!=null){
			http.setPostValueForKey("head_image_url", mImgHeadUrl);
		}
		// param is omitted when no answers were collected.
		if (!json.toString().equals("[]")) {
			http.setPostValueForKey("param", json.toString());

		}
		http.setListener(1,this);
		http.startAsynchronous();
	}
	/**
	 * The cast requires the host activity to be MainActivity.
	 */
	public void onSuccess(){
		showToast("保存成功！");
		((MainActivity) getActivity()).updateMemberList();
	}



	/**
	 * Closes the dialog and passes the error code to PrivanoHttpErrorControl.
	 */
	@Override
	public void loadFailed(int requestType, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	/**
	 * Request types: 1 is the form submit, 2 the member info and 3 the image upload. The dialog is
	 * closed before parsing, for every type.
	 */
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
		default:
			break;
		}
	}

	@Override
	public boolean onBackPress() {
		return false;
	}
}
