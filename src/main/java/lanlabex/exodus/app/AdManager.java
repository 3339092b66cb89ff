package lanlabex.exodus.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had: it shows no ad, and the ad container stays
 * empty.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void refresh() {
	}
}
