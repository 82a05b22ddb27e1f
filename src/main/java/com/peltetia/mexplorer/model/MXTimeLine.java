package com.peltetia.mexplorer.model;

import java.util.ArrayList;

/** Upload-side summary: the session's time type slices without the trailing remainder slice. */
public class MXTimeLine {

	public String projectId;
	public ArrayList<MXPieChartTimeLine> timeLines;

	public static MXTimeLine timeLineWithSession(String projectId, MXSession session) {
		MXTimeLine timeLine = new MXTimeLine();
		timeLine.projectId = projectId;
		timeLine.timeLines = new ArrayList<MXPieChartTimeLine>(session.get_pieChartTimeLine());
		if (!timeLine.timeLines.isEmpty()) {
			timeLine.timeLines.remove(timeLine.timeLines.size() - 1);
		}
		return timeLine;
	}
}
