package com.pririrex.libs.commons.activities;

import android.app.Activity;

/**
 * Base activity of the libraries' plain screens.
 *
 */
public abstract class BaseActivity extends Activity {
}//class BaseActivity
