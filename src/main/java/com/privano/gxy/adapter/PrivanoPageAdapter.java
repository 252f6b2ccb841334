/*
 * Base PagerAdapter whose subclasses only build page views. It adds each new page to the container
 * and keeps it by position through a soft reference. getCacheView can return that page while it is
 * still reachable, and returns null once the entry is missing or the view has been collected.
 */
package com.privano.gxy.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class PrivanoPageAdapter extends PagerAdapter {

	private HashMap<Integer, SoftReference<View>> map = new HashMap<Integer, SoftReference<View>>();

	public PrivanoPageAdapter() {
	}

	public abstract View getView(int position);

	public final boolean isViewFromObject(View view, Object object) {
		// The page key returned by instantiateItem is the view itself, so a page matches only its
		// own view.
		return object.equals(view);
	}

	public final void destroyItem(ViewGroup container, int position,
			Object object) {
		// The view is removed only while its reference is still live; the map entry itself is
		// kept.
		if (map.containsKey(position) && map.get(position).get() != null) {
			container.removeView(map.get(position).get());
		}

	}

	public final Object instantiateItem(ViewGroup container, int position) {
		final View view = getView(position);
		SoftReference<View> soft = new SoftReference<View>(view);
		// Instantiating a position again replaces that position's earlier entry.
		map.put(position, soft);
		container.addView(soft.get());
		return soft.get();
	}

	public View getCacheView(int position) {
		if (map.containsKey(position) && map.get(position).get() != null) {
			return map.get(position).get();
		} else {
			return null;
		}

	}

}
