package com.peltetia.mexplorer.model;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.github.mikephil.charting.data.Entry;
import com.peltetia.mexplorer.editor.view.MXPieChartInterface;
import com.peltetia.mexplorer.manager.MXDataManager;

import java.util.ArrayList;

/**
 * A session's time tracking. The last slice is always the remaining planned time and the one
 * before it the current time type; entry values are percentages of the planned duration.
 */
public class MXPieChartData {

	private static final int REMAINDER_COLOR = Color.LTGRAY;

	private MXSession _session;
	private ArrayList<MXPieChartTimeLine> _timeLines = new ArrayList<MXPieChartTimeLine>();
	private MXPieChartInterface _listener;
	private Handler _mainHandler = new Handler(Looper.getMainLooper());

	public MXPieChartData(MXSession session) {
		_session = session;
	}

	public void registerDataChangeEvent(MXPieChartInterface listener) {
		_listener = listener;
	}

	public ArrayList<MXPieChartTimeLine> getTimeLines() {
		return _timeLines;
	}

	/** Seeds the project's first time type as current, plus the remainder, when still empty. */
	public synchronized ArrayList<MXPieChartTimeLine> getTimeTypeProperties() {
		if (_timeLines.isEmpty()) {
			ArrayList<MXTimeType> types = MXDataManager.sharedInstance().timeTypeOfProject(_session.projectId);
			if (!types.isEmpty()) {
				MXTimeType first = types.get(0);
				_timeLines.add(new MXPieChartTimeLine(first.timeTypeId, first.timeTypeColor, new Entry(0, 0)));
				_timeLines.add(new MXPieChartTimeLine("", REMAINDER_COLOR, new Entry(100, 1)));
				_session.timeLine = MXTimeLine.timeLineWithSession(_session.projectId, _session);
			}
		}
		return _timeLines;
	}

	/** Adds a new current slice just before the remainder, which moves to the end. */
	public synchronized void addTimeTypeSelected(String timeTypeId, int index, int color, int value) {
		int position = Math.min(index, _timeLines.size() - 1);
		MXPieChartTimeLine remainder = _timeLines.remove(position);
		_timeLines.add(new MXPieChartTimeLine(timeTypeId, color, new Entry(value, position)));
		_timeLines.add(new MXPieChartTimeLine(remainder.getTimeTypeId(), remainder.getColor(),
				new Entry(remainder.getEntryData().getVal(), position + 1)));
	}

	/** Called each recording second: the current slice gets the time not spent in earlier slices. */
	public synchronized void onClockTick() {
		int count = _timeLines.size();
		if (count < 2) {
			return;
		}
		int sum = 0;
		for (int i = 0; i < count - 2; i++) {
			sum += _timeLines.get(i).getTimeLineDuration();
		}
		MXPieChartTimeLine current = _timeLines.get(count - 2);
		current.setTimeLineDuration(_session.duration - sum);
		final MXPieChartInterface listener = _listener;
		if (listener == null || _session.plannedDuration <= 0) {
			return;
		}
		final float total = 100f * _session.duration / _session.plannedDuration;
		final float currentPercent = 100f * current.getTimeLineDuration() / _session.plannedDuration;
		final int xIndex = count - 2;
		_mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.updateChart(total, currentPercent, xIndex, Math.min(100f, total));
			}
		});
	}
}
