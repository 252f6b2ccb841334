/*
 * Shows the home page: a task list under a header with the user's photo, a goal and a score, plus
 * buttons that open other pages through toFragment. The task list comes from an asynchronous HTTP
 * request with listener id 1. Its reply, live or cached, is parsed on a worker thread into
 * IndexTask objects; that thread stores goal and score in fields and passes the list to mHandler
 * as message 1, which fills the adapter and redraws the header. Listener id 5 stores app config
 * counts in ParamsConfig, and id 6 marks a task read, which clears the cached list. A broadcast
 * receiver, registered with each created view and removed when it is destroyed, re-requests the
 * list.
 */
package com.privano.gxy.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.ask.AskQuestionFragment;
import com.privano.gxy.assess.AssessFragment;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.IndexTask;
import com.privano.gxy.model.MemberInfo;
import com.privano.gxy.model.PushInfo;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.record.RecordCalendarFragment;
import com.privano.gxy.remind.MyTaskCenterFragment;
import com.privano.gxy.remind.RemindMainFragment;
import com.privano.gxy.tendency.TendencyAddFragment;
import com.privano.gxy.tendency.TendencyMainFragment;
import com.privano.gxy.user.LoginFragment;
import com.privano.gxy.view.QuestionHelpWindow;
import com.privano.gxy.widget.IndexTaskCompleteView;
import com.privano.tool.AsyncImageLoader;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.chenai.util.BitmapUtil;
import org.chenai.util.TimeUtil;
import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class IndexFragment extends BaseFragment implements View.OnClickListener,OnHttpListener,AdapterView.OnItemClickListener{
	private ListView listView;
	private IndexTaskCompleteView ivPercent;
	private TextView tvGoal;
	private TextView tvScore;
	private ImageView ivPhoto;
	private View mHeader;
	/**目标分数*/
	private int goal;
	/**当前分数*/
	private int score;
	private TaskListAdapter mAdapter;
	/**
	 * Handles two message types: what 1 carries the parsed List<IndexTask> from the parse thread,
	 * and what 2 is posted by onCreateView to add the title bar buttons.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try{
				switch (msg.what) {
				// Shows the root view and swaps in the new list, then redraws the header so it
				// picks up the goal and score the parse thread has just stored.
				case 1:
					mRoot.setVisibility(View.VISIBLE);
					cancelProDialog();
					@SuppressWarnings("unchecked")
					List<IndexTask> taskList=(List<IndexTask>) msg.obj;
					listView.setVisibility(View.VISIBLE);
					mAdapter.setData(taskList);
					mAdapter.notifyDataSetChanged();
					hideHeadProgress();
					updateListHeadView();
					break;
				// Sent 50 milliseconds after onCreateView; onDestroyView removes any pending what
				// 2, so these buttons are not set up after the view is gone.
				case 2:
					getTitleBar().setRightButton(R.drawable.btn_bottom_right,0, IndexFragment.this);
					getTitleBar().setLeftButton(R.drawable.btn_bottom_left,0, IndexFragment.this);
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		};
	};
	
	public static IndexFragment newInstance() {
		return new IndexFragment();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * 加载成功会回调onActivityCreated方法
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_index, container, false);
		init();
		getTitleBar().setVisibility(View.VISIBLE);
		setTitle(getString(R.string.app_name));
		// 稍后加载标题栏按钮
		mHandler.sendEmptyMessageDelayed(2, 50);
		// In test-data mode, swiping the sliding menu open over this page is turned off; otherwise
		// a swipe anywhere on the page opens it. onDestroyView turns swiping off again.
		if(ParamsConfig.IS_TEST_DATA){
			((MainActivity)getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}else{
			((MainActivity)getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		registerReceiver();
		// On the first visit under the "index" key, a guide image covers the page and the title
		// bar is hidden; tapping the image in onClick brings the bar back.
		if(Util.checkFirst(getApplicationContext(),"index")){
			getTitleBar().setVisibility(View.GONE);
			findViewById(R.id.img_guide).setVisibility(View.VISIBLE);
			findViewById(R.id.img_guide).setOnClickListener(this);
		}
		return mRoot;
	}
	@Override
	public void onDestroyView() {
		// This is paired with registerReceiver in onCreateView, so every created view registers
		// exactly once. If the receiver is not registered, the exception is caught and ignored.
		unregisterReceiver();
		super.onDestroyView();
		mHandler.removeMessages(2);
		hideLeftButton();
		hideRightButton();
		((MainActivity)getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag kept on MainActivity makes the config request and the push jump run once per
		// activity, not again each time this fragment's view is recreated.
		if(!((MainActivity)getActivity()).isCreated()){
			requestConfig();
			((MainActivity)getActivity()).setCreate(true);
			// If the launching intent carries a PushInfo under "push", this opens that push's
			// target right away, using its busi_type, id, url and title.
			Serializable obj = getActivity().getIntent().getSerializableExtra("push");
	        if(obj!=null){
	            PushInfo info = (PushInfo)obj;
	            ((MainActivity)getActivity()).jump(info.busi_type, info.id+"", info.url, info.title,null);
	        }
		}
	}
	@Override
	public void onAttach(Activity activity) {
		// Each attach asks MainActivity to start push handling; by this point, after
		// super.onAttach, getActivity returns the attached activity.
		super.onAttach(activity);
		
		((MainActivity)getActivity()).startPush();
	}
	/**
	 * Wires the four bottom buttons, builds the list with its header and adapter, and then starts
	 * the first task-list request.
	 */
	private void init() {
		listView = (ListView) findViewById(R.id.list_view);
		View btnRec = findViewById(R.id.btn_record);
		View btnTest = findViewById(R.id.btn_assess);
		View btnInfo = findViewById(R.id.btn_ask);
		View btnTask = findViewById(R.id.btn_task);
		btnTask.setOnClickListener(this);
		btnInfo.setOnClickListener(this);
		btnTest.setOnClickListener(this);
		btnRec.setOnClickListener(this);
		mAdapter = new TaskListAdapter(getApplicationContext());
		// The header is added before setAdapter, which older ListView versions require. It is not
		// selectable and takes position 0, so data rows start at position 1; this is why
		// position-1 is used elsewhere.
		listView.addHeaderView(createListHeadView(),null,false);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// This listener only prints scroll state and positions, with no effect on the list.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				System.out.println(String.format("scrollState:%d",scrollState));
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				System.out.println(String.format("firstVisibleItem:%d     visibleItemCount:%d      totalItemCount:%d " ,firstVisibleItem ,visibleItemCount , totalItemCount ));
			}
		});
		initTendency();
		// Must follow the creation of mAdapter, since requestTaskList clears and notifies it.
		requestTaskList();
	}
	private void initTendency() {
	}
	public void showTendencyGuide(){
	}
	public View createListHeadView(){
		 // Keeps the header in mHeader and its views in fields, so updateListHeadView can toggle
		 // the target controls and set the numbers later.
		 View view = mHeader = View.inflate(getApplicationContext(), R.layout.layout_index_header, null);
		 view.findViewById(R.id.btn_help).setOnClickListener(this);
		 view.findViewById(R.id.btn_set_target).setOnClickListener(this);
		 view.findViewById(R.id.btn_set_score).setOnClickListener(this);
		 view.findViewById(R.id.tv_set_target1).setOnClickListener(this);
		 view.findViewById(R.id.tv_task_name).setOnClickListener(this);
		 view.findViewById(R.id.img_task_help).setOnClickListener(this);
		 tvGoal = (TextView) view.findViewById(R.id.tv_goal);
		tvScore = (TextView) view.findViewById(R.id.tv_score);
		ivPercent = (IndexTaskCompleteView) view.findViewById(R.id.iv_percent);
		ivPhoto = (ImageView) view.findViewById(R.id.img_photo);
		ivPhoto.setOnClickListener(IndexFragment.this);
		return view;
	}
	public void showHeadProgress(){
		showProDialog("请稍等...");
	}
	public void hideHeadProgress(){
		cancelProDialog();
		if(mAdapter!=null){
			mAdapter.getCount();
		}
	}
	public void toTendencyMain(){
		TendencyMainFragment frag = TendencyMainFragment.newInstance();
		toFragment(frag, true);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.layout_tendency:
			toFragment(TendencyAddFragment.newInstance(), true,true);
			break;
		case R.id.img_photo:
			FirstIconPhotoFragment f = FirstIconPhotoFragment.newInstance(UserMrg.DEFAULT_MEMBER,false);
			toFragment(f, true,true);
			break;
		
		case R.id.btn_assess://评估
			AssessFragment fragAssess = AssessFragment.newInstance();
			toFragment(fragAssess, true,true);
			break;
		case R.id.btn_help:
			// The help page needs the member's score_describe text. Until the default member is
			// loaded or has that text, only a toast is shown.
			MemberInfo info1 = UserMrg.DEFAULT_MEMBER;
			if(info1!=null&&!TextUtils.isEmpty(info1.score_describe))
				toFragment(WebFragment.newInstance("目标及分数构成",info1.score_describe), true, true);
			else
				showToast("加载成员中...");
			break;
		case R.id.btn_record:
			toFragment(TendencyAddFragment.newInstance(), true,true);
			break;
		case R.id.btn_task:
			toFragment(MyTaskCenterFragment.newInstance(), true,true);
			break;
		case R.id.btn_ask:
			if (!ParamsConfig.IS_TEST_DATA) {
				toFragment(AskQuestionFragment.newInstance(), true,true);
			}else{
				toFragment(LoginFragment.newInstance(), true,true);
			}
			break;
		case R.id.img_guide:
			getTitleBar().setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			break;
		case R.id.tv_task_name:
			toFragment(RemindMainFragment.newInstance(),true,true);
			
			break;
		case R.id.img_task_help:
			QuestionHelpWindow window = new QuestionHelpWindow(getContext(), "如何获得任务？\n1、点击主按钮\n2、做一份评估\n3、获得任务");
			window.showAsDropDown(v, 0, 0);
			break;
		case R.id.tv_set_target1:
		case R.id.btn_set_target:
			FirstTargetFragment f1 =FirstTargetFragment.newInstance(UserMrg.DEFAULT_MEMBER,false);
			// A goal of -1 means no target is set (the header then shows tv_set_target1), and 0 is
			// also skipped, so setTargetScore is called only for other values.
			if(goal!=-1&&goal!=0)
				f1.setTargetScore(goal);
			toFragment(f1, true,true);
			break;
		case R.id.btn_set_score://记录
			toFragment(RecordCalendarFragment.newInstance(), true, false);
			break;
		case R.id.btn_top_left:
			((MainActivity)getActivity()).showLeftView();
			break;
		case R.id.btn_top_right:
			// In test-data mode, both this button and btn_ask go to the login page instead.
			if(!ParamsConfig.IS_TEST_DATA){
				((MainActivity)getActivity()).showRightView();
			}else{
				toFragment(LoginFragment.newInstance(), true,true);
			}
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		toTaskDetail(position);
		requestLookTask(position);
	}
	/**
	 * requestTaskList clears the list and refetches. The header is redrawn now with the goal and
	 * score already held, and again when message 1 arrives.
	 */
	public void update(){
		requestTaskList();
		updateListHeadView();
	}
	
	/**
	 * 更新当前列表头
	 */
	public final void updateListHeadView() {
		try {
			// The default icon is set first, so the photo area is not blank while the member photo
			// loads. It uses a 50 dp corner radius, while the loaded photo uses 100 dp.
			ivPhoto.setImageBitmap(BitmapUtil.toRoundCorner(BitmapUtil.getBitmap(getApplicationContext(), R.drawable.icon_head), Util.dip2px(getApplicationContext(), 50)));
			if (UserMrg.DEFAULT_MEMBER != null) {
				if (isVisible()) setTitle(UserMrg.DEFAULT_MEMBER.name);// a late reply must not retitle the page shown now
				if(ivPhoto!=null){
					// A new loader is made for each call. Its callback replaces the default icon
					// once the photo arrives, and a failed cast or decode is only printed.
					AsyncImageLoader load = new AsyncImageLoader();
					load.loadDrawable(UserMrg.DEFAULT_MEMBER.photo,new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							try {
								ivPhoto.setImageBitmap(BitmapUtil.toRoundCorner(((BitmapDrawable) imageDrawable).getBitmap(),Util.dip2px(getApplicationContext(), 100)));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
			// With goal -1, the text prompt replaces the set-target button. Example: goal 0 still
			// shows the button and displays "0".
			if(goal==-1){
				mHeader.findViewById(R.id.tv_set_target1).setVisibility(View.VISIBLE);
				mHeader.findViewById(R.id.btn_set_target).setVisibility(View.GONE);
			}else{
				mHeader.findViewById(R.id.tv_set_target1).setVisibility(View.GONE);
				mHeader.findViewById(R.id.btn_set_target).setVisibility(View.VISIBLE);
			}
			tvGoal.setText(goal+"");
			tvScore.setText(score+"");
			// The progress view is updated only when goal or score differs from what it shows.
			// Example: goal 80, score 60 against a view showing 80 and 60 posts nothing.
			if(goal!=ivPercent.getMaxPercent()||score!=ivPercent.getMinPercent()){
				ivPercent.postPercent(goal,score);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void requestConfig(){
		// The reply comes back to onSuccess with what 5 and is handled by parseAppConfig.
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),UrlMrg.APP_CONFIG);
		http.setOnHttpListener(5, this);
		http.setCallBackAsyn(true);				
		http.startAsynchronous();
	}
	/**
	 * 请求任务列表
	 */
	public void requestTaskList(){
		showProDialog("请稍等...");
		// This empties the adapter's current list in place and tells the ListView. The new list
		// replaces it in setData when message 1 arrives.
		mAdapter.clearData();
		mAdapter.notifyDataSetChanged();
		showHeadProgress();
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),UrlMrg.INDEX);
		http.setOnHttpListener(1, this);
		http.setCallBackAsyn(true);
		// This cache key is the same one parseTaskList writes to. A cached response comes back
		// through onSuccess with fromCache set to true.
		http.setNeedGetCache(true, UserMrg.getCacheKey(UrlMrg.INDEX));
		http.startAsynchronous();
		System.out.println("thread id=======>"+Thread.currentThread().getName());
	}
	public void requestLookTask(int position){
		// Only unread items (isRead 0) post their memberJobDetailId. The reply, with what 6,
		// clears the cached list, so the next load fetches fresh read states.
		IndexTask item = mAdapter.getItem(position-1);
		if(item.isRead==0){
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(),UrlMrg.INDEX_TASK_LOOK);
			http.setPostValueForKey("memberJobDetailId", item.jobId);
			http.setOnHttpListener(6, this);
			http.startAsynchronous();
		}
	}
	/**
	 * 跳转到对应的任务详情界面
	 * 
	 */
	private void toTaskDetail(IndexTask item) {
		MainActivity act = (MainActivity)getActivity();
		// jumpType 1 uses memberJobId, and every other type uses memberJobDetailId. A jumpType 3
		// item with status 1 passes a null id. Example: jumpType 3, status 0 passes jobId;
		// jumpType 1 passes id whatever its status.
		String taskId = item.jumpType==1?item.id:item.jobId;
		String jumpId = item.jumpType==3&&item.status==1?null:taskId;
		act.jump(item.jumpType, jumpId, item.url,item.caption,item.jobCenterType);
	}
	private void toTaskDetail(int position) {
		IndexTask item = mAdapter.getItem(position-1);
		toTaskDetail(item);
	}
	/**
	 * 解析任务列表数据
	 */
	private void parseTaskList(final byte[] data,final boolean fromCache){
		System.out.println("thread id=======>"+Thread.currentThread().getName());
		try {
			 final PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			 if(packet.getResultCode()==0){
				 new Thread(new Runnable() {
					 
					@Override
					public void run() {
						try {
							// Sets the image loader's loading and failure placeholders before any
							// row image is requested.
							MainActivity.IMG_LOADER.configLoadfailImage(R.drawable.img_defualt1);
							MainActivity.IMG_LOADER.configLoadingImage(R.drawable.img_defualt1);
							JSONObject body = packet.getJSONObject("body");
							// optInt gives 0 when goal or score is absent. getJSONArray throws
							// when jobDetail is absent; the catch then hides the progress dialog,
							// and no message 1 is sent.
							goal= body.optInt("goal");
							score=body.optInt("score");
							JSONArray taskArray = body.getJSONArray("jobDetail");
							int len = taskArray.length();
							ArrayList<IndexTask> taskList = new ArrayList<IndexTask>();
							for(int i=0;i<len;i++){
								JSONObject obj = taskArray.getJSONObject(i);
								IndexTask task = new IndexTask();
								task.jumpType = obj.optInt("jobDetailType");
								task.jobCenterType = obj.optString("jobCenterType");
								task.id = obj.optString("memberJobId");
								task.isRead = obj.optInt("isRead");
								task.status = obj.optInt("status");
								task.title =obj.optString("title").trim();
								task.url = obj.optString("jobDetailUrl");
								task.imgUrl = obj.optString("url");
								task.time = obj.optString("remindTime");
								task.jobId = obj.optString("memberJobDetailId");
								task.caption = obj.optString("caption");
								// Reformats a full "yyyy-MM-dd HH:mm:ss" remind time to "HH:mm".
								// If the parse fails, the original string is kept.
								if(!TextUtils.isEmpty(task.time)){
									try{
										task.time = TimeUtil.fomateTime("yyyy-MM-dd HH:mm:ss","HH:mm",task.time);
									}catch(Exception e){e.printStackTrace();}
								}
								taskList.add(task);
							}
							// Only network replies are written to the cache, under the same key
							// that requestTaskList reads. Cached replies are not written back, so
							// reading from the cache does not extend its expiry.
							if(!fromCache){
								// 缓存3小时
								PrivanoHttp.setCache(getApplicationContext(),UserMrg.getCacheKey(UrlMrg.INDEX),10800000L,data);
							}
							// The list reaches the adapter only through the handler, so the
							// adapter is filled in handleMessage rather than on this worker
							// thread.
							Message msg = mHandler.obtainMessage(1,taskList);
							mHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							hideHeadProgress();
						}
					}
				}).start(); 
			 }else{
				hideHeadProgress();
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void parseAppConfig(final byte[] data,final boolean fromCache){
		try {
			 final PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			 if(packet.getResultCode()==0){
				// If the body is absent, optJSONObject returns null, and the next line throws; the
				// outer catch only prints it.
				JSONObject obj = packet.optJSONObject("body");
				int assessNum = obj.optInt("allAssessNum");
				//新任务数
				int newJobNum =obj.optInt("hasNewJob");
				System.out.println(String.format("新任务数:%d，评估数:%d",newJobNum,assessNum));
				ParamsConfig.setAssessNum(getApplicationContext(), assessNum);
				ParamsConfig.setNewJobNum(getApplicationContext(), newJobNum);
			 }else{
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onFailure(int what, int errorCode) {
		// A failure of any request, including config and mark-read, hides the progress dialog and
		// shows the error for its code.
		hideHeadProgress();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}
	
	@Override
	public void onSuccess(int what, byte[] data,boolean fromCache) {
		// The ids match those passed to setOnHttpListener: 1 for the task list, 5 for config, 6
		// for mark-read.
		switch (what) {
		case 1:								//请求任务列表
			parseTaskList(data,fromCache);
			break;

		case 5:
			parseAppConfig(data,fromCache);
			break;
		case 6:									//已读：首页缓存作废
			PrivanoHttp.clearCache(getApplicationContext(),UserMrg.getCacheKey(UrlMrg.INDEX));
			break;
		}
	}
	@Override
	public boolean onBackPress() {
		// Always consumes back: an open sliding menu is closed on both sides, and otherwise the
		// activity's exit handling runs.
		if(((MainActivity)getActivity()).getSlidingMenu().isMenuShowing()){
			((MainActivity)getActivity()).closeLeft();
			((MainActivity)getActivity()).closeRight();
		}else{
			((MainActivity)getActivity()).tryExit();
		}
		return true;
	}
	
	/**
	 * Holds the task rows. setData replaces the list reference, while clearData empties the
	 * current list in place.
	 */
	class TaskListAdapter extends BaseAdapter implements android.view.View.OnClickListener{
		private List<IndexTask> mTaskInfos;
		private LayoutInflater inflater;
		private int left;
		public void clearData(){
			if(mTaskInfos!=null){
				mTaskInfos.clear();
			}
		}
		public TaskListAdapter(Context context,ArrayList<IndexTask> infos){
			this.mTaskInfos = infos;
			inflater = LayoutInflater.from(context);
		}
		public TaskListAdapter(Context context){
			this.mTaskInfos =new ArrayList<IndexTask>();
			inflater = LayoutInflater.from(context);
			// left is derived from 0 dip, and getView applies it as the row's left padding; the
			// other constructor leaves it at its default of 0.
			left = Util.dipToPx(getApplicationContext(), 0);
		}
		
		public void setData(List<IndexTask> infos) {
			this.mTaskInfos = infos;
		}

		@Override
		public int getCount() {
			return mTaskInfos==null?0:mTaskInfos.size();
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}


		@Override
		public IndexTask getItem(int position) {
			 // Throws for a position outside the list, so callers holding ListView positions must
			 // subtract the header first.
			 return mTaskInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			 return position;
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			
			// Recycled rows reuse the ViewHolder stored in their tag, so the findViewById lookups
			// run only once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_remind_index,parent,false);
				convertView.setPadding(left, 0, 0, 0);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.img_task_sgin);
				holder.name = (TextView) convertView.findViewById(R.id.tv_content);
				holder.ivStatus = (ImageView) convertView.findViewById(R.id.img_task_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try{
				IndexTask remindInfo = mTaskInfos.get(position);
				// jumpType 0 rows show no arrow, and every other type shows the right-arrow
				// drawable at the end of the text.
				if(remindInfo.jumpType==0){
					holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}else{
					holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dir_right, 0);
				}
				// The status icon shows only for status 1, the same status that makes a jumpType 3
				// item jump with a null id.
				holder.ivStatus.setVisibility(remindInfo.status==1?View.VISIBLE:View.GONE);
				holder.name.setText(remindInfo.title.trim());
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				MainActivity.IMG_LOADER.display(holder.icon,remindInfo.imgUrl);
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
		public void addFootItem(IndexTask info) {
			mTaskInfos.add(info);
		}

		public List<IndexTask> getListInfos() {
			return this.mTaskInfos;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_item:
			case R.id.layout_content2:
				// The tag is read as "group,child". Child 0 opens the group's own item, and any
				// other child opens that entry of the group's list. Example: tag "2,3" opens
				// mTaskInfos.get(2).list.get(3).
				String[] tagParts = v.getTag().toString().split(",");
				int groupPosition = Integer.valueOf(tagParts[0]);
				int position = Integer.valueOf(tagParts[1]);
				if (position == 0) {
					IndexTask info = mTaskInfos.get(groupPosition);
					toTaskDetail(info);
				} else {
					IndexTask info1 = mTaskInfos.get(groupPosition).list.get(position);
					toTaskDetail(info1);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Caches a row's views; desc is never assigned in getView.
		 */
		class ViewHolder {
			public TextView name, desc;
			public ImageView icon,ivStatus;
		}
	}
	@SuppressWarnings("unused")
	private void drawPercent(ImageView iv,int maxPercent,int minPercent){
		int maxValue = maxPercent==-1?100:maxPercent;
		int lineWidth = Util.dip2px(getContext(), 10);
		int width = Util.dip2px(getContext(), 128);
		float radius = width/2.3f;
		Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		cv.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		Paint paint = new Paint(Color.BLACK);
		paint.setAntiAlias(true);
		Paint mPaint = new Paint();
		mPaint.setAlpha(0);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(lineWidth);
		RectF rect = new RectF(0, 0, width, width);
		// 扇形
		paint.setColor(getResources().getColor(R.color.green_default));
		cv.drawArc(rect, 90, maxValue*180/100f, true, paint);
		paint.setColor(getResources().getColor(R.color.btn_orange));
		cv.drawArc(rect, 270+(100-minPercent)*180/100f, minPercent*180/100f, true, paint);
		// 内圆(不显示区域)
		cv.drawCircle(width/2, width/2, radius, mPaint);
		// 中间竖线
		cv.drawLine(width/2, 0, width/2, width, mPaint);
		iv.setImageBitmap(bitmap);
	}

	/**
	 * Any matching broadcast triggers a full reload, which clears the list and shows the progress
	 * dialog.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestTaskList();
		}
	};
	private void registerReceiver(){
		// Listens for both ACTION_INDEX_UPDATE and ACTION_BLOOD on the hosting activity, so the
		// activity must still be attached when unregisterReceiver runs.
		IntentFilter filter = new IntentFilter("ACTION_INDEX_UPDATE");
		filter.addAction("ACTION_BLOOD");
		getActivity().registerReceiver(mReceiver, filter);
	}
	private void unregisterReceiver(){
		try{
			getActivity().unregisterReceiver(mReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
