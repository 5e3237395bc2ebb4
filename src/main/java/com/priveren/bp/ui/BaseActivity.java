package com.priveren.bp.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's secondary screens; a FragmentActivity, as Glide and the permission requests
 * of its subclasses need.
 */
public class BaseActivity extends FragmentActivity {
}
