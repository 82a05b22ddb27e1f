package com.peltetia.mexplorer.app;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.util.MXEnum;

/**
 * Splash screen: on each start it fades its main view from opaque to transparent over 800 ms, then
 * finishes when the fade ends, using a full-screen variant of the configured theme.
 */
public class MXFlashActivity extends MXBaseActivity implements Animation.AnimationListener {

    View mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_flash_layout);
        mainView = findViewById(R.id.mainView);
    }

    /**
     * Replaces the base version entirely, so the transparent window background is not applied
     * here; only the full-screen light or dark theme is set.
     */
    @Override
    public void setMXTheme() {
        // set theme for activity
        if (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight)
            setTheme(R.style.MXTheme_Light_Fullscreen);
        else
            setTheme(R.style.MXTheme_Dark_Fullscreen);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // setFillAfter holds the view at alpha 0 once the fade ends, until finish takes effect;
        // super.onStart has already bound MXService.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(this);
        mainView.startAnimation(alphaAnimation);
    }

    // <editor-fold desc="Animation.AnimationListener">
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
    // </editor-fold>

}
