package com.eltenix.letongmvp.net;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

public class QiniuUpload {
	private static final UploadManager um=new UploadManager();
	/**
	 * Waits for the upload (so call it off the UI thread) and returns the file's URL, or null
	 * when the file was not stored.
	 */
	public static String upload(String path,String key,String token){
		String strRet ="http://uploads.cdn.example/";
		try {
			File file=new File(path);
			ResponseInfo rinfo = um.syncPut(file, key, token, null);
			if (!rinfo.isOK())
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return strRet+key;
	}
}
