package com.syrizo.xview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * ListView with a pull-to-refresh header and a load-more footer. Pulling down from the top further
 * than PULL_DISTANCE and releasing starts a refresh, as startRefreshManually does, unless one runs;
 * the header shows while a refresh runs; reaching the end of the list while load-more is enabled
 * asks the listener for the next page, and the footer shows while it loads.
 */
public class OverScrollListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnRefreshListener {
        void onRefresh(Object object);

        void onRefreshAnimationEnd();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private View header;
    private View footer;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private boolean loadMoreEnabled = false;
    /**
     * Converted at release: at density 2, 60 dp needs a pull of more than 120 px.
     */
    private static final int PULL_DISTANCE = 60; //dp
    /**
     * Below zero means no pull start is recorded.
     */
    private float pullStartY = -1;

    public OverScrollListView(Context context) {
        this(context, null);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setPullToRefreshHeaderView(View view) {
        header = view;
        // Not selectable, so a tap on the header fires no item click; data rows start at
        // getHeaderViewsCount().
        addHeaderView(wrap(view), null, false);
    }

    public void setPullToLoadMoreFooterView(View view) {
        footer = view;
        addFooterView(wrap(view), null, false);
    }

    // Each view sits in a wrapper, so hiding it takes no room in the list.
    private View wrap(View view) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(view);
        // Hidden at first; only refreshing or loading more shows it.
        view.setVisibility(GONE);
        return frame;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void startRefreshManually(Object object) {
        // Does not check refreshing itself; only the pull gesture is kept from starting a second
        // refresh.
        refreshing = true;
        if (header != null) header.setVisibility(VISIBLE);
        if (refreshListener != null) refreshListener.onRefresh(object);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched here, not in onTouchEvent, so every event is seen, even one a row consumes;
        // super always gets it too, so taps and scrolls still work.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The pull is measured from where the finger was when the first row reached the top.
                if (!atTop()) pullStartY = -1;
                else if (pullStartY < 0) pullStartY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // atTop is checked again, so a pull that scrolled the list away before release
                // does not refresh.
                if (!refreshing && pullStartY >= 0 && atTop()
                        && ev.getY() - pullStartY > PULL_DISTANCE * getResources().getDisplayMetrics().density)
                    startRefreshManually(null);
                pullStartY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                pullStartY = -1;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean atTop() {
        // An empty list counts as being at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    public void finishRefreshing() {
        refreshing = false;
        if (header != null) header.setVisibility(GONE);
        // Called even when no refresh was running.
        if (refreshListener != null) refreshListener.onRefreshAnimationEnd();
    }

    public void enableLoadMore(boolean enable) {
        loadMoreEnabled = enable;
    }

    public void finishLoadingMore() {
        loadingMore = false;
        if (footer != null) footer.setVisibility(GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int items = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // items leaves out header and footer rows, so an empty list never asks for more.
        // loadingMore holds until finishLoadingMore, giving one request per page.
        if (loadMoreEnabled && !loadingMore && !refreshing && items > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && loadMoreListener != null) {
            loadingMore = true;
            if (footer != null) footer.setVisibility(VISIBLE);
            loadMoreListener.onLoadMore();
        }
    }
}
