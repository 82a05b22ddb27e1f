/*
 * Shows and edits the capture profiles in three tabs. Each tab loads one stored profile from
 * MXConfigs into _profile and lists its settings as rows of an expandable list. onClick saves the
 * current profile, then refreshListData loads the chosen one, and createData turns it into
 * ProfileProperty rows that PropertyAdapter draws as toggles or as a seconds value. Toggling a row
 * writes the flag into _profile and saves it, while tapping the seconds row shows a wheel of 0 to
 * 60 whose changes update _profile and the row's text at once and are saved when scrolling stops.
 * The selected tab's name is stored so that the next view reopens it.
 */
package com.peltetia.mexplorer.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelChangedListener;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelScrollListener;
import com.peltetia.mexplorer.libs.wheel.MXWheelView;
import com.peltetia.mexplorer.libs.wheel.adapters.MXAbstractWheelTextAdapter;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXProfile.MXProfileType;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.view.MXAnimatedExpandableListView;
import com.peltetia.mexplorer.view.MXTabButtonView;

import java.util.ArrayList;
import java.util.List;

public class MXProfilesFragment extends MXBaseFragment implements ExpandableListView.OnChildClickListener, 
ExpandableListView.OnGroupClickListener, MXOnWheelChangedListener, MXOnWheelScrollListener, View.OnClickListener {
    /**
     * One list row: position holds which setting the row edits (one of the *_INDEX constants), not
     * its place in the list, and hasWheel chooses between a wheel-edited value and a toggle.
     */
    static class ProfileProperty {
        int position;
        String title;
        int value;
        boolean hasWheel;
        
        public ProfileProperty(int pos, String name, int value, boolean hasWheel) {
            this.position = pos;
            this.title = name;
            this.value = value;
            this.hasWheel = hasWheel;
        }
        
        /**
         * Flags are kept as ints: true becomes 1 and false 0, which getGroupView reads back as
         * value > 0.
         */
        public ProfileProperty(int pos, String name, boolean value, boolean hasWheel) {
            this.position = pos;
            this.title = name;
            this.value = (value ? 1 : 0);
            this.hasWheel = hasWheel;
        }
    }
    /**
     * Setting ids stored in ProfileProperty.position; getGroupView and onCheckedChanged branch on
     * them.
     */
    private static final int CAPTURE_USER_ACTION_INDEX = 0;
    private static final int UPDATE_SCREEN_ON_STOP_INDEX = 1;
    private static final int CAPTURE_TIME_INTERVAL_INDEX = 2;
    
    ArrayList<ProfileProperty> _data;
    MXAnimatedExpandableListView _listView;
    RelativeLayout _mainContent;
    RelativeLayout _frame1;
    RelativeLayout _frame2;
    PropertyAdapter _adapter;
    ArrayList<String> _wheelData;
    MXWheelView _wheelView;
    /**
     * Value views of the wheel rows now bound; onChanged rewrites each of them, and getGroupView
     * adds and removes views as rows are bound.
     */
    List<TextView> _listenerWheelChange;
    MXProfile _profile;
    
    private MXTabButtonView _tabAutoBtn;
    private MXTabButtonView _tabManualBtn;
    private MXTabButtonView _tabGameBtn;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives _profile a value before the first tab click, which calls saveSelectedProfile
        // before it loads a stored profile.
        _profile = new MXProfile();
        // A new list view needs its own adapter; refreshListData makes it.
        _adapter = null;
        _rootView = inflater.inflate(R.layout.mx_profiles_fragment_layout, null);
        
        _tabAutoBtn = (MXTabButtonView) _rootView.findViewById(R.id.tabAuto);
        _tabManualBtn = (MXTabButtonView) _rootView.findViewById(R.id.tabManual);
        _tabGameBtn = (MXTabButtonView) _rootView.findViewById(R.id.tabGame);
        
        _tabAutoBtn.setTabText("Automatic");
        _tabAutoBtn.setTabIconResource(R.drawable.dark_mx_btn_auto);
        _tabManualBtn.setTabText("Manual");
        _tabManualBtn.setTabIconResource(R.drawable.dark_mx_btn_manual);
        _tabGameBtn.setTabText("Interval");
        _tabGameBtn.setTabIconResource(R.drawable.dark_mx_btn_game);
        
        _tabAutoBtn.setOnClickListener(this);
        _tabGameBtn.setOnClickListener(this);
        _tabManualBtn.setOnClickListener(this);
        
        _listView = (MXAnimatedExpandableListView) _rootView.findViewById(R.id.listView);
        _listView.setOnChildClickListener(this);
        _listView.setOnGroupClickListener(this);
        _listView.setChildIndicator(null);
        _listView.setGroupIndicator(null);
        
        _frame1 = (RelativeLayout) _rootView.findViewById(R.id.frame1);
        _frame2 = (RelativeLayout) _rootView.findViewById(R.id.frame2);
        _mainContent = (RelativeLayout) _rootView.findViewById(R.id.mainContent);
        
        _wheelView = (MXWheelView) _rootView.findViewById(R.id.wheelView);
        _wheelView.setShadowColor(0, 0, 0);
        // The wheel adapter reads _wheelData, so the list is filled before the adapter is set.
        createWheelData();
        _wheelView.setViewAdapter(new SelectedTimerAdapter(getActivity()));
        // The wheel starts hidden; onGroupClick on the wheel row shows it.
        _frame2.setVisibility(View.GONE);
        
        // Must exist before any row is bound or the wheel reports a change, since both use this
        // list.
        _listenerWheelChange = new ArrayList<>();
        _wheelView.addChangingListener(this);
        _wheelView.addScrollingListener(this);
        
        updateHeaderBarButton();
        // Reopens the last chosen tab by clicking it, which runs onClick and loads that profile's
        // rows. A name matching none of the three clicks no tab, so the list gets no adapter here.
        String saveProfileName = MXConfigs.sharedInstance().getSelectedProfileName();
        if(saveProfileName.equals("MX_PROFILE_REGULAR_NAME")) {
            _tabAutoBtn.performClick();
        }
        else if(saveProfileName.equals("MX_PROFILE_GAME_NAME")) {
            _tabGameBtn.performClick();
        }
        else if(saveProfileName.equals("MX_PROFILE_MANUAL_NAME")) {
            _tabManualBtn.performClick();
        }
        return _rootView;
    }
    
    void updateHeaderBarButton() {
        // The host must be MXCreateSessionActivity; any other host makes this cast throw
        // ClassCastException.
        MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();
        activity.showTitleBar();
        
        final int navBackResId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_nav_back);

        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setBackgroundResource(navBackResId);
        activity.getTitleTextView().setVisibility(View.VISIBLE);
        activity.getTitleTextView().setText("Profiles");
        activity.getRightButton().setVisibility(View.GONE);
    }
    
    private void createData() {
        // Refills the same list object in place, because the adapter reads _data directly and
        // refreshListData only notifies it after the first call.
        if(_data == null) {
            _data = new ArrayList<ProfileProperty>();
        }
        _data.clear();
        // A game profile gives one wheel row and a regular profile two toggle rows; any other
        // type, such as manual, leaves the list empty.
        if(_profile.getType() == MXProfileType.MXProfileTypeGame) {
            // The stored duration is in milliseconds; dividing by 1000 and casting drops the
            // remainder, so 15500 shows as 15 seconds.
            int seconds = (int) (_profile.getCaptureScreenDuration() / 1000);
            _data.add(new ProfileProperty(CAPTURE_TIME_INTERVAL_INDEX, "Capture time interval", seconds, true));
        }
        else if(_profile.getType() == MXProfileType.MXProfileTypeRegular){
            _data.add(new ProfileProperty(CAPTURE_USER_ACTION_INDEX, "Capture user actions", _profile.isCaptureUserAction(), false));
            _data.add(new ProfileProperty(UPDATE_SCREEN_ON_STOP_INDEX, "Update screen on stop", _profile.isUpdateScreenOnStop(), false));
        }
    }
    
    /**
     * Any type other than game or manual loads the regular profile. The adapter is made on the
     * first call for each view only. Later calls just notify, since createData refills the same
     * _data list.
     */
    public void refreshListData(MXProfileType type) {
        String name = "MX_PROFILE_REGULAR_NAME";
        if(type == MXProfileType.MXProfileTypeGame) {
            name = "MX_PROFILE_GAME_NAME";
        }
        else if(type == MXProfileType.MXProfileTypeManual) {
            name = "MX_PROFILE_MANUAL_NAME";
        }
        _profile = MXConfigs.sharedInstance().getProfile(name);
        createData();
        // Hides the wheel, which belongs to the row of the profile being left.
        _frame2.setVisibility(View.GONE);
        if(_adapter == null) {
            _adapter = new PropertyAdapter();
            _listView.setAdapter(_adapter);
        }
        else{
            _adapter.notifyDataSetChanged();
        }
    }
    
    private void createWheelData() {
        _wheelData = new ArrayList<String>();
        // Fills the strings 0 through 60, 61 items, so an item's index equals the seconds it
        // shows; onChanged and onGroupClick rely on that.
        for(int i =0; i<=60;i++) {
            _wheelData.add(String.valueOf(i));
        }
    }
    
    class SelectedTimerAdapter extends MXAbstractWheelTextAdapter {
        protected SelectedTimerAdapter(Context context) {
            super(context);
        }
        
        @Override
        protected CharSequence getItemText(int index) {
            return _wheelData.get(index);
        }
        
        @Override
        public int getItemsCount() {
            return _wheelData.size();
        }
    }
    
    @Override
    public void onChanged(MXWheelView wheel, int oldValue, int newValue) {
        // Reads the seconds from the wheel's text: index 15 gives 15, stored as 15000 ms, and
        // every registered row then reads "15 second(s)". The profile is held in memory here and
        // saved only when scrolling finishes.
        int val = Integer.parseInt(_wheelData.get(newValue));
        _profile.setCaptureScreenDuration(val * 1000);
        
        for(TextView tv: _listenerWheelChange) {
            tv.setText(String.valueOf(val) + " second(s)");
        }
    }
    
    @Override
    public void onScrollingStarted(MXWheelView wheel) {
        
    }
    
    @Override
    public void onScrollingFinished(MXWheelView wheel) {
        // Saves the value onChanged reached, once per scroll rather than on every step.
        saveSelectedProfile();
    }
    
    class PropertyAdapter extends MXAnimatedExpandableListView.AnimatedExpandableListAdapter implements CompoundButton.OnCheckedChangeListener {

        /**
         * Each setting is a group row with no children, since the child count below is zero.
         */
        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public int getGroupCount() {
            return _data.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return _data.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled row may be passed in, so every view below is reset for the new data.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.mx_profile_property_adapter_layout, null);
            }
            ProfileProperty data = (ProfileProperty) getGroup(groupPosition);
            final TextView name = (TextView) convertView.findViewById(R.id.propertyName);
            final TextView value = (TextView) convertView.findViewById(R.id.propertyValue);
            final ToggleButton btn = (ToggleButton) convertView.findViewById(R.id.toggleButton);
            name.setText(data.title);
            // Clears the listener before setChecked, so binding a recycled row does not fire
            // onCheckedChanged and save the profile with the old row's property.
            btn.setOnCheckedChangeListener(null);
            // A recycled value view may still be registered from its last binding. Removing it
            // first prevents duplicates and stops wheel changes from rewriting a row that now
            // shows a toggle.
            if(_listenerWheelChange.contains(value)) {
                _listenerWheelChange.remove(value);
            }
            if(!data.hasWheel) {
                btn.setVisibility(View.VISIBLE);
                value.setVisibility(View.GONE);
                
                btn.setChecked(data.value > 0);
                btn.setOnCheckedChangeListener(this);
            }
            else {
                btn.setVisibility(View.GONE);
                value.setVisibility(View.VISIBLE);
                // Only the interval row gets the seconds suffix, matching the text onChanged
                // writes.
                if(CAPTURE_TIME_INTERVAL_INDEX == data.position) {
                    value.setText(String.valueOf(data.value + " second(s)"));
                }
                else{
                    value.setText(String.valueOf(data.value));
                }
                
                // Registered so that wheel changes update this text without a rebind.
                _listenerWheelChange.add(value);
            }
            // The toggle's tag feeds onCheckedChanged, and the row's tag feeds onGroupClick.
            btn.setTag(data);
            convertView.setTag(data);
            return convertView;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isOn) {
            // The tag holds the row's ProfileProperty, so the row keeps the new state for later
            // rebinds as well as writing it to _profile.
            ProfileProperty p = (ProfileProperty) buttonView.getTag();
            p.value = (isOn ? 1 : 0);
            if(p.position == CAPTURE_USER_ACTION_INDEX) {
                _profile.setCaptureUserAction(isOn);
            }
            else if(p.position == UPDATE_SCREEN_ON_STOP_INDEX) {
                _profile.setUpdateScreenOnStop(isOn);
            }
            // Every toggle change is saved at once.
            saveSelectedProfile();
        }
    }
    
    @Override
    public void onClick(View view) {
        // Each branch first saves the profile being left. Clicking the tab that is already
        // selected only saves; the list, the profile and the stored name stay as they are.
        if(view.equals(_tabAutoBtn)) {
            saveSelectedProfile();
            _tabManualBtn.setSelected(false);
            _tabGameBtn.setSelected(false);
            if(!_tabAutoBtn.isSelected()) {
                _tabAutoBtn.setSelected(true);
                refreshListData(MXProfileType.MXProfileTypeRegular);
                // Stores the name that onCreateView uses to reopen this tab.
                MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_REGULAR_NAME");
            }
        }
        else if(view.equals(_tabManualBtn)) {
            saveSelectedProfile();
            _tabAutoBtn.setSelected(false);
            _tabGameBtn.setSelected(false);
            if(!_tabManualBtn.isSelected()) {
                _tabManualBtn.setSelected(true);
                refreshListData(MXProfileType.MXProfileTypeManual);
                MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_MANUAL_NAME");
            }
        }
        else if(view.equals(_tabGameBtn)) {
            saveSelectedProfile();
            _tabManualBtn.setSelected(false);
            _tabAutoBtn.setSelected(false);
            if(!_tabGameBtn.isSelected()) {
                _tabGameBtn.setSelected(true);
                refreshListData(MXProfileType.MXProfileTypeGame);
                MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_GAME_NAME");
            }
        }
    }

    void saveSelectedProfile() {
        // Saves nothing while no profile is set.
        if(_profile != null) {
            MXConfigs.sharedInstance().saveProfile(_profile);
        }
    }
    
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView,
            View view, int groupPosition, long id) {
        // getGroupView sets this tag to the row's ProfileProperty.
        final ProfileProperty data = (ProfileProperty) view.getTag();
        if(data.hasWheel) {
            // Tapping the wheel row shows or hides the wheel. Hiding it rebuilds the rows from
            // _profile, so the row shows the value onChanged stored.
            if(_frame2.getVisibility() == View.GONE) {
                _frame2.setVisibility(View.VISIBLE);
            }
            else {
                _frame2.setVisibility(View.GONE);
                createData();
                _adapter.notifyDataSetChanged();
            }
        
            // After 100 ms, scrolls to the last row and moves the wheel to the current seconds;
            // for example 15000 ms selects item 15.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _listView.setSelection(_data.size() - 1);
                    int val = (int) (_profile.getCaptureScreenDuration() / 1000);
                    _wheelView.setCurrentItem(val);
                }
            }, 100);
        }
        // Returning true consumes the click, so rows never expand.
        return true;
    }
    
    void startAnimation() {
        
    }
    
    @Override
    public boolean onChildClick(ExpandableListView expandableListView,
            View view, int groupPosition, int childPosition, long id) {
        // Returns false, since there are no child rows to handle.
        return false;
    }
    
}
