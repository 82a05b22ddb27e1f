/*
 * Lets the user turn auto-start on or off and pick which project it uses, saving each change at
 * once through MXGeneralSettings.saveSettings under the current username. The project group is
 * shown only while auto-start is enabled. Tapping the project name shows or hides a wheel of the
 * user's projects. Moving the wheel updates the stored project and the label. On creation the
 * wheel is positioned on the stored project. If that project is not in the list, the first project
 * is selected and saved.
 */
package com.peltetia.mexplorer.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelChangedListener;
import com.peltetia.mexplorer.libs.wheel.MXWheelView;
import com.peltetia.mexplorer.libs.wheel.adapters.MXAbstractWheelTextAdapter;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXGeneralSettings;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

public class MXSettingAlwaysOnProjectActivity extends MXBaseActivity implements AdapterView.OnItemSelectedListener, MXOnWheelChangedListener{
	
	private RelativeLayout _rootView = null;
    private RelativeLayout _mainView = null;
    private RelativeLayout _headerBar = null;
    private RelativeLayout _alwayson = null;
    private RelativeLayout _projectGroup = null;
    private RelativeLayout _wheelGroup = null;
    private TextView       _projectName = null;
	// ListView
	protected ListView _listView = null;
	// Button
	private Button _closeBtn;

	/**
	 * _gSetting is the user settings object from MXConfigs. _projects is its project list, which
	 * the wheel adapter also reads.
	 */
	MXGeneralSettings _gSetting = null;
	ArrayList<MXProject> _projects = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_setting_always_on_project_layout);
		 
		_rootView = (RelativeLayout) findViewById(R.id.rootView);
        _mainView = (RelativeLayout) findViewById(R.id.mainView);
        _headerBar = (RelativeLayout) findViewById(R.id.headerBar);
        _alwayson = (RelativeLayout) _rootView.findViewById(R.id.alwayson);
        _projectGroup = (RelativeLayout) _rootView.findViewById(R.id.projectGroup);
        _wheelGroup = (RelativeLayout)_rootView.findViewById(R.id.whellGroup);
        // The wheel starts hidden. The project-name click listener below toggles it.
        _wheelGroup.setVisibility(View.GONE);
		_closeBtn = (Button) this.findViewById(R.id.closeButton);
		_gSetting = MXConfigs.sharedInstance().getUserSettings();
		_projects = MXConfigs.sharedInstance().getUserSettings().getUserProjectList();
		_projectName = (TextView) _projectGroup.findViewById(R.id.projectName);
        _projectName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean exposed = _wheelGroup.getVisibility() == View.VISIBLE;
				_wheelGroup.setVisibility(exposed ? View.GONE : View.VISIBLE);
			}
		});
		// The wheel is looked up by its tag rather than by an id.
		MXWheelView projectWheel = (MXWheelView)_rootView.findViewWithTag("wheelView");
		projectWheel.setShadowColor(0,0,0);
		SelectedProjectAdapter projectAdapter = new SelectedProjectAdapter(this);
		projectWheel.setViewAdapter(projectAdapter);
		projectWheel.addChangingListener(this);
		// Search for the stored project id. For example, with three projects where the second
		// matches, the loop breaks with index 1 and the wheel shows item 1. If none match, index
		// ends at 3, equal to numProject, and the fallback runs. With an empty or null list,
		// nothing is selected and the label keeps its layout text.
		if(_projects != null){
			int index = 0;
			int numProject = _projects.size();
			if(numProject > 0){	
				for(; index < numProject; index ++) {
					MXProject p = _projects.get(index);
                    if(p.projectId.compareTo(_gSetting.getProjectId()) == 0){
						_projectName.setText(p.name);
						projectWheel.setCurrentItem(index);
						break;
					}
				}		
				// Stored project not found: fall back to the first project
				if(index == numProject){
					MXProject p = _projects.get(0);
					_projectName.setText(p.name);
					projectWheel.setCurrentItem(0);
					_gSetting.setProjectInfo(p.projectId, p.name);
					_gSetting.saveSettings(MXConfigs.sharedInstance().getqTestUsername());
				}				
			}
		}

		final ToggleButton toggle = (ToggleButton) _alwayson.findViewById(R.id.toggleButton);
		// The initial state is set before the listener is attached, so setting it does not trigger
		// a save.
		toggle.setChecked(_gSetting.isAutoStartEnable());
		toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_gSetting.setAutoStartState(isChecked);
				_gSetting.saveSettings(MXConfigs.sharedInstance().getqTestUsername());
				// Visibility is recomputed from the stored flag after saving.
				_projectGroup.setVisibility(_gSetting.isAutoStartEnable() ? View.VISIBLE : View.GONE);
			}
		});
		// This is needed for the first display, because the change listener runs only on later
		// toggles.
		_projectGroup.setVisibility(_gSetting.isAutoStartEnable() ? View.VISIBLE : View.GONE);
		
		_closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	finish();
            }
        });

		// This tablet block behaves the same as on the information screen: rounded header, hidden
		// first divider, and closing when a touch falls outside _mainView.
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
	
	/**
	 * Reads _projects on each call. A null list gives an empty wheel, and each item's text is
	 * MXProject.toString().
	 */
	class SelectedProjectAdapter extends MXAbstractWheelTextAdapter {
		
		protected SelectedProjectAdapter(Context context) {
			super(context);
		}

		@Override
		protected CharSequence getItemText(int index) {
			return _projects != null ? _projects.get(index).toString() : "";
		}

		@Override
		public int getItemsCount() {
			return _projects != null ? _projects.size() : 0;
		}
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The position indexes the settings' project list. The chosen project is stored and saved,
		// the same as a wheel change but without updating the label.
		MXProject p = _gSetting.getUserProjectList().get(pos);
		if(p != null){
			_gSetting.setProjectInfo(p.projectId, p.name);
			_gSetting.saveSettings(MXConfigs.sharedInstance().getqTestUsername());
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onChanged(MXWheelView wheel, int oldValue, int newValue) {
		// newValue is the wheel's new index into _projects. The chosen project is saved and shown
		// in the label, and the wheel stays visible.
		MXProject p = _projects.get(newValue);
		if(p != null){
			_gSetting.setProjectInfo(p.projectId, p.name);
			_gSetting.saveSettings(MXConfigs.sharedInstance().getqTestUsername());			
			_projectName.setText(p.name);
		}		
	}
}
