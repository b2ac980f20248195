// Stand-in for the Umeng analytics SDK (not served by any registry): the analytics service is
// not used here, so these calls do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}
}
