/*
 * Horizontal tile carousel built on AbsSpinner that creates one child view per adapter item and
 * lays every tile out with the same width: the view width minus padding and twice the spacing. It
 * moves the tiles together on drags, flings, timer-driven moves and data rebuilds. Layout,
 * gestures and programmatic moves all pass through trackMotionScroll, which offsets the children,
 * removes those pushed past the padded edges and refills the other side with fillListLeft or
 * fillListRight. mFirstPosition holds the adapter position of the rightmost tile and wraps around
 * the item count in carousel mode. setAdapter must be called with a non-null adapter before
 * gestures arrive, because the gesture handlers read its count.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.symerex.client.nfl2010.R;
import com.symerex.client.ui.UiCustomView;

public class MobiGalleryCarousel extends AbsSpinner implements UiCustomView {
	
	static final String TAG = "MobiGalleryCarousel";
	private MobiGalleryCarouselListener mListener;
	private PageIndicator mIndicator;
	private MobiGalleryCarouselTimer mTimer;
	private int viewHeight;
	private int availableWidth;
	/**
	 * Set by data changes and by reset; makes the next onLayout discard every child and rebuild
	 * from mSelectedPosition.
	 */
	private boolean dataChanged = false;
	private int mSelectedPosition;
	/**
	 * Adapter position of the rightmost child, not the leftmost: fillListRight sets it for each
	 * tile it appends, and detachOffScreenChildren steps it back, wrapping to count-1, for each
	 * tile removed at the right.
	 */
	private int mFirstPosition;
	/**
	 * Upper bound for an autoscroll distance; MAX_VALUE means it is not yet computed (see
	 * scrollIntoSlots).
	 */
	private int mMaxX;	
	private int mSpacing;
	private boolean mShouldCarrousel = true;
	private boolean mAutoScrolling = true;
	private int mAutoScrollingDuration;
	/**
	 * Padding is cached once in the constructor, so later padding changes do not reach the layout
	 * math.
	 */
	private int mPaddingBottom;
	private int mPaddingTop;
	private int mPaddingLeft;
	private int mPaddingRight;
	/**
	 * Scroller x from the previous computeScroll step; the difference to the current x is the step
	 * passed to trackMotionScroll.
	 */
	private int mLastFlingX;
	/**
	 * Set by either fill method when it starts with no children; while it is true, computeScroll
	 * discards the scroller after one step.
	 */
	private boolean mShouldStopFling;
	private GestureDetector mGesture;
	private View selectedChild;
	/**
	 * Direction of the last trackMotionScroll; onTouchEvent uses it to choose which tile to snap
	 * to on release.
	 */
	private boolean movedLeft;
	protected Scroller scroller;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * The only status value autoScrolling reacts to; any other selection status leaves it idle.
	 */
	private static final int AUTOSCROLLING = -10;

	private int mGravity = Gravity.CENTER_VERTICAL;
	private AdapterView.OnItemSelectedListener mOnItemSelected;
	protected SpinnerAdapter mAdapter;
	private DataSetObserver mDataObserver = new DataSetObserver() {
		public void onChanged() {
			// Marks the tiles for a full rebuild; layout is requested only while visible, so a
			// hidden carousel rebuilds on its next layout.
			dataChanged = true;
			invalidate();
			if (getVisibility() == VISIBLE) {
				requestLayout();
			}
			// Cancels and restarts the rotation timer, which runs only when there is more than one
			// item.
			startTilesRotation();
		}

		public void onInvalidated() {
			// Invalidated data clears all tiles and the selection through reset.
			reset();
		}
	};
	private int prevMotionEvent = -1;
	private boolean flinging = false;
	/**
	 * False between ACTION_DOWN and ACTION_UP or CANCEL; moveNext then scrolls by distance to the
	 * center instead of by a full tile pitch.
	 */
	private boolean autoScrolling = true;
	
	public interface MobiGalleryCarouselListener {
		/**
		 * Receives the rightmost tile's adapter position before and after a move.
		 */
		void onItemChanged(int lastPos, int next);
	}
	
	public void setMobiGalleryCarouselListener(MobiGalleryCarouselListener listener) {
		mListener = listener;
	}
	
	public interface carousalInterface {
		void visibityChanged(int visibility);
	}
	carousalInterface mVisibilityListener;
	

	public MobiGalleryCarousel(Context context) {
		this(context, null);
	}

	public MobiGalleryCarousel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	private UiCustomViewDelegate customViewDelegate;
	
	public MobiGalleryCarousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only attributes present in the set are visited, so fields keep their initializers
		// (spacing 0, carousel and autoscroll on, duration 0) unless overridden; the case labels
		// are indexes into the styleable array.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MobiGalleryCarousel, defStyle, 0);
		final int N = a.getIndexCount();
		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				mSpacing=a.getDimensionPixelSize(attr, 20);
				break;
				
			case 1:
				mShouldCarrousel = a.getBoolean(attr, false);
				break;

			case 2:
				mAutoScrolling = a.getBoolean(attr, false);
				break;
				
			case 3:
				mAutoScrollingDuration = a.getInt(attr, 500);
				break;
			}
		}
		a.recycle();
		mPaddingBottom = getPaddingBottom();
		mPaddingTop = getPaddingTop();
		mPaddingLeft = getPaddingLeft();
		mPaddingRight = getPaddingRight();
		initView();
	}
	
	private void initView(){
		// Starts again at adapter position 0, marks mMaxX as uncomputed and creates a new gesture
		// detector; this runs on every data rebuild.
		mFirstPosition=0;
		mMaxX=java.lang.Integer.MAX_VALUE;
		mGesture = new GestureDetector(getContext(),mOnGesture);
		// getHeight() is 0 before the first layout; calculateTop and onSizeChanged fill this in
		// later.
		viewHeight = getHeight(); 
	}
	
	
	private void reset() {
		initView();
		invalidate();
		removeAllViewsInLayout();
		// Both the AbsSpinner selection and the local copy become -1, so the next layout starts at
		// position 0 and skips selection highlighting.
		setSelection(-1);
		mSelectedPosition=-1;
		dataChanged = true;
		// initView has just set mFirstPosition to 0, so listeners see onItemChanged(0, 0).
		if(mListener!=null)mListener.onItemChanged(mFirstPosition, mFirstPosition);
		startTilesRotation();
	}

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

	/**
	 * The new adapter is registered directly, so it must be non-null; the selection listener is
	 * told position 0 with no view before reset clears the tiles.
	 */
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);

		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);

		if (mOnItemSelected != null)
			mOnItemSelected.onItemSelected(this, null, 0, 0);

		reset();
	}
	
	
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
			mSelectedPosition=position;
	}

	private int getNumberOfItems() {
		return mAdapter.getCount();
	}

	private int calculateTop(View child, boolean duringLayout) {
		int childTop = 0;
		if(viewHeight <= 0)
			viewHeight = getHeight();
		
		int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

		switch (mGravity) {
		case Gravity.TOP:
			childTop = mPaddingTop;
			break;
		case Gravity.CENTER_VERTICAL:
			// Example: height 200, padding 10 and 10, child 80 tall leaves 100 spare px, so top is
			// 10 + 50 = 60.
			int availableSpace = viewHeight - mPaddingTop - mPaddingBottom - childHeight;
			childTop = mPaddingTop + (availableSpace / 2);
			break;
		case Gravity.BOTTOM:
			childTop = viewHeight - mPaddingBottom - childHeight;
			break;
		}
		return childTop;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewHeight = h;
		availableWidth = getAvailableWidth();
	}
	
	/**
	 * availableWidth = viewWidth - right padding - left padding - (spacing between items x 2)
	 * @return a view width that can be used for the tiles
	 */
	private int getAvailableWidth(){
		// Example: width 480, padding 10 + 10 and spacing 20 give 480 - 60 = 420 px per tile.
		return getWidth() - (mPaddingLeft + mPaddingRight + mSpacing*2);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		super.onLayout(changed, l, t, r, b);
		if (mAdapter == null) {
			return;
		}
		// Children are dropped before the empty check, so an adapter that has become empty ends up
		// with no tiles.
		if(dataChanged){
			initView();
			removeAllViewsInLayout();
		}
		
		if (getNumberOfItems() == 0) {
			return;
		}

		availableWidth = getAvailableWidth();
		
		if (dataChanged) {
			detachAllViewsFromParent();
			// The rebuild starts from the selected item when there is one; a selection of 0 or -1
			// both start at position 0.
			mFirstPosition=(mSelectedPosition > 0) ? mSelectedPosition : 0;
			if(mShouldCarrousel){
				// In carousel mode the start tile is laid at x 0 and then shifted so its center
				// sits on the list center, e.g. width 480, padding 10 + 10, tile 420: offset 240 -
				// 210 = 30.
				View sel = makeAndAddView(mFirstPosition, 0, 0, true); //select the first item
				int selectedOffset = getCenterOfList() - getCenterOfView(sel);
				sel.offsetLeftAndRight(selectedOffset);
			}else{
				// Without carousel mode, a zero overflow (all tiles fit) forces the start back to
				// position 0.
				int widthChilds = checkScrolling();
				if(widthChilds==0)
					mFirstPosition=0;
			}
			
			// The right fill runs first so mFirstPosition ends on the rightmost tile, which
			// fillListLeft needs to derive the position left of the leftmost child.
			fillListRight();
			fillListLeft();
			dataChanged = false;
		}
		// With no selection, autoScrolling acts only when the status equals AUTOSCROLLING.
		if (mSelectedPosition >= 0) {
			updateSelectedItemMetadata();
		}else{
			if(mAutoScrolling){
				int selectedStatus = mSelectedPosition;
				autoScrolling(selectedStatus);
			}
		}
	}
	
	/**
	 * This method scrolls so that the leftmost view of the carrousel goes to the center of the view.
	 * Useful to highlight the previous tile of the gallery.
	 * @return true if there was a tile to move to
	 */
	boolean movePrevious() {
	
		boolean moved = false;

		int previousPage = mFirstPosition;

		// Needs at least two children: child 0 is the tile left of the current one, and the scroll
		// amount is the gap between its center and the list center.
		View child= getChildAt(1);
		if (child != null) {
			
			int centerOfList = getCenterOfList();
			int centerIfChild;
			View nextChild = getChildAt(0);
			if(nextChild != null){
				centerIfChild = getCenterOfView(nextChild);
				// With zero duration, the first computeScroll jumps straight to the final x, so
				// the tiles shift right by scroll_amount at once and trackMotionScroll refills
				// from the left.
				int scroll_amount = centerOfList - centerIfChild; 
					scroller = new Scroller(getContext());
					mLastFlingX = 0;
					scroller.startScroll(0, 0, scroll_amount, 0, 0);
				computeScroll();
			}

			// mFirstPosition is read after the scroll, so the listener gets the rightmost position
			// before and after the move; the delegate receives it one-based.
			if (mListener != null) 
				mListener.onItemChanged(previousPage, mFirstPosition);
			if (customViewDelegate != null)
				customViewDelegate.onChange(mFirstPosition+1);
			moved = true;
		}
		return moved;
	}

	/**
	 * 
	 * This method makes the current center view of the carrousel go to the left view to highlight it.
	 * Useful to highlight the next tile on the list of the gallery.(also support for auto scroll)
	 * @return true if there was a tile to move
	 */
	boolean moveNext() {
		boolean moved = false;
		int previousPage = mFirstPosition;
		View child = getChildAt(0);
		if (child != null) {
			int centerOfList = getCenterOfList();
			View nextChild = getChildAt(1);
			if(nextChild != null){	
				int centerIfChild = getCenterOfView(child);
				int centerOfChild = getCenterOfView(nextChild);
				// While no finger is down it moves by one tile pitch, e.g. 420 + 20 = 440 px;
				// during a touch it moves child 1's center onto the list center.
				int scroll_amount = autoScrolling?(child.getWidth() + mSpacing):(centerOfChild-centerOfList);
				scroller = new Scroller(getContext());
				mLastFlingX = 0;
				// A negative scroll makes computeScroll's delta positive, which trackMotionScroll
				// turns into a left shift followed by a right fill.
				scroller.startScroll(0, 0, -scroll_amount, 0, 0);
				computeScroll();
			}else{
				// A single child is shifted out by its own width.
				int scroll_amount = child.getWidth();
				scroller = new Scroller(getContext());
				mLastFlingX = 0;
				scroller.startScroll(0, 0, -scroll_amount, 0, 0);
				computeScroll();
			}

			if (mListener != null) 
				mListener.onItemChanged(previousPage, mFirstPosition);
			
			if (customViewDelegate != null)
				customViewDelegate.onChange(mFirstPosition+1);
			
			moved = true;
		} 
		return moved;
	}
	
	private void offsetChildrenLeftAndRight(int offset) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).offsetLeftAndRight(offset);
		}
	}
	/**
	 * The tilescroller basically based on the deltaX it caluclates what next items are visible
	 * and which are not.
	 * 
	 * @param deltaX
	 */
	void trackMotionScroll(int deltaX) {
		if (getChildCount() == 0)
			return;
		boolean toLeft = deltaX > 0;
		int limitedDeltaX = deltaX;
		if (limitedDeltaX != deltaX) {
			if (scroller != null) {
				scroller.forceFinished(true);
				scroller = null;
				deltaX = limitedDeltaX;
			}
		} else {
			deltaX = -limitedDeltaX;
		}
		// Children move by the negated delta, e.g. deltaX 30 moves each tile 30 px left; tiles on
		// the leading side are then removed before the trailing side is refilled.
		offsetChildrenLeftAndRight(deltaX);
		detachOffScreenChildren(toLeft);
		if (toLeft) {
			movedLeft = true;
			fillListRight();
		} else {
			movedLeft = false;
			fillListLeft();
		}
		// The selection highlight is recomputed because child indexes shift as tiles are removed
		// and added.
		if (mSelectedPosition >= 0) {
			updateSelectedItemMetadata();
		}
		invalidate();
	}

	/**
	 * This method fills the gallery from the left, based on the start of the first visible tile
	 * it creates the previous visible tiles.
	 */
	private void fillListLeft() {
		int itemSpacing = mSpacing;
		int mLeft = mPaddingLeft;
		int numItems = getNumberOfItems();
		int numChildren = getChildCount();
		// mFirstPosition is the rightmost tile's position, so stepping back by the child count
		// gives the position just left of the leftmost tile, e.g. 5 items, mFirstPosition 1, 3
		// children: -2, wrapped to 3 in carousel mode.
		int curPosition = mFirstPosition - numChildren;
		
		View prevIterationView = getChildAt(0);
		int curRightEdge;
		
		if(prevIterationView != null){
			if((curPosition < 0)&&mShouldCarrousel)
					curPosition = curPosition+numItems;
			curRightEdge = prevIterationView.getLeft() - itemSpacing; //The tile left edge is the right itemspacing pixels from the gap with next item
		}else{
			// With no children it starts at position 0 against the right padding edge.
			curPosition = 0;
			curRightEdge = getWidth() - mPaddingRight;
			mShouldStopFling = true;
		}
		
		// Stops when the next right edge reaches the left padding, when every item already has a
		// tile, or, without carousel mode, when the position drops below 0.
		while (curRightEdge > mLeft && getChildCount() < numItems && curPosition >= 0) {
			// Inserted at child index 0, with curRightEdge as its right edge.
			prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curRightEdge, false);
			curRightEdge = prevIterationView.getLeft() - itemSpacing;
				if(--curPosition < 0 && mShouldCarrousel){
					curPosition=curPosition+numItems;
				}
		}

	}
	
	/**
	 * This method fills the gallery from the right, based on the end of the last visible tile
	 * it creates the next visible tiles.
	 */
	private void fillListRight() {
		int itemSpacing = mSpacing;
		int mRight = getWidth()- mPaddingRight;
		int numChildren = getChildCount();
		int numItems = getNumberOfItems();
		int curPosition;
		View prevIterationView = getChildAt(numChildren-1);
		int curLeftEdge;
		if(prevIterationView != null){
			 // Next position after the rightmost tile, wrapping from the last item to 0 in
			 // carousel mode, e.g. 3 items and mFirstPosition 2 give 0.
			 curPosition=mFirstPosition;
			  if((curPosition == numItems-1) && mShouldCarrousel){
				  curPosition=0;
			  }else{
				  curPosition++;
			  }
			  curLeftEdge = prevIterationView.getRight() + itemSpacing;
		}else{
			curPosition = mFirstPosition;
			// With no children it starts at mFirstPosition, one spacing in from the left padding.
			curLeftEdge = mPaddingLeft + itemSpacing;
			mShouldStopFling = true;
		}

		// Keeping the child count below the item count limits each item to at most one tile;
		// without carousel mode, positions past the end stop the loop.
		while (curLeftEdge < mRight && (getChildCount() < numItems) && (curPosition < numItems) ) {
			
			prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curLeftEdge, true);
			// Tracks the position just appended, which keeps mFirstPosition on the rightmost tile.
			mFirstPosition = curPosition;
			curLeftEdge = prevIterationView.getRight() + itemSpacing; //next location is the left's tile right edge plus the space in pixels for the gap.
			
			if((curPosition == numItems-1) && mShouldCarrousel){
					curPosition=0;
			}else{
				curPosition++;
			}

		}

	}

	private void setUpChild(View child, int viewPos, int x, boolean fromLeft) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// fromLeft appends at the end and treats x as the left edge; otherwise the child is
		// inserted at index 0 and x is its right edge.
		addViewInLayout(child, fromLeft ? -1 : 0, params, true);
		// Measured against the carousel's own size, but the layout below gives every tile
		// availableWidth and takes only the height from the measure.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		int childWidth = child.getMeasuredWidth();

		int childTop = calculateTop(child, true); //calculates top based on its height	and on the center of the view
		int childBottom = childTop + child.getMeasuredHeight();

		int childLeft;

		if (fromLeft) {
			childLeft = x;
			@SuppressWarnings("unused")
			int childRight = childLeft + childWidth;
		} else 
			childLeft = x - availableWidth;

		child.layout(childLeft, childTop, childLeft + availableWidth, childBottom);

	}

	/**
	 * Creates the view for the given adapter position and lays it out at x.
	 */
	private View makeAndAddView(int position, int offset, int x, boolean fromLeft) {
		// A null convertView means no recycled view is offered to the adapter for this placement.
		View child = mAdapter.getView(position, null, this);
		setUpChild(child, offset, x, fromLeft);

		return child;
	}

	private int getCenterOfList() {
		return (getWidth() - mPaddingLeft - mPaddingRight) / 2 + mPaddingLeft;
	}

	private int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * Method that calculates the whole width of the tiles
	 * @return
	 */
	private int getChildsWidth() {
		// Estimates the whole strip from item 0 alone, treating every tile as its measured width
		// plus spacing, e.g. 5 items of 200 px with spacing 20 give 1100.
		int total = 0;
		int numItems = getNumberOfItems();
		View child=mAdapter.getView(0, null , this);
		if (child != null) {
			child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			int width = child.getMeasuredWidth() + mSpacing;
			total = numItems * width;
		}
		return total;
	}

	/**
	 * Method that calculates if the full width of items is less or not than the screen width, if this is
	 * the case usually scrolling is disabled.
	 * @return
	 */
	private int checkScrolling(){
		// Returns how far the estimated strip exceeds the padded width, clamped to 0, e.g. 1100
		// against 460 gives 640.
		int screenWidth = getWidth()-(mPaddingRight+mPaddingLeft);
		int widthChilds = getChildsWidth();
		int difference = widthChilds-screenWidth;
		if(difference <= 0){
			difference = 0;
		}
		return difference;
	}
	
	private void detachOffScreenChildren(boolean toLeft) {
		int numChildren = getChildCount();
		int firstPosition = mFirstPosition;
		int numItems = getNumberOfItems();
		int start = 0;
		int count = 0;

		// A leftward scroll removes leading children whose right edge is left of the left padding;
		// mFirstPosition stays because the rightmost tile is unchanged.
		if (toLeft) {
            final int listLeft = mPaddingLeft;
            for (int i = 0; i < numChildren; i++) {
                final View child = getChildAt(i);
                if (child.getRight() >= listLeft) {
                    break;
                } else {
                    count++;
                }
            }
		} else {
            final int listRight = getWidth() - mPaddingRight; 
            // Scanning from the end, each trailing child starting at or beyond the right padding
            // edge is removed and start ends at the lowest such index; mFirstPosition steps back
            // once per removed tile, wrapping to the last item.
            for (int i = numChildren - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if (child.getLeft() < listRight) {
                    break;
                } else {
                    start = i;
                    count++;
                    firstPosition--;
                    if (firstPosition < 0) 
                    	firstPosition = numItems - 1;
                }
            }
		}
        removeViewsInLayout(start, count);
        mFirstPosition = firstPosition;
	}
	
	private void scrollIntoSlots(int auto) {
		int scrollAmount = auto;
        // Runs only when no scroller is active and there is a distance to move.
        if (scroller == null && scrollAmount != 0) {
            // Negative amounts start at Integer.MAX_VALUE and positive ones at 0; only the
            // difference between steps reaches trackMotionScroll.
            final int initialX = (scrollAmount < 0) ? java.lang.Integer.MAX_VALUE : 0;
            if(mMaxX == java.lang.Integer.MAX_VALUE)//When pass the last will be back position 0 again.
            	mMaxX = getChildsWidth()+mPaddingLeft-getWidth();

            mLastFlingX = initialX;
            // A scroll larger than mMaxX is reduced by one view width.
            if(scrollAmount>mMaxX)
            	scrollAmount = scrollAmount-getWidth();
            
            scroller = new Scroller(getContext());
            // Animated over the configured duration; computeScroll keeps applying steps while the
            // scroller reports more.
            scroller.startScroll(initialX, 0, scrollAmount, 0,mAutoScrollingDuration);
            computeScroll();
        }
	}

	/**
	 * 
	 * This method controls the autoscrolling, to make the View in the center of the gallery selected.
	 * 
	 * @param selectedStatus
	 */
	private void autoScrolling(int selectedStatus) {
		if(selectedStatus == AUTOSCROLLING) {  
			int numChildren = getChildCount();
			// Index of the child just right of the middle: 2 children give 1, 3 give 2, 4 give 2.
			int centerView = (numChildren-1)/2+1;
			if(numChildren>1) {
				View child = getChildAt(centerView);
				int selectedOffset = getCenterOfList() - getCenterOfView(child);
				scrollIntoSlots(selectedOffset);	
			}
		}
	}

	/**
	 * Retrieve the view currently selected for display in the gallery.
	 * Basically finds the center view of the gallery and ads it as selected view
	 */
	private void updateSelectedItemMetadata() {

		View oldSelectedChild = selectedChild;
		int numChildren = getChildCount()-1;
		int cur;
		// Counts back from the last child, which holds mFirstPosition; a selection ahead of
		// mFirstPosition has wrapped, so the item count is added, e.g. 4 children, mFirstPosition
		// 1, selection 8 of 10 items: 3 - 3 = 0.
		if((mFirstPosition-mSelectedPosition)<0){
			cur=numChildren-(mFirstPosition+getNumberOfItems()-mSelectedPosition);
		}else{
			cur=(numChildren)-(mFirstPosition-mSelectedPosition);
		}

		// An index outside the children yields null, and then only the old selection is cleared.
		View child = getChildAt(cur);
		selectedChild = child;

		if (child != null) {
			child.setSelected(true);
			child.setFocusableInTouchMode(true);
			child.requestFocus();
		}

		if (oldSelectedChild != null && oldSelectedChild != child) { 
			oldSelectedChild.setSelected(false);
			oldSelectedChild.setFocusableInTouchMode(false);
		}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector runs first so that onFling can set flinging before ACTION_UP is checked
		// below.
		boolean retvalue = mGesture.onTouchEvent(e);

		int action = e.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			autoScrolling = false;
		}else if (action == MotionEvent.ACTION_UP) {
			autoScrolling = true;
			dispatchUnpress();
			// A drag that ended without a fling snaps the nearest tile to the center, on the side
			// opposite to movedLeft.
			if (prevMotionEvent == MotionEvent.ACTION_MOVE && !flinging) {
				int previousPage = mFirstPosition;
				int scrollAmount = computeScrollForCenterAlign(movedLeft ? false	: true);
				if (scrollAmount != 0)
					trackMotionScroll(scrollAmount);
				if (mListener != null)
					mListener.onItemChanged(previousPage, mFirstPosition);
				if (customViewDelegate != null)
					customViewDelegate.onChange(mFirstPosition + 1);
			}
			flinging = false;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			autoScrolling = true;
			dispatchUnpress();
		}

		prevMotionEvent = action;
		return retvalue;
	}

	private int computeScrollForCenterAlign(boolean scrolledToRight) {
		// Indexes derived from getFirstVisiblePosition are used directly as child indexes. The
		// result is the chosen child's center minus the list center, which trackMotionScroll
		// negates, e.g. 300 vs 240 gives 60 and moves the tiles 60 px left.
		int indexFirstVisible = getFirstVisiblePosition();
		int indexLastVisible = indexFirstVisible + (getChildCount() - 1);
		int leftEdge = mPaddingLeft + mSpacing;
		int rightEdge = getWidth() - mPaddingRight	- mSpacing;
		int scrollAmount = 0;
		if (scrolledToRight) {
			View childFirstVisible = getChildAt(indexFirstVisible);
			if (childFirstVisible != null) {
				int rightMostOfFirstVisible = childFirstVisible.getRight();
				// When scrolling right the first child is centered, unless its right edge is
				// already at or left of the middle; then the second child is centered.
				if (rightMostOfFirstVisible <= getWidth() / 2) {
					View childSecondVisible = getChildAt(indexFirstVisible + 1);
					if (childSecondVisible != null)
						scrollAmount = -(getCenterOfList() - getCenterOfView(childSecondVisible));
				} else
					scrollAmount = -(getCenterOfList() - getCenterOfView(childFirstVisible));
			}
		} else {
			View childLastVisible = getChildAt(indexLastVisible);
			if (childLastVisible != null) {
				int leftMostOfLastVisible = childLastVisible.getLeft();
				// When scrolling left the last child is centered if its left edge is at or left of
				// the middle, otherwise the one before it.
				if (leftMostOfLastVisible <= getWidth() / 2)
					scrollAmount = -(getCenterOfList() - getCenterOfView(childLastVisible));
					else {
						View childSecondLastVisible = getChildAt(indexLastVisible	- 1);
						if (childSecondLastVisible != null)
							scrollAmount = -(getCenterOfList() - getCenterOfView(childSecondLastVisible));
					}
			}
		}
		return scrollAmount;
	}
	
	


	/**
	 * Advances the active scroller and applies its movement to the tiles.
	 */
	@Override
	public void computeScroll() {
		if(scroller!=null){
	        boolean more = scroller.computeScrollOffset();
	        int x = scroller.getCurrX();
	        // Delta is previous x minus current x, so a scroller moving toward lower x yields
	        // positive deltas and a left shift.
	        int delta = mLastFlingX - x;
	        trackMotionScroll(delta);
	        // The scroller is dropped when it reports no further movement or mShouldStopFling is
	        // set, so later computeScroll calls do nothing.
	        if (more && !mShouldStopFling) {
	                 mLastFlingX = x;
	        } else {
	        	if(scroller!=null){
	        		scroller.forceFinished(true);
	                scroller = null;
	        	}
	        }
		}

	}

	/**
	 * Unpress all children and self upon touch up/cancel events
	 */
	private void dispatchUnpress() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		private int mDownTouchPosition;
		private View mDownTouchView;

		public boolean onDown(MotionEvent e) {
			// A touch stops any running animated scroll where it is.
			if(scroller != null && !scroller.isFinished()){
				scroller.forceFinished(true);
			}

			// The returned position is used as a child index to mark the touched tile as pressed.
			mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
			if (mDownTouchPosition >= 0) {
				int position = mDownTouchPosition;
				mDownTouchView = getChildAt(position);
				mDownTouchView.setPressed(true);
			}
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handled = false;
			// A fling needs more than one item and a horizontal speed above 200 px/s; it moves a
			// single tile regardless of the velocity.
			if (mAdapter.getCount() > 1 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				flinging = true;
				// A finger moving right (larger x at e2) shows the previous tile.
				if (isScrollingLeft(e1, e2)) {
					movePrevious();
				} else {
					moveNext();
				}
				handled = true;
			}
			return handled;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			boolean handled = true;
			// Drags with fewer than two items are not consumed; otherwise distanceX, positive when
			// the finger moves left, is passed straight through.
			if (mAdapter.getCount() <= 1) {
				handled = false;
			} else {
				trackMotionScroll((int) distanceX);
			}
			return handled;

		}
		
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int motionPosition = pointToPosition((int) e.getX(), (int) e.getY());

			if (motionPosition >= 0) {
				View child = getChildAt(motionPosition);

				dispatchUnpress();
				if (mOnItemSelected != null) {
					// Reports the tapped child with position and id both 0.
					mOnItemSelected.onItemSelected(MobiGalleryCarousel.this, child, 0, 0);
				}
			}
			return true;
		}

	};

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}
	
	/**
	 * Cancels and discards the timer; startTilesRotation creates a new one.
	 */
	public void stopTilesRotation() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	
	public void startTilesRotation() {
		// Rotation runs only with more than one item; an existing timer is cancelled and started
		// again for this carousel.
		if (mAdapter != null && mAdapter.getCount() > 1) {
			if (mTimer == null) {
				mTimer = new MobiGalleryCarouselTimer();
			} else {
				mTimer.cancel();
			}
			mTimer.startTimer(this);
		}
	}

	public void onUserInteraction() {
		if (mTimer != null)
			mTimer.onUserInteraction();
	}

	public void setPageIndicator(PageIndicator indicator) {
		mIndicator = indicator;
	}
	
	/**
	 * No property ids are handled: getProperty returns null and setProperty returns false.
	 */
	public Object getProperty(int id) {
		return null;
	}

	public void setDelegate(UiCustomViewDelegate delegate) {
		customViewDelegate = delegate;
	}

	public boolean setProperty(int id, Object value) {
		return false;
	}

	protected void layout(int offset, boolean animate) {
		// Any call throws AbstractMethodError.
		throw new AbstractMethodError();
	}
	
	public void setVisibitilityListener(carousalInterface visibilityListener) {
		mVisibilityListener=visibilityListener;
	}
	
	@Override
	public void setVisibility(int visibility) {
		// The listener is notified after the view's own visibility has changed.
		super.setVisibility(visibility);
		if(mVisibilityListener != null) {
			mVisibilityListener.visibityChanged(visibility);
		}
	}
	
}
