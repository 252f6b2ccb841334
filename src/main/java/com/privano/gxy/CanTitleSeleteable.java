/*
 * Callback for selecting a title entry by index and for loading more.
 */
package com.privano.gxy;

public interface CanTitleSeleteable {

	public void onSelect(int index);
	
	
	public void onLoadMore();
	

}
