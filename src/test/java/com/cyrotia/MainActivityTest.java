package com.cyrotia;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void finish() {
		Host.finish();
	}

	@Test
	public void loggedInUserGetsMainScreen() {
		Host.login();
		MainActivity main = Host.startMain();
		assertFalse(main.isFinishing());
	}
}
