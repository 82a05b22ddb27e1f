/*
 * A record result that also carries the ids of the action and screen involved; the constructor
 * does not check them.
 */
package com.peltetia.mexplorer.automation.recordResult;

public class MXInsertActionResult extends MXRecordResultBase {

	private String _actionId;
	private String _screenId;

	public MXInsertActionResult(String actionId, String screenId, RecordResultEnum result) {
		super(result);
		_actionId = actionId;
		_screenId = screenId;
	}

	public String getActionId() {
		return _actionId;
	}

	public String getScreenId() {
		return _screenId;
	}
}
