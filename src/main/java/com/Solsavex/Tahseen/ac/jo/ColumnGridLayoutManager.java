package com.Solsavex.Tahseen.ac.jo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The {@link ColumnGridLayoutManager} extends the {@link GridLayoutManager} to support automatically calculating the column grids based on the {@link RecyclerView} width.
 * 
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The {@link WeakReference} is used to save the attached {@link RecyclerView}. It will be set in {@link #onAttachedToWindow(RecyclerView)} and deleted in {@link #onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)}.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
	/**
	 * The current span count.
	 */
	protected int spanCount;
	/**
	 * The minimum span count given at construction. Every computation starts from it.
	 */
	protected final int minSpanCount;

	/**
	 * Create a vertical GridLayoutManager
	 *
	 * @param context
	 *            Current context, will be used to access resources.
	 * @param spanCount
	 *            The minimum number of columns to show.
	 */
	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
		minSpanCount = spanCount;
	}

	/**
	 * Calculates the span count for the current width of the given {@link RecyclerView} instance.
	 * 
	 * @param minSpanCount
	 *            The span count to start.
	 * @return The up to settings modified span count.
	 */
	@SuppressWarnings("deprecation")
	protected final int computeSpanCount(final int minSpanCount) {
		final RecyclerView recyclerView = this.recyclerView.get();

		// Make sure the recyclerView is still attached.
		if (recyclerView == null) {
			return minSpanCount;
		}
		// Make sure a width is set otherwise no grid calculation is possible.
		if (recyclerView.getWidth() == 0) {
			// Possibly the width is not set yet. Register a listener for resuming after the width has been known.
			// The listener will set the span count in onGlobalLayout.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			// Each call made while the width is 0 adds another listener. Each listener holds the
			// RecyclerView strongly until it fires and removes itself.
			return minSpanCount;
		}

		final Context context = recyclerView.getContext();
		// Make sure the ColumnGridLayoutManager is only used if the
		// automatic column optimization is set.
		if (AppPreferences.shouldOptimizeColumns(context)) {
			final int width = recyclerView.getWidth();
			// The preferred column size is derived from the reference grid
			// width divided by minSpanCount.
			// We loop from minSpanCount up to minSpanCount + 9 and choose the
			// column count with the lowest difference between preferred
			// column size and available width for each column.
			// If the difference is higher again, the previous column count
			// will be used.
			final int maxColumnsForWidth = minSpanCount + 9;
			final int preferredColumnSize = AppPreferences.getReferenceGridWidth(context) / minSpanCount;
			int resultSpanCount = minSpanCount;
			int columnSize;
			int smallestSizeDifference = Integer.MAX_VALUE;
			int lastSizeDifference = Integer.MAX_VALUE;
			// Tries at most nine counts, from minSpanCount to minSpanCount + 8. Example: with
			// minSpanCount 2, reference width 800 (preferred 400) and width 1080, the differences
			// are 140, 40, then 130. The rise stops the loop and 3 is chosen. On equal differences
			// the smaller count is kept.
			for (int columnCount = minSpanCount; columnCount < maxColumnsForWidth; columnCount++) {
				columnSize = width / columnCount;
				final int sizeDifference = Math.abs(columnSize - preferredColumnSize);

				// Always store the current "best".
				if (sizeDifference < smallestSizeDifference) {
					smallestSizeDifference = sizeDifference;
					resultSpanCount = columnCount;
				} else if (sizeDifference > lastSizeDifference) {
					// If the size difference is counting up again, break
					// immediately having the current "best".
					break;
				}
				lastSizeDifference = sizeDifference;
			}

			return resultSpanCount;
		}

		// Automatic column optimization is disabled, keep the given span count.
		return minSpanCount;
	}

	/**
	 * Called with a width of 0, computeSpanCount registers a listener and keeps the current count
	 * for now.
	 */
	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// Weak reference to the recycler view to use in computeSpanCount().
		// The reference itself must be weak to not leak the RecyclerView.
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);

		// If the width is not known yet, the span count is adjusted in the next global layout phase.
		setSpanCount(computeSpanCount(minSpanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Clear the reference.
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	/**
	 * spanCount mirrors the last value applied.
	 */
	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// Store the span count.
		this.spanCount = spanCount;
	}

	// A helper class with an observer to update the span count on global layout changed.
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final RecyclerView recyclerView = this.recyclerView;
			// Remove the listener from the registry.
			// Note that the method was renamed in API JELLY_BEAN.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(minSpanCount));
		}
	}
}
