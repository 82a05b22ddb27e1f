package com.peltetia.mexplorer.app;

/**
 * Hands one object from one screen to the next. Network callbacks may read it off the main
 * thread, so the slot is volatile.
 */
public class MXShareReference {

	private static MXShareReference _instance;

	private volatile Object _sharedObject;

	public static synchronized MXShareReference sharedInstance() {
		if (_instance == null)
			_instance = new MXShareReference();
		return _instance;
	}

	public void clear() {
		_sharedObject = null;
	}

	public void setSharedObject(Object object) {
		_sharedObject = object;
	}

	public Object getSharedObject() {
		return _sharedObject;
	}
}
