/*
 * A single test checks that the launcher intent for the package resolves to StartPageActivity. It
 * then starts that activity through its full setup and checks that the login, registration, demo
 * and remember-password views are shown with non-empty text.
 */
package com.cyrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {
	@Test
	public void launcherShowsStartPage() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyrotia");
		assertEquals(StartPageActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through creation and resume, so visibility can be checked on
		// a running screen.
		StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class, launch).setup().get();
		for (int id : new int[] {R.id.start_button_login, R.id.start_button_reg, R.id.start_button_demo,
				R.id.remember_password}) {
			TextView view = (TextView) activity.findViewById(id);
			assertTrue(view.isShown() && view.getText().length() > 0);
		}
	}
}
