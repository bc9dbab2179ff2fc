/*
 * Widens the grid's column count on tablets so each column stays close to the width the screen
 * would have if split into the requested number of columns; on other devices the requested count
 * is used as is. The count is recomputed on each attach to a RecyclerView, and when the view has
 * not been measured yet, a one-shot global layout listener repeats the computation once it has a
 * width. The view is held weakly and cleared on detach.
 */
package com.rennotia.djopusviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself before doing anything else so it runs only once; the removal method name
     * differs below API 16. The minimum it passes is the spanCount field, which attach has just
     * set to the requested count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView rv;

        public SpanCountUpdater(final RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) rv.getLayoutManager())
                    .setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }

    }

    /**
     * Mirrors the last value given to setSpanCount.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, the floor of every computed count.
     */
    protected final int requestedSpanCount;

    /**
     * Empty while detached, in which case computeSpanCount returns the minimum unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.requestedSpanCount = spanCount;
    }

    /**
     * Divides the screen width by minSpanCount, so the minimum must be positive. Tries at most
     * nine counts, from the minimum upward, stopping once the difference starts to grow. Example:
     * screen 1200 and minimum 3 give a 400 target; in a 1600-wide view, 3 columns are 533 wide
     * (diff 133), 4 are 400 (diff 0, best), and 5 are 320 (diff 80, larger than 0), so the loop
     * stops and returns 4.
     */
    protected final int computeSpanCount(final int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        // A zero width means the view has not been laid out yet, so the real count is deferred to
        // the listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minSpanCount;
        }
        final Context context = recyclerView.getContext();
        int spanCount;
        if (ScreenUtils.isTablet(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int libraryViewWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
            int diff, oldDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = minSpanCount;
            // pick the span count whose column width comes closest to the screen width split into minSpanCount columns
            for (int i = 0; i < 9; i++) {
                spanCount = minSpanCount + i;
                diff = Math.abs((recyclerViewWidth / spanCount) - libraryViewWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpanCount = spanCount;
                } else if (diff > oldDiff) {
                    break;
                }
                oldDiff = diff;

            }
            spanCount = bestSpanCount;
        } else {
            spanCount = minSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The requested count is passed as the minimum, so a count widened on an earlier attach
        // does not become the floor of the next.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that a listener firing later falls back to the minimum rather than measuring
        // a detached view.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
