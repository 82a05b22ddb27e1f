/*
 * Lazily builds one pooled Apache HttpClient that every caller of getDefaultHttpsClient shares,
 * with fixed timeouts and a per-route connection cap.
 */
package com.peltetia.mexplorer.network;

import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class MXWebClient {

	/**
	 * Created on the first call; the synchronized getter ensures that concurrent first calls still
	 * build only one client.
	 */
	private static HttpClient _client;

	private MXWebClient() {
	}

	/**
	 * One shared thread-safe client. It always gets its own connection manager: the default one
	 * touches legacy org.apache.http classes that the Android platform shadows, so https is
	 * registered only where SSLConnectionSocketFactory links.
	 */
	public static synchronized HttpClient getDefaultHttpsClient() {
		if (_client == null) {
			RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory());
			try {
				registry.register("https", SSLConnectionSocketFactory.getSocketFactory());
			} catch (LinkageError e) {
				MXLog.Log(LogType.WebService, "https not available: " + e);
			}
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry.build());
			// At most 8 concurrent connections per route; further requests wait for a pooled one
			// to free up.
			manager.setDefaultMaxPerRoute(8);
			// Connecting may take up to 15 s, and a socket read may stay silent up to 60 s, before
			// the request fails.
			_client = HttpClients.custom()
					.setConnectionManager(manager)
					.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(60000).build())
					.build();
		}
		return _client;
	}
}
