/*
 * A vertical layout whose chosen content child can be animated between a fixed collapsed height
 * and its full measured height. The constructor reads the collapsed height and the content child's
 * id from XML attributes, onFinishInflate finds that child, and every measure pass records the
 * child's full height. expand and collapse then animate the child's layout height between the two
 * values. The panel starts out marked as expanded.
 */
package com.calvetec.fieldnotesv3.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.calvetec.fieldnotesv3.R;

public class ExpandablePanel extends LinearLayout {
    private final static int ANIMATION_DURATION_MS = 350;
    /**
     * Flipped when an animation starts, not when it ends, so a repeated call to the same method
     * during its animation is ignored.
     */
    private boolean mExpanded = true;
    private int mCollapsedHeight = 0;
    /**
     * Full natural height of the content from the last measure pass; it is the target for expand
     * and setExpandedState(true).
     */
    private int mContentHeight = 0;
    private View mContent;
    private final int mContentId;

    // Hide or show content
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            lp.height = (int) (mStartHeight + (mDeltaHeight * interpolatedTime));
            mContent.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public ExpandablePanel(Context context, AttributeSet attr) {
        super(context, attr);

        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.ExpandablePanel, 0, 0);
        // index 1: collapsed height
        mCollapsedHeight = (int) a.getDimension(1, 0.0f);

        // index 2: id of the content child
        int contentId = a.getResourceId(2, 0);
        // Without a content id there is no child to resize, so construction fails at once.
        if (contentId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        }
        mContentId = contentId;

        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    /**
     * Specifies the collapsed height, which will remain on the screen even when the content is hidden.
     *
     * @param height The collapsed height in pixels.
     */
    public void setCollapsedHeight(int height) {
        mCollapsedHeight = height;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The child can only be looked up once inflation has added it, so this happens here and
        // not in the constructor.
        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with an UNSPECIFIED height gives the child's natural height rather than its
        // current animated or collapsed height, because the child's own layout params do not limit
        // a direct measure call.
        mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        mContentHeight = mContent.getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void expand() {
        // Animates from the collapsed height up to the last measured full height.
        if (!mExpanded) {
            Animation a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
            a.setDuration(ANIMATION_DURATION_MS);
            mContent.startAnimation(a);
            mExpanded = !mExpanded;
        }
    }

    public void collapse() {
        if (mExpanded) {
            Animation a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
            a.setDuration(ANIMATION_DURATION_MS);
            mContent.startAnimation(a);
            mExpanded = !mExpanded;
        }
    }

    /**
     * Until the next measure pass records a new height, expand or setExpandedState(true) would use
     * a height of 0.
     */
    public void clearOldHeight() {
        mContentHeight = 0;
    }

    /**
     * Sets the height at once without animation; the expanded height is the content's full height
     * from the last measure pass.
     */
    public void setExpandedState(boolean expanded) {
        this.mExpanded = expanded;
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        if (expanded)
            lp.height = mContentHeight;
        else
            lp.height = mCollapsedHeight;
        mContent.setLayoutParams(lp);
    }

    public boolean isExpanded() {
        return mExpanded;
    }
}
