/*
 * Shows a non-cancelable dialog listing choices parsed from a JSON string resource and forwards
 * taps to the inherited listener. onCreateView inflates the layout, builds an ArrayAdapter from
 * prepareItems and registers this object as the item click listener. Because of this, the
 * positions reported to the listener match the indexes in the JSON array.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.peltetia.mexplorer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MXListViewDialog extends MXDialog implements OnItemClickListener {

	private ListView _listView;

	/** ------------constructors------------- */
	public MXListViewDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
	}

	public MXListViewDialog(Context context, int theme, int textAlign) {
		super(context, theme);
		setCancelable(false);
	}

	/** ----------end-constructors----------- */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = null;
		// Any failure during inflation or setup is printed and swallowed, so the method may return
		// null or a view without items.
		try {
			v = inflater.inflate(R.layout.mx_select_action_edit, container,
					false);
			_mainView = (RelativeLayout) v.findViewById(R.id.mainView);
			_rootView = (RelativeLayout) v.findViewById(R.id.rootView);
			_listView = (ListView) v.findViewById(R.id.listAction);
			_rootView.setOnTouchListener(this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context,
					R.layout.list_item_custom, prepareItems(_context
							.getResources().getString(R.string.str_select_items)
							));
			_listView.setAdapter(adapter);
			_listView.setOnItemClickListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return v;
	}

	/** Reads the "string" value of each object in the JSON array. */
	private ArrayList<String> prepareItems(String jsonSettingItems) {
		ArrayList<String> actions = new ArrayList<String>();
		try {
			JSONArray json = new JSONArray(jsonSettingItems);
			int len = json.length();
			for (int i = 0; i < len; i++) {
				// For example, [{"string":"Edit"},{"string":"Delete"}] yields Edit at position 0
				// and Delete at 1. An element without a "string" key stops parsing, and the items
				// read before it are still returned; text that is not a JSON array gives an empty
				// list.
				actions.add(json.getJSONObject(i).getString("string"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return actions;
	}

	/* ------------------onClick delegate---------------- */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position and id come straight from the ListView, and without a listener a tap does
		// nothing.
		if (_listener != null) {
			_listener.onItemClickListView(this, parent, view, position, id);
		}
	}
	/* --------------end-onClick delegate---------------- */
}
