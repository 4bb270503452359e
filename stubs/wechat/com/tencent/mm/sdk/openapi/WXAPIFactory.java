// Plain stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves; it plays the
// WeChat app's part on this machine. Called members only.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
	/** Every request sent through any IWXAPI, in order, for tests and runs to read. */
	public static final List<BaseReq> sent = Collections.synchronizedList(new ArrayList<BaseReq>());

	private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				sent.add(req);
				if (req instanceof SendAuth.Req) {
					// The user agrees at once: WeChat answers through <package>.wxapi.WXEntryActivity.
					Intent i = new Intent();
					i.setComponent(new ComponentName(context.getPackageName(),
							context.getPackageName() + ".wxapi.WXEntryActivity"));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra(EXTRA_AUTH_CODE, System.getProperty("letong.wx.user", "wx_student"));
					context.startActivity(i);
				}
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_AUTH_CODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = 0;
				resp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
