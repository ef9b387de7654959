package com.Brivarix.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes one or both sides from the drawable's intrinsic aspect ratio. The available
 * space can be capped by fractions of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	/*
	 * When set, the view's other dimension is derived from the drawable's
	 * intrinsic aspect ratio within the available space.
	 */
	private final boolean matchDrawableWidth;
	private final boolean matchDrawableHeight;
	
	/*
	 * Fractions of the ratio parent's width and height that cap the space
	 * available to the drawable.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioParentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		/*
		 * mode bits can be 0 (to neither set width nor height), 1 (for width only),
		 * 2 (for height only), or 3 (to set both).
		 */
		matchDrawableWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1);
		matchDrawableHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2);
		
		// NO_ID means no ratio parent, and onMeasure then skips the ancestor search.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int MeasureSpecMode_W = MeasureSpec.getMode(widthMeasureSpec);
		final int MeasureSpecMode_H = MeasureSpec.getMode(heightMeasureSpec);
		
		final int paddingLR = getPaddingLeft() + getPaddingRight();
		final int paddingTB = getPaddingTop() + getPaddingBottom();
		
		// Space inside the padding. It can only shrink below this, never grow.
		double maxPossibleWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLR;
		double maxPossibleHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTB;
		
		// The ancestor search runs only when a parent id is set and at least one ratio differs
		// from 1.0.
		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			ViewParent ancestor = getParent();
			double parentWidth = -1.0;
			double parentHeight = -1.0;
			
			// Walk backwards up the View tree and find ratioParentId's View.
			while (ancestor instanceof View) {
				final View parent = (View) ancestor;
				if (parent.getId() == ratioParentId) {
					
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null){
						
						// An explicit layout size wins over the measured size. Example: width
						// 1000, widthRatio 0.5, paddingLR 20 gives 480.
						parentWidth = (params.width > 0) ? params.width : parent.getMeasuredWidth();
						parentWidth = parentWidth * widthRatio - paddingLR;
						
						parentHeight = (params.height > 0) ? params.height : parent.getMeasuredHeight();
						parentHeight = parentHeight * heightRatio - paddingTB;
						
						// Non-positive results, such as a wrap_content parent not yet measured,
						// leave the limit unchanged.
						if (parentWidth > 0) {
							if (maxPossibleWidth > parentWidth)
								maxPossibleWidth = parentWidth;
						}
						if (parentHeight > 0) {
							if (maxPossibleHeight > parentHeight)
								maxPossibleHeight = parentHeight;
						}
					}
					// The first ancestor with a matching id ends the search. If none matches, the
					// spec sizes stay the limit.
					break;
				}
				ancestor = parent.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			int widthToUse = widthMeasureSpec;
			int heightToUse = heightMeasureSpec;
			
			if (matchDrawableWidth && matchDrawableHeight) {
				
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: a 400x300 space and a 200x100 drawable give scales 2 and 3. The
					// smaller one, 2, yields 400x200 plus padding.
					// A side measured UNSPECIFIED, as in a scroll view or list, sets no limit, so the
					// other side's scale is used for it.
					final double scaleWidth = (MeasureSpecMode_W == MeasureSpec.UNSPECIFIED)
							? maxPossibleHeight / intrinsicHeight : maxPossibleWidth / intrinsicWidth;
					final double scaleHeight = (MeasureSpecMode_H == MeasureSpec.UNSPECIFIED)
							? scaleWidth : maxPossibleHeight / intrinsicHeight;
					final double scaleSetting = Math.min(Math.abs(scaleWidth), Math.abs(scaleHeight));
					
					// Adding 0.5 before truncating rounds to the nearest pixel. Both sides become
					// EXACTLY.
					widthToUse = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scaleSetting + 0.5) + paddingLR,
							MeasureSpec.EXACTLY);
					heightToUse = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scaleSetting + 0.5) + paddingTB,
							MeasureSpec.EXACTLY);
				}
				else {
					// Drawables with no intrinsic size report -1, so normal ImageView measuring is
					// used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (matchDrawableWidth) {
				
				double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if (intrinsicWidth > 0) {
					final double intrinsicHeight = drawable.getIntrinsicHeight();
					// Width keeps the incoming spec. Example: 400 wide and a 200x100 drawable
					// gives a height of 200 plus paddingTB.
					heightToUse = (int) (maxPossibleWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingTB;
					heightToUse = MeasureSpec.makeMeasureSpec(heightToUse, MeasureSpec.EXACTLY);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (matchDrawableHeight) {
				
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0) {
					final double intrinsicWidth = drawable.getIntrinsicWidth();
					// Height keeps the incoming spec. Example: 300 high and a 200x100 drawable
					// gives a width of 600 plus paddingLR.
					widthToUse = (int) (maxPossibleHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingLR;
					widthToUse = MeasureSpec.makeMeasureSpec(widthToUse, MeasureSpec.EXACTLY);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			super.onMeasure(widthToUse, heightToUse);
			return;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
