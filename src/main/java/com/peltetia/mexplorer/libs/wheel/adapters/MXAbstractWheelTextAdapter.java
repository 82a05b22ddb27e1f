package com.peltetia.mexplorer.libs.wheel.adapters;

import android.content.Context;

/**
 * Supplies the wheel's item count and the text of each item.
 */
public abstract class MXAbstractWheelTextAdapter {

	protected Context _context;

	protected MXAbstractWheelTextAdapter(Context context) {
		_context = context;
	}

	protected abstract CharSequence getItemText(int index);

	public abstract int getItemsCount();

	/** The text the wheel shows for index, or null when index is outside the items. */
	public CharSequence getItem(int index) {
		return index >= 0 && index < getItemsCount() ? getItemText(index) : null;
	}
}
