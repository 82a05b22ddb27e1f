/*
 * Shows one floating button in an overlay window above the current activity. The button docks to
 * the left or right screen edge, expands into pie menus of buttons, closes itself after about ten
 * seconds and dims after about ten seconds closed. initHotspot builds the single instance, and
 * sharedInstance returns null until it has run. updateWindowManager must attach the view to an
 * activity's WindowManager before any layout change reaches the screen; until then, position
 * changes only update the LayoutParams. MXHotspotView drives open, close and move through the
 * delegate methods, and the static pieState, direction and status fields hold the state that all
 * of them share.
 */
package com.peltetia.mexplorer.hotspot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.view.MXDialog;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonState.*;
import static com.peltetia.mexplorer.hotspot.MXHotspotButton.MXHotspotButtonType.*;

/**
 * MXHotspotView calls back into this class to move, resize, open and close the window and to get
 * pie buttons. MXSession delivers clock ticks through updateSessionClock, and MXScreen reports
 * record events through the record delegate.
 */
public class MXHotspot implements MXHotspotView.MXHotspotViewDelegate, MXSession.MXTimerInterface, MXScreen.MXRecordDelegate{

    /**
     * Receives every pie button tap, forwarded by onPieViewButtonClick before the pie buttons are
     * refreshed.
     */
    public interface MXHotspotActionDelegate {
        void onHotspotButtonClick(MXHotspotButton button);
    }

    /**
     * Sizes in pixels, zero until the constructor converts them from dp for the current display
     * density. At density 3, SPOT_SIZE is 150, SMALL_PIE_SIZE is 450, LARGE_PIE_SIZE is 750 and
     * BUTTON_SIZE is 135.
     */
    public static int SPOT_SIZE = 0;
    public static int SMALL_PIE_SIZE = 0;
    public static int LARGE_PIE_SIZE = 0;
    public static int BUTTON_SIZE = 0;

    /**
     * Moves set Animating while their animation runs and Close when it ends. The Open values are
     * passed to the view to open a pie.
     */
    public enum HotspotPieState {
        Close,
        Animating,
        OpenSmallPie,
        OpenLargePie
    }

    /**
     * Set by updateHotspoViewParams from the window position. Left means x is 0, Right means the
     * window's right side meets the screen width, and Invalid means anything else, including the
     * time a move animation is running.
     */
    public enum HotspotDirection {
        Left,
        Right,
        Invalid
    }

    /**
     * Selects which buttons, and in which enabled state, getSmallPieButtons and getLargePieButtons
     * return.
     */
    public enum MXHotspotStatus {
        New,
        Recording,
        Stopping,
        RecordingAudio
    }

    /**
     * The timer tasks tick once a second starting at once, and act when the tick count exceeds
     * this value. That is the eleventh tick, about ten seconds after the timer starts.
     */
    private static final int AUTO_CLOSE_HOTSPOT_TIME_SECOND = 10;
    private static final int AUTO_DIM_HOTSPOT_TIME_SECOND = 10;

    public static HotspotPieState pieState;
    public static HotspotDirection direction;
    public static MXHotspotStatus status;

    /**
     * The single instance created by initHotspot.
     */
    static MXHotspot _hotspot = null;
    private AutoCloseHotspotTask autoCloseHotspotTask;
    private AutoDimHotpotTask autoDimHotpotTask;
    /**
     * Counts one-second ticks. startAutoCloseHotspotTimer resets it, and so does a pie button tap,
     * so the close countdown restarts from each tap.
     */
    int _autoCloseTimeTick = 0;
    int _autoDimTimeTick = 0;
    private Timer _autoCloseHotspotTimer, _autoDimHotpotTimer;
    private MXHotspotActionDelegate _delegate;

    private Context _context;
    private MXHotspotView hotspotView;
    /**
     * Created on the thread that constructs this object, using that thread's looper. Timer threads
     * post view work through it, and so do the clock updates.
     */
    private Handler autoHandler = new Handler();
    /**
     * Holds the WindowManager the view was added to, and is null while the view is not attached.
     * updateHotspoViewParams and adjustWindowSize skip the relayout while it is null or cleared.
     */
    private SoftReference<WindowManager> _windowManager;
    private WindowManager.LayoutParams params = null;
    /**
     * Runs the showHotspot Runnable, which keeps polling until no MXDialog is showing.
     */
    private Handler visibleHotspot = new Handler();

    MXHotspot(Context context) {
        super();
        _context = context;
        status = MXHotspotStatus.New;
        pieState = HotspotPieState.Close;
        direction = HotspotDirection.Left;
        // Example at density 2.75: 50 dp gives 137.5 + 0.5 = 138 pixels.
        SPOT_SIZE = dpToPixels(50, context);
        SMALL_PIE_SIZE = dpToPixels(150, context);
        LARGE_PIE_SIZE = dpToPixels(250, context);
        BUTTON_SIZE = dpToPixels(45, context);

        hotspotView = new MXHotspotView(_context);
        hotspotView.setHotspotViewDelegate(this);

        try {

            // The window is an overlay that takes no focus and may extend past the screen bounds.
            // adjustWindowSize relies on that to make it wider than the screen.
            params = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                            .FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            params.width = SPOT_SIZE;
            params.height = SPOT_SIZE;
            // The spot starts at the right edge. With a width of 1080 and SPOT_SIZE 150, x is 930;
            // with a usable height of 1800, y is 1200 + 150 = 1350.
            params.x = (getScreenWidth() - SPOT_SIZE);
            params.y = (getScreenHeight()*2/3 + SPOT_SIZE);

        } catch(Exception exception) {
            Log.e("mxservice", "init hotspot " + exception.toString());
            exception.printStackTrace();
        }

        // The view is not attached yet, so this call only sets direction (Right, because 930 + 150
        // = 1080).
        updateHotspoViewParams(params);

        // The anchor is the spot's center, (1005, 1425) in the example above. heightRatio is that
        // center's share of the usable height, 1425 / 1800 ≈ 0.79, which updateHotspotLocation
        // uses to restore the vertical position when the screen size changes.
        Rect hotSpotRect = rectFromLayoutParams(params);
        hotspotView.anchorPoint.x = hotSpotRect.centerX();
        hotspotView.anchorPoint.y = hotSpotRect.centerY();
        hotspotView.heightRatio = Math.abs(hotspotView.anchorPoint.y / (float) getScreenHeight());
    }

    /**
     * Adds the hotspot view to the activity's window manager when isAdd is true, and removes it
     * otherwise. Any failure is logged. On API 23 and above, if the app cannot draw overlays, the
     * stored token is overwritten with an empty string and a permission warning is shown.
     */
    public void updateWindowManager(Activity activity, Boolean isAdd) {
        if (activity != null) {
            String activityClass =  activity.getClass().getName();
            WindowManager windowManager = activity.getWindowManager();
            if (windowManager != null) {
                try {
                    if (isAdd) {
                        windowManager.addView(hotspotView, params);
                        _windowManager = new SoftReference<WindowManager>(windowManager);
                        // Inside activities whose class name starts with the app's own package
                        // prefix, or while an MXDialog is showing, the view is added but hidden by
                        // a post 1 ms later. Otherwise it is shown through the polling Runnable
                        // after 300 ms.
                        if (activityClass.startsWith("com.peltetia.mexplorer") || MXDialog.getShowCounter() != 0) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    hotspotView.setVisibility(View.GONE);
                                }
                            }, 1);
                        } else {
                            visibleHotspot.postDelayed(showHotspot, 300);
                        }
                    } else {
                        // Removes the view synchronously and drops the reference, so later layout
                        // updates are skipped until the view is attached again.
                        windowManager.removeViewImmediate(hotspotView);
                        _windowManager.clear();
                        _windowManager = null;
                    }

                } catch (Exception ex) {
                    Log.e("eXplorer", "updateWindowManager error" + ex.toString());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(activity)) {
                            MXConfigs.sharedInstance().setToken("");
                            MXAlertUtils.alertWithMessage(activity, activity.getString(R.string.str_msg_warning_grant_permission), Gravity.START);
                        }
                    }
                }
            }
        } else {
            Log.e("eXplorer", "updateWindowManager activity is null");
        }
    }

    /**
     * Re-posts itself every 300 ms while an MXDialog is showing, and makes the view visible once
     * none is. Unlike the method of the same name, it does not refresh the pie buttons.
     */
    Runnable showHotspot = new Runnable() {
        public void run() {
            int mxDialogCounter = MXDialog.getShowCounter();
            if (mxDialogCounter > 0) {
                visibleHotspot.postDelayed(showHotspot, 300);
            } else {
                hotspotView.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Returns null until initHotspot has run.
     */
    public static MXHotspot sharedInstance() {
        return _hotspot;
    }

    /**
     * Only the first call creates the instance. Later calls return it and ignore their context.
     */
    public static MXHotspot initHotspot(Context context) {
        if (_hotspot == null) {
            _hotspot = new MXHotspot(context);
        }
        return _hotspot;
    }

    public static  int dpToPixels(int dpSize, Context context) {

        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive sizes.
        int pixels = (int) (dpSize * scale + 0.5f);

        return pixels;
    }

    /**
     * Window params give a rect at their x/y offset, and RelativeLayout params give one at their
     * left/top margins. Any other params give a rect at the origin with the params' width and
     * height.
     */
    static public Rect rectFromLayoutParams(ViewGroup.LayoutParams params) {
        Rect rect;

        if (params instanceof  WindowManager.LayoutParams) {
            WindowManager.LayoutParams wdParams = (WindowManager.LayoutParams) params;
            rect = new Rect(wdParams.x, wdParams.y, wdParams.x + wdParams.width, wdParams.y + wdParams.height);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) params;
            rect = new Rect(rlParams.leftMargin, rlParams.topMargin, rlParams.leftMargin + rlParams.width, rlParams.topMargin + rlParams.height);
        } else {
            rect = new Rect(0, 0, params.width, params.height);
        }

        return rect;
    }

    static public Rect rectFromView(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Returns true when there is no view. A view made INVISIBLE during adjustWindowSize's relayout
     * counts as not visible.
     */
    public boolean isVisible() {
        return ((hotspotView == null) || (hotspotView.getVisibility() == View.VISIBLE));
    }

    /**
     * Also refreshes the pie buttons so they match the current status when shown.
     */
    public void showHotspot() {
        if (hotspotView != null) {
            hotspotView.setVisibility(View.VISIBLE);
            updateHotspotPieButton();
        }
    }

    public void hideHotspot() {
        if (hotspotView != null)
            hotspotView.setVisibility(View.GONE);
    }

    /**
     * Shows the session's current duration at once, then registers for the session's timer ticks.
     * A null session is ignored.
     */
    public void setActiveSession(MXSession session) {
        if (session != null) {
            updateSessionClock(session.duration);
            session.setTimerCallback(this);
            updateHotspotPieButton();
        }
    }

    /**
     * Posts to autoHandler, so it may be called from any thread. Unlike updateSessionClock, it
     * writes the clock whatever the session state is.
     */
    public void updateAudioTime(final int second) {
        autoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hotspotView != null)
                    hotspotView.updateClock(second);
            }
        });
    }

    @Override
    public void updateSessionClock(final int second) {
        // The active session is read when the tick arrives, not when the posted Runnable runs.
        final MXSession session = MXDataManager.sharedInstance().getActiveSession();
        autoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    // While the session records audio, session ticks are dropped, so the clock
                    // shows only the times passed to updateAudioTime.
                    if (session.getState() != MXEnum.MXSessionState.MXSessionStateRecordingAudio) {
                        if (hotspotView != null)
                            hotspotView.updateClock(second);
                    }
                }
            }
        });
    }

    public void updateHotspotPieButton() {
        hotspotView.updatePieButton();
    }

    /**
     * Closes any open pie without animation, then fits the spot back onto the screen, for example
     * after a rotation or size change. It clamps or snaps x to an edge and rescales y from
     * heightRatio.
     */
    public void updateHotspotLocation() {
        if (pieState != HotspotPieState.Close) {
            closeHotspot(false);
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams)hotspotView.getLayoutParams();
        if (params.x != 0 || params.x != (getScreenWidth() - SPOT_SIZE)) {
            // Off-screen positions are clamped to the nearer edge. Otherwise the spot snaps to the
            // edge on its center's side. With a width of 1080 and SPOT_SIZE 150, x = 400 has its
            // center at 475 < 540 and goes to 0, while x = 600 has its center at 675 > 540 and
            // goes to 930.
            if (params.x < 0) {
                params.x = 0;
            } else if (params.x > (getScreenWidth() - SPOT_SIZE)) {
                params.x = (getScreenWidth() - SPOT_SIZE);
            } else {
                Rect rect = rectFromLayoutParams(params);

                int width = rect.width();

                if (rect.centerX() > (sharedInstance().getScreenWidth()/2)) {
                    rect.right = sharedInstance().getScreenWidth();
                    rect.left = rect.right - width;
                } else {
                    rect.left = 0;
                    rect.right = rect.left + width;
                }
                params.x = rect.left;
            }
        }

        // The stored center ratio is applied to the new height as the top y, then clamped to [0,
        // height − SPOT_SIZE]. With ratio 0.79 and a height of 1000, y is 790, which fits below
        // 850.
        params.y = (int)(hotspotView.heightRatio * getScreenHeight());
        if (params.y > getScreenHeight() - SPOT_SIZE) {
            params.y = getScreenHeight() - SPOT_SIZE;
        } else if (params.y < 0) {
            params.y = 0;
        }

        // Shrinks the window back to the spot size whatever size the pie left it at, then
        // recomputes the anchor and ratio from the final rect before applying the layout.
        params.width = params.height = SPOT_SIZE;

        Rect hotSpotRect = rectFromLayoutParams(params);
        hotspotView.anchorPoint.x = hotSpotRect.centerX();
        hotspotView.anchorPoint.y = hotSpotRect.centerY();
        hotspotView.heightRatio = Math.abs(hotspotView.anchorPoint.y / (float) getScreenHeight());

        updateHotspoViewParams(params);
    }

    @Override
    public void moveHotspotToFrame(final Rect toRect, boolean animation) {
        setHotspotAlpha(1.0f);

        final WindowManager.LayoutParams params = (WindowManager.LayoutParams)hotspotView.getLayoutParams();

        Rect fromRect = rectFromLayoutParams(params);

        params.x = toRect.left;
        params.y = toRect.top;
        params.width = toRect.width();
        params.height = toRect.height();

        if (params.x < 0) {
            params.x = 0;
        }

        if (params.y < 0) {
            params.y = 0;
        }

        if (params.x + params.width > getScreenWidth()) {
            params.x = getScreenWidth() - params.width;
        }

        if (params.y + params.height > getScreenHeight()) {
            params.y = getScreenHeight() - params.height;
        }

        // The animation runs from the old left to toRect.left as given. Each frame reapplies the
        // layout and recomputes the anchor and heightRatio, so an interrupted move leaves them
        // consistent.
        if (animation && Math.abs(fromRect.left - toRect.left) > 0) {
            ValueAnimator translateAnimation;

            translateAnimation = ValueAnimator.ofInt(fromRect.left, toRect.left);
            translateAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (int) valueAnimator.getAnimatedValue();
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams)hotspotView.getLayoutParams();
                    params.x = val;
                    updateHotspoViewParams(params);
                    Rect hotSpotRect = rectFromLayoutParams(params);
                    hotspotView.anchorPoint.x = hotSpotRect.centerX();
                    hotspotView.anchorPoint.y = hotSpotRect.centerY();
                    hotspotView.heightRatio = Math.abs(hotspotView.anchorPoint.y / (float) getScreenHeight());

                }

            });
            translateAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    pieState = HotspotPieState.Animating;
                    direction = HotspotDirection.Invalid;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // direction is finalised from the target rect. If that rect touches neither
                    // edge, the value set by the last frame stays. Cancel ends the same way, so
                    // pieState never stays Animating.
                    if (toRect.left == 0) {
                        direction = HotspotDirection.Left;
                    } else if (toRect.right == getScreenWidth()) {
                        direction = HotspotDirection.Right;
                    }
                    pieState = HotspotPieState.Close;
                    // Only the animated path starts the dim countdown here. The immediate path
                    // leaves pieState and the timers as they were.
                    startAutoDimHotspotTimer();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            translateAnimation.setDuration(500);
            translateAnimation.start();
        } else {
            updateHotspoViewParams(params);
            Rect hotSpotRect = rectFromLayoutParams(params);
            hotspotView.anchorPoint.x = hotSpotRect.centerX();
            hotspotView.anchorPoint.y = hotSpotRect.centerY();
            hotspotView.heightRatio = Math.abs(hotspotView.anchorPoint.y / (float) getScreenHeight());
        }
    }


    /**
     * Sets direction from the window's position before applying the layout. Example: x = 930 with
     * width 150 on a 1080-wide screen gives Right, and x = 500 gives Invalid.
     */
    private void updateHotspoViewParams(WindowManager.LayoutParams params) {
        if (params.x == 0) {
            direction = HotspotDirection.Left;
        } else if (params.x + params.width == getScreenWidth()) {
            direction = HotspotDirection.Right;
        } else {
            direction = HotspotDirection.Invalid;
        }

        if (_windowManager != null && _windowManager.get() != null)
            _windowManager.get().updateViewLayout(hotspotView, params);
    }

    @Override
    public void adjustWindowSize(boolean expand) {
        // Expanded, the window starts at the origin and covers the full height and the screen
        // width plus SMALL_PIE_SIZE (1080 + 450 = 1530 at density 3). Collapsed, it returns to a
        // SPOT_SIZE square centered on the anchor.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)hotspotView.getLayoutParams();

        if (expand) {
            params.y = 0;
            params.x = 0;
            params.width = getScreenWidth() + SMALL_PIE_SIZE;
            params.height = getScreenHeight();
        } else {
            params.x = (hotspotView.anchorPoint.x - SPOT_SIZE/2);
            params.y = (hotspotView.anchorPoint.y - SPOT_SIZE/2);
            params.width = SPOT_SIZE;
            params.height = SPOT_SIZE;
        }

        // The view is hidden across the relayout and shown again on the next loop pass, unless
        // hideHotspot made it GONE in between.
        hotspotView.setVisibility(View.INVISIBLE);

        if (_windowManager != null && _windowManager.get() != null)
            _windowManager.get().updateViewLayout(hotspotView, params);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hotspotView.getVisibility() == View.INVISIBLE)
                    hotspotView.setVisibility(View.VISIBLE);
            }
        }, 1);
    }

    @Override
    public void openHotpot(final boolean animation) {
        setHotspotAlpha(1.0f);
        stopAutoDimHotspot();
        startAutoCloseHotspotTimer();

        // With LARGE_PIE_SIZE 750, the anchor's y must lie between 375 and the usable height minus
        // 375 for the pie to open in place.
        if (hotspotView.anchorPoint.y >= (LARGE_PIE_SIZE / 2) && hotspotView.anchorPoint.y <= getScreenHeight() - LARGE_PIE_SIZE / 2) {
            adjustWindowSize(true);
            hotspotView.adjustHotspot(HotspotPieState.OpenSmallPie, animation);
        } else {

            WindowManager.LayoutParams params = (WindowManager.LayoutParams)hotspotView.getLayoutParams();

            Rect fromRect = rectFromLayoutParams(params);

            // Example: an anchor at y 200 moves the top to 375 − 75 = 300, which puts the center
            // at 375.
            if (hotspotView.anchorPoint.y < LARGE_PIE_SIZE / 2) {
                params.y = LARGE_PIE_SIZE / 2 - SPOT_SIZE / 2;
            } else if (hotspotView.anchorPoint.y > (getScreenHeight() - LARGE_PIE_SIZE / 2)) {
                params.y = getScreenHeight() - LARGE_PIE_SIZE/2 - SPOT_SIZE/2;
            }

            Rect toRect = rectFromLayoutParams(params);

            if (Math.abs(toRect.top - fromRect.top) > 0) {
                ValueAnimator translateAnimation;

                // Slides y over 300 ms. Frames update the anchor but not heightRatio, so
                // updateHotspotLocation still uses the ratio from before the slide.
                translateAnimation = ValueAnimator.ofInt(fromRect.top, toRect.top);

                translateAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (int) valueAnimator.getAnimatedValue();
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams)hotspotView.getLayoutParams();
                        params.y = val;
                        updateHotspoViewParams(params);
                        Rect hotSpotRect = rectFromLayoutParams(params);
                        hotspotView.anchorPoint.x = hotSpotRect.centerX();
                        hotspotView.anchorPoint.y = hotSpotRect.centerY();
                    }

                });
                translateAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                        pieState = HotspotPieState.Animating;

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The pie opens 200 ms after the slide ends or is cancelled, in the
                        // expanded window, with the animation choice the caller passed.
                        pieState = HotspotPieState.Close;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adjustWindowSize(true);
                                hotspotView.adjustHotspot(HotspotPieState.OpenSmallPie, animation);
                            }
                        }, 200);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        onAnimationEnd(animator);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                translateAnimation.setDuration(300);
                translateAnimation.start();
            } else {
                // Reached when the slide target equals the current top, so the pie opens without
                // moving.
                adjustWindowSize(true);
                hotspotView.adjustHotspot(HotspotPieState.OpenSmallPie, animation);
            }
        }
    }

    @Override
    public void closeHotspot(boolean animation) {
        stopAutoCloseHotspot();
        startAutoDimHotspotTimer();
        hotspotView.adjustHotspot(HotspotPieState.Close, animation);
    }

    @Override
    public ArrayList<MXHotspotButton> getSmallPieButtons() {
        ArrayList<MXHotspotButton> result = new ArrayList<MXHotspotButton>();

        MXHotspotButton newBtn;

        switch (status) {
            case New:
                if (MXConfigs.sharedInstance().hasCredentials())
                    newBtn = new MXHotspotButton(MXHotspotButtonTypeNew);
                else
                    newBtn = new MXHotspotButton(MXHotspotButtonTypeNotLogin);

                newBtn.state =  MXHotspotButtonStateNormal;
                result.add(newBtn);

                MXHotspotButton captureBtn = new MXHotspotButton(MXHotspotButtonTypeCapture);
                captureBtn.state =  MXHotspotButtonStateDisable;
                result.add(captureBtn);

                MXHotspotButton completBtn = new MXHotspotButton(MXHotspotButtonTypeComplete);
                completBtn.state =  MXHotspotButtonStateDisable;
                result.add(completBtn);

                MXHotspotButton infoBtn = new MXHotspotButton(MXHotspotButtonTypeMore);
                infoBtn.state = MXConfigs.sharedInstance().hasCredentials() ? MXHotspotButtonStateNormal : MXHotspotButtonStateDisable;
                result.add(infoBtn);

                break;
            case Recording:
                MXHotspotButton stopBtn = new MXHotspotButton(MXHotspotButtonTypeStop);
                stopBtn.state =  MXHotspotButtonStateNormal;
                result.add(stopBtn);

                captureBtn = new MXHotspotButton(MXHotspotButtonTypeCapture);
                captureBtn.state =  MXHotspotButtonStateNormal;
                result.add(captureBtn);

                MXHotspotButton editBtn = new MXHotspotButton(MXHotspotButtonTypeEdit);
                editBtn.state =  MXHotspotButtonStateNormal;
                result.add(editBtn);

                infoBtn = new MXHotspotButton(MXHotspotButtonTypeMore);
                infoBtn.state = MXHotspotButtonStateNormal;
                result.add(infoBtn);

                break;

            case Stopping:

                MXHotspotButton continueBtn = new MXHotspotButton(MXHotspotButtonTypeContinue);
                continueBtn.state =  MXHotspotButtonStateNormal;
                result.add(continueBtn);

                completBtn = new MXHotspotButton(MXHotspotButtonTypeComplete);
                completBtn.state =  MXHotspotButtonStateNormal;
                result.add(completBtn);

                editBtn = new MXHotspotButton(MXHotspotButtonTypeEdit);
                editBtn.state =  MXHotspotButtonStateNormal;
                result.add(editBtn);

                infoBtn = new MXHotspotButton(MXHotspotButtonTypeMore);
                infoBtn.state = MXHotspotButtonStateNormal;
                result.add(infoBtn);
                break;
            // Two disabled placeholder buttons surround the complete-audio and close buttons,
            // keeping the list at four.
            case RecordingAudio:
                MXHotspotButton firstDisableBtn = new MXHotspotButton(MXHotspotButtonTypeDisable);
                firstDisableBtn.state =  MXHotspotButtonStateDisable;
                result.add(firstDisableBtn);

                MXHotspotButton completeBtn = new MXHotspotButton(MXHotspotButtonTypeCompleteAudio);
                completeBtn.state =  MXHotspotButtonStateNormal;
                result.add(completeBtn);


                MXHotspotButton closeBtn = new MXHotspotButton(MXHotspotButtonTypeClose);
                closeBtn.state =  MXHotspotButtonStateNormal;
                result.add(closeBtn);

                MXHotspotButton lastDisableBtn = new MXHotspotButton(MXHotspotButtonTypeDisable);
                lastDisableBtn.state =  MXHotspotButtonStateDisable;
                result.add(lastDisableBtn);
                break;
        }
        return result;
    }

    @Override
    public ArrayList<MXHotspotButton> getLargePieButtons() {
        ArrayList<MXHotspotButton> result = new ArrayList<MXHotspotButton>();
        switch (status) {
            case New:
                MXHotspotButton captureBtn = new MXHotspotButton(MXHotspotButtonTypeCapture);
                captureBtn.state =  MXHotspotButtonStateDisable;
                result.add(captureBtn);

                MXHotspotButton editBtn = new MXHotspotButton(MXHotspotButtonTypeEdit);
                editBtn.state =  MXHotspotButtonStateDisable;
                result.add(editBtn);

                MXHotspotButton infoBtn = new MXHotspotButton(MXHotspotButtonTypeMore);
                infoBtn.state = MXConfigs.sharedInstance().hasCredentials() ? MXHotspotButtonStateNormal : MXHotspotButtonStateDisable;
                result.add(infoBtn);

                break;
            case Recording:
                captureBtn = new MXHotspotButton(MXHotspotButtonTypeCapture);
                captureBtn.state =  MXHotspotButtonStateNormal;
                result.add(captureBtn);

                editBtn = new MXHotspotButton(MXHotspotButtonTypeEdit);
                editBtn.state =  MXHotspotButtonStateNormal;
                result.add(editBtn);

                infoBtn = new MXHotspotButton(MXHotspotButtonTypeMore);
                infoBtn.state = MXHotspotButtonStateNormal;
                result.add(infoBtn);

                break;

            case Stopping:

                captureBtn = new MXHotspotButton(MXHotspotButtonTypeCapture);
                captureBtn.state =  MXHotspotButtonStateDisable;
                result.add(captureBtn);

                editBtn = new MXHotspotButton(MXHotspotButtonTypeEdit);
                editBtn.state =  MXHotspotButtonStateNormal;
                result.add(editBtn);

                infoBtn = new MXHotspotButton(MXHotspotButtonTypeMore);
                infoBtn.state = MXHotspotButtonStateNormal;
                result.add(infoBtn);
                break;
            case RecordingAudio:
                MXHotspotButton firstDisableBtn = new MXHotspotButton(MXHotspotButtonTypeDisable);
                firstDisableBtn.state =  MXHotspotButtonStateDisable;
                result.add(firstDisableBtn);

                MXHotspotButton completeBtn = new MXHotspotButton(MXHotspotButtonTypeCompleteAudio);
                completeBtn.state =  MXHotspotButtonStateNormal;
                result.add(completeBtn);

                MXHotspotButton closeBtn = new MXHotspotButton(MXHotspotButtonTypeClose);
                closeBtn.state =  MXHotspotButtonStateNormal;
                result.add(closeBtn);

                MXHotspotButton lastDisableBtn = new MXHotspotButton(MXHotspotButtonTypeDisable);
                lastDisableBtn.state =  MXHotspotButtonStateDisable;
                result.add(lastDisableBtn);
                break;
        }
        return result;
    }

    public void setHotspotActionDelegate(MXHotspotActionDelegate delegate) {
        _delegate = delegate;
    }

    @Override
    public void onPieViewButtonClick(MXHotspotButton sender) {
        _autoCloseTimeTick = 0;
        if (_delegate != null) {
            _delegate.onHotspotButtonClick(sender);
        }

        updateHotspotPieButton();
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * The usable height is the display height minus the status bar height; that height is zero in
     * the cases getStatusBarHeight lists.
     */
    private int getScreenHeight() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.heightPixels - getStatusBarHeight();
    }

    /**
     * Returns zero when there is no active activity, when hasOnScreenSystemBar reports a bar, when
     * the framework "status_bar_height" dimension is missing, or when the lookup throws.
     */
    private  int getStatusBarHeight() {
        int result = 0;
        if (MXApplicationManager.sharedInstance().getActiveActivity() != null) {
            if(!hasOnScreenSystemBar()) {
                try {
                    int resourceId = MXApplicationManager.sharedInstance().getActiveActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {

                        Activity ac = MXApplicationManager.sharedInstance().getActiveActivity();
                        result = ac.getResources().getDimensionPixelSize(resourceId);
                    }
                } catch (Exception ex) {

                }
            }
        }
        return result;
    }

    /**
     * Calls Display.getRawHeight by reflection and reports a bar when the raw height exceeds the
     * height the metrics report. It returns false when there is no active activity or the call
     * fails.
     */
    private boolean hasOnScreenSystemBar() {


        if (MXApplicationManager.sharedInstance() == null || MXApplicationManager.sharedInstance().getActiveActivity() == null)
            return false;
        try {
            Display display = MXApplicationManager.sharedInstance().getActiveActivity().getWindowManager().getDefaultDisplay();
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            int rawDisplayHeight = (Integer) getRawHeight.invoke(display);
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int UIRequestedHeight = outMetrics.heightPixels;
            return rawDisplayHeight - UIRequestedHeight > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setHotspotAlpha(float alpha) {
        if (hotspotView != null)
            hotspotView.setAlpha(alpha);
    }
    /**
     * The tick always resets. A schedule is made only when there is no task, that is none is
     * scheduled: a TimerTask can be scheduled once. Starts, stops and the tasks' ticks hold this
     * object's lock, as the timer threads stop themselves.
     */
    private synchronized void startAutoCloseHotspotTimer() {
        _autoCloseTimeTick = 0;
        if (autoCloseHotspotTask == null) {
            if (_autoCloseHotspotTimer == null)
                _autoCloseHotspotTimer = new Timer();
            if (autoCloseHotspotTask == null)
                autoCloseHotspotTask = new AutoCloseHotspotTask();
            // Delay 0 means the first tick runs at once and sets the count to 1. The task acts on
            // the eleventh tick, about ten seconds later.
            _autoCloseHotspotTimer.schedule(autoCloseHotspotTask, 0, 1000);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so both the timer and the task are dropped. The
     * next start then builds new ones.
     */
    private synchronized void stopAutoCloseHotspot() {
        if (_autoCloseHotspotTimer != null) {
            _autoCloseHotspotTimer.cancel();
            _autoCloseHotspotTimer = null;
            autoCloseHotspotTask = null;
        }
    }

    /**
     * Same scheme as startAutoCloseHotspotTimer, counting toward dimming instead of closing.
     */
    private synchronized void startAutoDimHotspotTimer() {
        _autoDimTimeTick = 0;
        if (autoDimHotpotTask == null) {
            if (_autoDimHotpotTimer == null)
                _autoDimHotpotTimer = new Timer();
            if (autoDimHotpotTask == null)
                autoDimHotpotTask = new AutoDimHotpotTask();
            _autoDimHotpotTimer.schedule(autoDimHotpotTask, 0, 1000);
        }
    }

    /**
     * openHotpot calls this so an open pie is never dimmed.
     */
    private synchronized void stopAutoDimHotspot() {
        if (_autoDimHotpotTimer != null) {
            _autoDimHotpotTimer.cancel();
            _autoDimHotpotTimer = null;
            autoDimHotpotTask = null;
        }
    }

    /**
     * Registers this object to receive the screen's record callbacks.
     */
    public void setScreen(MXScreen screen) {
        screen.setRecordDelegate(this);
    }
    @Override
    public void updateRecordState(long totalTimeMilisecs) {


    }

    @Override
    public void onStateChanged(MXScreen.MXRecordState oldState, MXScreen.MXRecordState newState) {


    }
    /**
     * Runs on the timer's thread. Closing touches views, so it is posted to autoHandler. The task
     * then cancels its own timer while still holding the lock, which the synchronized stop method
     * re-enters. The posted closeHotspot later finds no timer to stop and starts dimming.
     */
    private class AutoCloseHotspotTask extends TimerTask {

        public void run() {
            synchronized (MXHotspot.this) {
                _autoCloseTimeTick ++;
                if (_autoCloseTimeTick > AUTO_CLOSE_HOTSPOT_TIME_SECOND) {
                    autoHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            closeHotspot(true);
                        }

                    });
                    stopAutoCloseHotspot();

                }
            }
        }
    }

    /**
     * After about ten closed seconds, the spot's opacity drops to 0.7 on the handler's thread, and
     * the task then cancels its own timer. openHotpot and moveHotspotToFrame set the opacity back
     * to full.
     */
    private class AutoDimHotpotTask extends TimerTask {

        public void run() {
            synchronized (MXHotspot.this) {
                _autoDimTimeTick ++;
                if (_autoDimTimeTick > AUTO_DIM_HOTSPOT_TIME_SECOND) {
                    autoHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            setHotspotAlpha(0.7f);
                        }

                    });

                    stopAutoDimHotspot();
                }
            }
        }
    }
}
