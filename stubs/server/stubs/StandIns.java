// The host's part for runs and tests under Robolectric: starts the stand-ins (backend, Qiniu upload host and
// media CDN, WeChat sign-in) once per JVM on the addresses the app's settings name, and lets Robolectric's
// MediaPlayer shadow play any data source (a device plays the real media; the shadow needs its length).
package stubs;

import java.io.IOException;
import java.net.URI;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class StandIns {
	public static Backend backend;
	public static WeChatSignIn wechat;

	public static synchronized Backend start() throws IOException {
		if (backend == null) {
			backend = Backend.start(URI.create(System.getProperty("letong.server.url")).getPort());
			String upload = System.getProperty("letong.upload.host");
			MediaHost.startUpload(Integer.parseInt(upload.substring(upload.indexOf(':') + 1)));
			MediaHost.startMedia(Integer.parseInt(System.getProperty("stub.media.port", "80")));
			wechat = WeChatSignIn.start(URI.create(System.getProperty("letong.wx.url")).getPort());
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		return backend;
	}
}
