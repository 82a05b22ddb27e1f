/*
 * Side panel that lists the active session's screens as expandable groups, each with an editable
 * name and its actions as numbered children. refresh reloads the session from MXDataManager and
 * redraws; it must run before scrollToSelectedScreen or commitName, which read _session without a
 * null check. A tap on a group row or on any child reports the screen index to the listener. A
 * name edit is reported through onScreenNameChanged when its field loses focus, which IME Done,
 * finishEditText and close all cause. The view never writes the model itself.
 */
package com.peltetia.mexplorer.editor.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;

/**
 * Screens of the active session with editable names; each expands to its recorded actions.
 */
public class MXLeftMenuView extends RelativeLayout {

	/**
	 * Indices passed here are positions in the session's screens list.
	 */
	public interface MXLeftMenuViewListener {
		void onScreenClick(MXLeftMenuView sender, int screenIndex);
		void onScreenNameChanged(MXLeftMenuView view, int screenIndex, String newName);
	}

	private MXLeftMenuViewListener _listener;
	private ExpandableListView _listView;
	private ActionAdapter _adapter;
	/**
	 * Null until the first refresh; the adapter shows no groups until then.
	 */
	private MXSession _session;

	public MXLeftMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mx_editor_left_menu_layout, this);
		_listView = (ExpandableListView) findViewById(R.id.actionListView);
		_listView.setGroupIndicator(null);
		_adapter = new ActionAdapter();
		_listView.setAdapter(_adapter);
		// A child tap selects its parent screen rather than the single action; returning true
		// marks the click as handled.
		_listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				screenClick(groupPosition);
				return true;
			}
		});
	}

	public void setOnViewListener(MXLeftMenuViewListener listener) {
		_listener = listener;
	}

	public void refresh() {
		_session = MXDataManager.sharedInstance().getActiveSession();
		// Rebinding every row also resets each name field to the current screen name.
		_adapter.notifyDataSetChanged();
	}

	public void scrollToSelectedScreen() {
		// indexOf uses the screens' equals and returns -1 when nothing is selected or the
		// selection has left the list; in that case nothing scrolls.
		int index = _session.screens.indexOf(_session.selectedScreen);
		if (index >= 0) {
			_listView.setSelectedGroup(index);
		}
	}

	/**
	 * Nothing in the editor plays audio.
	 */
	public void stopPlayingAudio() {
	}

	/**
	 * Ends any name edit and collapses the screens.
	 */
	public void close(boolean animated) {
		// Runs before collapsing so an edited name is committed from its field first.
		finishEditText();
		for (int i = 0; i < _adapter.getGroupCount(); i++) {
			_listView.collapseGroup(i);
		}
	}

	/**
	 * Clearing the focus commits the edited name.
	 */
	public void finishEditText() {
		// findFocus searches only this view's subtree, so focus elsewhere in the window is left
		// alone.
		View focused = findFocus();
		if (focused instanceof EditText) {
			// Losing focus fires the row's focus listener, which calls commitName.
			focused.clearFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/**
	 * After a rotation the rows are rebuilt for the new width.
	 */
	public void isOrientation(boolean changed) {
		if (changed) {
			refresh();
		}
	}

	private void screenClick(int screenIndex) {
		if (_listener != null) {
			_listener.onScreenClick(this, screenIndex);
		}
	}

	private void commitName(EditText editText) {
		// The tag holds the group position from the row's last bind, so a recycled field reports
		// the screen it currently shows.
		int index = (Integer) editText.getTag();
		String name = editText.getText().toString();
		// The size check skips an index left stale after screens were removed. An unchanged name,
		// or a missing listener, reports nothing; for example, renaming "Login" to "Login" sends
		// no callback.
		if (index < _session.screens.size() && !TextUtils.equals(name, _session.screens.get(index).name) && _listener != null) {
			_listener.onScreenNameChanged(this, index, name);
		}
	}

	private class ActionAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// Zero before the first refresh, so the list can be drawn empty.
			return _session == null ? 0 : _session.screens.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return _session.screens.get(groupPosition).actions.size();
		}

		@Override
		public MXScreen getGroup(int groupPosition) {
			return _session.screens.get(groupPosition);
		}

		@Override
		public MXAnnotation getChild(int groupPosition, int childPosition) {
			return getGroup(groupPosition).actions.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions double as ids; because hasStableIds is false, the list does not rely on
			// them across data changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mx_action_group, parent, false);
				// These listeners are attached only when a row is first inflated. They read the
				// field's tag at call time, so they stay correct after the row is recycled.
				final EditText nameText = (EditText) convertView.findViewById(R.id.titleEditText);
				nameText.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Committing on focus loss covers IME Done, a tap elsewhere and close
						// alike.
						if (!hasFocus) {
							commitName(nameText);
						}
					}
				});
				nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							finishEditText();
							return true;
						}
						return false;
					}
				});
			}

			MXScreen screen = getGroup(groupPosition);
			EditText nameText = (EditText) convertView.findViewById(R.id.titleEditText);
			nameText.setTag(groupPosition);
			nameText.setText(screen.name);
			// The marker compares with equals, matching the indexOf in scrollToSelectedScreen.
			convertView.findViewById(R.id.indicatorView).setVisibility(screen.equals(_session.selectedScreen) ? View.VISIBLE : View.INVISIBLE);

			ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggleButton);
			toggle.setChecked(isExpanded);
			// The click listeners are replaced on every bind because they capture groupPosition.
			toggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Expanding or collapsing redraws the row, and that rebind sets the toggle
					// from isExpanded.
					if (_listView.isGroupExpanded(groupPosition)) {
						_listView.collapseGroup(groupPosition);
					} else {
						_listView.expandGroup(groupPosition);
					}
				}
			});
			// A tap anywhere on the row selects the screen, the same as a child tap.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					screenClick(groupPosition);
				}
			});
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mx_action_item, parent, false);
			}

			// Children are numbered from 1; an action with no description shows its type's enum
			// name instead.
			MXAnnotation action = getChild(groupPosition, childPosition);
			((TextView) convertView.findViewById(R.id.actionNumber)).setText(String.valueOf(childPosition + 1));
			((TextView) convertView.findViewById(R.id.actionDescription)).setText(TextUtils.isEmpty(action.description) ? action.type.name() : action.description);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Must be true, or the list never calls the child click listener set in the
			// constructor.
			return true;
		}
	}
}
