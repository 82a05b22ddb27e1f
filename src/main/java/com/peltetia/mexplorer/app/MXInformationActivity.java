/*
 * Shows a read-only screen of grouped label/value rows: user credentials, the active session,
 * application, system, location and network details, in an expandable list with every group kept
 * open. prepareData builds a list of (group title, rows) pairs from MXConfigs, MXDataManager and
 * MXSystemInfoManager, and updateListView wraps it in a new InfoAdapter. The activity registers as
 * a system-info listener in onStart and unregisters in onStop. While it is registered, each change
 * notification rebuilds the whole list on the UI thread.
 */
package com.peltetia.mexplorer.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.manager.MXSystemInfoManager;
import com.peltetia.mexplorer.model.MXApplicationInformation;
import com.peltetia.mexplorer.model.MXLocationInformation;
import com.peltetia.mexplorer.model.MXNetworkInformation;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXSystemInformation;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

public class MXInformationActivity extends MXBaseActivity implements MXSystemInfoManager.MXSystemInfoChangeListener{

	private RelativeLayout _rootView = null;
	private RelativeLayout _mainView = null;
	private RelativeLayout _headerBar = null;
	private ExpandableListView _listView = null;
	private Button _closeBtn = null;
	/**
	 * Each outer pair is one group: its title and its rows, where each row is (label, value).
	 * prepareData replaces the whole list on every refresh rather than editing it.
	 */
	private ArrayList<Pair<String, ArrayList<Pair<String, String>>>> _listData;
	private MXSession _session;
	private InfoAdapter _adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_info_activity_layout);
		
		_rootView = (RelativeLayout) findViewById(R.id.rootView);
        _mainView = (RelativeLayout) findViewById(R.id.mainView);
        _headerBar = (RelativeLayout) findViewById(R.id.headerBar);
        _listView = (ExpandableListView) findViewById(R.id.listView);
		_closeBtn = (Button) findViewById(R.id.closeButton);

		// With both indicators removed, no expand/collapse arrows are drawn, which suits groups
		// that are always open.
		_listView.setChildIndicator(null);
		_listView.setGroupIndicator(null);
		// Returning true consumes the click, so a tap on a header cannot collapse a group that
		// updateListView expanded.
		_listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
				return true;
			}
		});
		
		// Child taps are consumed as well, so the rows are display-only.
		_listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				return true;
			}
		});
		
		_closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The activity finishes first, then sendMessage(11) is called. The code is passed
				// through as-is.
				finish();
				sendMessage(11);
			}
		});

		// On tablets the header takes a rounded-corner shape from the theme and its first divider
		// is hidden. A touch whose raw screen position falls outside _mainView closes the screen.
		// The touch is consumed only in that case, so touches inside reach their views normally.
		if(MXUtils.isTabletDevice()){
			int shapeTitle = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
			_headerBar.setBackgroundResource(shapeTitle);
			View firstLine = _headerBar.findViewById(R.id.firstLine);
			firstLine.setVisibility(View.GONE);
			_rootView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					boolean consume = false;
					if(MXUtils.isPointInsideView(motionEvent.getRawX(),
							motionEvent.getRawY(),
							_mainView) == false){
						finish();
						consume = true;
					}
					return consume;
				}
			});
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
		// The listener is added before update(), so any change reported as a result of that
		// refresh can reach onSystemInfoChange. The list is then built at once from whatever the
		// manager currently holds.
		MXSystemInfoManager.sharedInstance().addSystemInfoListener(this);
		MXSystemInfoManager.sharedInstance().update();
		updateListView();
    }

    @Override
    protected void onStop() {
		// Unregistering here matches the registration in onStart, so callbacks stop rebuilding
		// views while the screen is not visible.
		MXSystemInfoManager.sharedInstance().removeSystemInfoListener(this);
        super.onStop();
    }
	
	@Override
	public void onSystemInfoChange() {
		// The callback may arrive on another thread. The rebuild is posted to the UI thread
		// because views may only be changed there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateListView();
			}
		});
	}
	
	/**
	 * Every call fetches the active session again, rebuilds the data and sets a brand-new adapter.
	 * A new adapter loses the expanded state, so every group is expanded again. For example, with
	 * credentials, no session and app plus system info present, the count is 3 and groups 0, 1 and
	 * 2 are expanded.
	 */
	private void updateListView(){
		_session = MXDataManager.sharedInstance().getActiveSession();
		prepareData();
		_adapter = new InfoAdapter(this, _listData);
		_listView.setAdapter(_adapter);
		int count = _adapter.getGroupCount();
		for(int position = 0; position < count; position++){
			_listView.expandGroup(position);
		}		
	}
	
	/**
	 * Groups are appended in a fixed order: user, session, application, system, location, network.
	 * Each group is added only when its source is available, so positions shift. For example, with
	 * no credentials and no session, APPLICATION INFORMATION becomes group 0.
	 */
	void prepareData(){
		_listData = new ArrayList<Pair<String, ArrayList<Pair<String, String>>>>();
		
		if(MXConfigs.sharedInstance().hasCredentials()){
			ArrayList<Pair<String, String>> userInfoData = new ArrayList<Pair<String, String>>();
			userInfoData.add(new Pair<String, String>("qTest Host", MXConfigs.sharedInstance().getqTestHost()));
			userInfoData.add(new Pair<String, String>("UserName",   MXConfigs.sharedInstance().getqTestUsername()));
			userInfoData.add(new Pair<String, String>("Tester Name",MXConfigs.sharedInstance().getqTestUsername()));
			_listData.add(new Pair<String, ArrayList<Pair<String, String>>>("USER INFORMATION",
					userInfoData));
		}
		
		if(_session != null) {
			ArrayList<Pair<String, String>> sessionInfoData = new ArrayList<Pair<String, String>>();
			// The project name is read from MXConfigs, not from the session object.
			sessionInfoData.add(new Pair<String, String>("Project Name", MXConfigs.sharedInstance().getProject().name));
			sessionInfoData.add(new Pair<String, String>("Title",_session.title));
			// The row holds the number of captured screens, converted to text.
			sessionInfoData.add(new Pair<String, String>("Captured Screens",String.valueOf(_session.screens.size())));
			_listData.add(new Pair<String, ArrayList<Pair<String, String>>>("SESSION INFORMATION",
					sessionInfoData));
		}
		
		MXApplicationInformation appInfo = MXSystemInfoManager.sharedInstance().getAppInfo();
		if(appInfo != null) {
			ArrayList<Pair<String, String>> appInfoData = new ArrayList<Pair<String, String>>();
			appInfoData.add(new Pair<String, String>("App Name",appInfo.name));
			appInfoData.add(new Pair<String, String>("App Version",appInfo.version));
			appInfoData.add(new Pair<String, String>("App Bundle",appInfo.packageName));
			_listData.add(new Pair<String, ArrayList<Pair<String, String>>>("APPLICATION INFORMATION",
					appInfoData));
		}
		
		// This list is created even when sysInfo is null, but it is added as a group only inside
		// the null check.
		ArrayList<Pair<String, String>> sysInfoData = new ArrayList<Pair<String, String>>();
		
		MXSystemInformation sysInfo = MXSystemInfoManager.sharedInstance().getSysInfo();
		if(sysInfo != null) {
			sysInfoData.add(new Pair<String, String>("Platform",sysInfo.platform));
			sysInfoData.add(new Pair<String, String>("Model",sysInfo.model));
			sysInfoData.add(new Pair<String, String>("OS",sysInfo.osVersion));
			sysInfoData.add(new Pair<String, String>("CPU",sysInfo.cpu));
			sysInfoData.add(new Pair<String, String>("Resolution",sysInfo.resolution));
			sysInfoData.add(new Pair<String, String>("CPU Frequency",sysInfo.cpuFrequency));
			sysInfoData.add(new Pair<String, String>("Total RAM",sysInfo.totalRAM));
			sysInfoData.add(new Pair<String, String>("Available RAM",sysInfo.availableRAM));
			sysInfoData.add(new Pair<String, String>("Total disk",sysInfo.totalDiskSpace));
			sysInfoData.add(new Pair<String, String>("Free disk",sysInfo.freeDiskSpace));
			_listData.add(new Pair<String, ArrayList<Pair<String, String>>>("SYSTEM INFORMATION",
					sysInfoData));
		}
		
		MXLocationInformation locInfo = MXSystemInfoManager.sharedInstance().getLocationInfo();
		if(locInfo != null) {
			ArrayList<Pair<String, String>> locInfoData = new ArrayList<Pair<String, String>>();
			locInfoData.add(new Pair<String, String>("Latitude",locInfo.latitude));
			locInfoData.add(new Pair<String, String>("Longitude",locInfo.longitude));
			locInfoData.add(new Pair<String, String>("Location Address",locInfo.address()));
			_listData.add(new Pair<String, ArrayList<Pair<String, String>>>("LOCATION INFORMATION",
					locInfoData));
		}
		
		MXNetworkInformation netInfo = MXSystemInfoManager.sharedInstance().getNetInfo();
		
		if(netInfo != null) {
			ArrayList<Pair<String, String>> netInfoData = new ArrayList<Pair<String, String>>();
			
			// TextUtils.isEmpty treats both null and an empty SSID as no Wi-Fi. In that case the
			// group shows carrier rows instead of the Wi-Fi rows.
			if(!TextUtils.isEmpty(netInfo.ssid)){
				netInfoData.add(new Pair<String, String>("SSID",netInfo.ssid));
				netInfoData.add(new Pair<String, String>("BSSID",netInfo.bssid));
				netInfoData.add(new Pair<String, String>("IP Address",netInfo.ipAddress));
				netInfoData.add(new Pair<String, String>("MAC Address",netInfo.macAddress));
			}else {
				netInfoData.add(new Pair<String, String>("Carrier Name",netInfo.carrierName));
				netInfoData.add(new Pair<String, String>("Carrier Country Code", netInfo.carrierCountryCode));
				netInfoData.add(new Pair<String, String>("Carrier Network Code", netInfo.carrierNetworkCode));
			}
			_listData.add(new Pair<String, ArrayList<Pair<String, String>>>("NETWORK INFORMATION",
					netInfoData));
			
		}
	}
	
	/**
	 * Adapts the two-level (title, rows) list to ExpandableListView. It keeps a reference to the
	 * list it is given, and the activity replaces that list on refresh by creating a new adapter.
	 */
	public static class InfoAdapter extends BaseExpandableListAdapter {
		Context _context;
		ArrayList<Pair<String, ArrayList<Pair<String, String>>>> _data;

		public InfoAdapter(Context context, ArrayList<Pair<String, ArrayList<Pair<String, String>>>> data) {
			this._context = context;
			this._data = data;
		}

		@Override
		public int getGroupCount() {
			return _data.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Pair<String, ArrayList<Pair<String, String>>> group = getGroup(groupPosition);
			ArrayList<Pair<String, String>> groupData = group.second;
			return groupData.size();
		}

		@Override
		public Pair<String, ArrayList<Pair<String, String>>> getGroup(int groupPosition) {
			return _data.get(groupPosition);
		}

		@Override
		public Pair<String, String> getChild(int groupPosition, int childPosition) {
			Pair<String, ArrayList<Pair<String, String>>> group = getGroup(groupPosition);
			ArrayList<Pair<String, String>> groupData = group.second;
			return groupData.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(_context).inflate(R.layout.mx_info_group_view_layout, null);
			}

			TextView groupName = (TextView) view.findViewById(R.id.groupName);
			Pair<String, ArrayList<Pair<String, String>>> group = getGroup(groupPosition);
			groupName.setText(group.first);
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View view,
								 ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(_context).inflate(R.layout.mx_info_child_view_layout, null);
			}

			TextView name = (TextView) view.findViewById(R.id.infoName);
			TextView value = (TextView) view.findViewById(R.id.infoValue);

			Pair<String, String> data = getChild(groupPosition, childPosition);
			name.setText(data.first);
			value.setText(data.second);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}
}
