package com.privano.gxy.widget;

/**
 * A callback that notifies clients when the scroll has been changed
 */
public interface OnScrollChangedListener {
	/**
	 * Called when the scroll position of a view changes.
	 * 
	 * @param scrollX
	 *            Scroll amount relative to content that is off-screen.
	 *            非0表示, 被内容填充(填充不足或者超出)
	 * @param scrollY
	 *            Scroll amount relative to content that is off-screen.
	 *            非0表示, 被内容填充(填充不足或者超出)
	 * @param oldX
	 *            Previous X value before the scroll has changed
	 * @param oldY
	 *            Previous Y value before the scroll has changed
	 */
	void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY);
}
