/*
 * Per-user settings for shake toggling and auto-start with a chosen project, stored through
 * MXPreferenceConnector under keys that end in a user string. loadSettings and saveSettings read
 * and write the same four keys, so both must get the same string for a value to round-trip. The
 * user's project list is held only in memory and is never saved.
 */
package com.peltetia.mexplorer.model;

import android.content.Context;

import com.peltetia.mexplorer.util.MXPreferenceConnector;

import java.util.ArrayList;

public class MXGeneralSettings {

	private Context _context;
	private boolean _toggleShake;
	private boolean _autoStart;
	/**
	 * Empty rather than null until settings are loaded or set.
	 */
	private String _projectId = "";
	private String _projectName = "";
	private ArrayList<MXProject> _userProjectList;

	public MXGeneralSettings(Context context) {
		_context = context;
	}

	/**
	 * Missing keys give false and empty strings. Example: for user "u1" shake is read from
	 * "TOGGLE_SHAKE_u1".
	 */
	public void loadSettings(String userId) {
		_toggleShake = MXPreferenceConnector.readBoolean(_context, "TOGGLE_SHAKE_" + userId, false);
		_autoStart = MXPreferenceConnector.readBoolean(_context, "AUTO_START_" + userId, false);
		_projectId = MXPreferenceConnector.readString(_context, "AUTO_START_PROJECT_ID_" + userId, "");
		_projectName = MXPreferenceConnector.readString(_context, "AUTO_START_PROJECT_NAME_" + userId, "");
	}

	/**
	 * Writes the current values whether or not they changed since loading.
	 */
	public void saveSettings(String username) {
		MXPreferenceConnector.writeBoolean(_context, "TOGGLE_SHAKE_" + username, _toggleShake);
		MXPreferenceConnector.writeBoolean(_context, "AUTO_START_" + username, _autoStart);
		MXPreferenceConnector.writeString(_context, "AUTO_START_PROJECT_ID_" + username, _projectId);
		MXPreferenceConnector.writeString(_context, "AUTO_START_PROJECT_NAME_" + username, _projectName);
	}

	public ArrayList<MXProject> getUserProjectList() {
		return _userProjectList;
	}
	public void setUserProjectList(ArrayList<MXProject> projects) {
		// Copies the list, so later changes by the caller do not reach it; a null argument throws.
		_userProjectList = new ArrayList<MXProject>(projects);
	}

	public boolean isToggleShakeEnable() {
		return _toggleShake;
	}
	public void setToggleShake(boolean enable) {
		_toggleShake = enable;
	}

	public boolean isAutoStartEnable() {
		return _autoStart;
	}
	public void setAutoStartState(boolean enable) {
		_autoStart = enable;
	}

	public String getProjectId() {
		return _projectId;
	}
	public String getProjectName() {
		return _projectName;
	}
	/**
	 * The id and name are set together, so they describe the same project.
	 */
	public void setProjectInfo(String projectId, String projectName) {
		_projectId = projectId;
		_projectName = projectName;
	}
}
