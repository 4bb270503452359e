package com.eltenix.letongmvp;

import android.app.Application;

import com.eltenix.letongmvp.obj.LoginResult;
import com.eltenix.letongmvp.obj.StudentItem;
import com.eltenix.letongmvp.obj.WXUserInfo;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state: the logged-in user, the WeChat user and API, the picked students, the upload
 * manager and the image loader.
 */
public class MyApp extends Application {
	public static final String APP_ID = "wx0000000000000000";
	public static final String APP_SECRET = "00000000000000000000000000000000";

	// Uploads go to Qiniu, or to the host named by the system property letong.upload.host.
	public static UploadManager um = createUploadManager();

	public LoginResult tResult;
	public WXUserInfo wui;
	public IWXAPI wx_api;
	public List<StudentItem> student_list = new ArrayList<StudentItem>();
	public ImageManager im = new ImageManager();

	@Override
	public void onCreate() {
		super.onCreate();
		wx_api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		wx_api.registerApp(APP_ID);
	}

	private static UploadManager createUploadManager() {
		String host = System.getProperty("letong.upload.host");
		if (host == null) {
			return new UploadManager();
		}
		return new UploadManager(new Configuration.Builder()
				.zone(new FixedZone(new String[] { host })).useHttps(false).build());
	}
}
