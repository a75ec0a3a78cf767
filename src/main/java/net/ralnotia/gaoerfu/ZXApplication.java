/*
 * Keeps a static reference to the running Application, set in onCreate, so getInstance returns
 * null before that.
 */
package net.ralnotia.gaoerfu;

import android.app.Application;

public class ZXApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;

	}

	private static ZXApplication mApplication = null;

	public static ZXApplication getInstance() {
		return mApplication;
	}
}
