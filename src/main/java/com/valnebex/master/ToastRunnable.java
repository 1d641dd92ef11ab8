/*
 * Shows a custom short toast near the bottom of the screen, built from the custom_toast layout
 * with a message and an icon, when run. It holds the activity, text and icon type as final fields,
 * so one instance always shows the same toast. The layout fades in and slides up over 400 ms as
 * the toast is shown.
 */
package com.valnebex.master;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int iconType;

    public ToastRunnable(MainActivity mainActivity, String str, int i) {
        this.activity = mainActivity;
        this.message = str;
        this.iconType = i;
    }

    @Override
    public final void run() {
        MainActivity this_ = this.activity;
        View inflate = LayoutInflater.from(this_).inflate(R.layout.custom_toast, null);
        ImageView imageView = inflate.findViewById(R.id.toast_icon);
        ((TextView) inflate.findViewById(R.id.toast_text)).setText(this.message);
        int i = this.iconType;
        // iconType 1 gives the check icon, 2 the error icon and any other value the warning icon.
        imageView.setImageResource(i != 1 ? i != 2 ? R.drawable.warning_icon : R.drawable.error_icon : R.drawable.check_icon);
        Toast toast = new Toast(this_);
        toast.setDuration(Toast.LENGTH_SHORT); // مدت تاست کوتاه
        // Lifted 120 pixels from the bottom.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 120); // پایین صفحه
        toast.setView(inflate);

        // Fade in animation
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(400);
        // Starts 50 px below the final spot and rises to it while fading in from transparent.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, 50, 0);
        slideUp.setDuration(400);
        // true makes both animations share one interpolator, so the fade and the slide run in
        // step.
        AnimationSet fadeInSlideUp = new AnimationSet(true);
        fadeInSlideUp.addAnimation(fadeIn);
        fadeInSlideUp.addAnimation(slideUp);
        // The animation is started on the view before show, so it runs as the toast appears.
        inflate.startAnimation(fadeInSlideUp);

        toast.show();
    }
}
