package lanlabex.exodus.app;

import android.content.Context;

final class AppInfo {
	private AppInfo() {
	}

	/**
	 * @return the string resource of the app's label, the id getAppName reads
	 */
	static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
