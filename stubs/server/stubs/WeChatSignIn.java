// Stand-in for WeChat's sign-in web API (api.weixin.qq.com/sns/: oauth2/access_token and userinfo)
// that net/WXHttpInvoke calls. The sign-in code is the local user's name; openid = that name.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WeChatSignIn {
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // access_token -> code
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>(); // code -> nickname, headimgurl

	public static WeChatSignIn start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 0);
		final WeChatSignIn w = new WeChatSignIn();
		s.createContext("/sns/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				w.handle(ex);
			}
		});
		s.start();
		return w;
	}

	public void addUser(String code, String nickname, String headimgurl) {
		users.put(code, new String[] { nickname, headimgurl });
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject jo = new JSONObject();
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0)
						q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			if (path.endsWith("/oauth2/access_token")) {
				// The appid, secret and grant_type parameters are ignored, and a code may be used
				// any number of times, where WeChat checks them and accepts each code only once.
				String code = q.get("code");
				if (code == null || code.isEmpty()) {
					jo.put("errcode", 40029).put("errmsg", "invalid code");
				} else {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, code);
					jo.put("access_token", token).put("expires_in", 7200)
							.put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
							.put("openid", code).put("scope", "snsapi_userinfo");
				}
			} else if (path.endsWith("/userinfo")) {
				String code = q.get("access_token") == null ? null : tokens.get(q.get("access_token"));
				if (code == null || !code.equals(q.get("openid"))) {
					jo.put("errcode", 40001).put("errmsg", "invalid credential, access_token is invalid or not latest");
				} else {
					// Only openid, nickname and headimgurl are returned; WeChat's userinfo also
					// carries fields such as sex, province, city, country and privilege.
					String[] u = users.get(code);
					jo.put("openid", code).put("nickname", u == null ? code : u[0])
							.put("headimgurl", u == null ? "" : u[1]);
				}
			} else {
				jo.put("errcode", 40066).put("errmsg", "invalid url");
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = jo.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
