/*
 * Checks that the app's launcher entry opens the home screen, and that each nav bar button starts
 * a screen that the manifest resolves and that actually opens.
 */
package com.raltavia.predatorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavTest {

	@BeforeClass
	public static void server() throws Exception {
		Screens.startServer();
	}

	@Test
	public void launcherShowsNavBarWhoseButtonsOpenEachScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		// Naming the resolved class makes the intent explicit, so Screens.open can read the class
		// from its component.
		launch.setClassName(context, launcher.activityInfo.name);
		Activity home = Screens.open(launch);
		assertEquals(MapMarkerActivity.class, home.getClass());

		// Pairs by index, like navBar's arrays, but visits radar before news; only the pairing
		// matters.
		int[] buttons = { R.id.buttonHome, R.id.buttonRadar, R.id.buttonNews, R.id.buttonSearch };
		Class<?>[] screens = { MapMarkerActivity.class, RadarActivity.class, SightingsActivity.class,
				SearchActivity.class };
		for (int b = 0; b < buttons.length; b++) {
			home.findViewById(buttons[b]).performClick();
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[b].getName(), opened.getComponent().getClassName());
			// A null here would mean the target screen is not declared in the manifest.
			assertNotNull(context.getPackageManager().resolveActivity(opened, 0));
			assertEquals(screens[b], Screens.open(opened).getClass());
		}
	}
}
