/*
 * Adapts a grid's column count to the width of the RecyclerView it is attached to. The field
 * spanCount holds the base count a caller sets, and the adapted count is applied only through
 * super.setSpanCount, so each recomputation starts from the base instead of building on an earlier
 * result. On attach the count is computed at once. If the view has no width yet, a one-shot global
 * layout listener retries after layout. After detach the weak view reference is empty, and
 * computeSpanCount returns the base count unchanged.
 */
package com.obvavik.animalbirdsounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager{

    /**
     * Held weakly so the manager does not keep a detached view alive; it is empty until the first
     * attach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Goes through super, not this.setSpanCount, so the adapted value does not overwrite the
        // base count in the field.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * The override keeps the field in step with the base count that a caller sets, because
     * computeSpanCount starts from it. The adapted count is applied through super.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Tries spanCount, spanCount+1 and so on, up to spanCount+8. It keeps the count whose column
     * width (view width / count) is nearest the ideal width (reference width / base count), and
     * stops early once the gap grows. It never returns fewer columns than the base. Example: width
     * 1080, reference 720, base 3 gives an ideal of 240; 3 columns leave a gap of 120, 4 leave 30,
     * 5 leave 24, and 6 leave 60, which is worse than the last, so 5 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        Context   context  = null;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {//recyclerView got GC'd
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {//not fully initialized. Use a listener to capture the width.
            // Until the listener recomputes after layout, the base count stays in effect.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int  recyclerViewWidth     = recyclerView.getWidth();
            int  bestNewSpanCount      = spanCount;
            int  idealColumnWidth      = ScreenUtils.getReferenceWidth(context) / spanCount;
            int  lastColumnWidthMatch  = Integer.MAX_VALUE;
            int  bestColumnWidthMatch  = Integer.MAX_VALUE;
            int  newSpanOffsetModifier = 0;
            int  newSpanCount          = 0;
            int  newColumnWidth        = 0;
            int  columnWidthMatch      = 0;

            for(;;) {

                newSpanCount   = spanCount + newSpanOffsetModifier;
                newColumnWidth = recyclerViewWidth / newSpanCount;
                columnWidthMatch = Math.abs(newColumnWidth - idealColumnWidth);
                if (columnWidthMatch < bestColumnWidthMatch) {
                    bestNewSpanCount = newSpanCount;
                    bestColumnWidthMatch = columnWidthMatch;
                } else if (columnWidthMatch > lastColumnWidthMatch) {
                    break;
                }

                lastColumnWidthMatch = columnWidthMatch;
                newSpanOffsetModifier++;
                if(newSpanOffsetModifier > 8) {// Don't allow more that 8 extra columns
                    break;
                }
            }

            return bestNewSpanCount;
        } else {
            return spanCount;
        }
    }

    /**
     * Holds the view strongly until it fires and removes itself on the first layout pass, so it
     * runs once; it applies the result through super for the same reason as onAttachedToWindow.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
