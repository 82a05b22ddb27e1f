/*
 * Lists the projects on the login server and gives the listener an ArrayList of MXProject that
 * holds only id and name.
 */
package com.peltetia.mexplorer.network.connection;

import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXGetProjectsConnection extends MXNetworkConnection {

	public MXGetProjectsConnection(MXNetworkActionListener listener) {
		addTaskListener(listener);
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		query = MXNetworkUtils.qTestUrl("/api/projects");
	}

	@Override
	protected void createData() {
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		ArrayList<MXProject> projects = new ArrayList<MXProject>();
		try {
			JSONArray array = new JSONObject(result.resultBody).getJSONArray("projects");
			// Every entry needs both "id" and "name". One bad entry, or a missing "projects"
			// array, fails the whole list, while an empty array yields an empty list.
			for (int i = 0; i < array.length(); i++) {
				MXProject project = new MXProject();
				project.projectId = array.getJSONObject(i).getString("id");
				project.name = array.getJSONObject(i).getString("name");
				projects.add(project);
			}
			setResult(projects);
		} catch (JSONException e) {
			// A parse failure is reported as a failed request with a fixed message instead of the
			// server's text.
			_requestFailed = true;
			setResult("Unexpected project list.");
		}
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
