/*
 * Runs one HTTP call to a web service as a Runnable task and reports the outcome. Subclasses
 * supply the URL in query, the header fields, httpMethod and any body through the abstract hooks.
 * run() checks connectivity, calls those hooks, builds the header list, sends the request through
 * MXWebClient's HttpClient and turns the reply into an MXNetworkResponse with the inner handler.
 * The response then goes to parseSucceededResult or parseFailedResult, and the owner communicator,
 * if still reachable, is handed the task, the failure flag and _result.
 */
package com.peltetia.mexplorer.network.connection;

import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.MXNetworkCommunicator;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.network.MXNetworkUtils;
import com.peltetia.mexplorer.network.MXWebClient;
import com.peltetia.mexplorer.util.MXLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MXNetworkConnection implements Runnable {

	public final static String CLIENT_NAME = "qTest Mobile eXplorer";

	public final static String DEFAULT_IDENTIFY = "DefaultIdentify";
	/**
	 * getClass() here returns the runtime subclass, so each concrete task gets "DefaultIdentify_"
	 * followed by its own simple class name unless a subclass overwrites the field.
	 */
	protected String _identify = DEFAULT_IDENTIFY + "_" + getClass().getSimpleName();

	protected String query;
	protected String apiVersion;
	protected String acceptEncoding;
	protected String authorization;
	protected String clientName;
	protected String clientVersion;
	protected String executorToken;
	protected String contentType;
	protected String fileName;
	protected String jsonString;

	protected long _startRequestTime;
	/**
	 * Only the failure branch of run() writes this, so it reads 200 until some request fails.
	 */
	protected int _errorCode = 200;
	protected boolean _requestFailed;

	protected HttpEntity _requestEntity;
	protected Object _result;

	protected List<NameValuePair> listHeader = new ArrayList<NameValuePair>();
	protected ArrayList<MXNetworkActionListener> _listeners = new ArrayList<MXNetworkActionListener>();

	/**
	 * Held softly, so the communicator can be reclaimed under memory pressure;
	 * sendComminicateMessge then finds null and notifies nobody.
	 */
	protected SoftReference<MXNetworkCommunicator> _networkCommunicatorRef;

	public MXNetworkConnection() {
		// The token is read from MXConfigs once, at construction; a token changed afterwards
		// reaches this task only if authorization is set again before run().
		createRequestHeaders();
	}

	public String getTaskIdentify() {
		return _identify;
	}

	protected MXHttpMethod httpMethod = MXHttpMethod.GET;

	public static final String API_VER1 = "V1";
	protected void createRequestHeaders() {
		authorization = MXConfigs.sharedInstance().getToken();
	}


	@Override
	public void run() {
		MXLog.Log(MXLog.LogType.WebService, "Begin execute task id=" + getTaskIdentify());
		
		MXNetworkResponse result = null;
		// Without a connection no hooks run and no request is sent; the synthetic 400 response
		// takes the failure path below, so parseFailedResult gets this status message.
		if (!MXNetworkUtils.hasInternetConnection(MXApplicationManager.sharedInstance().getApplicationContext())) {
			result = new MXNetworkResponse();
			result.statusMessage = "No internet connection.\nPlease connect to network and try again.";
			result.success = false;
			result.statusCode = 400;
		} else {
			// Order matters: both hooks run before addHeader, so header fields they set
			// (contentType, fileName, executorToken and so on) make it into listHeader.
			createHttpParameters();
			createData();
			addHeader();	

			// log request start time
			_startRequestTime = System.currentTimeMillis();
			// httpMethod defaults to GET; each of the four enum values maps to one sending method.
			if (httpMethod == MXHttpMethod.GET) {
				result = GET();
			} else if (httpMethod == MXHttpMethod.POST) {
				result = POST();
			} else if (httpMethod == MXHttpMethod.PUT) {
				result = PUT();
			} else if (httpMethod == MXHttpMethod.DELETE) {
				result = DELETE();
			}
		}		

		MXLog.Log(MXLog.LogType.WebService, httpMethod.name() + " : " + query + " took " + (System.currentTimeMillis() - _startRequestTime) + " ms");


		// The token value itself is never written to the log, only the fact that one was sent.
		if (!TextUtils.isEmpty(executorToken))
			MXLog.Log(MXLog.LogType.WebService, "Executor Token : <hidden>");

		if (!TextUtils.isEmpty(jsonString))
			MXLog.Log(MXLog.LogType.WebService, "Requese JSON: " + jsonString);

		// success is set by the response handler only for 200, 201, 202 and 204; every other
		// outcome, including an exception inside the sending method, lands in the else branch.
		if (result != null && result.success) {
			// if success
			MXLog.Log(MXLog.LogType.WebService, httpMethod.name() + " success: " + result.resultBody);
			_requestFailed = false;

			parseSucceededResult(result);
		} else {
			// if error

			MXLog.Log(MXLog.LogType.WebService, httpMethod.name() + " fail: " + result.statusCode  + " " + result.statusMessage);
			_errorCode = result.statusCode;
			// A JSON "message" from the error body is preferred; for example a 401 with body
			// {"message":"Invalid token"} passes "Invalid token" to parseFailedResult, while a
			// body without it falls back to the status message.
			if (!TextUtils.isEmpty(result.errorMessage)) {
				MXLog.Log(MXLog.LogType.WebService, "Reason: " + result.errorMessage);
				_requestFailed = true;
				parseFailedResult(result.errorMessage);
			} else {
				_requestFailed = true;
				parseFailedResult(result.statusMessage);
			}
		}
		// Runs on both paths, after the parse hook, so anything the hook stored through setResult
		// is what the communicator receives.
		sendComminicateMessge();
	}

	/** Create all http headers
	 * 	Authorization
	 * 	Content-Type
	 * 	Accept-Encoding
	 * 	x-explorer-api-version
	 * 	x-client-name
	 * 	x-client-version
	 * 	x-filename
	 * 	x-qtest-owner-token */
	private void addHeader() {
		// Each field becomes a header only if non-empty. Entries are appended to listHeader on
		// every call, and the senders use setHeader, so a later entry with the same name replaces
		// an earlier one on the request.
		if (!TextUtils.isEmpty(authorization))
			listHeader.add(new BasicNameValuePair("Authorization", authorization));
		if (!TextUtils.isEmpty(contentType))
			listHeader.add(new BasicNameValuePair("Content-Type", contentType));
		if (!TextUtils.isEmpty(acceptEncoding))
			listHeader.add(new BasicNameValuePair("Accept-Encoding", acceptEncoding));
		if (!TextUtils.isEmpty(apiVersion))
			listHeader.add(new BasicNameValuePair("x-explorer-api-version", apiVersion));
		if (!TextUtils.isEmpty(clientName))
			listHeader.add(new BasicNameValuePair("x-client-name", clientName));
		if (!TextUtils.isEmpty(clientVersion))
			listHeader.add(new BasicNameValuePair("x-client-version", clientVersion));
		if (!TextUtils.isEmpty(fileName))
			listHeader.add(new BasicNameValuePair("x-filename", fileName));
		if (!TextUtils.isEmpty(executorToken))
			listHeader.add(new BasicNameValuePair("x-qtest-owner-token", executorToken));
	}

	/**
	 * These values take effect only if set before addHeader runs inside run(), for instance from a
	 * constructor or the createHttpParameters hook.
	 */
	protected void defaultRerquestHeader() {
		contentType			= "application/x-www-form-urlencoded";
		apiVersion			= API_VER1;
		acceptEncoding		= "gzip";
	}

	public int getNetworkStatusCode() {
		return _errorCode;
	}

	public void setNetworkCommunicator(MXNetworkCommunicator networkComminicator){
		_networkCommunicatorRef = new SoftReference<MXNetworkCommunicator>(networkComminicator);
	}

	public MXNetworkCommunicator getNetworkComnunicator() {
		// Returns null both when no communicator was set and when the soft reference has been
		// cleared.
		return _networkCommunicatorRef == null ? null : _networkCommunicatorRef.get();
	}

	protected void sendComminicateMessge(){
		// The getter is called twice, so the reference could in principle be cleared between the
		// check and the call.
		if(getNetworkComnunicator() != null)
			getNetworkComnunicator().handleNetworkRequest(this, _requestFailed, _result);
	}

	void setResult(Object result) {
		_result = result;
	}

	public void execute() {
		MXNetworkCommunicator.sharedInstance().execute(this);
	}

	public void removeTask() {
		MXNetworkCommunicator.sharedInstance().removeTask(this);
	}

	public void fireCompleteAction() {
		if (_listeners != null) {
			for (MXNetworkActionListener listener : _listeners) {
				if (listener != null) {
					listener.onNetworkTaskSucceeded(this, _result);
				}
			}
		}
	}

	public void fireFailAction() {
		if (_listeners != null) {
			for (MXNetworkActionListener listener : _listeners) {
				if (listener != null) {
					listener.onNetworkTaskFailed(this, _result);
				}
			}
		}
	}

	public void addTaskListener(MXNetworkActionListener listener) {
		// Null and already-present listeners (by equals) are ignored, so a listener is notified at
		// most once per fire call.
		if (listener != null && !hasListener(listener)) {
			_listeners.add(listener);
		}
	}

	boolean hasListener(MXNetworkActionListener listener) {
		return (_listeners != null && _listeners.contains((listener)));
	}

	public ArrayList<MXNetworkActionListener> getAllListeners() {
		// Returns the live list, so callers that modify it change who is notified.
		return _listeners;
	}

	public void removeListener(MXNetworkActionListener listener) {
		if (hasListener(listener)) {
			_listeners.remove((listener));
		}
	}

	/**
	 * Called first in run(), on the worker thread, only when a connection exists; the place to set
	 * query, httpMethod and header fields.
	 */
	protected abstract void createHttpParameters();

	/**
	 * Called right after createHttpParameters; POST and PUT send _requestEntity only if this or an
	 * earlier step set it.
	 */
	protected abstract void createData();

	protected abstract void parseSucceededResult(MXNetworkResponse result);

	protected abstract void parseFailedResult(String errorMessage);

	enum MXHttpMethod {
		GET,
		POST,
		PUT,
		DELETE;
	}

	public class MXNetworkResponseHandler implements ResponseHandler<MXNetworkResponse> {

		@Override
		public MXNetworkResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			MXNetworkResponse result = new MXNetworkResponse();

			// Read the response
			String responseData = null;

			// Chunked bodies are read line by line and line terminators are dropped, so a
			// multi-line body arrives joined into one line. A reply without a body, such as 204,
			// reads as an empty one.
			if (response.getEntity() == null) {
				responseData = "";
			} else if (response.getEntity().isChunked()) {
				HttpEntity entity = response.getEntity();
				InputStream in = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				responseData = stringBuilder.toString();
			} else {
				responseData = EntityUtils.toString(response.getEntity());
			}

			// Every response header is copied into a new list so the result does not depend on the
			// HttpResponse after the handler returns.
			Header[] headers = response.getAllHeaders();
			result.headers = new ArrayList<Header>(Arrays.asList(headers));
			result.statusCode = response.getStatusLine().getStatusCode();
			// statusMessage is filled even for successful codes; run() uses it only when
			// errorMessage is empty.
			result.statusMessage = MXNetworkResponse.errorMessageFromResponse(response);
			result.resultBody = responseData;

			// Only 200, 201, 202 and 204 count as success; any other code, including other 2xx
			// codes, is a failure, and the body is then read for a JSON "message" field.
			if (result.statusCode != 200 && result.statusCode != 202 && result.statusCode != 201 && result.statusCode != 204) {
				result.success = false;
				result.errorMessage = parseErrorMessage(responseData);
			} else {
				result.success = true;
			}

			return result;
		}

		/**
		 * Returns null when the body is empty, is not a JSON object, or has no "message" key,
		 * since getString throws JSONException for a missing key.
		 */
		String parseErrorMessage(String responseData) {
			String errorMessage = null;
			if (!TextUtils.isEmpty(responseData)) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseData);
					errorMessage = jsonObject.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return errorMessage;
		}
	}

	protected MXNetworkResponse GET() {
		MXNetworkResponse result = new MXNetworkResponse();
		try {
			// Create the httpClient
			HttpClient httpClient = MXWebClient.getDefaultHttpsClient();
			HttpGet getMethod = new HttpGet();
			// A query that is not a valid URI throws URISyntaxException before anything is sent,
			// and its message becomes the statusMessage.
			URI getURI = new URI(query);
			getMethod.setURI(getURI);
			
			for (NameValuePair nvp : listHeader) {
				getMethod.setHeader(nvp.getName(), nvp.getValue());
			}
			// On success the handler's response replaces the placeholder created above.
			result = httpClient.execute(getMethod, new MXNetworkResponseHandler());
		} catch (ClientProtocolException e) {
			// Here result is still the fresh placeholder; only statusMessage is filled, every
			// other field keeps what MXNetworkResponse's constructor gave it.
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return result;
	}

	protected MXNetworkResponse POST() {
		MXNetworkResponse result = new MXNetworkResponse();
		try {
			// Create the httpClient
			HttpClient httpClient = MXWebClient.getDefaultHttpsClient();
			HttpPost postMethod = new HttpPost();
			URI postURI = new URI(query);
			postMethod.setURI(postURI);
			
			for (NameValuePair nvp : listHeader) {
				postMethod.setHeader(nvp.getName(), nvp.getValue());
			}

			// Without an entity the POST goes out with no body.
			if (_requestEntity != null) {
				postMethod.setEntity(_requestEntity);
			}

			result = httpClient.execute(postMethod, new MXNetworkResponseHandler());
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return result;
	}

	protected MXNetworkResponse PUT() {
		MXNetworkResponse result = new MXNetworkResponse();
		try {
			// Create the httpClient
			HttpClient httpClient = MXWebClient.getDefaultHttpsClient();
			HttpPut putMethod = new HttpPut();
			URI putURI = new URI(query);
			putMethod.setURI(putURI);
			

			for (NameValuePair nvp : listHeader) {
				putMethod.setHeader(nvp.getName(), nvp.getValue());
			}

			if (_requestEntity != null) {
				putMethod.setEntity(_requestEntity);
			}

			result = httpClient.execute(putMethod, new MXNetworkResponseHandler());
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return result;
	}

	protected MXNetworkResponse DELETE() {
		MXNetworkResponse result = new MXNetworkResponse();
		try {
			// Create the httpClient
			HttpClient httpClient = MXWebClient.getDefaultHttpsClient();

			HttpDelete delMethod = new HttpDelete();
			URI delURI = new URI(query);
			delMethod.setURI(delURI);
		
			for (NameValuePair nvp : listHeader) {
				delMethod.setHeader(nvp.getName(), nvp.getValue());
			}
		
			// Unlike POST and PUT, DELETE never attaches _requestEntity, even when one was built.
			result = httpClient.execute(delMethod, new MXNetworkResponseHandler());
		} catch (ClientProtocolException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (URISyntaxException e) {
			result.statusMessage = e.getMessage();
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Form-encodes a value with UTF-8, so "a b&c" becomes "a+b%26c"; if the encoding is reported
	 * unsupported the input is returned unchanged.
	 */
	protected String getURLEncoder(String value) {
		try {
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	protected String parseResponse(HttpResponse httpResponse) {
		return parseHttpEntity(httpResponse.getEntity());
	}

	/**
	 * Reads the whole entity with its declared charset; any failure yields the empty string
	 * instead of an exception.
	 */
	protected String parseHttpEntity(HttpEntity entity) {
		String result = "";
		try {
			result = EntityUtils.toString(entity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Only detaches listeners; headers, the result and the communicator reference are left as they
	 * are.
	 */
	public void cleanup() {
		if (_listeners != null) {
			_listeners.clear();
		}
	}
}
