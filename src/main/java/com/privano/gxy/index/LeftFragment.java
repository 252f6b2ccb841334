/*
 * Builds the slide-out side menu: onCreateView inflates the layout and init wires every menu
 * button to onClick, which dispatches by view id to small helpers. Each helper swaps in another
 * fragment, starts an activity or intent, or starts the version check. The version check sends
 * channel metadata to the update endpoint and gets its answer through onSuccess or onFailure under
 * request code 1. showUpdateAppDialog then compares versions and may hand off to
 * showDownloadDialog. The isCheckUpdate flag is set by whichever entry point started the request;
 * it is the only state shared between request and reply, and it decides whether an up-to-date
 * result is announced.
 */
package com.privano.gxy.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.R;
import com.privano.gxy.activity.ChangeTelActivity;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.book.BookIndexRootFragment;
import com.privano.gxy.dialog.CustomDialog;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.more.AboutFragment;
import com.privano.gxy.more.FeedbackFragment;
import com.privano.gxy.more.MoreFragment;
import com.privano.gxy.more.RemindSetFragment;
import com.privano.gxy.more.TextFragment;
import com.privano.gxy.more.WebFragment;
import com.privano.gxy.tool.ToolFragment;
import com.privano.gxy.user.ChangePwdFragment;
import com.privano.gxy.user.LoginFragment;
import com.privano.http.KWAppDownloadListener;
import com.privano.http.KWDownLoadFileTask;
import com.privano.http.KWDownloadFileParams;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.chenai.util.Util;
import org.json.JSONObject;

public class LeftFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {

    /**
     * Kept as a field so setUnLoginString can relabel it after init; it is null until onCreateView
     * has run, so setUnLoginString must not be called before then.
     */
    private Button btnUnLogin;

    public static LeftFragment newInstance() {
        return new LeftFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity != null) {
            super.onAttach(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_left, container, false);
        init();
        return mRoot;
    }


    private void init() {
        View btnMore = findViewById(R.id.btn_more);
        View btnHome = findViewById(R.id.btn_home);
        View btnPrivano = findViewById(R.id.btn_privano);
        View btnSuggest = findViewById(R.id.btn_suggest);
        View btnAbout = findViewById(R.id.btn_about);
        View btnAssess = findViewById(R.id.btn_assess);
        View btnChangePwd = findViewById(R.id.btn_change_pwd);
        View btnStatement = findViewById(R.id.btn_statement);
        View btnUpdate = findViewById(R.id.btn_update);
        View btnRemind = findViewById(R.id.btn_remind);
        View btnServer = findViewById(R.id.btn_server);                // 会员服务
        btnUnLogin = (Button) findViewById(R.id.btn_unregist);
        View btnTel = findViewById(R.id.btn_tel);

        btnHome.setOnClickListener(this);
        btnPrivano.setOnClickListener(this);
        btnTel.setOnClickListener(this);
        btnUnLogin.setOnClickListener(this);
        btnAbout.setOnClickListener(this);
        btnSuggest.setOnClickListener(this);
        btnAssess.setOnClickListener(this);
        btnChangePwd.setOnClickListener(this);
        btnRemind.setOnClickListener(this);
        btnServer.setOnClickListener(this);
        btnStatement.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        findViewById(R.id.btn_tool).setOnClickListener(this);
        findViewById(R.id.btn_book).setOnClickListener(this);
        // The sign-out label depends on whether the app runs on sample data: exit-demo wording in
        // test mode, log-out wording otherwise.
        if (ParamsConfig.IS_TEST_DATA) {
            setUnLoginString("退出范例");
        } else {
            setUnLoginString("退出登入");
        }
    }

    private void toAbout() {
        AboutFragment frag = AboutFragment.newInstance();
        toFragment(frag, true);
    }

    private void toSuggest() {
        toFragment(new FeedbackFragment(), true);
    }

    private void toAssess() {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appchina.com/app/com.mylyAndroid/"));
        startActivity(it);
    }

    private void toChangePwd() {
        toFragment(ChangePwdFragment.newInstance(), true);
    }

    private void toRemindSet() {
        toFragment(RemindSetFragment.newInstance(), true);
    }

    /**
     * Opens the member-service page in a web fragment; sample-data mode and a logged-in session
     * read different config keys, so each mode gets its own address from ParamsConfig.
     */
    private void toServer() {
        String url;
        if (ParamsConfig.IS_TEST_DATA) {
            url = ParamsConfig.getConfig(getApplicationContext(), "thp_vip_hyfw_nologin");
        } else {
            url = ParamsConfig.getConfig(getApplicationContext(), "thp_vip_hyfw_login");
        }
        WebFragment web = WebFragment.newInstance("会员服务", url);
        web.setSliding(true);
        toFragment(web, true);
    }

    private void toStatement() {
        TextFragment frag = TextFragment.newInstance();
        String statement =  ParamsConfig.getConfig(getApplicationContext(), "statement");
        // Falls back to the built-in disclaimer text whenever the config value is null or empty.
        if (TextUtils.isEmpty(statement)) {
            statement = "1、掌控高血压所有信息、服务仅供参考，不作为诊断、用药的根据。\n2、掌控高血压不会向任何人泄露及出售您的个人信息，除非事先得到您的允许。\n3、用户名和昵称的注册和使用应符合网络道德，遵守中华人民共和国相关法律法规。\n4、注册成功后，会员需保护好自己的账号和密码，因会员本人泄露而造成的任何损失由会员本人负责。\n5、公司保留对本声明作出定时修改的权利，若有修改，将及时通知用户。";
        }
        frag.setContent("免责声明", statement);
        toFragment(frag, true);
        // Records an analytics event whose name tells whether the disclaimer was opened in visitor
        // (sample data) mode or logged-in mode.
        if (ParamsConfig.IS_TEST_DATA) {
            MobclickAgent.onEvent(getActivity(), "100-isVisitor");
        } else {
            MobclickAgent.onEvent(getActivity(), "100-isLogin");
        }
    }

    private void toUpdate() {
        // Manual check: clearing the flag makes showUpdateAppDialog show a toast when no newer
        // version exists, and a progress dialog covers the wait until onSuccess or onFailure
        // cancels it.
        isCheckUpdate = false;
        showProDialog("正在检查版本，请稍等...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MORE_UPDATE_APP);
        // Sends the UMENG_CHANNEL metadata value as loadFrom; request code 1 is the value
        // onSuccess switches on.
        http.setPostValueForKey("loadFrom", Util.getMetaData(getApplicationContext(), "UMENG_CHANNEL", null));
        http.setOnHttpListener(1, this);
        http.startAsynchronous();
    }

    public void setUnLoginString(String text) {
        btnUnLogin.setText(text);
    }

    public void checkUpdate() {
        try {
            // Silent check: setting the flag keeps an up-to-date result quiet, and no progress
            // dialog is shown. Any exception thrown while building or starting the request is
            // printed rather than propagated.
            isCheckUpdate = true;
            PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MORE_UPDATE_APP);
            http.setPostValueForKey("loadFrom", Util.getMetaData(getApplicationContext(), "UMENG_CHANNEL", null));
            http.setOnHttpListener(1, this);
            http.startAsynchronous();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_update:
                toUpdate();
                break;
            case R.id.btn_more:
                toMore();
                break;
            // Asks MainActivity to close the left menu, leaving the current content in place.
            case R.id.btn_privano:
                ((MainActivity) getActivity()).closeLeft();
                break;

            case R.id.btn_assess:
                toAssess();
                break;

            case R.id.btn_home:
                // When the index screen is already showing, toggling the menu is enough; otherwise
                // MainActivity's existing index fragment is put back.
                if (((MainActivity) getActivity()).isIndexFragment()) {
                    ((MainActivity) getActivity()).toggle();
                } else {
                    toFragment(((MainActivity) getActivity()).getIndexFragment(), false);
                }
                break;
            case R.id.btn_server:
                toServer();
                break;
            case R.id.btn_tool:
                toTool();
                break;
            case R.id.btn_book:
                toFragment(BookIndexRootFragment.newInstance(), true, false);
                break;
            case R.id.btn_remind:
                toRemindSet();
                break;
            case R.id.btn_change_pwd:
                toChangePwd();
                break;
            case R.id.btn_tel:
                toTel();
                break;
            case R.id.btn_suggest:
                toSuggest();
                break;
            case R.id.btn_statement:
                toStatement();
                break;
            case R.id.btn_about:
                toAbout();
                break;
            case R.id.btn_unregist:
                toUnLogin();
                break;
            default:
                break;
        }
    }

    private void toMore() {
        MoreFragment frag = MoreFragment.newInstance();
        toFragment(frag, true);
    }

    private void toTool() {
        ToolFragment frag = ToolFragment.newInstance();
        toFragment(frag, true);
    }

    private void toTel() {
        startActivity(new Intent(getActivity(), ChangeTelActivity.class));
    }

    private void toUnLogin() {
        // Clears both the sample-data flag and the auto-login flag before the login screen is
        // shown, so neither setting carries over into it.
        UserMrg.setTestData(getApplicationContext(), false);
        UserMrg.setAutoLogin(getApplicationContext(), false);
        toFragment(LoginFragment.newInstance(), false);
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        // The progress dialog is cancelled for every reply, including replies to the silent
        // checkUpdate, which never showed one.
        cancelProDialog();
        switch (what) {
            case 1:
                try {
                    PrivanoPacket packet = PrivanoPacket.fromJsonString(data);
                    // Result code 0 means the body holds version data; any other code goes to the
                    // shared error handler, and parse failures are only printed.
                    if (packet.getResultCode() == 0) {
                        showUpdateAppDialog(packet);
                    } else {
                        PrivanoHttpErrorControl.parseError(getActivity(), packet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示程序升级对话框
     */
    private void showUpdateAppDialog(PrivanoPacket packet) throws Exception {
        JSONObject obj = packet.getJSONObject("body");
        // Missing fields read as 0 through optInt, so a body without versionNum never triggers an
        // update. Example: server 12 against installed 11 opens the dialog, while 11 against 11
        // falls to the else branch.
        int versionNum = obj.optInt("versionNum");
        int ver = Util.getAppVersionCode(getApplicationContext(), getApplicationContext().getPackageName());
        if (versionNum > ver) {
            final String info = obj.optString("info");
            final boolean isForce = obj.optInt("isForce") == 1; // 是否强制
            final String downloadUrl = obj.optString("downUrl");
            String strCancel;
            if (isForce) {
                strCancel = "退出";
            } else {
                strCancel = "取消";
            }
            // Shared by both buttons, which it tells apart by the view id passed as which. For a
            // forced update, OK starts the download and then closes the activity; the no button
            // always closes it.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case R.id.btn_ok:
                            showDownloadDialog(downloadUrl);
                            if (isForce) {
                                getActivity().finish();
                            }
                            break;
                        case R.id.btn_no:
                            getActivity().finish();
                            break;
                        default:
                            break;
                    }
                }
            };
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setMessage(info);
            // The negative button gets the listener only for forced updates, where pressing it
            // quits the activity; for an optional update it gets no listener.
            builder.setNegativeButton(strCancel, isForce ? listener : null);
            builder.setPositiveButton("更新", listener);

            Dialog dialog = builder.create();
            // Not cancelable, so back or an outside tap cannot dismiss the dialog; one of its
            // buttons must be pressed.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            // No newer version: only a manual check started from the menu reports it.
            if (!isCheckUpdate) {
                showToast("您当前使用的已经是最新版，没有发现更新版本");
            }
        }
    }

    /**
     * True when the latest check came from checkUpdate; showUpdateAppDialog reads it to stay quiet
     * on an up-to-date result.
     */
    private boolean isCheckUpdate;

    private void showDownloadDialog(String url) {
        if (!Util.SDCardExists()) {
            Toast.makeText(getApplicationContext(), "无SDCARD，无法下载！", Toast.LENGTH_SHORT).show();
        } else {
            // The saved file takes the text after the last slash, e.g. .../pkg/app.apk becomes
            // app.apk; a URL without a slash keeps its whole text, since lastIndexOf returns -1
            // and substring starts at 0.
            String strPkgName = url.substring(url.lastIndexOf("/") + 1);
            String filePath = Environment.getExternalStorageDirectory() + "/.tnb/app/" + strPkgName;
            // 删除文件
            File file = new File(filePath);
            // An earlier file at the same path is removed first so the new download does not meet
            // a leftover copy.
            if (file.exists() && file.isFile()) {
                file.delete();
            }


            // 开始下载文件
            KWDownloadFileParams kwDownloadFileParams = new KWDownloadFileParams(url, this.getString(R.string.app_name) + "升级包", filePath, getApplicationContext(), 10010);
            KWAppDownloadListener kwAppDownloadListener = new KWAppDownloadListener(getApplicationContext());
            KWDownLoadFileTask task = new KWDownLoadFileTask(getApplicationContext(), kwAppDownloadListener);
            // The download runs as an asynchronous task titled with the app name plus an
            // upgrade-package suffix, written to filePath; the toast below appears at once, before
            // the download has progressed.
            task.execute(kwDownloadFileParams);

            Toast.makeText(getApplicationContext(), "正在准备下载，请稍候！", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onFailure(int what, int errorCode) {
        // Network failures also cancel the progress dialog and pass the code to the shared error
        // handler, for manual and silent checks alike.
        cancelProDialog();
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
    }

}
