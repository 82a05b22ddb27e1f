/*
 * Adds only the adapter base; the list view itself keeps ExpandableListView's behaviour and offers
 * just the constructor used for inflation from XML.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose adapters supply children through getRealChildView and
 * getRealChildrenCount.
 */
public class MXAnimatedExpandableListView extends ExpandableListView {

	public MXAnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		public abstract View getRealChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		/**
		 * Declared final so that subclasses cannot override the framework methods and bypass the
		 * forwarding; they must implement getRealChildView and getRealChildrenCount instead.
		 */
		@Override
		public final View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
