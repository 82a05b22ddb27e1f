/*
 * The outcome of a record call: succeeded or failed, and nothing more.
 */
package com.peltetia.mexplorer.automation.recordResult;

public class MXRecordResultBase {

	public enum RecordResultEnum {
		SUCCEED, FAILED
	}

	protected RecordResultEnum _result;

	public MXRecordResultBase(RecordResultEnum result) {
		_result = result;
	}
}
