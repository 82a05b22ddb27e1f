package com.peltetia.mexplorer.automation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.peltetia.mexplorer.automation.automator.MXAutoCompleteTextView;
import com.peltetia.mexplorer.automation.automator.MXBaseAutomator;
import com.peltetia.mexplorer.automation.automator.MXDatePickerAutomator;
import com.peltetia.mexplorer.automation.automator.MXTextViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXViewAutomator;
import com.peltetia.mexplorer.automation.automator.MXViewPagerAutomator;
import com.peltetia.mexplorer.automation.automator.MXWebViewAutomator;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.util.MXLog;

import java.util.WeakHashMap;

/**
 * Attaches automators to the views of the host activities. The first automator whose component
 * class matches a view is used; plain views get one only when they are clickable.
 */
public class MXAutomationManager {

	private static final MXBaseAutomator[] _automatorTypes = { new MXWebViewAutomator(), new MXViewPagerAutomator(),
			new MXAutoCompleteTextView(), new MXTextViewAutomator(), new MXDatePickerAutomator(), new MXViewAutomator() };

	// view -> its automator, or null once a view was found to need none
	private static final WeakHashMap<View, MXBaseAutomator> _automators = new WeakHashMap<View, MXBaseAutomator>();

	// views appear after onResume too (ViewPager pages, lists, fragments): look again on layout
	private static final ViewTreeObserver.OnGlobalLayoutListener _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Activity activity = getTopActivity();
			if (activity != null) {
				attachAutomators(activity.getWindow().getDecorView());
			}
		}
	};

	/**
	 * Called by MXApplicationManager.onActivityResumed before it takes the activity as the
	 * recorded one. The SDK's own activities are skipped. A different host activity shows a new
	 * screen: the web page's title and URL are cleared and the Automatic profile captures it. The
	 * same host activity coming back keeps them.
	 */
	public static void onActivityResumed(Activity activity) {
		if (MXApplicationManager.isMXActivityName(activity.getClass().getName())) {
			return;
		}
		if (activity != getTopActivity()) {
			MXRecorderManager.sharedInstance().clearWebviewContent();
			MXRecorderManager.sharedInstance().automateTakeNewScreen();
		}
		View decorView = activity.getWindow().getDecorView();
		ViewTreeObserver observer = decorView.getViewTreeObserver();
		observer.removeOnGlobalLayoutListener(_layoutListener);
		observer.addOnGlobalLayoutListener(_layoutListener);
		attachAutomators(decorView);
	}

	/**
	 * The host activity being recorded, or null.
	 */
	public static Activity getTopActivity() {
		return MXApplicationManager.sharedInstance().getRecordingActivity();
	}

	public static MXBaseAutomator findAutomator(View view) {
		return _automators.get(view);
	}

	private static void attachAutomators(View view) {
		if (!_automators.containsKey(view)) {
			MXBaseAutomator automator = null;
			for (MXBaseAutomator type : _automatorTypes) {
				if (type.getComponentClass().isInstance(view) && (type.getComponentClass() != View.class || view.isClickable())) {
					try {
						automator = type.getClass().newInstance();
						automator.setComponent(view);
						if (!automator.installDefaultListeners()) {
							automator = null;
						}
					} catch (Exception e) {
						MXLog.Log(MXLog.LogType.Automator, "Could not attach " + type.getClass().getSimpleName() + " to " + view + ": " + e);
						automator = null;
					}
					break;
				}
			}
			_automators.put(view, automator);
		}
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				attachAutomators(group.getChildAt(i));
			}
		}
	}
}
