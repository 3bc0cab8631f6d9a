package com.calvaro.dance.monkey;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The span count (column count) last set on this layout manager
	 */
	protected int spanCount;
	/**
	 * The span count given to the constructor, from which each recomputation starts
	 */
	protected final int baseSpanCount;
	/**
	 * Weak reference to the attached RecyclerView, so it is not leaked.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	
	/**
	 * Constructor
	 * @param context The view context
	 * @param spanCount The span count or column count
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		baseSpanCount = spanCount;
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	/**
	 * Returns the number of columns
	 * @param spanCount The span count to start with
	 * @return The number of columns
	 */
	protected final int computeSpanCount(int spanCount) {
        // Without an attached view, the requested count is kept unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;

        // Before layout the width is 0 and would give no column count, so the work is deferred to
        // a one-shot layout listener.
        if (recyclerView.getWidth() == 0) {//width not set yet
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isAdaptiveGridEnabled(context)) {
            	int recyclerViewWidth = recyclerView.getWidth();
            	// The target item width is the base grid width shared among the starting count.
            	// spanCount must not be 0.
            	int baseTargetItemWidth = DisplayUtils.getBaseGridWidth(context) / spanCount;
            	int baseDifference = Integer.MAX_VALUE;
            	int secondBaseDifference = Integer.MAX_VALUE;
            	int newSpanCount = spanCount;
            	// Try up to 9 column counts and keep the one whose item width is closest to the target
            	for (int i = 0; i < 9; i++) {
            		int currentCols = spanCount + i;
            		int newItemWidth = recyclerViewWidth / currentCols;
            		int widthDiff = Math.abs(newItemWidth - baseTargetItemWidth);
            		if (widthDiff < baseDifference) {
            			baseDifference = widthDiff;
            			newSpanCount = currentCols;
            		} else if (widthDiff > secondBaseDifference) {
            			break;
            		}
            		
            		secondBaseDifference = widthDiff;
            	}
            	
            	return newSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Only the view is held weakly, so a detached RecyclerView can be collected.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the count last applied; recomputations start from baseSpanCount.
        this.spanCount = spanCount;
    }

    /**
     * Called once the RecyclerView has been laid out; removes itself from the
     * view tree observer and recomputes the span count
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per deferral; the API call
            // to remove it differs before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
