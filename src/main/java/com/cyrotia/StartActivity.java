package com.cyrotia;

import android.app.Activity;

/**
 * Common base of the start, login, registration and reminder screens. They use only what Activity
 * offers, so this type adds nothing; it keeps the screens shown before sign-in together.
 */
public abstract class StartActivity extends Activity {
}
