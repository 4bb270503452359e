// Plain stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves; it plays the
// WeChat app's part on this machine. Called members only.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public int errCode;
}
