/*
 * Shows the active session's time-type timeline as a pie chart and lets the user switch the
 * current time type. onCreate sizes and configures the chart, draws it from the session's timeline
 * list and registers itself with the session's pie chart data so that later changes arrive through
 * updateChart, which posts its work to the UI thread. The timeline list is read by position: the
 * second-to-last entry is the current time type and supplies the label colour, and the last entry
 * holds the remainder up to 100. The chart and percent label are also kept in static fields, and
 * drawing and the text setters go through those. Tapping the percent label opens MXTimeTypeDialog
 * on the current time type, and onDestroy detaches the data callback.
 */
package com.peltetia.mexplorer.editor.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXBaseActivity;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPieChartTimeLine;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

public class MXPieChartActivity extends MXBaseActivity implements OnChartValueSelectedListener,MXPieChartInterface {

	private PieChart mChart;
	private MXSession _session;
	/**
	 * Static, so they point at the views of the most recently created instance; drawTimeTypeChart,
	 * setPercentText and setPercentTextColor use these rather than the instance fields.
	 */
	private static PieChart _currentPieChart;
	private static TextView _currentPercentText;
	private TextView _percentText;
	private RelativeLayout _mainView;
	private RelativeLayout _headerBar;
	private Button _closeBtn;
	private RelativeLayout _rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_activity_piechart);
		_session = MXDataManager.sharedInstance().getActiveSession();

		_rootView=(RelativeLayout)findViewById(R.id.rootView);
		_mainView=(RelativeLayout)findViewById(R.id.mainView);
		_headerBar=(RelativeLayout)findViewById(R.id.headerBar);
		_closeBtn=(Button)findViewById(R.id.closeButton);
		
		_percentText=(TextView) findViewById(R.id.percentText);
		// Must be set before drawInitChart runs below, because the percent setters write through
		// the static reference.
		_currentPercentText=_percentText;
		_percentText.setTextSize(20);
		
		mChart = (PieChart) findViewById(R.id.chart1);
		Display display = getWindowManager().getDefaultDisplay();
		ViewGroup.LayoutParams params= mChart.getLayoutParams();
		// Chart is two-thirds of the display in each direction, truncated to int; e.g. 1080x1920
		// gives 720x1280.
		params.width=(int)(display.getWidth()/1.5);
		params.height=(int)(display.getHeight()/1.5);
		mChart.setLayoutParams(params);
		// Assigned before drawInitChart so that drawTimeTypeChart has a chart to fill.
		_currentPieChart=mChart;
		mChart.setUsePercentValues(true);
		mChart.setDescription("");
		mChart.setExtraOffsets(25,25, 25, 25);
		mChart.setDragDecelerationFrictionCoef(0.95f);
		mChart.setDrawHoleEnabled(true);
		mChart.setHoleColor(Color.TRANSPARENT);
		mChart.setHoleRadius(30);
		mChart.setTransparentCircleRadius(30);
		mChart.setDrawCenterText(false);
		mChart.setRotationAngle(0);
		mChart.setRotationEnabled(false);
		mChart.setHighlightPerTapEnabled(true);
		mChart.setOnChartValueSelectedListener(this);
		mChart.setDrawSliceText(false);
		mChart.getLegend().setEnabled(false);
		mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
		drawInitChart();

		if (MXUtils.isTabletDevice()) {
			int backgroundHeaderBar=MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
			_headerBar.setBackgroundResource(backgroundHeaderBar);
			_headerBar.findViewById(R.id.firstLine).setVisibility(View.GONE);

			// On tablets, a touch outside the main view closes the activity
			_rootView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only touches outside the main view are consumed; touches inside return false
					// and reach the views beneath.
					boolean retValue = false;
					if (!MXUtils.isPointInsideView(event.getRawX(), event.getRawY(), _mainView)) {
						finish();
						retValue = true;
					}

					return retValue;
				}
			});
		}

		_closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				sendMessage(1);
			}
		});
		
		_percentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
		        MXTimeTypeDialog newFragment = new MXTimeTypeDialog();
		           if(newFragment!=null){
		        	   // Preselects the second-to-last timeline entry, so the timeline needs at
		        	   // least two entries here; the listener passed is this anonymous click
		        	   // listener, not the activity.
		        	   newFragment.setTimeType((_session.get_pieChartTimeLine().get(_session.get_pieChartTimeLine().size()-2)).getTimeTypeId());
		        	   newFragment.addOnClickListener(this);

		        	   // createTransaction clears the back stack and removes any earlier "dialog"
		        	   // fragment, so at most one copy is shown.
		        	   FragmentTransaction ft=createTransaction();
		        	   newFragment.show(ft, "dialog");
		           }
			}
		});
		
		_session.getPieChartData().registerDataChangeEvent(this);
	}
	public void cleanFragmentBackstack()
	{
		// Popping with a null name and the inclusive flag removes every back stack entry,
		// synchronously.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private FragmentTransaction createTransaction()
	{		
		cleanFragmentBackstack();
		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		Fragment prev = this.getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Puts the dialog on the back stack so that the back key removes it.
		ft.addToBackStack(null);
		return ft;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.pie, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.actionToggleValues: {
			break;
		}
		case R.id.actionToggleHole: {
			if (mChart.isDrawHoleEnabled())
				mChart.setDrawHoleEnabled(false);
			else
				mChart.setDrawHoleEnabled(true);
			mChart.invalidate();
			break;
		}
		case R.id.actionDrawCenter: {
			if (mChart.isDrawCenterTextEnabled())
				mChart.setDrawCenterText(false);
			else
				mChart.setDrawCenterText(true);
			mChart.invalidate();
			break;
		}
		case R.id.actionSave: {
			// The file name includes the current time in milliseconds, so repeated saves get
			// different names.
			mChart.saveToPath("title" + System.currentTimeMillis(), "");
			break;
		}
		case R.id.actionTogglePercent:
			mChart.setUsePercentValues(!mChart.isUsePercentValuesEnabled());
			mChart.invalidate();
			break;

		case R.id.animateX: {
			mChart.animateX(1400);
			break;
		}
		case R.id.animateY: {
			mChart.animateY(1400);
			break;
		}
		case R.id.animateXY: {

			mChart.animateXY(1400, 1400);
			break;
		}
		case R.id.actionToggleSpin: {
			// One full turn from the current angle over 1000 ms.
			mChart.spin(1000, mChart.getRotationAngle(),
					mChart.getRotationAngle() + 360,
					Easing.EasingOption.EaseInCubic);
			break;
		}
		}
		// Returns true for every item, including ids no case matches.
		return true;
	}

	@Override
	public void onDestroy() {
		// Passing null detaches this activity so the data object stops calling into it after
		// destruction.
		_session.getPieChartData().registerDataChangeEvent(null);
		super.onDestroy();
	}
	@Override
	public void updateChart(final float percentTimeTypes, final float percentTimeType, final int xIndex, final float sumTimeTypePercent)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				

				setPercentText(String.valueOf((int)percentTimeTypes)+ " %");
				int color=(_session.get_pieChartTimeLine().get(_session.get_pieChartTimeLine().size()-2)).getColor();
				setPercentTextColor(color);
				(_session.get_pieChartTimeLine().get(_session.get_pieChartTimeLine().size()-1)).getEntryData().setVal(100-sumTimeTypePercent); 
				(_session.get_pieChartTimeLine().get(xIndex)).getEntryData().setVal(percentTimeType);												
				drawTimeTypeChart();
			}
		});
	}
	public void drawInitChart()
	{

		// With an empty timeline, getTimeTypeProperties is called before the size is read again
		// for the index passed to updateChart; timeTypes.get(0) requires the project to have at
		// least one time type.
		if(_session.get_pieChartTimeLine().size()==0)
		{
			ArrayList<MXTimeType> timeTypes=MXDataManager.sharedInstance().timeTypeOfProject(MXConfigs.sharedInstance().getProject().projectId);
			_session.getPieChartData().getTimeTypeProperties();

			MXTimeType first = timeTypes.get(0);	
			setPercentText("0 %");
			int color=first.timeTypeColor;
			setPercentTextColor(color);	
			// Called on the UI thread, so runOnUiThread runs the update at once rather than
			// queuing it.
			updateChart(0, 0, _session.get_pieChartTimeLine().size()-2, 0);
		}
		else
		{
			drawTimeTypeChart();
		}
	}
	public void drawTimeTypeChart()
	{

		// Builds three parallel lists by timeline index, so slice i gets entry i's id as label,
		// its Entry as value and its colour.
		int count=_session.get_pieChartTimeLine().size();

		ArrayList<String> xVals = new ArrayList<String>();
		for(int i=0;i<count;i++)
			xVals.add((_session.get_pieChartTimeLine().get(i)).getTimeTypeId());

		ArrayList<Entry> yVals = new ArrayList<Entry>();
		for (int i = 0; i < count; i++)
		{
			yVals.add((_session.get_pieChartTimeLine().get(i)).getEntryData());		

		}

		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (int i = 0; i < count; i++)
		{
			colors.add((_session.get_pieChartTimeLine().get(i)).getColor());	
		}

		PieDataSet dataSet = new PieDataSet(yVals, "");
		dataSet.setSliceSpace(0f);
		dataSet.setSelectionShift(5f);
		dataSet.setColors(colors); 
		PieData data = new PieData(xVals, dataSet);
		// Slice values are not drawn; the percentage appears in the label instead.
		data.setDrawValues(false);
		_currentPieChart.setData(data);
		// Clears any highlight, since the old selection refers to the replaced data.
		_currentPieChart.highlightValues(null);
		_currentPieChart.invalidate();
	}
	
	   @Override
	    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
	        // Only logs the selection; it changes no state.
	        if (e == null)
	            return;
	        Log.i("VAL SELECTED",
	                "Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
	                        + ", DataSet index: " + dataSetIndex);
	    }

	    @Override
	    public void onNothingSelected() {
	        Log.i("PieChart", "nothing selected");
	    }

	@Override
	public void setPercentTextColor(int color) {
		_currentPercentText.setTextColor(color);	
	}
	@Override
	public void setPercentText(String percent) {
		_currentPercentText.setText(percent);			
	}
}
