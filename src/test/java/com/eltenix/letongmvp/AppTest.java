package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenix.letongmvp.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.StandIns;
import stubs.Store;

/** Base of the app's tests: the stand-ins run, and the app starts from its launcher as its users start it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static int seq;
	private static final Path SD_CARD = sdCard();
	protected Backend backend;
	protected Store store;

	@Before
	public void startStandIns() throws Exception {
		backend = StandIns.start();
		store = backend.store;
		// As on a device: the SD card is mounted and keeps one path all run long (screens keep it in static fields).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(SD_CARD);
	}

	/**
	 * Lets the app's worker threads (unnamed, so "Thread-N") end and post back, so that none reaches
	 * into the next test's start; one still sleeping after 2 s, such as a code countdown, is interrupted.
	 */
	@After
	public void workersDone() throws Exception {
		long start = System.currentTimeMillis();
		List<Thread> left;
		while (!(left = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("Thread-\\d+"))
				.collect(Collectors.toList())).isEmpty() && System.currentTimeMillis() - start < 10000) {
			if (System.currentTimeMillis() - start > 2000)
				left.forEach(Thread::interrupt);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Path sdCard() {
		try {
			return Files.createTempDirectory("sdcard");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs what the app's worker threads post back to the UI thread until done holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits for the next screen that activity a starts and returns its intent. */
	protected static Intent nextStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	protected static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	protected static synchronized String unique() {
		return String.format("%04d", ++seq);
	}

	protected Store.Teacher newTeacher() {
		synchronized (store) {
			return store.addTeacher("1390000" + unique(), "pw" + seq, "王老师" + seq, "");
		}
	}

	/** A student bound to teacher t (t null: not bound). */
	protected Store.Student newStudent(Store.Teacher t) {
		synchronized (store) {
			Store.Student s = store.addStudent("wx_" + unique(), "小明" + seq, "");
			if (t != null)
				s.teacher_id = t.id;
			return s;
		}
	}

	/** Logs teacher t in through the launcher and returns the TeacherActivity it opens. */
	protected TeacherActivity loginTeacher(Store.Teacher t) throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.et_phone)).setText(t.phone);
		((EditText) login.findViewById(R.id.et_password)).setText(t.password);
		login.findViewById(R.id.btn_login).performClick();
		Intent next = nextStarted(login);
		assertEquals(TeacherActivity.class.getName(), next.getComponent().getClassName());
		return open(TeacherActivity.class, next);
	}

	/** Signs student s in with WeChat from the launcher; returns the intent of the screen that follows. */
	protected Intent wechatLogin(Store.Student s) throws Exception {
		System.setProperty("letong.wx.user", s.open_id);
		LoginActivity login = open(LoginActivity.class, new Intent());
		forget();
		login.findViewById(R.id.btn_wx).performClick();
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(answer);
		WXEntryActivity entry = open(WXEntryActivity.class, answer);
		Intent next = nextStarted(entry);
		return next;
	}

	/** Logs student s in with WeChat and returns the StudentActivity it opens. */
	protected StudentActivity loginStudent(Store.Student s) throws Exception {
		Intent next = wechatLogin(s);
		assertEquals(StudentActivity.class.getName(), next.getComponent().getClassName());
		return open(StudentActivity.class, next);
	}

	/** Forgets the screens started so far (for a result or not). */
	protected static void forget() {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	// ---------- seeding the store

	/** A homework group of teacher t with pictures imgs (the first is its cover). */
	protected Store.Group group(Store.Teacher t, String type, String... imgs) {
		synchronized (store) {
			Store.Group g = new Store.Group();
			g.id = store.newId("g");
			g.teacher_id = t.id;
			g.h_type = type;
			g.create_date = Store.now();
			g.remark = "第" + g.id + "课";
			for (String i : imgs)
				g.images.add(i);
			g.img_url = imgs.length > 0 ? imgs[0] : "";
			store.groups.add(g);
			return g;
		}
	}

	/** Homework of group g for student s; video non-empty = handed in. */
	protected Store.Homework assign(Store.Group g, Store.Student s, String video) {
		synchronized (store) {
			Store.Homework h = new Store.Homework();
			h.id = store.newId("h");
			h.group_id = g.id;
			h.teacher_id = g.teacher_id;
			h.student_id = s.id;
			h.h_type = g.h_type;
			h.create_date = g.create_date;
			h.remark = g.remark;
			h.img_url = g.img_url;
			h.images.addAll(g.images);
			h.video_url = video;
			h.submit_date = video.isEmpty() ? "" : Store.now();
			store.homework.add(h);
			return h;
		}
	}

	/** A practice record of s (as student_up_exercise leaves it), dated `date`. */
	protected Store.Homework practice(Store.Student s, String date) {
		synchronized (store) {
			Store.Homework h = new Store.Homework();
			h.id = store.newId("h");
			h.teacher_id = s.teacher_id;
			h.student_id = s.id;
			h.h_type = "练习记录";
			h.create_date = h.submit_date = date;
			h.video_url = "http://media.example/" + h.id + ".mp4";
			store.homework.add(h);
			return h;
		}
	}

	/** A prize of teacher t, pictured by cover1.png. */
	protected Store.Prize prize(Store.Teacher t, String name, int score) {
		synchronized (store) {
			Store.Prize z = new Store.Prize();
			z.id = store.newId("p");
			z.teacher_id = t.id;
			z.name = name;
			z.score = score;
			z.img_url = "http://media.example/cover1.png";
			store.prizes.add(z);
			return z;
		}
	}

	/** Student s's request for prize z (status 0 pending, 1 granted). */
	protected Store.Request request(Store.Student s, Store.Prize z, int status) {
		synchronized (store) {
			Store.Request q = new Store.Request();
			q.id = store.newId("r");
			q.prize_id = z.id;
			q.student_id = s.id;
			q.cost = z.score;
			q.status = status;
			q.op_time_student = Store.now();
			q.op_time_teacher = status == 1 ? Store.now() : "";
			store.requests.add(q);
			return q;
		}
	}

	/** A sample lesson (精品课堂) video of teacher t. */
	protected Store.Sample sample(Store.Teacher t, String title, String remark) {
		synchronized (store) {
			Store.Sample m = new Store.Sample();
			m.id = store.newId("m");
			m.teacher_id = t.id;
			m.title = title;
			m.remark = remark;
			m.create_date = Store.now();
			m.video_url = "http://media.example/" + m.id + ".mp4.small";
			store.samples.add(m);
			return m;
		}
	}

	// ---------- what the user sees and touches

	/** The app's own adapter of a list (an XListView wraps it with a header and a footer). */
	protected static Adapter adapter(ListView lv) {
		Adapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Row pos of a list, as its adapter draws it. */
	protected static View row(ListView lv, int pos) {
		return adapter(lv).getView(pos, null, lv);
	}

	/** The text of TextView id under v. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts a user sees in v, in order, each followed by '|' (a list's rows included). */
	protected static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ListView)
			for (int i = 0; i < adapter((ListView) v).getCount(); i++)
				sb.append(texts(row((ListView) v, i)));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Appends the non-empty texts a user sees in v to sb, each followed by a space. */
	protected static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Taps "查看更多" under an XListView. */
	protected static void more(ListView lv) {
		((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0).performClick();
	}

	/** Taps the share popup's entry (R.id.rl0 chat, R.id.rl1 timeline); returns the request WeChat got. */
	protected static SendMessageToWX.Req share(int entry) throws Exception {
		int n = WXAPIFactory.sent.size();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		waitFor(() -> WXAPIFactory.sent.size() > n);
		return (SendMessageToWX.Req) WXAPIFactory.sent.get(n);
	}

	// ---------- what the device writes and hands back

	/** A 1200x900 JPEG at f. */
	protected static void jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** A small red PNG at path. */
	protected static void writePng(String path) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A 2-second movie at f: an ftyp box of brand ("isom", "3gp4") and a moov/mvhd box. */
	protected static void movie(File f, String brand) throws Exception {
		f.getParentFile().mkdirs();
		ByteBuffer b = ByteBuffer.allocate(16 + 8 + 108);
		b.putInt(16).put(("ftyp" + brand).getBytes()).putInt(0);
		b.putInt(8 + 108).put("moov".getBytes());
		b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2000);
		Files.write(f.toPath(), b.array());
	}

	/** The camera that a started with cam writes a JPEG where cam asked and returns RESULT_OK. */
	protected static void captured(Activity a, Intent cam) throws Exception {
		jpeg(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
	}

	/** The picker that a started with request hands back file f. */
	protected static void picked(Activity a, Intent request, File f) {
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** A test step that may throw. */
	protected interface Step {
		void run() throws Exception;
	}

	/** Runs step while the backend can't be reached (a closed port), then points the app back at the stand-in. */
	protected static void serverDown(Step step) throws Exception {
		serverAt("http://127.0.0.1:1/MVPWS.asmx/", step);
	}

	/** Runs step while a tiny local server gives every backend call the same reply. */
	protected static void serverAnswers(String reply, Step step) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			serverAt("http://127.0.0.1:" + server.getAddress().getPort() + "/MVPWS.asmx/", step);
		} finally {
			server.stop(0);
		}
	}

	private static void serverAt(String at, Step step) throws Exception {
		String url = System.getProperty("letong.server.url");
		System.setProperty("letong.server.url", at);
		try {
			step.run();
		} finally {
			System.setProperty("letong.server.url", url);
		}
	}

	/** Taps v while the backend is unreachable: a's progress closes with a message. */
	protected static void noServer(Activity a, View v) throws Exception {
		int toasts = ShadowToast.shownToastCount();
		serverDown(() -> {
			v.performClick();
			waitFor(() -> ShadowToast.shownToastCount() > toasts && !cpd(a).isShowing());
		});
	}

	/** Screen a's progress dialog. */
	protected static Dialog cpd(Activity a) throws Exception {
		Field f = a.getClass().getDeclaredField("cpd");
		f.setAccessible(true);
		return (Dialog) f.get(a);
	}

	/** The bytes the stand-in hosts serve at url. */
	protected static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
