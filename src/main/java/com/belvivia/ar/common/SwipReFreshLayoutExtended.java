/*
 * Adds a pull-up "load more" footer to the support-library SwipeRefreshLayout. The footer is two
 * TextViews, a drag prompt and a loading label, laid out just below the bottom edge. When the
 * content cannot scroll further down and load-more is enabled, leftover nested scroll scrolls the
 * whole layout up in capped steps to reveal the footer. On release, onInterceptTouchEvent either
 * starts loading and calls the listener, or scrolls back if the drag was short. The caller ends
 * loading with setLoadingMore(false), and the parent's private mCircleView and
 * mParentOffsetInWindow are read by reflection from SwipeRefreshLayout's declared fields.
 */
package com.belvivia.ar.common;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class SwipReFreshLayoutExtended extends SwipeRefreshLayout {
    /**
     * Read by reflection in the constructor, after super has run; it is null if the lookup fails,
     * and the uses here either check for null or only compare against it.
     */
    private View mCircleView;  //提到父类的SwipeRefreshLayout的mCircleView

    /**
     * The content child picked by ensureTarget during measure or layout; the scroll checks call
     * ViewCompat on it directly.
     */
    private View chileRecyclerView;
    private TextView loadMoreDragView;
    private TextView loadMoreLoadingView;
    /**
     * Footer height in pixels, 40dp by default, so 120 px at density 3; the release threshold and
     * the step limit in moveLoadMore are based on it.
     */
    private int loadMoreHeight;
    /**
     * How far in pixels the layout is currently scrolled up to show the footer; resetLoadMore
     * scrolls back by exactly this amount and sets it to 0.
     */
    private int movLoadViewDis;
    private int deviceWidth;
    private float density;
    /**
     * Child index of the loading view, found again on each measure and used by
     * getChildDrawingOrder; -1 keeps the parent's order.
     */
    private int loadMoreIndex = -1;
    /**
     * Each reveal step is capped at 10 times this value, so the default 2 allows at most 20 px per
     * nested scroll.
     */
    private int dragSpeed = 2;

    private boolean loadMoreEnable = false;
    private boolean isLoadingMore = false;
    /**
     * Set when a nested scroll moved the footer during the current gesture, and cleared on every
     * ACTION_UP.
     */
    private boolean isDragLoadMore = false;

    private OnLoadMoreListener loadMoreListener;

    public SwipReFreshLayoutExtended(Context context) {
        this(context, null);
    }

    public SwipReFreshLayoutExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCircleView = (View)getParentPrivateField("mCircleView");
        density = getResources().getDisplayMetrics().density;
        // 40dp converted to pixels for the default footer height.
        loadMoreHeight = (int)(40 * density);
        deviceWidth = getResources().getDisplayMetrics().widthPixels;
        // The footer views become children here, before any inflated content is added.
        createLoadMoreView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or loading more, the parent is never consulted and true is returned, so
        // this layout takes every event and the child gets none.
        boolean isInterceptTouchEvent = true;//是否接收本次事件
        if (!isRefreshing() && !isLoadingMore) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                //按下时尝试显示"松开加载更多"
                loadMoreDragView.setVisibility(VISIBLE);
                loadMoreLoadingView.setVisibility(GONE);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                //松开手指时尝试显示"加载中"，并执行加载
                System.out.println("-------------isDragLoadMore = " + isDragLoadMore);
                if (isDragLoadMore && loadMoreListener != null) {
                    // With a 120 px footer the threshold is 120 * 2 / 3 = 80, so a release after
                    // 81 px or more starts loading, and 80 or less scrolls back.
                    if (movLoadViewDis > loadMoreHeight * 2 / 3) {
                        // The footer stays scrolled into view with the loading label until the
                        // caller calls setLoadingMore(false).
                        isLoadingMore = true;
                        loadMoreDragView.setVisibility(GONE);
                        loadMoreLoadingView.setVisibility(VISIBLE);
                        loadMoreListener.onLoadMore();
                    } else {
                        resetLoadMore();
                    }
                }
                isDragLoadMore = false;
            }
            // The parent's refresh gesture handling runs only when neither kind of loading is in
            // progress.
            isInterceptTouchEvent = super.onInterceptTouchEvent(ev);
        }
        return isInterceptTouchEvent;
    }



    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The parent's private offset array is read after super.onNestedScroll; its second entry
        // is the vertical window offset, which is added to the unconsumed scroll.
        int[] mParentOffsetInWindow = (int[])getParentPrivateField
                ("mParentOffsetInWindow"); //偏移值
        // A positive dy is leftover drag towards content further down, for example 30 px left over
        // after the child hit its bottom.
        int dy = dyUnconsumed + mParentOffsetInWindow[1];
        System.out.println("--------(dy > 0 " + (dy > 0) + "  canChildScrollDown =" + canChildScrollDown()
                + " loadMoreEnable = " + loadMoreEnable + " isLoadingMore = " + isLoadingMore);
        // No leftover scroll hides the refresh circle; any other case that does not reveal the
        // footer shows it again.
        if (dy == 0) {
            if (mCircleView != null) {
                mCircleView.setVisibility(GONE);  //把圆形加载进度图标显示设置为 GONE
            }
        } else if (dy > 0 && !canChildScrollDown() && loadMoreEnable && !isLoadingMore) {

            // Marks the gesture so that ACTION_UP decides between loading and scrolling back.
            isDragLoadMore = true;
            moveLoadMore(dy);
        } else {
            if (mCircleView != null) {
                mCircleView.setVisibility(VISIBLE);
            }
        }
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int w, int h) {
        // The parent's layout runs first, and then the content and footer are placed again with
        // this class's own rules.
        super.onLayout(changed, l, t, w, h);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if (getChildCount() == 0) {
            return;
        }
        if (chileRecyclerView == null) {
            ensureTarget();
        }
        if (chileRecyclerView == null) {
            return;
        }
        final View child = chileRecyclerView;
        final int childLeft = getPaddingLeft();
        final int childTop = getPaddingTop();
        final int childWidth = width - getPaddingLeft() - getPaddingRight();
        final int childHeight = height - getPaddingTop() - getPaddingBottom();
        // The content fills the area inside the padding.
        child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        int loadMoreWidth = loadMoreDragView.getMeasuredWidth();
        int loadMoreHeight = loadMoreDragView.getMeasuredHeight();
        // Both footer views sit in the same box, from the bottom edge down by their measured
        // height, and visibility decides which one shows; they become visible only after scrollBy
        // moves the layout up.
        loadMoreDragView.layout(0, height, loadMoreWidth, height + loadMoreHeight);
        loadMoreLoadingView.layout(0, height, loadMoreWidth, height + loadMoreHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (chileRecyclerView == null) {
            ensureTarget();
        }
        if (chileRecyclerView == null) {
            return;
        }
        chileRecyclerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft()
                        - getPaddingRight(),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        // The footer is measured to the full device width rather than the layout width, and to the
        // current loadMoreHeight.
        loadMoreDragView.measure(MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(loadMoreHeight, MeasureSpec.EXACTLY));
        loadMoreLoadingView.measure(MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(loadMoreHeight, MeasureSpec.EXACTLY));
        // Searched again on each measure because bringToFront in setLoadMoreViewOffsetTopAndBottom
        // moves the drag view to the end of the child list, which shifts the loading view's index.
        loadMoreIndex = -1;
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index) == loadMoreLoadingView) {
                loadMoreIndex = index;
                break;
            }
        }
    }

    /**
     * The last drawing slot goes to the loading view. The other slots keep the parent's order,
     * which draws the refresh circle last, with the loading view taken out: from its slot in that
     * order on, each slot draws the child of the next one. With the circle at 0, the loading view
     * at 1 and 4 children, the slots draw children 2, 3, 0 and 1.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Before the first measure finds the loading view, the parent's order is returned
        // unchanged.
        if (loadMoreIndex >= 0) {
            if (i == childCount - 1) {
                i = loadMoreIndex;
            } else {
                int order = super.getChildDrawingOrder(childCount, i);
                i = order < loadMoreIndex ? order : super.getChildDrawingOrder(childCount, i + 1);
            }
        }
        return i;
    }

    /**
     * True when the adapter's last item is on screen and its bottom edge lies within the list's
     * height.
     */
    private boolean isListViewReachBottomEdge(final AbsListView listView) {
        boolean result = false;
        if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {
            // The child index is the last visible position minus the first visible one, because a
            // list only holds children for the visible items.
            final View bottomChildView = listView.getChildAt(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition());
            result = (listView.getHeight() >= bottomChildView.getBottom());
        }
        return result;
    }

    public boolean canChildScrollDown() {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (chileRecyclerView instanceof AbsListView) {
                result = isListViewReachBottomEdge((AbsListView)chileRecyclerView);
            } else {
                result = ViewCompat.canScrollVertically(chileRecyclerView, 1) || chileRecyclerView.getScrollY() > 0;
            }
        } else {
            // Direction 1 asks whether the content can still scroll to show more below.
            result = ViewCompat.canScrollVertically(chileRecyclerView, 1);
        }
        return result;
    }

    @Override
    public boolean canChildScrollUp() {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (chileRecyclerView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView)chileRecyclerView;
                // A list counts as scrolled when it is past its first item, or when its first
                // child's top sits above the top padding.
                result = absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                result = ViewCompat.canScrollVertically(chileRecyclerView, -1) || chileRecyclerView.getScrollY() > 0;
            }
        } else {
            result = ViewCompat.canScrollVertically(chileRecyclerView, -1);
        }
        return result;
    }


    /**
     * The target is the first child that is not the refresh circle or a load-more view, as a
     * RecyclerView or a list view. If none is found, the field stays null and measure and layout
     * skip the load-more steps.
     */
    private void ensureTarget() {
        if (chileRecyclerView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mCircleView && child != loadMoreDragView && child != loadMoreLoadingView) {
                    chileRecyclerView = child;
                    break;
                }
            }
        }
    }

    /**
     * Steps stop once the total reaches the footer height, but the last step can go past it: at
     * 110 of 120 px with a 20 px cap, the total becomes 130.
     */
    private void moveLoadMore(int dy) {
        if (movLoadViewDis < loadMoreHeight) {
            int maxDragSpeed = 10 * dragSpeed;
            if (dy > maxDragSpeed) {
                dy = maxDragSpeed;
            }
            // A negative offset turns into scrollBy(0, dy), which moves the whole layout, content
            // included, up by dy.
            setLoadMoreViewOffsetTopAndBottom(-dy, true);
            movLoadViewDis += dy;
        }
    }

    private void resetLoadMore() {
        // Scrolling down by the stored total puts the layout back at its original position before
        // the counter is cleared.
        setLoadMoreViewOffsetTopAndBottom(movLoadViewDis, true);
        movLoadViewDis = 0;
        loadMoreDragView.setVisibility(GONE);
        loadMoreLoadingView.setVisibility(GONE);
    }

    private void createLoadMoreView() {
        loadMoreLoadingView = new TextView(getContext());
        loadMoreLoadingView.setText("正在加载...");
        loadMoreLoadingView.setTextSize(15);
        loadMoreLoadingView.setTextColor(0xffabaaaa);
        loadMoreLoadingView.setGravity(Gravity.CENTER);
        loadMoreLoadingView.setBackgroundColor(0xfff1eff0);
        loadMoreLoadingView.setVisibility(GONE);

        loadMoreDragView = new TextView(getContext());
        loadMoreDragView.setText("松开加载更多");
        loadMoreDragView.setTextSize(15);
        loadMoreDragView.setTextColor(0xffabaaaa);
        loadMoreDragView.setGravity(Gravity.CENTER);
        loadMoreDragView.setBackgroundColor(0xfff1eff0);
        loadMoreDragView.setVisibility(GONE);

        // Added in the constructor, before any inflated children. The target is therefore found
        // by passing over these views rather than by index.
        addView(loadMoreLoadingView);
        addView(loadMoreDragView);
    }



    private void setLoadMoreViewOffsetTopAndBottom(int offset, boolean requiresUpdate) {
        // Moving the drag view to the end of the child list makes it draw over the content.
        loadMoreDragView.bringToFront();
        scrollBy(0, -offset);
        // Before Honeycomb, an explicit invalidate is issued after the scroll.
        if (requiresUpdate && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            invalidate();
        }
    }

    public void setLoadMoreDragText(String text) {
        loadMoreDragView.setText(text);
    }

    public void setLoadMoreLoadingText(String text) {
        loadMoreLoadingView.setText(text);
    }

    public void setLoadMoreTextColor(int color) {
        loadMoreDragView.setTextColor(color);
        loadMoreLoadingView.setTextColor(color);
    }

    public void setLoadMoreTextSize(float textSize) {
        loadMoreDragView.setTextSize(textSize);
        loadMoreLoadingView.setTextSize(textSize);
    }

    public void setLoadMoreBackgroundColor(int color) {
        loadMoreDragView.setBackgroundColor(color);
        loadMoreLoadingView.setBackgroundColor(color);
    }


    public void setDragSpeed(int dragSpeed) {
        // Values above 5 are cut to 5, so a step is at most 50 px; 0 makes every step 0, and the
        // footer then never moves.
        dragSpeed = dragSpeed > 5 ? 5 : dragSpeed;
        this.dragSpeed = dragSpeed;
    }

    public void setLoadMoreHeight(int loadMoreHeight) {
        // The argument is in dp, so 50 at density 2 becomes 100 px; requestLayout re-measures the
        // footer with the new height.
        this.loadMoreHeight = (int)(loadMoreHeight * density);
        loadMoreDragView.setHeight(loadMoreHeight);
        loadMoreLoadingView.setHeight(loadMoreHeight);
        requestLayout();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setLoadMoreEnable(boolean loadMoreEnable) {
        this.loadMoreEnable = loadMoreEnable;
        // Disabling load-more scrolls any revealed footer back and hides both labels.
        if (!loadMoreEnable) {
            resetLoadMore();
        }
    }

    /**
     * The caller passes false when its load finishes, which scrolls the footer away; true only
     * switches the labels and does not scroll.
     */
    public void setLoadingMore(boolean loadingMore) {
        isLoadingMore = loadingMore;
        if (loadingMore) {
            loadMoreDragView.setVisibility(GONE);
            loadMoreLoadingView.setVisibility(VISIBLE);
        } else {
            resetLoadMore();
        }
    }

    /**
     * Looks the field up on SwipeRefreshLayout itself, not on this subclass; any failure prints
     * the stack trace and returns null.
     */
    private Object getParentPrivateField(String fieldName){
        Object value=null;
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.get(this);
        }catch (Exception e){
            e.printStackTrace();
        }

        return value;
    }

    /**
     * onLoadMore is called once per qualifying release from onInterceptTouchEvent, on the thread
     * that delivers touch events.
     */
    public interface OnLoadMoreListener {

        void onLoadMore();

    }

}
