/*
 * Two flags guard the listener calls: bRefreshing is set when a release starts a refresh and
 * bLoading when a load-more starts, and while either is set its trigger is ignored until the
 * caller ends it with stopRefresh or stopLoadMore. During a move the header's height follows half
 * the pull distance, and on release it settles at HEADER_HEIGHT or 0. The footer stays hidden and
 * inert until setPullLoadEnable(true).
 */
package com.eltenix.letongmvp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-down refresh header and a load-more footer. Pulling the list down from
 * its top past the header height calls onRefresh; a click on the footer, or a scroll that stops
 * at the end, calls onLoadMore while load-more is enabled.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Height in pixels the header must pass to start a refresh, and the height it keeps while
	 * refreshing.
	 */
	private static final int HEADER_HEIGHT = 80;

	public interface IXListViewListener {
		void onRefresh(XListView v);

		void onLoadMore(XListView v);
	}

	private IXListViewListener mListener;
	private TextView tv_header;
	private TextView tv_footer;
	private String refreshTime = "";
	private boolean bPullLoad = false;
	private boolean bRefreshing = false;
	private boolean bLoading = false;
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The header's TextView starts at height 0, so nothing shows until a pull; the header and the
	 * footer are added as non-selectable rows, which still take list positions.
	 */
	private void init(Context context) {
		LinearLayout header = new LinearLayout(context);
		tv_header = new TextView(context);
		tv_header.setGravity(Gravity.CENTER);
		header.addView(tv_header, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		tv_footer = new TextView(context);
		tv_footer.setGravity(Gravity.CENTER);
		tv_footer.setPadding(0, 30, 0, 30);
		tv_footer.setText("查看更多");
		tv_footer.setVisibility(View.GONE);
		tv_footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(tv_footer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		bPullLoad = enable;
		tv_footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
	}

	public void stopRefresh() {
		bRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		bLoading = false;
		tv_footer.setText("查看更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY < 0) {
				lastY = ev.getRawY();
			}
			// Distance in screen pixels the finger has moved down since the gesture began; moving
			// up gives a negative value and leaves the header as it was.
			float dy = ev.getRawY() - lastY;
			if (!bRefreshing && getFirstVisiblePosition() == 0 && dy > 0) {
				// The header grows at half the finger's pace: a 200 px pull gives 100, which
				// passes 80 and so shows the release text.
				setHeaderHeight((int) (dy / 2));
				tv_header.setText((dy / 2 > HEADER_HEIGHT ? "松开刷新" : "下拉刷新")
						+ (refreshTime.length() > 0 ? "  最后更新：" + refreshTime : ""));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// On release, a header taller than 80 (85 after a 170 px pull) starts a refresh and
			// settles at 80; one of 75 after a 150 px pull collapses to 0.
			if (!bRefreshing && tv_header.getLayoutParams().height > HEADER_HEIGHT) {
				bRefreshing = true;
				setHeaderHeight(HEADER_HEIGHT);
				tv_header.setText("正在刷新...");
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (!bRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Changes the height on the LayoutParams set in init in place, so the requestLayout call is
	 * what makes the new height take effect.
	 */
	private void setHeaderHeight(int height) {
		tv_header.getLayoutParams().height = height;
		tv_header.requestLayout();
	}

	/**
	 * Both the footer tap and the idle scroll arrive here, so only one load runs at a time and
	 * none runs while load-more is disabled.
	 */
	private void startLoadMore() {
		if (!bPullLoad || bLoading) {
			return;
		}
		bLoading = true;
		tv_footer.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore(this);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer rows: with 10 items the count is 12, and last
		// position 11 is the footer, so load-more fires when a scroll stops with the footer in
		// view.
		if (scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
