package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.nfl2010.R;

/**
 * Tab strip for a pager. It holds n+4 TextView children and moves them between precomputed layouts
 * as the pager scrolls, so the strip can wrap around at both ends.
 */
public class ViewPagerSwipeyTab extends ViewGroup implements ViewPager.OnPageChangeListener {

	private static final String TAG = "ViewPagerSwipeyTab";
	
	public interface ViewPagerTabProvider {
		TextView getTabView(int position, ViewPagerSwipeyTab viewPagerSwipeyTab);
	}
	
	private NFLTabbedViewPager mParentContainer;
	private int mTotalPages = 0;
	private int mActualPages = 0;
	private int mCurrentPos = -1;

	private boolean mIsDragging;
	/**
	 * Each array is indexed by child and holds that child's left x. Fronted centres mCurrentPos,
	 * left centres mCurrentPos+1 and right centres mCurrentPos-1. onLayout places children from
	 * mCurrentTabPos.
	 */
	private int[] mFrontedTabPos, mLeftTabPos, mRightTabPos, mCurrentTabPos;
	private int mWidth = -1;

	private float mLastMotionX = -1;
	
	public ViewPagerSwipeyTab(Context context) {
		super(context);
		init();
	}
	
	public ViewPagerSwipeyTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewPagerSwipeyTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setViewPager(ViewPager pager) {
	}


	public void setParentContainer(NFLTabbedViewPager pvc) {
		mParentContainer = pvc;
	}	
	
	public void setTabLabels(String [] tabNames) {
		/** For infinite scrolling to work, the last 2 pages are added again
		 * at the beginning, before 0, and the first 2 pages again at the end, after n-1.
		 * i.e. <p(n-2), p(n-1), p(0), p(1) ,......, p(n-2), p(n-1), p(0), p(1)>
		 * since we will have n+4 children, the view is getting fed l+2 page when it asks for lth page */
		
		if (tabNames == null || tabNames.length == 0) return;
		
		// At least two labels are required, because indices mActualPages-2 and 1 are read below.
		mActualPages = tabNames.length;
		// For example, 5 labels give 9 children: 0-1 are copies of labels 3-4, 2-6 are the real
		// labels, and 7-8 are copies of labels 0-1.
		mTotalPages = mActualPages + 4;
				
		mCurrentPos = -1;
		
		mFrontedTabPos = null;
		mLeftTabPos = null;
		mRightTabPos = null;
		mCurrentTabPos = null;
		
		removeAllViews();

		//Add the 2 leading extra labels
		Log.i(TAG, "Adding page : " + tabNames[mActualPages-2]);
		addView(getTabView(tabNames[mActualPages-2]));
		
		Log.i(TAG, "Adding page : " + tabNames[mActualPages-1]);
		addView(getTabView(tabNames[mActualPages-1]));
		
		//Add the Actual Labels
		for (int i = 0; i < mActualPages; i++) {
			Log.i(TAG, "Adding page : " + tabNames[i]);
			addView(getTabView(tabNames[i]));
		}
		
		//Add the 2 trailing extra labels
		addView(getTabView(tabNames[0]));
		Log.i(TAG, "Adding page : " + tabNames[0]);
		
		addView(getTabView(tabNames[1]));
		Log.i(TAG, "Adding page : " + tabNames[1]);
		
		//Set The Position to 2
		mCurrentPos = 2;
		
		//Update Arrays
		mFrontedTabPos = new int[mTotalPages];
		mLeftTabPos = new int[mTotalPages];
		mRightTabPos = new int[mTotalPages];
		mCurrentTabPos = new int[mTotalPages];
		
		// The position arrays are filled in onMeasure, because they depend on the children's
		// measured widths.
		mWidth = -1; //so the resize can happen
		requestLayout();
	}
	
	public TextView getTabView(String label) {
		TextView v = (TextView) LayoutInflater.from(getContext()).inflate(
				R.layout.view_pager_title_layout, this, false);
		v.setText(label);
		v.setClickable(false);
		return v;
	}
	
	private void init() {
		setHorizontalFadingEdgeEnabled(true);
		// For example, at density 2.0 the edge is 70 px.
		setFadingEdgeLength((int)(35 * getResources().getDisplayMetrics().density + 0.5f)); // dp to pixels 
		setWillNotDraw(false);
	}
	
	/**
	 * With fromInit true, the current positions snap to the fronted layout. With false, they wait
	 * for onPageScrolled to interpolate.
	 */
	private void updateTabPositions(boolean fromInit) {
		Log.i(TAG, "Calling updateTabPositions!");
		
		if (mActualPages == 0)
			return;
		
		// calculate where views want to be
		calculateTabPosition(mCurrentPos, mFrontedTabPos);
		// transition fully from the left
		calculateTabPosition(mCurrentPos + 1, mLeftTabPos);
		// transition fully from the right
		calculateTabPosition(mCurrentPos - 1, mRightTabPos);

		updateEllipsize();

		if (fromInit) {
			//Modify the CurrentRows
			for (int i = 0; i < mTotalPages; i++)
				mCurrentTabPos[i] = mFrontedTabPos[i];
		}
	}
	
	/**
	 * This only rewrites the array. The tabs move on the next layout pass.
	 */
	public void refreshLayout() {
		//Modify the CurrentRows
		for (int i = 0; i < mTotalPages; i++)
			mCurrentTabPos[i] = mFrontedTabPos[i];
	}
	
	public void setCurrentItem(int newPos) {
		mCurrentPos = newPos + 2; //Position is +2 because of the 2 extra pages
		Log.i(TAG, "CurrentItem : " + mCurrentPos);
		updateTabPositions(true);
	}
	
	/**
	 * Fills x with the layout that centres child i. If i is out of range, every entry is -1. For
	 * example, width 480 and 100-px tabs put child i at 190 and child i+1 at 380 plus its right
	 * padding. Farther right tabs go to at least 960, and farther left tabs go off the left edge.
	 */
	private void calculateTabPosition(final int i, int[] x) {
		if (mActualPages == 0)
			return;

		if (i < 0 || i >= mTotalPages) {
			for (int k = 0; k < x.length; k++) {
				// cannot lay out that far
				x[k] = -1;
			}
			return;
		}

		final int width = getMeasuredWidth();
		final View currentTab = getChildAt(i);

		// center the current view
		x[i] = (width / 2) - (currentTab.getMeasuredWidth() / 2);

		for (int x2 = i - 1; x2 >= 0; x2--) {
			final TextView leftView = (TextView) getChildAt(x2);
			if (x2 == i - 1) {
				// the immediate next left view to ellipsize
				x[x2] = 0 - leftView.getPaddingLeft();
			} else {
				// far away from left
				x[x2] = 0 - leftView.getMeasuredWidth() - width;
			}
			// Keeps each left tab ending no later than where its right neighbour starts, so tabs
			// never overlap.
			x[x2] = Math.min(x[x2], x[x2 + 1] - leftView.getMeasuredWidth());
		}

		for (int x2 = i + 1; x2 < mTotalPages; x2++) {
			final TextView rightView = (TextView) getChildAt(x2);
			if (x2 == i + 1) {
				// the immediate next right view to ellipsize
				x[x2] = width - rightView.getMeasuredWidth() + rightView.getPaddingRight();
			} else {
				// far away from right
				x[x2] = width * 2;
			}
			final TextView previousRightView = (TextView) getChildAt(x2 - 1);
			// Each tab starts no earlier than where the previous tab ends.
			x[x2] = Math.max(x[x2], x[x2 - 1] + previousRightView.getMeasuredWidth());
		}
	}
	
	private void updateEllipsize() {
		if (mActualPages == 0)
			return;
		
		for (int i = 0; i < mTotalPages; i++) {
			TextView v = (TextView) getChildAt(i);
			
			// Tabs left of the centred one are right-aligned and unclipped. Only the centred tab
			// ellipsizes.
			if (i < mCurrentPos) {
				v.setEllipsize(null);
				v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			} else if (i == mCurrentPos) {
				v.setEllipsize(TextUtils.TruncateAt.END);
				v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else if (i > mCurrentPos) {
				v.setEllipsize(null);
				v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mCurrentPos != -1) {
			for (int i = 0; i < mTotalPages; i++) {
				TextView v = (TextView) getChildAt(i);
			}
		}
		super.dispatchDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Taps are handled only when the superclass ignores them. Returning true keeps the rest of
		// the gesture coming. setParentContainer must be called first.
		if (!super.onTouchEvent(ev)) {
			if (mActualPages == 0)
				return false;
			
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
				int width = getWidth();
				// The centre band spans width/3 to 2*width/3. For example, at width 600 a release
				// below x=200 goes to the previous page and one above x=400 goes to the next.
				float third = width / 2.0f;
				float sixth = width / 6.0f;
				float min = third - sixth;
				float max = third + sixth;
				float eventX = ev.getX();
				if (eventX < min) {
					mParentContainer.previousPage();
				} else if (eventX > max) {
					mParentContainer.nextPage();
				} else {
					//Do nothing. We are within the center third.
				}
				break;
			}
		}

		return true;
	}
	
	protected float getLeftFadingEdgeStrength() {
		return 1.0f;
	}

	protected float getRightFadingEdgeStrength() {
		return 1.0f;
	}
	
	//Interface from OnPageChangeListener
	public void onPageSelected(int position) {
		/** again, the view pager will give us a "0" instead of "2", so we need to 
		 * add 2 to it */
		mCurrentPos = position + 2;
		Log.i(TAG, "onPageSelected : " + mCurrentPos);
		// Positions are not snapped here. The next onPageScrolled moves the tabs.
		updateTabPositions(false);		
	}

	//Interface from OnPageChangeListener
	public void onPageScrollStateChanged(int state) {		
	}

	//Interface from OnPageChangeListener
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mActualPages == 0)
			return;
		
		float toTransitionFraction = 0.0f;
		int toNextTabPos = 0;
		// When position+2 equals mCurrentPos, the pager is moving toward the next page, so the
		// fraction grows with positionOffset. Otherwise the user is dragging back toward the
		// previous page. For example, offset 0.75 then means 0.25 of the way to the right layout.
		if (positionOffsetPixels != 0 && mCurrentPos == position + 2) {
			// we're currently the left view.
			toNextTabPos = -1;
			toTransitionFraction = positionOffset;
		} else if (positionOffsetPixels != 0 && mCurrentPos != position + 2) {
			// we're currently the right view
			toNextTabPos = 1;
			toTransitionFraction = 1.0f - positionOffset;
		}

		// transition all text views irrespective of where they are currently
		// located. The view is already keeping track of the right combinations
		// for transitioning left/right views (see updateTabPositions)
		for (int k = 0; k < mTotalPages; k++) {
			float currentX = mFrontedTabPos[k];
			float nextX;
			if (toNextTabPos < 0) {
				nextX = mLeftTabPos[k];
			} else if (toNextTabPos > 0) {
				nextX = mRightTabPos[k];
			} else {
				nextX = mFrontedTabPos[k];
			}

			// The cast truncates toward zero. For example, moving from 190 to 10 at fraction 0.5
			// gives -89.5, which becomes dx -89.
			final int dx = (int) (((nextX - currentX) * toTransitionFraction) + 0.5f);
			int tempX = (int) (currentX + dx);
			mCurrentTabPos[k] = tempX;
		}

		// Triggers onLayout so the interpolated positions take effect.
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		/** All pages are laid out eagerly, each at its current tab position. */
		
		if (mActualPages == 0)
			return;
		
		for (int k = 0; k < mTotalPages; k++) {
			final View child = getChildAt(k);
			child.layout(mCurrentTabPos[k],
			getPaddingTop(), mCurrentTabPos[k]
					+ child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}			
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		measureTabs(widthMeasureSpec, heightMeasureSpec);
		int h = 0;
		// All tabs share one height, because each is measured with an EXACTLY spec, so the first
		// child stands for all.
		final View c = getChildAt(0);
		if (c != null) {
			h = c.getMeasuredHeight();
		}
		setMeasuredDimension(
				resolveSize(getPaddingLeft() + w + getPaddingRight(), widthMeasureSpec),
				resolveSize(getPaddingTop() + h + getPaddingBottom(), heightMeasureSpec));
		
		// Positions are recomputed only when the width changes or mWidth is reset, because they
		// depend on measured widths.
		if (mWidth != w) {
			mWidth = w;
			Log.i(TAG, "This is ideally called only once");
			updateTabPositions(true);
		}
	}
	
	private void measureTabs(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (mActualPages == 0)
			return;
		
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		// Each tab is capped at 60% of the width. For example, 480 px gives 288.
		final int maxTextWidth = (int) (w * 0.6);
		
		for (int k = 0; k < mTotalPages; k++) {
			final ViewGroup.LayoutParams lp = getChildAt(k).getLayoutParams();
			final int childWidthSpec = View.MeasureSpec.makeMeasureSpec(maxTextWidth, View.MeasureSpec.AT_MOST);
			// lp.height is used as an exact size, so the tab layout needs a fixed pixel height.
			final int childHeightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
			getChildAt(k).measure(childWidthSpec, childHeightSpec);
		}
	}
	
}
