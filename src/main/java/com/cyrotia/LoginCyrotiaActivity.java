/*
 * Logs in with a name and password typed on this screen. One click handler serves the image, both
 * login buttons and the eye icon. The eye toggles whether the password is shown, and every other
 * view starts LoginTask, whose result comes back to onAfterRequest. On success MainActivity
 * replaces the whole task; on failure the error is shown and the form stays.
 */
package com.cyrotia;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.model.User;
import com.cyrotia.tasks.LoginTask;
import com.cyrotia.tasks.UserOnServerListener;

/**
 * Login with an Cyrotia login and password. The progress bar replaces the login image while the
 * request runs.
 */
public class LoginCyrotiaActivity extends StartActivity implements View.OnClickListener, UserOnServerListener {

    private static final String TAG = "LoginCyrotiaActivity";

    private ImageView loginImage = null;
    private ProgressBar progressBar = null;
    /**
     * True while the password is masked; each tap on the eye icon flips it together with the icon
     * and the masking.
     */
    private Boolean eyeOff = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.login_av);
        loginImage = (ImageView) findViewById(R.id.login_image);
        progressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
        // The login image acts as a login button too and shares onClick with the buttons below.
        loginImage.setOnClickListener(this);

        View loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        View fullLoginButton = findViewById(R.id.login_button_full);
        fullLoginButton.setOnClickListener(this);

        View eyeButton = findViewById(R.id.eyePasswordImage);
        eyeButton.setOnClickListener(this);

        // Hidden at start; onClick shows it while a login runs and onAfterRequest hides it again.
        progressBar.setVisibility(View.GONE);

        TextView newPassword = (TextView) findViewById(R.id.remember_password);
        newPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginCyrotiaActivity.this, ReminderActivity.class);
                startActivity(intent);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        EditText login = (EditText) findViewById(R.id.login);
        final EditText password = (EditText) findViewById(R.id.password);
        final ImageView imageView = (ImageView) findViewById(R.id.eyePasswordImage);
        if(v.getId() == R.id.eyePasswordImage){
            if(eyeOff){
                imageView.setImageResource(R.drawable.eye_off);
                // A null transformation shows the password as plain text.
                password.setTransformationMethod(null);
                // Changing the transformation moves the cursor, so it is put back at the end of
                // the text.
                password.setSelection(password.getText().length());
                eyeOff = false;
            }else{
                imageView.setImageResource(R.drawable.eye);
                password.setTransformationMethod(new PasswordTransformationMethod());
                password.setSelection(password.getText().length());
                eyeOff= true;
            }
        }else{
            // Only the eye icon is excluded; any other view routed here starts a login.
            progressBar.setVisibility(View.VISIBLE);
            loginImage.setVisibility(View.GONE);
            AsyncTask<String, Void, Boolean> task = new LoginTask(login.getText().toString(), password.getText().toString(), this, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAfterRequest(User user) {
        // The image comes back before the outcome is checked, so it is visible again after an
        // error.
        progressBar.setVisibility(View.GONE);
        loginImage.setVisibility(View.VISIBLE);
        String answer = Utils.userIsLogged(this, user);
        if (answer == null) {
            Toast.makeText(this, R.string.logged, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task keeps Back from returning to either login screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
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

    }
}
