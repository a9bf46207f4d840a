/*
 * Formats durations in seconds as zero-padded clock text and runs a callback on the main thread
 * after a delay. Two delay routes use RxJava and one uses a main-looper Handler. scheduleDelayed
 * only builds the Rx chain, while runDelayed builds the same chain and subscribes to it.
 */
package com.obralix.recorder.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.obralix.recorder.service.MyService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            long hour = TimeUnit.SECONDS.toHours(seconds);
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
     * an Observer.
     */
    public static Observable scheduleDelayed(long time, TimeUnit type, MyService.ActionCallback callback) {
        // Each subscription starts its own timer, and the callback then runs on the main thread
        // through observeOn.
        return Observable.timer(time, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((Function<Long, ObservableSource<Boolean>>) tick -> {
                    callback.onDone();
                    return Observable.just(true);
                });
    }

    /**
     * Observable.timer ticks on RxJava's computation scheduler, and observeOn moves onDone to the
     * main thread. The Disposable passed to onSubscribe is not kept, so the delayed callback can't
     * be cancelled once scheduled; an exception thrown by onDone reaches onError and is printed.
     */
    public static void runDelayed(long delay, TimeUnit type, MyService.ActionCallback callback) {
        Observable.timer(delay, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((Function<Long, ObservableSource<Boolean>>) tick -> {
                    callback.onDone();
                    return Observable.just(true);
                })
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean done) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public static void postDelayed(long delay, final MyService.ActionCallback callback) {
        // The delay is in milliseconds. A Handler bound to the main looper lets this be called
        // from any thread while onDone still runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(callback::onDone, delay);
    }
}
