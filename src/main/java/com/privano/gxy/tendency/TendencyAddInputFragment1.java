/*
 * Lets the user record one reading for a chosen time slot and date, then posts it to the server.
 * init loads the model and the slot items for mLabel from TendencyInputMrg, picks a default slot
 * from the current clock time and builds two rows in layoutInput: a slot row tagged "1" and a
 * value row tagged "2". Picking a slot or a number updates the shared state (index for the slot,
 * mPosition for the edited item, mModel.defDate for the date) and the matching views. Submit turns
 * the current slot's value into a JSON array and posts it. On success the fragment clears two
 * cached responses and opens the trend screen.
 */
package com.privano.gxy.tendency;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.dialog.CustomDateTimePickDialog;
import com.privano.gxy.dialog.CustomSingleNumPickDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.TendencyInputModel;
import com.privano.gxy.model.TendencyInputModelItem;
import com.privano.gxy.view.SingleInputItemWindow;
import com.privano.tool.TendencyInputMrg;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;

import java.util.ArrayList;
import java.util.Calendar;

import org.chenai.util.TimeUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 血压数据补录
 */
@SuppressLint("ValidFragment")
public class TendencyAddInputFragment1 extends BaseFragment implements
		OnHttpListener, View.OnClickListener,
		CustomSingleNumPickDialog.OnChangeNumListener,
		CustomDateTimePickDialog.OnTimeChangeListener,
		DialogInterface.OnCancelListener {

	private final String mInputUrl = UrlMrg.TENDENCY_INPUT; // 血压录入地址
	/**
	 * Font-tag templates filled through String.format and rendered with Html.fromHtml; red marks
	 * an out-of-range value or the arrow sign, green an in-range value.
	 */
	private String mFormatRed = "<font color='#ff0000'>%s</font>";
	private String mFormatGreen = "<font color='#1a9293'>%s</font>";

	private TendencyInputModel mModel; // 基础信息
	private ArrayList<TendencyInputModelItem> items; // 数据项
	private View btnSubmit; // 提交按钮
	private TextView tvTime;//录入日期
    private TextView tvError;//标准值范围
	/**
	 * Item position the number dialog last opened for; onChange(Dialog, float) writes the picked
	 * value there.
	 */
	private int mPosition; //当前Item的位置
	private String mLabel;

private LinearLayout layoutInput;
	/**
	 * Keeps the label both in the field and in the fragment arguments.
	 */
	public TendencyAddInputFragment1(String label){
		mLabel=label;
		// Kept in the arguments too, which a fragment the system makes again gets back.
		Bundle args = new Bundle();
		args.putString("label", label);
		setArguments(args);
	}

	/**
	 * Used when the system recreates the fragment; onCreateView then reads the label back from the
	 * arguments.
	 */
	public TendencyAddInputFragment1() {
	}

	public static TendencyAddInputFragment1 newInstance(String label) {
		return new TendencyAddInputFragment1(label);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = View.inflate(getApplicationContext(), R.layout.fragment_tendency_add_input, null);
		// Reads the label from the arguments rather than the field, so a recreated instance gets
		// the same label as the first one.
		mLabel = getArguments().getString("label");
		init();
		setRightButton("历史", this);
		return mRoot;
	}

	private void init() {
		// 设置提示文字
		TextView tvDesc = (TextView)findViewById(R.id.tv_decs);
		// A member with callreason 1 sees "control target" wording here and in setValueLimit,
		// instead of "standard range" wording.
		if(UserMrg.DEFAULT_MEMBER!=null&&UserMrg.DEFAULT_MEMBER.callreason==1)
			tvDesc.setText("\n\n注：血压控制目标来自《中国2型高血压防治指南》，但由于每个人的病情发展有所不同，故建议定期检查糖化，并根据结果由医生制定个性化的控糖目标。");
		else
			tvDesc.setText("\n\n注：血压标准范围来自《中国2型高血压防治指南》。" );
		// 设置数据Model
		mModel = TendencyInputMrg.getInstance(getApplicationContext()).getTendencyInputModel(mLabel);
		items = TendencyInputMrg.getInstance(getApplicationContext()).
				getInputModelItems(mLabel);

		btnSubmit = findViewById(R.id.btn_submit);
		btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
		btnSubmit.setOnClickListener(this);
		// Submit starts disabled and is turned on only by checkSubmitButton once a value exists.
		btnSubmit.setEnabled(false);
		
		View btnTime=findViewById(R.id.btn_settime);
		layoutInput=(LinearLayout)findViewById(R.id.layout_input);
		//录入日期
		tvTime=(TextView)findViewById(R.id.tv_settime);
		
		tvError=(TextView)findViewById(R.id.tv_error);
		
		btnTime.setOnClickListener(this);
		
		
		
		// Slot start times, scanned from the latest backwards; the first one strictly earlier than
		// now gives the default slot. For example, at 09:30 the 20:00 to 10:00 entries fail and
		// 08:00 passes, so position becomes 1. At exactly 00:00 nothing passes and the loop ends
		// with position 0.
		String [] timeArray={"00:00","08:00","10:00","12:00","14:00","18:00","20:00"};
		int position=timeArray.length-1;//计算当前时间段
		for(int i=timeArray.length-1;i>=0;i--){
			try {
				// Both times are parsed with the same "HH:mm" pattern, so only the time of day is
				// compared, never the date.
				long millis=TimeUtil.getUTC(timeArray[i], "HH:mm");
				long now=TimeUtil.getUTC(TimeUtil.fomateTime(System.currentTimeMillis(), "HH:mm"), "HH:mm");
				
				// Set before the comparison, so a slot that never passes still leaves position at
				// the last index tried. If parsing throws, position keeps the value from the
				// previous step.
				position=i;
				if(now>millis){
					break;
				}
				
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Slot index shared by the period row, the value dialog and saveData; it must be set
		// before initInputsView reads items.get(index).
		index=position;
		
		initInputsView();
		
		// A date already held in the model is kept. Otherwise the current time is applied through
		// onChangeTime, which also stores it in mModel.defDate for saveData.
		if(!TextUtils.isEmpty(mModel.defDate)){
			tvTime.setText(mModel.defDate);
		}else onChangeTime(Calendar.getInstance());
		
	}
	
	
	/**
	 * Builds the slot row and the value row. onChange and clearData later find the value row
	 * through its tag "2", so that tag must stay unique within layoutInput.
	 */
	private void initInputsView(){
		LinearLayout root=layoutInput;
		View item;
		TextView tvLabel,tvValue;
		View btnLabel;
		
		// 时间段
		item = View
				.inflate(getContext(), R.layout.item_input_tendency, null);
		btnLabel=item.findViewById(R.id.btn_label);
		tvLabel = (TextView) item.findViewById(R.id.tv_label);
		tvValue = (TextView) item.findViewById(R.id.tv_value);
		
		tvLabel.setText("时间段");
		tvValue.setText(items.get(index).name);
		btnLabel.setTag("1");
		btnLabel.setOnClickListener(this);
		btnLabel.setBackgroundResource(R.drawable.button_white_up);
		root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Shows the range text for the default slot straight away, before any value is picked.
		setValueLimit(tvError, items.get(index));
		
		// 血压
		item = View
				.inflate(getContext(), R.layout.item_input_tendency, null);
		btnLabel=item.findViewById(R.id.btn_label);
		tvLabel = (TextView) item.findViewById(R.id.tv_label);
		tvLabel.setText("血压");
		btnLabel.setTag("2");
		btnLabel.setOnClickListener(this);
		btnLabel.setBackgroundResource(R.drawable.button_white_buttom);
		root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// Removes the "history" button that onCreateView added to the title bar.
		hideRightButton();
		super.onDestroyView();
	}

	/**
	 * 收集数据并发送数据
	 * 
	 * @throws JSONException
	 */
	public void saveData() throws JSONException {
		// Only the current slot's item is sent, as a one-element array of time, code and value.
		JSONArray array = new JSONArray();
		String time=mModel.defDate;
		
		JSONObject obj = new JSONObject();
        obj.put("time", time);
        obj.put("code", items.get(index).code);
        obj.put("value", items.get(index).realValue);
        array.put(obj);
		
        // The array is built first but sent only when the slot has a non-empty value; null and ""
        // both count as empty here.
        if (TextUtils.isEmpty(items.get(index).realValue)) {
			showToast("请先填写血压值!");
		} else {
			String paramStr = array.toString();
			showProDialog("请稍候...");
			PrivanoHttp http = new PrivanoHttp(getApplicationContext(), mInputUrl);
			http.setPostValueForKey("paramStr", paramStr);
			// Request id 1 identifies this call in onSuccess and onFailure.
			http.setOnHttpListener(1, this);
			http.startAsynchronous();
		}
	}

	/**
	 * 请求结果返回时
	 */
	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			switch (packet.getResultCode()) {
			// Result code 0 means success. Any other code goes to the shared error handler.
			case 0:
					// Clearing the date lets the next init fill in the current time again.
					mModel.defDate = null;
				showToast(packet.getResultMsg());
				
				//通知“首页”右侧列表更新数据。
				PrivanoHttp.clearCache(getApplicationContext(),
						UserMrg.getCacheKey(UrlMrg.INDEX));
				PrivanoHttp.clearCache(getApplicationContext(),
						UserMrg.getCacheKey(UrlMrg.TENDENCY_POINT_LIST));
				((MainActivity)getActivity()).toFragmentAfterIndex(TendencyMainFragment.newInstance(true), true);
				break;
			default:
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}
	}

	/**
	 * 请求失败时
	 */
	@Override
	public void onFailure(int what, int errorCode) {
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
	}

	@Override
	public boolean onBackPress() {
		// Pops the back stack itself and returns true.
		getFragmentManager().popBackStack();
		return true;
	}

	/**
	 * 返回Realvalue
	 * 
	 * @param index
	 *            ：按钮在items中的索引
	 * @return
	 */
	private String getInputValue(int index) {
		return items.get(index).realValue;
	}

	/**
	 * Puts the value into the green or red font template and renders it as HTML.
	 */
	private void setInputValue(TextView tv, String value, boolean isGreen) {
		if (isGreen) {
			tv.setText(Html.fromHtml(String.format(mFormatGreen, value)));
		} else {
			tv.setText(Html.fromHtml(String.format(mFormatRed, value)));
		}
	}

	public void setTendencyInputModel(TendencyInputModel m) {
		mModel = m;
	}

	public void setTendencyInputModelItem(ArrayList<TendencyInputModelItem> items) {
		this.items = items;
	}

	/**
	 * Index in items of the selected time slot. init, the slot picker, the value dialog and
	 * saveData all use it.
	 */
	private int index;// 记录变换时间前的标签
	
	@Override
	public void onClick(final View v) {
		
		// The two inflated rows are told apart by their string tags; every other view is handled
		// by its id in the else branch.
		if ("1".equals(v.getTag())) {
			// 标签
			final String[] items=new String[this.items.size()];
			for(int i=0;i<this.items.size();i++)items[i]=this.items.get(i).name;
			SingleInputItemWindow dialog = new SingleInputItemWindow(
					getApplicationContext(), items,
					"选择时间段", -1, 0,0);
			dialog.setOnItemClick(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Clears both the newly chosen slot and the previous one, so no value from
					// another period stays on screen or in items; submit waits for a new value.
					clearData(which);
					clearData(index);
					btnSubmit.setEnabled(false);
					btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
					
					// index changes only after the old slot is cleared, because clearData(index)
					// must still see the previous slot.
					index=which;
					TextView tv=(TextView)v.findViewById(R.id.tv_value);
					tv.setText(items[which]);

					// Leaves the new slot's value as "", which is still empty for saveData and
					// checkSubmitButton.
					TendencyAddInputFragment1.this.items.get(index).realValue="";
					
					setValueLimit(tvError, TendencyAddInputFragment1.this.items.get(index));
				}
			});
			dialog.setOutTouchCancel(true);
			dialog.showAtLocation(getTitleBar(), Gravity.CENTER, 0, 0);
		} else
		if ("2".equals(v.getTag())) {
			// 血压
			showSetValueDialog(v);
		}else{
			final int id=v.getId();
			switch (id) {
			case R.id.btn_top_right:
				toFragment(TendencyMainFragment.newInstance(true,0), true, true);
				break;
			case R.id.btn_label:
				showSetValueDialog(v);
				break;
			case R.id.btn_settime:
				showSetTimeDialog();
				break;
			case R.id.btn_submit:
				try {
					saveData();
				} catch (JSONException e) {
					showToast("出错");
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 弹出“时间选择”界面
	 */
	public void showSetTimeDialog() {
		CustomDateTimePickDialog.Builder builder = new CustomDateTimePickDialog.Builder(
				getActivity());
		builder.setDefaultTime(Calendar.getInstance());
		builder.setOnTimeChangeListener(this);

		// Both calendars start at now; startTime is moved back one year, so the picker allows
		// dates from one year ago up to the present.
		Calendar startTime = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		builder.setDefaultTime(cal);
		startTime.add(Calendar.YEAR, -1);

		long maxTime = cal.getTimeInMillis();
		long minTime = startTime.getTimeInMillis(); // 以一年为限制
		builder.setLimitTime(minTime, maxTime);

		builder.create().show();
	}

	/**
	 * 弹出“血压选择”
	 */
	public void showSetSingleValueDialog(int i) {
		// Recorded before the dialog opens, so the later onChange callback knows which item to
		// update.
		mPosition = i;
		TendencyInputModelItem item = items.get(i);
		
		String dValue= item.realValue;
		float defValue;
		// A value entered earlier is reopened as the default. Otherwise the item's defValue is
		// used.
		if(!TextUtils.isEmpty(dValue))defValue= Float.valueOf(dValue);
	     else defValue = item.defValue;

		Log.i("TendencyAddDataContentFragment", String.format("最大值：%d   最小值:%d",
				item.limitMax, item.limitMin));

		CustomSingleNumPickDialog.Builder builder = new CustomSingleNumPickDialog.Builder(
				getActivity());
		builder.setDefaultNum(defValue);
		builder.setFloat(mModel.isFloat);
		builder.setUnit(item.strUnit);
		builder.setLimit(item.limitMin, item.limitMax);
		builder.setOnChangeNumListener(this);
		Dialog dialog = builder.create();
		// Cancelling the picker still runs checkSubmitButton through onCancel.
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	/**
	 * 设置血压对话框
	 * 
	 * @param v
	 */
	public void showSetValueDialog(View v) {
		if (items.isEmpty()) {
			showToast("数据库出错");
		} else {
			// Display type 0 always edits the first item. Type 3 edits the item of the current
			// slot. Any other type opens no dialog.
			switch (mModel.typeDisplay) {
			case 0:
				showSetSingleValueDialog(0);
				break;
				
			case 3://单一数据项，但是可以选择时间
				showSetSingleValueDialog(index);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 时间修改监听
	 */
	@Override
	public void onChange(Dialog dialog, Calendar cal) {
		onChangeTime(cal);
	}
	
	private void onChangeTime(Calendar cal){
		// A time later than now shows a toast and leaves both the label and mModel.defDate
		// unchanged.
		if(Calendar.getInstance().getTimeInMillis()<cal.getTimeInMillis()){
			Toast.makeText(getContext(), "亲，此处要选择过去的时间哦！", Toast.LENGTH_SHORT).show();
		}else{
			// Stored as "yyyy-MM-dd HH:mm", the same string saveData sends as "time".
			String time=TimeUtil.fomateTime(cal.getTimeInMillis(),"yyyy-MM-dd HH:mm");
			
			tvTime.setText(time);
			
			mModel.defDate=time;
		}
		
	}

	private void setValueLimit(TextView tv,TendencyInputModelItem item){
		tv.setVisibility(View.VISIBLE);
		boolean isTnb= UserMrg.isTnb();
		
		// Sets the bounds that checkValueLimitBy3 compares against. For isTnb users a name
		// containing the fasting label gets 4.4 to 7.2. For other items in float mode isTnb gives
		// 4.4 to 10, otherwise 4.41 to 11.09. Non-fasting items outside float mode keep whatever
		// bounds they already had.
		if(item.name.contains("空腹血糖")){
			item.minValue=isTnb?4.4f:3.62f;
			item.maxValue=isTnb?7.2f:6.99f;
		}else {
			if(mModel.isFloat){
				item.minValue=isTnb?4.4f:4.41f;
				item.maxValue=isTnb?10f:11.09f;
			}
			
		}
		
		String strLimit=null;
		
		// For users who are not isTnb the shown text comes from fixed strings, apart from the
		// stored bounds used by the check. isTnb users see the stored bounds, for example
		// "4.4-7.2".
		if(!isTnb){
			strLimit=(item.name.contains("空腹血糖")?"3.61":"4.4")+"-"+(item.name.contains("空腹血糖")?"7.0":"11.1");
		}else {
			strLimit=item.minValue+"-"+item.maxValue;
		}
		
		if(UserMrg.DEFAULT_MEMBER!=null&&UserMrg.DEFAULT_MEMBER.callreason==1)
		tv.setText(Html.fromHtml(String.format("控制目标（%s）", strLimit)));
		else tv.setText(Html.fromHtml(String.format("标准值范围（%s）", strLimit)));
	}
	
	/**
	 * 设置文本上方的标记
	 * @param value:填入的数值
	 * @return 该值是否在标准范围内，true：在标准范围内
	 */
	private boolean checkValueLimitBy3(TextView tv,TendencyInputModelItem item,float value){
		boolean inRange=true;
		
		// When both bounds are 0 no check runs: the sign view is left as it is and the value
		// counts as in range.
		if (item.maxValue != 0 || item.minValue != 0) {
			// A value above the maximum shows a red up arrow and below the minimum a red down
			// arrow. With max 7.2, the value 8 shows the up arrow and returns false.
			if (value > item.maxValue) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(Html.fromHtml(String.format(mFormatRed,
						"↑")));
			} else if (value < item.minValue) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(Html.fromHtml(String.format(mFormatRed,
						"↓")));
			} else {
				tv.setVisibility(View.GONE); 
			}
			// Both bounds are inclusive, so a value equal to minValue or maxValue counts as in
			// range.
			if (value <= item.maxValue && value >= item.minValue) {
				inRange=true;
			} else {
				inRange=false;
			}
		}
		
		return inRange;
	}
	

	@Override
	public void onChange(Dialog dialog, float num) {
		
		// The value goes to the item the dialog edited (mPosition). In integer mode the picked
		// number is truncated, e.g. 120.7 is stored as "120". The stored string is what gets
		// parsed for the range check and sent on submit.
		items.get(mPosition).realValue=
				mModel.isFloat?String.valueOf(num):String.valueOf((int)num);
		TextView tvSign=(TextView)layoutInput.findViewWithTag("2").findViewById(R.id.tv_sign);
		TextView tvValue=(TextView)layoutInput.findViewWithTag("2").findViewById(R.id.tv_value);

		// The stored string is parsed back to a float, so in integer mode the check uses the
		// truncated number.
		boolean inRange=this.checkValueLimitBy3(tvSign,items.get(mPosition), Float.valueOf(items.get(mPosition).realValue));
		// The unit is appended after the value, and the colour follows the range check.
		setInputValue(tvValue, items.get(mPosition).realValue+items.get(mPosition).strUnit, inRange);
		
		// Only enables submit. Disabling happens when the slot changes.
		checkSubmitButton();
	}
	
	//清空血压值
	public void clearData(int index){
		// Always clears the shared value row, whichever index is passed; only the stored value is
		// taken per index.
		TextView tvSign=(TextView)layoutInput.findViewWithTag("2").findViewById(R.id.tv_sign);
		TextView tvValue=(TextView)layoutInput.findViewWithTag("2").findViewById(R.id.tv_value);
		tvValue.setText(null);
		tvSign.setVisibility(View.GONE);
		items.get(index).realValue=null;

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		checkSubmitButton();
	}

	private void checkSubmitButton() {
		// 检查所有输入框是否填满
		boolean allHasValue = true;
		// Outside display type 3 every item needs a value. In type 3 one filled item is enough,
		// and the loop stops at the first one.
		for (int i = 0; i < items.size(); i++) {
			boolean hasValue = !TextUtils.isEmpty(getInputValue(i));
			// 单一数据项有值，则视为满足要求
			if (mModel.typeDisplay == 3 && hasValue) {
				allHasValue = true;
				break;
			}
			allHasValue = allHasValue && hasValue;
		}
		// 若所有输入框都填满，提交按钮变色
		if (allHasValue) {
			btnSubmit.setEnabled(true);
			btnSubmit.setBackgroundResource(R.drawable.button_green);
			btnSubmit.setVisibility(View.VISIBLE);
		}
	}

	
}
