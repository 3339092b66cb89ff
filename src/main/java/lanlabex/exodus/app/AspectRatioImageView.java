package lanlabex.exodus.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio inside the space the parent offers.
 * That space can be capped further by a scaled size of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	// ============================================================================================

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit flags: 0x01 fits width, 0x02 fits height, and 3 sets both. The default 0 sets
		// neither, so measuring falls back to plain ImageView.
		int fitDimension = typedArray.getInt(R.styleable.AspectRatioImageView_fitDimension, 0);
		fitWidth = ((fitDimension & 0x01) == 0x01);
		fitHeight = ((fitDimension & 0x02) == 0x02);
		// -1 means no ancestor cap; onMeasure tests for that exact value.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Every attribute is read before recycling, because the array must not be used afterwards.
		typedArray.recycle();
	}

	// ============================================================================================

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Adjust for padding
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Reduce available width by the padding
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor search only runs when an id is set and at least one ratio is not 1.
		if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Derive available width/height from parent, but reduce by padding, and
			// adjust by aspect ratio
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			// Walk upward until the id matches. If nothing matches, parent ends as null and no cap
			// is applied.
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
			if (parent != null) {
				// Factor in the aspect ratio providing width/height set explicitly
				ViewGroup.LayoutParams params = parent.getLayoutParams();
				if (params != null) {
					// Positive layout sizes are explicit pixels. MATCH_PARENT and WRAP_CONTENT are
					// negative, so the measured size is used instead. For example, an ancestor
					// width of 400 with ratio 0.5 and padding 20 gives 180.
					double recalculatedWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth;
					double recalculatedHeight;
					if (params.height > 0) {
						recalculatedHeight = params.height * heightRatio - paddingHeight;
					} else {
						recalculatedHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
					}
					// The cap only ever lowers the available size, never raises it.
					if ((recalculatedWidth > 0) && (availableWidth > recalculatedWidth)) {
						availableWidth = recalculatedWidth;
					}
					if ((recalculatedHeight > 0) && (availableHeight > recalculatedHeight)) {
						availableHeight = recalculatedHeight;
					}
				}
			}
		}

		// Then just re-use existing onMeasure within the available rect
		Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				// Get the raw dimensions of the drawable, and make the
				// largest width and height fit into the available space
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall through to default
				// measuring.
				if ((imageWidth > 0) && (imageHeight > 0)) {
					double ratioWidth = Math.abs(availableWidth / imageWidth);
					double ratioHeight = Math.abs(availableHeight / imageHeight);
					// Example: 300x200 available with a 600x300 image gives ratios 0.5 and 0.667.
					// The smaller, 0.5, yields 300x150. Padding is added back because the spec
					// covers the whole view.
					double ratio = Math.min(ratioWidth, ratioHeight);
					imageWidth = ratio * imageWidth;
					imageHeight = ratio * imageHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (imageHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				// Retain original height and grow/shrink based on ratio of
				// available
				// width to the ideal width, but being careful to check for
				// divide by zero
				double imageWidth = d.getIntrinsicWidth();
				if (imageWidth > 0) {
					// Example: 300 available width and a 100x50 image give a height of 150, plus
					// padding. The width spec passes through unchanged.
					super.onMeasure(widthMeasureSpec,
									MeasureSpec.makeMeasureSpec((int) (0.5 + ((availableWidth * d.getIntrinsicHeight()) / imageWidth)) + paddingHeight,
																MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				// Retain original width and grow/shrink based on ratio of
				// available
				// height to the ideal height, but being careful to check for
				// divide by
				// zero
				double imageHeight = d.getIntrinsicHeight();
				if (imageHeight > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + ((availableHeight * d.getIntrinsicWidth()) / imageHeight)) + paddingWidth,
																MeasureSpec.EXACTLY),
									heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Same as super
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Same as super
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
