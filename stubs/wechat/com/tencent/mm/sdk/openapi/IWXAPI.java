// Plain stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves; it plays the
// WeChat app's part on this machine. Called members only.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
