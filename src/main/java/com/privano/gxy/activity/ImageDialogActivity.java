/*
 * Shows one image, whose URL comes from the "pic" extra, as the entire content of a title-less
 * activity and closes on the first touch. showImg starts it. onCreate caps the shared loader's
 * bitmaps at twice the screen size, then has it load the image into a new ImageView.
 */
package com.privano.gxy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.chenai.util.Util;

public class ImageDialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String picUrl=getIntent().getStringExtra("pic");
		ImageView image=new ImageView(this);		
		MainActivity.IMG_LOADER.configBitmapMaxHeight(Util
				.getScreenHeight(getApplicationContext()) * 2);
		MainActivity.IMG_LOADER.configBitmapMaxWidth(Util
				.getScreenWidth(getApplicationContext()) * 2);
		MainActivity.IMG_LOADER.display(image, picUrl);
		image.setLayoutParams(new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		setContentView(image);
	}

	public final static void showImg(Context cxt,String picUrl) {		
		// Unlike ImageDetailActivity.startActivity, no FLAG_ACTIVITY_NEW_TASK is set, so cxt
		// should be an Activity.
		Intent it = new Intent(cxt, ImageDialogActivity.class);
		it.putExtra("pic", picUrl);
		cxt.startActivity(it);
		
		
	}

	
	
	  //点击即关闭
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        
        // Finishing on ACTION_DOWN closes on the first finger contact; the event is still passed
        // to super.
        case MotionEvent.ACTION_DOWN:
            finish();
            break;
        }
        return super.onTouchEvent(event);
    }
}
