/*
 * Lists the user's projects, marks the one chosen before in red and scrolls to it. On a tap it
 * stores the chosen project, fetches its settings over the network and, on success, opens the
 * create-session screen for it. The project list is read from MXConfigs when the fragment is
 * built. A loading dialog the user cannot cancel covers the request until success, failure or
 * onStop dismisses it.
 */
package com.peltetia.mexplorer.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXShareReference;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXGetProjectSettingConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.view.MXLoadingDialog;

import java.util.ArrayList;

public class MXProjectSelectionFragment extends MXBaseFragment implements AdapterView.OnItemClickListener, 
MXNetworkActionListener {
    MXLoadingDialog _dialog;

    ListView _listView;

    ArrayList<MXProject> _projectList;

    ProgressBar _indicator;

    ProjectAdapter _adapter;

    MXProject _project;

    String _prevProjectId = "";

    /**
     * Reads the project list at construction; with no projects the adapter stays null and
     * onCreateView leaves the list empty.
     */
    public MXProjectSelectionFragment(Context context, String prevProjectId) {
        _prevProjectId = prevProjectId;
        _projectList = MXConfigs.sharedInstance().getUserSettings().getUserProjectList();
        if(_projectList != null && _projectList.size() > 0) {
            _adapter = new ProjectAdapter(context, _projectList, _prevProjectId);
        }
    }

    /**
     * The system recreates the fragment through this constructor after a restore.
     */
    public MXProjectSelectionFragment() {
        // Passes a null context and an empty previous id, so no row matches until
        // setPreviousProjectId is called.
        this(null, "");
    }

    /**
     * Redraws the rows so the red mark moves to the new id; before an adapter exists only the
     * field is kept.
     */
    public void setPreviousProjectId(String prevProjectId) {
        this._prevProjectId = prevProjectId;
        if(_adapter != null) {
            _adapter.setPreviousProjectId(_prevProjectId);
            _adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.mx_project_selection_fragment_layout, container, false);

        _indicator = (ProgressBar) _rootView.findViewById(R.id.indicator);
        _listView = (ListView) _rootView.findViewById(R.id.projectList);
        _listView.setOnItemClickListener(this);
        // Same non-empty test as in the constructor, which is the only case where _adapter was
        // made.
        if(_projectList != null && _projectList.size() > 0) {
            _listView.setAdapter(_adapter);
            // Re-applies the current previous id, refreshes the rows and then scrolls to that
            // project.
            setPreviousProjectId(_prevProjectId);
            _adapter.setProjectList(_projectList);
            scrollToPrevProject();
        }

        // Clear all sharing information.
        MXShareReference.sharedInstance().clear();

        updateHeaderBarButton();
        return _rootView;
    }

    void updateHeaderBarButton() {
        MXCreateSessionActivity activity;

        activity = (MXCreateSessionActivity) getActivity();
        activity.showTitleBar();

        final int navBackResId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_nav_back);

        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setBackgroundResource(navBackResId);
        activity.getTitleTextView().setVisibility(View.VISIBLE);
        activity.getTitleTextView().setText(R.string.select_working_project);
        activity.getRightButton().setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showProgressDialog();

        // The position indexes _projectList directly: tapping the third row picks element 2. The
        // project is stored in MXConfigs before its settings are requested.
        _project = _projectList.get(position);
        MXConfigs.sharedInstance().setProject(_project);
        MXGetProjectSettingConnection projectSettingTask = new MXGetProjectSettingConnection(_project.projectId);
        // The result comes back to onNetworkTaskSucceeded or onNetworkTaskFailed.
        projectSettingTask.addTaskListener(this);
        projectSettingTask.execute();
    }

    private static class ProjectAdapter extends BaseAdapter {
        ArrayList<MXProject> projectList;

        Context context;

        String _prevProjectId = "";

        public ProjectAdapter(Context context, ArrayList<MXProject> projectList, String prevProjectId) {
            super();
            this.context = context;
            this.projectList = projectList;
            this._prevProjectId = prevProjectId;
        }

        public void setPreviousProjectId(String prevProjectId) {
            this._prevProjectId = prevProjectId;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text colour is set on both branches below.
            if(convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_project_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.projectName);

            if(textView != null) {
                MXProject project = projectList.get(position);
                // This match is case-sensitive, while scrollToPrevProject ignores case.
                // A recycled row gets the layout's colour back.
                if(project.projectId.equals(_prevProjectId)) {
                    textView.setTextColor(Color.RED);
                } else {
                    textView.setTextColor(parent.getResources().getColor(MXThemeUtils.getDefaultResourceIdByAttribute(parent.getContext(), R.attr.mx_text_normal_color)));
                }
                textView.setText(project.name);
            }

            return (convertView);
        }

        public void setProjectList(ArrayList<MXProject> projects) {
            projectList = projects;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return projectList.size();
        }

        @Override
        public Object getItem(int position) {
            return projectList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    @Override
    public void onNetworkTaskSucceeded(MXNetworkConnection task, Object result) {
        // A fragment that has left its activity has no screen to go back to.
        if(task instanceof MXGetProjectSettingConnection && getActivity() != null) {
            MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();
            // Opens the next screen with the project saved in onItemClick, then dismisses the
            // loading dialog.
            activity.showCreateSessionFragment(_project);

            hideProgressDialog();
        }
    }

    void scrollToPrevProject() {
        // Scrolls to the first project whose id matches, ignoring case; with no match the list
        // stays where it is.
        int index = 0;
        for(index = 0; index < _projectList.size(); index++) {
            MXProject p = _projectList.get(index);
            if(p.projectId.equalsIgnoreCase(_prevProjectId)) {
                _listView.smoothScrollToPosition(index);
                break;
            }
        }
    }

    @Override
    public void onNetworkTaskFailed(MXNetworkConnection task, final Object message) {
        if(getActivity() != null) {
            // The alert is posted to the UI thread, and the message is cast to String, so a
            // failure must be reported as text.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MXAlertUtils.alertWithMessage(getActivity(), (String) message);
                }
            });
        }

        // Dismissed whether or not the fragment still has an activity.
        hideProgressDialog();
    }

    void showProgressDialog() {
        // Only one dialog at a time: a call while one is showing does nothing. The light theme is
        // used when the config says light, and the dark one otherwise.
        if(_dialog == null) {
            int theme = R.style.MXTheme_Dark;
            if(MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
                theme = R.style.MXTheme_Light;
            }
            _dialog = new MXLoadingDialog(getActivity(), theme);
            // Not cancelable, so the user waits until the request ends.
            _dialog.setCancelable(false);
            _dialog.showDialog();
        }
    }

    void hideProgressDialog() {
        if(_dialog != null) {
            _dialog.dismissDialog();
            // Cleared so that the next showProgressDialog makes a new dialog.
            _dialog = null;
        }
    }

    @Override
    public void onStop() {
        // Dismisses the dialog when the fragment stops, so it does not stay on screen if no result
        // arrives.
        hideProgressDialog();
        super.onStop();
    }
}
