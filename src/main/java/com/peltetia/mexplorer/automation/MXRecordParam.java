/*
 * Carries a RecordAction for one record call, together with an optional action id and screen id;
 * the one-argument constructor leaves both ids null.
 */
package com.peltetia.mexplorer.automation;

public class MXRecordParam {

	public enum RecordAction {
		RA_FORCE_NEW_SCREEN, RA_NO_NEW_SCREEN, RA_RELACE_SCREEN, RA_TRY_NEW_SCREEN,
		RA_UPDATE_ACTION_DESCRIPTION_REPLACE_SCREEN, RA_UPDATE_ACTION_DESCRIPTION
	}

	private String _actionId;
	private String _screenId;
	private RecordAction _recordAction;

	public MXRecordParam(RecordAction recordAction) {
		this(null, null, recordAction);
	}

	/**
	 * Neither id is checked here, so either may be null.
	 */
	public MXRecordParam(String actionId, String screenId, RecordAction recordAction) {
		_actionId = actionId;
		_screenId = screenId;
		_recordAction = recordAction;
	}

	public String getActionId() {
		return _actionId;
	}

	public String getScreenId() {
		return _screenId;
	}

	public RecordAction getRecordAction() {
		return _recordAction;
	}
}
