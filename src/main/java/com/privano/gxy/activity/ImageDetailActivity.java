/*
 * Shows a swipeable, zoomable gallery of images whose URLs arrive in the launching Intent, opened
 * at a given position. startActivity packs the URL list under "obj" and the position under
 * "index", and init reads them back and attaches the adapter. onCreate then configures the shared
 * static MainActivity.IMG_LOADER with placeholders, a size cap and a displayer. The adapter asks
 * that loader for each page, and the displayer hides the single progress view when a load
 * completes or fails.
 */
package com.privano.gxy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.privano.gxy.R;
import com.privano.ui.touchview.TouchGallery;
import com.privano.ui.touchview.TouchImageView;

import java.util.ArrayList;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

import org.chenai.util.Util;

/**
 * 网络图片展示
 * 
 */
public class ImageDetailActivity extends Activity {

	//集合  里面放的  图片全路径
	private ArrayList<String> mPicInfos = new ArrayList<String>();
	private TouchGallery gallery;
	private View mPro;
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_img_detail);
		init();
		
		
		// IMG_LOADER is a static shared with other screens, so these settings stay in force after
		// this activity closes.
		MainActivity.IMG_LOADER.configLoadfailImage(R.drawable.img_loading);
		MainActivity.IMG_LOADER.configLoadingImage(R.drawable.img_loading);
		// Bitmaps are capped at twice the screen size, e.g. a 1920-pixel-high screen allows up to
		// 3840 pixels of height.
		MainActivity.IMG_LOADER.configBitmapMaxHeight(Util
				.getScreenHeight(getApplicationContext()) * 2);
		MainActivity.IMG_LOADER.configBitmapMaxWidth(Util
				.getScreenWidth(getApplicationContext()) * 2);
		// mPro is one view for the whole gallery, so the first page to finish or fail hides it for
		// all pages.
		MainActivity.IMG_LOADER.configDisplayer(new Displayer() {

			@Override
			public void loadFailDisplay(ImageView imageView, Bitmap bitmap) {
				System.out.println(String.format("图片 高：%d ，，宽 %d",
						bitmap.getWidth(), bitmap.getHeight()));

				mPro.setVisibility(View.GONE);
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void loadCompletedisplay(ImageView imageView, Bitmap bitmap,
					BitmapDisplayConfig config) {
				imageView.setImageBitmap(bitmap);
				mPro.setVisibility(View.GONE);
			}
		});
	}

	private void init() {
		mPro = findViewById(R.id.pro);
		// The activity must be started with extras, as startActivity does; the list is read back
		// with an unchecked cast.
		mPicInfos = (ArrayList<String>) getIntent().getExtras().getSerializable("obj");
		// Falls back to the first image when no position was passed.
		index = getIntent().getExtras().getInt("index", 0);
		gallery = (TouchGallery) findViewById(R.id.gallery);
		gallery.setAdapter(new GalleryAdapter(this));
		gallery.setSelection(index);
		gallery.setGravity(Gravity.CENTER);
	}

	/**
	 * Supplies one page per URL; getView builds a new TouchImageView on each call with zoom capped
	 * at 2x and lets the loader fill it.
	 */
	class GalleryAdapter extends BaseAdapter {

		private Context context;

		public GalleryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mPicInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			TouchImageView img = new TouchImageView(context
					.getApplicationContext());
			img.setMaxZoom(2f);
			MainActivity.IMG_LOADER.display(img, mPicInfos.get(position));
			return img;
		}

	};

	public final static void startActivity(Context cxt,ArrayList<String> urls,int index) {		
		Intent it = new Intent(cxt, ImageDetailActivity.class);
		// NEW_TASK lets callers start this from a non-Activity context such as the application.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		it.putExtra("obj", urls);
		it.putExtra("index", index);
		cxt.startActivity(it);
	}
}
