package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.symerex.client.nfl2010.R;
import com.symerex.client.ui.UiCustomView;

public class MobiHorizontalCarousel extends AbsSpinner implements UiCustomView {

	final static String	TAG	= "MobiHorizontalCarousel";

	private static final int AUTOSCROLLING = -10;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	protected SpinnerAdapter mAdapter;
	private int mSpacing;						// Space between horizontal items
	private int mAutoScrollingDuration;			// Duration of sliding items
	protected Scroller	scroller;
	private int mGravity = Gravity.CENTER_VERTICAL;
	private int mSelectedPosition;
	private boolean dataChanged = false;
	private boolean mShouldCarrousel = false;
	private boolean mAutoScrolling = false;
	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingRight;
	private int mPaddingBottom;
	private View selectedChild;	// Currently selected item
	private int mLastFlingX;
	private boolean mShouldStopFling;
	private int	mMaxX;
	private int	mFirstPosition;
	private GestureDetector mGesture;

	private AnimationSet set;

	// Handles data changed
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			invalidate();
			// Layout is requested only while visible. An invisible view keeps dataChanged set
			// until its next layout.
			if (getVisibility() == VISIBLE) {
				requestLayout();
			}
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	// Notifies spinner item selection
	private AdapterView.OnItemSelectedListener mOnItemSelected;
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown (MotionEvent e) {
			// If a finger goes down...
			if (scroller != null && !scroller.isFinished())
			{
				// Stop the Scroller
				scroller.forceFinished(true);
			}

			int mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
			if (mDownTouchPosition >= 0) {
				View mTouchFocusView = getChildAt(mDownTouchPosition);
				mTouchFocusView.setPressed(true);
			}

			// Returning true claims the gesture. Without it the detector would not receive the
			// later events needed for a single tap.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed (MotionEvent e) {
			int mtapPosition = pointToPosition((int) e.getX(), (int) e.getY());
			System.out.println("========================onSingleTapConfirmed==mtapPosition:"+mtapPosition);
			if (mtapPosition >= 0) {
				View mTapFocusView = getChildAt(mtapPosition);
				dispatchUnpress();
				
				if(null != mOnItemSelected){
					// Position and id are always passed as 0, so listeners must identify the item
					// from the view.
					mOnItemSelected.onItemSelected(MobiHorizontalCarousel.this, mTapFocusView, 0, 0L);
				}
			}

			return true;
		}
	};

	public MobiHorizontalCarousel(Context context) {
		this(context, null);
	}

	public MobiHorizontalCarousel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MobiHorizontalCarousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView, defStyle, 0);
		int attrCount = mTypedArray.getIndexCount();
		// Only attributes set in XML are visited. Unset ones keep the field defaults: spacing 0,
		// duration 0 and both flags false. The case numbers follow the order of the
		// HorizontalListView styleable.
		for (int i = 0; i < attrCount; i++) {
			int attr = mTypedArray.getIndex(i);
			switch (attr) {
				case 0: // spacing
					mSpacing = mTypedArray.getDimensionPixelSize(attr, 20);
					break;
				case 1: // carrousel
					mShouldCarrousel = mTypedArray.getBoolean(attr, false);
					break;
				case 2: // auto scrolling
					mAutoScrolling = mTypedArray.getBoolean(attr, false);
					break;
				case 3: // auto scrolling duration
					mAutoScrollingDuration = mTypedArray.getInt(attr, 500);
					break;
			}
		}
		mTypedArray.recycle();
		
		// Padding is cached once here. Later padding changes are not seen by layout or filling.
		mPaddingBottom = getPaddingBottom();  
        mPaddingTop = getPaddingTop();  
        mPaddingLeft = getPaddingLeft();  
        mPaddingRight = getPaddingRight(); 
		
		initView();
	}
	
	int mChildWidth;
	private int mNumPages;
	private int mItemsPerPage;
	private int mExtraItems;
	private int mCurrentPage = 0;

	/*
	 * Initialization of attributes and called when there are no children(on
	 * start of application)
	 */
	private void initView() {
		Log.i(TAG, "initView()");
		mFirstPosition = 0;
		mMaxX = Integer.MAX_VALUE;
		// Gets GestureDetector
		mGesture = new GestureDetector(getContext(), mOnGesture);
		// This is 0 during construction, so calculateTop falls back to getHeight on first use.
		viewHeight = getHeight();
	}

	private void reset() {
		initView();
		invalidate();
		removeAllViewsInLayout();
		setSelection(-1);
		mSelectedPosition = -1;
		dataChanged = true;
		mCurrentPage = 0;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelected = listener;
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Unregisters observer from previous adapter
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		// Resets view to whatever had changed
		mAdapter = adapter;
		// The adapter must not be null; it is used here without a check.
		mAdapter.registerDataSetObserver(mDataObserver);
		if (null != mOnItemSelected)
			mOnItemSelected.onItemSelected(this, null, 0, 0L);
		reset();
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		mSelectedPosition = position;
	}

	/* Method to get the number of items of the Adapter */
	private int getNumberOfItems() {
		return mAdapter.getCount();
	}

	// Internal variable to store calculations made in the calculateTop method
	private int viewHeight;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewHeight = h;
	}
	
	/*
	 * Calculates a vertical offset from the top of the MobiHorizontalCarousel to align children
	 * based on the gravity
	 * @param child The item to calculate the top for.
	 *
	 * @param duringLayout Are we doing this while we are laying out the
	 *            children.
	 *
	 * @return Where the top of the child should be.
	 */
	private int calculateTop(View child, boolean duringLayout) {
		// To get here,
		// (a) we have children and
		// (b) the child has to be valid
		int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();
		int childTop = 0;
		if(viewHeight <= 0)
			viewHeight = this.getHeight();

		switch (mGravity) {
		// Bottom aligned, taking the padding into account
		case Gravity.BOTTOM:
			childTop = viewHeight - mPaddingBottom - childHeight;
			break;

		// We are top
		case Gravity.TOP:

			childTop = mPaddingTop;
			break;

		case Gravity.CENTER_VERTICAL:
			int availableSpace = viewHeight - mPaddingTop - mPaddingBottom - childHeight;
			// Example: height 100, padding 10 top and 10 bottom, child 40 gives 40 px free and a
			// top of 10 + 20 = 30. Gravities other than the three handled place the child at 0.
			childTop = mPaddingTop + (availableSpace / 2);
			break;

		default:
			break;
		}
		return childTop;
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mAdapter != null)
		{
			// Data changes are handled here, on the next layout. The observer only sets the flag
			// and requests layout.
			if (dataChanged) {
				initView();
				removeAllViewsInLayout();
			}

			if (getNumberOfItems() != 0) {
				if (dataChanged) {
					Log.i(TAG, "onLayout() : datachanged");
					detachAllViewsFromParent();

					mFirstPosition = (mSelectedPosition > 0 ? mSelectedPosition : 0);
					
					// Adds middle child
					if (mShouldCarrousel)
						makeAndAddView(mFirstPosition, 0, 0, true);
					else {
						// When not in carousel mode and all items fit in the padded width, the
						// list always starts at item 0.
						if (checkScrolling() == 0)
							mFirstPosition = 0;
					}

					// Must run before the fills, which depend on mItemsPerPage, mSpacing,
					// mExtraItems and the starting mFirstPosition set here.
					calculatePagingDetails();
					mCurrentPage = 0;
					
					fillListRight();
					fillListLeft();
					
					dataChanged = false;
				} 
				if (mSelectedPosition >= 0) {
					Log.i(TAG, "onLayout() : updateSelectedItemMetadata()");
					updateSelectedItemMetadata();
				} else {
					if (mAutoScrolling)
						autoScrolling(mSelectedPosition);
				}
			}

		}
	}

	/* This method will be called when we need to scroll the view */
	
	private void offsetChildrenLeftAndRight(int offset) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).offsetLeftAndRight(offset);
		}
	}

	void trackMotionScroll(int deltaX) {
		Log.i(TAG, "trackMotionScroll(): DeltaX : " + deltaX);
		if (getChildCount() == 0) {
			return;
		}

		boolean toLeft = deltaX > 0;

		// The offset applied is always -deltaX, so a positive delta shifts children left and
		// refills from the right.
		int limitedDeltaX = deltaX;
		if (limitedDeltaX != deltaX) {
			if (scroller != null) {
				scroller.forceFinished(true);
				scroller = null;
			}
		} else
			limitedDeltaX = -limitedDeltaX;

		offsetChildrenLeftAndRight(limitedDeltaX);

		detachOffScreenChildren(toLeft);

		if (toLeft) {
			// If moved left, populate the right side
			Log.i(TAG, "trackMotionScroll(): fillListRight()");
			fillListRight();
		} else {
			// If moved right, populate the left hand side
			Log.i(TAG, "trackMotionScroll(): fillListLeft()");
			fillListLeft();
		}

		// Updates the selected item metadata
		if (mSelectedPosition >= 0) {
			updateSelectedItemMetadata();
		}

		invalidate();
	}
	
	public void nextPage() {
		if (mCurrentPage < mNumPages - 1) {
			// The page moves only when the fade-out ends. mCurrentPage changes in goToNextPage,
			// not here.
			startAlphaAnimation(false, true);
		}
	}

	private void goToNextPage() {
		int distance;
		mCurrentPage++;
		int totalItems = getNumberOfItems();
		int numRemainingItems = totalItems - mFirstPosition - mItemsPerPage;

		Log.i(TAG, "Number of items remaining : " + numRemainingItems);

		// If it equals the number of extra items
		if (numRemainingItems == mExtraItems) {
			distance = mExtraItems * (mChildWidth + mSpacing);
		}
		// If it's not the last page
		else
			distance = mItemsPerPage * mChildWidth + (mItemsPerPage + 1) * mSpacing;

		Log.i(TAG, "MHC.nextPage(): Current page is : " + mCurrentPage);
		Log.i(TAG, "MHC.nextPage(): Distance to move is : " + distance);
		// Matches the scroller's start x, so the first computed delta is zero.
		mLastFlingX = 0;
		// Start scrolling
		scroller = new Scroller(getContext());
		// The scroll target is negative. computeScroll turns this into positive deltas, and
		// trackMotionScroll negates them, so the children move left.
		scroller.startScroll(0, 0, -distance, 0, mAutoScrollingDuration);
		// Applies the first step now. Each trackMotionScroll calls invalidate, and the next draw
		// calls computeScroll again until the scroller finishes.
		computeScroll();
	}

	public void previousPage() {
		if (mCurrentPage > 0) {
			startAlphaAnimation(false, false);
		} 
	}

	private void goToPreviousPage() {
		int distance;
		mCurrentPage--;
		int numRemainingItems = mFirstPosition;

		// If it equals the number of extra items
		if (numRemainingItems == mExtraItems)
			distance = mExtraItems * (mChildWidth + mSpacing);
		// If it's not the last page
		else
			distance = mItemsPerPage * mChildWidth + (mItemsPerPage + 1) * mSpacing;

		Log.i(TAG, "MHC.previousPage(): Current page is : " + mCurrentPage);
		Log.i(TAG, "MHC.previousPage(): Distance to move is : " + distance);
		mLastFlingX = 0;
		// Start scrolling
		scroller = new Scroller(getContext());
		scroller.startScroll(0, 0, distance, 0, mAutoScrollingDuration);
		computeScroll();
	}

	private void fillListLeft() {
		View prevIterationView;
		int itemSpacing = mSpacing;
		int mLeft = mPaddingLeft;
		int curRightEdge;
		int curPosition;
		int numItems = getNumberOfItems();
		int numChildren = getChildCount();

		// If there were children before, start from first child
		prevIterationView = getChildAt(0);
		curPosition = mFirstPosition - numChildren;
		Log.i(TAG, "fillListLeft() : Beginning mFirstPosition = " + mFirstPosition);
		Log.i(TAG, "fillListLeft() : Beginning mSelectedPosition = " + mSelectedPosition);
		Log.i(TAG, "fillListLeft() : Beginning curPosition = " + curPosition);

		// If this is not the first selection
		if (prevIterationView != null) {
			curPosition = mFirstPosition + mExtraItems - 1;
			curRightEdge = prevIterationView.getLeft() - itemSpacing;
		} else {
			curPosition = mFirstPosition + mItemsPerPage - 1;
			// Start from the right
			curRightEdge = getWidth() - mPaddingRight - itemSpacing;
		}

		int count = 0;
		// Fill orderly while we don't fill the screen
		while (curRightEdge > mLeft 
				&& getChildCount() < mItemsPerPage
				&& curPosition >= 0) {
			prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curRightEdge, false);
			Log.i(TAG, "fillListLeft() : mFirstPosition = " + mFirstPosition);
			Log.i(TAG, "fillListLeft() : mSelectedPosition = " + mSelectedPosition);
			Log.i(TAG, "fillListLeft() : curPosition = " + curPosition);
			
			curRightEdge = prevIterationView.getLeft() - itemSpacing;
			// Wraps around when in carousel mode
			if (curPosition < 0 && mShouldCarrousel) {
				// increase by the number of items
				curPosition = curPosition + numItems;
			} else {
				curPosition--;
				count++;
			}
		}
		Log.i(TAG, "fillListLeft() : End mFirstPosition = " + mFirstPosition);
		Log.i(TAG, "fillListLeft() : End mSelectedPosition = " + mSelectedPosition);
		Log.i(TAG, "fillListLeft() : End curPosition = " + curPosition);
	}

	private void fillListRight() {
		View prevIterationView;
		int itemSpacing = mSpacing;
		int mRight = getWidth() - mPaddingRight;
		int curLeftEdge;
		int curPosition;

		int numChildren = getChildCount();
		int numItems = getNumberOfItems();
		// Determines how many items to keep in the MobiHorizontalCarousel instance
		int itemsInPage;
		if (numItems < mItemsPerPage)
			itemsInPage = numItems;
		else
			itemsInPage = mItemsPerPage;

		// If there were children before, start from last child
		prevIterationView = getChildAt(numChildren - 1);
		curPosition = mFirstPosition;
		Log.i(TAG, "fillListRight() : Beginning mFirstPosition = " + mFirstPosition);
		Log.i(TAG, "fillListRight() : Beginning mSelectedPosition = " + mSelectedPosition);
		Log.i(TAG, "fillListRight() : Beginning curPosition = " + curPosition);

		// If this is not the first selection
		if (prevIterationView != null) {
			curPosition = mFirstPosition + mExtraItems + numChildren;
			curLeftEdge = prevIterationView.getRight() + itemSpacing;
		} else {
			// Set as start
			curPosition = mFirstPosition + itemsInPage;
			// Start from the left
			curLeftEdge = mPaddingLeft + itemSpacing;
		}

		int count = 0;
		// The child-count limit keeps at most one page of children attached.
		while (curLeftEdge < mRight 
				&& getChildCount() < mItemsPerPage
				&& curPosition < numItems) {
			prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curLeftEdge, true);
			Log.i(TAG, "fillListRight() : mFirstPosition = " + mFirstPosition);
			Log.i(TAG, "fillListRight() : mSelectedPosition = " + mSelectedPosition);
			Log.i(TAG, "fillListRight() : curPosition = " + curPosition);

			curLeftEdge = prevIterationView.getRight() + itemSpacing;
			// Wraps around to the first item when in carousel mode
			if (curPosition == numItems - 1 && mShouldCarrousel) {
				curPosition =  0;
			} else {
				curPosition++;
				count++;
			}
			// Keeps mFirstPosition trailing the next position by one page. Example: starting from
			// -3 with 3 per page, after adding positions 0, 1 and 2 it reaches 0.
			mFirstPosition = curPosition - itemsInPage;
		}
			
		Log.i(TAG, "fillListRight() : End mFirstPosition = " + mFirstPosition);
		Log.i(TAG, "fillListRight() : End mSelectedPosition = " + mSelectedPosition);
		Log.i(TAG, "fillListRight() : End curPosition = " + curPosition);
	}
	
	private void calculatePagingDetails() {
		// Creates one view to get the width of it
		View v = mAdapter.getView(0, null, this);
		LayoutParams params = v.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		addViewInLayout(v, 0, params, true);
		// Measure
		v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		mChildWidth = v.getMeasuredWidth();

		int listWidth = getWidth();
		// Requires a measured child width of at least 1 pixel and no wider than the list;
		// otherwise mItemsPerPage is zero and the modulo and division below divide by zero.
		// Example: width 1000, child 300 gives 3 items per page, 100 px left over, spacing 100 / 4
		// = 25.
		mItemsPerPage = listWidth / mChildWidth;
		int extraWidth = listWidth % mChildWidth;

		int spacing = extraWidth / (mItemsPerPage + 1);
		int totalItems = mAdapter.getCount();

		removeAllViewsInLayout();

		mNumPages = (totalItems % mItemsPerPage == 0 ? totalItems / mItemsPerPage : totalItems / mItemsPerPage + 1);
		mSpacing = spacing;
		// The last page holds the remainder. Example: 7 items, 3 per page gives 3 pages and 7 - 2
		// * 3 = 1 extra item. The styled spacing attribute in mSpacing is replaced by the computed
		// spacing.
		mExtraItems = totalItems - (mNumPages - 1) * mItemsPerPage;
		// A negative start lets fillListRight begin at position 0. Example: -3 + 3 items in page =
		// 0. For a single page, -mExtraItems plus itemsInPage is also 0.
		if (mNumPages == 1) {
			mFirstPosition = -mExtraItems;
		} else
			mFirstPosition = -mItemsPerPage;

		Log.i(TAG, "List width : " + getWidth());
		Log.i(TAG, "Child width : " + mChildWidth);
		Log.i(TAG, "Items per page : " + mItemsPerPage);
		Log.i(TAG, "Number of Pages : " + mNumPages);
		Log.i(TAG, "Spacing : " + mSpacing);
	}
	
	/*
	 * Adds the view to the layout, measures it and positions it.
	 *
	 * @param view - The view to add
	 * @param viewPos - Offset of the view from the selected one
	 * @param x - Used to offset the new view from a previous one
	 * @param fromLeft - Are we are adding views from a left to right manner. This is usually true when we are populating from left
	 */
	private void setUpChild(View view, int viewPos, int x, boolean fromLeft) {
		// Obtains view
		LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		// Adds it at the end when filling from the left, at the start otherwise
		addViewInLayout(view, fromLeft ? -1 : 0, params, true);

		// Measure
		view.measure( MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		int width = view.getMeasuredWidth();

		// Vertical offset based on the gravity
		int childTop = calculateTop(view, true);

		// Layout it to the correct location on the screen
		int childBottom = childTop + view.getMeasuredHeight();
		int startX;
		if (fromLeft)
			startX = x;
		else
			startX = x - width;
		int childRight = fromLeft ? startX + width : startX;

		view.layout(startX, childTop, startX + width, childBottom);
	}

	/*
	 * Obtains the view for the position from the adapter and adds it to the layout.
	 */
	private View makeAndAddView(int position, int offset, int x, boolean fromLeft) {
		// returns the asked view
		View convertView = mAdapter.getView(position, null, this);
		// Sets it
		setUpChild(convertView, offset, x, fromLeft);
		return convertView;
	}
	
	/* Get the horizontal center of the list view in pixels */
	private int getCenterOfList() {
		// Example: width 1000 with 20 px padding on each side gives 480 + 20 = 500.
		return (getWidth() - mPaddingLeft - mPaddingRight) / 2 + mPaddingLeft;
	}

	/* Get horizontal center of a View object in pixels */
	private int getCenterOfView(View view) {
		return view.getLeft() + (view.getWidth() / 2);
	}

	/* Get the width of all the items of the Adapter in pixels */
	private int getChildsWidth() {
		int itemWidth = 0;
		int items = getNumberOfItems();
		View child = mAdapter.getView(0, null, this);		
		
		if (child != null) {
			child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			// Assumes every item is as wide as item 0. Example: 7 items of 300 px with 25 spacing
			// gives 2275.
			itemWidth = (child.getMeasuredWidth() + mSpacing) * items;
		}
		return itemWidth;
	}
	
	/* Returns how far the items exceed the visible width, or 0 if they fit */
	private int checkScrolling()
	{
		int contentWidth = (getWidth() - (mPaddingRight + mPaddingLeft));
		int test = getChildsWidth() - contentWidth;
		if(test <= 0)
			test = 0;
		
		return test;
	}
	
	private void detachOffScreenChildren(boolean toLeft) {
		// Count of views to remove
		int numChildren = getChildCount();
		int start = 0;
		int count = 0;
		int numItems = getNumberOfItems();

		if (toLeft) {
			Log.i(TAG, "detachOffScreenChildren() : detach from left");
			// Loop through views to remove
			int listLeft = mPaddingLeft + mSpacing;
			for (int i = 0; i < numChildren; i++) {
				// Gets right location of child
				View child = getChildAt(i);
				int childRight = child.getRight();
				// Stops at the first view still within bounds
				if (childRight > listLeft)
					break;
				else
				{
					count++;
				}
			}
		} else {
			Log.i(TAG, "detachOffScreenChildren() : detach from right");
			// Loop through views to remove
			int listRight = getWidth() - mPaddingRight - mSpacing;

			for (int i = numChildren - 1; i >= 0; i--) {
				// Gets left location of child
				View child = getChildAt(i);
				int childLeft = child.getLeft();
				// Stops at the first view still within bounds
				if (childLeft < listRight)
					break;
				else 
				{
					start = i;
					// Removed views form a run at the end of the child list. start ends at the
					// lowest index removed, and mFirstPosition drops by one for each.
					count++;
					//Indicates view is being removed from the right hand side
					mFirstPosition--;
				}
			}
		}
		Log.i(TAG, "detachOffScreenChildren() : removing " + count);
		// Removes ViewObject from the list
		removeViewsInLayout(start, count);
	}
	
	/* Starts scrolling the children by the given distance */
	private void scrollIntoSlots(int scrollDiff) {
		// A new scroll starts only when none is running and the distance is nonzero.
		if ((scroller == null) && (scrollDiff != 0) )
		{			
			int startX;
			if (scrollDiff < 0)
				startX = Integer.MAX_VALUE;
			else
				startX = 0;

			// If the maxX value has not been calculated yet
			if (mMaxX == Integer.MAX_VALUE)
				mMaxX = getChildsWidth() + mPaddingLeft - getWidth();

			mLastFlingX = startX;

			if (scrollDiff > mMaxX)
				scrollDiff -= getWidth();

			scroller = new Scroller(getContext());
			scroller.startScroll(startX, 0, scrollDiff, 0, mAutoScrollingDuration);

			computeScroll();
		}
	}

	/* This method implements autoscrolling */
	private void autoScrolling(int mSelectedPosition) {
		// This acts only when the selection equals the AUTOSCROLLING marker (-10). Any other
		// negative selection does nothing.
		if (mSelectedPosition == AUTOSCROLLING)
		{
			// Number of children in list view
			int numItems = getChildCount();
			if (numItems > 1)
			{
				// Child right of the middle
				View selectedView = this.getChildAt(((numItems - 1) / 2) + 1);
				// Get distance to the center of the list
				int diff = getCenterOfList() - getCenterOfView(selectedView);
				// Start scrolling
				this.scrollIntoSlots(diff);
			}
		}

	}
	
	private void updateSelectedItemMetadata() {
		// Reference old selected ChildView
		View oldSelectedChild = selectedChild;
		
		int s = getChildCount() - 1;
		int newPos;
		// The index is counted back from the last child. An out-of-range result makes getChildAt
		// return null, which the check below handles.
		if (mFirstPosition - mSelectedPosition < 0)
			newPos = s - (mFirstPosition + getNumberOfItems() - mSelectedPosition);
		else
			newPos = s - (mFirstPosition - mSelectedPosition);
		View child = getChildAt(newPos);
		selectedChild = child;

		if (child != null) {
			child.setSelected(true);
			child.setFocusableInTouchMode(true);
			child.requestFocus();
		}
		
		if (oldSelectedChild != null && oldSelectedChild != child) {
			oldSelectedChild.setSelected(false);
			// Old child is no longer focusable in touch mode
			oldSelectedChild.setFocusableInTouchMode(false);
		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retvalue = mGesture.onTouchEvent(event);
		int action = event.getAction();

		// Pressed state is cleared on up or cancel, whatever the detector returned.
		if (action == MotionEvent.ACTION_UP) {
			dispatchUnpress();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			dispatchUnpress();
		}

		return retvalue;
	}

	@Override
	public void computeScroll() {
		if (scroller != null) {
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			// This is the distance moved since the previous frame, not since the scroll began.
			int delta = mLastFlingX - x;

			trackMotionScroll(delta);

			// The scroller is dropped when it finishes or when mShouldStopFling is set. Later
			// computeScroll calls do nothing until a new one is created.
			if (more && !mShouldStopFling) {
				mLastFlingX = x;
			} else {

				if (scroller != null) {
					scroller.forceFinished(true);
					scroller = null;
				}
			}

		}
	}

	/* Remove pressed state from children */
	private void dispatchUnpress() {
		// Loop through each children
		for (int i = getChildCount() - 1; i >= 0; i--) {
			// Remove the pressed state
			getChildAt(i).setPressed(false);
		}
		// Remove the pressed state
		setPressed(false);
	}
	
	protected void layout(int position, boolean animate) {
		throw new AbstractMethodError();
	}

	@Override
	public Object getProperty(int key) {
		Object val = null;
		return val;
	}

	@Override
	public void setDelegate(UiCustomViewDelegate aDelegate) {
		customViewDelegate = aDelegate;
	}

	@Override
	public boolean setProperty(int key, Object value) {
		boolean ret = false;
		return ret;
	}
	
	private UiCustomViewDelegate customViewDelegate;

	public void startAlphaAnimation (boolean fadeIn, boolean gotoNext)
	{
		set = new AnimationSet(true);

		AlphaAnimation animation1 = null;
		if (fadeIn)
			animation1 = new AlphaAnimation(0.0f, 1.0f);
		else
			animation1 = new AlphaAnimation(1.0f, 0.0f);
		animation1.setDuration(600);

		// Without fill-after, the view returns to full opacity as soon as the fade ends, just as
		// the page scroll starts.
		set.setFillAfter(false);
		set.addAnimation(animation1);
		startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// Moves to the next or previous page
				if(gotoNext) {
					goToNextPage();
				}
				else {
					goToPreviousPage();
				}
				// Cleared so that only a running fade holds an animation set.
				set = null;
			}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationStart(Animation animation) {}

		});
	}
}
