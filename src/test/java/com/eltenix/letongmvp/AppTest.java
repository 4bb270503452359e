package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.eltenix.letongmvp.wxapi.WXEntryActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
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
}
