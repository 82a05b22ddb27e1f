/*
 * Toolbar that lets the user pick one annotation tool from a row of toggle buttons. A click maps
 * the pressed button to an MXAnnotationType and stores it in _type. It then rechecks every button
 * so only the matching one stays checked, and passes the type to the delegate if one is set.
 * updateDrawBarStatus can also be called from outside to sync the buttons with a type chosen
 * elsewhere.
 */
package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;

public class MXDrawbar extends LinearLayout implements OnClickListener {
    
    private ToggleButton btPencil;
	private ToggleButton btArrow;
	private ToggleButton btRectangle;
	private ToggleButton btEllipse;
	private ToggleButton btBlur;
	private ToggleButton btNote;
	private ToggleButton btText;
	private ToggleButton btSelect;
	
	/**
	 * Starts as Pencil, but init does not check any button; the buttons show it only after
	 * updateDrawBarStatus runs.
	 */
	private MXEnum.MXAnnotationType _type;
    private MXDrawbarDelegate _delegate;
		
	public MXDrawbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public MXDrawbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXDrawbar(Context context) {
		super(context);
		init();
	}
	
	void init() {
		
		// default select type
		_type = MXAnnotationType.Pencil;
		
		// Inflating with a null parent ignores the layout root's own layout params, so fill-parent
		// params are given explicitly when the view is added.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.mx_draw_bar_layout, null);
		this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		btPencil = (ToggleButton)v.findViewById(R.id.bt_pencil);
		btArrow = (ToggleButton)v.findViewById(R.id.bt_arrow);
		btRectangle = (ToggleButton)v.findViewById(R.id.bt_rectangle);
		btEllipse = (ToggleButton)v.findViewById(R.id.bt_ellipse);
		btBlur = (ToggleButton)v.findViewById(R.id.bt_blur);
		btNote = (ToggleButton)v.findViewById(R.id.bt_note);
		btText = (ToggleButton)v.findViewById(R.id.bt_text);
		btSelect = (ToggleButton)v.findViewById(R.id.bt_select);
		
		btPencil.setOnClickListener(this);
		btArrow.setOnClickListener(this);
		btRectangle.setOnClickListener(this);
		btEllipse.setOnClickListener(this);
		btBlur.setOnClickListener(this);
		btNote.setOnClickListener(this);
		btText.setOnClickListener(this);
		btSelect.setOnClickListener(this);	
	}

	public void updateDrawBarStatus(MXAnnotationType type) {
		
		// Each button is checked exactly when its type matches, which makes the toggles act like a
		// radio group. A type with no button, such as null, leaves all of them unchecked.
		btPencil.setChecked(type == MXAnnotationType.Pencil);
	    btArrow.setChecked(type == MXAnnotationType.Arrow);
	    btRectangle.setChecked(type == MXAnnotationType.Rectangle);
	    btEllipse.setChecked(type == MXAnnotationType.Ellipse);
	    // The blur button stands for the Blackout type.
	    btBlur.setChecked(type == MXAnnotationType.Blackout);
	    btNote.setChecked(type == MXAnnotationType.Note);
	    btText.setChecked(type == MXAnnotationType.TextBox);
	    btSelect.setChecked(type == MXAnnotationType.Select);
		
	}

	@Override
	public void onClick(View v) {
		
		// A click from any view not matched below leaves _type unchanged, yet the buttons are
		// still refreshed and the delegate is still told.
		if(v.equals(btPencil)) {
			_type = MXAnnotationType.Pencil;
		} else if(v.equals(btArrow)) {
			_type = MXAnnotationType.Arrow;
		} else if(v.equals(btRectangle)) {
			_type = MXAnnotationType.Rectangle;
		} else if(v.equals(btEllipse)) {
			_type = MXAnnotationType.Ellipse;
		} else if(v.equals(btBlur)) {
			_type = MXAnnotationType.Blackout;
		} else if(v.equals(btNote)) {
			_type = MXAnnotationType.Note;
		} else if(v.equals(btText)) {
			_type = MXAnnotationType.TextBox;
		} else if(v.equals(btSelect)) {
			_type = MXAnnotationType.Select;
		}
		
		// A ToggleButton flips its own state when clicked, so tapping the active tool would
		// uncheck it; this call checks it again.
		updateDrawBarStatus(_type);
		
		if (_delegate != null) {
			_delegate.drawBarSelectedAnnotation(this, _type);
		}
	}
	
	public void setDrawbarDelegate(MXDrawbarDelegate delegate) {
		_delegate = delegate;
	}
	
	/**
	 * Implemented by the owner of the bar to learn which tool was picked, including repeated picks
	 * of the same tool.
	 */
	public interface MXDrawbarDelegate {
		void drawBarSelectedAnnotation(MXDrawbar bar, MXAnnotationType selectedType);
	}
}
