/*
 * Writes debug-level Android log lines under one tag, each prefixed with its LogType name in
 * brackets. LogMem reports the runtime's max, total and free heap, truncated to whole KB.
 */
package com.peltetia.mexplorer.util;

import android.util.Log;

public class MXLog {

	public enum LogType {
		General, Automator, WebService, WebView, Database, MXService
	}

	private static final String TAG = "eXplorer";

	public static void Log(LogType type, String msg) {
		Log.d(TAG, "[" + type.name() + "] " + msg);
	}

	public static void LogMem() {
		Runtime rt = Runtime.getRuntime();
		Log(LogType.General, "Memory max: " + rt.maxMemory() / 1024 + " KB, total: "
				+ rt.totalMemory() / 1024 + " KB, free: " + rt.freeMemory() / 1024 + " KB");
	}
}
