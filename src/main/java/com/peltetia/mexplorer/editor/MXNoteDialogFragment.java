/*
 * Shows a note editor over a translucent full-screen layer, with one round button for each note
 * type of the current project, a text field and Create/Save buttons. Call setNote before the view
 * is built, because onCreateView calls init, which reads the stored note and type id. Choosing a
 * type through onClick records its id and enables the text field. The text watcher enables Create
 * and Save only while the field holds text. Create or Save passes the text and the chosen type id
 * to the single registered MXNoteListener.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXNoteCircleButton;

import java.util.ArrayList;

public class MXNoteDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
	
	/**
	 * Root of the inflated layout; a tap on it hides the keyboard and dismisses the dialog.
	 */
	View _backgroundView;
	View _dialogView;
	LinearLayout _buttonsLayout;
	Button _createButton;
	EditText _noteEditText;
	Button _saveButton;
	
	/**
	 * One circle button per note type, in the order the data manager returns them; used to clear
	 * the selection and to find the initial one.
	 */
	ArrayList<Button> _buttonList;
	
	/**
	 * Set by setNote; _noteTypeId is then replaced whenever a circle button is selected, and it is
	 * the id handed to the listener.
	 */
	String _note;
	String _noteTypeId;
	
	
	/**
	 * onCreateNote fires from the Create button, shown when no initial note was given; onSaveNote
	 * fires from the Save button, shown when editing one.
	 */
	public interface MXNoteListener {
		public void onCreateNote(DialogFragment dialog, String note, String noteTypeId);
		public void onSaveNote(DialogFragment dialog, String note, String noteTypeId);
	}
	
	MXNoteListener _delegate;

	public MXNoteDialogFragment() {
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
        View mainView = inflater.inflate(R.layout.mx_note_layout, container, false);
        
        _backgroundView = mainView.findViewById(R.id.rootView);
        _backgroundView.setOnClickListener(this);
        
        _dialogView = mainView.findViewById(R.id.contentView);
        _dialogView.setOnClickListener(this);
        _buttonsLayout = (LinearLayout) mainView.findViewById(R.id.buttonsLayout);
        
        _noteEditText = (EditText) mainView.findViewById(R.id.noteEditText);
        // The watcher is attached before init, so the setText call in init fires onTextChanged and
        // enables Create/Save for an existing note.
        _noteEditText.addTextChangedListener(this);
        _noteEditText.setOnEditorActionListener(this);
        // Typing stays off until a note type is selected, and both action buttons stay off until
        // the field has text.
        _noteEditText.setEnabled(false);
        
        _createButton = (Button) mainView.findViewById(R.id.createButton);
        _createButton.setOnClickListener(this);
        _createButton.setEnabled(false);
        
        _saveButton = (Button) mainView.findViewById(R.id.saveButton);
        _saveButton.setOnClickListener(this);
        _saveButton.setEnabled(false);
        
        _buttonList = new ArrayList<Button>();
        
        init();
        
        return mainView;
    }
	
	void init(){
		
		//Setup circular # buttons
		ArrayList<MXNoteType> noteTypes = MXDataManager.sharedInstance().noteTypeOfProject(MXConfigs.sharedInstance().getProject().projectId);
		if(noteTypes.size() > 0){
			// Buttons are 50dp squares with 10dp margins; one params object is shared by every
			// button.
			int width = MXUtils.convertDpToPixel(getActivity(), 50);
			int height = MXUtils.convertDpToPixel(getActivity(), 50);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			int margin = MXUtils.convertDpToPixel(getActivity(), 10);
			params.setMargins(margin, margin, margin, margin);
		
			for (int i=0;i<noteTypes.size();i++) {
				MXNoteCircleButton circleButton = new MXNoteCircleButton(getActivity());
				MXNoteType noteType = noteTypes.get(i);
				circleButton.setButtonColor(noteType.noteColor);
				if(!TextUtils.isEmpty(noteType.noteName)){
					// Only the first letter, upper-cased, is shown, e.g. "bug" gives "B".
					String initalChar = String.copyValueOf(noteType.noteName.toCharArray(), 0, 1).toUpperCase();
					circleButton.setButtonText(initalChar);
				}	
				else{
					circleButton.setText("");
				}
				
				circleButton.setOnClickListener(this);
				// The tag carries the MXNoteType, so onClick and the initial-selection loop can
				// read its id from the button.
				circleButton.setTag(noteType);
				_buttonsLayout.addView(circleButton, params);
				
				_buttonList.add(circleButton);
			}
		}
		
		//Setup note text
		if(!TextUtils.isEmpty(_note)){
			_noteEditText.setText(_note);
		}
		
		//Create / Save Buttons
		if (TextUtils.isEmpty(_note)) {
			_createButton.setVisibility(View.VISIBLE);
			_saveButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			_createButton.setVisibility(View.INVISIBLE);
			_saveButton.setVisibility(View.VISIBLE);
		}
		
		//Initial Selection
		if (!TextUtils.isEmpty(_noteTypeId)) {
			boolean foundSoFar = false;
			for(Button button: _buttonList){
				MXNoteType noteType = (MXNoteType) button.getTag();
				if (noteType != null & !TextUtils.isEmpty(_noteTypeId) & noteType.noteTypeId.equals(_noteTypeId)) {
					foundSoFar = true;
					button.performClick();
					break;
				}
			}
			
			if(!foundSoFar)
				_noteEditText.setEnabled(false);	
		}
		else{
			_noteEditText.setEnabled(false);	
		}
	}
	
	/**
	 * Must run before onCreateView, since init reads these values only once.
	 */
	public void setNote(String note, String noteTypeId)
	{
		_note = note;
		_noteTypeId = noteTypeId;
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(_backgroundView)) {
			hideSoftKeyboard();
			dismiss();
		}
		else if (v.equals(_dialogView)) {
			
		}
		else if (v.equals(_createButton)) {
			hideSoftKeyboard();
			if (_delegate != null) {
				String note = _noteEditText.getText().toString();
				_delegate.onCreateNote(this, note, _noteTypeId);
			}
		}
		else if (v.equals(_saveButton)) {
			hideSoftKeyboard();
			if (_delegate != null) {
				String note = _noteEditText.getText().toString();
				_delegate.onSaveNote(this, note, _noteTypeId);
			}
		}
		else if (v instanceof MXNoteCircleButton)
		{
			MXNoteCircleButton circleButton = (MXNoteCircleButton)v;
			MXNoteType noteType = (MXNoteType) circleButton.getTag();
		
			// Tapping the already selected button does nothing, so once a type is chosen some type
			// always stays selected.
			if(!circleButton.isSelected())
			{
				for(Button button: _buttonList){
					button.setSelected(false);
				}
				
				circleButton.setSelected(true);
				_noteTypeId = noteType.noteTypeId;
				
				if(!_noteEditText.isEnabled()){
					_noteEditText.setEnabled(true);
				}
			}
		}
	}
	
	private void hideSoftKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
	    		Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(_noteEditText.getWindowToken(), 0);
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
		// Re-reads the whole field instead of using the change arguments; any non-empty text
		// enables both buttons.
		if(TextUtils.isEmpty(_noteEditText.getText().toString())){
			_createButton.setEnabled(false);
			_saveButton.setEnabled(false);
		}
		else{
			_createButton.setEnabled(true);
			_saveButton.setEnabled(true);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// On Done the field loses focus and the keyboard hides; returning false leaves the action
		// to default handling.
		if (v.equals(_noteEditText) && actionId == EditorInfo.IME_ACTION_DONE) {
			_noteEditText.clearFocus();
			hideSoftKeyboard();
		}
		return false;
	}
	

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addOnNoteListener(MXNoteListener delegate) {
		_delegate = delegate;
	}
}
