/*
 * Side panel listing the active session's screens as numbered thumbnails, with buttons to add
 * screens from the camera or gallery. Taps, deletes, moves and the two buttons all go to the
 * listener, which is called without a null check and so must be set first; the view reloads its
 * data only on refresh. Reordering works in steps: in edit mode a long press stores the row in
 * _dragFrom and dims it. When the finger lifts over a different row, the list's touch listener
 * asks the listener to move the screen and clears _dragFrom. Thumbnails are read from and stored
 * in the listener's bitmap cache.
 */
package com.peltetia.mexplorer.editor.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;

/**
 * Thumbnails of the active session's screens, plus camera and gallery import. In edit mode screens
 * can be deleted, and moved by a long press dragged onto another row.
 */
public class MXRightMenuView extends RelativeLayout {

	public interface MXRightMenuViewListener {
		void selectScreenAt(View sender, int position, boolean autoCloseMenu);
		void deleteScreenAt(View sender, int position, boolean autoCloseMenu);
		void moveScreen(View sender, int from, int to);
		void openCamera(View sender);
		void openGallery(View sender);
		void stopAudio();
		Bitmap getBitmap(String path);
		void addBitmapToCache(String path, Bitmap b);
	}

	private MXRightMenuViewListener _listener;
	private ListView _listView;
	private ScreenAdapter _adapter;
	private MXSession _session;
	/**
	 * Set by setEditMode; it gates long-press dragging and the delete buttons.
	 */
	private boolean _editMode;
	/**
	 * Row picked up by a long press, -1 when none.
	 */
	private int _dragFrom = -1;

	public MXRightMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mx_editor_right_menu_layout, this);
		_listView = (ListView) findViewById(R.id.lv_dragsort);
		_adapter = new ScreenAdapter();
		_listView.setAdapter(_adapter);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row taps select a screen even in edit mode; true asks the owner to close the
				// menu.
				_listener.selectScreenAt(MXRightMenuView.this, position, true);
			}
		});
		_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (_editMode) {
					// Redraws so getView dims the picked row.
					_dragFrom = position;
					_adapter.notifyDataSetChanged();
				}
				// Returning true consumes the long press so no item click follows; outside edit
				// mode false lets the normal tap go through.
				return _editMode;
			}
		});
		_listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				// Acts only when a drag ends. Returning false below lets the list keep its own
				// scrolling and clicks.
				if (_dragFrom >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
					int from = _dragFrom;
					// pointToPosition returns INVALID_POSITION when the finger lifts off every
					// row, for example below the last one.
					int to = _listView.pointToPosition((int) event.getX(), (int) event.getY());
					// Cleared before calling out, so a refresh triggered by the listener draws no
					// dimmed row.
					_dragFrom = -1;
					// A cancel, a drop off the rows or a drop on the starting row only undims it.
					// Dragging row 2 onto row 5 calls moveScreen(2, 5), using zero-based
					// positions.
					if (action == MotionEvent.ACTION_UP && to != ListView.INVALID_POSITION && to != from) {
						_listener.moveScreen(MXRightMenuView.this, from, to);
					} else {
						_adapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});

		findViewById(R.id.cameraButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Audio is stopped before leaving for the camera or the gallery.
				_listener.stopAudio();
				_listener.openCamera(MXRightMenuView.this);
			}
		});
		findViewById(R.id.photoButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_listener.stopAudio();
				_listener.openGallery(MXRightMenuView.this);
			}
		});
	}

	public void setOnViewListener(MXRightMenuViewListener listener) {
		_listener = listener;
	}

	public void refresh() {
		_session = MXDataManager.sharedInstance().getActiveSession();
		_adapter.notifyDataSetChanged();
	}

	public void scrollToSelectedScreen() {
		// A -1 from indexOf, meaning no selected screen in the list, leaves the scroll position as
		// it is.
		int index = _session.screens.indexOf(_session.selectedScreen);
		if (index >= 0) {
			_listView.setSelection(index);
		}
	}

	/**
	 * Edit mode (a stopping session) shows the delete buttons and allows reordering.
	 */
	public void setEditMode(boolean editMode) {
		_editMode = editMode;
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Drops a screen that is being moved.
	 */
	public void close(boolean animated) {
		_dragFrom = -1;
		_adapter.notifyDataSetChanged();
	}

	/**
	 * Thumbnails share the listener's bitmap cache under their own key, so they never stand in
	 * for the full screenshot cached under its path.
	 */
	private Bitmap thumbnail(MXScreen screen) {
		String key = screen.getScreenShotPath() + "#thumb";
		Bitmap bitmap = _listener.getBitmap(key);
		if (bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, one sixteenth of the pixels of the
			// full screenshot.
			opts.inSampleSize = 4;
			bitmap = BitmapFactory.decodeFile(screen.getScreenShotPath(), opts);
			// A failed decode is not cached, so it is retried on the next bind and the row shows
			// no image meanwhile.
			if (bitmap != null) {
				_listener.addBitmapToCache(key, bitmap);
			}
		}
		return bitmap;
	}

	private class ScreenAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _session == null ? 0 : _session.screens.size();
		}

		@Override
		public MXScreen getItem(int position) {
			// Called only for positions below getCount, which is 0 while _session is null.
			return _session.screens.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mx_editor_right_menu_adapter_layout, parent, false);
			}

			MXScreen screen = getItem(position);
			((ImageView) convertView.findViewById(R.id.screenView)).setImageBitmap(thumbnail(screen));
			((TextView) convertView.findViewById(R.id.screenIndex)).setText(String.valueOf(position + 1));
			convertView.findViewById(R.id.selectedView).setVisibility(screen.equals(_session.selectedScreen) ? View.VISIBLE : View.INVISIBLE);
			// The row picked for a move stays at half opacity until the drop.
			convertView.setAlpha(position == _dragFrom ? 0.5f : 1f);

			View deleteButton = convertView.findViewById(R.id.deleteButton);
			deleteButton.setVisibility(_editMode ? View.VISIBLE : View.GONE);
			// Rebound on every bind because it captures this row's position; false keeps the menu
			// open after a delete.
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_listener.deleteScreenAt(MXRightMenuView.this, position, false);
				}
			});
			return convertView;
		}
	}
}
