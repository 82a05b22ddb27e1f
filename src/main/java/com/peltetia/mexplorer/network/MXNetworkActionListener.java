/*
 * Outcome callbacks for a network task, each given the task and its result object.
 */
package com.peltetia.mexplorer.network;

import com.peltetia.mexplorer.network.connection.MXNetworkConnection;

public interface MXNetworkActionListener {

	void onNetworkTaskSucceeded(MXNetworkConnection task, Object result);

	void onNetworkTaskFailed(MXNetworkConnection task, Object result);
}
