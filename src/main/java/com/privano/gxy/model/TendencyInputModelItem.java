/*
 * A plain serializable description of one input value with no checks of its own, so nothing keeps
 * the ranges ordered or defValue inside them.
 */
package com.privano.gxy.model;

import java.io.Serializable;

/**
 * One value of a measurement model (TendencyInputModel): its name, the code it is posted under,
 * its unit, the normal range (minValue-maxValue) and the range the picker offers (limitMin-limitMax).
 */
public class TendencyInputModelItem implements Serializable {
	/**
	 * Fixed so the serialized form stays compatible when the class is rebuilt.
	 */
	private static final long serialVersionUID = 1L;
	public String name;
	public String code;
	public String strUnit;
	/** 正常范围 */
	public float minValue, maxValue;
	/** 可选范围 */
	public int limitMin, limitMax;
	public float defValue;
	/** 已填写的值 */
	public String realValue;

	/**
	 * Leaves the numbers at 0 and the texts null for callers that fill the fields later.
	 */
	public TendencyInputModelItem() {
	}

	public TendencyInputModelItem(String name, String code, String strUnit, float minValue, float maxValue,
			int limitMin, int limitMax, float defValue) {
		this.name = name;
		this.code = code;
		this.strUnit = strUnit;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.limitMin = limitMin;
		this.limitMax = limitMax;
		this.defValue = defValue;
	}
}
