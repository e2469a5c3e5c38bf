/*
 * A GridLayoutManager that picks its column count from the attached RecyclerView's width, so each
 * column stays close to the width it would have if the full screen width were split into the base
 * count. On attach it recomputes from the current span count. If the view has no width yet, it
 * adds a one-shot global layout listener that recomputes after layout. The view is held weakly and
 * cleared on detach, after which computeSpanCount returns its argument unchanged.
 */
package com.elvabex.soolking;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept equal to the real span count by the setSpanCount override, and used as the base count
     * for every recompute.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the span count whose column width comes closest to the target column width,
    // trying up to nine counts starting at minSpanCount.
    protected final int computeSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int spanCount = minSpanCount;
        if (recyclerView != null) {
            // A width of 0 means the view has not been laid out yet. minSpanCount is returned for
            // now, and the listener recomputes once a width exists.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.useAdaptiveColumns(context)) {
                    int width = recyclerView.getWidth();
                    // minSpanCount must be positive, or this division throws ArithmeticException.
                    int targetColumnWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
                    int currentSpanDefect = Integer.MAX_VALUE;
                    int previousDefect = Integer.MAX_VALUE;

                    // Example: screen width 1080 and minSpanCount 2 give a target of 540. With a
                    // view width of 1600, a count of 2 gives 800 (defect 260), 3 gives 533 (defect
                    // 7), and 4 gives 400 (defect 140), which is worse than the previous step and
                    // ends the loop, so the count is 3.
                    for (int newSpanCount = minSpanCount; newSpanCount < minSpanCount + 9; newSpanCount++) {
                        int currentColumnWidth = width / newSpanCount;
                        int columnDefect = Math.abs(currentColumnWidth - targetColumnWidth);
                        // The test is strict, so on a tie the smaller count is kept. The loop
                        // stops as soon as the defect grows compared with the previous step.
                        if (columnDefect < currentSpanDefect) {
                            spanCount = newSpanCount;
                            currentSpanDefect = columnDefect;
                        } else if (columnDefect > previousDefect) {
                            break;
                        }
                        previousDefect = columnDefect;
                    }
                } else {
                    recyclerView.getWidth();
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The base is the current count, which may already have been adapted, rather than the
        // count first given to the constructor.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeping the field in sync lets later recomputes start from the count actually in use.
        this.spanCount = spanCount;
    }

    @SuppressWarnings("WeakerAccess")
    protected final class LayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before JELLY_BEAN only the older removeGlobalOnLayoutListener method exists. The
                // listener removes itself first so it runs only once.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The count goes to this manager, not to whatever manager the view has now; once this
            // one is detached, computeSpanCount keeps its count.
            setSpanCount(computeSpanCount(spanCount));
        }
    }
}
