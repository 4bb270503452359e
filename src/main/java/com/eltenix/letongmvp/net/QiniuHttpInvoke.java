/*
 * Sends a bodyless POST to a caller-given URL and returns the whole response body as one string.
 * Any failure is printed and yields an empty string, so failure and an empty body look the same.
 */
package com.eltenix.letongmvp.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class QiniuHttpInvoke {
	
	private String url;

	public QiniuHttpInvoke(String _url) {
		url = _url;
	}

	public String invoke() {
		String strRet = "";
		try {
			strRet = httpRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strRet;
	}

	private String httpRequest() throws Exception {
		HttpPost postRequest = new HttpPost(url);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(postRequest);
		InputStream is = response.getEntity().getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb=new StringBuilder();
		// Reads to end of stream; line breaks are dropped, so the lines are joined directly.
		while (true) {
			String str=br.readLine();
			if(str==null)
				break;
			sb.append(str);
		}
		String strRet = sb.toString();
		br.close();

		return strRet;
	}
}
