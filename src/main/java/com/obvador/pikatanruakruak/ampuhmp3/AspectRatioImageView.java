/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor reads an adjust bit
 * mask, an optional ancestor id and two ratios from XML attributes. onMeasure takes the offered
 * size minus padding and may cap it by a ratio of that ancestor's size. It then scales the
 * drawable's intrinsic size to fit and passes exact specs to ImageView.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
		extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray array = context.obtainStyledAttributes(attrs, AttrResources.styleable.AspectRatioImageView, defStyleAttr, 0);
		// Bit 1 of adjust sets adjustWidth and bit 2 sets adjustHeight; 3 sets both, and 0 leaves
		// measuring to ImageView.
		this.adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// No reference view by default; ratios default to 1.0.
		this.referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		array.recycle();
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int extraPaddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
		int extraPaddingVertical = this.getPaddingTop() + this.getPaddingBottom();
		double w = MeasureSpec.getSize(widthMeasureSpec) - extraPaddingHorizontal;
		double h = MeasureSpec.getSize(heightMeasureSpec) - extraPaddingVertical;

		// if reference is given, and referenced view is found --> get its size and use it as limiter
		if (referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Walks up from the parent to the first ancestor with referenceViewId, only when a
			// ratio differs from 1.0; a match without layout params ends the search unchanged.
			View v = (View) this.getParent();
			while (v != null) {
				if (v.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout size wins over the measured one, since MATCH_PARENT
						// and WRAP_CONTENT are negative; e.g. a 400 px ancestor, widthRatio 0.5
						// and 40 px padding give newW 160.
						double newW = (lp.width > 0) ? lp.width * this.widthRatio - extraPaddingHorizontal : v.getMeasuredWidth() * this.widthRatio - extraPaddingHorizontal;
						double newH = (lp.height > 0) ? lp.height * this.heightRatio - extraPaddingVertical : v.getMeasuredHeight() * this.heightRatio - extraPaddingVertical;
						// The reference only shrinks: newW replaces w only when it is positive and
						// smaller.
						w = (newW > 0 && w > newW) ? newW : w;
						h = (newH > 0 && h > newH) ? newH : h;
					}
					break;
				}
				v = (View) v.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			// Try adjusting both the width and height as needed
			if (this.adjustWidth && this.adjustHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				if (dWidth > 0 && dHeight > 0) {
					// The smaller scale makes the drawable fit both limits; e.g. a 200x100
					// drawable in 300x300 gives ratio 1.5, so 300x150.
					double ratio = Math.min(Math.abs(w / dWidth), Math.abs(h / dHeight));
					w = dWidth * ratio + 0.5;
					h = dHeight * ratio + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + extraPaddingHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) h + extraPaddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// if only the width needed adjusting
				if (this.adjustWidth) {
					double dWidth = drawable.getIntrinsicWidth();
					double dHeight = drawable.getIntrinsicHeight();
					if (dWidth > 0) {
						// Height follows width at the drawable's aspect; e.g. width 300 with a
						// 200x100 drawable gives 150.5, cast to 150.
						h = w * dHeight / dWidth + 0.5;
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h + extraPaddingVertical, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					// if only the height needed adjusting
					if (this.adjustHeight) {
						double dWidth = drawable.getIntrinsicWidth();
						double dHeight = drawable.getIntrinsicHeight();
						if (dHeight > 0) {
							// Mirror case: height 150 with a 200x100 drawable gives width 300.
							w = dWidth * h / dHeight + 0.5;
							super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + extraPaddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
						} else {
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;
}
