/*
 * Shows a full-screen translucent dialog with a toggle that turns the grid on or off, plus four
 * color buttons, all set to the Square grid type. The caller calls setGrid and
 * addGridSettingOnChange before the view is built. onCreateView wires the toggle and buttons, then
 * init sets the toggle, dims and disables the buttons for NoGrid, and highlights the button for
 * the current color. Toggle changes and button taps both reach the listener through onGridChanged,
 * whose boolean is true for a button tap and false for the toggle.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.view.MXCircleGridButton;

import java.util.ArrayList;

public class MXGridSettingDialogFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    View _backgroundView, _dialogView;
    ToggleButton _toggleButton;
    View _gridButtonsView;
    /**
     * _gridColor is 0 until setGrid runs. A color equal to none of the four resource colors falls
     * through init to the gray button.
     */
    int _redColor, _yellowColor, _blueColor, _grayColor, _gridColor;
    /**
     * _gridType is null until setGrid runs. null is not NoGrid, so init turns the toggle on but
     * highlights nothing, because null is not Square either.
     */
    MXEnum.MXGridType _gridType;
    MXCircleGridButton _redButton4, _yellowButton4, _blueButton4, _grayButton4;
    ArrayList<MXCircleGridButton> _buttonList;
    MXGridSettingListener _delegate;

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     @Override
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme lets backgroundView cover the screen so an outside tap reaches
        // onClick and dismisses the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.mx_grid_setting_layout, container, false);
        _backgroundView = mainView.findViewById(R.id.backgroundView);
        _backgroundView.setOnClickListener(this);
        _dialogView = mainView.findViewById(R.id.dialogView);
        _dialogView.setOnClickListener(this);

        _toggleButton = (ToggleButton) mainView.findViewById(R.id.toggleButton);
        // The listener is registered before init calls setChecked, so init's own change of the
        // toggle also goes to onCheckedChanged.
        _toggleButton.setOnCheckedChangeListener(this);
        _gridButtonsView = mainView.findViewById(R.id.gridButtonsView);

        _redColor = getActivity().getResources().getColor(R.color.mx_draw_red);
        _yellowColor = getActivity().getResources().getColor(R.color.mx_draw_yellow);
        _blueColor = getActivity().getResources().getColor(R.color.mx_draw_blue);
        _grayColor = getActivity().getResources().getColor(R.color.mx_draw_gray);

        _buttonList = new ArrayList<MXCircleGridButton>();

        _redButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button4);
        _redButton4.setGridColor(_redColor);
        // Every button carries Square, so a tap always reports Square together with that button's
        // color.
        _redButton4.setGridType(MXEnum.MXGridType.Square);
        _redButton4.setOnClickListener(this);

        _yellowButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button8);
        _yellowButton4.setGridColor(_yellowColor);
        _yellowButton4.setGridType(MXEnum.MXGridType.Square);
        _yellowButton4.setOnClickListener(this);

        _blueButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button12);
        _blueButton4.setGridColor(_blueColor);
        _blueButton4.setGridType(MXEnum.MXGridType.Square);
        _blueButton4.setOnClickListener(this);

        _grayButton4 = (MXCircleGridButton) mainView.findViewById(R.id.button16);
        _grayButton4.setGridColor(_grayColor);
        _grayButton4.setGridType(MXEnum.MXGridType.Square);
        _grayButton4.setOnClickListener(this);

        _buttonList.add(_redButton4);
        _buttonList.add(_yellowButton4);
        _buttonList.add(_blueButton4);
        _buttonList.add(_grayButton4);

        init();

        return mainView;
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     Private Method
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    void init() {
        if (_gridType == MXEnum.MXGridType.NoGrid) {
            _toggleButton.setChecked(false);
            _gridButtonsView.setAlpha(0.3f);
            // enableControls disables every leaf view under the button area, so the buttons stop
            // receiving clicks. The 0.3 alpha only dims them.
            enableControls(false, (ViewGroup) _gridButtonsView);
        } else {
            // The toggle starts unchecked, so setChecked(true) here changes its state and fires
            // onCheckedChanged. If a listener is already set, it gets a Square report before the
            // user touches anything. setChecked(false) above changes nothing, so it fires no
            // callback.
            _toggleButton.setChecked(true);
            _gridButtonsView.setAlpha(1.0f);
            enableControls(true, (ViewGroup) _gridButtonsView);
        }

        // A button is highlighted only for the Square type. Opening with NoGrid leaves every
        // button unhighlighted, although _gridColor is kept.
        if (_gridColor == _redColor) {
            if (_gridType == MXEnum.MXGridType.Square) {
                _redButton4.setSelected(true);
            }
        } else if (_gridColor == _yellowColor) {
            if (_gridType == MXEnum.MXGridType.Square) {
                _yellowButton4.setSelected(true);
            }
        } else if (_gridColor == _blueColor) {
            if (_gridType == MXEnum.MXGridType.Square) {
                _blueButton4.setSelected(true);
            }
        } else {
            if (_gridType == MXEnum.MXGridType.Square) {
                _grayButton4.setSelected(true);
            }
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     Public Method
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    public void setGrid(MXEnum.MXGridType gridType, int gridColor) {
        // Only stores the values. init reads them in onCreateView, so this must be called before
        // the dialog is shown.
        _gridType = gridType;
        _gridColor = gridColor;
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     View.OnClickListener
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onClick(View v) {
        if (v.equals(_backgroundView)) {
            dismiss();
        } else if (!v.equals(_dialogView)) {
            // Any clickable view other than the background and the panel is one of the four grid
            // buttons.
            MXCircleGridButton gridButton = (MXCircleGridButton) v;
            if (!gridButton.isSelected()) {
                for (MXCircleGridButton button : _buttonList) {
                    button.setSelected(false);
                }

                gridButton.setSelected(true);

                // The stored type and color are updated here, so later toggle callbacks report the
                // color tapped last.
                _gridType = gridButton.getGridType();
                _gridColor = gridButton.getGridColor();

                if (_delegate != null) {
                    _delegate.onGridChanged(this, true, _gridType, _gridColor);
                }
            }
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     CompoundButton.OnCheckedChangeListener
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads the toggle itself rather than the isChecked parameter. Both agree, because the
        // toggle is the only view registered with this listener.
        if (_toggleButton.isChecked()) {
            _gridButtonsView.setAlpha(1.0f);
            enableControls(true, (ViewGroup) _gridButtonsView);

            if (_delegate != null) {
                // The toggle on means the Square grid, also when the dialog opened with NoGrid.
                _delegate.onGridChanged(this, false, MXEnum.MXGridType.Square, _gridColor);
            }
        } else {
            _gridButtonsView.setAlpha(0.3f);
            enableControls(false, (ViewGroup) _gridButtonsView);

            if (_delegate != null) {
                // _gridColor is left untouched, so turning the toggle back on reports the earlier
                // color again.
                _delegate.onGridChanged(this, false, MXEnum.MXGridType.NoGrid, _gridColor);
            }
        }
    }

    /**
     * Recurses into nested groups and disables only the leaf views; the groups themselves stay
     * enabled. Example: a row layout holding two buttons has both buttons disabled while the row
     * stays enabled.
     */
    private void enableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                enableControls(enable, (ViewGroup) child);
            } else {
                child.setEnabled(enable);
            }
        }
    }

    /*------------------------------------------------------------------------------------------------------------------------------------------------
     MXGridSettingDialogFragment.MXGridSettingListener
     ------------------------------------------------------------------------------------------------------------------------------------------------*/
    public void addGridSettingOnChange(MXGridSettingListener delegate) {
        // Replaces any earlier listener. With null, toggles and taps still update the view but
        // report nothing.
        _delegate = delegate;
    }

    public interface MXGridSettingListener {
        /**
         * isSelectedGridType is true when a color button was tapped and false when the toggle
         * changed.
         */
        void onGridChanged(DialogFragment dialogFragment, boolean isSelectedGridType, MXEnum.MXGridType gridType, int gridColor);
    }
}
