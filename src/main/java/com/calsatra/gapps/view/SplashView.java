/*
 * Shows a splash image that fades in and then out, after which it opens MainView and closes
 * itself. onCreate sets AppManager.mContext and initialises PushNotifier and AppHelper before
 * starting the animation. The fade-out starts from the fade-in's end listener, and the caller's
 * callback runs only after the fade-out has ended. Back presses are swallowed the whole time the
 * splash is shown.
 */
package com.calsatra.gapps.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.calsatra.gapps.R;
import com.calsatra.gapps.manager.AppManager;
import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.gapps.util.AppHelper;

public class SplashView extends Activity {
    private Context context = null;
    public AnimationCallback endCallback = null;

    private void startSplash() {
        // With duration 2500 and offset 2000, the image waits 2000 ms, fades in over 1250 ms and
        // fades out over 1250 ms, so MainView opens about 4500 ms after start.
        showImageWithFade(R.id.image_main, R.drawable.splash1, 2500, 2000, new AnimationCallback() {
            @Override
            public void onFinished() {
                openMainView();
            }
        });
    }

    /**
     * If imageId is not in the layout, nothing is animated and callback is never called, so the
     * splash would stay on screen.
     */
    private void showImageWithFade(final int imageId, int imageResId, final long duration, final long startOffset, final AnimationCallback callback) {
        final ImageView imageView = (ImageView) findViewById(imageId);
        if (imageView != null) {
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setStartOffset(startOffset);
            // Each fade gets half of duration; integer division drops an odd millisecond, so 2501
            // gives 1250 per fade.
            fadeIn.setDuration(duration / 2);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation fadeOut = new AlphaAnimation(1, 0);
                    fadeOut.setDuration(duration / 2);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hiding the view at the end keeps the image from returning at full
                            // opacity once the finished animation no longer applies its alpha.
                            imageView.setVisibility(View.INVISIBLE);
                            if (callback != null)
                                callback.onFinished();
                        }
                    });
                    imageView.startAnimation(fadeOut);
                }
            });
            imageView.setImageResource(imageResId);
            imageView.startAnimation(fadeIn);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void openMainView() {
        Intent mainView = new Intent(SplashView.this, MainView.class);
        startActivity(mainView);
        // The splash leaves the back stack, so back from MainView does not return to it.
        finish();
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the splash is shown
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // 타이틀 없애기
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_view);

        // Set here first; MainView later replaces it with itself in its own onCreate.
        AppManager.mContext = this;

        PushNotifier.initPush(this);

        AppHelper.init(context);

        startSplash();
    }

    /**
     * Lets showImageWithFade tell its caller when the fade-out has ended.
     */
    public interface AnimationCallback {
        public void onFinished();
    }
}
