/*
 * Checks how HttpInvoke turns the server's JSON reply envelope into a JResult, using an HTTP
 * server on loopback, inside the test process, that returns canned bodies. Each test goes through
 * call, which points the letong.server.url property at that server, posts two fixed form
 * parameters and invokes in list or single mode. The handler records the raw request body in
 * lastBody and picks its reply by the last path segment of the request. The replies map, the
 * server and lastBody are static and shared by every test, so start fills them once and stop shuts
 * the server down.
 */
package com.eltenix.letongmvp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.ImgItem;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.LoginResult;
import com.eltenix.letongmvp.obj.SampleItem;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.StudentItem;
import com.eltenix.letongmvp.obj.TeacherInfoItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reply envelope as net/HttpInvoke and JResult read it, against a tiny local server. */
public class JResultTest {
	/**
	 * Canned replies keyed by method name, the URL segment after /MVPWS.asmx/; some lack a code or
	 * carry an obj of the wrong shape.
	 */
	private static final Map<String, String> replies = new HashMap<String, String>();
	private static HttpServer server;
	/**
	 * Body of the most recent request, written on the server's thread and read by the test once
	 * the call has returned.
	 */
	private static String lastBody;
	/**
	 * Read once when the class loads, before call overwrites the property, so stop can put the
	 * value back.
	 */
	private static final String SERVER_URL = System.getProperty("letong.server.url");

	@BeforeClass
	public static void start() throws Exception {
		replies.put("imgs", "{\"code\":0,\"msg\":\"\",\"obj\":[{\"img_url\":\"u1\",\"img_index\":2},{\"img_url\":\"u2\"}],\"page\":null}");
		replies.put("students", "{\"code\":0,\"obj\":{\"list\":[{\"id\":\"s1\",\"nickname\":\"Ann\"}]},"
				+ "\"page\":{\"total_count\":11,\"page_count\":2,\"page_no\":1}}");
		replies.put("samples", "{\"code\":0,\"obj\":[{\"id\":\"9\",\"title\":\"t\",\"bbs_list\":[{\"nickname\":\"n\",\"content\":\"c\"}]}]}");
		replies.put("login", "{\"code\":0,\"obj\":{\"id\":\"t1\",\"role\":1,\"teacher_name\":\"NULL\",\"nickname\":\"null\"}}");
		replies.put("info", "{\"code\":0,\"obj\":{\"weixin\":\"w\"}}");
		replies.put("int", "{\"code\":0,\"obj\":3}");
		replies.put("badint", "{\"code\":0,\"obj\":\"x\"}");
		replies.put("token", "{\"code\":0,\"obj\":\"ak:sign:e30=\"}");
		replies.put("nocode", "{\"obj\":[{\"img_url\":\"u1\"}]}");
		replies.put("badlist", "{\"code\":0,\"obj\":[{\"img_url\":\"u1\"},3]}");
		replies.put("baditem", "{\"code\":0,\"obj\":{\"id\":\"h1\",\"img_list\":\"x\"}}");
		replies.put("refused", "{\"code\":2,\"msg\":\"wrong password\",\"obj\":\"\"}");
		// Port 0 lets the system pick a free port; call reads it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/MVPWS.asmx/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					// The \\A delimiter makes next() return the whole body as a single token.
					lastBody = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
					String path = ex.getRequestURI().getPath();
					// A request to /MVPWS.asmx/imgs gives the key "imgs".
					byte[] b = replies.get(path.substring(path.lastIndexOf('/') + 1)).getBytes("UTF-8");
					ex.sendResponseHeaders(200, b.length);
					OutputStream os = ex.getResponseBody();
					os.write(b);
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		System.setProperty("letong.server.url", SERVER_URL); // the app's tests that follow use the stand-in
	}

	private static <T extends IJsonParse> JResult<T> call(String method, Class<T> c, boolean isList) {
		// Set on every call rather than once in start, because failedCall points the property at a
		// dead port and JUnit does not fix the order of tests.
		System.setProperty("letong.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/MVPWS.asmx/");
		HttpInvoke<T> hi = new HttpInvoke<T>(method, c.getName());
		hi.setParam("teacher_id", "t1");
		// The lists test expects the body "teacher_id=t1&count=10", so parameters must go out in
		// the order they were set, with the int sent as text.
		hi.setParam("count", 10);
		return hi.invoke(isList);
	}

	@Test
	public void lists() {
		JResult<ImgItem> imgs = call("imgs", ImgItem.class, true);
		assertEquals("teacher_id=t1&count=10", lastBody);
		assertEquals(0, imgs.code);
		assertEquals(2, imgs.items.size());
		assertEquals("u1", imgs.items.get(0).img_url);
		assertEquals(2, imgs.items.get(0).img_index);
		// The second entry has no img_index and is expected to read as 0.
		assertEquals(0, imgs.items.get(1).img_index);
		// The imgs reply carries "page":null, yet page is expected to be present with page_no 0.
		assertEquals(0, imgs.page.page_no);

		JResult<StudentItem> st = call("students", StudentItem.class, true);
		assertEquals(1, st.items.size());
		assertEquals("Ann", st.items.get(0).nickname);
		// A field absent from the reply is expected as "" for a string and false for a boolean.
		assertEquals("", st.items.get(0).photo);
		assertFalse(st.items.get(0).bCheck);
		assertEquals(11, st.page.total_count);
		assertEquals(2, st.page.page_count);
		assertEquals(1, st.page.page_no);

		SampleItem s = call("samples", SampleItem.class, true).items.get(0);
		assertEquals("t", s.title);
		assertEquals("", s.video_url);
		assertEquals("c", s.bbs_list.get(0).content);
		assertEquals("", s.bbs_list.get(0).create_date);

		// A reply without its code, or with a list entry that isn't an object, is a failed call.
		assertEquals(-1, call("nocode", ImgItem.class, true).code);
		JResult<ImgItem> bad = call("badlist", ImgItem.class, true);
		assertEquals(-1, bad.code);
		assertNotNull(bad.msg);
	}

	@Test
	public void singles() {
		LoginResult lr = call("login", LoginResult.class, false).item;
		assertEquals("t1", lr.id);
		assertEquals(1, lr.role);
		// Uppercase "NULL" is expected to become "", while lowercase "null" on the next line is
		// kept as text.
		assertEquals("", lr.teacher_name);
		assertEquals("null", lr.nickname);
		assertEquals("", lr.phone);

		TeacherInfoItem ti = call("info", TeacherInfoItem.class, false).item;
		assertEquals("w", ti.weixin);
		assertEquals("", ti.org_name);

		assertEquals(3, call("int", IntItem.class, false).item.num);
		// An obj of the wrong type, here a string where a number is wanted, fails the whole call
		// with code -1.
		assertEquals(-1, call("badint", IntItem.class, false).code);
		assertEquals(-1, call("baditem", HomeworkItem.class, false).code);
		assertEquals("ak:sign:e30=", call("token", StringResult.class, false).item.result);

		// A non-zero code is passed through with the server's msg, and no item is built.
		JResult<IntItem> refused = call("refused", IntItem.class, false);
		assertEquals(2, refused.code);
		assertEquals("wrong password", refused.msg);
		assertNull(refused.item);
	}

	@Test
	public void failedCall() throws Exception {
		// Binding port 0 and closing at once yields a port that is very likely unused, so the
		// connection is refused and invoke is expected to return a failed result, not throw.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		System.setProperty("letong.server.url", "http://127.0.0.1:" + port + "/MVPWS.asmx/");
		JResult<StudentItem> r = new HttpInvoke<StudentItem>("students", StudentItem.class.getName()).invoke(true);
		assertEquals(-1, r.code);
		assertNotNull(r.msg);
		assertTrue(r.msg.length() > 0);
		assertNull(r.items);
	}
}
