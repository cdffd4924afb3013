// Stand-in for the FlipView widget (se.emilsjolander.flipview), written for My Picture Books.
// It contains only what the app calls.
package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Shows one page of a ListAdapter at a time, full size, as its only child. A horizontal swipe
 * (a drag past a quarter of the width, or a fling) turns to the next page (leftwards) or the
 * previous one (rightwards). Only horizontal drags are taken from the children, so their clicks
 * and long presses still reach them. No flip animation: the new page simply replaces the old.
 */
public class FlipView extends FrameLayout {

    /**
     * No setter takes this listener in this stub, so it is never called; the library's FlipView
     * reports drags past the first or last page through it.
     */
    public interface OnOverFlipListener {
        void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious,
                        float overFlipDistance, float flipDistancePerPage);
    }

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }

        @Override
        public void onInvalidated() {
            showPage();
        }
    };

    private final int touchSlop;
    private final int minFlingVelocity;
    private ListAdapter adapter;
    private int currentPage;
    private View pageView;
    private int pageViewType;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean dragging;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Shows the adapter's first page and follows its data changes. */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        currentPage = 0;
        removeAllViews();
        pageView = null;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        showPage();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Shows the page at once; the position is clamped to [0, count - 1]. */
    public void flipTo(int page) {
        // A page out of range is clamped by showPage here, whereas the library's flipTo throws
        // IllegalArgumentException for a page that does not exist.
        currentPage = page;
        showPage();
    }

    /** The original hints at the next page with a short animation; this stand-in shows nothing. */
    public void peakNext(boolean once) {
    }

    private void showPage() {
        int count = adapter == null ? 0 : adapter.getCount();
        currentPage = Math.max(0, Math.min(currentPage, count - 1));
        if (count == 0) {
            removeAllViews();
            pageView = null;
            return;
        }
        int type = adapter.getItemViewType(currentPage);
        boolean reuse = pageView != null && type == pageViewType && type != AdapterView.ITEM_VIEW_TYPE_IGNORE;
        View view = adapter.getView(currentPage, reuse ? pageView : null, this);
        view.setTranslationX(0);
        if (view != pageView) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pageView = view;
        }
        pageViewType = type;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                if (dragging && pageView != null) {
                    pageView.setTranslationX(event.getX() - downX);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.addMovement(event);
                    finishDrag(event.getX() - downX);
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
        velocityTracker.addMovement(event);
    }

    private void trackTouch(MotionEvent event) {
        if (velocityTracker == null) {
            return;
        }
        velocityTracker.addMovement(event);
        float dx = Math.abs(event.getX() - downX);
        float dy = Math.abs(event.getY() - downY);
        // Only horizontal movement starts a drag, because the constructor never reads an
        // orientation attribute; the library flips vertically unless it is set to horizontal.
        if (!dragging && dx > touchSlop && dx > dy) {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void finishDrag(float dx) {
        velocityTracker.computeCurrentVelocity(1000);
        float vx = velocityTracker.getXVelocity();
        boolean far = Math.abs(dx) > getWidth() / 4f;
        boolean fling = Math.abs(vx) > minFlingVelocity && (vx < 0) == (dx < 0);
        int target = currentPage + (dx < 0 ? 1 : -1);
        // At the first or last page the drag only snaps back here, with none of the glow or
        // rubber-band over-flip effect the library shows.
        if ((far || fling) && adapter != null && target >= 0 && target < adapter.getCount()) {
            flipTo(target);
        } else if (pageView != null) {
            pageView.setTranslationX(0);
        }
    }

    private void endTouch() {
        dragging = false;
        if (pageView != null) {
            pageView.setTranslationX(0);
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
