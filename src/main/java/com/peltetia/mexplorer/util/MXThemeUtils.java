package com.peltetia.mexplorer.util;

import android.content.Context;
import android.util.TypedValue;

public class MXThemeUtils {

	/**
	 * Returns the resource the theme attribute points at, or 0 for attribute 0 or an unresolved
	 * attribute.
	 */
	public static int getDefaultResourceIdByAttribute(Context context, int attrId) {
		TypedValue value = new TypedValue();
		if (attrId != 0 && context.getTheme().resolveAttribute(attrId, value, true))
			return value.resourceId;
		return 0;
	}
}
