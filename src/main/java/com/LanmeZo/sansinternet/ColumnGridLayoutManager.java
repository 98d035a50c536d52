package com.LanmeZo.sansinternet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that widens the span count so that columns come close to a preferred width,
 * recomputing whenever it is attached to a RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly and cleared on detach, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /** The count given to the constructor, which sets the preferred column width. */
    private final int preferredSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        preferredSpanCount = spanCount;
    }

    /**
     * Tries span counts from spanCount to spanCount + 8 and keeps the one whose column width is
     * nearest the preferred width, the preferred grid width over the constructor's count. The search
     * stops once the difference starts growing again. For example, with preferred grid width 1200,
     * a constructor count of 3 (400 px target), spanCount 3 and view width 1800: 3
     * gives 600 (delta 200), 4 gives 450 (50), 5 gives 360 (40), and 6 gives 300 (100), which
     * stops the loop. The result is 5.
     */
    protected final int calculateSpanCount(int spanCount) {
        int result;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            result = spanCount;
        } else {
            // Before the first layout the width is 0, so the given count is kept for now and the
            // listener computes again once the width is known.
            if (recyclerView.getWidth() == 0) {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
                result = spanCount;
            } else {
                Context context = recyclerView.getContext();

                if (DisplayUtils.useAdaptiveColumns(context)) {
                    int preferredColumnWidth = DisplayUtils.getPreferredGridWidth(context) / preferredSpanCount;
                    int previousIncrementDelta = Integer.MAX_VALUE;
                    int minDelta = Integer.MAX_VALUE;

                    result = spanCount;

                    for (int i = 0; i < 9; i++) {
                        // Integer division, so column widths round down.
                        int candidateSpanCount = spanCount + i;
                        int columnWidthDelta = recyclerView.getWidth() / candidateSpanCount - preferredColumnWidth;
                        int delta = Math.abs(columnWidthDelta);

                        if (delta < minDelta) {
                            minDelta = delta;
                            result = candidateSpanCount; // so far, so good
                        } else { // delta isn't decreasing; preceding result is good enough
                            if (delta > previousIncrementDelta) {
                                // greater delta suggests results to follow are not likely to improve
                                break;
                            }
                        }
                        previousIncrementDelta = delta;
                    }
                } else {
                    result = spanCount;
                }

            }
        }

        return result;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView = null;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Either call removes the
            // listener, so it runs once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            // Starts from the spanCount field, which is the count last set, not the constructor
            // value.
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        int adjustedSpanCount = calculateSpanCount(spanCount);

        setSpanCount(adjustedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the applied count, which the next calculateSpanCount call uses as its starting
        // point.
        this.spanCount = spanCount;
    }
}
