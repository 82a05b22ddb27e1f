/*
 * Offers a 4×4 grid of round sample buttons, one row per color (red, yellow, blue, gray) and one
 * column per font size (14, 18, 22, 26), and reports the picked size and color. setText must be
 * called before the view is created, because onCreateView loads the colors, wires the buttons and
 * then calls init, which pre-selects the button nearest the current setting. A tap on an
 * unselected button clears every other selection and sends that button's own size and color to the
 * single MXTextSettingListener. A tap on the background dismisses the dialog.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.view.MXCircleTextButton;

import java.util.ArrayList;

public class MXTextSettingDialogFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Root of the layout; a tap on it dismisses the dialog.
	 */
	View _backgroundView;
	View _dialogView;
	/**
	 * Grid cells, assigned in onCreateView from ids button1 to button16 in row order: red 1–4,
	 * yellow 5–8, blue 9–12, gray 13–16.
	 */
	MXCircleTextButton _redButton1;
	MXCircleTextButton _redButton2;
	MXCircleTextButton _redButton3;
	MXCircleTextButton _redButton4;
	MXCircleTextButton _yellowButton1;
	MXCircleTextButton _yellowButton2;
	MXCircleTextButton _yellowButton3;
	MXCircleTextButton _yellowButton4;
	MXCircleTextButton _blueButton1;
	MXCircleTextButton _blueButton2;
	MXCircleTextButton _blueButton3;
	MXCircleTextButton _blueButton4;
	MXCircleTextButton _grayButton1;
	MXCircleTextButton _grayButton2;
	MXCircleTextButton _grayButton3;
	MXCircleTextButton _grayButton4;
	
	/**
	 * Holds all sixteen buttons; onClick uses it to clear the old selection.
	 */
	ArrayList<MXCircleTextButton> _buttonList;
	
	/**
	 * Current setting from setText, read only by init to choose the initial button; onClick does
	 * not update it.
	 */
	float _fontSize;
	/**
	 * Column sizes from small to large; they also serve as the upper bounds of the size ranges in
	 * init.
	 */
	int _fontSize1 = 14;
	int _fontSize2 = 18;
	int _fontSize3 = 22;
	int _fontSize4 = 26;
	int _textColor;
	
	/**
	 * Loaded from color resources in onCreateView; init matches _textColor against them by exact
	 * int equality.
	 */
	int _redColor;
	int _yellowColor;
	int _blueColor;
	int _grayColor;
	
	/**
	 * Receives the size and color of the newly selected button, not the values given to setText.
	 */
	public interface MXTextSettingListener {
		public void onTextChanged(DialogFragment dialog, float fontSize, int textColor);
	}
	
	MXTextSettingListener _delegate;

	public MXTextSettingDialogFragment() {
		// Empty constructor required for DialogFragment
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //removes title bar
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.mx_text_setting_layout, container, false);
        
        _backgroundView = mainView.findViewById(R.id.backgroundView);
        _backgroundView.setOnClickListener(this);
        
        _dialogView = mainView.findViewById(R.id.dialogView);
        _dialogView.setOnClickListener(this);
        
        // Read before init runs, because init compares _textColor with these values.
        _redColor = getActivity().getResources().getColor(R.color.mx_draw_red);
        _yellowColor = getActivity().getResources().getColor(R.color.mx_draw_yellow);
        _blueColor = getActivity().getResources().getColor(R.color.mx_draw_blue);
        _grayColor = getActivity().getResources().getColor(R.color.mx_draw_gray);
        
        _buttonList = new ArrayList<MXCircleTextButton>();
        
        // Red row: each button gets the row color, its column size and this fragment as click
        // handler.
        _redButton1 = (MXCircleTextButton) mainView.findViewById(R.id.button1);
        _redButton1.setTextColor(_redColor);
        _redButton1.setFontSize(_fontSize1);
        _redButton1.setOnClickListener(this);
        
        _redButton2 = (MXCircleTextButton) mainView.findViewById(R.id.button2);
        _redButton2.setTextColor(_redColor);
        _redButton2.setFontSize(_fontSize2);
        _redButton2.setOnClickListener(this);
        
        _redButton3 = (MXCircleTextButton) mainView.findViewById(R.id.button3);
        _redButton3.setTextColor(_redColor);
        _redButton3.setFontSize(_fontSize3);
        _redButton3.setOnClickListener(this);
        
        _redButton4 = (MXCircleTextButton) mainView.findViewById(R.id.button4);
        _redButton4.setTextColor(_redColor);
        _redButton4.setFontSize(_fontSize4);
        _redButton4.setOnClickListener(this);
        
        // Yellow row, same pattern with ids button5 to button8.
        _yellowButton1 = (MXCircleTextButton) mainView.findViewById(R.id.button5);
        _yellowButton1.setTextColor(_yellowColor);
        _yellowButton1.setFontSize(_fontSize1);
        _yellowButton1.setOnClickListener(this);
        
        _yellowButton2 = (MXCircleTextButton) mainView.findViewById(R.id.button6);
        _yellowButton2.setTextColor(_yellowColor);
        _yellowButton2.setFontSize(_fontSize2);
        _yellowButton2.setOnClickListener(this);
        
        _yellowButton3 = (MXCircleTextButton) mainView.findViewById(R.id.button7);
        _yellowButton3.setTextColor(_yellowColor);
        _yellowButton3.setFontSize(_fontSize3);
        _yellowButton3.setOnClickListener(this);
        
        _yellowButton4 = (MXCircleTextButton) mainView.findViewById(R.id.button8);
        _yellowButton4.setTextColor(_yellowColor);
        _yellowButton4.setFontSize(_fontSize4);
        _yellowButton4.setOnClickListener(this);
        
        // Blue row, ids button9 to button12.
        _blueButton1 = (MXCircleTextButton) mainView.findViewById(R.id.button9);
        _blueButton1.setTextColor(_blueColor);
        _blueButton1.setFontSize(_fontSize1);
        _blueButton1.setOnClickListener(this);
        
        _blueButton2 = (MXCircleTextButton) mainView.findViewById(R.id.button10);
        _blueButton2.setTextColor(_blueColor);
        _blueButton2.setFontSize(_fontSize2);
        _blueButton2.setOnClickListener(this);
        
        _blueButton3 = (MXCircleTextButton) mainView.findViewById(R.id.button11);
        _blueButton3.setTextColor(_blueColor);
        _blueButton3.setFontSize(_fontSize3);
        _blueButton3.setOnClickListener(this);
        
        _blueButton4 = (MXCircleTextButton) mainView.findViewById(R.id.button12);
        _blueButton4.setTextColor(_blueColor);
        _blueButton4.setFontSize(_fontSize4);
        _blueButton4.setOnClickListener(this);
        
        // Gray row, ids button13 to button16.
        _grayButton1 = (MXCircleTextButton) mainView.findViewById(R.id.button13);
        _grayButton1.setTextColor(_grayColor);
        _grayButton1.setFontSize(_fontSize1);
        _grayButton1.setOnClickListener(this);
        
        _grayButton2 = (MXCircleTextButton) mainView.findViewById(R.id.button14);
        _grayButton2.setTextColor(_grayColor);
        _grayButton2.setFontSize(_fontSize2);
        _grayButton2.setOnClickListener(this);
        
        _grayButton3 = (MXCircleTextButton) mainView.findViewById(R.id.button15);
        _grayButton3.setTextColor(_grayColor);
        _grayButton3.setFontSize(_fontSize3);
        _grayButton3.setOnClickListener(this);
        
        _grayButton4 = (MXCircleTextButton) mainView.findViewById(R.id.button16);
        _grayButton4.setTextColor(_grayColor);
        _grayButton4.setFontSize(_fontSize4);
        _grayButton4.setOnClickListener(this);
        
        // List order matches the grid's row order; onClick only needs every button to be present.
        _buttonList.add(_redButton1);
        _buttonList.add(_redButton2);
        _buttonList.add(_redButton3);
        _buttonList.add(_redButton4);
        _buttonList.add(_yellowButton1);
        _buttonList.add(_yellowButton2);
        _buttonList.add(_yellowButton3);
        _buttonList.add(_yellowButton4);
        _buttonList.add(_blueButton1);
        _buttonList.add(_blueButton2);
        _buttonList.add(_blueButton3);
        _buttonList.add(_blueButton4);
        _buttonList.add(_grayButton1);
        _buttonList.add(_grayButton2);
        _buttonList.add(_grayButton3);
        _buttonList.add(_grayButton4);
        
        
        
        // Runs after every button is assigned, since init may select any of them.
        init();
        
        return mainView;
    }
	
	/**
	 * Chooses the row by color and the column by size range: up to 14 gives column 1, above 14 up
	 * to 18 column 2, above 18 up to 22 column 3, anything larger column 4; e.g. size 20 with the
	 * blue color selects _blueButton3, and 30 selects column 4.
	 */
	void init() {
		
		// Only an exact color match picks a row.
		if(_textColor == _redColor){
			if(_fontSize <= _fontSize1)
				_redButton1.setSelected(true);
			else if(_fontSize > _fontSize1 && _fontSize <= _fontSize2)
				_redButton2.setSelected(true);
			else if(_fontSize > _fontSize2 && _fontSize <= _fontSize3)
				_redButton3.setSelected(true);
			else
				_redButton4.setSelected(true);
		}
		else if(_textColor == _yellowColor){
			if(_fontSize <= _fontSize1)
				_yellowButton1.setSelected(true);
			else if(_fontSize > _fontSize1 && _fontSize <= _fontSize2)
				_yellowButton2.setSelected(true);
			else if(_fontSize > _fontSize2 && _fontSize <= _fontSize3)
				_yellowButton3.setSelected(true);
			else
				_yellowButton4.setSelected(true);
		}
		else if(_textColor == _blueColor){
			if(_fontSize <= _fontSize1)
				_blueButton1.setSelected(true);
			else if(_fontSize > _fontSize1 && _fontSize <= _fontSize2)
				_blueButton2.setSelected(true);
			else if(_fontSize > _fontSize2 && _fontSize <= _fontSize3)
				_blueButton3.setSelected(true);
			else
				_blueButton4.setSelected(true);
		}
		else{
			// Any color that is not red, yellow or blue falls into the gray row.
			if(_fontSize <= _fontSize1)
				_grayButton1.setSelected(true);
			else if(_fontSize > _fontSize1 && _fontSize <= _fontSize2)
				_grayButton2.setSelected(true);
			else if(_fontSize > _fontSize2 && _fontSize <= _fontSize3)
				_grayButton3.setSelected(true);
			else
				_grayButton4.setSelected(true);
		}
	}
	
	/**
	 * Must be called before the view is created; without it _fontSize stays 0 and the first column
	 * is chosen.
	 */
	public void setText(float fontSize, int textColor)
	{
		_fontSize = fontSize;
		_textColor = textColor;
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(_backgroundView)) {
			dismiss();
		}
		else if (v.equals(_dialogView)) {
			
		}
		else{
			// Apart from the background and dialog views, the only views with this listener are
			// the sixteen grid buttons, so the cast covers them.
			MXCircleTextButton textButton = (MXCircleTextButton)v;
			// Tapping the selected button again sends no callback.
			if(!textButton.isSelected())
			{
				for(MXCircleTextButton button: _buttonList){
					button.setSelected(false);
				}
				
				textButton.setSelected(true);
				
				if (_delegate != null) {
					// Sends the tapped button's own size and color, taken from the button itself.
					_delegate.onTextChanged(this, textButton.getFontSize(), textButton.getTextColor());
				}
			}
		}
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addTextSettingOnChange(MXTextSettingListener delegate) {
		_delegate = delegate;
	}
	
	
}
