package com.symerex.client.nfl2010.customcontrols;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.symerex.client.nfl2010.R;

/**
 * A row (or column) of circles, one per item of a MobiGalleryCarousel, with the current item's
 * circle filled. The gallery reports item changes through onItemChanged.
 */
public class CirclePageIndicator extends View implements PageIndicator, MobiGalleryCarousel.MobiGalleryCarouselListener {
    /**
     * circleOrientation values, as LinearLayout's.
     */
    private static final int HORIZONTAL = 0;

    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private int mOrientation;
    private boolean mCentered;

    private MobiGalleryCarousel mGallery;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values missing from the layout and the style come from the default_circle_indicator_*
        // resources.
        final Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, R.style.Widget_CirclePageIndicator);

        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, res.getBoolean(R.bool.default_circle_indicator_centered));
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_circleOrientation, res.getInteger(R.integer.default_circle_indicator_orientation));
        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, res.getColor(R.color.default_circle_indicator_fill_color)));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, res.getDimension(R.dimen.default_circle_indicator_radius));

        a.recycle();
    }

    public void setGallery(MobiGalleryCarousel gallery) {
        mGallery = gallery;
        requestLayout();
        invalidate();
    }

    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    /**
     * next is the gallery's new current item. The gallery also calls this after its data changed,
     * so the size is measured again for the new item count.
     */
    public void onItemChanged(int lastPos, int next) {
        mCurrentPage = next;
        requestLayout();
        invalidate();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mCurrentPage = position;
        invalidate();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    private int getCount() {
        SpinnerAdapter adapter = (mGallery != null) ? mGallery.getAdapter() : null;
        return (adapter != null) ? adapter.getCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int count = getCount();
        if (count == 0) {
            return;
        }

        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;
        if (mOrientation == HORIZONTAL) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        // Circles are 2 radii wide with 1 radius between them, (3 * count - 1) radii in all.
        final float step = mRadius * 3;
        final float shortOffset = shortPaddingBefore + mRadius;
        float longOffset = longPaddingBefore + mRadius;
        if (mCentered) {
            longOffset += (longSize - longPaddingBefore - longPaddingAfter - (3 * count - 1) * mRadius) / 2;
        }

        for (int i = 0; i < count; i++) {
            drawCircle(canvas, longOffset + i * step, shortOffset, mPaintPageFill);
            if (mPaintStroke.getStrokeWidth() > 0) {
                drawCircle(canvas, longOffset + i * step, shortOffset, mPaintStroke);
            }
        }
        if (mCurrentPage >= 0 && mCurrentPage < count) {
            drawCircle(canvas, longOffset + mCurrentPage * step, shortOffset, mPaintFill);
        }
    }

    private void drawCircle(Canvas canvas, float longPos, float shortPos, Paint paint) {
        if (mOrientation == HORIZONTAL) {
            canvas.drawCircle(longPos, shortPos, mRadius, paint);
        } else {
            canvas.drawCircle(shortPos, longPos, mRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        final int longSize;
        final int shortSize;
        if (mOrientation == HORIZONTAL) {
            longSize = getPaddingLeft() + getPaddingRight() + (count > 0 ? (int) ((3 * count - 1) * mRadius) + 1 : 0);
            shortSize = getPaddingTop() + getPaddingBottom() + (int) (2 * mRadius) + 1;
            setMeasuredDimension(resolveSize(longSize, widthMeasureSpec), resolveSize(shortSize, heightMeasureSpec));
        } else {
            longSize = getPaddingTop() + getPaddingBottom() + (count > 0 ? (int) ((3 * count - 1) * mRadius) + 1 : 0);
            shortSize = getPaddingLeft() + getPaddingRight() + (int) (2 * mRadius) + 1;
            setMeasuredDimension(resolveSize(shortSize, widthMeasureSpec), resolveSize(longSize, heightMeasureSpec));
        }
    }
}
