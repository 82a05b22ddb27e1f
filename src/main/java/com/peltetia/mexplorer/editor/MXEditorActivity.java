/*
 * Android editor where the user annotates the screenshots of the active session: drawing shapes,
 * blurs, text and notes on the selected screen, and managing that session's list of screens.
 * onCreate picks the selected screen and wires up the header, footer and drawer menus. A pre-draw
 * listener then schedules initialZoomView, which decodes the screenshot through a bitmap cache and
 * fits it into the drawing area. Touch callbacks convert points to bitmap coordinates and drive a
 * DrawStatus state machine that creates, moves, resizes or deletes shapes; each finished change
 * becomes an undo-stack snapshot and is written to the database. A timer, one last call in exit,
 * and every screen switch push the selected screen to the server. Camera and gallery images become
 * new screens through the CreateScreens background task.
 */
package com.peltetia.mexplorer.editor;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXBaseActivity;
import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.editor.menu.MXLeftMenuView;
import com.peltetia.mexplorer.editor.menu.MXRightMenuView;
import com.peltetia.mexplorer.editor.view.MXAddTextShapeView;
import com.peltetia.mexplorer.editor.view.MXDeleteView;
import com.peltetia.mexplorer.editor.view.MXDrawSourceInterface;
import com.peltetia.mexplorer.editor.view.MXDrawbar;
import com.peltetia.mexplorer.editor.view.MXEditorView;
import com.peltetia.mexplorer.editor.view.MXZoomContainerView;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.hotspot.MXHotspot.MXHotspotStatus;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXCreateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXDeleteScreenConnection;
import com.peltetia.mexplorer.network.connection.MXGetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenOrderConnection;
import com.peltetia.mexplorer.network.connection.MXUploadAudioConnection;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXEnum.MXAnchorPointPosition;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;
import com.peltetia.mexplorer.util.MXEnum.MXSessionState;
import com.peltetia.mexplorer.util.MXEnum.MXSessionStatus;
import com.peltetia.mexplorer.util.MXEnum.MXTheme;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXAlertDialog.MXAlertDialogStyle;
import com.peltetia.mexplorer.view.MXDialog;
import com.peltetia.mexplorer.view.MXDialog.MXDialogListener;
import com.peltetia.mexplorer.view.MXListViewDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MXEditorActivity extends MXBaseActivity implements MXDrawSourceInterface,
													MXLeftMenuView.MXLeftMenuViewListener,
													MXRightMenuView.MXRightMenuViewListener,
													MXDrawbar.MXDrawbarDelegate,
													MXGridSettingDialogFragment.MXGridSettingListener,
													MXBlurSettingDialogFragment.MXBlurSettingListener,
													MXBorderSettingDialogFragment.MXBorderSettingListener,
													MXNoteDialogFragment.MXNoteListener,
													MXTextSettingDialogFragment.MXTextSettingListener {
    /**
     * Minimum drag before a touch counts as a move, resize or draw; onCreate sets it to 10 dp in
     * pixels, and validateDrawAction compares it against distances in bitmap coordinates.
     */
    int DELTA_DRAW_DISTANCE = 0;

	DrawerLayout _drawerLayout;
	Button _showLeftMenuButton, _showRightMenuButton, _finishEditorButton;
	MXLeftMenuView _leftMenu;
	MXRightMenuView _rightMenu;
	RelativeLayout _drawingLayout, _headerLayout, _footerLayout;
	MXZoomContainerView _zoomView;
	MXEditorView _editorView;
	MXDrawbar _drawBar;
	ToggleButton _showDrawBarButton;
	Button _undoButton, _redoButton;
	MXDeleteView _deleteView;
	FrameLayout _rootView;
	/**
	 * Tool chosen in the draw bar; it starts as Select and decides what a drag or tap creates.
	 */
	MXEnum.MXAnnotationType selectedDrawType;
	/**
	 * Last touch point in original bitmap coordinates; the drag handlers replace it on every
	 * event, so the deltas they apply are incremental.
	 */
	MXPoint _startPoint;
	/**
	 * Path that collects pencil and shape strokes while a drag is in progress;
	 * onDrawSourceDrawBegin replaces it and clearData sets it to null.
	 */
	Path _path;
	/**
	 * Points of the current stroke; a shape tool turns them into an annotation once more than two
	 * are collected.
	 */
	ArrayList<MXPoint> _points;
	/**
	 * Shape that move, resize, settings and text edits act on; cleanSelectedShape and
	 * searchSelectedShape reset it.
	 */
	MXShape _selectedShape;
	/**
	 * Anchor grabbed at the start of a resize, or Invalid when the touch missed every anchor.
	 */
	MXEnum.MXAnchorPointPosition selectedAnchorPoint;
	MXAddTextShapeView _addTextShapeView;
	MXBlurManager _blurManager;
	/**
	 * _globalScaleFactor is displayed width over bitmap width, set in initialZoomView; each touch
	 * handler divides by it through convertToOriginalPoint. _bitmapWidth and _bitmapHeight bound
	 * the delete zone and new text boxes.
	 */
	float _globalScaleFactor, _bitmapWidth, _bitmapHeight;
	/**
	 * Time of the last back press; zero at start, so the first press always shows the toast.
	 */
	long _backPressedTimeStamp;
	TimerTask _timerRotateTask = null;
	/**
	 * Timer that delays the zoom-view rebuild after a pre-draw; canceled before a new one is made
	 * and in clearData.
	 */
	Timer _timerDrawScreenshot = null;

	// cache for bitmap
	LruCache<String, Bitmap> _bitmapCache;
	
	/**
	 * Prepare states wait for the drag threshold before turning into Drawing, Resizing or Moving;
	 * onDrawSourceDrawEnd always returns the status to Idle.
	 */
	enum DrawStatus {
		Idle,
		PrepareToMove,
		PrepareToResize,
		PrepareToDraw,
		Drawing,
		Resizing,
		Moving
	}
	
	DrawStatus _drawStatus = DrawStatus.Idle;
	/**
	 * While false, the next pre-draw schedules a rebuild of the zoom view; onConfigurationChanged
	 * resets it so the screenshot is refitted after rotation.
	 */
	boolean loadScreen = false;
	/**
	 * Set when the session is in its stopping state: the first screen is selected instead of the
	 * last, and the right menu switches to edit mode.
	 */
	boolean _editMode = false;
	
	MXSession _session;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d("rotate", "======onCreate====");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_editor_layout);
		DELTA_DRAW_DISTANCE = MXUtils.convertDpToPixel(this, 10);
		selectedDrawType = MXAnnotationType.Select;
		
		_session = MXDataManager.sharedInstance().getActiveSession();
		// A stopping session is opened for editing from the start of its screen list.
		if (_session.getState() == MXSessionState.MXSessionStateStopping) {
			_editMode = true;
		}
		
		// With no screens, selectedScreen keeps whatever value the session already holds.
		if (_session.screens.size() > 0) {
			if (_editMode) {
				_session.selectedScreen = _session.screens.get(0);
			} else {
				_session.selectedScreen = _session.getLastScreen();
			}
		}
		this._globalScaleFactor = 1;
		this._path = new Path();
		
		// Cache size and sizeOf are both in kilobytes, so they compare directly: a 256 MB heap
		// gives 262144 KB, and 32768 KB of decoded bitmaps may be held before the least recently
		// used ones are evicted.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 8;
		this._bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			} 
		};
		
		// Must run before the calls below, which use the undo and redo buttons and the menus that
		// it looks up.
		initialComponent();
		
		updateUndoRedoStatus();
		updateRecordView();
		
		_leftMenu.refresh();
		_rightMenu.refresh();
		_leftMenu.scrollToSelectedScreen();
		_rightMenu.scrollToSelectedScreen();
		_rightMenu.setEditMode(_editMode);
		
		// The tutorial runs until its last step sets the config flag, so leaving before that shows
		// it again next time.
		if (!MXConfigs.sharedInstance().getEditorTutorial()) {
			showEditorTutorial();
		}
		// The first periodic sync of the selected screen runs 5 s after the editor opens.
		startAutoUpdateScreenTask();
	}
	
	/**
	 * Returns the screenshot at twice its decoded size, cached by path. A recycled cache entry is
	 * removed and the method calls itself, which then takes the decode branch. This method and
	 * getBitmap share one cache keyed only by path, so the version stored first for a path is the
	 * one later calls from either method return. Returns null for an empty path or a file that
	 * fails to decode.
	 */
	public Bitmap getBitmapScaleUp(String path){
		Bitmap retVal = null;
		
		if(!TextUtils.isEmpty(path)){
			if(this._bitmapCache.get(path) != null){
				if(this._bitmapCache.get(path).isRecycled()) {
					this._bitmapCache.remove(path);
					retVal = this.getBitmapScaleUp(path);
				}else{
					retVal = this._bitmapCache.get(path);
				}
			}else{
				long t1 = System.currentTimeMillis();
				int scale = 1;
				// inSampleSize 1 decodes at full resolution.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = scale;
				Bitmap processBitmap = BitmapFactory.decodeFile(path, opts);
				if (processBitmap != null) {
					retVal = MXDrawUtils.scaleUpBitmapToDoubleSize(processBitmap, true);
					
					// storage bitmap to cache
					addBitmapToCache(path, retVal);
					
					long t2 = System.currentTimeMillis();
					MXLog.Log(MXLog.LogType.General, "Process bitmap path=" + path + " took time = " + (t2-t1));
				}
			}
		}
		
		return retVal;
	}
	
	@Override
	public void stopAudio() {
		_leftMenu.stopPlayingAudio();
	}

	@Override
	public Bitmap getBitmap(String path){
		Bitmap retVal = null;
		
		if(!TextUtils.isEmpty(path)){
			if(this._bitmapCache.get(path) != null){
				if(this._bitmapCache.get(path).isRecycled()) {
					this._bitmapCache.remove(path);
					retVal = this.getBitmap(path);
				}else{
					retVal = this._bitmapCache.get(path);
				}
			}else{
				long t1 = System.currentTimeMillis();
				int scale = 1;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = scale;
				Bitmap processBitmap = BitmapFactory.decodeFile(path, opts);
				if (processBitmap != null) {
					// storage bitmap to cache
					addBitmapToCache(path, processBitmap);
					
					long t2 = System.currentTimeMillis();
					MXLog.Log(MXLog.LogType.General, "Process bitmap path=" + path + " took time = " + (t2-t1));
					
					retVal = this.getBitmap(path);
				}
			}
		}
		
		return retVal;
	}
	
	@Override
	public void addBitmapToCache(String path, Bitmap b){
		if(this._bitmapCache.get(path) != null){
			if(!this._bitmapCache.get(path).isRecycled()) {
				return;
			}
			else{
				this._bitmapCache.remove(path);
			}
		}
		
		this._bitmapCache.put(path, b);
	}
	
	/**
	 * CreateScreens calls this before selecting a newly imported screen, so the next load decodes
	 * the screenshot from disk.
	 */
	public void cleanBitmapCache(){
		this._bitmapCache.evictAll();
	}

	@Override
	protected void setMXTheme() {
		if (MXConfigs.sharedInstance().getTheme() == MXTheme.MXThemeLight) {
			setTheme(R.style.MXTheme_Light_Fullscreen);
		} else {
			setTheme(R.style.MXTheme_Dark_Fullscreen);
		}
	}
	
	/**
	 * Runs the first-time menu tour: after 1 s the right menu opens, 2 s later the left one opens
	 * (toggleLeftMenu also closes the right), and 2 s after that both close. Each step is a
	 * one-shot Timer that cancels itself and posts its drawer call to the UI thread, because
	 * TimerTask code runs on the timer's own thread.
	 */
	private void showEditorTutorial(){
		final Timer timer1 = new Timer();
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				timer1.cancel();
				runOnUiThread(new Runnable() {		
					@Override
					public void run() {
						toggleRightMenu();
					}
				});
				
				final Timer timer2 = new Timer();
				timer2.schedule(new TimerTask() {
					@Override
					public void run() {
						timer2.cancel();
						runOnUiThread(new Runnable() {		
							@Override
							public void run() {
								toggleLeftMenu();
							}
						});
						
						final Timer timer3 = new Timer();
						timer3.schedule(new TimerTask() {
							@Override
							public void run() {
								timer3.cancel();
								runOnUiThread(new Runnable() {		
									@Override
									public void run() {
										closeMenu();
									}
								});
								
								// Saved only after the last step has been scheduled on the UI
								// thread.
								MXConfigs.sharedInstance().setEditorTutorial(true);
							}
						}, 2000);
					}
				}, 2000);
			}
		}, 1000);
	}
	
	/**
	 * Finds the root and drawing views and registers the pre-draw hook that builds the zoom view
	 * once the drawing area has been laid out. Then it sets up the header, the footer with the
	 * draw bar, and the side menus, in that order.
	 */
	private void initialComponent(){
		_rootView = (FrameLayout)findViewById(R.id.rootView);
		
		_drawingLayout = (RelativeLayout) findViewById(R.id.drawingContentView);
		_drawingLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {				
				// Pre-draw fires before every frame; the flag limits scheduling to once until
				// onConfigurationChanged clears it again.
				if (!loadScreen) {
					if (_timerDrawScreenshot != null) {
						_timerDrawScreenshot.cancel();
						_timerDrawScreenshot = null;
					}
					
					loadScreen = true;
					_timerDrawScreenshot = new Timer();
					_timerRotateTask = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									initialZoomView();
								}
							});
						}
					};
					
					// initialZoomView runs 50 ms later on the UI thread, after this frame's
					// layout, so the drawing layout already has a width and height.
					_timerDrawScreenshot.schedule(_timerRotateTask, 50);
				}
				
				// Returning true lets the current frame draw.
				return true;
			}
			
		});
		
		initialHeaderBar();
		initialFooterBar();
		initialMenu();
	}
	
	/**
	 * Looks up the three header buttons and attaches their actions.
	 */
	private void initialHeaderBar(){
		_headerLayout = (RelativeLayout)findViewById(R.id.headerBar);
		
		_showLeftMenuButton = (Button)findViewById(R.id.action_btn);
		_finishEditorButton = (Button)findViewById(R.id.closeBtn);
		_showRightMenuButton = (Button)findViewById(R.id.list_view_btn);
		
		this.setTopBarAction();
	}
	
	private void setTopBarAction(){
		_showLeftMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLeftMenu();
			}
		});
		
		_showRightMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRightMenu();
			}
		});
		
		// Closing stops audio playback, slides the whole drawer layout down by the screen height
		// in 500 ms and only then calls exit; fillAfter keeps the layout off-screen until the
		// activity finishes.
		_finishEditorButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				_leftMenu.stopPlayingAudio();
				
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				TranslateAnimation closeAnim = new TranslateAnimation(0, 0, 0, metrics.heightPixels);
				closeAnim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (_session.selectedScreen != null) {
							MXDataManager.sharedInstance().getScreenById(_session.selectedScreen.screenId);
						}
						exit();
					}
				});
				
				closeAnim.setDuration(500);
				closeAnim.setFillAfter(true);
				_drawerLayout.startAnimation(closeAnim);
			}
		});
	}
	
	/**
	 * The undo and redo buttons replay snapshots from the selected screen's undo stack.
	 */
	private void initialFooterBar(){
		_footerLayout = (RelativeLayout)findViewById(R.id.rl_footer);
		_undoButton = (Button)findViewById(R.id.undo_btn);
		_redoButton = (Button)findViewById(R.id.redo_btn);
		
		_undoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				undo();
			}
		});
		
		_redoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				redo();
			}
		});
		
		initialDrawBar();
		initialRecordBar();
		initialDeleteView();
	}
	
	/**
	 * The delete view appears only while a shape is being moved.
	 */
	private void initialDeleteView(){
		_deleteView = (MXDeleteView)findViewById(R.id.deleteView);
		this.hideDeleteView();
	}
	
	private void initialRecordBar(){
	}
	
	private void updateRecordView(){
	}
	
	/**
	 * The toggle button shows or hides the draw bar and reflects that state. The initial call
	 * below sets the button icon for the Select tool, and the bar then starts hidden.
	 */
	private void initialDrawBar(){
		_showDrawBarButton = (ToggleButton)findViewById(R.id.btn_show_drawbar);
		_showDrawBarButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if (_drawBar.getVisibility() == View.GONE) {
					_drawBar.setVisibility(View.VISIBLE);
					_showDrawBarButton.setChecked(true);
				}else {
					_drawBar.setVisibility(View.GONE);
					_showDrawBarButton.setChecked(false);
				}
			}
		});
		
		_drawBar = (MXDrawbar)findViewById(R.id.drawBar);
		_drawBar.setDrawbarDelegate(this);
		_drawBar.updateDrawBarStatus(this.selectedDrawType);
		this.drawBarSelectedAnnotation(_drawBar, selectedDrawType);
		_drawBar.setVisibility(View.GONE);
	}
	
	@Override
	public void drawBarSelectedAnnotation(MXDrawbar drawBar, MXAnnotationType type) {
		drawBar.setVisibility(View.GONE);
		_showDrawBarButton.setChecked(false);
		this.selectedDrawType = type;
				
		switch (type) {
		case Select:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_select);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case Arrow:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_arrow);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case Pencil:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_pencil);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case Rectangle:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_rectangle);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case Ellipse:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_ellipse);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case Blackout:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_blur);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case TextBox:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_text);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
		case Note:
			{
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_note);
				_showDrawBarButton.setBackgroundResource(resId);
			}
			break;
			default:
				break;
		}
	}
	
	/**
	 * Connects both side menus to this activity. The drawer listener keeps the header buttons'
	 * pressed state in step with the drawers, refreshes the right menu each time it opens, and
	 * calls close(true) on a menu when its drawer closes.
	 */
	private void initialMenu(){
		_leftMenu = (MXLeftMenuView)findViewById(R.id.rl_left_menu);
		_rightMenu = (MXRightMenuView)findViewById(R.id.rl_right_menu);
		_rightMenu.setOnViewListener(this);
		_leftMenu.setOnViewListener(this);
		
		_drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		_drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {		
			@Override
			public void onDrawerStateChanged(int newState) {}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView.equals(_leftMenu)) {
					_showLeftMenuButton.setPressed(true);
				} else if (drawerView.equals(_rightMenu)) {
					_showRightMenuButton.setPressed(true);
					
					if (_rightMenu != null) {
						_rightMenu.refresh();
					}
				}
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerView.equals(_leftMenu)) {
					_showLeftMenuButton.setPressed(false);
					if (_leftMenu != null) {
						_leftMenu.close(true);
					}
				} else if (drawerView.equals(_rightMenu)){
					_showRightMenuButton.setPressed(false);
					if (_rightMenu != null) {
						_rightMenu.close(true);
					}
				}
			}
		});
	}
	
	/**
	 * Releases the editor and zoom views and removes every child of the drawing layout, including
	 * an open text editor overlay.
	 */
	private void cleanZoomView(){
		if (_editorView != null) {
			_editorView.cleanup();
			_editorView.destroyDrawingCache();
			_editorView = null;
		}
		
		if (_zoomView != null) {
			_zoomView.destroyDrawingCache();
			_zoomView = null;
		}
		
		_drawingLayout.removeAllViews();
	}

	// Lock for render screenshot to zoom view
	private boolean _isRenderingScreenshot = false;
	
	/**
	 * Rebuilds the zoom and editor views for the selected screen. The lock flag drops calls made
	 * while a rebuild is running, and it is cleared on every return path so later calls can
	 * proceed. With no selected screen, the drawing area is left empty.
	 */
	private void initialZoomView(){
		if (!_isRenderingScreenshot) {
			_isRenderingScreenshot = true;
			
			this.cleanZoomView();
			
			if (_session == null || _session.selectedScreen == null) {
				_isRenderingScreenshot = false;
				return;
			}
			
			if (_blurManager == null) {
				_blurManager = new MXBlurManager(getApplicationContext());
			}
			// Blur state from the previous screen is dropped before the new screenshot is set.
			_blurManager.cleanData();
			
			File ssfile = new File(_session.selectedScreen.getScreenShotPath());

			// A screenshot not written yet is looked for again in a second, while its screen is still
			// selected, without blocking the UI thread.
			if (!ssfile.exists()) {
				_isRenderingScreenshot = false;
				// Captured so that the retry is skipped if another screen is selected in the
				// meantime; the check compares object identity.
				final MXScreen waiting = _session.selectedScreen;
				_drawingLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_session != null && _session.selectedScreen == waiting) {
							initialZoomView();
						}
					}
				}, 1000);
				return;
			}
			
			// The doubled bitmap becomes the coordinate space for shapes, the blur manager and the
			// delete zone.
			Bitmap bm = this.getBitmapScaleUp(_session.selectedScreen.getScreenShotPath());
			if (bm != null) {
				_blurManager.setMainBitmap(bm);
				
				_bitmapWidth = bm.getWidth();
				_bitmapHeight = bm.getHeight();
				
				_zoomView = new MXZoomContainerView(this, this);
				_zoomView.setMinZoom(1);
				_zoomView.setMaxZoom(3);
				_zoomView.setAnimationCacheEnabled(false);
				
				_editorView = new MXEditorView(this, this);
				_editorView.setBitmap(bm);
				_editorView.setGridColor(MXConfigs.sharedInstance().getGridColor());
				_editorView.setGridType(MXConfigs.sharedInstance().getGridType());
				
				int visibileHeight = _drawingLayout.getHeight();
				int visibileWidth = _drawingLayout.getWidth();
				// The margins center the fitted bitmap in the drawing area. If a 1440×2560 bitmap
				// fits as 844×1500 in a 1080×1500 area, marginL = (1080 − 844) / 2 = 118, marginT
				// = 0, and the scale factor below is 844 / 1440 ≈ 0.586.
				RectF r = MXDrawUtils.sizeBitmapFitFrame(bm, new RectF(0, 0, visibileWidth, visibileHeight));
				int marginL = 0, marginT = 0;
				if (r.width() < visibileWidth) {
					marginL = (int) ((visibileWidth - r.width()) / 2);				
				}
				if (r.height() < visibileHeight) {
					marginT = (int) ((visibileHeight - r.height())/2);
				}
				_globalScaleFactor = r.width()/bm.getWidth();
				FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams((int)r.width(), (int)r.height());
				fparams.setMargins(marginL, marginT, marginL, marginT);
				_zoomView.addView(_editorView, fparams);
				
				_drawingLayout.addView(_zoomView);
				
				// The viewport is the on-screen rectangle the bitmap occupies inside the zoom
				// container.
				RectF viewport = new RectF(marginL, marginT, (r.width() + marginL), (r.height() + marginT));
				_zoomView.setViewPort(viewport);
				
				_isRenderingScreenshot = false;
				
				String logDesc = String.format("visibileWidth = %d, visibileHeight = %d", visibileWidth, visibileHeight);
				Log.d("rotate", logDesc);
				logDesc = String.format("sizeBitmapFitFrame w = %f, h = %f", r.width(), r.height());
				Log.d("rotate", logDesc);
				logDesc = String.format("margin left = %d, top = %d", marginL, marginT);
				Log.d("rotate", logDesc);
				logDesc = String.format("viewport %s", viewport.toString());
				Log.d("rotate", logDesc);
			} else {
				// The screenshot exists but did not decode, so the drawing area stays empty.
				_isRenderingScreenshot = false;
			}
		}
	}
	
	/**
	 * Closes the right drawer if open, otherwise the left; only one is closed per call.
	 */
	private void closeMenu(){
		if (_drawerLayout.isDrawerOpen(Gravity.END)) {
			 _drawerLayout.closeDrawer(Gravity.END);
		}else if (_drawerLayout.isDrawerOpen(Gravity.START)) {
			_drawerLayout.closeDrawer(Gravity.START);
		}
	}
	
	/**
	 * Opening one side always closes the other, so at most one drawer is open.
	 */
	private void toggleRightMenu(){
		if (_drawerLayout.isDrawerOpen(Gravity.END)) {
			 _drawerLayout.closeDrawer(Gravity.END);
		}else{
			_drawerLayout.openDrawer(Gravity.END);
			_drawerLayout.closeDrawer(Gravity.START);
		}
	}
	
	private void toggleLeftMenu(){
		if (_drawerLayout.isDrawerOpen(Gravity.START)) {
			_drawerLayout.closeDrawer(Gravity.START);
		}else{
			_drawerLayout.openDrawer(Gravity.START);
			_drawerLayout.closeDrawer(Gravity.END);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (_drawerLayout.isDrawerOpen(Gravity.START)) {
			_leftMenu.close(true);
			_leftMenu.finishEditText();
		}
		
		loadScreen = false;
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            _leftMenu.isOrientation(true);
			Log.d("rotate", "-------onConfigurationChanged--------- "+newConfig.orientation);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		if ((System.currentTimeMillis() - _backPressedTimeStamp) < 2000){
			this.exit();
		} else {
			Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
			_backPressedTimeStamp = System.currentTimeMillis();
		}
	}

    /**
     * Stops the periodic sync first, then starts one final sync while _session is still set,
     * because updateCurrentScreen reads it. After that it releases views and caches. A stopping
     * session sets the hotspot status to Stopping before the session reference is dropped and the
     * activity finishes.
     */
    void exit() {
        stopAutoUpdateScreenTask();
        updateCurrentScreen();
        this.clearData();
        if (_session != null){
            if (_session.getState() == MXSessionState.MXSessionStateStopping) {
                MXHotspot.status = MXHotspotStatus.Stopping;
            }

            _session = null;
        }

        finish();
    }
	
	/**
	 * Cancels the screenshot timer, clears blur data, the stroke path and points, the zoom view,
	 * the fragment back stack and the bitmap cache.
	 */
	private void clearData(){
		if (_timerDrawScreenshot != null) {
			_timerDrawScreenshot.cancel();
			_timerDrawScreenshot = null;
		}
		
		if (_blurManager != null ) {
			_blurManager.cleanData();
			_blurManager = null;
		}
		
		if (_path != null) {
			_path = null;
		}
		
		if (_points != null) {
			_points.clear();
		}
		
		this.cleanZoomView();
		this.cleanFragmentBackstack();
		
		if (_bitmapCache != null) {
			_bitmapCache.evictAll();
		}
	}
	
	/**
	 * Background import that turns image files into new session screens while a non-cancelable
	 * progress dialog is shown. The activity is held in a field and used again in onPostExecute.
	 */
	private static class CreateScreens extends AsyncTask<String, String, Integer>{
		ProgressDialog dialog;
		MXEditorActivity activity;
		String[] paths;
		boolean isImageFromCamera;
		int nextSelectIndex;
		
		public CreateScreens(MXEditorActivity activity, String[] paths, boolean takeImageFromCamera){
			this.activity = activity;
			this.paths = paths;
			this.isImageFromCamera = takeImageFromCamera;
			// −1 means no screen has been saved yet; it becomes the index of the first imported
			// screen.
			this.nextSelectIndex = -1;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setMessage("Loading..");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int processIndex = 0;
			
			do {
				MXLog.Log(MXLog.LogType.General, "Process image at index " + processIndex);
				// processIndex advances once per image; an image that can't be read or saved is
				// skipped.
				if (processIndex >= paths.length) {
					return processIndex;
				}
				
				String path = paths[processIndex];
				
				DisplayMetrics dm = MXApplicationManager.sharedInstance().getDisplayMetric();
				Bitmap originBitmap = BitmapFactory.decodeFile(path);
				if (originBitmap == null) {
					processIndex ++;
					continue;
				}
				
				// For a fitted size of 1080×810 on a 1080×1920 display, marginLeft = 0 and
				// marginTop = (1920 − 810) / 2 = 555, so the image sits in a white band above and
				// below.
				Bitmap drawBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(drawBitmap);
				RectF destRect = MXDrawUtils.sizeBitmapFitFrame(originBitmap, new RectF(0, 0, dm.widthPixels, dm.heightPixels));
				canvas.drawColor(Color.WHITE);
				
				int marginLeft = (int) ((dm.widthPixels - destRect.width()) /2);
				int marginTop = (int) ((dm.heightPixels - destRect.height()) / 2);
				canvas.drawBitmap(originBitmap, new Rect(0, 0, originBitmap.getWidth(), originBitmap.getHeight()), 
						new Rect(marginLeft, marginTop, (int) (destRect.width() + marginLeft), (int)(destRect.height() + marginTop)), new Paint());
				
				// The original is recycled once it has been drawn onto the display-sized canvas.
				MXDrawUtils.recycleBitmap(originBitmap);
				
				Bitmap bm = MXDrawUtils.scaleDownBitmapToHalfSize(drawBitmap, true);
				
				String screenName = "";
				
				MXSession session = MXDataManager.sharedInstance().getActiveSession();
				
				if (this.isImageFromCamera) {
					screenName = "CameraImage";
				} else {
					screenName = "GalleryImage";
				}
				
				// When the session held exactly one screen before the import, that screen is
				// flagged as imported.
				if (session != null && 1 == session.screens.size()) {
					session.screens.get(0).isImported = 1;
				}
				MXScreen screen = session.createNewScreen(screenName, null, 2);
				
				processIndex ++;
				if (!MXScreen.saveImageToScreen(screen, bm)) {// save image to screen
					// The screen left without its image is dropped.
					session.screens.remove(screen);
					MXDataManager.sharedInstance().deleteScreen(screen.screenId);
					MXDrawUtils.recycleBitmap(bm);
					continue;
				}
				
				// Only the first screen saved successfully is selected afterwards.
				if (this.nextSelectIndex == -1) {
					this.nextSelectIndex = session.screens.indexOf(screen);
				}
				
				try {
					File ssCreateFile = new File(screen.getScreenShotPath());
					// Polls every 500 ms until the screenshot file appears, without a timeout, and
					// only then recycles the halved bitmap.
					while (!ssCreateFile.exists()) {
						Thread.sleep(500);
					}
					MXDrawUtils.recycleBitmap(bm);
					Thread.sleep(3000);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			} while (processIndex < paths.length);
			
			// Before returning, the loop waits in 1 s steps until the screenshot of the screen to
			// be selected exists.
			if (this.nextSelectIndex >= 0) {
				MXSession session = MXDataManager.sharedInstance().getActiveSession();
				MXScreen selectScreen = session.screens.get(this.nextSelectIndex);
				File ssfile = new File(selectScreen.getScreenShotPath());

				while (!ssfile.exists()) {
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
					
				}
			}
			
			return this.nextSelectIndex;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (this.dialog != null && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			
			if (this.nextSelectIndex >= 0) {
				this.activity.cleanBitmapCache();
				this.activity.selectScreenAt(null, this.nextSelectIndex, false);			
				this.activity._leftMenu.scrollToSelectedScreen();
				this.activity._rightMenu.scrollToSelectedScreen();
			}else{
				this.activity._leftMenu.refresh();
				this.activity._rightMenu.refresh();

				this.activity._leftMenu.scrollToSelectedScreen();
				this.activity._rightMenu.scrollToSelectedScreen();
				
				if (this.activity._zoomView != null) {
					this.activity._zoomView.invalidate();
				}
			}

			super.onPostExecute(result);
		}
	}
	
	@Override
	public float getGlobalScaleFactor() {
		return _globalScaleFactor;
	}

	@Override
	public Path getDrawingPath() {
		return _path;
	}

	@Override
	public ArrayList<MXPoint> getDrawingPoints() {
		return _points;
	}

	/**
	 * This getter and the two below return the selected screen's own lists, so the drawing code
	 * sees additions and removals immediately.
	 */
	@Override
	public ArrayList<MXAnnotation> getBlurs() {
		return _session.selectedScreen.blurs;
	}

	@Override
	public ArrayList<MXAnnotation> getShapes() {
		return _session.selectedScreen.shapes;
	}

	@Override
	public ArrayList<MXAnnotation> getActions() {
		return _session.selectedScreen.actions;
	}

	@Override
	public MXShape selectedShape() {
		return _selectedShape;
	}

	@Override
	public int currentShapeIndex() {
		return 0;
	}

	@Override
	public void onDrawSourceDrawBegin(MXPoint gestureMotionPoint, MXPoint absoulutePoint) {
		_startPoint = absoulutePoint.convertToOriginalPoint(_globalScaleFactor);
		
		if (_selectedShape != null) {
			selectedAnchorPoint = _selectedShape.touchOnAnchorPoint(_startPoint.x, _startPoint.y);
			if (selectedAnchorPoint != MXAnchorPointPosition.Invalid) {
				_drawStatus = DrawStatus.PrepareToResize;
			} else if (_selectedShape.touchOnShape(_startPoint.x, _startPoint.y)) {
				_drawStatus = DrawStatus.PrepareToMove;
			}
		}
		// The status is normally Idle here because onDrawSourceDrawEnd resets it, so this branch
		// runs whenever no move or resize was chosen above.
		if (_drawStatus != DrawStatus.PrepareToResize	&&
				_drawStatus != DrawStatus.PrepareToMove &&	
				_drawStatus != DrawStatus.Resizing && _drawStatus != DrawStatus.Moving){			
			if (this.selectedDrawType != MXAnnotationType.Select && this.selectedDrawType != MXAnnotationType.Note && this.selectedDrawType!=MXAnnotationType.TextBox) {
				_drawStatus = DrawStatus.PrepareToDraw;
				
				this.cleanSelectedShape();
				
				_path = new Path();
				_path.moveTo(_startPoint.x, _startPoint.y);
				
				if (_points == null) {
					_points = new ArrayList<MXPoint>();
				}
				
				_points.clear();
				_points.add(_startPoint);
			} else {
				_drawStatus = DrawStatus.Idle;
			}
		}
	}

	@Override
	public void onDrawSourceDrawing(MXPoint gestureMotionPoint, MXPoint absoulutePoint) {
		MXPoint originPoint = absoulutePoint.convertToOriginalPoint(_globalScaleFactor);
		
		if (_drawStatus == DrawStatus.PrepareToMove || _drawStatus == DrawStatus.Moving) {
			if (_drawStatus != DrawStatus.PrepareToMove || this.validateDrawAction(_startPoint, originPoint)) {
				_drawStatus = DrawStatus.Moving;		
				
				float deltaX = originPoint.x - _startPoint.x;
				float deltaY = originPoint.y - _startPoint.y;
				
				_startPoint = originPoint;
				
				_selectedShape.moveShape(deltaX, deltaY);
	
				// Leaving the bitmap while moving arms the delete zone, which animates and turns
				// the background red.
				if (this.enableDelete(gestureMotionPoint, absoulutePoint)) {
					this.showDeleteView(true);
				}else {
					this.showDeleteView(false);
				}
			}
		} else if (_drawStatus == DrawStatus.PrepareToResize || _drawStatus == DrawStatus.Resizing) {
			// A resize that began without an anchor falls back to Idle.
			if (selectedAnchorPoint != null && selectedAnchorPoint != MXAnchorPointPosition.Invalid) {
				if (_drawStatus != DrawStatus.PrepareToResize || this.validateDrawAction(_startPoint, originPoint)) {				
					_drawStatus = DrawStatus.Resizing;
					
					float deltaX = originPoint.x - _startPoint.x;
					float deltaY = originPoint.y - _startPoint.y;
					
					_startPoint = originPoint;
					_selectedShape.resizeShape(selectedAnchorPoint, deltaX, deltaY);
				}
			} else {
				_drawStatus = DrawStatus.Idle;
			}
		} else if (_drawStatus == DrawStatus.PrepareToDraw || _drawStatus == DrawStatus.Drawing) {
			// Below the threshold the stroke has not started yet, so nothing is recorded.
			if (_drawStatus == DrawStatus.PrepareToDraw && !this.validateDrawAction(_startPoint, originPoint)) {
				;
			} else {
				_drawStatus = DrawStatus.Drawing;
				if (_path != null){				
					float dx = Math.abs(_startPoint.x - originPoint.x);
	                float dy = Math.abs(_startPoint.y - originPoint.y);
	                // A step shorter than 10 units on both axes since the previous event adds no
	                // curve, though the point is still recorded. Longer steps add a quadratic
	                // segment ending at the midpoint, which smooths the pencil line.
	                if (dx >= 10 || dy >= 10) {
	                    _path.quadTo(_startPoint.x, _startPoint.y, (originPoint.x + _startPoint.x)/2, (originPoint.y + _startPoint.y)/2);
	                }
	                
	                _startPoint = originPoint;
	                _points.add(originPoint);
	                
	                // Shape tools create their annotation once a third point arrives: the begin
	                // point plus two drawing events. The status then switches to Resizing with the
	                // anchor under the finger, so the rest of the drag sizes the new shape instead
	                // of extending the path.
	                if (_points.size() > 2 && this.selectedDrawType != MXAnnotationType.Select && this.selectedDrawType != MXAnnotationType.Pencil) {
	                	_selectedShape = (MXShape) _session.selectedScreen.createAnnotationWith(this.selectedDrawType, _points);
	                	
	                	if (_selectedShape != null) {
	                		selectedAnchorPoint = _selectedShape.touchOnAnchorPoint(_startPoint.x, _startPoint.y);
	                		_drawStatus = DrawStatus.Resizing;
	                		_path.reset();
	        				_points.clear();
	                	}
	                }
				}
			}
		}
	}

	@Override
	public void onDrawSourceDrawEnd(MXPoint gestureMotionPoint, MXPoint absoulutePoint) {
        MXPoint originPoint = absoulutePoint.convertToOriginalPoint(_globalScaleFactor);

		if (_drawStatus == DrawStatus.Drawing) {
			if (this.selectedDrawType == MXAnnotationType.Select) {
				_drawStatus = DrawStatus.Idle;
				return;
			}
			
			if ((_path != null) && (_points != null)){
				// Strokes of three points or fewer are not recorded.
				if (_points.size() > 3) {
					_path.lineTo(_startPoint.x, _startPoint.y);
                    _points.add(originPoint);
                    if (this.selectedDrawType == MXAnnotationType.Pencil) {
                    	ArrayList<MXPoint> pathPoints  = MXDrawUtils.pointsFromPath(_path);
                    	
                    	_selectedShape = (MXShape) _session.selectedScreen.createAnnotationWith(this.selectedDrawType, pathPoints);
                    }
                    
					_path.reset();
					_points.clear();
				
					this.addShapeToUndoStack(_selectedShape, false);
				
					_selectedShape = null;
				}
			}
		}else if (_drawStatus == DrawStatus.Moving) {
			if (this.enableDelete(gestureMotionPoint, absoulutePoint)) {
				this.addShapeToUndoStack(_selectedShape, true);
			} else {
				this.addShapeToUndoStack(_selectedShape, false);
			}
			
			
			this.hideDeleteView();
		}else if (_drawStatus == DrawStatus.Resizing) {
			this.addShapeToUndoStack(_selectedShape, false);
		}
		
		_drawStatus = DrawStatus.Idle;
	}
	
	/**
	 * True when either axis moves strictly more than DELTA_DRAW_DISTANCE; a null point gives
	 * false.
	 */
	boolean validateDrawAction(MXPoint firstPoint, MXPoint secondPoints){
		if(firstPoint != null && secondPoints != null){
			float dx = Math.abs(firstPoint.x - secondPoints.x);
	        float dy = Math.abs(firstPoint.y - secondPoints.y);
	        
	        if (dx > this.DELTA_DRAW_DISTANCE || dy > this.DELTA_DRAW_DISTANCE) {
	        	return true;
	        }
		}

		return false;
	}

	@Override
	public void onDrawSourceSingleTapUp(MXPoint gestureMotionPoint, MXPoint absoulutePoint) {
		MXPoint originPoint = absoulutePoint.convertToOriginalPoint(_globalScaleFactor);
		
		if (_selectedShape != null && _selectedShape.touchOnShape(originPoint.x, originPoint.y)) {
			if (selectedDrawType == MXAnnotationType.Note && _selectedShape instanceof MXNote) {
				this.openNoteViewWithNote((MXNote) _selectedShape);
				return;
			}
			else if (selectedDrawType == MXAnnotationType.TextBox && _selectedShape instanceof MXText){
				// The text's start point goes from bitmap to draw coordinates and then to screen
				// coordinates, so the editor overlays the text; the shape is hidden while it is
				// being edited.
				MXPoint drawPoint = _selectedShape.startPoint.convertToDrawPoint(_globalScaleFactor);
				MXPoint showPoint = _zoomView.absolutePointFromTouch(drawPoint.x, drawPoint.y);
				((MXText) _selectedShape).visible = false;
				this.openTextEditor((MXText)_selectedShape, showPoint);
				return;
			}
		}
		
		// searchSelectedShape clears the previous selection before hit-testing.
		_selectedShape = this.searchSelectedShape(originPoint.x, originPoint.y);
		
		if (_selectedShape != null) {
			if (_selectedShape instanceof MXNote) {
				Toast.makeText(this, ((MXNote) _selectedShape).description, Toast.LENGTH_SHORT).show();
			}
		}else if (selectedDrawType == MXAnnotationType.Note) {
			ArrayList<MXPoint> points = new ArrayList<MXPoint>();
			points.add(absoulutePoint.convertToOriginalPoint(_globalScaleFactor));
			MXNote note = new MXNote(points);
			note.id = UUID.randomUUID().toString();
			// The draft note gets a random id and type Invalid and is not added to the screen;
			// onCreateNote sets it to Note and adds it.
			note.type = MXAnnotationType.Invalid;
			note.screenId = _session.selectedScreen.screenId;
			
			this.openNoteViewWithNote(note);
		} else if (selectedDrawType == MXAnnotationType.TextBox) {
			ArrayList<MXPoint> points = new ArrayList<MXPoint>();
			points.add(absoulutePoint.convertToOriginalPoint(_globalScaleFactor));
			MXText text = new MXText(points);
			text.color = MXConfigs.sharedInstance().getTextColor();
			text.size = MXConfigs.sharedInstance().getFontSize();
			// The draft box runs from the tap to the bitmap's bottom-right corner.
			text.rect = new RectF(originPoint.x, originPoint.y, _bitmapWidth, _bitmapHeight);

			
			this.openTextEditor(text, gestureMotionPoint);
		} 
	}
	
	/**
	 * Adds a full-size editing overlay above the drawing; onDrawSourceEndEditText removes it when
	 * editing ends.
	 */
	private void openTextEditor(MXText text, MXPoint point) {
		_addTextShapeView = new MXAddTextShapeView(this,this);
		_drawingLayout.addView(_addTextShapeView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		_addTextShapeView.showEditText(text, point);
	}
	
	@Override
	public void onDrawSourceEndEditText(MXText text, MXPoint motionPoint) {		
		if (_selectedShape != null && _selectedShape.type == MXAnnotationType.TextBox) {
			((MXText)_selectedShape).content = text.content;
			((MXText)_selectedShape).setRect(new Rect((int)text.rect.left, (int)text.rect.top, (int)text.rect.right, (int)text.rect.bottom));
			((MXText)_selectedShape).visible = true;
			
			if (TextUtils.isEmpty(text.content)) {
				this.addShapeToUndoStack(_selectedShape, true);
			}else {
				this.addShapeToUndoStack(_selectedShape, false);
			}
		}else if (!TextUtils.isEmpty(text.content)){
			MXText newText = (MXText)_session.selectedScreen.createAnnotationWith(MXAnnotationType.TextBox, text.points);
			newText.content = text.content;
			newText.setRect(new Rect((int)text.rect.left, (int)text.rect.top, (int)text.rect.right, (int)text.rect.bottom));
			newText.visible = true;
			
			
			this.addShapeToUndoStack(newText, false);
		}
		
		_drawingLayout.removeView(_addTextShapeView);
		_addTextShapeView = null;
		_zoomView.invalidate();
	}
	
	@Override
	public void onDrawSourceLongPressed(MXPoint gestureMotionPoint, MXPoint absoulutePoint) {
		MXPoint originPoint = absoulutePoint.convertToOriginalPoint(_globalScaleFactor);
		
		if (_selectedShape != null) {
			if (_selectedShape.touchOnShape(originPoint.x, originPoint.y)) {
				if (_selectedShape.type == MXAnnotationType.Blackout) {
					//Blurs
					this.openBlurShapeSetting(_selectedShape);
					_drawStatus = DrawStatus.Idle;
				}else if (_selectedShape.type == MXAnnotationType.TextBox) {
					//Texts
					this.openTextSetting(_selectedShape);
					_drawStatus = DrawStatus.Idle;
				}else if (_selectedShape.type == MXAnnotationType.Note) {
					// Note
					this.openNoteViewWithNote((MXNote) _selectedShape);
					_drawStatus = DrawStatus.Idle;
				}else{
					//Shape
					this.openBorderSetting(_selectedShape);
					_drawStatus = DrawStatus.Idle;
				}
			}else {
				this.cleanSelectedShape();
				this.openGridViewSetting();
				_drawStatus = DrawStatus.Idle;
			}
		}else {
			this.cleanSelectedShape();
			this.openGridViewSetting();
			_drawStatus = DrawStatus.Idle;
		}
	}

	@Override
	public MXBlurManager getBlurManager() {
		return _blurManager;
	}

	@Override
	public MXAnnotationType currentDrawType() {
		return this.selectedDrawType;
	}

	@Override
	public void selectScreenAt(View sender, int position, boolean autoCloseMenu) {
		_leftMenu.stopPlayingAudio();
		
		if(_session.selectedScreen != null){
			this.updateCurrentScreen();
			this.cleanSelectedShape();
		}
		
		if (_session.screens.size() > position && position >= 0) {
			MXScreen selected = _session.screens.get(position);
			if(selected.equals(_session.selectedScreen)){
				return;
			}
			
			_session.selectedScreen = _session.screens.get(position);
		}else if(position < 0){
			_session.selectedScreen = null;
		}
		
		this.initialZoomView();
		this.updateRecordView();
		this.updateUndoRedoStatus();
		
		// Auto close menu when user selects screen
		if (sender != null && sender.equals(_rightMenu)) {
			_leftMenu.scrollToSelectedScreen();
			
			if(autoCloseMenu){
				new Handler().postDelayed(new Runnable() {                         
					@Override
					public void run() {
						if (_drawerLayout.isDrawerOpen(Gravity.END)) {
							toggleRightMenu();
						}
					}
				}, 500);
			}
		} else if (sender != null && sender.equals(_leftMenu)) {
			_rightMenu.scrollToSelectedScreen();
			
			if(autoCloseMenu){
				new Handler().postDelayed(new Runnable() {                         
					@Override
					public void run() {
						if (_drawerLayout.isDrawerOpen(Gravity.START)) {
							toggleLeftMenu();
						}
					}
				}, 500);
			}
		}
		
		_leftMenu.refresh();
		_rightMenu.refresh();
		if (sender != null && sender.equals(_leftMenu)) {			
			new Handler().postDelayed(new Runnable() {                         
				@Override
				public void run() {
					_rightMenu.scrollToSelectedScreen();
				}
			}, 250);
		}
		
		if (sender != null && sender.equals(_rightMenu)) {
			new Handler().postDelayed(new Runnable() {                         
				@Override
				public void run() {
					_leftMenu.scrollToSelectedScreen();
				}
			}, 250);
		}
	}

	@Override
	public void deleteScreenAt(View sender, int position, boolean autoCloseMenu) {
		if (position >= 0 && position < _session.screens.size()) {
			boolean loadOtherScreen = false;
			MXScreen screen = _session.screens.get(position);
			if(_session.selectedScreen != null && _session.selectedScreen.equals(screen)){
				loadOtherScreen = true;
			}
			
			if(screen != null){			
				_session.screens.remove(position);
			}
			
			MXScreen dbScreen = MXDataManager.sharedInstance().getScreenById(screen.screenId);
			if (!TextUtils.isEmpty(dbScreen.serverId)) {
				dbScreen.status = MXScreenStatus.MXScreenStatusDelete;
				dbScreen.orderNumber = -1;
				
				long val = MXDataManager.sharedInstance().updateScreen(dbScreen);
				if (val >= 0) {
					MXDeleteScreenConnection deleteScreenTask = new MXDeleteScreenConnection(dbScreen.screenId);
					deleteScreenTask.execute();
				} else {
					MXLog.Log(LogType.General, MXEditorActivity.class.getSimpleName()+" Could not update screen : "+dbScreen.screenId);
				}
			} else {
				long val = MXDataManager.sharedInstance().deleteScreen(dbScreen.screenId);
				if (val <= 0) {
					MXLog.Log(LogType.General, MXEditorActivity.class.getSimpleName()+" Could not delete screen : "+dbScreen.screenId);
				}
			}
			
			for(int i=position; i<_session.screens.size(); i++) {
				_session.screens.get(i).orderNumber = i;
			}
			
			if (MXDataManager.sharedInstance().updateScreenOrder(_session.screens)) {
				MXUpdateScreenOrderConnection updateScreenOrderTask = new MXUpdateScreenOrderConnection(_session.sessionId, position, _session.screens.size());
				updateScreenOrderTask.execute();
			}
			
			if (loadOtherScreen) {
				this.cleanSelectedShape();
				// Clearing the selection first makes selectScreenAt skip syncing the deleted
				// screen and stops its early return on an equal screen.
				_session.selectedScreen = null;
				
				if (_session.screens.size() > position) {
					this.selectScreenAt(sender, position, autoCloseMenu);
				} else {
					this.selectScreenAt(sender, _session.screens.size() - 1, autoCloseMenu);
				}
			}
			
			_leftMenu.refresh();
			_rightMenu.refresh();
		}
	}

	@Override
	public void moveScreen(View sender, int from, int to) {		
		MXScreen screen = _session.screens.get(from);
		
		_session.screens.remove(screen);
		_session.screens.add(to, screen);
		
		if (from > to) {
			for(int i=to; i<=from; i++){
				_session.screens.get(i).orderNumber = i;
			}
		}else {
			for(int i=from; i<=to; i++){
				_session.screens.get(i).orderNumber = i;
			}
		}
		
		if (MXDataManager.sharedInstance().updateScreenOrder(_session.screens)) {
			MXUpdateScreenOrderConnection updateScreenOrderTask = new MXUpdateScreenOrderConnection(_session.sessionId, from, to);
			updateScreenOrderTask.execute();
		}
		
		_leftMenu.refresh();
		_rightMenu.refresh();
	}

	@Override
	public void openCamera(View sender) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    fileUri = getOutputMediaFileUri(1);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	    this.startActivityForResult(intent, 2);
	}
	
	@Override
	public void openGallery(View sender) {
		Intent i = new Intent("luminous.ACTION_MULTIPLE_PICK");
		startActivityForResult(i, 3);
	}
	
	Timer _autoUpdateScreenTimer;
	TimerTask _autoUpdateScreenTask;
	
	static final int AUTO_UPDATE_SCREEN_INTERVAL = 60000; // Auto update screen to server interval: 60 s
	
	/**
	 * Any previous timer is stopped first, so only one sync timer runs. The task first runs 5 s
	 * after start, then every AUTO_UPDATE_SCREEN_INTERVAL, on the Timer's thread rather than the
	 * UI thread.
	 */
	void startAutoUpdateScreenTask(){
		stopAutoUpdateScreenTask();
		
		_autoUpdateScreenTimer = new Timer();
		_autoUpdateScreenTask = new TimerTask() {
			@Override
			public void run() {
				updateCurrentScreen();
			}
		};
		
		_autoUpdateScreenTimer.scheduleAtFixedRate(_autoUpdateScreenTask, 5000, AUTO_UPDATE_SCREEN_INTERVAL);
	}
	
	/**
	 * Both the timer and its task are canceled and dropped; the next start creates new ones.
	 */
	void stopAutoUpdateScreenTask(){
		if (_autoUpdateScreenTimer != null) {
			_autoUpdateScreenTimer.cancel();
			_autoUpdateScreenTimer = null;
		}
		
		if (_autoUpdateScreenTask != null) {
			_autoUpdateScreenTask.cancel();
			_autoUpdateScreenTask = null;
		}
	}
	
	/**
	 * Writes the screen row, then its annotations. Returns true only when both return a value of 0
	 * or more, and logs which step failed otherwise.
	 */
	private boolean updateScreenToDB(MXScreen screen) {
		if (screen != null) {
			long val = MXDataManager.sharedInstance().updateScreen(screen);
			
			if (val >= 0) {
				val = MXDataManager.sharedInstance().insertScreenAnnotation(screen);
				if (val >= 0) {
					return true;
				} else {
					MXLog.Log(LogType.General, MXEditorActivity.class.getSimpleName()+" Could not update screen annotation: "+screen.screenId);
				}
			} else {
				MXLog.Log(LogType.General, MXEditorActivity.class.getSimpleName()+" Could not update screen : "+screen.screenId);
			}
		}
		
		return false;
	}
	
	/**
	 * Only screens whose stored status is Update are synced, and only after the server reports the
	 * session "running". A screen without a serverId is created on the server. Otherwise, while
	 * any audio file still exists locally it is uploaded and the screen update waits for a later
	 * run. Any other status opens a dialog that clears the session; an empty status opens one that
	 * doesn't. The screen is the one selected when the sync starts: the answer may come after a
	 * screen switch or exit.
	 */
	private void updateCurrentScreen() {
		final MXScreen screen = _session.selectedScreen;
		if (screen != null) {
			// The status check uses the database copy, while the in-memory screen supplies the
			// audio list.
			final MXScreen dbScreen = MXDataManager.sharedInstance().getScreenById(screen.screenId);
			if (dbScreen != null && dbScreen.status == MXScreenStatus.MXScreenStatusUpdate) {
				MXGetSessionStatusConnection getSessionStatusTask = new MXGetSessionStatusConnection(dbScreen.sessionId);
				getSessionStatusTask.addTaskListener(new MXNetworkActionListener() {				
					@Override
					public void onNetworkTaskSucceeded(MXNetworkConnection task, Object obj) {
						String status = obj.toString();
						if (!TextUtils.isEmpty(status)) {
							if (status.equals("running")) {
								if (screen != null) {
									if (!TextUtils.isEmpty(dbScreen.serverId)) {
										MXAnnotationDataSource annotationDataSource = new MXAnnotationDataSource();
										// The data source is opened only for the audio lookups,
										// and the finally block closes it even when a lookup
										// throws.
										annotationDataSource.open();
										try{
											boolean isAllAudioUploaded = true;
											// A local audio file that still exists is uploaded on
											// each run, so a later run finds whether it is gone
											// before the screen update is sent.
											for (MXAnnotation audio : screen.audios) {
												MXAnnotation annotation = annotationDataSource.getAnnotationById(audio.id);
												String audioPath = annotation.audioFileURL;
												
												File file = new File(audioPath);
												if (file.exists()) {
													isAllAudioUploaded = false;
													
													MXUploadAudioConnection uploadAudioTask = new MXUploadAudioConnection(screen.screenId, annotation);
													
													if (uploadAudioTask != null) {
														uploadAudioTask.execute();
													}
												} 
											}
											
											if (screen.audios.size() == 0 || isAllAudioUploaded) {
												MXUpdateScreenConnection updateScreenTask = new MXUpdateScreenConnection(screen.screenId);
												if (updateScreenTask != null) {
													updateScreenTask.execute();
												}
											}
										}
										catch(Exception e){
											MXLog.Log(LogType.General, MXEditorActivity.class.getSimpleName()+" Could not sync the audios of screen : "+screen.screenId+" "+e);
										}
										finally{
											annotationDataSource.close();
										}
									} else {
										MXCreateScreenConnection screenTask = new MXCreateScreenConnection(screen.screenId);
										screenTask.execute();
									}
								}
							} else {
								showSesionFailDialog("This session has been "+status +" by another user!", true);
							}
						} else {
							showSesionFailDialog("Unknow error!", false);
						}
					}					
					@Override
					public void onNetworkTaskFailed(MXNetworkConnection task, Object obj) {
						showSesionFailDialog(obj.toString(), false);
					}
				});
				
				getSessionStatusTask.execute();
			}
		}
	}
	
	private MXAlertDialog alertDialog;
    /**
     * Stops the periodic sync and shows a one-button dialog, unless one is already visible. With
     * clearSession, confirming stops any recording, marks the session Delete in the database,
     * clears editor data and finishes; otherwise confirming restarts the sync timer. Both buttons
     * run the same handler.
     */
    protected void showSesionFailDialog(String content, final boolean clearSession) {
    	stopAutoUpdateScreenTask();
    	
		if (alertDialog == null || !alertDialog.isVisible()) {
			int theme = R.style.MXTheme_Dark;
			if (MXConfigs.sharedInstance().getTheme() == MXTheme.MXThemeLight) {
				theme = R.style.MXTheme_Light;
			}
			
	    	alertDialog = new MXAlertDialog(MXEditorActivity.this, theme);
	    	alertDialog.setCancelable(false);
			alertDialog.setMessage(content);
			alertDialog.setTitle(getResources().getString(R.string.app_name));
			alertDialog.setStyle(MXAlertDialogStyle.MXAlertDialogStyleOneButton);
			
			alertDialog.setMXListener(new MXDialogListener() {					
				@Override
				public void onItemClickListView(MXListViewDialog dialog,
						AdapterView<?> parent, View view, int position, long id) {
					
				}
				
				@Override
				public void onDialogRightButtonClick(MXDialog dialog, View v) {
					dialog.dismiss();
					if (clearSession) {
						if (_session != null) {
							if (_session.isRecording()) {
								_session.stopRecording();
							}
							
							MXSession dbSesison = MXDataManager.sharedInstance().getSessionById(_session.sessionId);
							if (dbSesison != null) {
								dbSesison.status = MXSessionStatus.MXSessionStatusDelete;
								MXDataManager.sharedInstance().updateSession(dbSesison);
							}
						}
						clearData();
						sendMessage(10);
                        finish();
					} else {
						startAutoUpdateScreenTask();
					}
				}
				
				@Override
				public void onDialogLeftButtonClick(MXDialog dialog, View v) {
					onDialogRightButtonClick(dialog, v);
				}
				
				@Override
				public void onDialogDismiss() {
					
				}
				
				@Override
				public void onDialogCancel() {
					
				}
			});
			alertDialog.showDialog();
		}
	}
	
	/**
	 * Steps back one entry in the selected screen's snapshot stack. It searches backwards for an
	 * earlier snapshot of the same annotation and restores it, recreating the shape if it was
	 * removed. Without one, the annotation was first created by this entry and is removed. With
	 * [A0, B0, A1] at index 2, undo restores A to A0 and moves to index 1; undo again finds no
	 * earlier B, removes B and moves to index 0.
	 */
	private void undo(){
		if (_session.selectedScreen.undoStack.size() == 0 || canUndo() == false)
			return;
		
		int undoIndex = _session.selectedScreen.undoRedoCurrentIndex;
		HashMap<String, Object> hashMap;
		String annotationId = (String) _session.selectedScreen.undoStack.get(undoIndex).get("ANNOTATION_ID_COL");
		
		int i;
        for (i = undoIndex-1; i >= 0; i--){
        	hashMap = _session.selectedScreen.undoStack.get(i);
            String searchId = (String) hashMap.get("ANNOTATION_ID_COL");
            if (hashMap != null && searchId.equals(annotationId)) {
            	MXAnnotationType type = MXAnnotationType.fromInt((Integer) hashMap.get("TYPE"));
                ArrayList<MXPoint> points = (ArrayList<MXPoint>) hashMap.get("POINTS");
                int zIndex = (Integer) hashMap.get("ZINDEX");
                
                MXShape shape = getShapeById(searchId);
				if (shape == null) {
					shape = (MXShape) _session.selectedScreen.createAnnotationWith(type, points);
					// If the shape cannot be recreated, undo stops here without moving the index.
					if (shape == null) {
						return;
					}
					shape.id = annotationId;
					shape.zIndex = zIndex;
				}
				
				if (shape instanceof MXBlur) {
					shape.opacity = (Float) hashMap.get("OPACITY");
				}else if (shape instanceof MXText) {
					shape.color = (Integer) hashMap.get("TEXT_COLOR");
					shape.size = (Float) hashMap.get("FONT_SIZE");
					shape.content = (String) hashMap.get("CONTENT");
				} else if (shape instanceof MXNote) {
					shape.description = (String) hashMap.get("DESC");
					shape.content = (String) hashMap.get("NOTE_TYPE");
					shape.color = (Integer) hashMap.get("BORDER_COLOR");
				}else{
					shape.setColor((Integer) hashMap.get("BORDER_COLOR"));
					shape.setSize((Float) hashMap.get("BORDER_WIDTH"));
				}
				
				shape.setPoints(points);
				
				break;
            }
        }
        
        // No earlier snapshot was found, so this entry created the annotation.
        if (i < 0) {// original shape
        	MXShape shape = getShapeById(annotationId);
        	if (_selectedShape != null && _selectedShape.equals(shape)) {
				this.cleanSelectedShape();
			}
        	_session.selectedScreen.removeAnnotation(shape);
        }
        
        undoIndex--;
		_session.selectedScreen.undoRedoCurrentIndex = undoIndex;
		if (_zoomView != null) {
			_zoomView.invalidate();
		}
		
		// A completed screen goes back to Update, so the next sync sends the change.
		if (_session.selectedScreen.status == MXScreenStatus.MXScreenStatusCompleted) {
			_session.selectedScreen.status = MXScreenStatus.MXScreenStatusUpdate;
		}
		
		updateUndoRedoStatus();
		
		updateScreenToDB(_session.selectedScreen);
	}
	
	/**
	 * Reapplies the entry after the current index: a delete snapshot removes the annotation, and
	 * any other snapshot recreates or restores it. The index then advances by one and the screen
	 * is saved to the database.
	 */
	private void redo(){
		if(canRedo()){
			int undoIndex = _session.selectedScreen.undoRedoCurrentIndex;
	        HashMap<String, Object> hashMap = _session.selectedScreen.undoStack.get(undoIndex + 1);
	        
	        String id = (String) hashMap.get("ANNOTATION_ID_COL");
	        MXAnnotationType type = MXAnnotationType.fromInt((Integer) hashMap.get("TYPE"));
	        ArrayList<MXPoint> points = (ArrayList<MXPoint>) hashMap.get("POINTS");
	        int zIndex = (Integer) hashMap.get("ZINDEX");
	        int state = (Integer) hashMap.get("STATE");
	        
	        if (state > 0) {// please remove this annotation
				MXShape shape = getShapeById(id);
	        	if (_selectedShape != null && shape != null && _selectedShape.equals(shape)) {
					_selectedShape = null;
				}
	        	_session.selectedScreen.removeAnnotation(shape);
	        }else{
	        	MXShape shape = getShapeById(id);
	        	if (shape == null) {
					shape = (MXShape) _session.selectedScreen.createAnnotationWith(type, points);
					shape.id = id;
					shape.zIndex = zIndex;
				}
	        	
	        	if (shape instanceof MXBlur) {
					shape.opacity = (Float)hashMap.get("OPACITY");
				}else if (shape instanceof MXText) {
					shape.color = (Integer) hashMap.get("TEXT_COLOR");
					shape.size = (Float) hashMap.get("FONT_SIZE");
					shape.content = (String) hashMap.get("CONTENT");
				} else if (shape instanceof MXNote) {
					shape.description = (String) hashMap.get("DESC");
					shape.content = (String) hashMap.get("NOTE_TYPE");
					shape.color = (Integer) hashMap.get("BORDER_COLOR");
				}else{
					shape.setColor((Integer) hashMap.get("BORDER_COLOR"));
					shape.setSize((Float) hashMap.get("BORDER_WIDTH"));
				}
	        	
	        	shape.setPoints(points);
	        }
	        
	        undoIndex ++;
			_session.selectedScreen.undoRedoCurrentIndex = undoIndex;
			if (_zoomView != null) {
				_zoomView.invalidate();
			}
			updateUndoRedoStatus();
			
			if (_session.selectedScreen.status == MXScreenStatus.MXScreenStatusCompleted) {
				_session.selectedScreen.status = MXScreenStatus.MXScreenStatusUpdate;
			}
			
			// BEGIN - auto update screen to db
			
			updateScreenToDB(_session.selectedScreen);
			// END - auto update screen to db
		}
	}
	
	private void updateUndoRedoStatus(){
		_undoButton.setEnabled(canUndo());
		_redoButton.setEnabled(canRedo());
	}
	
	/**
	 * undoRedoCurrentIndex is the last applied entry; −1 means nothing is left to undo.
	 */
	private boolean canUndo(){
		return (_session != null &&
					_session.selectedScreen != null &&
					_session.selectedScreen.undoRedoCurrentIndex >= 0);
	}
	
	/**
	 * Redo is possible while entries remain after the current index.
	 */
	private boolean canRedo(){
		return (_session != null &&
					_session.selectedScreen != null &&
					_session.selectedScreen.undoRedoCurrentIndex < (_session.selectedScreen.undoStack.size()-1));
	}
	
	/**
	 * Records a snapshot of the shape's id, type, a clone of its points list, z-order and
	 * type-specific style, and marks whether it is a delete. Entries after the current index are
	 * discarded first. With 5 entries at index 2, entries 4 and 3 are dropped, and the new one
	 * goes in at 3 and becomes current. A delete snapshot also removes the shape, and the screen
	 * is then saved.
	 */
	private void addShapeToUndoStack(MXShape shape, boolean deleteShape){
		if (shape == null) {
			return;
		}
		
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("ANNOTATION_ID_COL", shape.id);
		hashMap.put("TYPE", shape.type.intValue());
		hashMap.put("POINTS", shape.points.clone());
		hashMap.put("ZINDEX", shape.zIndex);
		if (deleteShape) {
			hashMap.put("STATE", 1);
		}else{
			hashMap.put("STATE", 0);
		}
		
		if (shape instanceof MXBlur) {
			hashMap.put("OPACITY", shape.opacity);
		} else if (shape instanceof MXText) {
			hashMap.put("CONTENT", shape.content);
			hashMap.put("TEXT_COLOR", shape.color);
			hashMap.put("FONT_SIZE", shape.size);
		} else if (shape instanceof MXNote) {
			hashMap.put("DESC", shape.description);
			hashMap.put("NOTE_TYPE", shape.content);
			hashMap.put("BORDER_COLOR", shape.color);
		} else {
			hashMap.put("BORDER_COLOR", shape.color);
			hashMap.put("BORDER_WIDTH", shape.size);
		}
		
		int undoIndex = _session.selectedScreen.undoRedoCurrentIndex;
		int undoStackSize = _session.selectedScreen.undoStack.size();
		
		if (undoStackSize > 0 && undoIndex < (undoStackSize-1)) {
			for(int i = (undoStackSize-1); i > undoIndex; i--){
				_session.selectedScreen.undoStack.remove(i);
			}
		}
		
		_session.selectedScreen.undoStack.add(hashMap);
		undoIndex = _session.selectedScreen.undoStack.size()-1;
		_session.selectedScreen.undoRedoCurrentIndex = undoIndex;
		updateUndoRedoStatus();
		
		if (deleteShape) {
			if (_selectedShape != null && shape != null && _selectedShape.equals(shape)) {
				_selectedShape = null;
			}
			_session.selectedScreen.removeAnnotation(shape);
		}
		
		if (_session.selectedScreen.status == MXScreenStatus.MXScreenStatusCompleted) {
			_session.selectedScreen.status = MXScreenStatus.MXScreenStatusUpdate;
		}
		
		// BEGIN - auto update screen to db
		updateScreenToDB(_session.selectedScreen);
		// END - auto update screen to db
	}
	
	/**
	 * Shows the delete zone; animate marks that the dragged shape is over it, with a red
	 * background, and false restores the idle look.
	 */
	private void showDeleteView(boolean animate){
		if (_deleteView.getVisibility() != View.VISIBLE) {
			_deleteView.setVisibility(View.VISIBLE);
		}
		
		if (animate){
			_deleteView.startAnimation();
			_rootView.setBackgroundColor(Color.RED);
		} else {
			_deleteView.stopAnimation();
			_rootView.setBackgroundColor(Color.DKGRAY);
		}
	}
	
	private void hideDeleteView(){
		_deleteView.setVisibility(View.GONE);
		_rootView.setBackgroundColor(Color.DKGRAY);
	}
	
	/**
	 * The delete zone is everything outside the bitmap bounds, in original coordinates.
	 */
	private boolean enableDelete(MXPoint gestureMotionPoint, MXPoint absoulutePoint){
		MXPoint originPoint = absoulutePoint.convertToOriginalPoint(_globalScaleFactor);
		return (originPoint.x < 0 
				|| originPoint.y < 0 
				|| originPoint.x > _bitmapWidth
				|| originPoint.y > _bitmapHeight);
	}
	
	/**
	 * Looks up an annotation by id in the shapes list, then in the blurs list; returns null if
	 * neither holds it.
	 */
	private MXShape getShapeById(String id){
		for (MXAnnotation annotation : _session.selectedScreen.shapes) {
			if (annotation.id.equals(id)) {
				return (MXShape)annotation;
			}
		}
		
		for (MXAnnotation annotation : _session.selectedScreen.blurs) {
			if (annotation.id.equals(id)) {
				return (MXShape)annotation;
			}
		}
		
		return null;
	}
	
	/**
	 * Clears all selection outlines, then hit-tests shape edges from the last list entry to the
	 * first, so the most recently added shape wins. Shapes are checked before blurs.
	 */
	private MXShape searchSelectedShape(float x, float y){
		// Clean select for all before search selected shape
		this.cleanSelectedShape();
		int size = _session.selectedScreen.shapes.size();
		
		for (int i = size-1; i >= 0; i--) {
			MXShape shape = (MXShape)_session.selectedScreen.shapes.get(i);
			if(shape.touchOnShapeEdge(x, y)){
				return shape;
			}
		}
				
		size = _session.selectedScreen.blurs.size();
		for (int i = size-1; i >= 0; i--) {
			MXShape shape = (MXShape)_session.selectedScreen.blurs.get(i);
			if(shape.touchOnShapeEdge(x, y)){
				return shape;
			}
		}
		
		return null;
	}
	
	/**
	 * Hides anchors and dashed outlines on every shape and blur, then drops the selection.
	 */
	private void cleanSelectedShape(){
		for (MXAnnotation shape : _session.selectedScreen.shapes) {
			((MXShape)shape).allowDrawAnchorPoints = false;
			((MXShape)shape).allowDrawDashLine = false;
		}
		
		for (MXAnnotation shape : _session.selectedScreen.blurs) {
			((MXShape)shape).allowDrawAnchorPoints = false;
			((MXShape)shape).allowDrawDashLine = false;
		}
		
		_selectedShape = null;
	}
	
	/**
	 * Every settings dialog goes through this: the back stack is emptied, any fragment tagged
	 * "dialog" is removed, and the new transaction joins the back stack, so only one dialog is
	 * shown at a time.
	 */
	private FragmentTransaction createTransaction() {
		this.cleanFragmentBackstack();
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    return ft;
	}
	
	/**
	 * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry
	 * immediately.
	 */
	public void cleanFragmentBackstack() {
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * The opacity shown comes from the current selection, and no dialog opens when nothing is
	 * selected.
	 */
	private void openBlurShapeSetting(MXShape shape){
		MXBlurSettingDialogFragment newFragment = new MXBlurSettingDialogFragment();
	    if (newFragment != null && _selectedShape != null) {
	    	newFragment.setOpacity(_selectedShape.opacity);
	    	newFragment.addBlurSettingOnChange(this);
	    	
	    	FragmentTransaction fragmentTransaction = this.createTransaction();
	    	newFragment.show(fragmentTransaction, "dialog");
	    }
	}

	@Override
	public void onBlurChanged(DialogFragment dialogFragment, float opacity) {
		MXConfigs.sharedInstance().setBlurOpacity(opacity);
		
		if(_selectedShape != null && _selectedShape.type == MXAnnotationType.Blackout){
			_selectedShape.opacity = opacity;
			
			if (_blurManager != null) {
				_blurManager.setDefaultOpacity(opacity);
			}
			
			((MXBlur) _selectedShape).setBlurManager(null);
			((MXBlur) _selectedShape).blurBitmap = null;
			
			this.addShapeToUndoStack(_selectedShape, false);
			
			if (_zoomView != null) {
				_zoomView.invalidate();
			}
		}
		dialogFragment.dismiss();
	}
	
	private void openBorderSetting(MXShape shape){
		MXBorderSettingDialogFragment newFragment = new MXBorderSettingDialogFragment();
	    if (newFragment != null && _selectedShape != null) {
	    	newFragment.setBorder(_selectedShape.size, _selectedShape.color);
	    	newFragment.addBorderSettingOnChange(this);
		    		    
	    	FragmentTransaction fragmentTransaction = this.createTransaction();
	    	newFragment.show(fragmentTransaction, "dialog");
	    }
	}
	
	@Override
	public void onBorderChanged(DialogFragment dialogFragment, float borderSize, int borderColor) {
		MXConfigs.sharedInstance().setBorderColor(borderColor);
		MXConfigs.sharedInstance().setBorderSize(borderSize);
		
		if(_selectedShape != null){
			_selectedShape.setColor(borderColor);
			_selectedShape.setSize(borderSize);
			
			this.addShapeToUndoStack(_selectedShape, false);
			
			if (_zoomView != null) {
				_zoomView.invalidate();
			}
		}
		
		dialogFragment.dismiss();
	}
	
	private void openGridViewSetting(){
		MXGridSettingDialogFragment newFragment = new MXGridSettingDialogFragment();
	    if (newFragment != null) {
	    	newFragment.setGrid(MXConfigs.sharedInstance().getGridType(), MXConfigs.sharedInstance().getGridColor());
	    	newFragment.addGridSettingOnChange(this);
		    		    
	    	FragmentTransaction fragmentTransaction = this.createTransaction();
	    	newFragment.show(fragmentTransaction, "dialog");
	    }
	}
	
	@Override
	public void onGridChanged(DialogFragment dialogFragment, boolean closeDialog, MXGridType gridType, int gridColor) {
		MXConfigs.sharedInstance().setGridColor(gridColor);
		MXConfigs.sharedInstance().setGridType(gridType);
		
		_editorView.setGridColor(gridColor);
		_editorView.setGridType(gridType);
		
		if (_zoomView != null) {
			_zoomView.invalidate();
		}
		
		if (closeDialog) {
			dialogFragment.dismiss();
		}
	}
	
	/**
	 * Stores the note as the data manager's selected annotation so onCreateNote can get it back
	 * when the dialog reports its result.
	 */
	private void openNoteViewWithNote(MXNote note){		
		MXDataManager.sharedInstance().setAnnotation(note);
		MXNoteDialogFragment newFragment = new MXNoteDialogFragment();
	    if (newFragment != null) {
	    	newFragment.setNote(note.description, note.content);
	    	newFragment.addOnNoteListener(MXEditorActivity.this);
		    		    
	    	FragmentTransaction fragmentTransaction = this.createTransaction();
	    	newFragment.show(fragmentTransaction, "dialog");
	    }
	}
	
	@Override
	public void onCreateNote(DialogFragment dialogFragment, String note, String noteTypeId) {
		MXNote mxnote = (MXNote) MXDataManager.sharedInstance().getSelectedAnnotation();
		MXNoteType noteType = MXDataManager.sharedInstance().noteTypeById(noteTypeId);
		
		if (mxnote != null) {
			if (_selectedShape != null && _selectedShape.id.equals(mxnote.id)) {
				_selectedShape.description = note;
				_selectedShape.type = MXAnnotationType.Note;
				_selectedShape.content = noteTypeId;
				_selectedShape.color = noteType.noteColor;
				_selectedShape.cleanup();
				
				this.addShapeToUndoStack(_selectedShape, false);
			}else{
				mxnote.description = note;
				mxnote.type = MXAnnotationType.Note;
				mxnote.content = noteTypeId;
				mxnote.color = noteType.noteColor;
				mxnote.cleanup();
				
				_session.selectedScreen.shapes.add(mxnote);
				this.addShapeToUndoStack(mxnote, false);
			}
		}
		
		dialogFragment.dismiss();
		_zoomView.invalidate();
	}
	
	@Override
	public void onSaveNote(DialogFragment dialogFragment, String note, String noteType) {
		this.onCreateNote(dialogFragment, note, noteType);
	}
	
	/**
	 * The dialog starts from the given shape's font size and color.
	 */
	private void openTextSetting(MXShape shape){
		MXTextSettingDialogFragment newFragment = new MXTextSettingDialogFragment();
		if(newFragment != null){
			newFragment.addTextSettingOnChange(this);
			newFragment.setText(shape.size, shape.color);
			
			FragmentTransaction fragmentTransaction = this.createTransaction();
	    	newFragment.show(fragmentTransaction, "dialog");
		}
	}
	
	@Override
	public void onTextChanged(DialogFragment dialogFragment, float fontSize, int textColor) {
		MXConfigs.sharedInstance().setTextColor(textColor);
		MXConfigs.sharedInstance().setFontSize(fontSize);
		
		if(_selectedShape != null){
			_selectedShape.color = textColor;
			_selectedShape.size = fontSize;
			
			this.addShapeToUndoStack(_selectedShape, false);
		}
		
		dialogFragment.dismiss();
		
		if (_zoomView != null) {
			_zoomView.invalidate();
		}
	}
	
	/**
	 * Output location of the pending camera capture, set by openCamera and read when its result
	 * arrives.
	 */
	Uri fileUri;
	private Uri getOutputMediaFileUri(int type){	    
	    return Uri.fromFile(getOutputMediaFile(type));
	}
	
	/**
	 * Builds Pictures/CaptureImageFormCamera/IMG_<yyyyMMdd_HHmmss>.jpg, creating the folder if
	 * needed. Returns null if the folder cannot be created or type is not 1.
	 */
	private File getOutputMediaFile(int type){
	    File file = null;
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CaptureImageFormCamera");
	    if (!mediaStorageDir.exists()){
	        if (!mediaStorageDir.mkdirs()){
	            Log.d("CaptureImageFormCamera", "Oops! Failed create "
	                    + "CaptureImageFormCamera" + " directory");
	            return null;
	        }
	    }
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	    if (type == 1){
	        file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	    }
	    return file;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2: // camera
			if (resultCode == Activity.RESULT_OK && fileUri != null) {
				String path = fileUri.getPath();
				if (!TextUtils.isEmpty(path)){
					new CreateScreens(this, 
							new String[]{path}, 
							true).execute();
				}
			}
			break;
		case 3: // gallery
			if(resultCode == Activity.RESULT_OK){
				if(data != null){
					String[] all_path = data.getStringArrayExtra("all_path");
					
					if(all_path != null && all_path.length > 0){
						new CreateScreens(this, all_path, false).execute();
					}
				}
			}
			break;
		}
		
		if (_zoomView != null) {
			_zoomView.invalidate();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onScreenClick(MXLeftMenuView sender, int screenIndex) {
		MXScreen screen = _session.screens.get(screenIndex);
		MXScreen selectedScreen = _session.selectedScreen;
		
		if (screen != null && (selectedScreen == null || !screen.equals(selectedScreen))) {
			this.selectScreenAt(sender, screenIndex, false);
		}
	}
	
	@Override
	public void onScreenNameChanged(MXLeftMenuView view, int screenIndex, String newName) {
		MXScreen screen = _session.screens.get(screenIndex);
		if (screen != null) {
			screen.name = newName;
			screen.status = MXScreenStatus.MXScreenStatusUpdate;
			
			MXDataManager.sharedInstance().updateScreen(screen);
		}
	}	
}
