package com.peltetia.mexplorer.editor.view;

/** Receives time tracking changes from MXPieChartData, on the UI thread. */
public interface MXPieChartInterface {

	void updateChart(float percentTimeTypes, float percentTimeType, int xIndex, float sumTimeTypePercent);

	void setPercentTextColor(int color);

	void setPercentText(String percent);
}
