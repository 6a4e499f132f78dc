/*
 * Draws one dot for each page of an attached ViewPager and fills the dot of the current page.
 * setViewPager must be called first, because it takes over the pager's page-change callback. From
 * then on the callbacks update mCurrentPage, redraw, and pass every event on to the listener set
 * through setOnPageChangeListener. The dot count is read from the pager's adapter on every measure
 * and draw, so notifyDataSetChanged only has to request both again.
 */
package cn.welvivik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager的圆点指示器，每页一个圆点，当前页实心。
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager mViewPager;
	/**
	 * Gets every page event after this view has handled it, since setViewPager makes this view the
	 * pager's only listener.
	 */
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mRadius;
	private Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 3 dp in pixels, e.g. 9 px at density 3.
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPaintPage.setColor(Color.parseColor("#CCCCCC"));
		mPaintFill.setColor(Color.parseColor("#666666"));
	}

	private int getPageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// 圆点间距为一个直径，整体居中
		float step = mRadius * 4;
		// Centers the row: with width 100, 3 pages and radius 3 (step 12), the centers fall at 38,
		// 50 and 62.
		float left = (getWidth() - (count - 1) * step) / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Uses the same layout as onDraw: count diameters plus count-1 one-diameter gaps, with the
		// +1 making up for the int cast; e.g. 3 dots of radius 3 need 18 + 12 + 1 = 31 px plus
		// padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * 2 * mRadius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
