/*
 * Shows a full-screen translucent dialog of sixteen circle buttons, four colors by four border
 * widths, for picking a stroke. The caller stores the current width and color with setBorder and a
 * listener with addBorderSettingOnChange before the view is built. onCreateView then sets up every
 * button, and init highlights the one matching the stored values. Taps go through onClick: a
 * background tap dismisses the dialog, and a tap on an unselected button moves the highlight to it
 * and reports that button's width and color to the listener.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXCircleLineButton;

import java.util.ArrayList;

public class MXBorderSettingDialogFragment extends DialogFragment implements View.OnClickListener {
    View _backgroundView, _dialogView;
    /**
     * The four widths are 2, 4, 6 and 8 dp, converted to pixels once when the fragment is
     * constructed. _borderSize has no initializer and stays 0 until setBorder runs, and init
     * treats 0 as the thinnest width.
     */
    float _borderSize1 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 2), _borderSize2 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 4), _borderSize3 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 6), _borderSize4 = MXUtils.convertDpToPixel(MXApplicationManager.sharedInstance().getApplicationContext(), 8), _borderSize;
    MXCircleLineButton _redButton1, _redButton2, _redButton3, _redButton4, _yellowButton1, _yellowButton2, _yellowButton3, _yellowButton4, _blueButton1, _blueButton2, _blueButton3, _blueButton4, _grayButton1, _grayButton2, _grayButton3, _grayButton4;
    /**
     * _borderColor is 0 until setBorder runs. Any color equal to none of the four resource colors
     * falls through init to the gray row.
     */
    int _redColor, _yellowColor, _blueColor, _grayColor, _borderColor;
    /**
     * Holds all sixteen buttons so onClick can clear every highlight in one loop. A button missing
     * from this list would keep its highlight next to the new one.
     */
    ArrayList<MXCircleLineButton> _buttonList;
    /**
     * Only one listener is kept. If it is null, taps change the highlight but report nothing.
     */
    MXBorderSettingListener _delegate;

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     @Override
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent full-screen theme without a title lets backgroundView span the screen,
        // so a tap outside the panel reaches onClick and closes the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.mx_border_setting_layout, container, false);
        _backgroundView = mainView.findViewById(R.id.backgroundView);
        _backgroundView.setOnClickListener(this);
        _dialogView = mainView.findViewById(R.id.dialogView);
        // The panel is registered as well so that onClick can recognise and ignore it. Otherwise a
        // tap on the panel between buttons would reach the cast to MXCircleLineButton and throw.
        _dialogView.setOnClickListener(this);

        // These ints are compared with == in init, so the color passed to setBorder must be
        // exactly one of these resource values to select a button outside the gray row.
        _redColor = getActivity().getResources().getColor(R.color.mx_draw_red);
        _yellowColor = getActivity().getResources().getColor(R.color.mx_draw_yellow);
        _blueColor = getActivity().getResources().getColor(R.color.mx_draw_blue);
        _grayColor = getActivity().getResources().getColor(R.color.mx_draw_gray);

        _buttonList = new ArrayList<MXCircleLineButton>();

        // Ids button1 to button16 run row by row: 1 to 4 red, 5 to 8 yellow, 9 to 12 blue and 13
        // to 16 gray. Within each row the width grows from the first column to the fourth.
        _redButton1 = (MXCircleLineButton) mainView.findViewById(R.id.button1);
        _redButton1.setBorderColor(_redColor);
        _redButton1.setBorderSize(_borderSize1);
        _redButton1.setOnClickListener(this);

        _redButton2 = (MXCircleLineButton) mainView.findViewById(R.id.button2);
        _redButton2.setBorderColor(_redColor);
        _redButton2.setBorderSize(_borderSize2);
        _redButton2.setOnClickListener(this);

        _redButton3 = (MXCircleLineButton) mainView.findViewById(R.id.button3);
        _redButton3.setBorderColor(_redColor);
        _redButton3.setBorderSize(_borderSize3);
        _redButton3.setOnClickListener(this);

        _redButton4 = (MXCircleLineButton) mainView.findViewById(R.id.button4);
        _redButton4.setBorderColor(_redColor);
        _redButton4.setBorderSize(_borderSize4);
        _redButton4.setOnClickListener(this);

        _yellowButton1 = (MXCircleLineButton) mainView.findViewById(R.id.button5);
        _yellowButton1.setBorderColor(_yellowColor);
        _yellowButton1.setBorderSize(_borderSize1);
        _yellowButton1.setOnClickListener(this);

        _yellowButton2 = (MXCircleLineButton) mainView.findViewById(R.id.button6);
        _yellowButton2.setBorderColor(_yellowColor);
        _yellowButton2.setBorderSize(_borderSize2);
        _yellowButton2.setOnClickListener(this);

        _yellowButton3 = (MXCircleLineButton) mainView.findViewById(R.id.button7);
        _yellowButton3.setBorderColor(_yellowColor);
        _yellowButton3.setBorderSize(_borderSize3);
        _yellowButton3.setOnClickListener(this);

        _yellowButton4 = (MXCircleLineButton) mainView.findViewById(R.id.button8);
        _yellowButton4.setBorderColor(_yellowColor);
        _yellowButton4.setBorderSize(_borderSize4);
        _yellowButton4.setOnClickListener(this);

        _blueButton1 = (MXCircleLineButton) mainView.findViewById(R.id.button9);
        _blueButton1.setBorderColor(_blueColor);
        _blueButton1.setBorderSize(_borderSize1);
        _blueButton1.setOnClickListener(this);

        _blueButton2 = (MXCircleLineButton) mainView.findViewById(R.id.button10);
        _blueButton2.setBorderColor(_blueColor);
        _blueButton2.setBorderSize(_borderSize2);
        _blueButton2.setOnClickListener(this);

        _blueButton3 = (MXCircleLineButton) mainView.findViewById(R.id.button11);
        _blueButton3.setBorderColor(_blueColor);
        _blueButton3.setBorderSize(_borderSize3);
        _blueButton3.setOnClickListener(this);

        _blueButton4 = (MXCircleLineButton) mainView.findViewById(R.id.button12);
        _blueButton4.setBorderColor(_blueColor);
        _blueButton4.setBorderSize(_borderSize4);
        _blueButton4.setOnClickListener(this);

        _grayButton1 = (MXCircleLineButton) mainView.findViewById(R.id.button13);
        _grayButton1.setBorderColor(_grayColor);
        _grayButton1.setBorderSize(_borderSize1);
        _grayButton1.setOnClickListener(this);

        _grayButton2 = (MXCircleLineButton) mainView.findViewById(R.id.button14);
        _grayButton2.setBorderColor(_grayColor);
        _grayButton2.setBorderSize(_borderSize2);
        _grayButton2.setOnClickListener(this);

        _grayButton3 = (MXCircleLineButton) mainView.findViewById(R.id.button15);
        _grayButton3.setBorderColor(_grayColor);
        _grayButton3.setBorderSize(_borderSize3);
        _grayButton3.setOnClickListener(this);

        _grayButton4 = (MXCircleLineButton) mainView.findViewById(R.id.button16);
        _grayButton4.setBorderColor(_grayColor);
        _grayButton4.setBorderSize(_borderSize4);
        _grayButton4.setOnClickListener(this);

        // onClick only needs each button to be in the list, so the order of adding does not
        // matter.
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

        init();

        return mainView;
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     Private Method
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    void init() {
        // The row is chosen by exact color equality. The column is chosen by width interval: up to
        // the 2 dp width, then over 2 dp up to 4 dp, then over 4 dp up to 6 dp, and anything
        // larger. Example: at density 2 the limits are 4, 8 and 12 px, so a stored width of 10 px
        // falls in the third interval and selects the third button.
        if (_borderColor == _redColor) {
            if (_borderSize <= _borderSize1) {
                _redButton1.setSelected(true);
            } else if (_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _redButton2.setSelected(true);
            } else if (_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _redButton3.setSelected(true);
            } else {
                _redButton4.setSelected(true);
            }
        } else if (_borderColor == _yellowColor) {
            if (_borderSize <= _borderSize1) {
                _yellowButton1.setSelected(true);
            } else if (_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _yellowButton2.setSelected(true);
            } else if (_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _yellowButton3.setSelected(true);
            } else {
                _yellowButton4.setSelected(true);
            }
        } else if (_borderColor == _blueColor) {
            if (_borderSize <= _borderSize1) {
                _blueButton1.setSelected(true);
            } else if (_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _blueButton2.setSelected(true);
            } else if (_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _blueButton3.setSelected(true);
            } else {
                _blueButton4.setSelected(true);
            }
        } else {
            if (_borderSize <= _borderSize1) {
                _grayButton1.setSelected(true);
            } else if (_borderSize > _borderSize1 && _borderSize <= _borderSize2) {
                _grayButton2.setSelected(true);
            } else if (_borderSize > _borderSize2 && _borderSize <= _borderSize3) {
                _grayButton3.setSelected(true);
            } else {
                _grayButton4.setSelected(true);
            }
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     Public Method
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    public void setBorder(float borderSize, int borderColor) {
        // Only stores the values. init reads them during onCreateView, so this must be called
        // before the dialog is shown; a later call does not move the highlight.
        _borderSize = borderSize;
        _borderColor = borderColor;
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     View.OnClickListener
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onClick(View v) {
        if (v.equals(_backgroundView)) {
            // Closes the dialog without calling the listener.
            dismiss();
        } else if (!v.equals(_dialogView)) {
            // Every clickable view other than the background and the panel is one of the sixteen
            // buttons, so the cast holds.
            MXCircleLineButton lineButton = (MXCircleLineButton) v;
            // Tapping the button that is already highlighted does nothing and sends no callback.
            if (!lineButton.isSelected()) {
                for (MXCircleLineButton button : _buttonList) {
                    button.setSelected(false);
                }

                lineButton.setSelected(true);

                if (_delegate != null) {
                    // Reports the tapped button's own pixel width and color, not _borderSize or
                    // _borderColor, which keep their opening values. The dialog stays open after
                    // the callback.
                    _delegate.onBorderChanged(this, lineButton.getBorderSize(), lineButton.getBorderColor());
                }
            }
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     MXBorderSettingDialogFragment.MXBorderSettingListener
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    public void addBorderSettingOnChange(MXBorderSettingListener delegate) {
        // Replaces any listener set earlier.
        _delegate = delegate;
    }

    /**
     * The fragment is passed along so one listener can tell several dialogs apart. lineSize is in
     * pixels, as set on the buttons.
     */
    public interface MXBorderSettingListener {
        void onBorderChanged(DialogFragment dialogFragment, float lineSize, int borderColor);
    }
}
