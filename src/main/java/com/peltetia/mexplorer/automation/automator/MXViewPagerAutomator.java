/*
 * Records swipes on a ViewPager as a single pan action. record skips taps through skipAction. For
 * a MotionPan it reads the touch points collected by MXTouchListener and derives a direction from
 * the first and last point. It fills in the target data and passes it to the base record as "pan".
 */
package com.peltetia.mexplorer.automation.automator;

import android.support.v4.view.ViewPager;

import com.peltetia.mexplorer.automation.MXRecordParam;
import com.peltetia.mexplorer.automation.MXTouchListener;
import com.peltetia.mexplorer.automation.recordResult.MXRecordResultBase;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

import java.util.ArrayList;

public class MXViewPagerAutomator extends MXViewAutomator implements ViewPager.OnPageChangeListener{
	private static Class<?> componentClass=ViewPager.class;
	
	boolean _isScroll = false;

	static
	{
		MXLog.Log(MXLog.LogType.Automator, "Initializing ViewPagerAutomator");
	}
	
	@Override
	public MXRecordResultBase record(String method,MXRecordingData targetInfo,MXRecordParam param)
	{
		MXRecordResultBase result=null;
		// A tap returns null at once, and any method other than MotionPan also ends with null.
		if( skipAction(method) )
			return result;
		//Read points
		if(method.equals("MotionPan")){
			String action="";
			ArrayList<MXPoint> points = MXTouchListener.getPoints();
			// A null or empty point list records nothing; with a single point the start and end
			// are that same point.
			if(points!=null && points.size()>0){
				MXPoint startPt=points.get(0);
				int lastIndex=points.size()-1;
				MXPoint endPt=points.get(lastIndex);
				action=MXPoint.getActionDirectionFrom2Point(startPt, endPt);
				// Built from the pager itself when the caller gives no target data.
				if(targetInfo==null)
					targetInfo=MXRecordingData.parseFromView(getViewPager(), this.getComponentType());
				targetInfo.actionName="pan";
				targetInfo.actionAdditionInfo=action;
				
				result=super.record("pan", targetInfo, param);
			}
		}		

		return result;
	}
	
	@Override
	public boolean skipAction(String method){
		if(method.equalsIgnoreCase("tap")){
			return true;
		}
		else
			return false;
	}

	@Override
	public Class<?> getComponentClass()
	{
		return componentClass;
	}

	@Override
	public String getComponentType()
	{
		return "table";
	}

	
	private ViewPager getViewPager(){
		return (ViewPager) this.getComponent();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int selectedPage, float selectedOffset, int offsetPixels) {
		if( !_isScroll )
			_isScroll = true;
		// After each call the flag is true exactly when selectedOffset is non-zero: 0.4f leaves it
		// true, while 0.0f, a page at rest, clears it.
		if( selectedOffset == 0.0f && _isScroll) {
			_isScroll = false;
		}
	}
	@Override
	public void onPageSelected(int position) {}
	
}
