package com.cyrotia;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void loggedInUserGetsMainScreen() {
		Host.login();
		MainActivity main = Host.startMain();
		assertFalse(main.isFinishing());
	}
}
