package com.privano.gxy;

public interface CanTitleSeleteable {

	public void onSelete(int index);
	
	
	public void onLoadMore();
	

}
