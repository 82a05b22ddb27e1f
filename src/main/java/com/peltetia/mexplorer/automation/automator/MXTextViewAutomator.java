package com.peltetia.mexplorer.automation.automator;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXSession;

/**
 * Records typing in an EditText: focus starts tracking the text, the editor action (Done, Enter)
 * flushes it. The query box inside a SearchView (android or ActionBarSherlock) is recorded as the
 * SearchView itself.
 */
public class MXTextViewAutomator extends MXViewAutomator implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

	/** Set after an editor action recorded the typing, so the next flush skips it once. */
	public static boolean isPressOnEditorAction = false;

	@Override
	public Class<?> getComponentClass() {
		return EditText.class;
	}

	@Override
	public String getComponentType() {
		return "edit box";
	}

	@Override
	public View getView() {
		View view = super.getView();
		for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
			if (p instanceof SearchView || p instanceof com.actionbarsherlock.widget.SearchView) {
				return (View) p;
			}
		}
		return view;
	}

	@Override
	public boolean installDefaultListeners() {
		super.installDefaultListeners();
		chainListenerFor(View.OnFocusChangeListener.class, "setOnFocusChangeListener");
		chainListenerFor(TextView.OnEditorActionListener.class, "setOnEditorActionListener");
		if (super.getView().isFocused()) {
			MXRecorderManager.sharedInstance().onFocusChange(getView());
		}
		return true;
	}

	@Override
	protected Object getListener(Class<?> listenerClass) throws Exception {
		if (listenerClass != TextView.OnEditorActionListener.class) {
			return super.getListener(listenerClass);
		}
		// TextView keeps it in mEditor.mInputContentType, both created on demand.
		Object editor = readField(TextView.class, getComponent(), "mEditor");
		Object contentType = editor != null ? readField(editor.getClass(), editor, "mInputContentType") : null;
		return contentType != null ? readField(contentType.getClass(), contentType, "onEditorActionListener") : null;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			MXRecorderManager.sharedInstance().onFocusChange(getView());
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		MXRecorderManager.sharedInstance().onEditorAction(getView());
		MXSession session = MXDataManager.sharedInstance().getActiveSession();
		if (session != null && session.isRecording()) {
			isPressOnEditorAction = true;
		}
		return false;
	}
}
