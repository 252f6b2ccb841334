/*
 * Runs the login screen: it collects a phone number and password, or reuses stored ones when
 * auto-login is on, posts them to the login endpoint, and on success stores session ids and moves
 * to the index screen. onCreateView inflates the layout and calls init. init reads the auto-login
 * flag and wires the views. In manual mode it shows the inputs at once. In auto-login mode
 * onResume sends the stored credentials. Responses come back through loadFinished and loadFailed,
 * keyed by request id: 1 is login and 2 is test-data initialisation. strUserName and strPwd carry
 * the last submitted credentials between requestLogin, showInputView and parseLogin.
 */
package com.privano.gxy.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.db.DBManager;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.index.FirstFragment1;
import com.privano.gxy.more.TestProgressFragment;
import com.privano.gxy.widget.TouchedAnimation;
import com.privano.http.KWHttpRequest;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import org.chenai.util.MD5Util;
import org.chenai.util.StringUtil;
import org.chenai.util.Util;

public class LoginFragment extends  BaseFragment implements
		View.OnKeyListener, DialogInterface.OnClickListener, View.OnClickListener,
		Animation.AnimationListener, KWHttpRequest.KwHttpRequestListener {
	private EditText edtPwd;
	private EditText edtUserName;
	private Button btnLogin;
	private View btnRegister;
	
	/**
	 * Read from UserMrg in init. While true, every onResume logs in with the stored credentials. A
	 * failed request or a rejected login clears it, so later resumes do not retry on their own.
	 */
	private boolean isAutoLogin;
	/**
	 * Set by requestLogin before the request goes out. On success parseLogin saves them and
	 * compares strUserName with the previously stored login name.
	 */
	private String strUserName;
	private String strPwd;
	private View vGuide;
	/**
	 * Must be set through setLauncher before the view is created. When true, the title bar gets no
	 * back button, the guide image may show, and back exits the app. onDestroyView resets it.
	 */
	private boolean isLauncher;
	
	public void setLauncher(boolean isLauncher) {
		this.isLauncher = isLauncher;
	}
	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// disable sliding menu touch on the content area
		((MainActivity)getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		if(!isLauncher){
		getTitleBar().setLeftButton(0, R.drawable.top_menu_back,(MainActivity)getActivity());
		}
		mRoot = inflater.inflate(R.layout.fragment_login, container, false);

		init();

		setTitle("掌控高血压");
		return mRoot;
	}
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		// Restores the title bar, which auto-login and the login flow may have hidden, before the
		// next screen shows.
		getTitleBar().setVisibility(View.VISIBLE);
		isLauncher=false;
		btnRegister=null;
		strPwd=null;
		strUserName=null;
		edtPwd=null;
		btnLogin=null;
	}
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

	}

	/**
	 * Only works between init and onDestroyView, because the EditText fields are null outside that
	 * window.
	 */
	public void setValue(String phone, String pwd) {
		edtUserName.setText(phone);
		edtPwd.setText(pwd);
	}

	private void init() {
		isAutoLogin = UserMrg.isAutoLogin(getApplicationContext());
		mRoot.setEnabled(false);
		vGuide = findViewById(R.id.img_guide);
		
		
		TextView btnResetPwd=	(TextView)findViewById(R.id.btn_reset_pwd);
		// setFlags replaces all of the paint's flags instead of adding one, so the label is drawn
		// with the underline flag alone.
		btnResetPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		btnResetPwd.setOnClickListener(this);
		
		edtUserName = (EditText) findViewById(R.id.edt_username);
		edtPwd = (EditText) findViewById(R.id.edt_pwd);
		UITool.setEditWithClearButton(edtUserName, R.drawable.btn_txt_clear);
		UITool.setEditWithClearButton(edtPwd, R.drawable.btn_txt_clear);
		UITool.openInputMethodManager(getApplicationContext(), edtUserName);

		btnRegister = findViewById(R.id.btn_regist);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnTouchListener(TouchedAnimation.TouchLight);
		btnRegister.setOnTouchListener(TouchedAnimation.TouchLight);

		// In manual mode the guide shows only on the launcher screen and is hidden after 1500 ms.
		// In auto-login mode onResume controls the guide instead.
		if (!isAutoLogin) {
			vGuide.setVisibility(isLauncher?View.VISIBLE:View.GONE);
			showInputView();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					vGuide.setVisibility(View.GONE);
					
				}
			}, 1500);
		}

	}

	private void showInputView() {
		btnRegister.setVisibility(View.VISIBLE);
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		edtPwd.setOnKeyListener(this);
		// Uses the last submitted credentials only when both are non-empty, and otherwise falls
		// back to the stored login name and password. On a first manual visit both fields are
		// still null, so the stored values fill the inputs.
		if (TextUtils.isEmpty(strPwd) || TextUtils.isEmpty(strUserName)) {
			edtUserName.setText(UserMrg.getLoginName(getApplicationContext()));
			edtPwd.setText(UserMrg.getLoginPwd(getApplicationContext()));

		} else {
			edtUserName.setText(strUserName);
			edtPwd.setText(strPwd);
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// Hides the title bar and logs in straight away. showInputView runs afterwards so the
		// fields and listeners are ready if the login fails.
		if (isAutoLogin) {
			getTitleBar().setVisibility(View.GONE);
			vGuide.setVisibility(isLauncher?View.VISIBLE:View.GONE);
			strUserName = UserMrg.getLoginName(getApplicationContext());
			strPwd = UserMrg.getLoginPwd(getApplicationContext());
			requestLogin(strUserName, strPwd);
			showInputView();
		}

	}

	/**
	 * TextUtils.isEmpty treats only null or "" as empty, so input of spaces alone passes this
	 * check.
	 */
	private boolean checkEdit(EditText edt) {
		boolean isRight = true;
		String str = edt.getText().toString();
		if (TextUtils.isEmpty(str)) {
			UITool.showEditError(edt, "不能为空！");
			isRight = false;
		}
		return isRight;
	}


	private void requestTestData(){
		// Listener id 2 routes the response to parseTestDataInit. loadFrom carries the
		// UMENG_CHANNEL metadata value.
		showProDialog("正在初始化模拟数据");
		PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
				UrlMrg.TEST_DATA_INIT);
		http.setPostValueForKey("loadFrom",Util.getMetaData(getApplicationContext(), "UMENG_CHANNEL", null));
		http.setListener(2,this);
		http.startAsynchronous();
	}
	
	
	/**
	 * The fields are overwritten before validation, so even empty values replace the previous
	 * ones. The password is sent as its MD5 string, user_type is always "2", and id 1 routes the
	 * reply to parseLogin. Empty credentials, such as auto-login with nothing stored, fall back to
	 * manual input and close the progress dialog.
	 */
	private void requestLogin(String strPhone, String strPwd) {

		showProDialog("正在登录...");

		strUserName = strPhone;
		this.strPwd = strPwd;
		if (!TextUtils.isEmpty(strPhone) && !TextUtils.isEmpty(strPwd)) {
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(),
					UrlMrg.LOGIN);
			http.setPostValueForKey("loadFrom",Util.getMetaData(getApplicationContext(), "UMENG_CHANNEL", null));
			http.setPostValueForKey("user_no", strPhone);
			http.setPostValueForKey("user_pwd", MD5Util.getMD5String(strPwd));
			http.setPostValueForKey("user_type", "2");
			http.setListener(1,this);
			http.startAsynchronous();
			closeInputMethodManager(edtUserName.getWindowToken());
			closeInputMethodManager(edtPwd.getWindowToken());

		} else {
			// 显示EditText，隐藏GuideView
			showInputView();

			vGuide.setVisibility(View.GONE);
			getTitleBar().setVisibility(View.VISIBLE);
			cancelProDialog();

		}

	}

	private void toRegister() {
	
		// Opens the same fragment as password reset, but with no phone number and the flag false.
		toFragment(RegisterFragment1.newInstance(null, false), true,false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.btn_regist:
			toRegister();

			break;
		case R.id.btn_login:

			// Runs the checks in order: username non-empty, password non-empty, then phone format.
			// The first failure shows its error, and no request is sent.
			if (checkEdit(edtUserName)) {
				if (checkEdit(edtPwd)) {

					if (!StringUtil
							.isPhoneNum(edtUserName.getText().toString())) {
						
						UITool.showEditError(edtUserName, "请输入正确的手机号");
					
						break;
					}

					String strPhone = edtUserName.getText().toString();
					String strPwd = edtPwd.getText().toString();
					requestLogin(strPhone, strPwd);
				}
			}
			break;
		case R.id.btn_reset_pwd:
			toResetPwd();
			break;

		default:
			break;
		}

	}

	
	public void toResetPwd(){
		toFragment(RegisterFragment1.newInstance(edtUserName.getText().toString(), true), true,false);
	}
	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Re-enables the root view, which init disabled. In auto-login mode it sends the saved
		// credentials again.
		mRoot.setEnabled(true);
		if (isAutoLogin) {
			requestLogin(strUserName, strPwd);
		} else {
			vGuide.setVisibility(View.GONE);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	@Override
public void loadFailed(int requestId,int errorCode){
		
		try {
			PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
			cancelProDialog();
			showInputView();
			isAutoLogin=false;
		vGuide.setVisibility(View.GONE);
		
		getTitleBar().setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}			
		
	}
	@Override
	public void loadFinished(int requestId, byte[] data) {		
		// The progress dialog closes for every request id before the reply is dispatched.
		cancelProDialog();
		
		switch (requestId) {
		case 1:
			
			parseLogin(data);
			
			break;
			
		case 2:
			parseTestDataInit(data);
			break;
		default:
			break;
		}
	}

	
	private  void parseTestDataInit(byte[] data){
	
		try {
			PrivanoPacket packet=PrivanoPacket.fromJsonString(data);
			
			// On success the same ids are stored both as the test-data ids and as the normal
			// session ids, and the global IS_TEST_DATA flag is set. After that the test-progress
			// screen opens.
			if(packet.getResultCode()==0){
				
				
				String sessionId= packet.optString("sessionID");
				String memberSessionId= packet.optString("sessionMemberID");
				//测试数据的id
				UserMrg.setTestDataMemberId(getApplicationContext(),memberSessionId);
				UserMrg.setTestDataSessionId(getApplicationContext(), sessionId);
				//正常数据的id
				UserMrg.setMemberSessionId(getApplicationContext(), memberSessionId);
				UserMrg.setSessionId(getApplicationContext(), sessionId);
				ParamsConfig.IS_TEST_DATA=true;
				toFragment(new TestProgressFragment(), false);
			}else{
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	private void parseLogin(byte[] data) {
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
			
			if (packet.getResultCode() == 0) {
				String strOldId=UserMrg.getMemberSessionId(getApplicationContext());
				String strId = packet.getString("sessionMemberID");
				UserMrg.setMemberSessionId(getContext(), strId);
				
				UserMrg.setSessionId(getContext(), packet.getString("sessionID"));
				
				UserMrg.setTestData(getApplicationContext(), false);
				
				MobclickAgent.onEvent(getActivity(), "00-isVisitor");
				ParamsConfig.IS_TEST_DATA=false;
				try {
					((MainActivity) getActivity()).getLeftFragment().setUnLoginString("退出登录");
				} catch (Exception e) {
					e.printStackTrace();
				}

				UserMrg.setAutoLogin(getApplicationContext(), true);
				
				
				// Runs before setLoginName, so it compares the new account with the previous one.
				// For example, logging in as a different phone number, or getting a new member id,
				// wipes the HTTP cache and the databases. The same id and the same name keep them.
				if(!strId.equals(strOldId)||!strUserName.equals(UserMrg.getLoginName(getApplicationContext()))){
					PrivanoHttp.clearAllCache(getApplicationContext());
					DBManager.cleanDatabases(getApplicationContext());
				}
				
				UserMrg.setLoginName(getApplicationContext(), strUserName);
				UserMrg.setLoginPwd(getApplicationContext(), strPwd);
				
				// An empty member id turns auto-login off again and opens FirstFragment1 instead
				// of the index.
				if(TextUtils.isEmpty(strId)){
					UserMrg.setAutoLogin(getApplicationContext(), false);
					UserMrg.setTestData(getApplicationContext(), false);
					toFragment(FirstFragment1.newInstance(), true,true);
					UITool.closeInputMethodManager(getApplicationContext(), edtPwd.getWindowToken());
					UITool.closeInputMethodManager(getApplicationContext(), edtPwd.getWindowToken());
					
				}else{
				
					((MainActivity)getActivity()).toIndexFragment();
				}

				ParamsConfig.updateConfig(getApplicationContext());
			}else {

				// The server rejected the login. The inputs only need restoring in auto-login
				// mode, because in manual mode they are already shown. The server's message
				// appears as a toast.
				vGuide.setVisibility(View.GONE);

				if (isAutoLogin) {

					showInputView();
					isAutoLogin = false;
					
				}
				getTitleBar().setVisibility(View.VISIBLE);
				showToast(packet.getResultMsg());
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any dialog button starts test-data initialisation, because which is ignored.
		requestTestData();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// 回车键
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (!isProShowing()) {
				if (!checkEdit(edtUserName) || !checkEdit(edtPwd)) {
					return handled;
				}

				String strPhone = edtUserName.getText().toString();
				String strPwd = edtPwd.getText().toString();
				requestLogin(strPhone, strPwd);
			}
			handled = true;
		}
		return handled;
	}
	
	@Override
	public boolean onBackPress() {
		
		try {
			closeInputMethodManager(edtUserName.getWindowToken());	
			closeInputMethodManager(edtPwd.getWindowToken());	
		} catch (Exception e) {
			e.printStackTrace();
		}

			// The launcher screen asks MainActivity to exit, and other screens pop back. The
			// method always returns true, so the back press is always consumed.
			if (isLauncher) {
				((MainActivity)getActivity()).tryExit();
			} else
		FragmentMrg.toBack(this);

		return true;
	}
}
