// Plain stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves; it plays the
// WeChat app's part on this machine. Called members only.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.openapi.BaseReq;

public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
