/*
 * A screen where the user enters one measurement for a chosen time period, picked from the
 * fragment's label. On creation it loads a model and per-period items for the label, preselects a
 * period from the clock, and builds a period row and a value row. Picker dialogs report back
 * through listener callbacks: the period picker changes index and clears values, the number picker
 * stores realValue on the item at mPosition and checks it against bounds set by setValueLimit, and
 * the date picker sets mModel.defDate. Submit posts the selected item's time, code and value, then
 * on success clears cached responses and moves to the main tendency fragment.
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

@SuppressLint("ValidFragment")
public class TendencyAddInputFragment extends BaseFragment implements OnHttpListener, View.OnClickListener,
        CustomSingleNumPickDialog.OnChangeNumListener, CustomDateTimePickDialog.OnTimeChangeListener,
        DialogInterface.OnCancelListener
{
    /**
     * Endpoint that saveData posts the entry to.
     */
    private final String mInputUrl = UrlMrg.TENDENCY_INPUT;
    private TextView tvTime, tvError;
    /**
     * Per-period input items for the label; each item's realValue holds the picked value as a
     * string, empty or null while nothing is picked.
     */
    private ArrayList<TendencyInputModelItem> items;
    /**
     * Model for the label; its defDate is the measurement time that saveData sends, and
     * typeDisplay and isFloat steer which item is edited and how numbers are stored.
     */
    private TendencyInputModel mModel;
    private LinearLayout layoutInput;
    private View btnSubmit;
    /**
     * Item the number picker currently edits, set before the dialog opens and read in onChange.
     */
    private int mPosition;
    private String mLabel;
    /**
     * Html colour templates; green marks a value inside the item's bounds and red one outside,
     * also used for the ↑ and ↓ signs.
     */
    private String mFormatRed = "<font color='#ff0000'>%s</font>";
    private String mFormatGreen = "<font color='#1a9293'>%s</font>";
    /**
     * Selected period, an index into items shared by the period row, saveData and the value
     * dialog.
     */
    private int index;

    /**
     * No-argument constructor; the label then comes only from the arguments bundle read in
     * onCreateView.
     */
    public TendencyAddInputFragment()
    {

    }

    /**
     * The label is kept in the arguments too, which a fragment recreated through the no-argument
     * constructor gets back.
     */
    public TendencyAddInputFragment(String label) {
        this.mLabel = label;
        Bundle args = new Bundle();
        args.putString("label", label);
        setArguments(args);
    }
    
    public static TendencyAddInputFragment newInstance(String label){
    	return new TendencyAddInputFragment(label);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	mRoot=View.inflate(getApplicationContext(), R.layout.fragment_tendency_add_input, null);
    	// getArguments() returns null when no arguments were set, so the fragment must be built
    	// through the label constructor or newInstance; init reads mLabel, so this step must
    	// precede it.
    	mLabel = getArguments().getString("label");
    	init();
    	return mRoot;
    }
    
    private void init() {
        TextView tvDesc = (TextView) findViewById(R.id.tv_decs);
        if (UserMrg.DEFAULT_MEMBER != null && UserMrg.DEFAULT_MEMBER.callreason == 1) {
            tvDesc.setText("\n\n注：血压控制目标来自《中国2型高血压防治指南》，但由于每个人的病情发展有所不同，"
                    + "故建议定期检查糖化，并根据结果由医生制定个性化的控压目标。");
        } else {
            tvDesc.setText("\n\n注：血压标准范围来自《中国2型高血压防治指南》。");
        }
        // Model and items are both looked up by label, so they describe the same input kind.
        mModel = TendencyInputMrg.getInstance(getApplicationContext()).getTendencyInputModel(mLabel);
        items = TendencyInputMrg.getInstance(getApplicationContext()).getInputModelItems(mLabel);

        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
        btnSubmit.setOnClickListener(this);
        btnSubmit.setEnabled(false);

        View btnTime = findViewById(R.id.btn_settime);
        layoutInput = (LinearLayout) findViewById(R.id.layout_input);
        tvTime = (TextView) findViewById(R.id.tv_settime);
        tvError = (TextView) findViewById(R.id.tv_error);

        btnTime.setOnClickListener(this);

        // Preselect the latest period whose start time is before the current time
        String[] times = new String[] {
                "00:00", "08:00", "10:00", "12:00", "14:00", "18:00", "20:00"
        };
        // Setting index before the comparison means that if no start time is before now, the loop
        // ends on the first entry. At 09:30 it skips 20:00 through 10:00 and stops at 08:00,
        // giving index 1; items must hold an entry at that position.
        int index = times.length - 1;
        for (int i = times.length - 1; i >= 0; i--) {
            try {
                long time1 = TimeUtil.getUTC(times[i], "HH:mm");
                long time2 = TimeUtil.getUTC(TimeUtil.fomateTime(System.currentTimeMillis(), "HH:mm"), "HH:mm");
                index=i;
                if (time2 > time1) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
         // The loop's local shadows the field, so the result is copied here before initInputsView
         // reads it.
         this.index = index;
         initInputsView();
        // A date left in the model from an earlier unsubmitted entry is kept; onSuccess clears it,
        // so after a save the current time is used again.
        if (!TextUtils.isEmpty(mModel.defDate)) {
            tvTime.setText(mModel.defDate);
        } else {
            onChangeTime(Calendar.getInstance());
        }

    }
    
    /**
     * Builds two rows from one layout: tag "1" opens the period picker and tag "2" the number
     * picker; onClick and onChange find the value row through tag "2".
     */
    private void initInputsView() {
        LinearLayout root = layoutInput;
        View item=View.inflate(getContext(), R.layout.item_input_tendency, null);
        View view = item.findViewById(R.id.btn_label);
       TextView tvLabel=(TextView) item.findViewById(R.id.tv_label);
       TextView tvValue=(TextView) item.findViewById(R.id.tv_value);
       tvLabel.setText("时间段");
       tvValue.setText(items.get(index).name);
       view.setTag("1");
       view.setOnClickListener(this);
       view.setBackgroundResource(R.drawable.button_white_up);
       root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       // Shows the range for the preselected period and writes its min and max into the item
       // before any value is checked.
       setValueLimit(tvError,items.get(index));
       
       item=View.inflate(getContext(), R.layout.item_input_tendency, null);
       view = item.findViewById(R.id.btn_label);
       tvLabel=(TextView) item.findViewById(R.id.tv_label);
       tvLabel.setText("测量值");
       view.setTag("2");
       view.setOnClickListener(this);
       view.setBackgroundResource(R.drawable.button_white_buttom);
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
        hideRightButton();
        super.onDestroyView();
    }

    /**
     * Sends only the selected period's item as a one-element JSON array under "paramStr", timed by
     * mModel.defDate; with no value yet it shows a toast and sends nothing.
     */
    public void saveData() throws JSONException {

        String time;

        JSONArray array = new JSONArray();
        TendencyInputModelItem item;
        {
            time = mModel.defDate;
            item = items.get(index);
            JSONObject obj = new JSONObject();
            obj.put("time", time);
            obj.put("code", item.code);
            obj.put("value", item.realValue);

            array.put(obj);
        }

        if (TextUtils.isEmpty(item.realValue)) {
            showToast("请先填写测量值!");
        } else {
            String paramStr = array.toString();
            showProDialog("请稍候...");
            PrivanoHttp http = new PrivanoHttp(getApplicationContext(), mInputUrl);
            http.setPostValueForKey("paramStr", paramStr);
            // Request id 1 comes back as "what" in onSuccess and onFailure, which do not branch on
            // it.
            http.setOnHttpListener(1, this);
            http.startAsynchronous();
        }

    }

    @Override
    public void onSuccess(int what, byte[] json, boolean isFromCache) {
        cancelProDialog();
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(json);
            if (packet.getResultCode() == 0) {
                // Dropping the date makes the next entry start from the current time.
                mModel.defDate = null;
                showToast(packet.getResultMsg());
                // Clears the cached index and point-list responses so the screens that show them
                // fetch again and include the new entry.
                PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
                PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.TENDENCY_POINT_LIST));
                ((MainActivity) getActivity()).toFragment(TendencyMainFragment.newInstance(true), true);

            } else {
                PrivanoHttpErrorControl.parseError(getActivity(), packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.error);
        }

    }

    @Override
    public void onFailure(int what, int errorCode) {
        cancelProDialog();
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
    }

    @Override
    public boolean onBackPress() {
        getFragmentManager().popBackStack();
        return true;
    }

    private String getInputValue(int index) {
        return items.get(index).realValue;
    }

    private void setInputValue(TextView tv, String value, boolean isValid) {
        if (isValid) {
            tv.setText(Html.fromHtml(String.format(mFormatGreen, value)));
        } else {
            tv.setText(Html.fromHtml(String.format(mFormatRed, value)));
        }
    }

    public void setTendencyInputModel(TendencyInputModel model) {
        this.mModel = model;
    }

    public void setTendencyInputModelItem(ArrayList<TendencyInputModelItem> items) {
        this.items = items;
    }

   

    @Override
    public void onClick(final View v) {
        if ("1".equals(v.getTag())) {
            // Local array of period names, shadowing the items field, which is why the field is
            // reached through this or the outer class below.
            final String[] items = new String[this.items.size()];
            for (int i = 0; i < this.items.size(); i++) {
                items[i] = this.items.get(i).name;
            }
            SingleInputItemWindow dialog = new SingleInputItemWindow(getApplicationContext(), items, "选择时间段", -1,
                    0, 0);
            dialog.setOnItemClick(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears both the newly chosen and the previously chosen period, so no value
                    // typed for the old period stays visible or is submitted; submit waits for a new one.
                    clearData(which);
                	clearData(index);
                	btnSubmit.setEnabled(false);
                	btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
                	// The value row is shared by all periods, so the new period starts empty and
                	// the range text is rebuilt for it.
                	index=which;
                	TextView tv=(TextView) v.findViewById(R.id.tv_value);
                	tv.setText(items[which]);
                	TendencyAddInputFragment.this.items.get(index).realValue="";
                	setValueLimit(tvError,TendencyAddInputFragment.this.items.get(index));
                }
            });
            dialog.setOutTouchCancel(true);
            dialog.showAtLocation(getTitleBar(), Gravity.CENTER, 0, 0);
        }else if ("2".equals(v.getTag())) {
            showSetValueDialog(v);
        } else {
            // Views without a "1" or "2" tag are dispatched by id; the tag checks run first, so a
            // tagged row never reaches this switch.
            int id = v.getId();
            switch (id) {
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
                    toFragment(TendencyMainFragment.newInstance(true,0), true, true);
                    break;
                default:
                    break;
            }
        }
    }

    public void showSetTimeDialog() {
        CustomDateTimePickDialog.Builder builder = new CustomDateTimePickDialog.Builder(getActivity());
        builder.setDefaultTime(Calendar.getInstance());
        builder.setOnTimeChangeListener(this);

        // The picker is limited to the past year, from one year ago up to the moment it opens;
        // onChangeTime also rejects future times.
        Calendar startTime = Calendar.getInstance(), cal = Calendar.getInstance();
        builder.setDefaultTime(cal);
        startTime.add(Calendar.YEAR, -1);
        long endMillis = cal.getTimeInMillis(), startMillis = startTime.getTimeInMillis();
        builder.setLimitTime(startMillis, endMillis);

        builder.create().show();
    }

    public void showSetSingleValueDialog(int index) {
        // Recorded for onChange, which writes the picked number back to this item.
        mPosition = index;
        TendencyInputModelItem item = items.get(index);
        float defValue;
        String dValue = item.realValue;
        // Starts the picker at the value already entered, otherwise at the item's default.
        if (!TextUtils.isEmpty(dValue)) {
            defValue = Float.valueOf(dValue);
        } else {
            defValue = item.defValue;
        }

        Log.i("TendencyAddDataContentFragment", String.format("最大值：%d   最小值:%d", item.limitMax, item.limitMin));

        CustomSingleNumPickDialog.Builder builder = new CustomSingleNumPickDialog.Builder(getActivity());
        builder.setDefaultNum(defValue);
        builder.setFloat(mModel.isFloat);
        builder.setUnit(item.strUnit);
        builder.setLimit(item.limitMin, item.limitMax);
        builder.setOnChangeNumListener(this);
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    public void showSetValueDialog(View v) {
        if (items.isEmpty()) {
            showToast("数据库出错");
        } else {
            // Type 0 always edits the first item and type 3 edits the selected period's item; any
            // other type opens no dialog.
            switch (mModel.typeDisplay) {
                case 0:
                    showSetSingleValueDialog(0);
                    break;
                case 3:
                    showSetSingleValueDialog(index);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onChange(Dialog dialog, Calendar cal) {
        onChangeTime(cal);
    }

    private void onChangeTime(Calendar cal) {
        // A time in the future is refused with a toast and the previous time stays; otherwise it
        // is shown and stored as "yyyy-MM-dd HH:mm" for saveData.
        if (Calendar.getInstance().getTimeInMillis() < cal.getTimeInMillis()) {
            Toast.makeText(getContext(), "亲，此处要选择过去的时间哦！", Toast.LENGTH_SHORT).show();
        } else {
            String time = TimeUtil.fomateTime(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm");
            tvTime.setText(time);
            mModel.defDate = time;
        }
    }

    /**
     * Writes the bounds that checkValueLimitBy3 uses onto the item and shows the range text. When
     * isTnb is false the stored bounds sit just inside the shown ones, e.g. fasting shows 3.61-7.0
     * but stores 3.62-6.99, so 7.0 is flagged high. Items that are neither fasting nor in a float
     * model keep their own bounds.
     */
    private void setValueLimit(TextView tv, TendencyInputModelItem item) {
        tv.setVisibility(View.VISIBLE);
        final float fastingMin = 3.61f, fastingMax = 7.0f, otherMin = 4.4f, otherMax = 11.1f;
        final float fastingMinTnb = 4.4f, fastingMaxTnb = 7.2f, otherMinTnb = 4.4f, otherMaxTnb = 10.0f;
        boolean isTnb = UserMrg.isTnb();
        if (item.name.contains("空腹血糖")) {
            item.minValue = isTnb ? fastingMinTnb : 3.62f;
            item.maxValue = isTnb ? fastingMaxTnb : 6.99f;
        } else if (mModel.isFloat) {
            item.minValue = isTnb ? otherMinTnb : 4.41f;
            item.maxValue = isTnb ? otherMaxTnb : 11.09f;
        }

        String strLimit;
        if (!isTnb) {
            strLimit = (item.name.contains("空腹血糖") ? fastingMin : otherMin) + "-"
                    + (item.name.contains("空腹血糖") ? fastingMax : otherMax);
        } else {
            // When isTnb is true the text is built from the stored bounds, e.g. "4.4-7.2" for
            // fasting.
            strLimit = item.minValue + "-" + item.maxValue;
        }
        if (UserMrg.DEFAULT_MEMBER != null && UserMrg.DEFAULT_MEMBER.callreason == 1) {
            tv.setText(Html.fromHtml(String.format("控制目标（%s）", strLimit)));
        } else {
            tv.setText(Html.fromHtml(String.format("标准值范围（%s）", strLimit)));
        }
    }

    private boolean checkValueLimitBy3(TextView tv, TendencyInputModelItem item, float value) {
        boolean inRange = true;
        // Both bounds at zero means no limits: the value counts as in range and the sign view is
        // left as it was.
        if (!(item.maxValue == 0 && item.minValue == 0)) {
            float min, max;
            min = item.minValue;
            max = item.maxValue;

            // With max 11.09 a value of 12 shows a red ↑ and returns false; a value inside both
            // bounds hides the sign and returns true.
            if (value > max) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
            } else if (value < min) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
            } else {
                tv.setVisibility(View.GONE);
            }
            if (value <= max && value >= min) {
                inRange = true;
            } else {
                inRange = false;
            }
        }
        return inRange;
    }

    @Override
    public void onChange(Dialog dialog, float num) {
        // The value goes to the item the dialog edited (mPosition: item 0 for type 0, the period
        // for type 3). Integer models truncate the picked number, e.g. 120.7 is stored as "120".
        // The stored string is parsed back just below for the check.
        items.get(mPosition).realValue = mModel.isFloat ? String.valueOf(num) : ((int) num) + "";
        boolean isValid;
        // Sign and value views live in the value row, found by its tag, whichever period is
        // selected.
        TextView tvSign = (TextView) layoutInput.findViewWithTag("2").findViewById(R.id.tv_sign);
        TextView tvValue = (TextView) layoutInput.findViewWithTag("2").findViewById(R.id.tv_value);
        isValid = checkValueLimitBy3(tvSign, items.get(mPosition), Float.valueOf(items.get(mPosition).realValue));
        // The unit is appended for display, and the colour follows the range check.
        setInputValue(tvValue, items.get(mPosition).realValue + items.get(mPosition).strUnit, isValid);
        checkSubmitButton();
    }
 
   /**
    * Clears the shared value row and drops the value of the item at index; the period handler
    * calls it for the old and the new period.
    */
   public void clearData(int index){
	        TextView tvSign = (TextView) layoutInput.findViewWithTag("2").findViewById(R.id.tv_sign);
	        TextView tvValue = (TextView) layoutInput.findViewWithTag("2").findViewById(R.id.tv_value);
	        tvValue.setText(null);
	        tvSign.setVisibility(View.GONE);
	        items.get(index).realValue = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        checkSubmitButton();
    }

    /**
     * Type 3 enables submit as soon as any item has a value; other types need every item filled.
     * With type 3 and values [empty, "5.6"], i=0 sets enable false, then i=1 resets it to true and
     * stops. The do-while reads item 0 before testing the size, so items must not be empty.
     */
    private void checkSubmitButton() {
        boolean enable = true;

        int i = 0;
        do {
            boolean hasValue = !TextUtils.isEmpty(getInputValue(i));
            if (mModel.typeDisplay == 3 && hasValue) {
                enable = true;
                break;
            }
            enable = enable && hasValue;
            i++;
        } while (i < items.size());

        // This method only enables the button; disabling happens when the period changes in
        // onClick.
        if (enable) {
            btnSubmit.setEnabled(true);
            btnSubmit.setBackgroundResource(R.drawable.button_green);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }
}
