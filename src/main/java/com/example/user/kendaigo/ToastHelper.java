package com.example.user.kendaigo;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * A toast kept up for a number of milliseconds: a Toast lasts at most LENGTH_LONG (3.5 s), so it
 * is shown again every second until the time is up; the last showing then fades by itself, so
 * even a very short time shows the text once.
 */
public class ToastHelper {
    private final Toast toast;
    private final long millis;
    private CountDownTimer timer;

    private ToastHelper(Toast toast, long millis) {
        this.toast = toast;
        this.millis = millis;
    }

    public static ToastHelper makeText(Context context, CharSequence text, long millis) {
        return new ToastHelper(Toast.makeText(context, text, Toast.LENGTH_LONG), millis);
    }

    public static ToastHelper makeText(Context context, int resId, long millis) {
        return makeText(context, context.getText(resId), millis);
    }

    public void show() {
        if (timer != null) timer.cancel();
        // at once: the timer's first tick may come after a very short time is up
        toast.show();
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    public void cancel() {
        if (timer != null) timer.cancel();
        toast.cancel();
    }
}
