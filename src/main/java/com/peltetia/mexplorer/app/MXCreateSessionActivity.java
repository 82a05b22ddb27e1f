/*
 * Runs the flow for starting a new session, with one fragment container under a shared title bar.
 * With no stored token it shows a login fragment; otherwise it shows the session fragment if a
 * project was saved, or the project selection fragment if not. Fragments call back into it to swap
 * between selection and session, to restyle the title bar through its getters, and to end with
 * didCreateNewSessionFinished. Through the base class it sends MXService code 0 on connect, 1 on
 * stop and 3 when a session is done. On tablets, a touch outside the main panel closes it.
 */
package com.peltetia.mexplorer.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.fragment.MXBaseFragment;
import com.peltetia.mexplorer.app.fragment.MXLoginFragment;
import com.peltetia.mexplorer.app.fragment.MXProjectSelectionFragment;
import com.peltetia.mexplorer.app.fragment.MXSessionFragment;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

public class MXCreateSessionActivity extends MXBaseActivity {

    /**
     * Project read from MXConfigs in decideFirstFragment; when it is non-null, the session
     * fragment is shown first.
     */
    MXProject _prevProject = null;

    // for fragment
    MXBaseFragment _currentFragment;
    /**
     * The session and selection fragments are created together, in decideFirstFragment or on
     * restore, so both stay null while only the login fragment is shown. The show methods test
     * _sessionFragment for that case.
     */
    MXSessionFragment _sessionFragment;
    MXProjectSelectionFragment _projectSelectionFragment;
    RelativeLayout _mainView;

    RelativeLayout _headerBar;
    RelativeLayout _contentView;
    TextView _titleTextView;
    Button _leftButton;
    Button _rightButton;
    View _rootView;
    FrameLayout _fragmentContent;

    // <editor-fold desc="ACTIVITY">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_create_session_activity_layout);

        _rootView = findViewById(R.id.rootView);
        _mainView = (RelativeLayout)findViewById(R.id.mainView);
        _headerBar = (RelativeLayout)findViewById(R.id.headerBar);
        _contentView = (RelativeLayout)findViewById(R.id.contentView);
        _titleTextView = (TextView)findViewById(R.id.titleTextView);
        _leftButton = (Button)findViewById(R.id.leftButton);
        _leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back one fragment; with at most one back stack entry, it finishes the
                // activity instead.
                popFragment();
            }
        });
        _rightButton = (Button)findViewById(R.id.rightButton);
        _fragmentContent = (FrameLayout)findViewById(R.id.fragmentContent);

        if (MXUtils.isTabletDevice()) {
            int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
            _headerBar.setBackgroundResource(resId);

            _rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean isProcessed = false;
                    // Compares raw screen coordinates against _mainView. A touch outside it
                    // finishes the activity; a touch inside is left unconsumed.
                    if (!MXUtils.isPointInsideView(motionEvent.getRawX(), motionEvent.getRawY(), _mainView)) {
                        // finish activity
                        finish();
                        isProcessed = true;
                    }

                    return isProcessed;
                }
            });
        }

        // After a restore, the fragment manager gives back _currentFragment and, by their tags, the
        // session and selection fragments it holds; one it does not hold is made anew, as
        // decideFirstFragment does.
        if (savedInstanceState == null)
            decideFirstFragment();
        else {
            _currentFragment = (MXBaseFragment)getFragmentManager().getFragment(savedInstanceState, "save_fragment");
            _sessionFragment = (MXSessionFragment)getFragmentManager().findFragmentByTag(MXSessionFragment.class.getSimpleName());
            _projectSelectionFragment = (MXProjectSelectionFragment)getFragmentManager().findFragmentByTag(MXProjectSelectionFragment.class.getSimpleName());
            if (_sessionFragment == null)
                _sessionFragment = new MXSessionFragment();
            if (_projectSelectionFragment == null)
                _projectSelectionFragment = new MXProjectSelectionFragment(this, "");
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Code 0 can be sent here because the base connection has already stored the Messenger
        // before forwarding this callback.
        this.sendMessage(0);
        super.onServiceConnected(componentName, iBinder);
    }

    @Override
    protected void onStop() {
        // Sent before super.onStop, which unbinds; after that, sendMessage would drop it.
        sendMessage(1);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If storing _currentFragment fails, for example when it is null or no longer held by the
        // fragment manager, the error is printed and the rest of the state is still saved.
        try {
            getFragmentManager().putFragment(outState, "save_fragment", _currentFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    void decideFirstFragment() {
        // check the login mode
        MXHotspot.sharedInstance().closeHotspot(false);
        MXConfigs config = MXConfigs.sharedInstance();
        String eXplorerHost = config.geteXplorerHost();
        String qTestHost = config.getqTestHost();
        MXEnum.MXLoginMode loginMode = config.getLoginMode();
        String token = config.getToken();
        // Only an empty token leads to login: in SSO mode directly, otherwise because the empty
        // token already makes the condition true. When a token exists, the stored hosts and
        // credentials are not checked. The login fragment is not added to the back stack.
        if (TextUtils.isEmpty(token)) {
            if (loginMode == MXEnum.MXLoginMode.MXLoginModeSSO) {
                if (TextUtils.isEmpty(token)) {
                    pushFragment(new MXLoginFragment(), false, false);
                    return;
                }
            } else {
                String qTestUserName = config.getqTestUsername();
                String qTestPassword = config.getqTestPassword();
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(qTestUserName) || TextUtils.isEmpty(qTestPassword) || TextUtils.isEmpty(eXplorerHost) || TextUtils.isEmpty(qTestHost)) {
                    pushFragment(new MXLoginFragment(), false, false);
                    return;
                }
            }
        }

        String previousProjectId = "";
        _sessionFragment = new MXSessionFragment();
        _projectSelectionFragment = new MXProjectSelectionFragment(this, previousProjectId);
        _prevProject = config.getProject();
        if (_prevProject != null)
            previousProjectId = _prevProject.projectId;

        // Either first fragment goes on the back stack, giving a count of 1, so the first back
        // press or left-button tap finishes the activity.
        if (_prevProject != null)
            pushFragment(_sessionFragment, false, true);
        else
            pushFragment(_projectSelectionFragment, false, true);
    }

    // <editor-fold desc="FRAGMENT">
    public void pushFragment(MXBaseFragment fragment, boolean isAnimation, boolean isAddToStack) {
        // Replaces whatever is in fragmentContent and tags the fragment with its simple class
        // name, the tag onCreate looks up on restore.
        FragmentManager fragmentManager = getFragmentManager();

        if (_currentFragment != null) {
            _currentFragment.hideKeyboard();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The four animators apply, in order, to the entering, exiting, pop-entering and
        // pop-exiting fragment.
        if (isAnimation)
            fragmentTransaction.setCustomAnimations(R.animator.mx_fragment_slide_right_enter, R.animator.mx_fragment_slide_left_exit, R.animator.mx_fragment_slide_left_enter, R.animator.mx_fragment_slide_right_exit);

        fragmentTransaction.replace(R.id.fragmentContent, fragment, fragment.getClass().getSimpleName());
        // Set before the commit runs asynchronously, so _currentFragment already names the new
        // fragment before it is attached.
        _currentFragment = fragment;
        // Without this entry, popFragment and onBackPressed cannot return to the fragment being
        // replaced.
        if (isAddToStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void popFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // With at most one entry there is nothing to go back to, so the last entry is popped
        // asynchronously and the activity finishes.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            fragmentManager.popBackStack();

            this.finish();
        } else {
            // Popped at once, so the fragment now in fragmentContent is the one shown.
            fragmentManager.popBackStackImmediate();

            _currentFragment = (MXBaseFragment) fragmentManager.findFragmentById(R.id.fragmentContent);
        }
    }
    // </editor-fold>

    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Unlike popFragment, this path finishes without popping the entry.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            _currentFragment = null;

            this.finish();
        } else {
            // Activity.onBackPressed pops the fragment back stack immediately, so the next lookup
            // finds the fragment now shown. For example, session is pushed first (count 1) and
            // selection on top (count 2); back returns to session, and a second back finishes.
            super.onBackPressed();
            _currentFragment = (MXBaseFragment) fragmentManager.findFragmentById(R.id.fragmentContent);
        }
    }
    // </editor-fold>

    // <editor-fold desc="FUNCTIONAL">
    public Button getLeftButton() {
        return _leftButton;
    }
    public Button getRightButton() {
        return _rightButton;
    }
    public TextView getTitleTextView() {
        return _titleTextView;
    }
    public RelativeLayout getTitleBar() {
        return _headerBar;
    }

    /**
     * Clears the header background and hides both divider lines by alpha, so they keep their
     * layout space; showTitleBar restores them.
     */
    public void transparentTitleBar() {
        // change title bar
        _headerBar.setBackgroundColor(Color.TRANSPARENT);

        // hide title bar lines
        View firstLine = _headerBar.findViewById(R.id.firstLine);
        if (firstLine != null) {
            firstLine.setAlpha(0f);
        }
        View secondLine = _headerBar.findViewById(R.id.secondLine);
        if (secondLine != null) {
            secondLine.setAlpha(0f);
        }
    }

    public void showTitleBar() {
        // show first and second line
        View secondLine = _headerBar.findViewById(R.id.secondLine);
        if (secondLine != null) {
            secondLine.setAlpha(1f);
        }

        View firstLine = _headerBar.findViewById(R.id.firstLine);
        if (firstLine != null) {
            firstLine.setAlpha(1f);
        }

        // change title bar
        if (!MXUtils.isTabletDevice()) {
            int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_title_bar_color);
            _headerBar.setBackgroundResource(resId);
        } else {
            int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
            _headerBar.setBackgroundResource(resId);
            firstLine.setVisibility(View.GONE);
        }
    }

    /**
     * Pushes selection on top of the session fragment. It only works once decideFirstFragment (or
     * a restore) has made both fragments.
     */
    public void showProjectSelectionFragment(String previousProjectId) {
        // The second test stops selection from being pushed on top of itself.
        if (_sessionFragment != null && _currentFragment != _projectSelectionFragment) {
            pushFragment(_projectSelectionFragment, false, true);
            this._projectSelectionFragment.setPreviousProjectId(previousProjectId);
        }
    }

    /**
     * Returns from selection to session by popping the back stack rather than pushing. It hands
     * the chosen project to the session fragment and sets _currentFragment by hand, since
     * popBackStack runs asynchronously.
     */
    public void showCreateSessionFragment(MXProject selectedProject) {
        if (_sessionFragment != null && _currentFragment != _sessionFragment) {
            FragmentManager fragmentManager = getFragmentManager();

            fragmentManager.popBackStack();

            this._sessionFragment.onProjectChanged(selectedProject);

            _currentFragment = _sessionFragment;
        }
    }

    public void didCreateNewSessionFinished() {
        // Code 3 is sent before finish; onStop later sends code 1 as well.
        sendMessage(3);
        this.finish();
    }
    // </editor-fold>

}
