/*
 * Runs the social sign-in screen, offering VK, Facebook and Google accounts and a link to the
 * password screen. Each provider flow ends the same way. The account's profile is read, and
 * RegistrationSSTask registers it on the server with a provider prefix. onAfterRegistration then
 * starts LoginSSTask with the same id and prefix, and onAfterRequest opens MainActivity or shows
 * the error. Provider results arrive through onActivityResult, which hands them to the VK SDK, the
 * Facebook callback manager and Google sign-in, while the vkID, fbID and gpID fields carry the id
 * from the provider step to the login step.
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
import android.widget.EditText;
import android.widget.Toast;

import com.cyrotia.model.User;
import com.cyrotia.tasks.LoginSSTask;
import com.cyrotia.tasks.LoginTask;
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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

public class LoginActivity extends StartActivity implements View.OnClickListener, UserOnServerListener, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LoginActivity";
    /**
     * Ids stay null until a provider reports one, and they are kept across attempts made in this
     * activity.
     */
    private String vkID = null;
    private String fbID = null;
    private String gpID = null;
    /**
     * Created in onCreate; onActivityResult forwards results to it so the Facebook callback
     * registered there runs.
     */
    private CallbackManager callbackManager = null;
    /**
     * Built anew on each Google button tap and only used to obtain the sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Request code given to the Google sign-in intent and matched again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Analytics tracker taken from the application; each login button sends one event through it.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(this);

        CyrotiaApplication application = (CyrotiaApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The Facebook SDK is initialized before its callback manager and LoginManager are used
        // below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered once per activity, and login results reach it only through
        // callbackManager.onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login:" + loginResult.getAccessToken().getUserId());
                        // fbID must be set before regAsFBUser, whose Graph callback reads it.
                        // onAfterRegistration also picks the prefix by which id is set, so the
                        // VK id of an earlier try is dropped.
                        vkID = null;
                        fbID = loginResult.getAccessToken().getUserId();
                        regAsFBUser(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(LoginActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.login);

        View vkLoginButton = findViewById(R.id.vk_button);
        vkLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("VK_Login");

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("VKLogin")
                        .build());

                // Opens VK authorization; its result comes back through onActivityResult and the
                // VK callback built there.
                VKSdk.login(LoginActivity.this, MainActivity.vkScope);
            }
        });

        View fbLoginButton = findViewById(R.id.fb_button);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("FB_Login");

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("FBLogin")
                        .build());

                // The Facebook login result reaches the callback registered above by way of
                // onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile"));
            }
        });

        View gpLoginButton = findViewById(R.id.gp_button);
        gpLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("GP_Login");

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("GoogleLogin")
                        .build());

                // Requests the account email and an extra scope; the options and the client are
                // rebuilt on every tap.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                        .requestEmail()
                        .build();

                mGoogleApiClient = new GoogleApiClient.Builder(LoginActivity.this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                // The sign-in screen returns with RC_SIGN_IN, which onActivityResult routes to
                // regAsGPUser.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);

            }
        });

        View avLoginButton = findViewById(R.id.av_button);
        avLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("CyrotiaLogin")
                        .build());

                // Password login runs in LoginCyrotiaActivity; this screen is not finished, so it
                // stays on the back stack under it.
                Intent intent = new Intent(LoginActivity.this, LoginCyrotiaActivity.class);
                startActivity(intent);
            }
        });

        FlurryAgent.logEvent("Login_Screen");
        // super.onCreate runs last, after the layout and every listener are in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        EditText login = (EditText) findViewById(R.id.login);
        EditText password = (EditText) findViewById(R.id.password);

        AsyncTask<String, Void, Boolean> task = new LoginTask(login.getText().toString(), password.getText().toString(), this, this);
        // From Honeycomb on, execute() runs tasks one at a time on a shared thread, so the thread
        // pool lets this task run beside others. Older versions use plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    @Override
    public void onAfterRequest(User user) {
        // A null answer means the user was accepted; any other value is the message to show.
        String answer = Utils.userIsLogged(this, user);
        if (answer == null) {
            Toast.makeText(this, R.string.logged, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so MainActivity becomes its root and Back
            // does not return to the login screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Finishing also keeps this screen out of the back stack.
            this.finish();

        } else {
            try {
                Utils.showErrorDialog(this, -1, answer);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onAfterRegistration(String error) {
        // A null error means registration succeeded, and the login step follows with the id kept
        // from the provider step.
        if (error == null) {
            AsyncTask<String, Void, Boolean> task = null;
            // VK is checked first, then Facebook, then Google, and the first id that is set wins.
            // A Facebook or Google sign-in clears the ids checked before its own, so an earlier
            // attempt in this activity does not win. Each prefix matches the one used at
            // registration.
            if (vkID != null) {
                task = new LoginSSTask(vkID, "vk_", this, this);
            } else if (fbID != null) {
                task = new LoginSSTask(fbID, "fb_", this, this);
            } else if (gpID != null) {
                task = new LoginSSTask(gpID, "gp_", this, this);
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }

        } else {
            try {
                // A registration error stops the flow here, and no login is tried.
                Utils.showErrorDialog(this, -1, error);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Built on each result; VKSdk calls it only when the result belongs to a VK login.
        VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // The email comes from the VK access token and is passed on, because the profile
                // request does not ask for it.
                regAsVKUser(res.email);
            }

            @Override
            public void onError(VKError error) {
                try {
                    if (error != null) {
                        Utils.showErrorDialog(LoginActivity.this, -1, error.toString());
                    } else {
                        Utils.showErrorDialog(LoginActivity.this, R.string.message_error_login, null);
                    }
                } catch (Exception e) {

                }
            }
        };
        // VKSdk returns true when it handled the result; only other results go to the superclass.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Every result also goes to the Facebook callback manager, which dispatches its own logins
        // to the callback from onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);


        // Google results are recognized only by their request code.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
             regAsGPUser(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FlurryAgent.endTimedEvent("Login_Screen");

    }

    /**
     * Reads the VK profile of the signed-in user and registers it on the server under the vk_
     * prefix, with the email taken from the token.
     */
    private void regAsVKUser(final String email) {
        VKRequest vkUser = new VKApiUsers().get(VKParameters.from("fields", "photo_200,photo_50,photo_100,photo_400_orig,photo_max_orig,sex,bdate"));
        vkUser.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // A missing response or body leaves the screen as it is, with no dialog.
                if (response != null && response.json != null) {
                    try {
                        Log.d(TAG, "response.json:" + response.json);
                        // The first element of the response array is the signed-in user, and its
                        // id is stored for the login step.
                        vkID = response.json.getJSONArray("response").getJSONObject(0).getString("id");
                        JSONObject vkData = response.json.getJSONArray("response").getJSONObject(0);
                        String firstName = vkData.getString("first_name");
                        String lastName = vkData.getString("last_name");
                        String birthDay = null;
                        // Birthday and sex are optional. isNull is true for an absent key and for
                        // JSON null alike, and both leave the value null.
                        if (!vkData.isNull("bdate")) {
                            birthDay = vkData.getString("bdate");
                        }
                        String sex = null;
                        if (!vkData.isNull("sex")) {
                            // The numeric sex code is sent as text, so 2 becomes "2".
                            sex = "" + vkData.getInt("sex");
                        }
                        String photo = null;
                        // The largest photo present wins: max_orig, then 400_orig, then 100, then
                        // 200.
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
                            AsyncTask<String, Void, Boolean> task = new RegistrationSSTask(vkID, "vk_", firstName, lastName, email, birthDay, sex, photo, LoginActivity.this, LoginActivity.this);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                        } else {
                            try {
                                Utils.showErrorDialog(LoginActivity.this, R.string.message_error_login_unknown, null);
                            } catch (Exception e) {

                            }
                        }
                    } catch (JSONException e) {
                        try {
                            // A missing required field such as first_name throws JSONException,
                            // and its message is shown.
                            Utils.showErrorDialog(LoginActivity.this, -1, e.getMessage());
                        } catch (Exception el) {

                        }
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                try {
                    // The error is shown first, and then its message, reason and code are logged.
                    Utils.showErrorDialog(LoginActivity.this, -1, error.toString());
                } catch (Exception e) {

                }
                Log.d(TAG, "on error1:" + error.errorMessage);
                Log.d(TAG, "on error2:" + error.errorReason);
                Log.d(TAG, "on error3:" + error.errorCode);
            }
        });
    }

    /**
     * Fetches the Facebook profile with the token from the login and registers it on the server
     * under the fb_ prefix, using the fbID set in onSuccess.
     */
    private void regAsFBUser(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v(TAG, response.toString());
                        String email = null;
                        try {
                            if (!object.isNull("email")) {
                                email = object.getString("email");
                            }
                            String birthday = null;
                            String name = null;
                            if (!object.isNull("name")) {
                                name = object.getString("name");
                            }
                            // Sex defaults to "1" and becomes "2" only for the exact gender
                            // "male". "female", any other value or a missing field keeps "1".
                            String sex = "1";
                            if (!object.isNull("birthday")) {
                                birthday = object.getString("birthday");
                            }
                            if (!object.isNull("gender")) {
                                if (object.getString("gender").equals("male")) {
                                    sex = "2";
                                }
                            }
                            String photo = null;
                            // The photo URL sits in picture.data.url, and each level is checked so
                            // a missing level leaves photo null.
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
                            if (fbID != null) {
                                // The full name is sent as the first name and the last name as
                                // null.
                                AsyncTask<String, Void, Boolean> task = new RegistrationSSTask(fbID, "fb_", name, null, email, birthday, sex, photo, LoginActivity.this, LoginActivity.this);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    task.execute();
                                }
                            } else {
                                try {
                                    Utils.showErrorDialog(LoginActivity.this, R.string.message_error_login_unknown, null);
                                } catch (Exception e) {

                                }
                            }

                        } catch (Exception e) {
                            // A failed request (null object) or a field of another type ends here
                            // and is shown like a missing id.
                            Log.d(TAG, "e:" + e);
                            try {
                                Utils.showErrorDialog(LoginActivity.this, R.string.message_error_login_unknown, null);
                            } catch (Exception el) {

                            }
                        }
                    }

                });
        Bundle parameters = new Bundle();
        // Asks for the fields the callback reads; picture.type(large) selects the large picture.
        parameters.putString("fields", "id,name,email,gender,birthday,picture.type(large)");
        request.setParameters(parameters);
        // Runs in the background; the callback above handles the result.
        request.executeAsync();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures of the Google client are only logged.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }


    private void regAsGPUser(GoogleSignInResult result) {
         // A failed or cancelled sign-in shows the generic unknown-error dialog.
         if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            // Clearing the other ids makes onAfterRegistration choose the gp_ prefix.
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
                // No birthday or sex is sent, so both go as null, with the display name as the
                // first name.
                AsyncTask<String, Void, Boolean> task = new RegistrationSSTask(gpID, "gp_", acct.getDisplayName(), null, acct.getEmail(), null, null, photo, this, this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            } else {
                try {
                    Utils.showErrorDialog(LoginActivity.this, R.string.message_error_login_unknown, null);
                } catch (Exception e) {

                }
            }
        } else {
            try {
                Utils.showErrorDialog(LoginActivity.this, R.string.message_error_login_unknown, null);
            } catch (Exception e) {

            }
        }
    }
}
