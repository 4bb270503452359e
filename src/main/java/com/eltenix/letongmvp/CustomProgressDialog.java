/*
 * Builds a dialog without a title entirely in code: a LinearLayout holding a ProgressBar and a
 * padded TextView. createDialog is the factory the screens use, and setMessage replaces the
 * default text.
 */
package com.eltenix.letongmvp;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text. Back does not close it.
 */
public class CustomProgressDialog extends Dialog {
	private TextView tv_msg;

	protected CustomProgressDialog(Context context) {
		super(context);
		// The title feature has to be requested before setContentView below adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(30, 30, 30, 30);
		ll.addView(new ProgressBar(context));
		tv_msg = new TextView(context);
		tv_msg.setPadding(20, 0, 0, 0);
		tv_msg.setText("请稍候...");
		ll.addView(tv_msg);
		setContentView(ll);
		setCanceledOnTouchOutside(false);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog cpd = new CustomProgressDialog(context);
		// With setCanceledOnTouchOutside(false), neither Back nor a tap outside closes it, so only
		// dismiss() does.
		cpd.setCancelable(false);
		return cpd;
	}

	public void setMessage(String msg) {
		tv_msg.setText(msg);
	}
}
