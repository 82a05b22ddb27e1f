package com.peltetia.mexplorer.editor.view;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPieChartTimeLine;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXNoteCircleButton;

import java.util.ArrayList;

public class MXTimeTypeDialog extends DialogFragment implements
		View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

	/**
	 * Id of the selected time type; read by init for preselection and updated after a click.
	 */
	String _timeTypeId;
	View.OnClickListener _delegate;
	View _dialogView;
	View _backgroundView;
	LinearLayout _buttonsLayout;
	LinearLayout _timeTypeName;
	ArrayList<Button> _buttonList;
	private MXSession _session;
	private MXTimeType timeTypeFromDialog;

	public MXTimeType getTimeTypeFromDialog() {
		return timeTypeFromDialog;
	}

	public void setTimeTypeFromDialog(MXTimeType timeTypeFromDialog) {
		this.timeTypeFromDialog = timeTypeFromDialog;
	}

	public interface MXNoteListener {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Fetched here because onClick needs the session.
		this._session = MXDataManager.sharedInstance().getActiveSession();

		View mainView = inflater.inflate(R.layout.mx_time_type_layout,
				container, false);
		_backgroundView = mainView.findViewById(R.id.rootView);
		_backgroundView.setOnClickListener(this);

		_dialogView = mainView.findViewById(R.id.contentView);
		_dialogView.setBackgroundColor(Color.WHITE);
		_dialogView.setOnClickListener(this);

		_buttonsLayout = (LinearLayout) mainView
				.findViewById(R.id.buttonsLayout);

		_timeTypeName = (LinearLayout) mainView
				.findViewById(R.id.timeTypeName);

		_buttonList = new ArrayList<Button>();

		init();

		return mainView;
	}

	void init() {
		
		ArrayList<MXTimeType> timeTypes=MXDataManager.sharedInstance().timeTypeOfProject(MXConfigs.sharedInstance().getProject().projectId);
		
		// With no time types the layouts stay empty and preselection finds nothing.
		if (timeTypes.size() > 0) {

			// Buttons are 50 dp squares with 10 dp margins; the same params are reused for the
			// labels, so each label lines up under its button.
			int width = MXUtils.convertDpToPixel(getActivity(), 50);
			int height = MXUtils.convertDpToPixel(getActivity(), 50);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

			int margin = MXUtils.convertDpToPixel(getActivity(), 10);
			params.setMargins(margin, margin, margin, margin);

			MXNoteCircleButton circleButton;
			MXTimeType timeType;

			for (int i = 0; i < timeTypes.size(); i++) {

				circleButton = new MXNoteCircleButton(getActivity());
				timeType = timeTypes.get(i);
				circleButton.setButtonColor(timeType.timeTypeColor);

				if (!TextUtils.isEmpty(timeType.timeTypeName)) {
					
					// Button text is the first character, upper-cased, e.g. "design" gives "D".
					String initalChar = String.copyValueOf(timeType.timeTypeName.toCharArray(), 0,1).toUpperCase();
					circleButton.setButtonText(initalChar);
				} else {
					circleButton.setText("");
				}
				TextView text = new TextView(
						MXApplicationManager.sharedInstance()
								.getApplicationContext());
				text.setEllipsize(TextUtils.TruncateAt.END);
				text.setMaxLines(1);
				text.setText(timeType.timeTypeName);
				text.setTextColor(timeType.timeTypeColor);
				text.setGravity(Gravity.CENTER);
				circleButton.setOnClickListener(this);
				// The tag carries the MXTimeType, which preselection and onClick read back.
				circleButton.setTag(timeType);
				_buttonList.add(circleButton);
				_buttonsLayout.addView(circleButton, params);

				_timeTypeName.addView(text, params);
			}
		}
		if (!TextUtils.isEmpty(_timeTypeId)) {
			for (Button button : _buttonList) {
				MXTimeType timeType = (MXTimeType) button.getTag();

				// The first button whose tag id matches is selected and the loop stops.
				if (timeType != null & !TextUtils.isEmpty(_timeTypeId)
						& timeType.timeTypeId.equals(_timeTypeId)) {
					button.setSelected(true);
					break;
				}
			}
		}
	}

	public void setTimeType(String timeTypeId) {

		this._timeTypeId = timeTypeId;
	}

	@Override
	public void onClick(View v) {
		
		// dismiss does not end this method, so the selection work below still runs.
		dismiss();
		
		if (v instanceof MXNoteCircleButton) {

			MXNoteCircleButton circleButton = (MXNoteCircleButton) v;
			setTimeTypeFromDialog((MXTimeType) circleButton.getTag());
			
			// Entry count-2 is the current time type, the same position the chart activity reads,
			// so the timeline needs at least two entries.
			int count=_session.get_pieChartTimeLine().size();
			if(! (_session.get_pieChartTimeLine().get(count-2)).getTimeTypeId().equals(getTimeTypeFromDialog().timeTypeId))
			{

				// The current entry gets the session duration minus all earlier entries; e.g.
				// duration 300 with earlier entries 100 and 80 gives 120.
				int sumBeforeTimeLine=0;
				for(int y=0;y<count-2;y++)
				{
					sumBeforeTimeLine=sumBeforeTimeLine+_session.get_pieChartTimeLine().get(y).getTimeLineDuration();
				}

				_session.get_pieChartTimeLine().get(count-2).setTimeLineDuration(_session.duration-sumBeforeTimeLine);

				// Registers the new type with the current count, its colour and 0; the timeline is
				// then rebuilt from the project and session.
				_session.getPieChartData().addTimeTypeSelected(getTimeTypeFromDialog().timeTypeId,count, getTimeTypeFromDialog().timeTypeColor, 0);
				_session.timeLine = MXTimeLine.timeLineWithSession(MXConfigs.sharedInstance().getProject().projectId, _session);

			}

			// Selection changes only if this button was not already selected: every button is
			// cleared, this one is set and its id is kept.
			if (!circleButton.isSelected()) {
				for (Button button : _buttonList) {
					button.setSelected(false);
				}
				circleButton.setSelected(true);
				this._timeTypeId = getTimeTypeFromDialog().timeTypeId;
			} 
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		return false;
	}

	public void addOnClickListener(View.OnClickListener onClickListener) {

		this._delegate = onClickListener;

	}

}
