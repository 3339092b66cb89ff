/*
 * Checks how AspectRatioImageView sizes a 100x50 drawable under the bounds it finds on an
 * ancestor. The first test gives it an ancestor whose id matches parentViewId. The second test
 * uses an id that no ancestor carries, so only the measure spec limits the view.
 */
package lanlabex.exodus.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void fitsDrawableIntoRatioOfAncestor() {
		// The ratios scale the width and height of the ancestor found by parentViewId.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, "3")
				.addAttribute(R.attr.parentViewId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.25")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(100);
		image.setIntrinsicHeight(50);
		view.setImageDrawable(image);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// This id matches parentViewId, which makes this FrameLayout the ancestor whose size the
		// ratios scale.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Exact 400x300 specs fix the ancestor's size before the child is measured.
		parent.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// The ancestor caps the space at 400*0.5 x 300*0.25 = 200x75; the 2:1 image fits it at 150x75.
		assertEquals(150, view.getMeasuredWidth());
		// 75 is the full capped height, and the width follows at twice that.
		assertEquals(75, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdThatNoAncestorCarriesCapsNothing() {
		// A real activity gives the view a window root, so the ancestor search has somewhere to
		// stop.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No heightRatio is set here, and the search for @id/recycler finds no match.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDimension, "3")
				.addAttribute(R.attr.parentViewId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(100);
		image.setIntrinsicHeight(50);
		view.setImageDrawable(image);
		// The view becomes the activity's content, so its only ancestors are the window's own
		// views.
		activity.setContentView(view);
		// The search passes the window's root, whose parent is no view, and ends without a cap.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		// Without a cap, the full 400 width is used and the height is 400/2 = 200, keeping the
		// drawable's 2:1 shape; a 0.5 width cap would have given 200x100.
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
