/*
 * Declares an empty type with no fields or methods.
 */
package com.privano.gxy.model;

public class TendencyDataInfo {
}
