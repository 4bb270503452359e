package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

/**
 * The Activity every screen extends.
 */
public class BaseActivity extends Activity {
	/**
	 * Closes the screen's progress dialog and shows msg, on the UI thread: a refused upload is
	 * answered on the worker thread that started it, a failed request on the caller's thread.
	 */
	protected void failed(final Dialog cpd, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cpd.dismiss();
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
