package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.view.View;

/**
 * A drawing layer of the editor; subclasses draw what _source holds.
 */
public class MXDrawBaseView extends View {

	protected MXDrawSourceInterface _source;

	public MXDrawBaseView(Context context, MXDrawSourceInterface source) {
		super(context);
		_source = source;
	}
}
