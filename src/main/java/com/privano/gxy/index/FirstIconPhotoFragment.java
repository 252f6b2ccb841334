/*
 * Lets a member pick a profile photo from the camera or the gallery, crops it to a square, uploads
 * it, and then saves it together with the member's goal. A tap on the photo opens a chooser.
 * Camera and gallery results go to the system crop activity, whose bitmap is shrunk, shown and
 * sent as Base64 to the image upload endpoint. The URL that comes back is kept in mImgHeadUrl and
 * later posted to the member goal endpoint, along with the goal when isLauncher is true. All
 * network replies arrive through onSuccess and onFailure, told apart by the request codes 2, 3 and
 * 4.
 */
package com.privano.gxy.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.privano.gxy.BaseFragment;
import com.privano.gxy.FragmentMrg;
import com.privano.gxy.R;
import com.privano.gxy.activity.MainActivity;
import com.privano.gxy.http.PrivanoHttp;
import com.privano.gxy.http.PrivanoHttpErrorControl;
import com.privano.gxy.http.PrivanoPacket;
import com.privano.gxy.http.OnHttpListener;
import com.privano.gxy.model.MemberInfo;
import com.privano.gxy.view.SingleInputItemWindow;
import com.privano.gxy.widget.RoundedImageView;
import com.privano.tool.ParamsConfig;
import com.privano.tool.UrlMrg;
import com.privano.tool.UserMrg;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;

import org.chenai.util.Base64Coder;
import org.chenai.util.BitmapUtil;
import org.chenai.util.Util;

@SuppressLint("ValidFragment")
public class FirstIconPhotoFragment extends BaseFragment implements View.OnClickListener, OnHttpListener {
    /**
     * Shows the chosen photo, and is switched to an oval once an image has been picked.
     */
    private RoundedImageView ivPhoto;
    /**
     * Holds the 150x150 thumbnail of the cropped photo. It is non-null once a photo has been
     * picked, whether or not its upload succeeded.
     */
    private Bitmap mImage;
    private String imgPath;
    /**
     * Holds the URL returned by the upload. It stays null until parseSubmitImg succeeds, and it is
     * posted as photo even while null, as happens after a skip.
     */
    private String mImgHeadUrl;

    private MemberInfo mInfo;
    private Button btnOK;
    /**
     * True selects the first-run flow: the skip button is shown, the longer prompt is used, and
     * the final request also posts the goal and then opens the index screen.
     */
    private boolean isLauncher;


    public FirstIconPhotoFragment() {
    }

    /**
     * newInstance also keeps the arguments in a Bundle, from which onCreateView reads them again
     * when the system recreates the fragment through the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public FirstIconPhotoFragment(MemberInfo mInfo, boolean isLauncher) {
        this.mInfo = mInfo;
        this.isLauncher = isLauncher;
    }

    /**
     * The keys "mInfo" and "isLuancher" must match the ones read in onCreateView. If the boolean
     * key differs, getBoolean falls back to false and the launcher flow is lost.
     */
    public static FirstIconPhotoFragment newInstance(MemberInfo mInfo, boolean isLauncher) {
        FirstIconPhotoFragment fragment = new FirstIconPhotoFragment(mInfo, isLauncher);
        Bundle args = new Bundle();
        args.putSerializable("mInfo", mInfo);
        args.putBoolean("isLuancher", isLauncher);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null, so the fragment has to be created through newInstance.
        mInfo = (MemberInfo) getArguments().getSerializable("mInfo");
        isLauncher = getArguments().getBoolean("isLuancher");
        ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        getTitleBar().setVisibility(View.VISIBLE);
        mRoot = inflater.inflate(R.layout.fragment_first_photo, container, false);
        setTitle("设置头像");
        init();
        return mRoot;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void init() {
        ivPhoto = (RoundedImageView) findViewById(R.id.icon_photo);
        btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(this);


        TextView tvTitle = (TextView) findViewById(R.id.tv_mine);
        // The relative code chooses between wording aimed at a relative, which repeats
        // getRelativeChinese, and first-person wording. A null mInfo also gets the first-person
        // text.
        if (isLauncher) {
            tvTitle.setText(mInfo != null && !"CBYBRGX001".equals(mInfo.relative) ? "为你的" + mInfo.getRelativeChinese() + "拍一张相片\n帮你的" + mInfo.getRelativeChinese() + "记录计划实施前的样子\n你的" + mInfo.getRelativeChinese() + "将以照片的形式记录掌控高血压的历程" : "为自己拍一张相片\n记录计划实施前的样子\n你将以照片的形式记录掌控高血压的历程");
        } else {
            tvTitle.setText(mInfo != null && !"CBYBRGX001".equals(mInfo.relative) ? "为你的" + mInfo.getRelativeChinese() + "拍一张相片\n你的" + mInfo.getRelativeChinese() + "将以照片的形式记录掌控高血压的历程" : "为自己拍一张相片\n你将以照片的形式记录掌控高血压的历程");
        }
        // The skip button is only used in the launcher flow. Elsewhere it is hidden and gets no
        // listener.
        if (!isLauncher) {
            findViewById(R.id.btn_jump).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_jump).setOnClickListener(this);
        }
        // OK stays disabled until parseSubmitImg or onFailure enables it, so it cannot be pressed
        // before a picked photo's upload has been answered.
        btnOK.setEnabled(false);
        ivPhoto.setOnClickListener(this);

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_ok:
                // An image with no URL means the last upload failed, so OK retries the upload
                // instead of submitting. For example, after a network error the button reads 重试,
                // and a tap calls submitImage again.
                if (mImage != null && TextUtils.isEmpty(mImgHeadUrl)) {
                    submitImage(mImage);
                } else {
                    if (isLauncher) {
                        requestSubmitGoal();
                    } else {
                        requestSubmitPhoto();
                    }
                }

                break;
            // Skip submits at once with whatever mImgHeadUrl holds, which is null if no upload has
            // succeeded.
            case R.id.btn_jump:
                if (isLauncher) {
                    requestSubmitGoal();
                } else {
                    requestSubmitPhoto();
                }
                break;
            case R.id.icon_photo:
                toChangeHead();
                break;
        }
    }

    @Override
    public boolean onBackPress() {
        return false;
    }


    @Override
    public void onSuccess(int what, byte[] data, boolean fromCache) {
        cancelProDialog();
        try {
            switch (what) {
                case 2:
                    parseSubmitGoal(data);
                    break;
                case 3:
                    parseSubmitImg(data);
                    break;
                case 4:
                    parseSubmitPhoto(data);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int what, int errorCode) {
        // Only a failed upload (image held, no URL) re-enables OK as a retry. A failed final
        // request leaves the button as it was.
        cancelProDialog();
        PrivanoHttpErrorControl.parseError(getActivity(), errorCode);
        if (mImage != null && TextUtils.isEmpty(mImgHeadUrl)) {
            btnOK.setEnabled(true);
            btnOK.setText("重试");
        }
    }

    private void toCamera() {

        if (!Util.SDCardExists()) {
            showToast("存储卡不可用，暂无法完成拍照!");
            return;
        }
        // The camera writes its picture to this fixed path, which onActivityResult reads back for
        // request code 0. Each capture overwrites the previous one.
        File file = new File(ParamsConfig.IMG_CACHE_PATH + "/head.png");
        if (!file.exists()) {
            File dirPath = file.getParentFile();
            // Only the folder is created here, because it must exist before the camera can write
            // to EXTRA_OUTPUT.
            dirPath.mkdirs();
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(cameraIntent, 0);
    }

    private void toPhoto() {
        if (!Util.SDCardExists()) {
            showToast("存储卡不可用，暂无法从相册提取相片!");
            return;
        }
        // ACTION_PICK on external images returns the picked item's content URI in the result data.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(galleryIntent, 1);
    }

    private void toChangeHead() {
        // Indices 0 and 1 map to camera and gallery in the listener. Index 2 (cancel) matches no
        // case, so it does nothing.
        String[] items = {"手机拍照", "从相册上传", "取消"};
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored. Request codes: 0
        // is camera, 1 is gallery, 2 is crop.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // Because EXTRA_OUTPUT was set, the camera result carries no bitmap, so the
                // picture is read back from the same path toCamera used.
                File tempFile = new File(ParamsConfig.IMG_CACHE_PATH + "/head.png");
                startPhotoZoom(Uri.fromFile(tempFile));
            } else if (requestCode == 1) {

                startPhotoZoom(data.getData());
            } else if (requestCode == 2) { // 截取回来的照片
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Since return-data was set, the crop result carries the bitmap under the
                    // "data" extra, and no file is read.
                    Bitmap bitmap = extras.getParcelable("data");
                    onChangeHead(bitmap);
                }

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shrinks the cropped bitmap to a 150x150 thumbnail, shows it as an oval, and starts its
     * upload at once. A null bitmap is ignored.
     */
    private final void onChangeHead(Bitmap bitmap) {
        if (bitmap != null) {
            mImage = bitmap;
            mImage = BitmapUtil.extractThumbnail(bitmap, 150, 150, 1);

            ivPhoto.setOval(true);
            ivPhoto.setImageBitmap(mImage);
            submitImage(mImage);
        }

    }

    /**
     * 截取照片
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // return-data asks the crop activity to place the bitmap in the result extras, which the
        // request code 2 branch reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    /**
     * On success, the cached index data is cleared so that it reloads, this fragment is popped and
     * MainActivity refreshes its member list. On a server error code the fragment stays open.
     */
    private void parseSubmitPhoto(byte[] data) {
        try {
            PrivanoPacket jsonResponse = PrivanoPacket.fromJsonString(data);
            if (jsonResponse.getResultCode() == 0) {
                PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
                FragmentMrg.toBack(this);
                ((MainActivity) getActivity()).updateMemberList();
            } else {
                PrivanoHttpErrorControl.parseError(getActivity(), jsonResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.error);
        }
    }

    private void parseSubmitImg(byte[] data) {
        try {
            PrivanoPacket jsonResponse = PrivanoPacket.fromJsonString(data);
            if (jsonResponse.getResultCode() == 0) {
                // A missing body throws into the catch below. A missing url gives an empty string,
                // which onClick also treats as no URL, so the next OK tap retries the upload.
                mImgHeadUrl = jsonResponse.getJSONObject("body").optString("url");
                btnOK.setEnabled(true);
                btnOK.setText("完成");
            } else {
                // The button is re-enabled without changing its label. Since mImgHeadUrl is still
                // empty, a tap retries the upload.
                btnOK.setEnabled(true);
                PrivanoHttpErrorControl.parseError(getActivity(), jsonResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            btnOK.setEnabled(true);
            showToast(R.string.error);
        }
    }


    /**
     * Disables OK until the reply arrives. The bitmap bytes are sent Base64-encoded in fileStr,
     * and the reply comes back with code 3.
     */
    private void submitImage(Bitmap bitmap) {
        btnOK.setEnabled(false);
        showProDialog("请稍候...");
        byte[] bytes = BitmapUtil.Bitmap2Bytes(bitmap);
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.SUBMIT_IMG);
        http.setPostValueForKey("fileName", ".png");
        http.setPostValueForKey("fileStr", new String(Base64Coder.encode(bytes)));
        http.setOnHttpListener(3, this);
        http.startAsynchronous();
    }



    /*-------------FOR FIRST--------------------------------------*/

    private final void parseSubmitGoal(byte[] data) {
        try {
            // On success, the index cache is cleared and MainActivity switches to the index
            // screen. An error code leaves the user here to try again.
            PrivanoPacket jsonResponse = PrivanoPacket.fromJsonString(data);
            if (jsonResponse.getResultCode() == 0) {
                PrivanoHttp.clearCache(getApplicationContext(), UserMrg.getCacheKey(UrlMrg.INDEX));
                ((MainActivity) getActivity()).toIndexFragment();
            } else {
                PrivanoHttpErrorControl.parseError(getActivity(), jsonResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.error);
        }
    }

    /**
     * Posts the photo URL and the goal from mInfo. mInfo must be non-null here, or reading goal
     * throws.
     */
    private void requestSubmitGoal() {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MEMBER_SET_GOAL);
        http.setPostValueForKey("photo", mImgHeadUrl);
        http.setPostValueForKey("goal", mInfo.goal + "");
        http.setOnHttpListener(2, this);
        http.startAsynchronous();
    }

    /**
     * Uses the same endpoint as requestSubmitGoal but sends no goal field, and the reply comes
     * back with code 4.
     */
    private void requestSubmitPhoto() {
        showProDialog("请稍候...");
        PrivanoHttp http = new PrivanoHttp(getApplicationContext(), UrlMrg.MEMBER_SET_GOAL);
        http.setPostValueForKey("photo", mImgHeadUrl);
        http.setOnHttpListener(4, this);
        http.startAsynchronous();
    }
}
