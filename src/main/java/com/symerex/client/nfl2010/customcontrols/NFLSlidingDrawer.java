package com.symerex.client.nfl2010.customcontrols;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.symerex.client.nfl2010.R;
import com.symerex.client.ui.UiCustomView;

/**
 * A drawer made of two children, a handle and the content that follows it. Dragging the handle
 * moves both; letting go settles the drawer open or closed, whichever is nearer, and a tap on the
 * handle toggles it. The delegate hears onChange("open") and onChange("close").
 *
 * Positions are those of the handle's leading edge (top, or left when horizontal): topOffset when
 * open, and the drawer's size less the handle's size less collapsedOffset plus bottomOffset when
 * closed. collapsedOffset is how much of the content still shows below the closed handle.
 */
public class NFLSlidingDrawer extends ViewGroup {
    /**
     * Values of the orientation attribute.
     */
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    private static final int ANIMATION_DURATION = 300; // in milliseconds

    private final int mHandleId;
    private final int mContentId;
    private View mHandle;
    private View mContent;

    private final boolean mVertical;
    private final int mBottomOffset;
    private int mTopOffset;
    private final int mCollapsedOffset;
    private final boolean mAllowSingleTap;
    private final boolean mAnimateOnClick;
    private final int mTouchSlop;

    private boolean mExpanded;
    /** Current position of the handle's leading edge. */
    private int mPos;
    private boolean mTracking;
    private int mDownPos;
    /** Distance from the handle's leading edge to the finger. */
    private int mTouchDelta;
    private ValueAnimator mAnimator;
    private UiCustomView.UiCustomViewDelegate mDelegate;

    public NFLSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NFLSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NFLSlidingDrawer, defStyle, 0);

        mVertical = a.getInt(R.styleable.NFLSlidingDrawer_orientation, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
        mBottomOffset = (int) a.getDimension(R.styleable.NFLSlidingDrawer_bottomOffset, 0);
        mTopOffset = (int) a.getDimension(R.styleable.NFLSlidingDrawer_topOffset, 0);
        mCollapsedOffset = (int) a.getDimension(R.styleable.NFLSlidingDrawer_collapsedOffset, 0);
        mAllowSingleTap = a.getBoolean(R.styleable.NFLSlidingDrawer_allowSingleTap, true);
        mAnimateOnClick = a.getBoolean(R.styleable.NFLSlidingDrawer_animateOnClick, true);
        mHandleId = a.getResourceId(R.styleable.NFLSlidingDrawer_handle, 0);
        mContentId = a.getResourceId(R.styleable.NFLSlidingDrawer_content, 0);

        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(UiCustomView.UiCustomViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Moves the open position; a negative offset lets the open drawer reach above its own top.
     */
    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        if (mHandle == null || mContent == null) {
            throw new IllegalArgumentException("NFLSlidingDrawer needs children with the ids of its handle and content attributes");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
        // The content fills the space after the handle of the open drawer.
        if (mVertical) {
            final int contentHeight = Math.max(0, height - mHandle.getMeasuredHeight() - mTopOffset);
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        } else {
            final int contentWidth = Math.max(0, width - mHandle.getMeasuredWidth() - mTopOffset);
            mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // While a drag or a settle runs, the drawer stays where it is.
        if (!mTracking && mAnimator == null) {
            mPos = mExpanded ? openPosition() : closedPosition();
        }
        final int handleWidth = mHandle.getMeasuredWidth();
        final int handleHeight = mHandle.getMeasuredHeight();
        if (mVertical) {
            final int handleLeft = (r - l - handleWidth) / 2;
            mHandle.layout(handleLeft, mPos, handleLeft + handleWidth, mPos + handleHeight);
            mContent.layout(0, mPos + handleHeight, mContent.getMeasuredWidth(), mPos + handleHeight + mContent.getMeasuredHeight());
        } else {
            final int handleTop = (b - t - handleHeight) / 2;
            mHandle.layout(mPos, handleTop, mPos + handleWidth, handleTop + handleHeight);
            mContent.layout(mPos + handleWidth, 0, mPos + handleWidth + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
        }
    }

    private int openPosition() {
        return mTopOffset;
    }

    private int closedPosition() {
        if (mVertical) {
            return getHeight() - mHandle.getMeasuredHeight() - mCollapsedOffset + mBottomOffset;
        }
        return getWidth() - mHandle.getMeasuredWidth() - mCollapsedOffset + mBottomOffset;
    }

    /**
     * Only a touch that starts on the handle is taken; others go to the children or pass through.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final Rect frame = new Rect();
            mHandle.getHitRect(frame);
            if (frame.contains((int) event.getX(), (int) event.getY())) {
                if (mAnimator != null) {
                    final ValueAnimator animator = mAnimator;
                    mAnimator = null;
                    animator.cancel();
                }
                mTracking = true;
                mDownPos = position(event);
                mTouchDelta = mDownPos - mPos;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTracking) {
            return false;
        }
        final int pos = position(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            final int open = openPosition();
            final int closed = closedPosition();
            moveTo(Math.max(Math.min(open, closed), Math.min(Math.max(open, closed), pos - mTouchDelta)));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            if (Math.abs(pos - mDownPos) < mTouchSlop) {
                if (mAllowSingleTap && event.getAction() == MotionEvent.ACTION_UP) {
                    if (mAnimateOnClick) {
                        animateTo(!mExpanded);
                    } else {
                        setExpanded(!mExpanded);
                    }
                } else {
                    animateTo(mExpanded);
                }
            } else {
                animateTo(Math.abs(mPos - openPosition()) < Math.abs(closedPosition() - mPos));
            }
            break;
        }
        return true;
    }

    private int position(MotionEvent event) {
        return (int) (mVertical ? event.getY() : event.getX());
    }

    private void moveTo(int pos) {
        final int delta = pos - mPos;
        if (mVertical) {
            mHandle.offsetTopAndBottom(delta);
            mContent.offsetTopAndBottom(delta);
        } else {
            mHandle.offsetLeftAndRight(delta);
            mContent.offsetLeftAndRight(delta);
        }
        mPos = pos;
        invalidate();
    }

    private void animateTo(final boolean expand) {
        final ValueAnimator animator = ValueAnimator.ofInt(mPos, expand ? openPosition() : closedPosition());
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mAnimator == animation) {
                    moveTo((Integer) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A drag that cancelled this settle has already cleared mAnimator.
                if (mAnimator == animation) {
                    mAnimator = null;
                    setExpanded(expand);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /**
     * Puts the drawer at its open or closed position and tells the delegate when that changes.
     */
    private void setExpanded(boolean expanded) {
        final boolean changed = expanded != mExpanded;
        mExpanded = expanded;
        moveTo(expanded ? openPosition() : closedPosition());
        if (changed && mDelegate != null) {
            mDelegate.onChange(expanded ? "open" : "close");
        }
    }
}
