package com.eltenix.letongmvp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images by URL on a worker thread and keeps the latest ones in memory.
 */
public class ImageManager {
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

	/**
	 * Sends h one message whose obj is the bitmap, or null if it could not be loaded.
	 */
	public void loadBitmap(final String url, final Handler h) {
		Bitmap bmp = cache.get(url);
		if (bmp != null) {
			h.sendMessage(h.obtainMessage(0, bmp));
			return;
		}
		new Thread() {
			public void run() {
				Bitmap bmp = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream is = conn.getInputStream();
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bmp != null) {
					cache.put(url, bmp);
				}
				h.sendMessage(h.obtainMessage(0, bmp));
			}
		}.start();
	}
}
