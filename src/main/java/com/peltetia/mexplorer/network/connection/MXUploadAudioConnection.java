/*
 * Uploads one annotation's audio recording as the raw request body to its screen's server record,
 * and deletes the local file once the server has accepted it.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;

import java.io.File;
import java.net.URLConnection;

import org.apache.http.entity.FileEntity;

public class MXUploadAudioConnection extends MXNetworkConnection {

	String _screenId;
	MXAnnotation _annotation;

	public MXUploadAudioConnection(String screenId, MXAnnotation annotation) {
		_screenId = screenId;
		_annotation = annotation;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		httpMethod = MXHttpMethod.POST;
		fileName = new File(_annotation.audioFileURL).getName();
		// The type is guessed from the file name's extension; an unknown extension falls back to
		// application/octet-stream.
		contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		MXScreen screen = MXDataManager.sharedInstance().getScreenById(_screenId);
		if (screen != null && !TextUtils.isEmpty(screen.serverId)) {
			// The screen must already be on the server, or query stays null. The annotation id
			// travels as a query parameter.
			query = MXNetworkUtils.eXplorerUrl("/api/screens/" + screen.serverId + "/audio?annotation_id=" + getURLEncoder(_annotation.id));
		}
	}

	@Override
	protected void createData() {
		_requestEntity = new FileEntity(new File(_annotation.audioFileURL));
	}

	/** A local audio file that no longer exists counts as uploaded. */
	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		// The file is deleted only after success, so a failed upload keeps it. The delete's return
		// value is not checked.
		new File(_annotation.audioFileURL).delete();
		setResult(result);
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
