/*
 * Runs network connections on a shared pool of four daemon threads and tracks each pending one, by
 * identity, with its Future. A task reports through handleNetworkRequest, which removes it and
 * posts the matching fire call to the main thread. Removing a task before it reports keeps its
 * listeners from firing.
 */
package com.peltetia.mexplorer.network;

import android.os.Handler;
import android.os.Looper;

import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class MXNetworkCommunicator {

	protected static MXNetworkCommunicator _instance;

	/**
	 * Identity keys keep distinct tasks apart even if they compare equal.
	 */
	private final IdentityHashMap<MXNetworkConnection, Future<?>> _tasks = new IdentityHashMap<MXNetworkConnection, Future<?>>();
	private final ExecutorService _executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "MXNetwork");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static synchronized MXNetworkCommunicator sharedInstance() {
		if (_instance == null) {
			_instance = new MXNetworkCommunicator();
		}
		return _instance;
	}

	public synchronized void execute(final MXNetworkConnection task) {
		task.setNetworkCommunicator(this);
		// The lock is held while submitting and storing, so a fast task's report, which takes the
		// same lock, waits until its entry exists.
		_tasks.put(task, _executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					MXLog.Log(LogType.WebService, "Task " + task.getTaskIdentify() + " crashed: " + t);
					synchronized (MXNetworkCommunicator.this) {
						// A crashed task is dropped without calling either listener.
						_tasks.remove(task);
					}
				}
			}
		}));
	}

	public synchronized void removeTask(MXNetworkConnection task) {
		Future<?> future = _tasks.remove(task);
		if (future != null) {
			// Passing false lets a task that is already running finish; its later report is then
			// ignored.
			future.cancel(false);
		}
	}

	/** Called on the worker thread; listeners are fired on the main thread with the task's result. */
	public void handleNetworkRequest(final MXNetworkConnection task, final boolean failed, Object result) {
		synchronized (this) {
			// Only the first report for a task still tracked goes on; removed tasks and repeat
			// reports are dropped.
			if (_tasks.remove(task) == null) {
				return;
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (failed) {
					task.fireFailAction();
				} else {
					task.fireCompleteAction();
				}
			}
		});
	}
}
