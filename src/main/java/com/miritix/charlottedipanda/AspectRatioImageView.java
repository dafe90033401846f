package com.miritix.charlottedipanda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 *  An ImageView that keeps the aspect ratio of its drawable.
 *
 *  +---------------+------------------------------------------------------+
 *  |  scale flags  | description                                          |
 *  +---------------+------------------------------------------------------+
 *  |      1        |     Image limited to width of parent view            |
 *  |      2        |     Image limited to height of parent view           |
 *  |      3        |     Image limited to width and height of parent view |
 *  +---------------+------------------------------------------------------+
 *
 *  When two scaling parameters are set, images will be scaled to best fit parent view honoring aspect ratios.
 *
 *  Optionally, the id of an ancestor view can be passed in.
 *  When present together with width or height factors other than 1, the available size is limited
 *  to that fraction of the specified ancestor view.
 *
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from the bit with value 1 in the scale flags, so flag value 3 sets both fit fields.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ancestorId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Flags 1 and 3 turn on width fitting and flags 2 and 3 turn on height fitting. Flag 0
		// leaves the natural ImageView measuring.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_scaleFlags, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_scaleFlags, 0) & 2) == 2;
		// A value of -1 means no ancestor is given, which turns off the ancestor lookup below.
		ancestorId = a.getResourceId(R.styleable.AspectRatioImageView_scaleToAncestor, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_scaleWidthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_scaleHeightRatio, 1f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		// This is the content size available; padding is added back after scaling.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		// Determine ancestor max width and height if scaling is honored
		boolean isFixedRatio = widthRatio != 1 || heightRatio != 1;
		// The ancestor limit applies only with an id and a ratio other than 1. Example: an
		// ancestor 600 px wide with widthRatio 0.5 and padding 20 gives a limit of 280.
		if (ancestorId != -1 && isFixedRatio) {
			ViewParent parent = this.getParent();
			// The walk ends at the root, whose parent is null or, in a window, no view.
			while (parent instanceof View) {
				if (((View) parent).getId() == ancestorId) break;
				parent = ((View) parent).getParent();
			}
			if (parent instanceof View) {
				ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
				if (layoutParams != null) {
					// An explicit layout size wins. Otherwise the ancestor's last measured size is
					// used, which is 0 before its first measure pass.
					double parentMaxWidth = layoutParams.width > 0 ? layoutParams.width : ((View) parent).getMeasuredWidth();
					parentMaxWidth = (parentMaxWidth * widthRatio) - paddingW;
					double parentMaxHeight = layoutParams.height > 0 ? layoutParams.height : ((View) parent).getMeasuredHeight();
					parentMaxHeight = (parentMaxHeight * heightRatio) - paddingH;
					// These checks only ever shrink the limits. A non-positive result, such as
					// from an unmeasured ancestor, is ignored.
					if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) maxWidth = parentMaxWidth;
					if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) maxHeight = parentMaxHeight;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		if (fitWidth && fitHeight) {
			// Scale image to fit width and height
			double desiredWidth = drawable.getIntrinsicWidth();
			double desiredHeight = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1, so this case falls back to natural
			// measuring.
			if (desiredWidth > 0 && desiredHeight > 0) {
				// The smaller factor is used so both sides fit. Example: room 300x400 and a
				// 200x100 drawable give min(1.5, 4) = 1.5, so the result is 300x150 plus padding.
				// abs keeps the scale non-negative when padding exceeds the spec size.
				double scale = Math.min(Math.abs(maxWidth / desiredWidth), Math.abs(maxHeight / desiredHeight));
				// Adding 0.5 before truncating rounds to the nearest pixel.
				int resizedWidth = (int) ((desiredWidth * scale) + 0.5f) + paddingW;
				int resizedHeight = (int) ((desiredHeight * scale) + 0.5f) + paddingH;
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(resizedWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY));
			} else {
				// Default to natural (cannot get width and height of image)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else if (fitWidth) {
			// Scaled to fit width
			double desiredWidth = drawable.getIntrinsicWidth();
			if (desiredWidth > 0) {
				double desiredHeight = drawable.getIntrinsicHeight();
				// Height follows the image ratio. Example: room 300 wide and a 200x100 drawable
				// give 150 + paddingH. The width spec is passed on unchanged.
				int resizedHeight = (int) ((maxWidth * desiredHeight / desiredWidth) + 0.5f) + paddingH;
				
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resizedHeight, MeasureSpec.EXACTLY));
			} else {
				// Default to natural (cannot get width and height of image)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else if (fitHeight) {
			// Scaled to fit height
			double desiredHeight = drawable.getIntrinsicHeight();
			if (desiredHeight > 0) {
				double desiredWidth = drawable.getIntrinsicWidth();
				// Example: room 400 high and a 200x100 drawable give 800 + paddingW. The height
				// spec is passed on unchanged.
				int resizedWidth = (int) ((maxHeight * desiredWidth / desiredHeight) + 0.5f) + paddingW;
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(resizedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				// Default to natural (cannot get width and height of image)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			// Default to natural size (no scaling)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		return;
	}

}
