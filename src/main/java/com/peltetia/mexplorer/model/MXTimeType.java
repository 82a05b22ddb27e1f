/*
 * Plain data holder: an id, a name and an int colour, with no behaviour.
 */
package com.peltetia.mexplorer.model;

public class MXTimeType {

	public String timeTypeId;
	public String timeTypeName;
	public int timeTypeColor;

	public MXTimeType() {
	}
}
