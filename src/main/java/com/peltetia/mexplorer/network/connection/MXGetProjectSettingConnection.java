/*
 * Downloads one project's note types and time types from the login server. It converts them to
 * model objects with parsed colors and saves both lists under the project id through
 * MXDataManager. The raw response is the result.
 */
package com.peltetia.mexplorer.network.connection;

import android.graphics.Color;

import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MXGetProjectSettingConnection extends MXNetworkConnection {

	String _projectId;

	public MXGetProjectSettingConnection(String projectId) {
		_projectId = projectId;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		query = MXNetworkUtils.qTestUrl("/api/projects/" + getURLEncoder(_projectId) + "/settings");
	}

	@Override
	protected void createData() {
	}

	/** Stores the project's note types and time types; colors come as "#RRGGBB". */
	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		try {
			JSONObject json = new JSONObject(result.resultBody);
			ArrayList<MXNoteType> noteTypes = new ArrayList<MXNoteType>();
			// Both arrays are required; a missing one fails the request before anything is saved.
			JSONArray array = json.getJSONArray("note_types");
			for (int i = 0; i < array.length(); i++) {
				MXNoteType type = new MXNoteType();
				type.noteTypeId = array.getJSONObject(i).getString("id");
				type.noteName = array.getJSONObject(i).getString("name");
				// Color.parseColor throws IllegalArgumentException on a malformed color, which is
				// why the catch below takes any Exception rather than only JSONException.
				type.noteColor = Color.parseColor(array.getJSONObject(i).getString("color"));
				noteTypes.add(type);
			}
			ArrayList<MXTimeType> timeTypes = new ArrayList<MXTimeType>();
			array = json.getJSONArray("time_types");
			for (int i = 0; i < array.length(); i++) {
				MXTimeType type = new MXTimeType();
				type.timeTypeId = array.getJSONObject(i).getString("id");
				type.timeTypeName = array.getJSONObject(i).getString("name");
				type.timeTypeColor = Color.parseColor(array.getJSONObject(i).getString("color"));
				timeTypes.add(type);
			}
			// Saving starts only after both lists have parsed, so a parse failure never leaves one
			// kind saved without the other.
			MXDataManager.sharedInstance().saveNoteTypes(_projectId, noteTypes);
			MXDataManager.sharedInstance().saveTimeTypes(_projectId, timeTypes);
			setResult(result);
		} catch (Exception e) {
			_requestFailed = true;
			setResult("Unexpected project settings.");
		}
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
