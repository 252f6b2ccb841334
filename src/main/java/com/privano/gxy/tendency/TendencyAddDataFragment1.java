/*
 * Lets the user enter one body measurement, chosen by a label, and posts it to the server. init
 * loads the model and items for that label, builds the input rows, stamps the current time and
 * replays stored values. Tapping a row opens a single or multi number dialog according to
 * mModel.typeDisplay. Each picked value then goes through onChangeValues, which writes the items'
 * realValue, colours the row against its range and re-checks the submit button. saveData sends the
 * filled items with mModel.defDate as a JSON array, and a good reply clears cached home and trend
 * data before opening the trend screen. mModel, items and mPosition are shared by all these steps,
 * and the row views must exist before any value is shown.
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
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.dialog.CustomMultiNumPickDialog;
import com.privano.gxy.dialog.CustomSingleNumPickDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.TendencyInputModel;
import com.privano.gxy.model.TendencyInputModelItem;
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
 * 身体数据模型输入界面需要设值范围，以及2个值同时输入报错（血压类适用）
 */
@SuppressLint("ValidFragment")
public class TendencyAddDataFragment1 extends BaseFragment implements OnHttpListener, View.OnClickListener,
		CustomMultiNumPickDialog.OnChangeMultiNumListener, CustomSingleNumPickDialog.OnChangeNumListener,
		CustomDateTimePickDialog.OnTimeChangeListener, DialogInterface.OnCancelListener {

	/**
	 * saveData posts to this URL with request code 1, so its reply arrives in onSuccess or
	 * onFailure below.
	 */
	private final String mInputUrl = UrlMrg.TENDENCY_INPUT;

	private LinearLayout layoutInput;
	private TextView tvTime;
	private TextView tvError;
	private View btnSubmit;
	/**
	 * Html.fromHtml wraps row text in these: red marks a value outside its range, green one inside
	 * it.
	 */
	private String mFormatRed = "<font color='#ff0000'>%s</font>";
	private String mFormatGreen = "<font color='#1a9293'>%s</font>";

	/** Model */
	private TendencyInputModel mModel;
	/**
	 * One entry per measured code; realValue holds the entered text and is empty until a value is
	 * picked. For typeDisplay 3, item i is shown in child i of layoutInput; other types share a
	 * single row at child 0.
	 */
	private ArrayList<TendencyInputModelItem> items;
	private String mLabel;
	/**
	 * Index of the item whose single-value dialog was opened last; onChangeValues stores values[0]
	 * there for typeDisplay 0 and 3.
	 */
	private int mPosition;

	/**
	 * When the system makes the fragment again it uses this constructor, and onCreateView reads
	 * the label back from the restored arguments.
	 */
	public TendencyAddDataFragment1() {
		super();
	}

	/**
	 * The label picks the model and items loaded in init, so it must be set before onCreateView. It
	 * is kept in the arguments too, which a fragment the system makes again gets back.
	 */
	public TendencyAddDataFragment1(String mLabel) {
		super();
		this.mLabel = mLabel;
		Bundle args = new Bundle();
		args.putString("label", mLabel);
		setArguments(args);
	}

	public static TendencyAddDataFragment1 newInstance(String mLabel) {
		return new TendencyAddDataFragment1(mLabel);
	}

	/**
	 * Needs arguments that carry "label"; the label read here replaces the field before init uses
	 * it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = View.inflate(getApplicationContext(), R.layout.fragment_tendency_add_input, null);
		mLabel = getArguments().getString("label");
		init();

		return mRoot;
	}

	private void init() {
		// Both model and items are looked up by the label, so they describe the same measurement.
		mModel = TendencyInputMrg.getInstance(getApplicationContext()).getTendencyInputModel(mLabel);
		items = TendencyInputMrg.getInstance(getApplicationContext()).getInputModelItems(mLabel);

		btnSubmit = findViewById(R.id.btn_submit);
		btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
		btnSubmit.setOnClickListener(this);
		// Starts disabled; only checkSubmitButton turns it on, once enough values are filled.
		btnSubmit.setEnabled(false);

		View btnTime = findViewById(R.id.btn_settime);
		layoutInput = (LinearLayout) findViewById(R.id.layout_input);
		tvTime = (TextView) findViewById(R.id.tv_settime);
		tvError = (TextView) findViewById(R.id.tv_error);

		btnTime.setOnClickListener(this);

		// Must come before the replay below, because onChangeValues finds each row through
		// layoutInput.getChildAt.
		initInputsView();

		// Uses the current moment, which is never later than the check inside onChangeTime, so
		// tvTime and mModel.defDate are set at once.
		onChangeTime(Calendar.getInstance());

		// Replays values already held in the items through the normal change path, so the rows
		// show them coloured. Empty values and the literal string "null" before a stored value stay
		// as "", so value i keeps to item i; type 3 stores values[0] on mPosition, item 0 here.
		try {
			mPosition = 0;
			ArrayList<String> values = new ArrayList<String>();
			for (int i = 0; i < items.size(); i++) {
				if (!TextUtils.isEmpty(items.get(i).realValue) && !"null".equalsIgnoreCase(items.get(i).realValue)) {
					while (values.size() < i) {
						values.add("");
					}
					values.add(items.get(i).realValue);
				}
			}
			String[] array = new String[values.size()];
			// Example: items holding "" and "120" give ["", "120"]. Trailing empties are dropped,
			// so "80" and "" give ["80"]. With nothing stored the array is empty, onChangeValues
			// returns at once, and submit stays disabled.
			onChangeValues(values.toArray(array));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 *   创建或添加其他控件条目基础界面
	 */
	private void initInputsView() {
		LinearLayout root = layoutInput;
		System.out.println("mModel.typeDisplay:" + mModel.typeDisplay);
		// Type 3 gets one tappable row per item; every other type gets a single row, labelled with
		// the model label, that edits all items together.
		if (mModel.typeDisplay == 3) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				// These backgrounds go on the whole row returned by createItemView, which has
				// already styled its inner button. A list of one item gets only the top style.
				View view = createItemView(root, i);
				//设置条目的背景样式
				if (i == 0) {
					view.setBackgroundResource(R.drawable.button_white_up);
				} else {
					if (i == size - 1) {
						view.setBackgroundResource(R.drawable.button_white_buttom);
						
					} else {
						view.setBackgroundResource(R.drawable.button_white_center);
						
					}
				}

			}
		} else {
			View item = View.inflate(getContext(), R.layout.item_input_tendency, null);
			View view = item.findViewById(R.id.btn_label);
			TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
			tvLabel.setText(mModel.label);
			// This button carries no tag; showSetValueDialog reads the tag only for type 3.
			view.setOnClickListener(this);
			view.setBackgroundResource(R.drawable.button_border);
			root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Only the bmi and 血压 labels get a range hint here; for other labels tvError keeps its
			// layout state.
			if ("bmi".equalsIgnoreCase(mModel.label)) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(Html.fromHtml(String.format("%s标准范围（%s）", "bmi", "18.5-24")));
			} else if ("血压".equals(mModel.label)) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(Html.fromHtml("标准范围 收缩压/舒张压 （90-140）/（60-90）"));
			}

		}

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
		hideRightButton();
		super.onDestroyView();
	}

	/**
	 * The positive button casts the host to MainActivity to open login, so this dialog needs that
	 * activity.
	 */
	private void showTestDataDialog() {

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

		builder.setMessage("您目前是游客，无法使用此功能，建议您注册/登录掌控高血压。");
		builder.setNegativeButton("取消", null);

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MainActivity) getActivity()).toLoginFragment(true);
			}

		});

		builder.create().show();
	}

	/**
	 * @throws JSONException
	 */
	public void saveData() throws JSONException {
		// Each filled item becomes one {time, code, value} object, and all of them share
		// mModel.defDate. For types other than 3, any empty item stops the send with a toast. Type
		// 3 skips empty items and stops only when none is filled. For example, three items with
		// only the second filled send an array of one object.
		JSONArray array = new JSONArray();
		String time = mModel.defDate;
		for (int j = 0; j < items.size(); j++) {
			if (TextUtils.isEmpty(items.get(j).realValue)) {
				if (mModel.typeDisplay != 3) {
					showToast("请先填写测量值!");
					return;
				}
			} else {
				JSONObject obj = new JSONObject();
				obj.put("time", time);
				obj.put("code", items.get(j).code);
				obj.put("value", items.get(j).realValue);
				array.put(obj);
			}
		}
		if (array.length() == 0 && mModel.typeDisplay == 3) {
			showToast("请先填写测量值!");
		} else {
			String paramStr = array.toString();
			// The progress dialog opened here is closed in both onSuccess and onFailure.
			showProDialog("请稍候...");
			PrivanoHttp privanoHttp = new PrivanoHttp(getApplicationContext(), mInputUrl);
			privanoHttp.setPostValueForKey("paramStr", paramStr);
			privanoHttp.setOnHttpListener(1, this);
			privanoHttp.startAsynchronous();

		}
	}

	@Override
	public void onSuccess(int what, byte[] b, boolean isFromCache) {
		cancelProDialog();
		try {
			PrivanoPacket packet = PrivanoPacket.fromJsonString(b);
			// A result code of 0 means the data was saved. Any other code goes to the shared error
			// handler. An exception from parsing or from the MainActivity cast ends in the generic
			// error toast.
			if (packet.getResultCode() == 0) {
				showToast(packet.getResultMsg());

				// 清除首页缓存
				String key = UserMrg.getCacheKey(UrlMrg.INDEX);
				PrivanoHttp.clearCache(getApplicationContext(), key);
				// 清除趋势数据缓存
				key = UserMrg.getCacheKey(UrlMrg.TENDENCY_POINT_LIST);
				PrivanoHttp.clearCache(getApplicationContext(), key);

				// The label "BMI", in any case, opens trend tab 2; every other label opens tab 1.
				int position = 1;
				if (mLabel.equalsIgnoreCase("BMI")) {
					position = 2;
				}

				((MainActivity) getActivity()).toFragment(TendencyMainFragment.newInstance(true, position), true);

			} else {
				PrivanoHttpErrorControl.parseError(getActivity(), packet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.error);
		}

	}

	@Override
	public void onFailure(int what, int errCode) {
		// Closes the progress dialog from saveData before the error code is reported.
		cancelProDialog();
		PrivanoHttpErrorControl.parseError(getActivity(), errCode);
	}

	@Override
	public boolean onBackPress() {
		// Pops this fragment itself and returns true.
		getFragmentManager().popBackStack();
		return true;
	}

	/**
	 * May return null or ""; checkSubmitButton counts both as empty.
	 */
	private String getInputValue(int i) {
		return items.get(i).realValue;
	}

	private void setInputValue(int i, String value, boolean isNormal) {
		// The row index must match layoutInput's child order: item index for type 3, and 0 for the
		// single row of other types.
		View view = layoutInput.getChildAt(i);
		TextView tvValue = (TextView) view.findViewById(R.id.tv_value);
		if (isNormal) {
			tvValue.setText(Html.fromHtml(String.format(mFormatGreen, value)));
		} else {
			tvValue.setText(Html.fromHtml(String.format(mFormatRed, value)));
		}
	}
	
	/**
	 *  创建添加列表的控件条目
	 * @param root
	 * @param i
	 * @return
	 */
	private View createItemView(ViewGroup root, int i) {
		View item = View.inflate(getContext(), R.layout.item_input_tendency, null);
		View view = item.findViewById(R.id.btn_label);
		//趋势添加列表更新的提示
		TextView tvDesc = (TextView) item.findViewById(R.id.tv_decs);
		TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
		tvLabel.setText(items.get(i).name);
		if (mModel.typeDisplay == 3) {
			// The Integer tag must equal both the item index and the row's child index, since
			// setInputValue and checkValueLimitBy3 look rows up with getChildAt(i).
			view.setTag(i);//item1 的 tag 为 0，item2 的 tag 为 1 ...
			// Fasting glucose rows show their range in the row itself. It is 4.4-7.2 when a
			// default member exists with callreason 1, and 3.61-6.11 otherwise.
			if (items.get(i).name.contains("空腹血糖")) {
				tvDesc.setVisibility(View.VISIBLE);
				if ((UserMrg.DEFAULT_MEMBER != null) && (1 == UserMrg.DEFAULT_MEMBER.callreason)) {
					System.out.println("是糖尿病");
					tvDesc.setText(Html.fromHtml(String.format("标准范围（%s）", " 4.4-7.2")));
				} else {
					tvDesc.setText(Html.fromHtml(String.format("标准范围（%s）", "3.61-6.11")));
				}

			} else {
				// Other items write into the one shared tvError with setText, so each call
				// replaces the last; the range of the last such item is the one left showing.
				setValueLimit(tvError, items.get(i));
			}
		} else {
			if ("bmi".equalsIgnoreCase(mModel.label)) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(Html.fromHtml(String.format("%s标准范围（%s）", "bmi", "18.5-24")));
			}
		}

		// 在这里设定条目的各项参数
		view.setOnClickListener(this);

		// The inner button gets the bottom style only for the last item and the centre style for
		// every earlier one.
		if (items.size() - 1 > i) {
			view.setBackgroundResource(R.drawable.button_white_center);
			
		} else {
			view.setBackgroundResource(R.drawable.button_white_buttom);
		
		}

		root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		return item;
	}

	/**
	 * init reassigns mModel from TendencyInputMrg, so a model set before onCreateView is replaced
	 * there.
	 */
	public void setTendencyInputModel(TendencyInputModel mModel) {
		this.mModel = mModel;
	}

	/**
	 * Like the model setter, items set before onCreateView are replaced by init.
	 */
	public void setTendencyInputModelItem(ArrayList<TendencyInputModelItem> items) {
		this.items = items;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_submit:
			try {
				saveData();
			} catch (JSONException e) {
				showToast("出错");
				e.printStackTrace();
			}
			break;
		case R.id.btn_settime:
			showSetTimeDialog();
			break;
		case R.id.btn_label:
			showSetValueDialog(v);
			break;
		case R.id.btn_top_right:
			// Same tab choice as onSuccess: 2 for bmi, 1 for any other label, this time read from
			// mModel.label.
			if ("bmi".equalsIgnoreCase(mModel.label)) {
				toFragment(TendencyMainFragment.newInstance(true, 2), true, true);
			} else {
				toFragment(TendencyMainFragment.newInstance(true, 1), true, true);
			}
			break;
		}

	}

	public void showSetTimeDialog() {
		CustomDateTimePickDialog.Builder builder = new CustomDateTimePickDialog.Builder(getActivity());
		builder.setDefaultTime(Calendar.getInstance());
		builder.setOnTimeChangeListener(this);

		// The picker allows exactly one year back up to the moment the dialog opens; opened at
		// 14:00, the earliest choice is 14:00 on the same day a year earlier. The choice comes
		// back through onChange(Dialog, Calendar).
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		builder.setDefaultTime(end);//设置默认时间
		start.add(Calendar.YEAR, -1);

		long endMillis = end.getTimeInMillis();
		long startMillis = start.getTimeInMillis();
		builder.setLimitTime(startMillis, endMillis);

		builder.create().show();
	}

	/**
	 * 弹出单个数值的输入框
	 * @param i
	 */
	public void showSetSingleValueDialog(int i) {
		// Recorded before the dialog opens so the answer, which carries no index, is stored on the
		// right item.
		mPosition = i;
		TendencyInputModelItem item = items.get(i);
		float defValue = 0;
		String dValue = item.realValue;
		// A stored value is reused as the starting number; empty or "null" falls back to the
		// item's defValue. Float.valueOf throws on any other non-numeric text.
		if (!TextUtils.isEmpty(dValue) && !"null".equalsIgnoreCase(dValue)) {
			defValue = Float.valueOf(dValue);
		} else {
			defValue = item.defValue;
		}
		Log.i("TendencyAddDataContentFragment", String.format("最大值：%d   最小值:%d", item.limitMin, item.limitMax));
		CustomSingleNumPickDialog.Builder builder = new CustomSingleNumPickDialog.Builder(getActivity());
		builder.setDefaultNum(defValue);
		builder.setFloat(mModel.isFloat);
		builder.setUnit(item.strUnit);
		builder.setLimit(item.limitMin, item.limitMax);
		builder.setOnChangeNumListener(this);
		Dialog dialog = builder.create();
		// Cancelling still re-checks submit. A picked number arrives in onChange(Dialog, float).
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	public void showSetMultiValueDialog() {
		int len = items.size();
		int[] max = new int[len];
		int[] min = new int[len];
		float[] def = new float[len];
		String[] titles = new String[len];
		String[] units = new String[len];
		// Builds parallel arrays in item order; the dialog hands back float[] in that same order
		// to onChange(Dialog, float[]).
		for (int i = 0; i < len; i++) {
			TendencyInputModelItem item = items.get(i);
			max[i] = item.limitMax;
			min[i] = item.limitMin;
			def[i] = (!TextUtils.isEmpty(item.realValue)) ? Float.valueOf(item.realValue) : item.defValue;
			titles[i] = item.name;
			units[i] = item.strUnit;
		}

		CustomMultiNumPickDialog.Builder builder = new CustomMultiNumPickDialog.Builder(getActivity());
		builder.setMultiDefaultNum(def);
		builder.setMultiTitles(titles);
		builder.setMultiLimit(min, max);
		builder.setMultiUnits(units);
		builder.setOnChangeMultiNumListener(this);
		Dialog dialog = builder.create();
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	/**
	 * typeDisplay 0 edits item 0 alone, 1 and 2 edit all items in one dialog, and 3 edits the
	 * tapped row's item. Any other value opens nothing.
	 */
	public void showSetValueDialog(View view) {
		if (items.isEmpty()) {
			showToast("数据库出错");
		} else {
			switch (mModel.typeDisplay) {
			case 0:
				showSetSingleValueDialog(0);
				break;
			case 1:
			case 2:
				showSetMultiValueDialog();
				break;
			case 3:
				int index = (Integer) view.getTag();//通过输入对应的条目的 tag 来设置每个条目的值
				showSetSingleValueDialog(index);
				break;
			}
		}
	}

	@Override
	public void onChange(Dialog dialog, Calendar cal) {
		onChangeTime(cal);
	}

	/**
	 * A time in the future is rejected with a toast and keeps the previous text and defDate.
	 * Otherwise the "yyyy-MM-dd HH:mm" string becomes the time saveData sends with every entry.
	 */
	private void onChangeTime(Calendar cal) {
		if (Calendar.getInstance().getTimeInMillis() < cal.getTimeInMillis()) {
			Toast.makeText(getContext(), "亲，此处要选择过去的时间哦！", Toast.LENGTH_SHORT).show();
		} else {
			String str = TimeUtil.fomateTime(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm");
			tvTime.setText(str);
			mModel.defDate = str;
		}

	}

	/**
	 * The branches are tested in order: type 2 first, then 3 or 0, then 1 or label 血压. A 血压 label
	 * therefore takes the last branch only when its type is not 0, 2 or 3. Every non-empty call
	 * ends in checkSubmitButton.
	 */
	private void onChangeValues(String... values) {
		int len = values.length;
		if (len == 0) {
			return;
		}
		// Empty values leave the old realValue in place. For labels other than bmi this branch
		// only stores values and leaves the row text as it is.
		if (mModel.typeDisplay == 2) {
			for (int i = 0; i < len; i++) {
				// 如果添加的value不为空
				if (!TextUtils.isEmpty(values[i])) {
					items.get(i).realValue = values[i];
				}

			}

			if (mModel.label.equalsIgnoreCase("bmi") && !TextUtils.isEmpty(items.get(0).realValue)
					&& !TextUtils.isEmpty(items.get(1).realValue)) {
				float height = Float.valueOf(items.get(0).realValue);
				float weight = Float.valueOf(items.get(1).realValue);
				// 10000 × weight / height² with height in centimetres. Example: height 170 and
				// weight 65 give 650000 / 28900 ≈ 22.49, shown as "22.5" in green with no arrow.
				float bmi = (10000 * weight) / (height * height);
				View view = layoutInput.getChildAt(0);
				TextView tv = (TextView) view.findViewById(R.id.tv_sign);
				// 28 and above, or between 24 and 28, both show red with ↑. 18.5 to 24, ends
				// included, is green. Anything lower is red with ↓. Row 0 shows the BMI in place
				// of the raw inputs.
				if (bmi >= 28) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
					setInputValue(0, String.format("%.1f", bmi), false);
				} else if (bmi < 28 && bmi > 24) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
					setInputValue(0, String.format("%.1f", bmi), false);
				} else if (bmi <= 24 && bmi >= 18.5) {
					tv.setVisibility(View.GONE);
					setInputValue(0, String.format("%.1f", bmi), true);
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
					setInputValue(0, String.format("%.1f", bmi), false);
				}

			}
		} else if (mModel.typeDisplay == 3 || mModel.typeDisplay == 0) {// 条目单独判断
			// Only the item whose dialog was last opened takes the new value (type 0 edits item 0
			// in its single row); every filled item is then re-checked so all rows keep their
			// colour and arrow. The literal "null" counts as empty, as in init.
			items.get(mPosition).realValue = values[0];
			int size = items.size();
			for (int i = 0; i < size; i++) {
				if (!TextUtils.isEmpty(items.get(i).realValue) && !"null".equalsIgnoreCase(items.get(i).realValue)) {
					// The check also sets the row's arrow. Example: range 3.61-6.11 and value 7.0
					// give a red row with ↑; the row text is the value followed by the item's
					// unit.
					boolean isCorrect = checkValueLimitBy3(i, items.get(i),
							Float.valueOf(items.get(i).realValue));
					setInputValue(i, items.get(i).realValue + items.get(i).strUnit, isCorrect);
				}
			}

		} else if (mModel.typeDisplay == 1 || "血压".equals(mModel.label)) {
			// 一起做判断: the first two values, as systolic/diastolic for 血压
			String value = values[0] + "/" + values[1] + items.get(0).strUnit;
			// Needs at least two values, read as item 0 and item 1; both are parsed before
			// anything is stored.
			float h = Float.valueOf(values[0]);
			float l = Float.valueOf(values[1]);
			items.get(0).realValue = values[0];
			items.get(1).realValue = values[1];
			View view = layoutInput.getChildAt(0);
			TextView tv = (TextView) view.findViewById(R.id.tv_sign);
			tv.setVisibility(View.GONE);
			// Any value outside its range makes the row red. The arrow shows only when the other
			// value does not point the other way. With ranges 90-140 and 60-90: 150/95 is red with
			// ↑, 150/50 is red with no arrow, 80/70 is red with ↓, and 120/70 is green. Bounds are
			// exclusive here, so 140/90 counts as normal.
			if (h > items.get(0).maxValue) {
				if (l > items.get(1).minValue) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
				}
				setInputValue(0, value, false);
			} else if (l > items.get(1).maxValue) {
				if (h > items.get(0).minValue) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
				}
				setInputValue(0, value, false);
			} else if (h < items.get(0).minValue) {
				if (l < items.get(1).maxValue) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
				}
				setInputValue(0, value, false);
			} else if (l < items.get(1).minValue) {
				if (h < items.get(0).maxValue) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
				}
				setInputValue(0, value, false);
			} else {
				tv.setVisibility(View.GONE);
				setInputValue(0, value, true);
			}
		}
		checkSubmitButton();
	}

	/**
	 * With isFloat the float text is kept (5.6 gives "5.6"). Otherwise the cast drops the
	 * fraction, so 120.7 becomes "120".
	 */
	private void onChangeValues(float... values) {
		String[] strs = new String[values.length];
		for (int i = 0; i < strs.length; i++) {
			if (mModel.isFloat) {
				strs[i] = String.valueOf(values[i]);
			} else {
				strs[i] = (int) values[i] + "";
			}
		}
		onChangeValues(strs);
	}

	/**
	 * Adds a line to tvError, unlike setValueLimit, which replaces its text.
	 */
	private void appendError(String error) {
		tvError.append(error + "\n");
	}

	/**
	 * Example: min 3.9 and max 6.1 read "3.9-6.1" when isFloat is set, and "3-6" otherwise,
	 * because the int cast drops the fraction.
	 */
	private void setValueLimit(TextView tv, TendencyInputModelItem item) {
		tv.setVisibility(View.VISIBLE);
		String strLimit;
		if (mModel.isFloat) {
			strLimit = item.minValue + "-" + item.maxValue;
		} else {
			strLimit = (int) item.minValue + "-" + (int) item.maxValue;
		}
		tv.setText(Html.fromHtml(String.format("标准值范围（%s）", strLimit)));
	}

	/**
	 * When both bounds are 0 the item has no range: it counts as normal and the row's arrow is
	 * left untouched. Otherwise the range is inclusive; values above it show ↑, values below show
	 * ↓, and values inside hide the arrow.
	 */
	private boolean checkValueLimitBy3(int position, TendencyInputModelItem item, float value) {
		if (item.maxValue == 0 && item.minValue == 0) {
			return true;
		}
		View view = layoutInput.getChildAt(position);
		TextView tv = (TextView) view.findViewById(R.id.tv_sign);
		if (value > item.maxValue) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
		} else if (value < item.minValue) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
		} else {
			tv.setVisibility(View.GONE);
		}

		if (value <= item.maxValue && value >= item.minValue) {
			return true;
		}
		return false;

	}

	/**
	 * Uses the same inclusive range and the 0/0 rule as checkValueLimitBy3, but appends a coloured
	 * sentence to tvError instead of setting arrows. Lines pile up until tvError's text is
	 * replaced.
	 */
	private boolean checkValueLimit(TendencyInputModelItem item, float value) {
		if (item.maxValue == 0 && item.minValue == 0) {
			return true;
		}
		String strLimit;
		if (mModel.isFloat) {
			strLimit = item.minValue + "-" + item.maxValue;
		} else {
			strLimit = (int) item.minValue + "-" + (int) item.maxValue;
		}
		if (value > item.maxValue) {
			tvError.append(Html.fromHtml(String.format(mFormatRed, String.format("您的%s偏高,标准值范围（%s）", item.name, strLimit))));
			tvError.append("\n");
		} else if (value < item.minValue) {
			tvError.append(Html.fromHtml(String.format(mFormatRed, String.format("您的%s偏低,标准值范围（%s）", item.name, strLimit))));
			tvError.append("\n");
		} else {
			tvError.append(Html.fromHtml(String.format(mFormatGreen, String.format("您的%s正常,标准值范围（%s）", item.name, strLimit))));
			tvError.append("\n");
		}

		if (value <= item.maxValue && value >= item.minValue) {
			return true;
		}
		return false;

	}

	@Override
	public void onChange(Dialog dialog, float num) {
		onChangeValues(num);
	}

	@Override
	public void onChange(Dialog dialog, float[] num) {
		onChangeValues(num);
	}

	public void clearData() {
		// Only the views are reset: items keep their realValue, and the submit button stays as it
		// is.
		LinearLayout root = layoutInput;
		for (int i = 0; i < root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			TextView tv = (TextView) view.findViewById(R.id.tv_value);
			View tvSign = view.findViewById(R.id.tv_sign);
			tv.setText(null);
			tvSign.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		checkSubmitButton();
	}

	/**
	 * For type 3, one filled item is enough; for the other types, every item must be filled. An
	 * empty item list leaves isAllFull true. This method only enables the button and never
	 * disables it again.
	 */
	private void checkSubmitButton() {
		boolean isAllFull = true;

		for (int i = 0; i < items.size(); i++) {
			boolean isFull = !TextUtils.isEmpty(getInputValue(i));
			if (mModel.typeDisplay == 3 && isFull) {
				isAllFull = true;
				break;
			} else if (isAllFull && isFull) {
				isAllFull = true;
			} else {
				isAllFull = false;
			}
		}

		if (isAllFull) {
			btnSubmit.setEnabled(true);
			btnSubmit.setBackgroundResource(R.drawable.button_green);//完成键显示为绿色
			btnSubmit.setVisibility(View.VISIBLE);
			
		}
	}
}
