/*
 * Calls one named server function by HTTP POST and turns its JSON reply into a JResult. The
 * constructor appends the function name to a base URL taken from a system property with a fixed
 * default. setParam calls queue form fields in order. invoke sends them UTF-8 form-encoded, reads
 * the reply, and hands the parsed object to JResult's list or single-item parser. Errors during
 * sending or parsing come back as code -1 with the exception message, so callers check code
 * instead of catching.
 */
package com.eltenix.letongmvp.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * className must name a class of type T, since JResult creates items from it by name.
 */
public class HttpInvoke<T extends IJsonParse> {
	private final String SERVER_URL = System.getProperty("letong.server.url",
			"http://203.0.113.10:1088/MVPWS.asmx/");
	private String url;
	/**
	 * Parallel lists: entry i here pairs with entry i of valueList, and repeated names are sent as
	 * repeated fields.
	 */
	private List<String> paramList;
	private List<String> valueList;
	private String className;

	public HttpInvoke(String _function, String _className) {
		paramList = new ArrayList<String>();
		valueList = new ArrayList<String>();
		url = SERVER_URL + _function;

		className = _className;
	}

	public void setParam(String param, String value) {
		paramList.add(param);
		valueList.add(value);
	}

	public void setParam(String param, int value) {
		paramList.add(param);
		valueList.add(String.format("%d", value));
	}

	public JResult<T> invoke(boolean isList) {
		JResult<T> result = new JResult<T>();
		try {
			result.json = httpRequest();
			JSONObject jo = new JSONObject(result.json);
			// isList picks ParseItemList, which fills items, over ParseItem, which fills item.
			if (isList)
				result.ParseItemList(jo, className);
			else
				result.ParseItem(jo, className);
		} catch (Exception e) {
			e.printStackTrace();
			result.code = -1;
			result.msg = e.getLocalizedMessage();
		}

		return result;
	}

	private String httpRequest() throws Exception {
		HttpPost postRequest = new HttpPost(url);
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		for (int i = 0; i < paramList.size(); i++) {
			postParameters.add(new BasicNameValuePair(paramList.get(i),
					valueList.get(i)));
		}

		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
				postParameters, "UTF-8");

		postRequest.setEntity(formEntity);

		// A new client is created for every request.
		HttpClient client = new DefaultHttpClient();

		HttpResponse response = client.execute(postRequest);
		InputStream is = response.getEntity().getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		// Only the first line of the body is returned, so the server reply must be single-line
		// JSON.
		String strRet = br.readLine();
		br.close();

		return strRet;
	}
}
