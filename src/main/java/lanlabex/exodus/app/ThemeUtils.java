package lanlabex.exodus.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the music controls, read from the activity theme and the theme named by its
 * toolbar_theme attribute.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * @return the resource the attribute points to, 0 when the theme sets none
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	static int getSecondaryTextColor(Context context, int color) {
		return getSecondaryColor(resolveColor(context, R.attr.colorPrimary), color);
	}

	/**
	 * @return the toolbar's background under the given theme
	 */
	static int getBackgroundColor(Context context, int themeId) {
		return resolveColor(createThemedContext(context, themeId), R.attr.colorPrimary);
	}

	/**
	 * @return white on a dark background, black on a light one
	 */
	static int getContrastColor(int background) {
		int luma = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
		return luma < 128 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * @return the colour halfway between the two, a dimmed form of color on that background
	 */
	static int getSecondaryColor(int background, int color) {
		return Color.rgb((Color.red(background) + Color.red(color)) / 2, (Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}
}
