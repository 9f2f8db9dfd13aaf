/*
 * Registers a user through a VK, Facebook or Google sign-in, or hands over to the local
 * registration screen. Each provider's result reaches a reg method, which reads the profile and
 * starts a RegistrationSSTask with the provider's id and prefix. That task calls back
 * onAfterRegistration, which starts a LoginSSTask for the same id, and its callback onAfterRequest
 * opens MainActivity on success. The three id fields carry the chosen account between these steps.
 * VK and Google results arrive through onActivityResult, and Facebook's through callbackManager,
 * which onActivityResult feeds and which calls the callback registered in onCreate.
 */
package com.cyrotia;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyrotia.model.User;
import com.cyrotia.tasks.LoginSSTask;
import com.cyrotia.tasks.RegistrationSSTask;
import com.cyrotia.tasks.UserOnServerListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiUsers;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends StartActivity implements UserOnServerListener, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request code that onActivityResult matches to recognise the result of the sign-in intent
	 * started by the Google button.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Built anew on each Google button press and used here only to obtain the sign-in intent.
	 */
	private GoogleApiClient mGoogleApiClient;

	private static final String TAG = "RegistrationActivity";
	/**
	 * onAfterRegistration takes the first non-null id in the order vkID, fbID, gpID to choose
	 * which prefix to log in with. A Facebook or Google sign-in clears the ids before its own.
	 */
	private String vkID = null;
	private String fbID = null;
	private String gpID = null;
	/**
	 * Created in onCreate and handed every activity result, so the Facebook login result can reach
	 * the callback registered there.
	 */
	private CallbackManager callbackManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PreferenceManager.getDefaultSharedPreferences(this);
		// The Facebook SDK is initialised before the CallbackManager and LoginManager on the next
		// lines are used.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// The callback is registered on each creation of the activity; Facebook results reach it
		// only through callbackManager.onActivityResult.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					// fbID must be set before regAsFBUser runs, because its graph callback
					// registers only when fbID is non-null. The VK id of an earlier try is
					// dropped, as onAfterRegistration would take it first.
					vkID = null;
					fbID = loginResult.getAccessToken().getUserId();
					Log.d(TAG, "Login:" + fbID);
					RegistrationActivity.this.regAsFBUser(loginResult);
				}

				@Override
				public void onCancel() {
					Log.d(TAG, "onCancel:");
					// Cancelling leaves the ids as they were and registers nothing.
					Toast.makeText(RegistrationActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(FacebookException exception) {
					Log.d(TAG, "onError:");
					Toast.makeText(RegistrationActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
				}
			});

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		// The layout must be set before the findViewById calls below, which would otherwise find
		// no buttons.
		setContentView(R.layout.registration);


		// --- Init Button for registration with VK
		View vkRegButton = findViewById(R.id.vk_button);
		vkRegButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// VK login opens its own screen; its result returns through onActivityResult and
				// VKSdk.onActivityResult, which leads to regAsVKUser.
				VKSdk.login(RegistrationActivity.this, MainActivity.vkScope);
			}
		});

		// --- Init Button for registration with Facebook
		View fbLoginButton = findViewById(R.id.fb_button);
		fbLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks for the email and public profile permissions, which the graph request in
				// regAsFBUser then reads.
				LoginManager.getInstance().logInWithReadPermissions(RegistrationActivity.this, Arrays.asList("email", "public_profile"));
			}
		});

		View gpLoginButton = findViewById(R.id.gp_button);
		gpLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The options request the email plus an extra scope, so the account handed to
				// regAsGPUser can carry an email.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
					.requestEmail()
					.build();

				mGoogleApiClient = new GoogleApiClient.Builder(RegistrationActivity.this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();

				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);

				// The result comes back to onActivityResult under RC_SIGN_IN.
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});

		// --- Button for local registration
		View avRegButton = findViewById(R.id.av_button);
		avRegButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Local registration is handled wholly by RegistrationCyrotiaActivity, started on
				// top of this screen.
				Intent intent = new Intent(RegistrationActivity.this, RegistrationCyrotiaActivity.class);
				startActivity(intent);
			}
		});
		FlurryAgent.logEvent("Reg_Screen");

		// The superclass onCreate runs only after this screen's views and listeners are in place.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called when the login task started in onAfterRegistration finishes. A null answer from
	 * Utils.userIsLogged counts as success; any other string is shown as the error.
	 */
	@Override
	public void onAfterRequest(User user) {
		String answer = Utils.userIsLogged(this, user);
		if (answer == null) {
			Toast.makeText(this, R.string.logged, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, MainActivity.class);
			// These flags clear the task, so Back from MainActivity cannot return to the
			// registration screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			Utils.showErrorDialog(this, -1, answer);
		}
	}

	/**
	 * Called once the server registration ends; a null error means success, after which the
	 * account is logged in with the same id and prefix that were registered.
	 */
	@Override
	public void onAfterRegistration(String error) {
		if (error == null) {
			AsyncTask<String, Void, Boolean> task = null;
			// For example, after a Google sign-in regAsGPUser has nulled vkID and fbID, so the gp_
			// branch is taken.
			if (vkID != null) {
				task = new LoginSSTask(vkID, "vk_", this, this);
			} else if (fbID != null) {
				task = new LoginSSTask(fbID, "fb_", this, this);
			} else if (gpID != null) {
				task = new LoginSSTask(gpID, "gp_", this, this);
			}
			// On API 11 and later the task runs on the thread pool rather than AsyncTask's default
			// serial executor; older releases lack executeOnExecutor, so plain execute is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			Utils.showErrorDialog(this, -1, error);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Built on every activity result but used only if VKSdk.onActivityResult recognises the
		// result as VK's.
		VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
			@Override
			public void onResult(VKAccessToken res) {
				// Пользователь успешно авторизовался
				RegistrationActivity.this.regAsVKUser(res.email);
			}

			@Override
			public void onError(VKError error) {
				// Произошла ошибка авторизации (например, пользователь запретил авторизацию)
				try {
					if (error != null) {
						Utils.showErrorDialog(RegistrationActivity.this, -1, error.toString());
					} else {
						Utils.showErrorDialog(RegistrationActivity.this, R.string.message_error_login, null);
					}
				} catch (Exception e) {

				}
			}
		};
		// VKSdk.onActivityResult returns false for results that are not VK's, and only then does
		// the superclass get the result; the Facebook and Google steps below run for every result.
		if (!VKSdk.onActivityResult(requestCode, resultCode, data, callback)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		// Handed every result; the Facebook SDK picks out its own.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// Matched by the request code the Google button used.
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			regAsGPUser(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Ends the Flurry event under the same name that onCreate logged.
		FlurryAgent.endTimedEvent("Reg_Screen");
	}

	/**
	 * Fetches the signed-in VK user's profile, takes the id, names, birthday, sex and best
	 * available photo, and starts a RegistrationSSTask with the vk_ prefix. The email comes from
	 * the VK access token, since the requested fields do not include it.
	 */
	private void regAsVKUser(final String email) {
		VKRequest vkUser = new VKApiUsers().get(VKParameters.from("fields", "photo_200,photo_50,photo_100,photo_400_orig,photo_max_orig,sex,bdate"));
		vkUser.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				// A null response or json ends here with no dialog and no registration.
				if (response != null && response.json != null) {
					try {
						Log.d(TAG, "response.json:" + response.json);
						// vkID is read from the first entry of the response array; a missing id
						// throws a JSONException, which shows the error dialog below.
						vkID = response.json.getJSONArray("response").getJSONObject(0).getString("id");
						JSONObject vkData = response.json.getJSONArray("response").getJSONObject(0);
						String firstName = vkData.getString("first_name");
						String lastName = vkData.getString("last_name");
						String birthDay = null;
						if (!vkData.isNull("bdate")) {
							birthDay = vkData.getString("bdate");
						}
						String sex = null;
						if (!vkData.isNull("sex")) {
							// The number VK sends for sex is passed on as a string, unchanged.
							sex = "" + vkData.getInt("sex");
						}
						String photo = null;
						// The first present photo wins, in the order max, 400, 100, 200; with none
						// present photo stays null.
						if (!vkData.isNull("photo_max_orig")) {
							photo = vkData.getString("photo_max_orig");
						} else if (!vkData.isNull("photo_400_orig")) {
							photo = vkData.getString("photo_400_orig");
						} else if (!vkData.isNull("photo_100")) {
							photo = vkData.getString("photo_100");
						} else if (!vkData.isNull("photo_200")) {
							photo = vkData.getString("photo_200");
						}

						if (vkID != null) {
							AsyncTask<String, Void, Boolean> task = new RegistrationSSTask(vkID, "vk_", firstName, lastName, email, birthDay, sex, photo, RegistrationActivity.this, RegistrationActivity.this);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								task.execute();
							}
						} else {
							Utils.showErrorDialog(RegistrationActivity.this, R.string.message_error_login_unknown, null);
						}

					} catch (JSONException e) {
						Utils.showErrorDialog(RegistrationActivity.this, -1, e.getMessage());
					}
				}
			}

			@Override
			public void onError(VKError error) {
				// The dialog shows the whole error, while the three log lines record its message,
				// reason and code apart.
				Utils.showErrorDialog(RegistrationActivity.this, -1, error.toString());
				Log.d(TAG, "on error1:" + error.errorMessage);
				Log.d(TAG, "on error2:" + error.errorReason);
				Log.d(TAG, "on error3:" + error.errorCode);
			}
		});
	}

	/**
	 * Reads the Facebook profile for the logged-in token with a graph me request and starts a
	 * RegistrationSSTask with the fb_ prefix, passing the full name as first name and null as last
	 * name.
	 */
	private void regAsFBUser(final LoginResult loginResult) {
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
			new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(
					JSONObject object,
					GraphResponse response) {
					Log.v(TAG, response.toString());

					String email = null;
					String birthday = null;
					String name = null;
					// sex starts as "1" and becomes "2" only for a gender of "male", so "female",
					// any other value or no gender all send "1".
					String sex = "1";
					String photo = null;
					try {
						if (!object.isNull("email")) {
							email = object.getString("email");
						}
						if (!object.isNull("name")) {
							name = object.getString("name");
						}
						if (!object.isNull("birthday")) {
							birthday = object.getString("birthday");
						}
						if (!object.isNull("gender")) {
							if (object.getString("gender").equals("male")) {
								sex = "2";
							}
						}
						// The URL sits at picture.data.url; each level is checked, and a missing
						// level leaves photo null.
						if (!object.isNull("picture")) {
							if (!object.getJSONObject("picture").isNull("data")) {
								if (!object.getJSONObject("picture").getJSONObject("data").isNull("url")) {
									photo = object.getJSONObject("picture").getJSONObject("data").getString("url");
								}
							}
						}

						Log.d(TAG, "email:" + email);
						Log.d(TAG, "birthday:" + birthday);
						Log.d(TAG, "name:" + name);
						Log.d(TAG, "sex:" + sex);
						Log.d(TAG, "photo:" + photo);

						// fbID was set in onSuccess before this request was made.
						if (fbID != null) {
							AsyncTask<String, Void, Boolean> task = new RegistrationSSTask(fbID, "fb_", name, null, email, birthday, sex, photo, RegistrationActivity.this, RegistrationActivity.this);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								task.execute();
							}
						} else {
							Utils.showErrorDialog(RegistrationActivity.this, R.string.message_error_login_unknown, null);
						}
					} catch (Exception e) {
						// Any failure here, such as a null object, is shown like a missing id.
						Log.d(TAG, "e:" + e);
						Utils.showErrorDialog(RegistrationActivity.this, R.string.message_error_login_unknown, null);
					}

				}
			});
		Bundle parameters = new Bundle();
		// These fields decide what object holds in onCompleted; picture.type(large) supplies
		// picture.data.url.
		parameters.putString("fields", "id,name,email,gender,birthday,picture.type(large)");
		request.setParameters(parameters);
		// Runs in the background; onCompleted is called when the response arrives.
		request.executeAsync();
	}

	/**
	 * Only logs the failure; no dialog is shown.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}

	/**
	 * Registers the Google account with the gp_ prefix. It clears vkID and fbID itself, so
	 * onAfterRegistration picks gpID. Birthday, last name and sex are sent as null.
	 */
	private void regAsGPUser(final GoogleSignInResult result) {
		if (result.isSuccess()) {
			GoogleSignInAccount acct = result.getSignInAccount();
			vkID = null;
			fbID = null;
			gpID = acct.getId();
			Log.d(TAG, "id:" + acct.getId());
			Log.d(TAG, "acct:" + acct.getDisplayName());
			Log.d(TAG, "email:" + acct.getEmail());
			Log.d(TAG, "photo:" + acct.getPhotoUrl());

			if (gpID != null) {
				String photo = null;
				if (acct.getPhotoUrl() != null) {
					photo = acct.getPhotoUrl().toString();
				}
				AsyncTask<String, Void, Boolean> task = new RegistrationSSTask(gpID, "gp_", acct.getDisplayName(), null, acct.getEmail(), null, null, photo, RegistrationActivity.this, RegistrationActivity.this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			} else {
				Utils.showErrorDialog(RegistrationActivity.this, R.string.message_error_login_unknown, null);
			}
		} else {
			// An unsuccessful sign-in result gets the same generic message as a missing id.
			Utils.showErrorDialog(RegistrationActivity.this, R.string.message_error_login_unknown, null);
		}
	}
}
