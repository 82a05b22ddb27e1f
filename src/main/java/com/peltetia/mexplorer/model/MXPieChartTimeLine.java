package com.peltetia.mexplorer.model;

import com.github.mikephil.charting.data.Entry;

/** One pie slice: a time type, its colour, its chart entry (percent of planned time) and seconds spent. */
public class MXPieChartTimeLine {

	private String _timeTypeId;
	private int _color;
	private Entry _entry;
	private int _timeLineDuration;

	public MXPieChartTimeLine(String timeTypeId, int color, Entry entry) {
		_timeTypeId = timeTypeId;
		_color = color;
		_entry = entry;
	}

	public String getTimeTypeId() {
		return _timeTypeId;
	}

	public int getColor() {
		return _color;
	}

	public Entry getEntryData() {
		return _entry;
	}

	public int getTimeLineDuration() {
		return _timeLineDuration;
	}

	public void setTimeLineDuration(int duration) {
		_timeLineDuration = duration;
	}
}
