/*
 * Shows the login form, filled from the preference keys tv_username and tv_password, and routes
 * taps to teacher login, the register and reset screens, or a WeChat auth request. Teacher login
 * posts teacher_login on a worker thread, then returns to the UI thread to dismiss the spinner and
 * act on the result. On success the LoginResult is stored in MyApp.tResult, where other screens
 * such as SubmitLianerActivity read the user's id, and TeacherActivity replaces this screen.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.LoginResult;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * The launcher. A teacher logs in by phone and password, prefilled from letongmvp.ini where
 * registering and resetting the password save them; a student logs in with WeChat, whose answer
 * arrives in wxapi.WXEntryActivity.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * These request codes let onActivityResult tell a finished registration, which sets
	 * registered, apart from a password reset.
	 */
	private static final int REQUEST_CODE_REGISTER = 1;
	private static final int REQUEST_CODE_RESET = 2;

	private EditText et_phone, et_password;
	private Button btn_login, btn_register, btn_reset, btn_wx;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	private SharedPreferences sp;
	private boolean registered; // a teacher registered here: the home screen opens on the invite code

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		sp = getSharedPreferences("letongmvp.ini", MODE_PRIVATE);

		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_reset = (Button) findViewById(R.id.btn_reset);
		btn_wx = (Button) findViewById(R.id.btn_wx);
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		btn_wx.setOnClickListener(this);

		loadFromSP();
	}

	private void loadFromSP() {
		et_phone.setText(sp.getString("tv_username", ""));
		et_password.setText(sp.getString("tv_password", ""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			onLogin();
			break;
		case R.id.btn_register:
			startActivityForResult(new Intent(this, TRegisterActivity.class), REQUEST_CODE_REGISTER);
			break;
		case R.id.btn_reset:
			startActivityForResult(new Intent(this, TResetpswdActivity.class), REQUEST_CODE_RESET);
			break;
		case R.id.btn_wx:
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The request goes through MyApp's WeChat API, which MyApp.onCreate registers.
			myApp.wx_api.sendReq(req);
			break;
		}
	}

	private void onLogin() {
		final String phone = et_phone.getText().toString();
		final String password = et_password.getText().toString();
		// Empty fields are refused here, so no request is sent unless both values are present.
		if (phone.length() == 0 || password.length() == 0) {
			Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				// The network call blocks, so it stays off the UI thread; the non-cancelable
				// spinner keeps the form from being used in the meantime.
				HttpInvoke<LoginResult> hi = new HttpInvoke<LoginResult>("teacher_login",
						LoginResult.class.getName());
				hi.setParam("phone", phone);
				hi.setParam("password", password);
				final JResult<LoginResult> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cpd.dismiss();
						if (result.code == 0) {
							myApp.tResult = result.item;
							// registered is passed to TeacherActivity as show_code, and finish()
							// removes this screen so that Back from TeacherActivity does not
							// return to the form.
							startActivity(new Intent(LoginActivity.this, TeacherActivity.class).putExtra("show_code", registered));
							finish();
						} else {
							Toast.makeText(LoginActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Registering and resetting save the phone and password before returning RESULT_OK, so the
	 * form is filled again from there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// The |= keeps registered true once any registration has returned OK, even if a
			// password reset returns afterwards.
			registered |= requestCode == REQUEST_CODE_REGISTER;
			loadFromSP();
		}
	}
}
