/*
 * Builds the member centre screen. init shows the default member's name and photo and wires the
 * menu buttons to onClick. It also adds a badge to the assess, recommend and ask buttons when
 * ParamsConfig reports new content for them. onClick opens the matching fragment and, for those
 * three buttons, clears the matching new-content flag, so init adds no badge for it the next time
 * it runs. loadFinished handles KWHttpRequest results by type, and type 1 stores a new member
 * session id from the response.
 */
package com.privano.gxy.member;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.ask.AskListFragment;
import com.privano.gxy.assess.AssessListFragment;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.record.RecordChooseFragment1;
import com.privano.gxy.remind.MyTaskCenterFragment;
import com.privano.gxy.task.DoctorRecommendFragment;
import com.privano.gxy.tendency.TendencyMainFragment;
import com.privano.http.KWHttpRequest;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UserMrg;
import com.privano.ui.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;

public class MemberCenterFragment extends BaseFragment implements
        View.OnClickListener, KWHttpRequest.KwHttpRequestListener {
    
    /**
     * Returns a fresh instance on each call.
     */
    public static MemberCenterFragment newInstance(){
	return new MemberCenterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	mRoot = inflater.inflate(R.layout.fragment_member_center, container,
		false);
	
	
	init();
	setTitle("个人中心");
	return mRoot;
    }


    @Override
    public void onAttach(Activity activity) {
	// Sends one analytics event per attach, whose name depends on whether
	// ParamsConfig.IS_TEST_DATA is set.
	if(ParamsConfig.IS_TEST_DATA){
	    MobclickAgent.onEvent(getActivity(), "121-isVisitor");
	}else{
	    MobclickAgent.onEvent(getActivity(), "121-isLogin");
	}
	super.onAttach(activity);
    }
    


    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	
	case R.id.btn_history:
            toFragment(HistroyFragment.getInstance(), true,true);
            break;
        case R.id.btn_assess:
            toFragment(AssessListFragment.newInstance(), true,true);
            // Clearing the report flag makes init skip the assess badge the next time this screen
            // is built.
            ParamsConfig.setReportNew(getApplicationContext(), false);
            break;
        case R.id.btn_record:
            toTendencyMain();
            break;
        case R.id.btn_task:
            toFragment(MyTaskCenterFragment.newInstance(), true);
            break;
        case R.id.btn_ask:
            AskListFragment frag = AskListFragment.newInstance();
            toFragment(frag, true,true);
            // Clearing the answer flag makes init skip the ask badge the next time this screen is
            // built.
            ParamsConfig.setAnswerNew(getApplicationContext(), false);
            break;
	case R.id.btn_files:
	    // Opens MemberCreateFragment for the default member's id.
	    toMemberInfo(UserMrg.DEFAULT_MEMBER.mId);
	    break;
	case R.id.btn_record1:
		toFragment(RecordChooseFragment1.newInstance(false), true, true);
		break;
        case R.id.btn_recommond:
            toRecommend();
            // Clearing the task flag makes init skip the recommend badge the next time this screen
            // is built.
            ParamsConfig.setTaskNew(getApplicationContext(), false);
            break;
	default:
	    break;
	}
    }
    
    private void toRecommend(){
        toFragment(DoctorRecommendFragment.newInstance(), true,true);
    }

    /**
     * Shows a fixed save-confirmation toast.
     */
    public void onSuccess() {
	showToast("保存成功！");
    }

    @Override
    public void loadFailed(int type, int code) {
	cancelProDialog();
	showToast(R.string.error);
    }

    @Override
    public void loadFinished(int type, byte[] data) {

	// The progress dialog is closed for every result type before dispatching. Only type 1 is
	// parsed; other types are ignored.
	cancelProDialog();
	switch (type) {
	case 1:
	    parseChangeMember(data);
	    break;

	default:
	    break;
	}
    }

    @Override
    public boolean onBackPress() {
	
	return false;
    }

    private ImageView imgHead;
    private TextView tvName;

    private void init() {

	imgHead = (ImageView) findViewById(R.id.img_photo);
	imgHead.setOnClickListener(this);
	tvName = (TextView) findViewById(R.id.tv_name);
	// The name is read once here, so later changes to DEFAULT_MEMBER do not show until the view is
	// built again.
	tvName.setText(UserMrg.DEFAULT_MEMBER.name);
	
	findViewById(R.id.btn_record1).setOnClickListener(this);
	findViewById(R.id.btn_history).setOnClickListener(this);
	// The history button gets a click listener but is hidden, so its onClick case cannot be
	// reached from this screen while it stays GONE.
	findViewById(R.id.btn_history).setVisibility(View.GONE);
	View btnFiles = findViewById(R.id.btn_files);
	View btnRecord = findViewById(R.id.btn_record);
	View btnAsk = findViewById(R.id.btn_ask);
	View btnAssess =findViewById(R.id.btn_assess);
	View btnTask = findViewById(R.id.btn_task);
	View btnRecommend = findViewById(R.id.btn_recommond);
	btnTask.setOnClickListener(this);
	btnFiles.setOnClickListener(this);
	btnRecommend.setOnClickListener(this);
	btnRecord.setOnClickListener(this);
	btnAsk.setOnClickListener(this);
	btnAssess.setOnClickListener(this);
	
		// The photo loads only when it is non-empty and is not the text "null" in any letter case;
		// otherwise the layout's own image stays.
		if(!TextUtils.isEmpty(UserMrg.DEFAULT_MEMBER.photo)&&!UserMrg.DEFAULT_MEMBER.photo.equalsIgnoreCase("null")){
		    MainActivity.IMG_LOADER.display(imgHead, UserMrg.DEFAULT_MEMBER.photo);
		}
		// Each badge is a blank-text marker on the right of its button. It is added only while the
		// matching ParamsConfig flag is true.
		if(ParamsConfig.isReportNew(getApplicationContext())){
		    	BadgeView bv = new BadgeView(getApplicationContext(),btnAssess);
		    	bv.setText(" ");
			bv.setTextSize(8);
			bv.setBadgePosition(Gravity.RIGHT);
			bv.show();
		}
		if(ParamsConfig.isTaskNew(getApplicationContext())){
		    	BadgeView bv = new BadgeView(getApplicationContext(),btnRecommend);
		    	bv.setText(" ");
			bv.setTextSize(8);
			bv.setBadgePosition(Gravity.RIGHT);
			bv.show();
		}
		
		if(ParamsConfig.isAnswerNew(getApplicationContext())){
			BadgeView bv = new BadgeView(getApplicationContext(),btnAsk);
			bv.setText(" ");
			bv.setTextSize(8);
			bv.setBadgePosition(Gravity.RIGHT);
			bv.show();
		}
    }
   
    private void parseChangeMember(byte[] data) {
	try {
	    PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
	    if (packet.getResultCode() == 0) {
		// On success the response's sessionMemberID is stored and the server's message is shown.
		UserMrg.setMemberSessionId(getApplicationContext(),packet.optString("sessionMemberID"));
		showToast(packet.getResultMsg());
	    } else {
		PrivanoHttpErrorControl.parseError(getActivity(), packet);
	    }
	} catch (Exception e) {
		e.printStackTrace();
	    showToast(R.string.error);
	}
    }

    private void toMemberInfo(String mID){
	MemberCreateFragment frag = MemberCreateFragment.newInstance(mID);
	toFragment(frag,true,false);
    }    
    private void toTendencyMain(){
        TendencyMainFragment frag = TendencyMainFragment.newInstance();
        toFragment(frag, true);
    }

}
