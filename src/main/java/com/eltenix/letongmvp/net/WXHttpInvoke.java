/*
 * Builds a sign-in API URL and posts to it, returning the first line of the reply. The
 * three-argument constructor targets the endpoint that exchanges an authorization code for an
 * access token. The two-argument one targets user info for a token and open id. Values go into the
 * query string as given.
 */
package com.eltenix.letongmvp.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WXHttpInvoke {
	private final String SERVER_URL = System.getProperty("letong.wx.url",
			"https://api.weixin.qq.com/sns/");
	private String url;

	public WXHttpInvoke(String access_token, String open_id) {
		url = SERVER_URL + "userinfo?access_token=" + access_token
				+ "&openid=" + open_id;
	}
	
	public WXHttpInvoke(String wx_app_id, String wx_app_se, String code) {
		url =SERVER_URL+"oauth2/access_token?appid=" + wx_app_id
				+ "&secret=" + wx_app_se + "&code=" + code
				+ "&grant_type=authorization_code";
	}

	/**
	 * Returns an empty string on any failure; the exception is only printed.
	 */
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
		String strRet = br.readLine();
		br.close();

		return strRet;
	}
}
