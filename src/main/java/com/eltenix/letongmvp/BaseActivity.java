package com.eltenix.letongmvp;

import android.app.Activity;

/**
 * The Activity every screen extends.
 */
public class BaseActivity extends Activity {
}
