/*
 * Drives a login form that authenticates with either a user name and password or an SSO token,
 * then runs a chain of network tasks before closing the activity. onClick starts authentication,
 * and each success in onNetworkTaskSucceeded starts the next step: host lookup, project list,
 * project permissions, then the first permitted project's settings. After that the project is
 * stored in MXConfigs and the activity finishes. _loginMode holds the chosen mode, and the
 * spinner's visibility serves as the busy flag that updateLoginButtonState respects; lockButtons
 * sets it. Failures show an alert and unlock the form for another try.
 */
package com.peltetia.mexplorer.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.connection.MXAuthenticateConnection;
import com.peltetia.mexplorer.network.connection.MXGetMeXplorerHostConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectPermissionConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectSettingConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectsConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXSSOAuthenticationConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXLoginFragment extends MXBaseFragment  implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, MXNetworkActionListener {
	EditText _qTestHostEditText;
	EditText _qTestUserEditText;
	EditText _qTestPassEditText;
    EditText _ssoToken;
    
    LinearLayout _qTestView;
    RadioButton _qTestButton;
    
    TextView 	_qTestLabel;
    Button		_loginButton;
    ProgressBar _loginIndicator;
    RadioGroup _radioGroup;
	
    String lastSaveUsername;
    
    /**
     * Switched by the radio group; it decides which fields enable the button and which
     * authentication task onClick builds.
     */
    MXEnum.MXLoginMode _loginMode = MXEnum.MXLoginMode.MXLoginModeNormal;
    
    /**
     * Filled by the project-list result, then narrowed in place to projects with view and edit
     * permission; the same list object is handed to user settings.
     */
    ArrayList<MXProject> _projectList;
    /**
     * Picked from the filtered list and read again when the settings request succeeds.
     */
    MXProject _firstProject = null;
    
    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_rootView = inflater.inflate(R.layout.mx_login_fragment_layout, container, false);
		// Each new view starts in password mode, whatever mode an earlier view used.
		_loginMode = MXEnum.MXLoginMode.MXLoginModeNormal;

		_qTestView			= (LinearLayout)_rootView.findViewById(R.id.qTestView);
				
		_qTestButton 		= (RadioButton)_rootView.findViewById(R.id.qTestButton);
		_qTestHostEditText 	= (EditText)_rootView.findViewById(R.id.qTestHostEditText);
		_qTestHostEditText.setText("");
        _qTestHostEditText.setEnabled(true);
		_qTestHostEditText.addTextChangedListener(this);
		_qTestHostEditText.setOnEditorActionListener(this);

		_qTestUserEditText 	= (EditText)_rootView.findViewById(R.id.qTestUserEditText);
		_qTestUserEditText.addTextChangedListener(this);
		_qTestUserEditText.setOnEditorActionListener(this);

		_qTestPassEditText 	= (EditText)_rootView.findViewById(R.id.qTestPassEditText);
		_qTestPassEditText.addTextChangedListener(this);
		_qTestPassEditText.setOnEditorActionListener(this);

		_ssoToken = (EditText)_rootView.findViewById(R.id.ssoToken);
		_ssoToken.addTextChangedListener(this);
		_ssoToken.setOnEditorActionListener(this);

		_qTestLabel 		= (TextView)_rootView.findViewById(R.id.qTestLabel);
		_loginIndicator 	= (ProgressBar)_rootView.findViewById(R.id.loginIndicator);

		_loginButton 		= (Button)_rootView.findViewById(R.id.loginBtn);
		// Starts disabled; updateLoginButtonState at the end enables it once the required fields
		// have text.
		_loginButton.setEnabled(false);
		_loginButton.setOnClickListener(this);

		_ssoToken.setText("");

		_radioGroup = (RadioGroup)_rootView.findViewById(R.id.radioGroup);
		if (_radioGroup != null) {
			// Switching mode hides the unused field with INVISIBLE, which keeps its space, and
			// recomputes the button state for the fields that now count.
			_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (R.id.qTestUser == checkedId) {
						_qTestPassEditText.setVisibility(View.VISIBLE);
                        _loginMode = MXEnum.MXLoginMode.MXLoginModeNormal;
                        _ssoToken.setVisibility(View.INVISIBLE);
					} else if (R.id.SSOUser == checkedId) {
                        _ssoToken.setVisibility(View.VISIBLE);
                        _qTestPassEditText.setVisibility(View.INVISIBLE);
                        _loginMode = MXEnum.MXLoginMode.MXLoginModeSSO;
					}
					updateLoginButtonState();
				}
			});
		}

		// The mode was reset above, so a fresh view always checks the password radio button, after
		// the listener is attached.
		if (_loginMode == MXEnum.MXLoginMode.MXLoginModeNormal) {
			_qTestButton.setChecked(true);
		}
		updateHeaderBarButton();
		updateLoginButtonState();

		return _rootView;
	}
	
	void updateHeaderBarButton() {
		// The cast requires the host to be MXCreateSessionActivity; any other host throws
		// ClassCastException.
		MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();

		activity.transparentTitleBar();

		// Takes the close-button drawable from the current theme so the left button follows
		// theming.
		int cancelResId  		= MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_close);

		activity.getLeftButton().setVisibility(View.VISIBLE);
		activity.getLeftButton().setBackgroundResource(cancelResId);
		
		activity.getTitleTextView().setVisibility(View.GONE);
		activity.getRightButton().setVisibility(View.GONE);
	}
	
	private void updateLoginButtonState() {
		// While a login runs, shown by the spinner, the button stays locked.
		if (_loginIndicator.getVisibility() == View.VISIBLE) {
			return;
		}
		// The host field is not required; in password mode, user "a" with an empty password leaves
		// the button disabled.
		if (_loginMode == MXEnum.MXLoginMode.MXLoginModeNormal) {
			if (!TextUtils.isEmpty(_qTestUserEditText.getText())
                    && !TextUtils.isEmpty(_qTestPassEditText.getText())) {
                _loginButton.setEnabled(true);
			} else {
                _loginButton.setEnabled(false);
			}
		} else {
            if (TextUtils.isEmpty(_ssoToken.getText())) {
                _loginButton.setEnabled(false);
            } else {
                _loginButton.setEnabled(true);
            }
		}
    }
	
	@Override
    public void onClick(View v) {
		if (v.equals(_loginButton) ) {
			hideKeyboard();
			MXConfigs config = MXConfigs.sharedInstance();

            // The host is saved only while its field is shown; otherwise the configured host stays
            // as it is.
            if (_qTestHostEditText.getVisibility() == View.VISIBLE) {
                config.setqTestHost(_qTestHostEditText.getText().toString());
            }

			String username = _qTestUserEditText.getText().toString();
			String password = _qTestPassEditText.getText().toString();
			String testerName = username;

			// Locks before executing so the spinner shows and text edits cannot re-enable the
			// button while the request runs.
			lockButtons(true);
			MXAuthenticateConnection authenticateTask;
			if (_loginMode == MXEnum.MXLoginMode.MXLoginModeNormal) {
				authenticateTask = new MXAuthenticateConnection(username, password, testerName, this);
			} else {
				// The SSO task is held as an MXAuthenticateConnection, so its success and failure
				// also match the MXAuthenticateConnection checks in the callbacks.
				authenticateTask = new MXSSOAuthenticationConnection(_ssoToken.getText().toString(), this);
			}
			authenticateTask.execute();
		}
    }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateLoginButtonState();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
 	 	// This check stands apart from the chain below: a host "Next" moves focus to the user
 	 	// field.
 	 	if ( v.equals(_qTestHostEditText) &&  actionId == EditorInfo.IME_ACTION_NEXT) {
 	 		_qTestUserEditText.requestFocus();
 	 	}

		if ( v.equals(_qTestUserEditText) &&  actionId == EditorInfo.IME_ACTION_NEXT) {
			_qTestPassEditText.requestFocus();
        // Done Click on Password EditText.
		} else if ( v.equals(_qTestPassEditText) &&  actionId == EditorInfo.IME_ACTION_DONE) {
			MXUtils.hideKeyboard(this.getActivity(), _qTestPassEditText);
        // Done Click on SSO Token EditText.
		} else if ( v.equals(_ssoToken) &&  actionId == EditorInfo.IME_ACTION_DONE) {
            MXUtils.hideKeyboard(this.getActivity(), _ssoToken);
        }

		// Returning false leaves the action unconsumed, so the system's default handling still
		// runs after the focus or keyboard change.
		return false;
	}
	
	@Override
	public void hideKeyboard() {
    	MXUtils.hideKeyboard(this.getActivity(), _qTestHostEditText);
        MXUtils.hideKeyboard(this.getActivity(), _ssoToken);
		MXUtils.hideKeyboard(this.getActivity(), _qTestPassEditText);
		MXUtils.hideKeyboard(this.getActivity(), _qTestUserEditText);
	}
	
	/**
	 * runOnUiThread runs the update at once on the UI thread and posts it otherwise, so network
	 * callbacks can call this. The spinner visibility set here is what updateLoginButtonState
	 * treats as busy.
	 */
	void lockButtons(Boolean locked) {
		final Boolean _locked = locked;
		
		getActivity().runOnUiThread(new Runnable() {
			public void run()  {
				_loginButton.setEnabled(!_locked);
				_qTestButton.setEnabled(!_locked);
				if (_locked) {
					_loginIndicator.setVisibility(View.VISIBLE);
					_loginIndicator.setIndeterminate(true);
				} else {
					_loginIndicator.setVisibility(View.INVISIBLE);
					_loginIndicator.setIndeterminate(false);
				}
			}
		});
	}
	
	@Override
    public void onNetworkTaskSucceeded(MXNetworkConnection task, Object obj) {
		// The task type selects the step, and each branch starts the next request with this
		// fragment as listener.
		if (task instanceof MXGetProjectPermissionConnection) {
	        MXNetworkResponse response = (MXNetworkResponse) obj;
	        ArrayList<MXProject> availProject = new ArrayList<>();

	        // The body is parsed again for each project. A project is kept when an entry whose
	        // project_id matches, ignoring case, has both can_view and can_edit true. A JSON error
	        // is printed and ends only that project's check.
	        for (MXProject p : _projectList) {
	        	try {
	    			JSONObject jsonObject   = new JSONObject(response.resultBody);
	    			JSONArray jsonArray     = jsonObject.getJSONArray("permission");
	    			
	    			int len = jsonArray.length();
	    			for (int i = 0; i < len; i++) {
	    				JSONObject projectPermission = jsonArray.getJSONObject(i);
	    				if (p.projectId.compareToIgnoreCase(projectPermission.getString("project_id")) == 0) {
	    					JSONObject sessionJSON = projectPermission.getJSONObject("session");
	    					
	    					boolean canView = sessionJSON.getBoolean("can_view");
	    					boolean canEdit = sessionJSON.getBoolean("can_edit");
	    					
	    					if (canView && canEdit) {
	    						availProject.add(p);
	    					}
	    				}
	    			}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	        }

	        // The filtered list replaces _projectList in place and goes into user settings even
	        // when empty. With no usable project, no settings request is made, the activity
	        // stays open and the form unlocks.
	        _projectList.clear();
	        _projectList.addAll(availProject);
	        MXConfigs.sharedInstance().getUserSettings().setUserProjectList(_projectList);

	        // Only the first usable project has its settings fetched; returning keeps the form
	        // locked while that request runs.
	        if (availProject.size() > 0) {
	            _firstProject = availProject.get(0);
	            if (_firstProject != null) {
					MXGetProjectSettingConnection projectSettingTask = new MXGetProjectSettingConnection(_firstProject.projectId);
					projectSettingTask.addTaskListener(this);
					projectSettingTask.execute();

					return;
				}
            }
	        lockButtons(false);
	    } else if (task instanceof MXGetMeXplorerHostConnection) {
            MXGetProjectsConnection projectsTask = new MXGetProjectsConnection(this);
        	projectsTask.execute();

	    } else if (task instanceof MXAuthenticateConnection) {
	    	// Either kind of authentication success, password or SSO, leads to the host lookup.
	    	MXGetMeXplorerHostConnection hostTask = new MXGetMeXplorerHostConnection(this);
	    	hostTask.execute();
	    	
	    } else if (task instanceof MXGetProjectsConnection) {
	        if (_projectList == null) {
	        	_projectList = new ArrayList<>();
	        }
	        _projectList.clear();
	 
	        // The result is taken as an ArrayList of MXProject; any other type throws
	        // ClassCastException here.
	        ArrayList<MXProject> projectList = (ArrayList<MXProject>) obj;
	        _projectList.addAll(projectList);
	        
	        // Ids "A", "B", "C" give "A,B,C"; an empty list gives an empty string.
	        StringBuilder projectIds = new StringBuilder();
	        int size = _projectList.size();
	        for (int i = 0; i < size; i++) {
	        	projectIds.append(_projectList.get(i).projectId);
	        	
	        	if (i < size - 1) {
	        		projectIds.append(",");
	        	}
	        }

			MXGetProjectPermissionConnection projectPermissionTask = new MXGetProjectPermissionConnection(projectIds.toString());
            projectPermissionTask.addTaskListener(this);
			projectPermissionTask.execute();

			return;
        } else if (task instanceof MXGetProjectSettingConnection) {
            Log.d("eXplorer", "MXGetProjectSettingConnection");

            if (_firstProject != null) {
                MXConfigs.sharedInstance().setProject( _firstProject);
            }

            // Finishing the activity ends the flow, and the form stays locked because the screen
            // is closing.
            getActivity().finish();
        }
	}
	
	@Override
    public void onNetworkTaskFailed(MXNetworkConnection task, Object obj) {
		if (task instanceof MXAuthenticateConnection) {
			final MXNetworkConnection authenTask = task;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					String msg = getString(R.string.str_LoginQtestFailed);
					if (MXEnum.MXLoginMode.MXLoginModeSSO == _loginMode) {
						msg = getString(R.string.str_LoginSSOFailed);
					}

					// Known status codes replace the mode's default message; any other code, for
					// example 401, keeps the generic login-failed text.
					switch (authenTask.getNetworkStatusCode()) {
						case 402:
							msg = getString(R.string.str_err_402_authenticate);
							break;
						case 500:
							msg = getString(R.string.str_err_500_authenticate);
							break;
						case 503:
							msg = getString(R.string.str_err_503_authenticate);
							break;
					}
					MXAlertUtils.alertWithMessage(getActivity(), msg);
				}
			});
		} else {
			// For the other tasks the failure object is taken to be the message string.
			final String failMessage = (String) obj;
            // Without an attached activity the method returns here, so lockButtons(false) below is
            // not reached in this case.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    MXAlertUtils.alertWithMessage(getActivity(), failMessage);
                }
            });
		}

		// Re-enables input after a reported failure so the user can retry. Success unlocks only
		// when no project is usable; otherwise the chain ends by finishing the activity.
		lockButtons(false);
	}

}
