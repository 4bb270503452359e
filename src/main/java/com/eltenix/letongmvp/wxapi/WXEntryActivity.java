package com.eltenix.letongmvp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.eltenix.letongmvp.CustomProgressDialog;
import com.eltenix.letongmvp.MyApp;
import com.eltenix.letongmvp.PersonInfoActivity;
import com.eltenix.letongmvp.StudentActivity;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.net.WXHttpInvoke;
import com.eltenix.letongmvp.obj.LoginResult;
import com.eltenix.letongmvp.obj.WXUserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

/**
 * WeChat answers here (the SDK looks for <package>.wxapi.WXEntryActivity). A granted login code
 * is turned into an access token and the user's info (myApp.wui), then the student logs in by
 * open_id: one bound to a teacher goes to StudentActivity, anyone else to PersonInfoActivity to
 * set a nickname and bind a teacher.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private MyApp myApp;
	private CustomProgressDialog cpd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		if (!myApp.wx_api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		myApp.wx_api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a granted login goes on; a refused or cancelled one, or a share answer, just closes.
		if (!(resp instanceof SendAuth.Resp) || resp.errCode != 0) {
			finish();
			return;
		}
		final String code = ((SendAuth.Resp) resp).code;
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				JResult<LoginResult> result = null;
				try {
					JSONObject jo = new JSONObject(new WXHttpInvoke(MyApp.APP_ID, MyApp.APP_SECRET, code).invoke());
					String str_ui = new WXHttpInvoke(jo.getString("access_token"), jo.getString("openid")).invoke();
					WXUserInfo wui = new WXUserInfo();
					wui.Parse(str_ui);
					myApp.wui = wui;

					HttpInvoke<LoginResult> hi = new HttpInvoke<LoginResult>("student_login",
							LoginResult.class.getName());
					hi.setParam("open_id", wui.openid);
					result = hi.invoke(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JResult<LoginResult> result2 = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cpd.dismiss();
						if (result2 == null) {
							Toast.makeText(WXEntryActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						Intent i;
						if (result2.code == 0 && result2.item != null && result2.item.teacher_name.length() > 0) {
							myApp.tResult = result2.item;
							i = new Intent(WXEntryActivity.this, StudentActivity.class);
						} else {
							// PersonInfoActivity shows this nickname and photo and reads open_id
							// from myApp.wui.
							LoginResult lr = new LoginResult();
							lr.nickname = myApp.wui.nickname;
							lr.photo = myApp.wui.headimgurl;
							myApp.tResult = lr;
							i = new Intent(WXEntryActivity.this, PersonInfoActivity.class);
						}
						// The student's screens replace the login screen, so leaving them leaves
						// the app.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
					}
				});
			}
		}.start();
	}
}
