/*
 * Reads the running application's label, package name and version name from the package manager
 * when constructed.
 */
package com.peltetia.mexplorer.model;

import android.content.Context;
import android.content.pm.PackageManager;

public class MXApplicationInformation {

	public String name;
	public String version;
	public String packageName;

	public MXApplicationInformation(Context context) {
		PackageManager pm = context.getPackageManager();
		packageName = context.getPackageName();
		name = context.getApplicationInfo().loadLabel(pm).toString();
		try {
			version = pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The package is the app's own, so this path should not occur; the version is then
			// empty rather than null.
			version = "";
		}
	}
}
