/*
 * Exercises the annotation editor against the stub server. The tests cover opening it from the
 * hotspot, drawing, selecting, moving, resizing and deleting shapes, undo and redo, notes, screen
 * order and deletion, and adding screens from the gallery picker and the camera. at() turns
 * screenshot coordinates into touch points, and drag and longPress dispatch synthetic events
 * straight to the zoom view. Drawers and dialogs settle only after idle time and drawn frames, so
 * the helpers pair each action with idle() or frames(). Tests that close the editor rely on
 * close() to save, and several then poll the server for the result.
 */
package com.peltetia.mexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.peltetia.mexplorer.editor.MXEditorActivity;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.stubserver.MXStubServer;
import com.peltetia.mexplorer.util.MXEnum.MXAnchorPointPosition;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;
import com.peltetia.mexplorer.view.MXListViewDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Edit the session's screens in the annotation editor. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MXEditorTest extends MXTestBase {

	@Test
	public void editScreensFromHotspot() throws Exception {
		// A stopped session with two screens opens the editor on its first screen.
		final MXSession session = stoppedSessionWithScreens("Editor", 2);
		final MXEditorActivity editor = openEditor();
		assertSame("a stopping session opens on its first screen", session.screens.get(0), session.selectedScreen);
		final MXStubServer.Session onServer = server.session(session.serverId);
		// Opening sets the tutorial flag and uploads the first screen, which then gets a server
		// id.
		waitFor("tutorial and first sync", new Callable<Boolean>() {
			public Boolean call() {
				return MXConfigs.sharedInstance().getEditorTutorial() && !session.screens.get(0).serverId.isEmpty();
			}
		});
		idle(1000);
		// Going to the second screen and back sends the screen left behind. Its screenshot, not
		// written yet, holds up nothing and shows once it is there.
		final File shot = new File(session.screens.get(1).getScreenShotPath()), away = new File(shot + ".away");
		assertTrue(shot.renameTo(away));
		// If the latch is never counted down, a fallback thread restores the file after ten
		// seconds, so an editor that blocked on it cannot hang the run. In that case the existence
		// check below fails instead.
		final CountDownLatch written = new CountDownLatch(1);
		new Thread() {
			public void run() {
				try {
					if (!written.await(10, TimeUnit.SECONDS))
						away.renameTo(shot);
				} catch (InterruptedException e) {
				}
			}
		}.start();
		selectScreen(editor, 1);
		// Still renamed away, so selecting the screen did not wait for the file.
		assertTrue("the editor waited for the screenshot", away.exists());
		written.countDown();
		assertTrue(away.renameTo(shot));
		idle(1000);
		// Once the file is back, the drawing area holds exactly one child.
		assertEquals(1, ((ViewGroup) editor.findViewById(R.id.drawingContentView)).getChildCount());
		// Going back to screen 0 sends screen 1, the screen left behind.
		selectScreen(editor, 0);
		waitFor("second screen sent", new Callable<Boolean>() {
			public Boolean call() {
				return !session.screens.get(1).serverId.isEmpty();
			}
		});
		// Kept so the data manager can be checked for the deleted local record.
		final String secondId = session.screens.get(1).screenId;
		deleteScreen(editor, 1);
		waitFor("second screen deleted", new Callable<Boolean>() {
			public Boolean call() {
				// Deletion waits on both sides: one screen left on the server, and no local record
				// for the deleted one.
				return onServer.screens.size() == 1 && MXDataManager.sharedInstance().getScreenById(secondId) == null;
			}
		});
		assertEquals(1, session.screens.size());
		// deleteScreen left the drawer open; this closes it.
		toggleScreens(editor);

		View zoom = zoom(editor);
		MXScreen screen = session.selectedScreen;
		tool(editor, R.id.bt_rectangle);
		// The rectangle spans from the press at (40,60) to the release at (200,200), in screenshot
		// coordinates.
		drag(zoom, at(editor, 40, 60, 60, 80, 80, 100, 140, 150, 200, 200));
		tool(editor, R.id.bt_text);
		drag(zoom, at(editor, 60, 300));
		// The text tool's tap adds a text box; its field is the first child of the drawing area's
		// second child.
		EditText edit = (EditText) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.drawingContentView)).getChildAt(1)).getChildAt(0);
		edit.setText("Wrong total");
		idle(100);
		// Done commits the text, so the screen's shapes are the rectangle and then the text.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		MXShape rect = (MXShape) screen.shapes.get(0), text = (MXShape) screen.shapes.get(1);

		tool(editor, R.id.bt_select);
		// With the select tool, (40,130) lies on the rectangle's left edge and selects it.
		drag(zoom, at(editor, 40, 130));
		assertSame(rect, editor.selectedShape());
		// Dragging from (120,130) to (140,170) moves it by (20,40): (40,60,200,200) becomes
		// (60,100,220,240).
		drag(zoom, at(editor, 120, 130, 130, 150, 140, 170));
		assertEquals(new RectF(60, 100, 220, 240).toShortString(), round(rect.rect));
		RectF t = new RectF(text.rect);
		// A tap at the text box's centre selects it; dragging its bottom-right corner by (60,30)
		// resizes it.
		drag(zoom, at(editor, t.centerX(), t.centerY()));
		assertSame(text, editor.selectedShape());
		drag(zoom, at(editor, t.right, t.bottom, t.right + 20, t.bottom + 10, t.right + 60, t.bottom + 30));
		RectF resized = new RectF(t.left, t.top, t.right + 60, t.bottom + 30);
		assertEquals(resized.toShortString(), round(text.rect));
		// Undo restores the size from before the resize, and redo brings the new size back; with
		// nothing left to redo, the button turns disabled.
		editor.findViewById(R.id.undo_btn).performClick();
		assertEquals(round(t), round(text.rect));
		editor.findViewById(R.id.redo_btn).performClick();
		assertEquals(resized.toShortString(), round(text.rect));
		assertFalse(editor.findViewById(R.id.redo_btn).isEnabled());

		// Long press on the selected rectangle opens its border dialog; blue applies to it and the next one.
		drag(zoom, at(editor, 60, 170));
		// The tap at (60,170) hits the moved rectangle's left edge and selects it; the hold then
		// opens the dialog tagged dialog.
		longPress(zoom, at(editor, 60, 170));
		// Shapes start red; button9 turns out to be the blue choice.
		int red = editor.getResources().getColor(R.color.mx_draw_red), blue = editor.getResources().getColor(R.color.mx_draw_blue);
		assertEquals(red, rect.color);
		Fragment dialog = editor.getFragmentManager().findFragmentByTag("dialog");
		dialog.getView().findViewById(R.id.button9).performClick();
		idle(300);
		assertEquals(blue, rect.color);
		tool(editor, R.id.bt_rectangle);
		// The third rectangle, drawn after the change, is blue as well.
		drag(zoom, at(editor, 40, 360, 60, 380, 80, 400, 200, 440));
		assertEquals(3, screen.shapes.size());
		assertEquals(blue, ((MXShape) screen.shapes.get(2)).color);
		// Writes the final rendering as a PNG under target; nothing reads it back.
		try (FileOutputStream out = new FileOutputStream("target/editor.png")) {
			frames(editor).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		close(editor);
		waitFor("screen saved on the server", new Callable<Boolean>() {
			public Boolean call() {
				return shapes(onServer.screens.get(0)).size() == 3;
			}
		});
		// After the save, the server holds the three shapes in drawing order and the same bytes as
		// the local screenshot.
		MXStubServer.Screen saved = onServer.screens.get(0);
		List<Map<String, Object>> shapes = shapes(saved);
		assertEquals("Rectangle", shapes.get(0).get("type"));
		assertEquals("Wrong total", shapes.get(1).get("content"));
		assertEquals(blue, ((Number) shapes.get(2).get("color")).intValue());
		assertArrayEquals(Files.readAllBytes(Paths.get(screen.getScreenShotPath())), saved.image);
	}

	@Test
	public void hitTestingAndAnchorResizing() throws Exception {
		// Model checks with no editor: two shapes bounded by (100,100)-(300,300), and an arrow
		// through (200,150).
		MXScreen screen = new MXScreen();
		MXShape rect = (MXShape) screen.createAnnotationWith(MXAnnotationType.Rectangle, points(100, 100, 300, 300));
		MXShape oval = (MXShape) screen.createAnnotationWith(MXAnnotationType.Ellipse, points(100, 100, 300, 300));
		MXShape arrow = (MXShape) screen.createAnnotationWith(MXAnnotationType.Arrow, points(100, 100, 200, 150, 300, 300));
		// Anchors allow a few pixels of slack: (105,295) is the bottom-left corner and (200,98)
		// the top middle, while the centre hits no anchor.
		assertEquals(MXAnchorPointPosition.BottomLeft, rect.touchOnAnchorPoint(105, 295));
		assertEquals(MXAnchorPointPosition.Top, rect.touchOnAnchorPoint(200, 98));
		assertEquals(MXAnchorPointPosition.Invalid, rect.touchOnAnchorPoint(200, 200));
		// (290,290) is near the arrow's last point, its End.
		assertEquals(MXAnchorPointPosition.End, arrow.touchOnAnchorPoint(290, 290));
		assertTrue(rect.touchOnShape(200, 200));
		assertFalse("inside is not the rectangle's edge", rect.touchOnShapeEdge(200, 200));
		// Edge hits need the outline: (102,200) is on the rectangle's left side and (200,102) on
		// the ellipse's top.
		assertTrue(rect.touchOnShapeEdge(102, 200));
		assertTrue(oval.touchOnShapeEdge(200, 102));
		assertFalse(oval.touchOnShapeEdge(200, 200));
		// (95,95) sits just outside the shared top-left corner of the bounds.
		assertTrue(rect.touchOnShapeEdge(95, 95));
		assertFalse("an ellipse has no corners", oval.touchOnShapeEdge(95, 95));
		// (200,200) counts as on the arrow, while (280,120), inside its bounds but away from its
		// path, does not.
		assertTrue(arrow.touchOnShape(200, 200));
		assertFalse(arrow.touchOnShape(280, 120));
		// Top uses only dy and ignores dx: the top goes from 100 to 50 and the sides stay put.
		rect.resizeShape(MXAnchorPointPosition.Top, 5, -50);
		assertEquals(new RectF(100, 50, 300, 300), rect.rect);
		// BottomLeft uses both: left 100 - 20 = 80, bottom 300 + 30 = 330.
		rect.resizeShape(MXAnchorPointPosition.BottomLeft, -20, 30);
		assertEquals(new RectF(80, 50, 300, 330), rect.rect);
		// Start moves the first point by dx, so x goes from 100 to 110.
		arrow.resizeShape(MXAnchorPointPosition.Start, 10, 20);
		assertEquals(110, arrow.points.get(0).x, 0);
		assertEquals(300, arrow.points.get(1).y, 0);
	}

	@Test
	public void undoAndRedo() throws Exception {
		// A session recorded live, logged in with two captures, opens the editor on its last
		// screen.
		login();
		MXSession session = createSession("Undo");
		capture();
		capture();
		MXConfigs.sharedInstance().setEditorTutorial(true);
		MXEditorActivity editor = openEditor();
		assertSame("a recording session opens on its last screen", session.screens.get(1), session.selectedScreen);
		MXScreen screen = session.selectedScreen;
		View zoom = zoom(editor), undo = editor.findViewById(R.id.undo_btn), redo = editor.findViewById(R.id.redo_btn);
		tool(editor, R.id.bt_rectangle);
		drag(zoom, at(editor, 40, 60, 60, 80, 80, 100, 200, 200));
		MXShape rect = (MXShape) screen.shapes.get(0);
		String id = rect.id;
		// Moves the rectangle by (20,40), to (60,100,220,240).
		drag(zoom, at(editor, 120, 130, 130, 150, 140, 170));
		// Dragged off the screenshot, the rectangle is deleted.
		drag(zoom, at(editor, 140, 170, 100, 170, -60, 170));
		assertTrue(screen.shapes.isEmpty());
		// Three undo entries: creation, move and deletion.
		assertEquals(3, screen.undoStack.size());

		// Each undo steps back one entry: the deletion returns the same id, then the move returns
		// to (40,60,200,200), then the creation empties the screen.
		undo.performClick();
		assertEquals(id, ((MXShape) screen.shapes.get(0)).id);
		assertEquals("[60.0,100.0][220.0,240.0]", round(((MXShape) screen.shapes.get(0)).rect));
		undo.performClick();
		assertEquals("[40.0,60.0][200.0,200.0]", round(((MXShape) screen.shapes.get(0)).rect));
		undo.performClick();
		assertTrue(screen.shapes.isEmpty());
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		// Two redos replay the creation and the move, leaving the deletion undone.
		redo.performClick();
		redo.performClick();
		assertEquals(id, ((MXShape) screen.shapes.get(0)).id);
		assertEquals("[60.0,100.0][220.0,240.0]", round(((MXShape) screen.shapes.get(0)).rect));
		// A new shape drops the undone deletion.
		drag(zoom, at(editor, 40, 300, 60, 320, 80, 340, 200, 440));
		// The stack again holds three entries (creation, move, new shape), and the data manager's
		// copy has both shapes.
		assertFalse(redo.isEnabled());
		assertEquals(3, screen.undoStack.size());
		assertEquals(2, MXDataManager.sharedInstance().getScreenById(screen.screenId).shapes.size());
		// Long press on the bare screenshot opens the grid dialog; its toggle turns the grid on.
		tool(editor, R.id.bt_select);
		// (10,20) lies above and left of both rectangles, on no shape.
		longPress(zoom, at(editor, 10, 20));
		editor.getFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.toggleButton).performClick();
		// The toggle's effect shows in the shared configuration.
		assertEquals(MXGridType.Square, MXConfigs.sharedInstance().getGridType());
		close(editor);
	}

	@Test
	public void screenOrder() throws Exception {
		final MXSession session = stoppedSessionWithScreens("Editor", 3);
		MXConfigs.sharedInstance().setEditorTutorial(true);
		MXEditorActivity editor = openEditor();
		final MXScreen s1 = session.screens.get(0), s2 = session.screens.get(1), s3 = session.screens.get(2);
		// Screens upload on opening or on being left: the first now, the second after moving to it
		// and back.
		waitFor("first screen sent", new Callable<Boolean>() {
			public Boolean call() {
				return !s1.serverId.isEmpty();
			}
		});
		selectScreen(editor, 1);
		selectScreen(editor, 0);
		waitFor("second screen sent", new Callable<Boolean>() {
			public Boolean call() {
				return !s2.serverId.isEmpty();
			}
		});
		final MXStubServer.Session onServer = server.session(session.serverId);

		// Long press on the second thumbnail and release on the first moves it to the front.
		toggleScreens(editor);
		ListView list = (ListView) editor.findViewById(R.id.lv_dragsort);
		View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
		// The finger goes down 50 px into row 1, holds for a second, and lifts at the height of
		// row 0.
		longPress(list, new float[] {row1.getX() + 50, row1.getY() + 50}, row0.getY() + 50);
		assertEquals(Arrays.asList(s2, s1, s3), session.screens);
		List<MXScreen> stored = MXDataManager.sharedInstance().getScreensOfSession(session.sessionId);
		// Joining ids and order numbers checks both stored rows at once: s2 at order 0, s1 at
		// order 1.
		assertEquals(s2.screenId + 0 + s1.screenId + 1, stored.get(0).screenId + stored.get(0).orderNumber + stored.get(1).screenId + stored.get(1).orderNumber);
		waitFor("order on the server", new Callable<Boolean>() {
			public Boolean call() {
				return onServer.screensInOrder().get(0).clientId.equals(s2.screenId);
			}
		});

		// Deleting the front screen, s2, leaves the server with s1, renumbered to order 0.
		deleteScreen(editor, 0);
		waitFor("first screen deleted on the server", new Callable<Boolean>() {
			public Boolean call() {
				return onServer.screens.size() == 1 && onServer.screens.get(0).order == 0;
			}
		});
		assertEquals(Arrays.asList(s1, s3), session.screens);
		// Local order numbers close the gap too: s1 is 0 and s3 is 1.
		assertEquals(0, s1.orderNumber);
		assertEquals(1, s3.orderNumber);
		// A screen the server never had goes at once, locally only.
		deleteScreen(editor, 1);
		// s3 was never sent, so it leaves the data manager at once and the server still holds one
		// screen.
		assertNull(MXDataManager.sharedInstance().getScreenById(s3.screenId));
		assertNotNull(MXDataManager.sharedInstance().getScreenById(s1.screenId));
		assertEquals(1, session.screens.size());
		assertEquals(1, onServer.screens.size());
		close(editor);
	}

	@Test
	public void notesUndoRedoAndEdit() throws Exception {
		final MXSession session = stoppedSessionWithScreens("Notes", 1);
		MXConfigs.sharedInstance().setEditorTutorial(true);
		MXEditorActivity editor = openEditor();
		final MXScreen screen = session.selectedScreen;
		View zoom = zoom(editor);
		tool(editor, R.id.bt_note);
		// A note of type 0 at (100,100), then one of type 1 at (200,300).
		note(editor, zoom, 100, 100, "First", 0);
		note(editor, zoom, 200, 300, "Second", 1);
		MXShape first = (MXShape) screen.shapes.get(0), second = (MXShape) screen.shapes.get(1);
		// Undo removes the second note; redo puts the same note back, keeping its id and its
		// type's colour.
		editor.findViewById(R.id.undo_btn).performClick();
		assertEquals(Arrays.asList(first), screen.shapes);
		editor.findViewById(R.id.redo_btn).performClick();
		assertEquals(second.id, ((MXShape) screen.shapes.get(1)).id);
		assertEquals("the note type's colour", Color.parseColor("#43A047"), ((MXShape) screen.shapes.get(1)).color);
		// A tap selects the note, the next one opens it for editing.
		drag(zoom, at(editor, 100, 100));
		// The edit changes the existing note instead of adding one.
		note(editor, zoom, 100, 100, "First, edited", -1);
		assertEquals("First, edited", first.description);
		List<String> ids = Arrays.asList(first.id, ((MXShape) screen.shapes.get(1)).id);
		// The data manager's stored copy keeps both ids in order and the second note's colour.
		MXScreen stored = MXDataManager.sharedInstance().getScreenById(screen.screenId);
		assertEquals(ids, Arrays.asList(stored.shapes.get(0).id, stored.shapes.get(1).id));
		assertEquals(Color.parseColor("#43A047"), ((MXShape) stored.shapes.get(1)).color);
		close(editor);
		final MXStubServer.Session onServer = server.session(session.serverId);
		// After closing, the server's single screen carries both notes, the first with its edited
		// description.
		waitFor("notes on the server", new Callable<Boolean>() {
			public Boolean call() {
				return onServer.screens.size() == 1 && shapes(onServer.screens.get(0)).size() == 2;
			}
		});
		List<Map<String, Object>> shapes = shapes(onServer.screens.get(0));
		assertEquals(ids, Arrays.asList(shapes.get(0).get("id"), shapes.get(1).get("id")));
		assertEquals("First, edited", shapes.get(0).get("description"));
	}

	@Test
	public void photosAndCameraAddScreens() throws Exception {
		final MXSession session = stoppedSessionWithScreens("Photos", 1);
		MXConfigs.sharedInstance().setEditorTutorial(true);
		// Three one-colour images on external storage, two under Pictures and one in the camera
		// folder; the picker's grid lists all three.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		image(new File(pictures, "red.png"), Color.RED);
		image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/blue.png"), Color.BLUE);
		image(new File(pictures, "Trip/yellow.png"), Color.YELLOW);
		final MXEditorActivity editor = openEditor();
		toggleScreens(editor);
		editor.findViewById(R.id.photoButton).performClick();
		// The gallery button starts an activity for a result; the test resolves that intent and
		// drives the answering activity itself.
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The system resolves the picker's action to the activity that answers it.
		ComponentName answer = pick.resolveActivity(app.getPackageManager());
		assertNotNull("nothing answers " + pick.getAction(), answer);
		// The editor pauses, as it would behind the picker.
		sdkController.pause();
		ActivityController<? extends Activity> pickerController = Robolectric.buildActivity(Class.forName(answer.getClassName()).asSubclass(Activity.class), new Intent(pick)).setup();
		idle(100);
		Activity picker = pickerController.get();
		GridView grid = (GridView) picker.findViewById(R.id.gridGallery);
		assertEquals(3, grid.getCount());
		List<String> picked = new ArrayList<String>();
		// Clicks on 0, 2, 1, 1 toggle selection, so item 1 ends unselected and picked holds items
		// 0 and 2 in click order. Each item's check mark shows exactly when that item is picked.
		for (int i : new int[] {0, 2, 1, 1}) {
			grid.performItemClick(grid.getChildAt(i), i, i);
			if (!picked.remove(grid.getItemAtPosition(i)))
				picked.add((String) grid.getItemAtPosition(i));
			assertEquals(picked.contains(grid.getItemAtPosition(i)), grid.getChildAt(i).findViewById(R.id.imgQueueMultiSelected).isShown());
		}
		picker.findViewById(R.id.btnGalleryOk).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// The result lists the picked paths in the order they were selected.
		assertEquals(picked, Arrays.asList(result.getStringArrayExtra("all_path")));
		// The picker pauses before the editor resumes with the result, and is stopped and
		// destroyed afterwards.
		pickerController.pause();
		backWithResult(editor, pick, result);
		pickerController.stop().destroy();
		// Two imports make three screens, with the first import, at index 1, selected.
		imported(editor, session, 3, 1);
		selectScreen(editor, 2);

		// The camera app writes its photo where the editor asked and answers OK.
		editor.findViewById(R.id.cameraButton).performClick();
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		sdkController.pause();
		// The green photo is written to the EXTRA_OUTPUT path before the result arrives, and its
		// path joins picked, so picked lists the three imports in screen order.
		picked.add(image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN));
		backWithResult(editor, camera, null);
		// Four screens now, with the camera's at index 3 selected.
		imported(editor, session, 4, 3);
		// A photo that can't be read adds no screen.
		editor.findViewById(R.id.cameraButton).performClick();
		camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		sdkController.pause();
		Files.write(Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "no image".getBytes());
		backWithResult(editor, camera, null);
		// The import ends when the latest dialog closes; the count is still four.
		waitFor("import ended", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(4, session.screens.size());
		close(editor);
		final MXStubServer.Session onServer = server.session(session.serverId);
		waitFor("new screens on the server", new Callable<Boolean>() {
			public Boolean call() {
				return onServer.screens.size() == 4;
			}
		});
		for (int i = 1; i < 4; i++) {
			MXScreen screen = session.screens.get(i);
			Bitmap shot = BitmapFactory.decodeFile(screen.getScreenShotPath());
			// Each source image is one colour, so its pixel (0,0) must match the centre of the
			// matching screenshot.
			assertEquals(BitmapFactory.decodeFile(picked.get(i - 1)).getPixel(0, 0), shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
			// The server holds identical bytes at the same order position.
			assertArrayEquals(Files.readAllBytes(Paths.get(screen.getScreenShotPath())), onServer.screensInOrder().get(i).image);
		}
	}

	/** Hotspot Edit, then the first item of the list dialog. */
	private MXEditorActivity openEditor() throws Exception {
		assertTrue(openPie().getChildAt(2).performClick());
		idle(300);
		ListView list = null;
		for (Fragment f : host.getFragmentManager().getFragments())
			if (f instanceof MXListViewDialog)
				list = (ListView) f.getView().findViewById(R.id.listAction);
		// Requires a list dialog to be showing; otherwise list is still null here.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MXEditorActivity editor = startedActivity(MXEditorActivity.class).get();
		final ViewGroup drawing = (ViewGroup) editor.findViewById(R.id.drawingContentView);
		// The editor is ready once its drawing area has a child to show the screenshot in.
		waitFor("screenshot shown", new Callable<Boolean>() {
			public Boolean call() {
				return drawing.getChildCount() > 0;
			}
		});
		return editor;
	}

	/** The Close button: the editor slides away, saves and finishes; the host comes back. */
	private void close(MXEditorActivity editor) {
		editor.findViewById(R.id.closeBtn).performClick();
		// A second of idle lets the slide-out and the save run before the finishing check and the
		// return to the host.
		idle(1000);
		assertTrue(editor.isFinishing());
		backToHost();
	}

	private static void toggleScreens(MXEditorActivity editor) {
		// The same button opens and closes the screen drawer; frames() draws so the slide
		// completes.
		editor.findViewById(R.id.list_view_btn).performClick();
		frames(editor);
	}

	/** Drawers slide only while frames are drawn: draws a second of them; returns the last. */
	private static Bitmap frames(MXEditorActivity editor) {
		View root = editor.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Twenty rounds of 50 ms idle plus a draw, one second in all, drawn into one bitmap the
		// size of the window.
		for (int i = 0; i < 20; i++) {
			idle(50);
			root.draw(new Canvas(b));
		}
		return b;
	}

	private static void selectScreen(MXEditorActivity editor, int index) {
		toggleScreens(editor);
		ListView list = (ListView) editor.findViewById(R.id.lv_dragsort);
		list.performItemClick(list.getChildAt(index), index, index);
		frames(editor);
		// Picking a row also closes the drawer.
		assertFalse(((DrawerLayout) editor.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
	}

	private static void deleteScreen(MXEditorActivity editor, int index) {
		ListView list = (ListView) editor.findViewById(R.id.lv_dragsort);
		// Toggles only when the drawer is shut, since toggling an open drawer would close it.
		if (!((DrawerLayout) editor.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END))
			toggleScreens(editor);
		list.getChildAt(index).findViewById(R.id.deleteButton).performClick();
		idle(500);
	}

	/** Taps with the note tool, picks the note type at noteType on a new note (edits when it is -1), types and taps Create or Save. */
	private static void note(MXEditorActivity editor, View zoom, float x, float y, String text, int noteType) {
		drag(zoom, at(editor, x, y));
		idle(300);
		View dialog = editor.getFragmentManager().findFragmentByTag("dialog").getView();
		// -1 skips the type choice; otherwise the child of the button row at noteType is the type.
		if (noteType >= 0)
			((ViewGroup) dialog.findViewById(R.id.buttonsLayout)).getChildAt(noteType).performClick();
		((EditText) dialog.findViewById(R.id.noteEditText)).setText(text);
		// Create for a new note, Save for an edit.
		assertTrue(dialog.findViewById(noteType >= 0 ? R.id.createButton : R.id.saveButton).performClick());
		idle(300);
	}

	/** The system hands the editor the result as it comes back to the front. */
	private void backWithResult(MXEditorActivity editor, Intent request, Intent result) {
		// Always RESULT_OK; the camera path passes a null result intent.
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
		sdkController.resume();
	}

	/** Waits for the imported screens in the screen list, the first of them selected. */
	private static void imported(MXEditorActivity editor, final MXSession session, final int count, final int selected) throws Exception {
		final ListView list = (ListView) editor.findViewById(R.id.lv_dragsort);
		waitFor("imported screens listed", new Callable<Boolean>() {
			public Boolean call() {
				// Done when the list shows count rows and the screen at index selected is the
				// selected one.
				return list.getCount() == count && session.selectedScreen == session.screens.get(selected);
			}
		});
	}

	/** Writes a small image of one colour, as a photo on the device. */
	private static String image(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// Every pixel of the 40 by 30 image is the colour, so any pixel of it reads as that
		// colour.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private static View zoom(MXEditorActivity editor) {
		// The zoom view is the drawing area's first child; its own first child holds the
		// screenshot.
		return ((ViewGroup) editor.findViewById(R.id.drawingContentView)).getChildAt(0);
	}

	/** Touch points in the zoom view for points of the screenshot (original space). */
	private static float[] at(MXEditorActivity editor, float... xy) {
		View view = ((ViewGroup) zoom(editor)).getChildAt(0);
		// Scales by the editor's global factor, then offsets x by the screenshot view's left and y
		// by its top. With factor 0.5, left 20 and top 10, (40,60) maps to (40,40).
		float s = editor.getGlobalScaleFactor();
		float[] r = new float[xy.length];
		for (int i = 0; i < xy.length; i++)
			r[i] = xy[i] * s + (i % 2 == 0 ? view.getLeft() : view.getTop());
		return r;
	}

	/** Opens the draw bar and picks a tool. */
	private static void tool(MXEditorActivity editor, int id) {
		editor.findViewById(R.id.btn_show_drawbar).performClick();
		editor.findViewById(id).performClick();
	}

	private static void drag(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		// Down at the first pair, a move for each later pair, up at the last pair; a single pair
		// makes a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		idle(50);
	}

	/** Holds the finger down, then lifts it at the given height (or where it was). */
	private static void longPress(View v, float[] p, float... upY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// A second of idle lets the long press fire before the release.
		idle(1000);
		// The release is at upY[0] when given, otherwise at the press height; x never changes.
		float y = upY.length > 0 ? upY[0] : p[1];
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, p[0], y, 0));
		idle(300);
	}

	private static String round(RectF r) {
		// Rounds each side to whole pixels, so float drift from moves and scaling does not break
		// string comparisons; for example, 59.9996 becomes 60.0.
		return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom)).toShortString();
	}

	private static ArrayList<MXPoint> points(float... xy) {
		ArrayList<MXPoint> list = new ArrayList<MXPoint>();
		// Pairs consecutive values into points, so the count of values is expected to be even.
		for (int i = 0; i < xy.length; i += 2)
			list.add(new MXPoint(xy[i], xy[i + 1]));
		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> shapes(MXStubServer.Screen screen) {
		// A screen with no annotations gives an empty list; otherwise its shapes entry is
		// returned.
		return screen.annotations == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) ((Map<String, Object>) screen.annotations).get("shapes");
	}

}
