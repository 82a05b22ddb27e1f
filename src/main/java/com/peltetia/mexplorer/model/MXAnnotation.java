/*
 * Plain data holder for an annotation on a screen: its type, text, order, creation time, audio
 * link and the points that place it.
 */
package com.peltetia.mexplorer.model;

import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;

import java.util.ArrayList;
import java.util.Date;

public class MXAnnotation {

	public String id;
	public String screenId;
	/**
	 * Invalid until a subclass or parser sets a real type.
	 */
	public MXAnnotationType type = MXAnnotationType.Invalid;
	public String description;
	public String content;
	public int zIndex;
	public int orderNumber;
	/**
	 * Set when the object is constructed, not when it is saved.
	 */
	public Date createDate = new Date();
	public String audioFileURL;
	public MXPoint startPoint;
	public ArrayList<MXPoint> points = new ArrayList<MXPoint>();

	public MXAnnotation() {
	}
}
