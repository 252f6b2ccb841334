package com.privano.gxy.tendency;

/**
 * 
 * 类描述：定义了改变 PagerAdapter 索引时的方法
 */
public interface IndexPageable {

	/**
	 * Implementors move their PagerAdapter to this index.
	 */
	public void setCurrentIndex(int index);

}
