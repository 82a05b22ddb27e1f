/*
 * Runs the session screen inside MXCreateSessionActivity, where two tabs switch between a list of
 * planned sessions fetched for the current project and a form for a new session. Picking a planned
 * row or pressing Create builds an MXSession, parks it in the MXShareReference slot, and starts a
 * network task that reports back to this fragment as MXNetworkActionListener. A planned pick
 * chains a status request into an update request. A successful create or update ends in
 * didCreateNewSessionFinished, while a failed create, status or update request drops the parked
 * session. The session list, its adapter, the spinner and the loading dialog are fields shared by
 * the UI handlers and the network callbacks.
 */
package com.peltetia.mexplorer.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXShareReference;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPlannedSession;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXCreateSessionConnection;
import com.peltetia.mexplorer.network.connection.MXGetPlannedSessionsConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXSetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateSessionConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXLoadingDialog;
import com.peltetia.mexplorer.view.MXTabButtonView;

import java.util.ArrayList;

/**
 * The fragment is its own listener for clicks, text changes, keyboard actions, list taps and
 * network results, so each handler below first checks which view or task called it.
 */
public class MXSessionFragment extends MXBaseFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, MXNetworkActionListener {
    /**
     * Holds _sessionList by reference, so the fragment refills that same list and calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private static class PlannedSessionAdapter extends BaseAdapter {
        Context context;
        ArrayList<MXPlannedSession> list;

        public PlannedSessionAdapter(Context context, ArrayList<MXPlannedSession> list) {
            this.context = context;
            this.list = list;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. Only a missing row is inflated, and it is inflated without
            // a parent.
            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater.from(context);
                convertView = inflate.inflate(R.layout.mx_session_item, null);
            }

            // The title is set on every call, recycled row or not, so a reused row shows the title
            // for its new position.
            TextView nameText = (TextView) convertView.findViewById(R.id.sessionName);
            if (nameText != null) {
                MXPlannedSession session = list.get(position);
                nameText.setText(session.title);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Every row reports id 0, and onItemClick looks rows up by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

    /**
     * Created once in onCreateView and afterwards only cleared and refilled, never replaced,
     * because the adapter keeps this same instance.
     */
    private ArrayList<MXPlannedSession> _sessionList = null;

    /**
     * Non-null only while a loading dialog is up. showLoadingDialog checks it so that a second
     * dialog is never stacked on the first.
     */
    private MXLoadingDialog _loadingDialog = null;

    /**
     * Read from MXConfigs in onCreateView and replaced in onProjectChanged. Its projectId feeds
     * the planned-session fetch, Create and planned picks.
     */
    private MXProject _project = null;

    /**
     * Clears and refetches only when the project really changes, meaning either side is null or
     * the ids differ. Example: going from project A to project B empties the rows, stores B and
     * loads B's planned sessions. Passing A again while A is current does nothing.
     */
    public void onProjectChanged(MXProject newProject) {
        if (newProject == null || _project == null || !newProject.projectId.equals(_project.projectId)) {
            // _sessionList is null until onCreateView has run, and this check also covers the
            // adapter, which is created at the same time.
            if (_sessionList != null) {
                _sessionList.clear();
                _adapter.notifyDataSetChanged();
            }

            _project = newProject;

            if (_project != null) {
                loadPlannedSessions();
            }
        }
    }

    private PlannedSessionAdapter _adapter = null;

    private MXTabButtonView _tabPlanned = null;
    private MXTabButtonView _tabCreateNew = null;

    private EditText _titleEditText = null;
    private EditText _descriptionEditText = null;

    private EditText _plannedDurationHours = null;
    private EditText _plannedDurationMinutes = null;
    private Button _createButton = null;

    private ProgressBar _indicator = null;
    private ListView _listView;

    private RelativeLayout _createNewView;
    private RelativeLayout _plannedSessionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        // Views are built only once and kept in _rootView, so returning to this fragment reuses
        // the same views, list and listeners. Only the header bar is set up again on each call.
        if (_rootView == null) {
            _rootView = inflater.inflate(R.layout.mx_session_fragment_layout, parent, false);

            _tabPlanned = (MXTabButtonView) _rootView.findViewById(R.id.tabPlanned);
            _tabCreateNew = (MXTabButtonView) _rootView.findViewById(R.id.tabCreateNew);

            _createNewView = (RelativeLayout) _rootView.findViewById(R.id.createNewView);
            _plannedSessionView = (RelativeLayout) _rootView.findViewById(R.id.plannedSessionView);

            _titleEditText = (EditText) _rootView.findViewById(R.id.titleEditText);
            // Title and description start disabled and are enabled below only when a project is
            // configured.
            _titleEditText.setEnabled(false);
            // The title and both duration fields feed onTextChanged, which decides whether Create
            // is enabled.
            _titleEditText.addTextChangedListener(this);
            _titleEditText.setOnEditorActionListener(this);

            _descriptionEditText = (EditText) _rootView.findViewById(R.id.descriptionEditText);
            _descriptionEditText.setEnabled(false);
            _descriptionEditText.setOnEditorActionListener(this);

            _plannedDurationHours = (EditText) _rootView.findViewById(R.id.plannedDurationHourText);
            _plannedDurationHours.addTextChangedListener(this);

            _plannedDurationMinutes = (EditText) _rootView.findViewById(R.id.plannedDurationMinuteText);
            _plannedDurationMinutes.addTextChangedListener(this);

            _createButton = (Button) _rootView.findViewById(R.id.createButton);
            _createButton.setEnabled(false);
            _createButton.setOnClickListener(this);

            _indicator = (ProgressBar) _rootView.findViewById(R.id.indicator);

            _listView = (ListView) _rootView.findViewById(R.id.plannedSessionList);
            _listView.setOnItemClickListener(this);

            _sessionList = new ArrayList<MXPlannedSession>();
            _adapter = new PlannedSessionAdapter(getActivity(), _sessionList);
            _listView.setAdapter(_adapter);

            // The configured project seeds _project. Without one, the list stays empty and the
            // form stays disabled.
            _project = MXConfigs.sharedInstance().getProject();
            if (_project != null) {
                _titleEditText.setEnabled(true);
                _descriptionEditText.setEnabled(true);

                // Create is enabled here only if the title already holds text.
                if (!TextUtils.isEmpty(_titleEditText.getText())) {
                    _createButton.setEnabled(true);
                }
            }

            _tabPlanned.setTabIconResource(R.drawable.dark_mx_btn_planned_project);
            _tabPlanned.setTabText("Planned Session");
            _tabPlanned.setOnClickListener(this);

            _tabCreateNew.setTabIconResource(R.drawable.dark_mx_btn_create_new);
            _tabCreateNew.setTabText("Create New");
            _tabCreateNew.setOnClickListener(this);

            // Simulates a tap so that onClick selects the Planned tab, shows its panel and, if a
            // project is set, starts the first fetch.
            _tabPlanned.performClick();
        }

        updateHeaderBarButton();

        return _rootView;
    }

    /**
     * Both text fields are handled because either one may hold focus and the keyboard.
     */
    @Override
    public void hideKeyboard() {
        MXUtils.hideKeyboard(getActivity(), _titleEditText);
        MXUtils.hideKeyboard(getActivity(), _descriptionEditText);
    }

    /**
     * Rebuilds the activity's title bar for this screen: a close button on the left, the current
     * profile's icon on the right, and the project name or a prompt as the title.
     */
    void updateHeaderBarButton() {
        MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();
        activity.showTitleBar();

        int closeResId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_close);
        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setBackgroundResource(closeResId);

        String selectedProfileName = MXConfigs.sharedInstance().getSelectedProfileName();
        // Maps the selected profile name to a theme attribute. The right button then gets whatever
        // drawable the current theme resolves for that attribute.
        int currentProfileResId = 0;
        if (selectedProfileName.equals("MX_PROFILE_REGULAR_NAME")) {
            currentProfileResId = R.attr.mx_btn_auto;
        } else if (selectedProfileName.equals("MX_PROFILE_GAME_NAME")) {
            currentProfileResId = R.attr.mx_btn_game;
        } else if (selectedProfileName.equals("MX_PROFILE_MANUAL_NAME")) {
            currentProfileResId = R.attr.mx_btn_manual;
        }

        activity.getRightButton().setBackgroundResource(MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), currentProfileResId));
        activity.getRightButton().setVisibility(View.VISIBLE);
        activity.getRightButton().setSelected(true);
        // The right button pushes the profiles screen onto the activity's fragment stack.
        activity.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();
                activity.pushFragment(new MXProfilesFragment(), true, true);
            }
        });
        activity.getTitleTextView().setVisibility(View.VISIBLE);
        // With no project yet, the title asks for one; tapping it opens project selection.
        activity.getTitleTextView().setText(_project != null ? _project.name : getString(R.string.select_working_project));
        // Tapping the title opens project selection with the current project's id, or with an
        // empty string when no project is set.
        activity.getTitleTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();

                String projectId = "";
                if (_project != null) {
                    projectId = _project.projectId;
                }
                activity.showProjectSelectionFragment(projectId);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A tab acts only if it was not already selected, so tapping Planned again does not
        // trigger another fetch.
        if (v.equals(_tabCreateNew)) {
            _tabPlanned.setSelected(false);
            if (!_tabCreateNew.isSelected()) {
                _tabCreateNew.setSelected(true);

                _createNewView.setVisibility(View.VISIBLE);
                _plannedSessionView.setVisibility(View.GONE);
            }
        } else if (v.equals(_tabPlanned)) {
            // The keyboard is hidden before the form panel is taken away.
            hideKeyboard();

            _tabCreateNew.setSelected(false);
            if (!_tabPlanned.isSelected()) {
                _tabPlanned.setSelected(true);

                _plannedSessionView.setVisibility(View.VISIBLE);
                _createNewView.setVisibility(View.GONE);

                if (_project != null) {
                    loadPlannedSessions();
                }
            }
        } else if (v.equals(_createButton)) {
            hideKeyboard();
            String title = _titleEditText.getText().toString();
            String description = _descriptionEditText.getText().toString();
            // Duration is built in seconds from the two fields. Example: 2 hours and 15 minutes
            // give 2*3600 + 15*60 = 8100.
            long duration = Long.parseLong(_plannedDurationHours.getText().toString()) * 3600;
            duration += Long.parseLong(_plannedDurationMinutes.getText().toString()) * 60;
            // The dialog is shown only when createNewSession returned a session. A null result
            // means no request was sent.
            if (createNewSession(_project.projectId, title, description, duration, this) != null) {
                showLoadingDialog();
            }
        }
    }

    /**
     * Stores the new session and asks the server to create it; the listener hears the answer.
     * Create New and the Always On start (MXService) share it.
     */
    public static MXSession createNewSession(String projectId, String title, String description, long duration, MXNetworkActionListener listener) {
        if (0 == duration) {
            duration = 3600 + 1800; // default value is 1 hour 30 minutes
        }

        // The title is stored in MXConfigs before the session is built, so it is kept even if
        // building fails.
        MXConfigs.sharedInstance().setSessionTitle(title);
        // The model receives the duration as a decimal string of seconds. For example, the default
        // 5400 becomes "5400".
        MXSession session = MXSession.sessionWithProjectId(projectId, title, description, Long.toString(duration));
        if (session != null) {
            MXShareReference shareReference = MXShareReference.sharedInstance();
            // The shared slot holds one session at a time. It is cleared before the new one is
            // stored, and the callbacks and dropNewSession read it back later.
            shareReference.clear();
            shareReference.setSharedObject(session);

            // The task receives only the local sessionId, not the session object.
            MXCreateSessionConnection task = new MXCreateSessionConnection(session.sessionId);
            task.addTaskListener(listener);
            task.execute();
        }
        // A null return means the model could not build the session. The Create path uses that to
        // skip the loading dialog.
        return session;
    }

    /**
     * Undoes a create or a planned pick. It deletes the session held in the shared slot from local
     * data and then empties the slot. With an empty slot it only clears.
     */
    public static void dropNewSession() {
        MXSession session = (MXSession) MXShareReference.sharedInstance().getSharedObject();
        if (session != null) {
            MXDataManager.sharedInstance().deleteSession(session.sessionId);
        }

        MXShareReference.sharedInstance().clear();
    }

    @Override
    public void onNetworkTaskFailed(MXNetworkConnection task, final Object result) {
        // A failure of any of the three session tasks ends the whole attempt, whether it started
        // as a new session or as a planned pick.
        if (task instanceof MXCreateSessionConnection || task instanceof MXSetSessionStatusConnection || task instanceof MXUpdateSessionConnection) {
            // Network callbacks may arrive off the main thread, so dialog and alert work is posted
            // to the UI thread. A fragment that has left its activity only drops the session.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                        MXAlertUtils.alertWithMessage(getActivity(), result.toString());
                    }
                });
            }

            // This runs at once on the calling thread, so the session is dropped even when no
            // activity is attached.
            dropNewSession();
        } else if (task instanceof MXGetPlannedSessionsConnection) {
            // A failed fetch only stops the spinner, and the list keeps whatever rows it already
            // had.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _indicator.setVisibility(View.INVISIBLE);
                        _indicator.setIndeterminate(false);
                    }
                });
            }
        }
    }

    @Override
    public void onNetworkTaskSucceeded(MXNetworkConnection task, Object result) {
        // This is the second step of a planned pick. Once the status is set, the same parked
        // session is sent with an update task flagged as planned, and that task's result comes
        // back to this method.
        if (task instanceof MXSetSessionStatusConnection) { // update session to server
            // The dialog is hidden before the update starts, so the update runs with no dialog on
            // screen.
            hideLoadingDialog();

            MXSession session = (MXSession) MXShareReference.sharedInstance().getSharedObject();

            MXUpdateSessionConnection updateTask = new MXUpdateSessionConnection(session.sessionId);
            updateTask.addTaskListener(this);
            updateTask.setIsPlannedSession(true);
            updateTask.execute();
        } else if (task instanceof MXCreateSessionConnection || task instanceof MXUpdateSessionConnection) {
            if (getActivity() != null) {
                hideLoadingDialog();
                MXCreateSessionActivity cressionActivity = (MXCreateSessionActivity) getActivity();
                cressionActivity.didCreateNewSessionFinished();
            }
        } else if (task instanceof MXGetPlannedSessionsConnection) {
            if (getActivity() != null) {
                // The result is cast to the planned-session list here. The copy into _sessionList
                // and the adapter refresh run on the UI thread, where the ListView reads the list.
                @SuppressWarnings("unchecked")
                final ArrayList<MXPlannedSession> sessionList = (ArrayList<MXPlannedSession>) result;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _sessionList.clear();
                        _sessionList.addAll(sessionList);

                        _indicator.setVisibility(View.INVISIBLE);
                        _indicator.setIndeterminate(false);

                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Chooses the dark or light dialog style from the configured theme. The dialog cannot be
     * cancelled by the user, so only hideLoadingDialog closes it.
     */
    private void showLoadingDialog() {
        if (_loadingDialog == null) {
            int themeId = R.style.MXTheme_Dark;
            if (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
                themeId = R.style.MXTheme_Light;
            }
            _loadingDialog = new MXLoadingDialog(getActivity(), themeId);
            _loadingDialog.setCancelable(false);
            _loadingDialog.showDialog();
        }
    }

    /**
     * Clearing the field lets the next showLoadingDialog create a fresh dialog.
     */
    private void hideLoadingDialog() {
        if (_loadingDialog != null) {
            _loadingDialog.dismissDialog();
            _loadingDialog = null;
        }
    }

    /**
     * The dialog is closed when the fragment stops, so it is not left showing over a stopped
     * screen.
     */
    @Override
    public void onStop() {
        hideLoadingDialog();
        super.onStop();
    }

    /**
     * Starts the spinner and fetches planned sessions for _project, with the result arriving in
     * one of the network callbacks. Each caller checks that _project is non-null before calling.
     */
    private void loadPlannedSessions() {
        if (_indicator != null) {
            _indicator.setVisibility(View.VISIBLE);
            _indicator.setIndeterminate(true);
        }

        MXGetPlannedSessionsConnection getSessionTask = new MXGetPlannedSessionsConnection(_project.projectId, this);
        getSessionTask.execute();
    }

    /**
     * Turns a tapped planned row into a local session built from the row's title, description and
     * planned duration.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MXPlannedSession plannedSession = _sessionList.get(position);
        if (plannedSession != null) {
            MXSession session = MXSession.sessionWithProjectId(_project.projectId, plannedSession.title, plannedSession.description, plannedSession.plannedDuration);
            if (session != null) {
                showLoadingDialog();
                // serverId is set to the planned record's id before the local update below stores
                // the session.
                session.serverId = plannedSession.id;
                MXShareReference shareReference = MXShareReference.sharedInstance();
                shareReference.clear();
                shareReference.setSharedObject(session);

                // The status request is sent only when the local update reports a non-negative
                // result; otherwise the dialog goes away again.
                if (MXDataManager.sharedInstance().updateSession(session) >= 0) {
                    MXSetSessionStatusConnection task = new MXSetSessionStatusConnection(session.sessionId, "running");
                    task.addTaskListener(this);
                    task.execute();
                } else {
                    hideLoadingDialog();
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs for the title and both duration fields. Create is enabled only when all three hold
     * text, no matter which field changed. Example: clearing the minutes field disables Create
     * even though the title is filled.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(_titleEditText.getText()) || TextUtils.isEmpty(_plannedDurationHours.getText()) || TextUtils.isEmpty(_plannedDurationMinutes.getText())) {
            _createButton.setEnabled(false);
        } else {
            _createButton.setEnabled(true);
        }
    }

    /**
     * Grows the description field vertically from zero to full height over 200 ms. The field is
     * made visible at the start so the growth can be seen.
     */
    void showDescription() {
        if (_descriptionEditText.getVisibility() != View.VISIBLE) {
            Animation anim = new ScaleAnimation(1, 1, 0, 1);
            anim.setDuration(200);
            anim.setFillEnabled(true);
            // Fill-after keeps the final scale once the animation ends.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _descriptionEditText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _descriptionEditText.startAnimation(anim);
        }
    }

    /**
     * Shrinks the description field to zero height over 200 ms and marks it GONE only at the end,
     * so the shrink is seen first.
     */
    void hideDescription() {
        if (_descriptionEditText.getVisibility() != View.GONE) {
            Animation anim = new ScaleAnimation(1, 1, 1, 0);
            anim.setDuration(200);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _descriptionEditText.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _descriptionEditText.startAnimation(anim);
        }
    }

    /**
     * Done on either field only drops that field's focus. Returning false lets the default
     * handling of the action still run.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.equals(_titleEditText) && (actionId == EditorInfo.IME_ACTION_DONE)) {
            _titleEditText.clearFocus();
        } else if (v.equals(_descriptionEditText) && (actionId == EditorInfo.IME_ACTION_DONE)) {
            _descriptionEditText.clearFocus();
        }

        return false;
    }
}
