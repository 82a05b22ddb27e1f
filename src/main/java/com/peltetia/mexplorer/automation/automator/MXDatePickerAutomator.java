package com.peltetia.mexplorer.automation.automator;

import android.widget.DatePicker;

import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.util.MXLog;

import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * Records the date a tester sets in a DatePicker as "enter_date" with that date (yyyy-MM-dd). The
 * recorder puts it in the place of the tap that opened the picker.
 */
public class MXDatePickerAutomator extends MXViewAutomator implements DatePicker.OnDateChangedListener {

	@Override
	public Class<?> getComponentClass() {
		return DatePicker.class;
	}

	@Override
	public String getComponentType() {
		return "date";
	}

	/**
	 * The host's listener is kept in the picker's delegate and called after the automator; init
	 * sets the proxy on every API level.
	 */
	@Override
	public boolean installDefaultListeners() {
		DatePicker picker = (DatePicker) getComponent();
		try {
			Object delegate = readField(DatePicker.class, picker, "mDelegate");
			Object existing = readField(delegate.getClass().getSuperclass(), delegate, "mOnDateChangedListener");
			Object proxy = Proxy.newProxyInstance(DatePicker.OnDateChangedListener.class.getClassLoader(),
					new Class[] { DatePicker.OnDateChangedListener.class }, new MXInvocationHandler(this, existing));
			picker.init(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), (DatePicker.OnDateChangedListener) proxy);
		} catch (Exception e) {
			MXLog.Log(MXLog.LogType.Automator, "Could not chain the date listener of " + picker + ": " + e);
		}
		return true;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		MXRecordingData data = MXRecordingData.parseFromView(view, getComponentType());
		data.viewValue = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
		record("enter_date", data, null);
	}
}
