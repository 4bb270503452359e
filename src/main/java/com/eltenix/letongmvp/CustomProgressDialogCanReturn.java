/*
 * Inherits the layout and the no-touch-outside rule, so only createDialog differs.
 */
package com.eltenix.letongmvp;

import android.content.Context;

/**
 * The same spinner, but Back cancels it.
 */
public class CustomProgressDialogCanReturn extends CustomProgressDialog {

	protected CustomProgressDialogCanReturn(Context context) {
		super(context);
	}

	public static CustomProgressDialogCanReturn createDialog(Context context) {
		CustomProgressDialogCanReturn cpd = new CustomProgressDialogCanReturn(context);
		// Enabling cancel lets Back close it, while outside taps still do not.
		cpd.setCancelable(true);
		return cpd;
	}
}
