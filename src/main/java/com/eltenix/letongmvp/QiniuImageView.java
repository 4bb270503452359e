/*
 * Shows an image fetched from a URL: `setImageUrl` passes the URL and a Handler to the
 * application's `im` loader, and the Handler sets whatever `Bitmap` arrives in `msg.obj`.
 */
package com.eltenix.letongmvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class QiniuImageView extends ImageView {
	/**
	 * Application object cast in `init`; every constructor calls `init`, so this is set before
	 * `setImageUrl` can run.
	 */
	private MyApp myApp;
	private Context mContext;

	public QiniuImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public QiniuImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public QiniuImageView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		myApp = (MyApp) mContext.getApplicationContext();
	}

	/**
	 * Null, empty or over-300-character URLs are dropped silently and the current image stays.
	 */
	public void setImageUrl(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		if (url.length() > 300) {
			return;
		}
		myApp.im.loadBitmap(url, image_load);
	}

	/**
	 * Created during construction, so the no-argument Handler binds to the constructing thread's
	 * Looper and `setImageBitmap` runs there; a null bitmap changes nothing.
	 */
	private Handler image_load = new Handler() {
		public void handleMessage(Message msg) {
			Bitmap bmp = (Bitmap) msg.obj;
			if (bmp != null) {
				setImageBitmap(bmp);
			}
		}
	};
}
