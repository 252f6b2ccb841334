/*
 * Lets the user enter readings for one indicator, chosen by a label, and posts them to the server.
 * init loads a model and its items for the label, builds the input rows, picks a default period
 * and time, and restores stored values. Clicks on rows open picker dialogs. Their callbacks store
 * text in each item's realValue, redraw the row in green or red with an arrow, and recheck whether
 * submit may be enabled. saveData turns the stored values and the chosen time into a JSON array of
 * time, code and value objects; onSuccess clears two caches and opens the trend page. The fields
 * mModel, items, mLabel, index, mPosition, heart and isHeartRate are shared by all these steps,
 * and the heart-rate click swaps mModel and items while its dialog is being built.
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
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.dialog.CustomMultiNumPickDialog;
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
import java.util.List;

import org.chenai.util.TimeUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指标录入
 *
 */
@SuppressLint("ValidFragment")
public class TendencyAddDataFragment extends BaseFragment implements
        OnHttpListener, View.OnClickListener, CustomMultiNumPickDialog.OnChangeMultiNumListener,
        CustomSingleNumPickDialog.OnChangeNumListener, CustomDateTimePickDialog.OnTimeChangeListener,
        DialogInterface.OnCancelListener {

    /**
     * 指标录入
     */
    private final String mInputUrl = UrlMrg.TENDENCY_INPUT;

    /**
     * Items of the current model. Each item's realValue holds the entered text; empty, null or the
     * literal "null" mean nothing was entered. In a type 3 layout the code reads child i of
     * layoutInput as the row of item i. The pressure and heart-rate clicks replace this list with
     * the items of another label.
     */
    private ArrayList<TendencyInputModelItem> items;
    /**
     * typeDisplay selects the row layout (3 means one row per item), the picker and the save path.
     * defDate is the time text that onChangeTime writes and saveData sends as "time".
     */
    private TendencyInputModel mModel;
    private View btnSubmit;
    private LinearLayout layoutInput;
    private LinearLayout layoutInput1;
    private TextView tvError;
    private TextView tvError1;
    private TextView tvTime;

    /**
     * Label read back from the arguments. The click handlers reassign it to 心率 and 血压, and
     * onSuccess reads it to choose the page to open.
     */
    private String mLabel;
    /**
     * HTML color wrappers for Html.fromHtml: red marks out-of-range values and arrows, green marks
     * in-range values.
     */
    private String mFormatRed = "<font color='#ff0000'>%s</font>";
    private String mFormatGreen = "<font color='#1a9293'>%s</font>";

    /**
     * Index of the selected period item on the blood-pressure layout, set by init from the clock
     * and by the period picker.
     */
    private int index;
    /**
     * When this is 1, setInputValue writes into layoutInput1 (the heart-rate row) instead of
     * layoutInput. onChange(Dialog, float) sets it to 1 only around its own call and then back to
     * 0.
     */
    private int heart;
    /**
     * Item index the single-value picker writes to. showSetSingleValueDialog sets it and the type
     * 3 branch of onChangeValues reads it.
     */
    private int mPosition;
    /**
     * Becomes true once the heart-rate picker has been opened and stays true; checkSubmitButton
     * enables submit on it.
     */
    private boolean isHeartRate = false;

    /**
     * Used when the system makes the fragment again; onCreateView takes the label back from the
     * arguments.
     */
    public TendencyAddDataFragment() {
    }

    /**
     * Keeps the label in the field and in the arguments bundle; onCreateView reads it back from
     * the bundle, so both ways of creating the fragment end with the same mLabel.
     */
    public TendencyAddDataFragment(String label) {
        mLabel = label;
        Bundle args = new Bundle();
        args.putString("label", label);
        setArguments(args);
    }

    public static TendencyAddDataFragment newInstance(String label) {
        return new TendencyAddDataFragment(label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent and held in mRoot, which this method returns; init looks its
        // views up afterwards.
        mRoot = View.inflate(getApplicationContext(),
                R.layout.fragment_tendency_add_input, null);
        // The arguments must hold "label". A fragment made by the empty constructor without
        // arguments gets null from getArguments() here.
        mLabel = getArguments().getString("label");

        init();

        return mRoot;
    }

    /**
     * Runs on each view creation. It loads the model and items for mLabel, wires the submit and
     * time buttons, picks the default period and builds the rows. It then sets the time to now and
     * last restores stored values, which needs the rows to exist.
     */
    private void init() {
        mModel = TendencyInputMrg.getInstance(getApplicationContext())
                .getTendencyInputModel(mLabel);
        items = TendencyInputMrg.getInstance(getApplicationContext())
                .getInputModelItems(mLabel);

        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setBackgroundResource(R.drawable.btn_defualt);
        btnSubmit.setOnClickListener(this);
        // Submit stays disabled until checkSubmitButton enables it.
        btnSubmit.setEnabled(false);
        View btnTime = findViewById(R.id.btn_settime);

        layoutInput = (LinearLayout) findViewById(R.id.layout_input);
        layoutInput1 = (LinearLayout) findViewById(R.id.layout_input1);

        tvTime = (TextView) findViewById(R.id.tv_settime);
        tvError = (TextView) findViewById(R.id.tv_error);
        tvError1 = (TextView) findViewById(R.id.tv_error1);
        btnTime.setOnClickListener(this);
        // 按当前时刻选出默认时间段
        String[] times = new String[] { "00:00", "19:59", "23:59" };
        // Walks the times from last to first, setting index to each one, and stops at the first
        // that the current HH:mm is later than. At 21:00 it stops at 19:59 with index 1. At 10:00
        // it goes on to 00:00 with index 0. At exactly 00:00 nothing is later, so the loop ends
        // with index 0. The default is item 1 from 20:00 and item 0 before that.
        int index = times.length - 1;
        for (int i = times.length - 1; i >= 0; i--) {
            try {
                long time1 = TimeUtil.getUTC(times[i], "HH:mm");
                long time2 = TimeUtil.getUTC(
                        TimeUtil.fomateTime(System.currentTimeMillis(),
                                "HH:mm"), "HH:mm");
                index = i;
                if (time2 > time1) {

                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The local index shadows the field; this copies the result into the field that
        // initInputsView reads.
        this.index = index;

        // The rows must exist before onChangeTime and onChangeValues write into them. onChangeTime
        // also fills mModel.defDate with the current time.
        initInputsView();
        onChangeTime(Calendar.getInstance());
        // Restoring is wrapped so that a bad stored value, for example an empty string reaching
        // Float.valueOf in the blood-pressure branch, is only logged and the screen still opens.
        try {
            mPosition = 0;
            ArrayList<String> realValues = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                // A stored value of "null" text is treated like an empty one and is not restored.
                // Empty ones before a stored value stay as "", so value i keeps to item i (type 3
                // stores values[0] on mPosition, item 0 here).
                if (!TextUtils.isEmpty(items.get(i).realValue) && !"null".equalsIgnoreCase(items.get(i).realValue)) {
                    while (realValues.size() < i) {
                        realValues.add("");
                    }
                    realValues.add(items.get(i).realValue);
                }
            }
            // Worked example: values "", "120", null on items 0 to 2 give the array "", "120". The
            // trailing empty item adds nothing, and an empty array makes onChangeValues return at
            // once.
            String[] strs = new String[realValues.size()];
            onChangeValues(realValues.toArray(strs));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rows. Type 3 gets one row per item. Other types get value rows in layoutInput
     * plus a heart-rate row in layoutInput1. Row tags drive onClick: "1" is the period row, "2"
     * the pressure row, "3" the heart-rate row, an Integer a type 3 item, and no tag the single
     * row of other labels.
     */
    private void initInputsView() {
        LinearLayout root = layoutInput;
        LinearLayout root1 = layoutInput1;
        System.out.println("mModel.typeDisplay:" + mModel.typeDisplay);

        if (mModel.typeDisplay == 3) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                View view = createItemView(root, i);

                // createItemView already set a center or bottom background; this restyles the
                // first row, so three rows get up, center, bottom and a single row gets up.
                if (i == 0) {
                    view.setBackgroundResource(R.drawable.button_white_up);
                } else if (i == size - 1) {
                    view.setBackgroundResource(R.drawable.button_white_buttom);
                } else {
                    view.setBackgroundResource(R.drawable.button_white_center);
                }
            }
            return;
        }

        View item;
        View view;

        // Blood pressure gets two rows, the period row showing the selected period item's name and
        // then the pressure row. saveData reads child 0 as the period and finds the pressure row
        // by tag "2".
        if ("血压".equals(mModel.label)) {
            item = View.inflate(getContext(), R.layout.item_input_tendency,
                    null);
            view = item.findViewById(R.id.btn_label);

            TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
            TextView tvValue = (TextView) item.findViewById(R.id.tv_value);

            tvLabel.setText("时间段");
            // items must hold an entry at index.
            tvValue.setText(items.get(index).name);
            view.setTag("1");
            view.setOnClickListener(this);
            view.setBackgroundResource(R.drawable.button_white_up);
            root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            setValueLimit(tvError, items.get(index));

            item = View.inflate(getContext(), R.layout.item_input_tendency,
                    null);
            view = item.findViewById(R.id.btn_label);
            TextView tvLabel1 = (TextView) item.findViewById(R.id.tv_label);

            tvLabel1.setText(mModel.label);
            view.setTag("2");
            view.setOnClickListener(this);
            view.setBackgroundResource(R.drawable.button_white_buttom);
            root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        } else {
            // This row has no tag, so a click on it falls through to the btn_label case of
            // onClick.
            View item1 = View.inflate(getContext(), R.layout.item_input_tendency, null);
            View view1 = item1.findViewById(R.id.btn_label);
            TextView tvLabel = (TextView) item1.findViewById(R.id.tv_label);
            tvLabel.setText(mModel.label);
            view1.setOnClickListener(this);
            view1.setBackgroundResource(R.drawable.button_border);

            root.addView(item1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Fixed range hints for bmi and 血压 are set after the rows, so for 血压 this is the text
        // tvError ends with.
        if ("bmi".equalsIgnoreCase(mModel.label)) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(Html.fromHtml(String.format("%s标准范围（%s）",
                    "bmi", "18.5-24")));
        } else if ("血压".equals(mModel.label)) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(Html.fromHtml("标准范围 收缩压/舒张压 （90-140）/（60-90）"));
        }

        // Every layout except type 3 gets this heart-rate row, tagged "3", as child 0 of
        // layoutInput1. saveData, setInputValue and onChange(Dialog, float) rely on that position.
        item = View.inflate(getContext(), R.layout.item_input_tendency, null);
        view = item.findViewById(R.id.btn_label);
        TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
        tvLabel.setText("心率");
        view.setTag("3");
        view.setOnClickListener(this);
        view.setBackgroundResource(R.drawable.button_border);

        root1.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvError1.setVisibility(View.VISIBLE);
        tvError1.setText(Html.fromHtml("标准值范围60-100次/分钟"));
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
        // The right title button is hidden before the base class tears the view down.
        hideRightButton();
        super.onDestroyView();
    }

    /**
     * Shown to guests. Confirming casts the activity to MainActivity, so the fragment must be
     * hosted there, and opens the login screen.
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
     * Builds the request body as a JSON array of objects with time, code and value, and posts it
     * under "paramStr" to mInputUrl; the reply arrives in onSuccess or onFailure. A JSONException
     * goes up to onClick, which shows a toast.
     */
    public void saveData() throws JSONException {
        String paramStr;
        String tvHeart;
        if (mModel.typeDisplay == 3) {
            // Type 3 has no pressure or heart-rate row: each filled item is sent under its own code.
            JSONArray array = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                if (!TextUtils.isEmpty(items.get(i).realValue)) {
                    array.put(new JSONObject().put("time", mModel.defDate).put("code", items.get(i).code)
                            .put("value", items.get(i).realValue));
                }
            }
            // The progress dialog opened here is closed by onSuccess or onFailure.
            showProDialog("请稍候...");
            PrivanoHttp http = new PrivanoHttp(getApplicationContext(), mInputUrl);
            http.setPostValueForKey("paramStr", array.toString());
            http.setOnHttpListener(1, this);
            http.startAsynchronous();
            return;
        }
        // Otherwise saveData goes on only when a heart rate is shown. Child 0 of layoutInput1 is the
        // heart-rate row.
        TextView tvHeartRate = (TextView) layoutInput1.getChildAt(0).findViewById(R.id.tv_value);
        tvHeart = tvHeartRate.getText().toString();
        if(!TextUtils.isEmpty(tvHeart)){
            // Child 0 of layoutInput is the period row and the row tagged "2" is the pressure row;
            // a model other than 血压 has no pressure row, so there is nothing to send.
            View pressureRow = layoutInput.findViewWithTag("2");
            String tvBlood = pressureRow == null ? ""
                    : ((TextView) pressureRow.findViewById(R.id.tv_value)).getText().toString();
            // The pressure row text is the systolic value, a slash, then the diastolic value
            // followed by the unit, as onChangeValues writes it. For a text such as 130/85mmHg the
            // parts are 130 and 85mmHg.
            String[] parts = tvBlood.split("/");
            if (parts.length < 2) {
                showToast("请先填写测量值!");
                return;
            }
            String systolicPressure = parts[0];
            String diastolic = parts[1];
            // Keeps what comes before the first "m", so 85mmHg gives 85. The part after the slash
            // must contain an "m", or substring is given -1 and throws.
            String diastolicPressure = diastolic.substring(0, diastolic.indexOf("m"));
            // Child 0 of layoutInput is the period row. Its text is the item name written by
            // initInputsView or the period picker.
            TextView tvPeriod = (TextView) layoutInput.getChildAt(0).findViewById(R.id.tv_value);
            String period = tvPeriod.getText().toString();
            JSONArray array = new JSONArray();
            String time = mModel.defDate;
            // The order diastolic, systolic, heart rate matches the order of both code lists, so
            // val[i] goes with code i.
            String[] val = new String[] { diastolicPressure,systolicPressure,tvHeart };
            List<String> afterMealCodes = new ArrayList<>();
            List<String> beforeSleepCodes = new ArrayList<>();
            afterMealCodes.add("afterMealDBP");//舒张压
            afterMealCodes.add("afterMealSBP");//收缩压
            afterMealCodes.add("afterMealHeartRate");//心率
            beforeSleepCodes.add("beforeSleepDBP");
            beforeSleepCodes.add("beforeSleepSBP");
            beforeSleepCodes.add("beforeSleepHeartRate");
            // Only these two period names map to codes. Any other period leaves the array empty,
            // and the toast below is shown.
            if (period.equals("睡前血压")){
                for (int i = 0; i < beforeSleepCodes.size(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("time", time);
                    obj.put("code",  beforeSleepCodes.get(i));
                    obj.put("value", val[i]);
                    array.put(obj);
                }
            } else if (period.equals("起床后1小时血压")){
                for (int i = 0; i < afterMealCodes.size(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("time", time);
                    obj.put("code",  afterMealCodes.get(i));
                    obj.put("value", val[i]);
                    array.put(obj);
                }
            }
            if (array.length() == 0) {
                showToast("请先填写测量值!");
                return;
            }
            paramStr = array.toString();
            showProDialog("请稍候...");
            PrivanoHttp http = new PrivanoHttp(getApplicationContext(), mInputUrl);
            http.setPostValueForKey("paramStr", paramStr);
            // The request id is 1. onSuccess and onFailure do not look at it.
            http.setOnHttpListener(1, this);
            http.startAsynchronous();
        }else{
            Toast.makeText(getContext(), "请先填写测量值!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result code 0 means the data was saved. The message is shown, the cached index and
     * trend-point data are cleared so those pages load fresh data, and the trend page opens. Other
     * codes go to the shared error parser, and any exception while parsing is only logged.
     */
    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        cancelProDialog();
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                showToast(packet.getResultMsg());

                PrivanoHttp.clearCache(getApplicationContext(),
                        UserMrg.getCacheKey(UrlMrg.INDEX));
                PrivanoHttp
                        .clearCache(getApplicationContext(), UserMrg
                                .getCacheKey(UrlMrg.TENDENCY_POINT_LIST));
                // Casts the host to MainActivity, so the fragment must be hosted there.
                MainActivity mainActivity = (MainActivity)getActivity();
                int pageIndex = 1;
                // The label "BMI", in any case, opens page 2. Every other label opens page 1,
                // including 血压 set by the click handlers.
                if (mLabel.equalsIgnoreCase("BMI")) {
                    pageIndex = 2;
                }
                mainActivity.toFragment(TendencyMainFragment
                        .newInstance(true, pageIndex), true);
            } else {
                PrivanoHttpErrorControl
                        .parseError(getActivity(), packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog opened by saveData and lets the shared error handler report the
     * code.
     */
    @Override
    public void onFailure(int what, int errorCode) {
        cancelProDialog();
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);

    }

    /**
     * Pops this fragment from the back stack and returns true, so the press is consumed here.
     */
    @Override
    public boolean onBackPress() {
        getFragmentManager().popBackStack();
        return true;
    }

    /**
     * May return null or an empty string: clearData sets null and the period picker sets "".
     */
    private String getInputValue(int index) {
        return items.get(index).realValue;
    }

    /**
     * index is a child position in the chosen layout: 0 for the heart-rate row, 1 for the pressure
     * row, 0 for the bmi row, and i for type 3 item i.
     */
    private void setInputValue(int index, String value, boolean inRange) {
        View view;
        if (heart == 1) {
            view = layoutInput1.getChildAt(index);
        } else {
            view = layoutInput.getChildAt(index);
        }

        TextView tvValue = (TextView) view.findViewById(R.id.tv_value);
        // When inRange is true the value is shown in the green (in range) format, otherwise in red.
        if (inRange) {
            tvValue.setText(Html.fromHtml(String.format(mFormatGreen, value)));
        } else {
            tvValue.setText(Html.fromHtml(String.format(mFormatRed, value)));
        }
    }

    /**
     * Builds one row for item i and adds it to root. The Integer tag lets showSetValueDialog find
     * the item. A fasting blood glucose row shows its range in its own description. Other rows
     * write their range into the shared tvError, so later rows overwrite earlier ones and tvError
     * ends with the range of the last such item.
     */
    private View createItemView(ViewGroup root, int i) {
        View item = View.inflate(getContext(), R.layout.item_input_tendency,
                null);
        View view = item.findViewById(R.id.btn_label);
        TextView tvDesc = (TextView) item.findViewById(R.id.tv_decs);
        TextView tvLabel = (TextView) item.findViewById(R.id.tv_label);
        tvLabel.setText(items.get(i).name);

        // 一些特殊ui
        if (mModel.typeDisplay == 3) {
            view.setTag(i);

            if (items.get(i).name.contains("空腹血糖")) {
                tvDesc.setVisibility(View.VISIBLE);
                // callreason 1 selects the 4.4-7.2 range; any other value, or no default member,
                // gives 3.61-6.11.
                if(UserMrg.DEFAULT_MEMBER!=null&&UserMrg.DEFAULT_MEMBER.callreason==1){
                    System.out.println("是糖尿病");
                    tvDesc.setText(Html.fromHtml(String.format("标准范围（%s）", " 4.4-7.2")));

                }else{
                    tvDesc.setText(Html.fromHtml(String.format("标准范围（%s）", "3.61-6.11")));

                }
            } else {
                setValueLimit(tvError, items.get(i));
            }
        } else if ("bmi".equalsIgnoreCase(mModel.label)) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText(Html.fromHtml(String.format("%s标准范围（%s）",
                    "bmi", "18.5-24")));
        }

        // 一些通用属性
        view.setOnClickListener(this);

        // Every row except the last gets the center background; initInputsView then restyles the
        // first row.
        if (items.size() - 1 > i) {
            view.setBackgroundResource(R.drawable.button_white_center);
        } else {
            view.setBackgroundResource(R.drawable.button_white_buttom);
        }

        root.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return item;
    }

    /**
     * init assigns mModel and items from TendencyInputMrg, so values set by these setters before
     * onCreateView are replaced there.
     */
    public void setTendencyInputModel(TendencyInputModel model) {
        mModel = model;
    }

    public void setTendencyInputModelItem(
            ArrayList<TendencyInputModelItem> items) {
        this.items = items;
    }

    /**
     * Dispatches on the row tag first, then on the view id for untagged views.
     */
    @Override
    public void onClick(final View v) {
        if ("1".equals(v.getTag())) {
            // This local array of period names shadows the field, so the field is reached as
            // this.items or TendencyAddDataFragment.this.items below.
            final String[] items = new String[this.items.size()];
            for (int i = 0; i < this.items.size(); i++) {
                items[i] = this.items.get(i).name;
            }
            final SingleInputItemWindow dialog = new SingleInputItemWindow(
                    getApplicationContext(), items, "选择时间段", -1, 0, 0);
            dialog.setOnItemClick(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Clears the pressure row and the stored values of both the new and the old
                    // period item. clearData(index) must run before index is reassigned, so that
                    // it still reaches the old item. After the switch the new item's value is set
                    // to "" and its range is shown.
                    clearData(which);
                    clearData(index);
                    TendencyAddDataFragment.this.index = which;
                    TextView tv = (TextView) v.findViewById(R.id.tv_value);
                    tv.setText(items[which]);
                    TendencyAddDataFragment.this.items.get(index).realValue = "";

                    setValueLimit(tvError, TendencyAddDataFragment.this.items
                            .get(index));
                }
            });
            dialog.setOutTouchCancel(true);
            dialog.showAtLocation(getTitleBar(), Gravity.CENTER, 0, 0);
        } else if ("2".equals(v.getTag())) {
            // If the current model is the 心率 one, the 血压 model and items are loaded first, so the
            // pressure picker works on them.
            if ("心率".equals(mModel.label)) {
                mLabel = "血压";
                mModel = TendencyInputMrg.getInstance(getApplicationContext())
                        .getTendencyInputModel(mLabel);
                this.items = TendencyInputMrg
                        .getInstance(getApplicationContext())
                        .getInputModelItems(mLabel);
            }
            showSetValueDialog(v);
        } else if ("3".equals(v.getTag())) {
            // The 心率 model and items are loaded only while the picker is built, so the dialog gets
            // the heart-rate item's default, unit, limits and isFloat. Then 血压 is loaded again,
            // whatever label the screen started with. The pick later arrives in onChange(Dialog,
            // float), which writes it to the heart-rate row.
            mLabel = "心率";
            mModel = TendencyInputMrg.getInstance(getApplicationContext())
                    .getTendencyInputModel(mLabel);
            this.items = TendencyInputMrg.getInstance(getApplicationContext())
                    .getInputModelItems(mLabel);
            showSetSingleValueDialog(0);
            isHeartRate = true;
            mLabel = "血压";
            mModel = TendencyInputMrg.getInstance(getApplicationContext())
                    .getTendencyInputModel(mLabel);
            this.items = TendencyInputMrg.getInstance(getApplicationContext())
                    .getInputModelItems(mLabel);

        } else {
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
                    // Opens the trend page on page 2 for bmi and page 1 otherwise, as onSuccess
                    // does.
                    if ("bmi".equalsIgnoreCase(mModel.label)) {
                        toFragment(TendencyMainFragment.newInstance(true, 2),
                                true, true);
                    } else {
                        toFragment(TendencyMainFragment.newInstance(true, 1),
                                true, true);
                    }

                    break;
                default:
                    break;
            }

        }
    }

    // 设置时间
    public void showSetTimeDialog() {
        // Limits the picker to the span from one year ago up to now, with now as the default. The
        // chosen time comes back through onChange(Dialog, Calendar).
        CustomDateTimePickDialog.Builder builder = new CustomDateTimePickDialog.Builder(
                getActivity());
        builder.setDefaultTime(Calendar.getInstance());
        builder.setOnTimeChangeListener(this);
        Calendar startTime = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        builder.setDefaultTime(cal);
        startTime.add(Calendar.YEAR, -1);
        long endMillis = cal.getTimeInMillis();
        long startMillis = startTime.getTimeInMillis();
        builder.setLimitTime(startMillis, endMillis);
        builder.create().show();
    }

    // 设置单指标
    public void showSetSingleValueDialog(int index) {
        // mPosition tells the type 3 branch of onChangeValues which item the pick belongs to.
        // Cancelling only rechecks the submit button.
        mPosition = index;
        TendencyInputModelItem item = items.get(index);
        float defValue;
        String dValue = item.realValue;
        // realValue must parse as a float here. An empty one or the literal "null" falls back to
        // defValue.
        if (!TextUtils.isEmpty(dValue) && !"null".equalsIgnoreCase(dValue)) {
            defValue = Float.valueOf(dValue);
        } else {
            defValue = item.defValue;
        }
        Log.i("TendencyAddDataContentFragment", String.format("最大值：%d   最小值:%d",
                item.limitMin, item.limitMax));
        CustomSingleNumPickDialog.Builder builder = new CustomSingleNumPickDialog.Builder(
                getActivity());
        builder.setDefaultNum(defValue);
        builder.setFloat(mModel.isFloat);
        builder.setUnit(item.strUnit);
        builder.setLimit(item.limitMin, item.limitMax);
        builder.setOnChangeNumListener(this);
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    // 设置多指标
    public void showSetMultiValueDialog() {
        // Builds parallel arrays, one entry per item, for the multi picker. Only emptiness is
        // checked before Float.valueOf, so a stored value must be numeric. The first two titles
        // are forced to systolic and diastolic, so items needs at least two entries.
        int len = items.size();
        int[] max = new int[len];
        int[] min = new int[len];
        float[] def = new float[len];
        String[] titles = new String[len];
        String[] units = new String[len];
        for (int i = 0; i < len; i++) {
            TendencyInputModelItem item = items.get(i);
            max[i] = items.get(i).limitMax;
            min[i] = items.get(i).limitMin;
            def[i] = (!TextUtils.isEmpty(item.realValue) ? Float
                    .valueOf(item.realValue) : item.defValue);
            titles[i] = items.get(i).name;
            units[i] = items.get(i).strUnit;
        }
        titles[0] = "收缩压";
        titles[1] = "舒张压";
        CustomMultiNumPickDialog.Builder builder = new CustomMultiNumPickDialog.Builder(
                getActivity());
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
     * Chooses the picker by typeDisplay. Type 0 gets a single picker on item 0, types 1 and 2 the
     * multi picker, and type 3 a single picker on the item whose Integer tag the row carries.
     * Other types do nothing.
     */
    public void showSetValueDialog(View v) {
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
                    int position = (Integer) v.getTag();
                    showSetSingleValueDialog(position);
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

    /**
     * A time later than now is refused with a toast, and the previous time stays. Otherwise the
     * time is formatted as yyyy-MM-dd HH:mm into both the time text and mModel.defDate, which
     * saveData sends with every value.
     */
    private void onChangeTime(Calendar cal) {
        if (Calendar.getInstance().getTimeInMillis() < cal.getTimeInMillis()) {
            Toast.makeText(getContext(), "亲，此处要选择过去的时间哦！", Toast.LENGTH_SHORT).show();
        } else {
            String timeText = TimeUtil.fomateTime(cal.getTimeInMillis(),
                    "yyyy-MM-dd HH:mm");
            tvTime.setText(timeText);
            mModel.defDate = timeText;
        }

    }

    /**
     * Stores values in item order and redraws the rows; typeDisplay and the label choose the
     * branch. An empty array changes nothing, not even the submit button.
     */
    private void onChangeValues(String... values) {
        TextView tv;
        int len = values.length;
        if (len == 0) {
            return;
        }
        // typeDisplay 2 other than bmi only stores the non-empty values; no row text is updated
        // here. bmi goes on to the branch below, which also shows the computed BMI.
        if (mModel.typeDisplay == 2 && !"bmi".equalsIgnoreCase(mModel.label)) {
            for (int i = 0; i < len; i++) {
                if (!TextUtils.isEmpty(values[i])) {
                    items.get(i).realValue = values[i];
                }
            }
        } else {

            if (mModel.typeDisplay == 2) {
                for (int i = 0; i < len; i++) {
                    if (!TextUtils.isEmpty(values[i])) {
                        items.get(i).realValue = values[i];
                    }
                }
                if (mModel.label.equalsIgnoreCase("bmi")) {
                    if (!TextUtils.isEmpty(items.get(0).realValue)
                            && !TextUtils.isEmpty(items.get(1).realValue)) {
                        float height = Float.valueOf(items.get(0).realValue);
                        float weight = Float.valueOf(items.get(1).realValue);
                        float bmi;
                        // Weight times 10000 over height squared. Item 0 at 170 and item 1 at 65
                        // give 650000 / 28900 = 22.49, shown as 22.5 in green with the arrow
                        // hidden.
                        bmi = (weight * 10000) / (height * height);
                        tv = (TextView)layoutInput.getChildAt(0).findViewById(R.id.tv_sign);
                        // The bands are: 28 and above, or above 24, red with an up arrow; 18.5 to
                        // 24 inclusive green; below 18.5 red with a down arrow.
                        if (bmi >= 28) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(Html.fromHtml(String.format(mFormatRed,
                                            "↑")));
                            setInputValue(0, String.format("%.1f", bmi), false);
                        } else if (bmi < 28 && bmi > 24) {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(Html.fromHtml(String.format(mFormatRed,
                                            "↑")));
                            setInputValue(0, String.format("%.1f", bmi), false);
                        } else if (bmi <= 24 && bmi>= 18.5) {
                            tv.setVisibility(View.GONE);
                            setInputValue(0, String.format("%.1f", bmi), true);
                        } else {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(Html.fromHtml(String.format(mFormatRed,
                                            "↓")));
                            setInputValue(0, String.format("%.1f", bmi), false);
                        }
                    }
                }
            } else if (mModel.typeDisplay == 3) {
                // Stores the picked value at mPosition, then rechecks every filled row so each
                // row's color and arrow are current. The literal "null" counts as empty, as in init.
                items.get(mPosition).realValue = values[0];
                boolean valid;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    if (!TextUtils.isEmpty(items.get(i).realValue) && !"null".equalsIgnoreCase(items.get(i).realValue)) {
                        valid = checkValueLimitBy3(i, items.get(i),
                                Float.valueOf(items.get(i).realValue));
                        setInputValue(i, items.get(i).realValue
                                + items.get(i).strUnit, valid);

                    }
                }

            } else if ("血压".equals(mModel.label)) {
                // 第一、二个值分别为收缩压、舒张压
                String str = values[0] + "/" + values[1] + items.get(0).strUnit;
                // Both values must parse as floats. The row text becomes systolic/diastolic plus
                // item 0's unit, which saveData later splits.
                float value0 = Float.valueOf(values[0]);
                float value1 = Float.valueOf(values[1]);
                items.get(0).realValue = values[0];
                items.get(1).realValue = values[1];
                // Child 1 is the pressure row. The checks run in order, systolic high, diastolic
                // high, systolic low, diastolic low, and the first that holds makes the text red.
                tv = (TextView) layoutInput.getChildAt(1).findViewById(
                        R.id.tv_sign);
                tv.setVisibility(View.GONE);

                // The arrow shows only if the other value leans the same way. If the items hold
                // limits of 90-140 and 60-90, 150/70 is red with an up arrow, 150/55 is red with
                // no arrow, and 120/80 is green.
                if (value0 > items.get(0).maxValue) {
                    if (value1 > items.get(1).minValue) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
                    }
                    setInputValue(1, str, false);
                } else if (value1 > items.get(1).maxValue) {
                    if (value0 > items.get(0).minValue) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
                    }
                    setInputValue(1, str, false);
                } else if (value0 < items.get(0).minValue) {
                    if (value1 < items.get(1).maxValue) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
                    }
                    setInputValue(1, str, false);
                } else if (value1 < items.get(1).minValue) {
                    if (value0 < items.get(0).maxValue) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
                    }
                    setInputValue(1, str, false);
                } else {
                    tv.setVisibility(View.GONE);
                    setInputValue(1, str, true);
                }
            }
        }
        checkSubmitButton();
    }

    /**
     * Turns picker numbers into text. With isFloat off the value is cut toward zero, so 72.8
     * becomes "72"; with it on, 5.0 stays "5.0".
     */
    private void onChangeValues(float... nums) {
        String[] str = new String[nums.length];
        for (int i = 0; i < str.length; i++) {
            if (mModel.isFloat) {
                str[i] = String.valueOf(nums[i]);
            } else {
                str[i] = String.valueOf((int) nums[i]);
            }
        }
        onChangeValues(str);
    }

    /**
     * Adds msg to tvError as a line of its own.
     */
    private void appendError(String msg) {
        tvError.append(msg + "\n");
    }

    /**
     * Shows the item's standard range in tv. Without isFloat both ends are cut to ints, so 3.9 and
     * 6.1 show as 3-6.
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
     * Sets the arrow on row position of layoutInput and reports whether value lies from minValue
     * to maxValue, bounds included. If both limits are 0 there is no range: it returns true and
     * leaves the arrow as it was. With 3.9-6.1, 6.1 is in range and 6.2 shows an up arrow.
     */
    private boolean checkValueLimitBy3(int position, TendencyInputModelItem item,
            float value) {
        boolean inRange = true;
        if (item.maxValue == 0 && item.minValue == 0) {
            return true;
        }
        TextView tv = (TextView) layoutInput.getChildAt(position).findViewById(R.id.tv_sign);
        if (value > item.maxValue) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
        } else if (value < item.minValue) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
        } else {
            tv.setVisibility(View.GONE);
        }

        if (!(value <= item.maxValue && value >= item.minValue)) {
            inRange = false;
        }

        return inRange;
    }

    /**
     * Same range test as checkValueLimitBy3, but instead of an arrow it appends to tvError a red
     * high or low line, or a green normal line, with the range.
     */
    private boolean checkValueLimit(TendencyInputModelItem item, float value) {
        boolean inRange = true;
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
            tvError.append(Html.fromHtml(String.format(mFormatRed, String
                    .format("您的%s偏高,标准值范围（%s）", item.name, strLimit))));

            tvError.append("\n");
        } else if (value < item.minValue) {
            tvError.append(Html.fromHtml(String.format(mFormatRed, String
                    .format("您的%s偏低,标准值范围（%s）", item.name, strLimit))));
            tvError.append("\n");
        } else {
            tvError.append(Html.fromHtml(String.format(mFormatGreen, String
                    .format("您的%s正常,标准值范围（%s）", item.name, strLimit))));
            tvError.append("\n");
        }

        if (!(value <= item.maxValue && value >= item.minValue)) {
            inRange = false;
        }

        return inRange;
    }

    /**
     * Single picker result. On other layouts the number is taken as a heart rate and cut to an
     * int: 101 and above is red with an up arrow, 59 and below red with a down arrow, and 60 to
     * 100 green, so 100.9 shows as 100 in green. heart is 1 only around setInputValue, so that
     * call writes into layoutInput1.
     */
    @Override
    public void onChange(Dialog dialog, float num) {
        // Type 3 has no heart-rate row: its picks are the value of the item at mPosition.
        if (mModel.typeDisplay == 3) {
            onChangeValues(num);
            return;
        }
        heart = 1;
        int num1 = (int) num;
        String str = String.valueOf(num1);
        TextView tvValue = (TextView) layoutInput1
                .getChildAt(0).findViewById(R.id.tv_value);
        tvValue.setText(str);
        TextView tv = (TextView) layoutInput1.getChildAt(0).findViewById(R.id.tv_sign);

        if (num1 >= 101) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml(String.format(mFormatRed, "↑")));
            setInputValue(0, str, false);
        } else if (num1 <= 59) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml(String.format(mFormatRed, "↓")));
            setInputValue(0, str, false);
        } else {
            tv.setVisibility(View.GONE);
            setInputValue(0, str, true);
        }
        heart = 0;
        checkSubmitButton();
    }

    /**
     * Multi picker result; the values arrive in item order.
     */
    @Override
    public void onChange(Dialog dialog, float[] num) {
        onChangeValues(num);
    }

    /**
     * Empties the pressure row found by tag "2", hides its arrow and sets the stored value of item
     * index to null. It needs the 血压 layout, where that row exists.
     */
    public void clearData(int index) {
        TextView tvSign = (TextView) layoutInput.findViewWithTag("2").findViewById(R.id.tv_sign);
        TextView tvValue = (TextView) layoutInput.findViewWithTag("2").findViewById(R.id.tv_value);
        tvValue.setText(null);
        tvSign.setVisibility(View.GONE);
        items.get(index).realValue = null;
    }

    /**
     * Empties the value text and hides the arrow of every row in layoutInput. Each child must
     * contain tv_value and tv_sign.
     */
    public void clearData() {
        LinearLayout root = layoutInput;
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);

            TextView tv = (TextView) view.findViewById(R.id.tv_value);
            View tvSign = view.findViewById(R.id.tv_sign);

            tv.setText(null);
            tvSign.setVisibility(View.GONE);

        }
    }

    /**
     * A picker closed without a choice still rechecks the submit button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        checkSubmitButton();

    }

    /**
     * The do-while reads item 0 before it tests the size, so items must not be empty. For type 3
     * with values "" and "5.6" it stops at item 1 with filled true and enables submit. When every
     * value is empty, filled ends false and nothing changes.
     */
    private void checkSubmitButton() {
        boolean allFilled = true;
        boolean filled;
        int i = 0;
        do {
            filled = !TextUtils.isEmpty(getInputValue(i));

            if (mModel.typeDisplay == 3 && filled) {
                break;
            }

            allFilled = allFilled && filled;
            i++;
        } while (i < items.size());

        // isHeartRate decides the button for the heart-rate screen. It is set once the heart-rate
        // picker has been opened, and nothing here disables the button again. Type 3 has no
        // heart-rate row: one filled item (filled, where the loop stopped) enables it.
        if (isHeartRate || (mModel.typeDisplay == 3 && filled)) {
                btnSubmit.setEnabled(true);
                btnSubmit.setBackgroundResource(R.drawable.button_green);
                btnSubmit.setVisibility(View.VISIBLE);
        }
    }
}
