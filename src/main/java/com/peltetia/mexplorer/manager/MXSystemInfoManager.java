/*
 * Keeps one shared set of device snapshots (application, system, network and location) that
 * callers read through the getters after calling update(). update() rebuilds the first three at
 * once, then finds the newest last known location and stores it without an address. A worker
 * thread looks that address up with the Geocoder, replaces the location snapshot and notifies
 * every registered listener on that thread. All four fields are volatile, so readers on other
 * threads see each replacement whole.
 */
package com.peltetia.mexplorer.manager;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.peltetia.mexplorer.model.MXApplicationInformation;
import com.peltetia.mexplorer.model.MXLocationInformation;
import com.peltetia.mexplorer.model.MXNetworkInformation;
import com.peltetia.mexplorer.model.MXSystemInformation;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Snapshots of device information. update() refreshes them at once; the address of the last known
 * location is looked up on a worker thread, which then notifies the listeners.
 */
public class MXSystemInfoManager {

	/**
	 * Called on the geocoding thread, not the main thread, once the location snapshot has its
	 * address.
	 */
	public interface MXSystemInfoChangeListener {
		void onSystemInfoChange();
	}

	/**
	 * Created on first use by sharedInstance(), with the context that MXApplicationManager
	 * supplies.
	 */
	private static MXSystemInfoManager _instance;

	private Context _context;
	/**
	 * Copy-on-write, so listeners may be added or removed while the worker thread iterates over
	 * them.
	 */
	private CopyOnWriteArrayList<MXSystemInfoChangeListener> _listeners = new CopyOnWriteArrayList<MXSystemInfoChangeListener>();
	private volatile MXApplicationInformation _appInfo;
	private volatile MXSystemInformation _sysInfo;
	private volatile MXLocationInformation _locationInfo;
	private volatile MXNetworkInformation _netInfo;

	protected MXSystemInfoManager(Context context) {
		_context = context;
	}

	/**
	 * Synchronized, so two threads calling at once still get one instance.
	 */
	public static synchronized MXSystemInfoManager sharedInstance() {
		if (_instance == null)
			_instance = new MXSystemInfoManager(MXApplicationManager.sharedInstance().getApplicationContext());
		return _instance;
	}

	public void addSystemInfoListener(MXSystemInfoChangeListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeSystemInfoListener(MXSystemInfoChangeListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * If no provider has a last known location, the location snapshot becomes null and no listener
	 * is notified by this call.
	 */
	public void update() {
		_appInfo = new MXApplicationInformation(_context);
		_sysInfo = new MXSystemInformation(_context);
		_netInfo = new MXNetworkInformation(_context);

		final Location location = lastKnownLocation();
		if (location == null) {
			_locationInfo = null;
			return;
		}
		// Readers see coordinates straight away; address() is empty until the worker finishes.
		_locationInfo = new MXLocationInformation(location, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = null;
				try {
					// Asks for at most one result; the call can block, which is why it runs off
					// the calling thread.
					List<Address> addresses = new Geocoder(_context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty())
						address = addresses.get(0).getAddressLine(0);
				} catch (Exception e) {
					// A failed lookup is only logged; the snapshot is still replaced below, with a
					// null address.
					MXLog.Log(LogType.General, "Geocoder failed: " + e.toString());
				}
				// Each update() starts its own thread, so a slower lookup from an earlier call may
				// finish last and overwrite a newer snapshot.
				_locationInfo = new MXLocationInformation(location, address);
				for (MXSystemInfoChangeListener listener : _listeners)
					listener.onSystemInfoChange();
			}
		}).start();
	}

	/**
	 * Returns the most recent fix over all enabled providers, or null.
	 */
	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				// Newer time wins; on a tie the provider listed first is kept, e.g. gps at 1000
				// and network at 1000 keeps gps.
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			}
		} catch (SecurityException e) {
			// Without location permission the fixes found so far are kept, and null is returned if
			// there are none.
			MXLog.Log(LogType.General, "No location permission");
		}
		return best;
	}

	public MXApplicationInformation getAppInfo() {
		return _appInfo;
	}

	public MXSystemInformation getSysInfo() {
		return _sysInfo;
	}

	public MXLocationInformation getLocationInfo() {
		return _locationInfo;
	}

	public MXNetworkInformation getNetInfo() {
		return _netInfo;
	}
}
