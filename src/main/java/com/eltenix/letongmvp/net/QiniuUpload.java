package com.eltenix.letongmvp.net;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

import org.json.JSONObject;

public class QiniuUpload {
	private static final UploadManager um=new UploadManager();
	public static String upload(String path,String key,String token){
		String strRet ="http://uploads.cdn.example/";
		try {
			File file=new File(path);
			um.put(file, key, token, new UpCompletionHandler() {
				
				@Override
				public void complete(String key, ResponseInfo rinfo, JSONObject response) {
				}
			}, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strRet+key;
	}
}
