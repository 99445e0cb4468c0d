package com.Veltafen.Ismail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of ImageView to do on-the-fly automatic image scaling during onMeasure(int,int).  This class can (optional) adjust either/both the width & height of the ImageView to maintain the drawable's aspect ratio.
 *
 * The styled attributes are read in this order:
 * <ul>
 * <li>Integer adjustment bitmask: 1 keeps the width and adjusts the height, 2 keeps the height and adjusts the width, 3 adjusts both.</li>
 * <li>Resource id of the (optional) ancestor view whose size, scaled by the ratios, limits the available size.</li>
 * <li>Width ratio (float) used with the ancestor id, default = 1.0</li>
 * <li>Height ratio (float) used with the ancestor id, default = 1.0</li>
 * </ul>
 */
public class AspectRatioImageView extends ImageView {

    // =============================================================================================
    // Bit mask values

    /*
     * Keep the width and scale the height (maintaining aspect ratio).
     */
    private static final int ADJUST_WIDTH = 1;
    /*
     * Keep the height and scale the width (maintaining aspect ratio).
     */
    private static final int ADJUST_HEIGHT = 1 << 1;

    // =============================================================================================
    // Private members

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    // =============================================================================================
    // Constructor

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags come from the same bitmask: 3 sets both, and the default 0 sets neither,
        // which leaves normal ImageView measuring.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_WIDTH) == ADJUST_WIDTH);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_HEIGHT) == ADJUST_HEIGHT);
        // NO_ID means no ancestor; onMeasure checks for this value before searching.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    // =============================================================================================
    // Layout callbacks

    /**
     * Override of onMeasure(int, int) will internally scale the drawable for the specified view expansion mode(s).
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize =  MeasureSpec.getSize(heightMeasureSpec);
        final int hpadding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();

        double w;
        double h;

        // The content box is the spec size minus padding. The mode is ignored, so an UNSPECIFIED
        // spec of size 0 gives a zero or negative box.
        w = widthSize - hpadding;
        h = heightSize - vpadding;

        /*
         * If a custom parentId is set to use with a ratio to scale the max bounds, find & calculate the max and use it if smaller.
         */
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent viewParent = getParent();
            View parent = viewParent instanceof View ? (View) viewParent : null;

            // find our specified "parent" ViewGroup and exit
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams vparams = parent.getLayoutParams();
                    if (vparams != null) {
                        double mw;
                        double mh;

                        // A fixed layout size wins. MATCH_PARENT, WRAP_CONTENT or 0 fall back to
                        // the last measured size. Example: width 400, ratio 0.5, padding 20 gives
                        // mw = 180.
                        if (vparams.width > 0) {
                            mw = (vparams.width * widthRatio) - hpadding;
                        } else {
                            mw = (parent.getMeasuredWidth() * widthRatio) - hpadding;
                        }

                        if (vparams.height > 0) {
                            mh = (vparams.height * heightRatio) - vpadding;
                        } else {
                            mh = (parent.getMeasuredHeight() * heightRatio) - vpadding;
                        }

                        // Limits only ever shrink the box. A non-positive limit, such as from an
                        // unmeasured ancestor, is ignored.
                        if (mh > 0 && h > mh) {
                            h = mh;
                        }

                        if (mw > 0 && w > mw) {
                            w = mw;
                        }
                    }
                    // Stops at the first ancestor with a matching id, even if it has no layout
                    // params.
                    break;
                }
                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double dw = d.getIntrinsicWidth();
                final double dh =  d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measure.
                if (dw > 0 && dh > 0) {
                    // The smaller scale fits the whole image inside the box. Example: a 200x100
                    // image in a 300x300 box gives scale 1.5, so 300x150 plus padding. abs keeps a
                    // negative box from yielding a negative scale.
                    final double scale = Math.min(Math.abs(w / dw), Math.abs(h / dh));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int width = (int)(dw * scale + 0.5) + hpadding;
                    final int height = (int)(dh * scale + 0.5) + vpadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    // The width spec passes through unchanged. Example: w = 300 with a 200x100
                    // image gives height 150 plus vertical padding.
                    final int height = (int)(w * d.getIntrinsicHeight() / dw + 0.5) + vpadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // Mirror of the width case. Example: h = 150 with a 200x100 image gives width
                    // 300 plus horizontal padding.
                    final int width =  (int) (d.getIntrinsicWidth() * h / dh + 0.5) + hpadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // drawable is null
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
