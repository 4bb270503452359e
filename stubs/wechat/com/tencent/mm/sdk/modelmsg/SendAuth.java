// Plain stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves; it plays the
// WeChat app's part on this machine. Called members only.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;

public final class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
	}

	public static class Resp extends BaseResp {
		public String code;
	}
}
