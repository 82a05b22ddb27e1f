/*
 * Builds the settings screen: a list of setting rows parsed from a JSON string resource, plus
 * close and logout buttons. When the user settings have no cached project list, the window blocks
 * touches and shows a spinner while two requests run in turn. First the projects are fetched, then
 * the permissions for all their ids, and only projects the user may both view and edit are kept.
 * The result is stored in the user settings. The anonymous project listener and the activity's own
 * network callbacks share _projectList and always touch it on the UI thread.
 */
package com.peltetia.mexplorer.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXGeneralSettings;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.connection.MXGetProjectPermissionConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectsConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXDialog;
import com.peltetia.mexplorer.view.MXListViewDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for three things: the logout confirmation dialog, the "more" buttons in the
 * rows, and the permission request started after the projects arrive.
 */
public class MXSettingsActivity extends MXBaseActivity implements MXDialog.MXDialogListener,
View.OnClickListener,MXNetworkActionListener{
	
	private RelativeLayout _rootView = null;
	private RelativeLayout _mainView = null;
	private RelativeLayout _headerBar = null;
	
	protected ListView _listView = null;
	SettingAdapter _adapter = null;
	private Button _logoutBtn;
	private Button _closeBtn;
	ProgressBar _indicator;
	
	/**
	 * Stays null until the first project fetch succeeds; the permission callback then narrows it
	 * to the allowed projects.
	 */
	ArrayList<MXProject> _projectList = null;
	TextView _txtUserName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_setting_layout);

		_rootView = (RelativeLayout)  findViewById(R.id.rootView);
		_mainView = (RelativeLayout)  findViewById(R.id.mainView);
		_headerBar = (RelativeLayout) findViewById(R.id.headerBar);
		_txtUserName = (TextView)_headerBar.findViewById(R.id.userName);
		_txtUserName.setText(MXConfigs.sharedInstance().getqTestUsername());
		
		_listView = (ListView) findViewById(R.id.listView);
		_logoutBtn = (Button) findViewById(R.id.logoutButton);
		_closeBtn = (Button) findViewById(R.id.closeButton);
		_indicator = (ProgressBar)findViewById( R.id.indicator);
		_adapter = new SettingAdapter(this, getString(R.string.str_setting_items));
		_listView.setAdapter(_adapter);
		
		_closeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MXSettingsActivity.this.finish();
			}
			
		});
		
		// Logout is offered only when credentials are stored and no active session exists; either
		// condition alone hides the button.
		if(!MXConfigs.sharedInstance().hasCredentials() || MXDataManager.sharedInstance().getActiveSession() != null)
		{
			_logoutBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			_logoutBtn.setVisibility(View.VISIBLE);
		}
		
		_logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		
		// On tablets the screen floats as a panel, and a touch outside _mainView closes it.
		// Returning true consumes that touch; false lets the touch reach the views inside.
		if(MXUtils.isTabletDevice()) {
			int headerBarBackground = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
			_headerBar.setBackgroundResource(headerBarBackground);
			_headerBar.findViewById(R.id.firstLine).setVisibility(View.GONE);
			_rootView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        boolean ret = false;
			        if (!MXUtils.isPointInsideView(event.getRawX(), event.getRawY(), _mainView)) {
			        	finish();
			            ret = true;
			        }
			        return ret;
			    }
			});
		}
		
		MXGeneralSettings generalSetting = MXConfigs.sharedInstance().getUserSettings();
		// Fetches only when no list is cached. FLAG_NOT_TOUCHABLE blocks all input to the window
		// until a success or failure callback clears it.
		if(generalSetting.getUserProjectList()==null){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			_indicator.setVisibility(View.VISIBLE);
			_indicator.setIndeterminate(true);
			getProjectByLoginUser();
		}
	}
	
	@Override
	public void onResume()
	{
		sendMessage(0);
		super.onResume();
		// Rebinds the rows so the always-on status text, read from the settings on every bind,
		// reflects changes made on the sub-screen.
		_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop()
	{
		sendMessage(1);
		super.onStop();
	}
	
	void showLogoutDialog()
	{
		// The dark style is the default; the light style is used only when the configured theme is
		// light. Both dialog buttons come back to onDialogLeftButtonClick and
		// onDialogRightButtonClick.
		int curTheme = R.style.MXTheme_Dark;
		if(MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight)
			curTheme = R.style.MXTheme_Light;
		
		MXAlertDialog alert = new MXAlertDialog(this,curTheme);
		alert.setMXListener(this);
		alert.setMessage(getResources().getString(R.string.str_msg_logout));
		alert.showDialog();
	}

	/* 
	 * Click listener of more button in listView
	 * */
	public void onClick(View view) {
		Intent intentAlwaysOn;
		if(view != null){
			// The tag is the setting item's id, set in getView. Id 1 opens the always-on project
			// screen and id 3 opens the information screen; any other id does nothing.
			switch ((Integer)view.getTag()) {
			case 1:
				intentAlwaysOn = new Intent(getApplicationContext(), MXSettingAlwaysOnProjectActivity.class);
	            intentAlwaysOn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intentAlwaysOn);
				break;
				
      		case 3:			
      			Intent intentAbout = new Intent(getApplicationContext(), MXInformationActivity.class);
      			intentAbout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      			startActivity(intentAbout);
      			break;					
			}
		}
	}

	@Override
	public void onDialogCancel() {

	}
	
	@Override
	public void onDialogDismiss() {
		
	}

	

	@Override
	public void onDialogLeftButtonClick(MXDialog dialog, View v) {
		// The left button only closes the dialog, so the logout is dropped.
		dialog.dismissDialog();
	}

	@Override
	public void onDialogRightButtonClick(MXDialog dialog, View v) {
		// The right button confirms the logout: the button is hidden, the dialog closed and the
		// screen finished.
		sendMessage(9);
		_logoutBtn.setVisibility(View.GONE);
		dialog.dismissDialog();
		finish();
	}

	@Override
	public void onItemClickListView(MXListViewDialog dialog,
			AdapterView<?> parent, View view, int position, long id) {

	}
	
	/**
	 * First step of the fetch; its success starts the permission request, whose result reaches
	 * this activity's own onNetworkTaskSucceeded.
	 */
	private void getProjectByLoginUser(){
		MXGetProjectsConnection _getProjectsTask;
		MXNetworkActionListener projectRget = new MXNetworkActionListener() {
			
			@Override
			public void onNetworkTaskSucceeded(MXNetworkConnection task, final Object object) {
				
				@SuppressWarnings("unchecked")
				final ArrayList<MXProject> projects = (ArrayList<MXProject>)object;
				
				MXSettingsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Reuses the existing list on a repeat fetch, so the permission step sees
						// only the latest projects.
						if(_projectList == null) 
							_projectList = new  ArrayList<MXProject>();
						else 
							_projectList.clear();
						
						_projectList.addAll(projects);
						
						// Joins the ids with commas and no trailing comma, e.g. ids 10, 12 and 15
						// give "10,12,15"; an empty list gives an empty string.
						StringBuilder projectIds = new StringBuilder();
						final int size = _projectList.size();
						for(int i=0;i<size;i++){
							MXProject project =_projectList.get(i);
							projectIds.append(project.projectId);
							if(i<size-1)
								projectIds.append(",");
						}
						
						MXGetProjectPermissionConnection permisionRget = new MXGetProjectPermissionConnection(projectIds.toString());
						permisionRget.addTaskListener(MXSettingsActivity.this);
						permisionRget.execute();					
					}
				});	
			}
			
			@Override
			public void onNetworkTaskFailed(MXNetworkConnection task, Object object) {
				// The failure object is treated as the message text. It is shown in an alert and
				// the window is unblocked, so no permission request follows.
				final String failMessage = (String)object;
				MXSettingsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MXAlertUtils.alertWithMessage(MXSettingsActivity.this, failMessage);
						_indicator.setVisibility(View.GONE);
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
						_indicator.setIndeterminate(false);
					}
				});
			}
		};
		
		_getProjectsTask = new MXGetProjectsConnection(projectRget);
		_getProjectsTask.execute();
	}
	
	@Override
	public void onNetworkTaskSucceeded(MXNetworkConnection task, Object object) {
		// The permission reply; the body is expected to be a JSON object holding a "permission"
		// array.
		final MXNetworkResponse response = (MXNetworkResponse)object;
		

		MXSettingsActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				ArrayList<MXProject> availProject = new ArrayList<MXProject>();
				
				// For each project the whole body is parsed and every permission entry is scanned.
				// Ids are matched ignoring case. A project with no matching entry, or whose parse
				// throws, is left out of the result.
				for(MXProject p : _projectList)
				{
					JSONArray jsonObjects = null;
					try {
						JSONObject jsonObj = new JSONObject(response.resultBody);
						jsonObjects = jsonObj.getJSONArray("permission");
						
						int len = jsonObjects.length();
						
						for(int i=0;i<len;i++)
						{
							JSONObject pPermission = jsonObjects.getJSONObject(i);
							
							if(p.projectId.compareToIgnoreCase(pPermission.getString("project_id")) == 0)
							{
								// Each matching entry needs a "session" object with boolean
								// can_view and can_edit; a missing key throws and the project is
								// skipped.
								JSONObject session = pPermission.getJSONObject("session");
								
								boolean canView = session.getBoolean( "can_view");
								boolean canEdit = session.getBoolean( "can_edit");
								
								// only projects the user can both view and edit are kept
								if(canView && canEdit){
									availProject.add(p);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The filtered list replaces the fetched one and is saved into the user settings.
				// Even an empty list is non-null, so later openings skip the fetch in onCreate.
				_projectList.clear();
				_projectList.addAll(availProject);
				
				MXGeneralSettings generalSetting = MXConfigs.sharedInstance().getUserSettings();
				generalSetting.setUserProjectList(availProject);
				_indicator.setVisibility(View.INVISIBLE);
				_indicator.setIndeterminate(false);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				_adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onNetworkTaskFailed(MXNetworkConnection task, Object object) {
		// A failed permission request only hides the spinner and unblocks the window. No alert is
		// shown, and _projectList keeps the unfiltered projects.
		_indicator.setVisibility(View.INVISIBLE);
		_indicator.setIndeterminate(false);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	
	/**
	 * Turns the JSON array of setting items into list rows. The row layout depends on each item's
	 * showToggle flag.
	 */
	public class SettingAdapter extends BaseAdapter {
	   	Context _context;
	   	ArrayList<MXSettingItem> _items;
		public SettingAdapter(Context context, String jsonSettingItems) {
			_context = context;
			_items = new ArrayList<MXSettingItem>();
			prepareItems(jsonSettingItems);		
		}
		
		/**
		 * Each element needs id, string, showToggle and showStatus. On a JSON error the items
		 * parsed before the failure remain and false is returned.
		 */
		private boolean prepareItems(String jsonSettingItems){
			try {
				JSONArray jsonItems = new JSONArray(jsonSettingItems);
			    final int len = jsonItems.length();
			    for(int i =0; i<len ; i++){
			    	 JSONObject settingItem = jsonItems.getJSONObject(i);
			    	 MXSettingItem _settingItem = null;
			    	 
			    	 _settingItem = new MXSettingItem( settingItem.getInt("id"), settingItem.getString("string"), settingItem.getBoolean("showToggle"), settingItem.getBoolean("showStatus"));
			    	 _items.add(_settingItem);
			    }
			    return true;
		   } catch (JSONException e) {
			   e.printStackTrace();
			   return false;
		   }
		}
	   
	   @Override
	   public int getCount() {
		   return _items.size();
	   }

	   @Override
	   public Object getItem(int position) {
		  return _items.get(position);
	   }
	   
	   /**
	    * The row id is the setting item's id, and 0 when the entry is null.
	    */
	   public long getItemId(int position) {
		   MXSettingItem _st = _items.get(position);
		   if(_st != null){
			   return _st.getId(); 
		   }
		   return 0;
	   }
	   
	   /**
	    * Each row is a view type of its own, so a row view that the list recycles only ever comes
	    * back to its own row, with its layout, label and tag. A list needs at least one type.
	    */
	   @Override
	   public int getViewTypeCount() {
		   return Math.max(1, _items.size());
	   }

	   @Override
	   public int getItemViewType(int position) {
		   return position;
	   }

	   @SuppressLint("InflateParams")
	   @Override
	   public View getView(int pos, View v, ViewGroup parent) {
		   // A row view is built only when none is passed in. Because each position has its own
		   // view type, a reused view already holds that row's layout, label and tag, so only the
		   // icon and status are set again on every bind.
		   final MXSettingItem _item = _items.get(pos);
		   MXGeneralSettings gSetting = MXConfigs.sharedInstance().getUserSettings();
		   if (v == null) { 
			   // The toggle starts from the saved shake setting. Each change is written back and
			   // saved under the current username.
			   if(_item.isShowToggleButton()){
				   LayoutInflater inflater = LayoutInflater.from(_context);
				   v = inflater.inflate(R.layout.mx_setting_item_toggle, null);
				   ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.toggleButton);
				   if(gSetting != null)
					   toggleButton.setChecked(gSetting.isToggleShakeEnable());
				   toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            	MXGeneralSettings gSetting = MXConfigs.sharedInstance().getUserSettings();
							if(gSetting != null){
								gSetting.setToggleShake(isChecked);
								gSetting.saveSettings(MXConfigs.sharedInstance().getqTestUsername());
							}
			            }
			        });
			   }else{
				 
				  
				   LayoutInflater inflater = LayoutInflater.from(_context);
				   v = inflater.inflate(R.layout.mx_setting_item_layout, null);
				   
				   // The "more" button carries the item's id as its tag and sends clicks to the
				   // activity's onClick.
				   LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.groupLayout);
				   Button moreButton = (Button) linearLayout.findViewById(R.id.moreBtn);
				   if(moreButton != null){
						moreButton.setOnClickListener(MXSettingsActivity.this);
						moreButton.setTag(_item.getId());
				   }
			   }

			   if(v != null){
			   		TextView tv = (TextView)v.findViewById(R.id.settingName);
			   		tv.setText(_item.getLabel());
			   }
		   }
		   
		   ImageView img = (ImageView)v.findViewById(R.id.img);
		   int imgId = R.drawable.dark_btn_action;
		   // Picks the icon by item id: 1 is always-on, 2 is shake and 3 is info, and other ids
		   // keep the default action icon. Only item 1 shows ON or OFF from the auto-start
		   // setting, and only when its showStatus flag is set.
		   switch(_item.getId())
		   {
		   case 1: imgId = (R.drawable.dark_always_on_hl); 
		   		   if(_item.isShowStatus()){
		   			   TextView tv = (TextView)v.findViewById(R.id.settingState);
		   			   if(tv != null){
		   				tv.setText((gSetting.isAutoStartEnable())? R.string.str_ON : R.string.str_OFF);
		   			   }
		   		   }
		   		   break;
		   case 2: imgId = R.drawable.dark_shake_hl;
		   	       break;		   
		   case 3: imgId = R.drawable.dark_btn_info_hl; 
		   		   break;
		   }
		   
		   img.setImageDrawable(_context.getResources().getDrawable(imgId));
		    
		   return v;
	   }
   }
}
