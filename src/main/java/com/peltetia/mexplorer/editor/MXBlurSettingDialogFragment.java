/*
 * Shows a full-screen translucent dialog with four round buttons that pick a blur opacity of 25,
 * 50, 75 or 100 percent. The host calls setOpacity before the view is created so that init can
 * preselect the matching button. It registers a listener through addBlurSettingOnChange. Tapping a
 * new button moves the selection and reports its opacity to the listener, and tapping the
 * background dismisses the dialog.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.view.MXCircleTextButton;

import java.util.ArrayList;

public class MXBlurSettingDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Only one listener is kept; a later addBlurSettingOnChange replaces the earlier one.
	 */
	MXBlurSettingListener _delegate;
	
	View _backgroundView;
	View _dialogView;
	
	ArrayList<MXCircleTextButton> _buttonList;
	
	MXCircleTextButton _button1;
	MXCircleTextButton _button2;
	MXCircleTextButton _button3;
	MXCircleTextButton _button4;
	
	/**
	 * Read only by init during onCreateView, so a setOpacity call after the view exists doesn't
	 * change the shown selection.
	 */
	float _opacity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.mx_blur_setting_layout, container, false);
		_backgroundView = mainView.findViewById(R.id.backgroundView);
		_backgroundView.setOnClickListener(this);
		_dialogView = mainView.findViewById(R.id.dialogView);
		_dialogView.setOnClickListener(this);
		
		_buttonList = new ArrayList<MXCircleTextButton>();
		
		// The text colour comes from a theme attribute, which is resolved to a resource id first.
		int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), 
				R.attr.mx_text_normal_color);
		int color = getResources().getColor(resId);

		_button1 = (MXCircleTextButton) mainView.findViewById(R.id.button1);
		_button1.setText("25%");
		_button1.setTextColor(color);
		_button1.setOnClickListener(this);
		_button2 = (MXCircleTextButton) mainView.findViewById(R.id.button2);
		_button2.setText("50%");
		_button2.setTextColor(color);
		_button2.setOnClickListener(this);
		_button3 = (MXCircleTextButton) mainView.findViewById(R.id.button3);
		_button3.setText("75%");
		_button3.setTextColor(color);
		_button3.setOnClickListener(this);
		_button4 = (MXCircleTextButton) mainView.findViewById(R.id.button4);
		_button4.setText("100%");
		_button4.setTextColor(color);
		_button4.setOnClickListener(this);
		
		_buttonList.add(_button1);
		_buttonList.add(_button2);
		_buttonList.add(_button3);
		_buttonList.add(_button4);
		
		init();
		
		return mainView;
	}
	
	void init() {
		// Rounds up to the next step: 0.6 selects the 75% button, 0 or a negative value the 25%
		// one, and anything above 0.75 the 100% one.
		if(_opacity <= 0.25f) {
			_button1.setSelected(true);
		}
		else if(_opacity > 0.25f && _opacity <= 0.5f) {
			_button2.setSelected(true);
		}
		else if(_opacity > 0.5f && _opacity <= 0.75f) {
			_button3.setSelected(true);
		}
		else {
			_button4.setSelected(true);
		}
	}
	
	public void setOpacity(float opacity){
		_opacity = opacity;
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(_backgroundView)) {
			dismiss();
		}
		else if(v.equals(_dialogView)){
			// Taps on the panel do nothing, so only taps on the background view dismiss the
			// dialog.
			return;
		}
		else {
			MXCircleTextButton textButton = (MXCircleTextButton) v;
			// Tapping the current choice again sends no callback.
			if(textButton.isSelected())
				return;
			
			for(MXCircleTextButton button : _buttonList) {
				button.setSelected(false);
			}
			
			textButton.setSelected(true);
			
			// The selection changes even when no listener is set, and the dialog stays open after
			// a choice.
			if(_delegate != null) {
				float opacity = 0.0f;
				if(textButton.equals(_button1))
					opacity = 0.25f;
				else if(textButton.equals(_button2))
					opacity = 0.5f;
				else if(textButton.equals(_button3))
					opacity = 0.75f;
				else if(textButton.equals(_button4))
					opacity = 1.0f;
				
				_delegate.onBlurChanged(MXBlurSettingDialogFragment.this, opacity);
			}
		}
	}
	
	public interface MXBlurSettingListener {
		public void onBlurChanged(DialogFragment d, float opacity);
	}
	
	public void addBlurSettingOnChange(MXBlurSettingListener delegate) {
		_delegate = delegate;
	}

}
