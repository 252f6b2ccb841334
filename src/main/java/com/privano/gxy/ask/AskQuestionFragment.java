/*
 * Runs a screen for writing a health question, choosing which purchased package pays for it, and
 * optionally attaching a photo. On creation the root view stays hidden while the package list is
 * requested; parsePackageList fills listItems, shows the chosen entry and reveals the screen.
 * Submitting first checks that packages exist and the text is 2 to 500 characters. With a photo
 * attached, it uploads the image (request 3) and stores the returned URL in imgUrl before posting
 * the question (request 2); without one, it posts directly. All three asynchronous requests report
 * back to loadFinished or loadFailed on this fragment, which tells them apart by the ids 1, 2 and
 * 3.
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
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.model.Package;
import com.privano.gxy.server.ServerApplyFragment;
import com.privano.gxy.view.SingleInputItemWindow;
import com.privano.http.KWHttpRequest;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UITool;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.chenai.util.BitmapUtil;
import org.chenai.util.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and for the package picker (the DialogInterface
 * overload). It also receives the responses of every HTTP request it starts.
 */
public class AskQuestionFragment extends BaseFragment implements View.OnClickListener, KWHttpRequest.KwHttpRequestListener, DialogInterface.OnClickListener {

    private View btnChangePackage;
    private EditText edtAskContent;
    private View layoutHasPackage;
    private View layoutNoPackage;
    /**
     * File path of the picked or captured image. It is non-null only while a photo is attached,
     * because onChangePhoto(null) clears it.
     */
    private String imgPath;
    /**
     * Bitmap currently shown in the preview. Submit uploads only when both this and imgPath are
     * set.
     */
    private Bitmap mImgBitmap;
    private ImageView imgPhoto;
    private View layoutImg;

    private TextView tvPackName, tvPackDesc;

    /**
     * Flattened list of every package of every doctor in the server reply. It stays null until a
     * successful package response arrives, and the submit and picker paths both check for that.
     */
    private ArrayList<Package> listItems;

    private TextView tvInputNum;

    private View btnAddImg;
    private View btnCloseImg;
    private View btnSubmit;
    /**
     * Position in listItems used for display and submission. It is replaced from the picker and
     * reset to 0 when a new list is shorter.
     */
    private int indexPackage;

    /**
     * Server URL of the uploaded image, posted as attachUrl. It stays null when no photo is
     * attached.
     */
    private String imgUrl;

    /**
     * Updates the counter after every edit, so typing 37 characters shows 37/500.
     */
    private TextWatcher edtWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setInputNum(s.length());
        }
    };

    public static AskQuestionFragment newInstance() {
        AskQuestionFragment fragment = new AskQuestionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_ack_qustion, container, false);
        // Kept hidden until the package list has been parsed, or until init takes the test-data
        // branch, so a half-filled form is never shown.
        mRoot.setVisibility(View.GONE);
        init();
        setTitle("健康咨询");
        setRightButton("历史", this);
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        // Drops view references and photo state so that a recreated view starts with no
        // attachment.
        imgPath = null;
        mImgBitmap = null;
        imgUrl = null;
        layoutNoPackage = null;
        layoutHasPackage = null;
        btnChangePackage = null;
        tvPackDesc = null;
        tvPackName = null;

        edtAskContent = null;
        imgPhoto = null;
        btnSubmit = null;
        super.onDestroyView();
        hideRightButton();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored. Request code 0 comes from toCamera and 1 from
        // toPhoto.
        if (resultCode == Activity.RESULT_OK) {
            String picPath = null;
            if (requestCode == 0) {
                try {
                    // The camera was told to write to this fixed cache file in toCamera, so the
                    // result is read back from the same path rather than from the intent. The 800,
                    // 800 arguments are passed to the decoder.
                    Bitmap myBitmap = BitmapUtil.getBitmapFromPath(ParamsConfig.IMG_CACHE_PATH + "/head.png", 800, 800);
                    imgPath = ParamsConfig.IMG_CACHE_PATH + "/head.png";
                    onChangePhoto(myBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("图片选择出错");
                }
            } else if (requestCode == 1) {
                try {
                    // The gallery returns a content Uri, which is resolved to a file path so that
                    // the upload can read the file directly.
                    picPath = getAbsoluteImageFromUri(data.getData());
                    Bitmap myBitmap = BitmapUtil.getBitmapFromPath(picPath, 800, 800);
                    imgPath = picPath;
                    onChangePhoto(myBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("图片选择出错");
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles taps on the doctor-list, add-photo, remove-photo, change-package, submit and
        // top-right history buttons.
        int id = v.getId();
        switch (id) {
            case R.id.btn_doc_list:
                toFragment(DocListFragment.newInstance(), true, true);
                break;
            case R.id.btn_add_img:
                toChangePhoto();

                break;
            case R.id.btn_close_img:
                onChangePhoto(null);
                break;
            case R.id.btn_change_package:
                showChoosePackageDialog();

                break;
            case R.id.btn_submit:
                // With no package there is nothing to charge the question to, so the user sees the
                // no-service dialog instead of a request.
                if (listItems == null || listItems.isEmpty()) {
                    showNoServerDialog();
                    return;
                }

                if (checkEdit(edtAskContent)) {
                    // If a photo is present, the upload comes first and its response (id 3)
                    // triggers the content request. Each submit re-uploads the image and
                    // overwrites any earlier imgUrl.
                    if (imgPath != null && mImgBitmap != null) {
                        submitImage();
                    } else {
                        requestSubmitAskContent();
                    }
                }
                break;
            case R.id.btn_top_right:
                toFragment(AskListFragment.newInstance(), true, true);
                break;
        }
    }

    /**
     * 选择套餐
     *
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The picker lists packages in listItems order, so which maps directly to a list index.
        indexPackage = which;
        onChoosePackage(which);
    }

    @Override
    public void loadFailed(int requestId, int errorCode) {
        // Shared by all three requests. The progress dialog is closed first so it never stays on
        // screen after an error.
        cancelProDialog();
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
    }

    @Override
    public void loadFinished(int requestId, byte[] data) {
        // Dispatches on the id given to setListener: 1 is the package list, 2 the question submit,
        // and 3 the image upload. Parse errors are only printed, and the progress dialog is
        // already gone by then.
        cancelProDialog();
        switch (requestId) {
            case 1:
                parsePackageList(data);
                break;
            case 2:
                try {
                    PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
                    if (packet.getResultCode() == 0) {
                        MobclickAgent.onError(getApplicationContext(), "104");
                        // Clears the cached ask list so the history screen fetches fresh data that
                        // includes the new question.
                        PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.ASK_LIST));
                        AskListFragment frag = AskListFragment.newInstance();
                        // Inside MainActivity it uses that activity's own navigation helper; any
                        // other host falls back to toFragment.
                        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).toFragmentAfterIndex(frag, false);
                        else toFragment(frag, false);
                        showToast("提交成功！");
                        // The analytics event name records whether the user was in test-data
                        // (visitor) mode or logged in.
                        if (ParamsConfig.IS_TEST_DATA) {
                            MobclickAgent.onEvent(getActivity(), "14-isVisitor");
                        } else {
                            MobclickAgent.onEvent(getActivity(), "14-isLogin");
                        }
                    } else {
                        showToast(packet.getResultMsg());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
                    if (packet.getResultCode() == 0) {
                        // Keeps the server URL for the image so that requestSubmitAskContent can
                        // post it as attachUrl.
                        imgUrl = packet.getJSONObject("body").optString("url");
                        requestSubmitAskContent();
                        MobclickAgent.onEvent(getActivity(), "ask_img_upload");
                    } else {
                        showToast(packet.getResultMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    private void init() {
        View btnDocList = findViewById(R.id.btn_doc_list);
        btnDocList.setOnClickListener(this);
        layoutHasPackage = findViewById(R.id.layout_has_package);
        layoutNoPackage = findViewById(R.id.layout_no_package);
        btnCloseImg = findViewById(R.id.btn_close_img);
        layoutImg = findViewById(R.id.layout_img);
        edtAskContent = (EditText) findViewById(R.id.edt_ask_content);
        tvInputNum = (TextView) findViewById(R.id.tv_input_num);
        imgPhoto = (ImageView) findViewById(R.id.img_photo);
        btnAddImg = findViewById(R.id.btn_add_img);
        btnChangePackage = findViewById(R.id.btn_change_package);
        tvPackName = (TextView) findViewById(R.id.tv_package);
        tvPackDesc = (TextView) findViewById(R.id.tv_package_decs);
        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        btnAddImg.setOnClickListener(this);
        btnCloseImg.setOnClickListener(this);
        btnChangePackage.setOnClickListener(this);
        layoutNoPackage.setOnClickListener(this);
        // Shows 0/500 before any typing, because the watcher fires only on changes.
        setInputNum(0);
        edtAskContent.addTextChangedListener(edtWatcher);
        // listItems is still null here, so this call returns without effect. The labels are filled
        // once the package response arrives.
        onChoosePackage(0);

        // In test-data mode no package list is requested, editing is disabled and the screen is
        // shown at once. Submit then hits the empty-list check.
        if (!ParamsConfig.IS_TEST_DATA) {
            requestPackageList();
        } else {
            edtAskContent.setEnabled(false);
            mRoot.setVisibility(View.VISIBLE);
        }
    }

    private void setInputNum(int num) {
        // Builds HTML such as a coloured 12 followed by /500. Html.fromHtml turns the font tag
        // into a coloured span.
        String format = "<font color='#1a9293'>%d</font>";
        format += "/500";
        String html = String.format(format, num);
        tvInputNum.setText(Html.fromHtml(html));
    }

    private void showChoosePackageDialog() {
        // Guards against opening the picker before the package list has loaded or when it came
        // back empty.
        if (listItems == null || listItems.isEmpty()) {
            showToast("套餐列表为空");
            return;
        }
        int len = listItems.size();
        String[] packageNames = new String[len];
        for (int i = 0; i < len; i++) {
            packageNames[i] = listItems.get(i).packageName;
        }
        // The window receives indexPackage so it can reflect the current choice, and its item
        // clicks are routed to this fragment's onClick(DialogInterface, int).
        SingleInputItemWindow dialog = new SingleInputItemWindow(getContext(), packageNames, "选择套餐", indexPackage);
        dialog.setOnItemClick(this);
        dialog.setOutTouchCancel(true);
        dialog.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only for lengths of 2 to 500 characters. An empty field shows an inline error
     * on the editor, and a length of 1 or 501 shows a toast; both return false. Length is measured
     * before trimming.
     */
    private boolean checkEdit(EditText edt) {
        String str = edt.getText().toString();
        int len = str.length();
        if (len == 0) {
            UITool.showEditError(edt, "不能为空！");
        } else if (len < 2 || len > 500) {
            showToast("请输入2-500字符，包含包含汉字、字母、数字、符号");
            return false;
        } else {
            return true;
        }
        return false;
    }

    /**
     * 获取套餐列表
     */
    private void requestPackageList() {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SERVER_LIST_BY_SERVER);
        // Asks for packages under one fixed service code. The reply is handled in parsePackageList
        // through listener id 1.
        http.setPostValueForKey("serverCode", "FWXW0017");
        http.setListener(1, this);
        http.startAsynchronous();
    }

    /**
     * 提交健康咨询
     */
    private void requestSubmitAskContent() {
        showProDialog("请稍候...");
        String strContent = edtAskContent.getText().toString();
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.ASK_SUBMIT_CONTENT);
        // The text is trimmed here, although checkEdit counted the untrimmed length.
        http.setPostValueForKey("questionCon", strContent.trim());
        // Relies on listItems being non-empty and indexPackage being in range. The submit branch
        // and parsePackageList keep both true.
        http.setPostValueForKey("selectPackage", listItems.get(indexPackage).memberPackageId);
        // imgUrl is set by a successful upload (request 3) and cleared when the photo is removed.
        http.setPostValueForKey("attachUrl", imgUrl);
        http.setListener(2, this);
        http.startAsynchronous();
    }

    /**
     * 提交图片到服务器
     */
    private void submitImage() {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SUBMIT_IMG_NEW);
        // Sends the image file as multipart field "file". Its response carries body.url, which
        // loadFinished reads under id 3.
        http.setUploadFileForKey("file", imgPath);
        http.setListener(3, this);
        http.startAsynchronous();
    }

    private void parsePackageList(byte[] data) {
        try {
            PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
            if (packet.getResultCode() == 0) {
                // hasServer equal to 1 means the user owns at least one service. Any other value,
                // or a missing value, takes the no-package branch.
                boolean hasServer = (packet.getJSONObject("body").optInt("hasServer") == 1);
                if (hasServer) {
                    layoutNoPackage.setVisibility(View.GONE);
                    layoutHasPackage.setVisibility(View.VISIBLE);
                    ArrayList<Package> list = new ArrayList<>();
                    JSONArray array = packet.getJSONObject("body").getJSONArray("list");
                    int len = array.length();
                    // Flattens the nested reply. For example, doctor A with 2 packages and doctor
                    // B with 1 package gives 3 entries in that order, and each entry copies its
                    // doctor's perName.
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.getJSONObject(i).getJSONObject("doctor");
                        String perName = obj.optString("perName");
                        JSONArray itemArray = array.getJSONObject(i).getJSONArray("packages");
                        int count = itemArray.length();
                        for (int j = 0; j < count; j++) {
                            JSONObject item = itemArray.getJSONObject(j);
                            Package p = new Package();
                            p.perName = perName;
                            p.memberPackageId = item.optString("memberPackageId");
                            p.leaveNum = item.optInt("leaveNum");
                            p.packageName = item.optString("packageName");
                            p.ownerId = item.optString("ownerId");
                            list.add(p);
                        }
                    }
                    // Replaces the whole list on each response, so old entries never mix with new
                    // ones.
                    listItems = list;
                    int length = list.size();
                    // If the previous selection is past the end of the new list, it falls back to entry 0.
                    if (indexPackage >= length) indexPackage = 0;
                    onChoosePackage(indexPackage);
                    // With a single package there is nothing to switch to, so the change button is
                    // hidden.
                    if (length == 1) {
                        btnChangePackage.setVisibility(View.GONE);
                    }
                } else {
                    // Shows the no-package layout and dialog, and leaves listItems unchanged.
                    layoutNoPackage.setVisibility(View.VISIBLE);
                    layoutHasPackage.setVisibility(View.GONE);
                    showNoServerDialog();
                }
                // The screen is revealed only after a successful result code; an error reply
                // leaves it hidden and shows the message.
                mRoot.setVisibility(View.VISIBLE);
            } else {
                showToast(packet.getResultMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 没有套餐提示框
     */
    private void showNoServerDialog() {
        new CustomDialog.Builder(getActivity())
                .setMessage("亲，本套餐的咨询次数已用完！我们将推出更多套餐，敬请期待！")
                .setTitle("提示")
                .setPositiveButton("知道了", null)
                .create()
                .show();
    }

    private void toApplyServer() {
        ServerApplyFragment frag = ServerApplyFragment.newInstance();
        toFragment(frag, true, true);
    }

    /**
     * 根据Uri 获取真实的绝对路径
     *
     * @param uri
     * @return
     */
    private String getAbsoluteImageFromUri(Uri uri) {
        // Asks the content resolver for the file-path column of the picked image.
        String[] proj = {MediaStore.Images.Media.DATA};
        if (getActivity().getContentResolver() != null) {
            Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }
            }
        }
        // Used when the resolver or cursor is null, for example with a file Uri whose path is
        // already usable.
        return uri.getPath();
    }

    /**
     * 设置待上传的图片
     *
     * @param bitmap
     */
    private final void onChangePhoto(final Bitmap bitmap) {
        // Passing null clears the preview, hides the image layout and brings back the add button.
        // A bitmap does the reverse.
        imgPhoto.setImageBitmap(bitmap);
        layoutImg.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        btnAddImg.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        mImgBitmap = bitmap;
        // Removing the photo also forgets its path and uploaded URL, so the next submit posts no
        // attachment.
        if (bitmap == null) {
            imgPath = null;
            imgUrl = null;
        }
    }

    /**
     * 拍照
     */
    private void toCamera() {
        // Both photo paths require external storage, because the camera output and gallery files
        // live there.
        if (!Util.SDCardExists()) {
            showToast("存储卡不可用，暂无法完成拍照!");
        } else {
            // Creates the parent folders so the camera app can write to this path.
            // onActivityResult reads the same path back under request code 0.
            File vFile = new File(ParamsConfig.IMG_CACHE_PATH + "/head.png");
            if (!vFile.exists()) {
                File vDirPath = vFile.getParentFile();
                vDirPath.mkdirs();
            }
            // 照相
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image into the given file rather than returning it in the
            // intent, so data is not used for code 0.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vFile));
            startActivityForResult(cameraIntent, 0);
        }
    }

    /**
     * 选择照片
     */
    private void toPhoto() {
        if (!Util.SDCardExists()) {
            showToast("存储卡不可用，暂无法从相册提取相片!");
        } else {
            // Picks from the external image store, and the result comes back under request code 1.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
            galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(galleryIntent, 1);
        }
    }

    private void onChoosePackage(int index) {
        // Ignores calls before the list is loaded or with an out-of-range index, which also makes
        // the init call safe.
        if (listItems == null || index >= listItems.size()) return;
        tvPackName.setText(listItems.get(index).packageName);
        // For leaveNum 3, the HTML shows the number 3 in red inside the remaining-count text.
        String format = "留言咨询还剩<font color='#ff0000'>%d</font>次";
        String html = String.format(format, listItems.get(index).leaveNum);
        tvPackDesc.setText(Html.fromHtml(html));
    }

    private void showTestDataDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        String s = "您目前是游客，无法进行健康咨询，建议您注册/登录掌控糖尿病，获得权限。（康为医生活动期间，注册用户每天都将享有一次免费的健康咨询服务）";
        builder.setMessage(s);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity act = (MainActivity) getActivity();
                act.toLoginFragment(true);
            }
        });
        builder.create().show();
    }

    private void toChangePhoto() {
        // Item 0 opens the camera and item 1 the gallery. Item 2 matches no case, so choosing it
        // only closes the window.
        String[] items = new String[]{"手机拍照", "从相册上传", "取消"};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    @Override
    public boolean onBackPress() {
        // Back with unsaved text asks for confirmation and returns true, so the default back
        // handling is skipped. FragmentMrg.toBack then leaves only if the user confirms.
        if (!TextUtils.isEmpty(edtAskContent.getText().toString())) {
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setMessage("确定要放弃所咨询的内容吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FragmentMrg.toBack(AskQuestionFragment.this);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
        } else {
            // With an empty editor the keyboard is hidden before the normal back handling runs.
            UITool.closeInputMethodManager(getApplicationContext(), edtAskContent.getWindowToken());
            return super.onBackPress();
        }
        return true;
    }
}
