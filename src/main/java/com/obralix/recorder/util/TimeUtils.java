package com.obralix.recorder.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.obralix.recorder.service.MyService;

import f.b.i_2;
import f.b.l_2;
import f.b.n;
import f.b.s.b.a;
import f.b.v.e_2;
import f.b.z.b;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            long hour = TimeUnit.SECONDS.toHours(seconds);
            // Minutes come from the remainder after whole hours: 3725 - 3600 = 125 -> 2.
            long min = TimeUnit.SECONDS.toMinutes(seconds - 3600 * hour);
            long sec = seconds - 3600 * hour - 60 * min;
            return String.format("%02d:%02d:%02d", hour, min, sec);
        } else if (60 <= seconds && seconds < 3600) {
            long min = TimeUnit.SECONDS.toMinutes(seconds);
            long sec = seconds - 60 * min;
            return String.format("%02d:%02d", min, sec);
        } else {
            return String.format("%02d:%02d", 0, seconds);
        }
    }

    /**
     * Nothing here subscribes to the returned chain. runDelayed builds the same chain and attaches
     * an n observer.
     */
    public static i_2 scheduleDelayed(long time, TimeUnit type, MyService.ActionCallback callback) {
        return i_2.b(time, type)
                .b(b.b())
                .a(a.a())
                .a((e_2<Long, l_2<Boolean>>) tick -> {
                    callback.onDone();
                    return i_2.c(true);
                });
    }

    public static void runDelayed(long delay, TimeUnit type, MyService.ActionCallback callback) {
        i_2.b(delay, type)
                .b(b.b())
                .a(a.a())
                .a((e_2<Long, l_2<Boolean>>) tick -> {
                    callback.onDone();
                    return i_2.c(true);
                })
                .a(new n<Boolean>() {
                    @Override
                    public void a(f.b.t.b d) {

                    }

                    @Override
                    public void a(Boolean aLong) {

                    }

                    @Override
                    public void a(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void c() {

                    }
                });
    }

    public static void postDelayed2(long delay, final MyService.ActionCallback callback) {
        // onDone always runs on the main thread, whichever thread calls this; delay is in
        // milliseconds.
        new Handler(Looper.getMainLooper()).postDelayed(callback::onDone, delay);
    }
}
