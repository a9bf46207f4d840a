/*
 * Each added scroll listener is wrapped so that dispatchingScroll is true while its onScrolled
 * runs. scrollBy and smoothScrollBy check that flag and drop the call, so a listener reacting to a
 * scroll cannot scroll this same view from inside that callback.
 */
package com.obralix.recorder.ui.ui.tool.toolview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A RecyclerView that ignores scrollBy and smoothScrollBy calls made while a scroll listener
 * is handling onScrolled.
 */
public class ScrollGuardRecyclerView extends RecyclerView {

    /**
     * Maps each caller listener to its wrapper so removeOnScrollListener can unregister the
     * wrapper; removing a listener never added throws NullPointerException from requireNonNull.
     */
    private Map<OnScrollListener, OnScrollListener> wrapperByListener = new HashMap<>();
    private boolean dispatchingScroll = false;

    public ScrollGuardRecyclerView(Context context) {
        super(context);
    }

    @Override
    public void addOnScrollListener(OnScrollListener listener) {
        OnScrollListener wrapper = new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only onScrolled sets the flag; scrolls requested from onScrollStateChanged go
                // through.
                dispatchingScroll = true;
                listener.onScrolled(recyclerView, dx, dy);
                dispatchingScroll = false;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                listener.onScrollStateChanged(recyclerView, newState);
            }
        };
        wrapperByListener.put(listener, wrapper);
        super.addOnScrollListener(wrapper);
    }

    @Override
    public void removeOnScrollListener(OnScrollListener listener) {
        OnScrollListener wrapper = wrapperByListener.get(listener);
        wrapperByListener.remove(listener);
        super.removeOnScrollListener(Objects.requireNonNull(wrapper));
    }

    @Override
    public void scrollBy(int x, int y) {
        if (!dispatchingScroll) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        if (!dispatchingScroll) {
            super.smoothScrollBy(dx, dy);
        }
    }
}
