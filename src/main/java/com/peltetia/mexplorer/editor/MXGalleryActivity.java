/*
 * Lets the user pick several images from the device's public Pictures and DCIM folders and returns
 * them to the caller. onCreate walks both folders recursively into _paths, then shows them in a
 * grid whose adapter decodes a downsampled thumbnail for each cell. Taps toggle a path in
 * _selectedPaths, which the tap handler and the adapter both read to show the tick overlay. The OK
 * button packs _selectedPaths into the result intent and finishes.
 */
package com.peltetia.mexplorer.editor;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXBaseActivity;
import com.peltetia.mexplorer.util.MXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The picker behind the editor's Photos button ("luminous.ACTION_MULTIPLE_PICK"): lists the images
 * under the public Pictures and DCIM folders; a tap selects or deselects one, and Done returns the
 * selected paths, in the order they were picked, in the "all_path" string array extra.
 */
public class MXGalleryActivity extends MXBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Every image found, in scan order; grid positions index straight into this list.
	 */
	ArrayList<String> _paths = new ArrayList<String>();
	/**
	 * Picked paths in tap order; a path appears at most once because a second tap removes it.
	 */
	ArrayList<String> _selectedPaths = new ArrayList<String>();
	int _thumbSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_gallery_layout);
		// Target thumbnail width in pixels, used below to choose the decode sample size.
		_thumbSize = MXUtils.convertDpToPixel(this, 120);

		addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		addImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

		GridView gridView = (GridView) findViewById(R.id.gridGallery);
		gridView.setAdapter(new GalleryAdapter());
		gridView.setOnItemClickListener(this);
		findViewById(R.id.btnGalleryOk).setOnClickListener(this);
	}

	/** Adds the folder's images, its subfolders' included. */
	private void addImages(File folder) {
		File[] files = folder.listFiles();
		// listFiles returns null for a missing or unreadable folder, so that folder is skipped.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Lowercased with a fixed locale so IMG.JPG matches and the check does not change with
			// the device language.
			String name = file.getName().toLowerCase(Locale.US);
			if (file.isDirectory()) {
				addImages(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				_paths.add(file.getPath());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = _paths.get(position);
		// remove returns false when the path was not selected, which makes this a toggle: the
		// first tap adds, the second removes.
		if (!_selectedPaths.remove(path)) {
			_selectedPaths.add(path);
		}
		// Only the tapped cell's overlay is updated here; other cells get theirs when they are
		// next bound.
		view.findViewById(R.id.imgQueueMultiSelected).setVisibility(_selectedPaths.contains(path) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		// An empty selection still returns RESULT_OK, with a zero-length array.
		data.putExtra("all_path", _selectedPaths.toArray(new String[_selectedPaths.size()]));
		setResult(RESULT_OK, data);
		finish();
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _paths.size();
		}

		@Override
		public Object getItem(int position) {
			return _paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** The thumbnail is decoded at a sample size that brings its width near the cell's. */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused, and its image and tick are both reset below so nothing
			// stale shows.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.mx_gallery_item, parent, false);
			}
			String path = _paths.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// For example, a 4000-pixel-wide photo with a 360-pixel cell gives 4000 / 360 = 11. An
			// image narrower than a cell gives 0, which is raised to 1 (full size). An unreadable
			// file leaves outWidth at -1, which also ends as 1.
			options.inSampleSize = Math.max(1, options.outWidth / _thumbSize);
			options.inJustDecodeBounds = false;
			((ImageView) convertView.findViewById(R.id.imgQueue)).setImageBitmap(BitmapFactory.decodeFile(path, options));
			convertView.findViewById(R.id.imgQueueMultiSelected).setVisibility(_selectedPaths.contains(path) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
