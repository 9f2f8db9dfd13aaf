/*
 * Robolectric tests that drive the account screens by clicking real views. Outcomes are checked in
 * the app's shared preferences and, over HTTP, on a test server. Before each click the helpers
 * record the latest dialog, and afterwards they wait for a newer one. They also follow
 * started-activity intents and run the provider sign-in screens, feeding each screen's result back
 * as an activity result. System properties script the provider accounts and are cleared after
 * every test. Server checks read the profile using the stored user id and hash, so they only work
 * once a user is signed in.
 */
package com.cyrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrotia.adapters.SideMenuItem;
import com.cyrotia.fragments.PrefsFragment;
import com.cyrotia.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** The account jobs: start page, sign-in and registration, reminder, demo, logout, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * System properties outlive a single test in the same JVM, so each one named here is cleared
	 * after every test.
	 */
	private static final String[] ACCOUNTS = {"stubs.vk.account", "stubs.facebook.account", "stubs.google.account"};
	/**
	 * Static and shared by all tests. It holds the dialog that was latest just before the last
	 * click, so a leftover dialog is not taken for a new one.
	 */
	private static AlertDialog shown;

	/** The app reads the server setting once, when its API classes load: set it before any test runs them. */
	@Before
	public void startServer() {
		TestServer.url();
	}

	@After
	public void signOutOfProviders() {
		Host.finish();
		// Clears the scripted provider accounts, so no account set up by one test reaches the
		// next.
		for (String p : ACCOUNTS) {
			System.clearProperty(p);
		}
	}

	@Test
	public void startPageRoutesByStoredUser() {
		// With no stored user, each start button opens its own screen; Host.next takes the
		// activity started from this page.
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		click(start, R.id.start_button_login);
		Host.next(start, LoginActivity.class);
		click(start, R.id.start_button_reg);
		Host.next(start, RegistrationActivity.class);
		click(start, R.id.remember_password);
		Host.next(start, ReminderActivity.class);

		// Once a user is stored, a start page opened by a VIEW link goes straight to MainActivity
		// and passes the same link on as data.
		Host.login();
		Uri link = Uri.parse("http://tracks.example/track12");
		StartPageActivity again = Robolectric.buildActivity(StartPageActivity.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		Intent main = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(link, main.getData());
	}

	@Test
	public void loginWithPassword() throws Exception {
		String login = newAccount();
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		click(start, R.id.start_button_login);
		LoginActivity choice = Host.next(start, LoginActivity.class);
		click(choice, R.id.av_button);
		LoginCyrotiaActivity form = Host.next(choice, LoginCyrotiaActivity.class);

		// A wrong password must bring up the server's error text and leave no user id stored.
		type(form, R.id.login, login);
		type(form, R.id.password, "wrong");
		click(form, R.id.login_button);
		assertEquals("wrong login or password", awaitDialog());
		assertNull(Host.prefs().getString("user.id", null));

		type(form, R.id.password, "secret");
		// The second attempt uses login_button_full, so both login controls are exercised.
		click(form, R.id.login_button_full);
		awaitMain(form);
		// Shows that the server knows the same account under the stored id and hash.
		assertEquals(login, serverProfile().getString("login"));
	}

	@Test
	public void registrationWithLoginAndEmail() throws Exception {
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		click(start, R.id.start_button_reg);
		RegistrationActivity choice = Host.next(start, RegistrationActivity.class);
		click(choice, R.id.av_button);
		RegistrationCyrotiaActivity form = Host.next(choice, RegistrationCyrotiaActivity.class);

		// nanoTime gives a new login on every run, so the server has never seen it.
		String login = "reg" + System.nanoTime();
		type(form, R.id.login, login);
		type(form, R.id.email, login + "@mail.example");
		type(form, R.id.password, "pw-one");
		type(form, R.id.re_password, "pw-two");
		click(form, R.id.reg_button);
		// A password mismatch must show the app's own string resource, not a message from the
		// server.
		assertEquals(form.getString(R.string.message_error_passwords), awaitDialog());

		type(form, R.id.re_password, "pw-one");
		click(form, R.id.reg_button_full);
		awaitMain(form);
		JSONObject profile = serverProfile();
		assertEquals(login, profile.optString("login"));
		// Signing in with the new login and password must succeed, which proves the password
		// reached the server.
		assertFalse(ServerAPI.getUserId(login, "pw-one", null).isErr());

		// Registering the same login again, this time through reg_image, must get the server's
		// taken-login text.
		RegistrationCyrotiaActivity twice = Robolectric.buildActivity(RegistrationCyrotiaActivity.class).setup().get();
		type(twice, R.id.login, login);
		type(twice, R.id.email, "other@mail.example");
		type(twice, R.id.password, "x");
		type(twice, R.id.re_password, "x");
		click(twice, R.id.reg_image);
		assertEquals("this login is already taken", awaitDialog());
	}

	@Test
	public void passwordReminder() {
		String login = newAccount();
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		click(start, R.id.remember_password);
		ReminderActivity reminder = Host.next(start, ReminderActivity.class);

		// Text that is not an e-mail address is rejected with the app's own message.
		type(reminder, R.id.login, "not an e-mail");
		click(reminder, R.id.reminder_button);
		assertEquals(reminder.getString(R.string.password_reminder_email_error), awaitDialog());

		// An e-mail address with no account behind it gets the server's error.
		type(reminder, R.id.login, "nobody@mail.example");
		click(reminder, R.id.reminder_button_full);
		assertEquals("no user with this e-mail", awaitDialog());

		// The account's own address, newAccount's login plus the mail domain, gets the success
		// text.
		type(reminder, R.id.login, login + "@mail.example");
		click(reminder, R.id.reminder_image);
		assertTrue(awaitDialog().startsWith("A new password has been sent to"));
	}

	@Test
	public void socialLoginWithEachProvider() throws Exception {
		// socialSignIn clears the preferences on each call, so each provider signs in as a new
		// user on a fresh screen.
		socialSignIn(LoginActivity.class, "vk", false);
		socialSignIn(LoginActivity.class, "fb", false);
		socialSignIn(LoginActivity.class, "gp", false);
	}

	@Test
	public void socialRegistrationWithEachProvider() throws Exception {
		socialSignIn(RegistrationActivity.class, "vk", false);
		socialSignIn(RegistrationActivity.class, "fb", false);
		socialSignIn(RegistrationActivity.class, "gp", false);
	}

	/** After a VK try that failed, another provider's sign-in logs in its own account. */
	@Test
	public void socialSignInAfterFailedVkTry() throws Exception {
		// Here each sign-in first runs a VK attempt that fails because there is no network, on the
		// same screen.
		socialSignIn(LoginActivity.class, "fb", true);
		socialSignIn(RegistrationActivity.class, "gp", true);
	}

	@Test
	public void cancelledSocialSignInShowsError() {
		// No account property is set here, and the providers fail in different ways: vk and gp
		// show a dialog, fb shows a toast.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, R.id.vk_button);
		assertTrue(awaitDialog().contains("User canceled request"));
		signIn(login, R.id.gp_button);
		assertEquals(login.getString(R.string.message_error_login_unknown), awaitDialog());
		signIn(login, R.id.fb_button);
		assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
		assertNull(Host.prefs().getString("user.id", null));
		// After all three failures the screen is still open and no user id is stored.
		assertFalse(login.isFinishing());
	}

	@Test
	public void demoAccountAsksAtLaunchAndLeadsToLogin() {
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		click(start, R.id.start_button_demo);
		// The demo button stores DEMO_USER_ID at once and then opens MainActivity.
		assertEquals(StartPageActivity.DEMO_USER_ID, Host.prefs().getString("user.id", null));
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		// Permissions are granted and LogService is bound before MainActivity is shown; Host.idle
		// then lets the demo dialog appear.
		Host.grantPermissions();
		Host.bind(LogService.class);
		MainActivity main = Host.show(MainActivity.class, intent);
		Host.idle(200);
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(demo.isShowing());
		// The demo dialog cannot be dismissed and offers each items_demo_qs entry. Choosing item 1
		// drops the demo user and opens the login screen.
		assertFalse(shadowOf(demo).isCancelable());
		assertEquals(main.getResources().getStringArray(R.array.items_demo_qs).length, shadowOf(demo).getItems().length);
		shadowOf(demo).clickOnItem(1);
		assertNull(Host.prefs().getString("user.id", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutExitAndAbout() {
		Host.login();
		// While a track is recording, logout shows message_track_is_run and keeps the user, and
		// exit leaves the activity open.
		Host.prefs().edit().putBoolean("logger.running", true).commit();
		MainActivity recording = Host.startMain();
		recording.handleOptionsItemSelected(R.id.logout);
		assertEquals(recording.getString(R.string.message_track_is_run), dialogMessage());
		assertNotNull(Host.prefs().getString("user.id", null));
		recording.handleOptionsItemSelected(R.id.exit);
		assertFalse(recording.isFinishing());

		// With the recording flag removed, a new main screen has to let the user log out and exit.
		Host.prefs().edit().remove("logger.running").commit();
		MainActivity main = Host.show(MainActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals(main.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ListView side = (ListView) main.findViewById(R.id.menu_items);
		// Finds the logout entry by itemId instead of a fixed row, so the test does not depend on
		// the order of the menu.
		int row = 0;
		while (((SideMenuItem) side.getAdapter().getItem(row)).itemId != R.id.logout) {
			row++;
		}
		// Clicks the row with no view; the listener gets only the position and id.
		side.performItemClick(null, row, row);
		assertNull(Host.prefs().getString("user.id", null));
		assertEquals(main.getString(R.string.logouted), ShadowToast.getTextOfLatestToast());
		assertEquals(StartPageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void processStartReopensMainScreenWhenLoggedIn() {
		// With no user, onCreate starts nothing. After login it starts an intent that the package
		// manager resolves to MainActivity, so an implicit intent passes this check too.
		CyrotiaApplication app = (CyrotiaApplication) Host.app();
		app.onCreate();
		assertNull(shadowOf(app).getNextStartedActivity());
		Host.login();
		app.onCreate();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
	}

	@Test
	public void profilePulledOnStartAndPushedFromSettings() throws Exception {
		// Writes weight, name and screens to the server profile before MainActivity starts, so the
		// pull on start can be seen. screens is a list of key:value pairs separated by ";". Here
		// it gives main.screen.indexes.run = "SPEED,TIME" and map.indexes.run = "DISTANCE".
		User user = Host.login();
		get("1.0/profile/set?avkey=YOUR_AVKEY&user_id=" + user.getUserId() + "&hash=" + user.getHash()
				+ "&weight=81&name=" + URLEncoder.encode("Server Name", "UTF-8")
				+ "&screens=" + URLEncoder.encode("main.screen.indexes.run:SPEED,TIME;map.indexes.run:DISTANCE;", "UTF-8"));
		MainActivity main = Host.startMain();
		// Waits until the pull arrives. The weight is stored as the string "81", while the User
		// object reports the int 81.
		Host.waitFor(() -> "81".equals(Host.prefs().getString("profile.weight", null)));
		assertEquals(81, main.getCurrentUser().getWeight());
		assertEquals("Server Name", main.getCurrentUser().getName());
		assertEquals("SPEED,TIME", Host.prefs().getString("main.screen.indexes.run", null));
		assertEquals("DISTANCE", Host.prefs().getString("map.indexes.run", null));

		// Opens settings and lets the fragment attach before a preference is looked up by its tag.
		main.onSettingsTabSelected();
		Host.idle(100);
		PrefsFragment settings = (PrefsFragment) main.getSupportFragmentManager()
				.findFragmentByTag(PrefsFragment.class.getName());
		Preference weight = settings.findPreference("profile.weight");
		// callChangeListener runs the change listener as a user edit would, without storing the
		// value. The listener must accept "77" and push it to the server.
		assertTrue(weight.callChangeListener("77"));
		Host.waitFor(() -> "77".equals(serverProfile().optString("weight")));
		// The push must keep the name stored earlier and not blank it.
		assertEquals("Server Name", serverProfile().getString("name"));

		String changed = main.getString(R.string.cardio_zones_changed);
		// The preference keyed by the cardio_zones_changed string marks the zones as pending.
		// Switching to the indexes tab must push them and then clear the mark.
		Host.prefs().edit().putString("cardio.zones", "110,130,150,170").putBoolean(changed, true).commit();
		main.onIndexesTabSelected();
		Host.waitFor(() -> "110,130,150,170".equals(serverProfile().optString("cardio_zones")));
		Host.waitFor(() -> !Host.prefs().getBoolean(changed, true));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Starts the provider's sign-in from the given screen and checks the user it logs in; first, if
	 * asked, a VK sign-in whose registration fails for want of a network.
	 */
	private void socialSignIn(Class<? extends Activity> screen, String provider, boolean failedVkFirst) throws Exception {
		// nanoTime makes the id unique on every run. The server login is expected as provider_id,
		// so provider "fb" with id "fb123" gives "fb_fb123".
		String id = provider + System.nanoTime();
		String name = "Pat " + provider;
		if (provider.equals("vk")) {
			// Each stub takes a record split by ";" in its own field order. vk gets the first and
			// last names apart, "Pat" and "vk", and the name checked below is still "Pat vk", as
			// for the others.
			System.setProperty("stubs.vk.account", id + ";Pat;" + provider + ";pat@mail.example;2;1.2.1990;http://img.example/p.jpg");
		} else if (provider.equals("fb")) {
			System.setProperty("stubs.facebook.account", id + ";" + name + ";pat@mail.example;male;01/02/1990;http://img.example/p.jpg");
		} else {
			System.setProperty("stubs.google.account", id + ";" + name + ";pat@mail.example;http://img.example/p.jpg");
		}
		// Clearing every preference starts each sign-in signed out, so the checks below read only
		// this user.
		Host.prefs().edit().clear().commit();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		if (failedVkFirst) {
			// The failing VK record uses id "vk" + id with its other fields empty, so it is a
			// different account from the one that signs in later.
			System.setProperty("stubs.vk.account", "vk" + id + ";Pat;vk;;;;");
			// Removing the active network makes the VK attempt fail with a network message. The
			// saved NetworkInfo is then put back so the real sign-in can reach the server.
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			signIn(activity, R.id.vk_button);
			assertTrue(awaitDialog().contains("network"));
			shadowOf(cm).setActiveNetworkInfo(net);
		}
		signIn(activity, provider.equals("vk") ? R.id.vk_button : provider.equals("fb") ? R.id.fb_button : R.id.gp_button);
		awaitMain(activity);
		JSONObject profile = serverProfile();
		assertEquals(provider + "_" + id, profile.getString("login"));
		assertEquals(name, profile.getString("name"));
		assertEquals(name, Host.prefs().getString("profile.info.name", null));
		// Also cleared here, not only after the test, because one test calls this helper several
		// times.
		for (String p : ACCOUNTS) {
			System.clearProperty(p);
		}
	}

	/** Clicks a provider button and, where it opens a sign-in screen, runs that and hands its result back. */
	private static void signIn(Activity activity, int button) {
		click(activity, button);
		// A result intent whose class name ends in SignInActivity runs the Google sign-in screen,
		// and any other one runs the VK screen. That screen's result code and intent are then fed
		// back as the activity's result.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request != null) {
			Class<? extends Activity> type = request.intent.getComponent().getClassName().endsWith("SignInActivity")
					? com.google.android.gms.auth.api.signin.SignInActivity.class : com.vk.sdk.VKServiceActivity.class;
			Activity screen = Robolectric.buildActivity(type, request.intent).setup().get();
			shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(),
					shadowOf(screen).getResultIntent());
		}
		Host.idle(50);
	}

	private static String newAccount() {
		String login = "acc" + System.nanoTime();
		// A successful registration is expected to return null.
		assertNull(ServerAPI.registrationToServer(login, login + "@mail.example", "secret"));
		return login;
	}

	private static void click(Activity activity, int id) {
		// Recorded before the click so awaitDialog can tell a dialog opened by this click from an
		// older one. performClick returns false when no click listener is set, which fails the
		// test.
		shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(activity.findViewById(id).performClick());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for a dialog newer than the last click and returns its message. */
	private static String awaitDialog() {
		// Compares references, so a dialog shown for the first time after a click with no earlier
		// dialog also counts.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
		return dialogMessage();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits until the screen opened the main screen (skipping sign-in screens) with the user stored. */
	private static void awaitMain(Activity from) {
		Host.waitFor(() -> {
			// Drains every started intent on each poll, so screens started before MainActivity are
			// passed over. The intents it drains are gone for later checks.
			for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
				if (MainActivity.class.getName().equals(i.getComponent().getClassName())) {
					return true;
				}
			}
			return false;
		});
		// Once MainActivity has started, the user id and hash must be stored and the screen must
		// be finishing.
		assertNotNull(Host.prefs().getString("user.id", null));
		assertNotNull(Host.prefs().getString("user.hash", null));
		assertTrue(from.isFinishing());
	}

	/** The profile the server holds for the stored user id and hash. */
	private static JSONObject serverProfile() throws Exception {
		// Reads the stored id and hash, so it shows whoever signed in last; with nothing stored,
		// the query sends the text "null".
		return new JSONObject(get("1.0/profile?avkey=YOUR_AVKEY&user_id=" + Host.prefs().getString("user.id", null)
				+ "&hash=" + Host.prefs().getString("user.hash", null)));
	}

	private static String get(String path) throws Exception {
		try (InputStream in = new URL(TestServer.url() + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body at once. An empty body makes
			// next() throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}
}
