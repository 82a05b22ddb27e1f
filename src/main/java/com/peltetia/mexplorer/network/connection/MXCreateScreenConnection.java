/*
 * Uploads one locally stored screen to its session on the server. createHttpParameters loads the
 * screen into _screen and builds the URL. createData serialises the screenshot and the annotations
 * from that same object. The id in a successful reply is written back to the screen, which is then
 * marked completed and saved. A subclass reuses all of this with another method and URL.
 */
package com.peltetia.mexplorer.network.connection;

import android.util.Base64;

import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MXCreateScreenConnection extends MXNetworkConnection {

	String _screenId;
	/**
	 * Set by createHttpParameters and read by createData and parseSucceededResult, so the
	 * parameters must be created before the body is built.
	 */
	MXScreen _screen;

	public MXCreateScreenConnection(String screenId) {
		_screenId = screenId;
	}

	@Override
	protected void createHttpParameters() {
		defaultRerquestHeader();
		contentType = MXNetworkUtils.JSON;
		httpMethod = MXHttpMethod.POST;
		_screen = MXDataManager.sharedInstance().getScreenById(_screenId);
		if (_screen != null) {
			// With no such screen, or a session not yet on the server, query stays null.
			query = MXNetworkUtils.sessionUrl(_screen.sessionId, "/screens");
		}
	}

	/** JSON with the screenshot as base64 and the annotations: actions, and shapes (blurs included). */
	@Override
	protected void createData() {
		if (_screen == null) {
			return;
		}
		ArrayList<Object> actions = new ArrayList<Object>();
		// Actions send only id, type, description and points; shapes below add color, size and
		// content.
		for (MXAnnotation action : _screen.actions) {
			actions.add(MXNetworkUtils.map("id", action.id, "type", String.valueOf(action.type),
					"description", action.description, "points", points(action)));
		}
		ArrayList<Object> shapes = new ArrayList<Object>();
		ArrayList<MXAnnotation> all = new ArrayList<MXAnnotation>(_screen.shapes);
		// Blurs go into the same shapes list and are cast to MXShape like the shapes, so every
		// entry of both lists must be an MXShape.
		all.addAll(_screen.blurs);
		for (MXAnnotation annotation : all) {
			MXShape shape = (MXShape) annotation;
			shapes.add(MXNetworkUtils.map("id", shape.id, "type", String.valueOf(shape.type), "points", points(shape),
					"color", shape.color, "size", shape.size, "content", shape.content, "description", shape.description));
		}
		String path = _screen.getScreenShotPath();
		String image = null;
		try {
			// The whole file is read into memory and encoded without line breaks; if reading
			// fails, image stays null.
			image = Base64.encodeToString(EntityUtils.toByteArray(new FileEntity(new File(path))), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The image type comes only from the path's extension: ".png" in any case gives image/png,
		// and anything else gives image/jpeg.
		_requestEntity = MXNetworkUtils.jsonEntity("client_id", _screenId, "name", _screen.name, "order", _screen.orderNumber,
				"image", image, "image_type", path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg",
				"annotations", MXNetworkUtils.map("actions", actions, "shapes", shapes));
	}

	static ArrayList<Object> points(MXAnnotation annotation) {
		// Always returns a list, so an annotation without points still sends an empty points list.
		ArrayList<Object> points = new ArrayList<Object>();
		if (annotation.points != null) {
			for (MXPoint point : annotation.points) {
				points.add(MXNetworkUtils.map("x", point.x, "y", point.y));
			}
		}
		return points;
	}

	@Override
	protected void parseSucceededResult(MXNetworkResponse result) {
		try {
			// Any failure here, such as a missing "id" or a null _screen, is caught and reported
			// as a failed request.
			_screen.serverId = new JSONObject(result.resultBody).getString("id");
			_screen.status = MXScreenStatus.MXScreenStatusCompleted;
			MXDataManager.sharedInstance().updateScreen(_screen);
			setResult(_screen.serverId);
		} catch (Exception e) {
			_requestFailed = true;
			setResult("Could not store the screen's server id.");
		}
	}

	@Override
	protected void parseFailedResult(String errorMessage) {
		setResult(MXNetworkUtils.failMessage(errorMessage, _errorCode));
	}
}
