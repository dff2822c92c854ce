/*
 * Test Application that registers the zipped module assets when it starts, so Robolectric tests
 * can open them through getAssets().
 */
package com.cylalix;

import android.app.Application;

import java.io.File;

/**
 * Test application: adds the module's assets, which the build zips into
 * target/robolectric-assets.apk, so that getAssets().open(..) finds them.
 */
public class AssetsApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// The relative path resolves against the test run's working directory.
		getAssets().addAssetPath(new File("target/robolectric-assets.apk").getAbsolutePath());
	}
}
