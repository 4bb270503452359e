/*
 * Drives the app's start screens under Robolectric: each test opens an activity with the AppTest
 * helpers, fills its fields, clicks, and then checks the toast, the next started intent or the
 * result code. It then reads the shared store under its lock to confirm what the backend saved.
 * MyApp, reached through app(), carries the signed-in record in tResult and the WeChat user in wui
 * from screen to screen. Codes are read back with backend.lastVcode, so sendVcode has to run
 * before a code is typed.
 */
package com.eltenix.letongmvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.Store;

/** The launcher, the teacher's login, registering, resetting the password; the student's WeChat sign-in and binding. */
public class StartTest extends AppTest {
	@Test
	public void teacherLogsInFromTheLauncher() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		// The login leaves the teacher's record on the application, where later screens read it.
		assertEquals(t.id, ((MyApp) home.getApplication()).tResult.id);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		Store.Teacher t = newTeacher();
		final LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.et_phone)).setText(t.phone);
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The refusal comes back after the click returns, so the test waits for a toast before
		// comparing its text.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void teacherRegistersWithAnAvatarAndLogsIn() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.btn_register).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		assertEquals(TRegisterActivity.class.getName(), toRegister.getComponent().getClassName());
		TRegisterActivity reg = open(TRegisterActivity.class, toRegister);
		// The unique suffix gives a number that no earlier test has registered in the shared
		// store.
		String phone = "1370000" + unique();
		sendVcode(reg, phone);
		// The avatar: a photo picked from the album, then cropped by the crop app into the file the screen names.
		reg.findViewById(R.id.rl_photo).performClick();
		// The bottom button of the photo dialog is the choice that starts ACTION_PICK, as the
		// assertion below shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		File picked = File.createTempFile("album", ".png");
		writePng(picked.getPath());
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked file is handed back as the pick result, and the screen answers by starting
		// the crop on that file's Uri.
		picked(reg, pick, picked);
		Intent crop = shadowOf(reg).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		// The crop is simulated by copying the picked image to the "output" file the screen asked
		// for; mkdirs is needed because Files.copy does not create missing parent directories.
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		cropped.getParentFile().mkdirs();
		Files.copy(picked.toPath(), cropped.toPath());
		// An empty RESULT_OK intent is enough here, because the screen reads the cropped file from
		// the path it chose.
		shadowOf(reg).receiveResult(crop, Activity.RESULT_OK, new Intent());
		type(reg, R.id.et_nickname, "李老师");
		type(reg, R.id.et_vcode, backend.lastVcode(phone));
		type(reg, R.id.et_pswd1, "secret1");
		type(reg, R.id.et_pswd2, "secret1");
		noServer(reg, reg.findViewById(R.id.btn_ok)); // the upload token request fails: the progress closes with a message
		// This second click follows the failed one, so the form has to stay usable after the
		// failure for the registration to go through.
		reg.findViewById(R.id.btn_ok).performClick();
		waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Store.Teacher t;
		// The backend writes the store from another thread, so reads take its lock.
		synchronized (store) {
			t = store.teacherByPhone(phone);
		}
		assertEquals("李老师", t.nickname);
		assertEquals("http://photos.example/" + cropped.getName(), t.photo);
		// The fetched bytes match the cropped file, which proves that the cropped file is the one
		// that was uploaded.
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(t.photo));
		assertEquals(t.id, backAtLauncher(login, toRegister, phone, "secret1"));
	}

	@Test
	public void teacherResetsThePasswordAndLogsIn() throws Exception {
		Store.Teacher t = newTeacher();
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.btn_reset).performClick();
		Intent toReset = shadowOf(login).getNextStartedActivity();
		assertEquals(TResetpswdActivity.class.getName(), toReset.getComponent().getClassName());
		TResetpswdActivity reset = open(TResetpswdActivity.class, toReset);
		sendVcode(reset, t.phone);
		type(reset, R.id.et_vcode, backend.lastVcode(t.phone));
		type(reset, R.id.et_pswd1, "newpw");
		type(reset, R.id.et_pswd2, "newpw");
		reset.findViewById(R.id.btn_ok).performClick();
		waitFor(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			assertEquals("newpw", t.password);
		}
		assertEquals(t.id, backAtLauncher(login, toReset, t.phone, "newpw"));
	}

	@Test
	public void teacherFormsRefuseIncompleteOrMismatchedInput() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// An empty phone is refused on the device before any request is sent.
		type(login, R.id.et_phone, "");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());

		String phone = "1360000" + unique();
		// Both forms share field ids, so the same checks run against each.
		for (Activity a : new Activity[] { open(TRegisterActivity.class, new Intent()), open(TResetpswdActivity.class, new Intent()) }) {
			// Seven digits fail the local phone check.
			type(a, R.id.et_phone, "1360000");
			a.findViewById(R.id.btn_send_vcode).performClick();
			assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
			// Only the reset form asks the server whether the number exists. After the refusal the
			// send button must be enabled again so a retry is possible.
			if (a instanceof TResetpswdActivity) {
				type(a, R.id.et_phone, phone);
				a.findViewById(R.id.btn_send_vcode).performClick();
				waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
				assertTrue(a.findViewById(R.id.btn_send_vcode).isEnabled());
			}
			if (a instanceof TRegisterActivity)
				type(a, R.id.et_nickname, "周老师");
			type(a, R.id.et_phone, phone);
			type(a, R.id.et_pswd1, "pw1");
			type(a, R.id.et_pswd2, "pw2");
			a.findViewById(R.id.btn_ok).performClick();
			// The code field is still empty, so the form counts as incomplete.
			assertEquals("信息输入不全，请检查", ShadowToast.getTextOfLatestToast());
			type(a, R.id.et_vcode, "1234");
			a.findViewById(R.id.btn_ok).performClick();
			// With every field filled, the differing passwords are caught next.
			assertEquals("两个密码不一致，请检查", ShadowToast.getTextOfLatestToast());
		}
		// Neither form reached the server with the valid number: the register form stopped at the
		// local checks, and the reset request was refused. So no teacher and no code exist for it.
		synchronized (store) {
			assertNull(store.teacherByPhone(phone));
			assertNull(store.vcodes.get(phone));
		}
	}

	@Test
	public void studentSignsInWithWeChat() throws Exception {
		Store.Student known = newStudent(newTeacher());
		// A known WeChat user goes straight in, and their record becomes tResult.
		loginStudent(known);
		assertEquals(known.id, app().tResult.id);
		PersonInfoActivity info = newStudentSignsIn("小红");
		// A new user's screen starts with the nickname WeChat supplied.
		assertEquals("小红", ((EditText) info.findViewById(R.id.et_nickname)).getText().toString());
	}

	@Test
	public void newStudentSetsANicknameAndBindsATeacher() throws Exception {
		Store.Teacher t = newTeacher();
		PersonInfoActivity info = newStudentSignsIn("小红");
		type(info, R.id.et_nickname, "小红红");
		type(info, R.id.et_code, t.code);
		info.findViewById(R.id.btn_ok).performClick();
		Intent next = nextStarted(info);
		assertEquals(StudentActivity.class.getName(), next.getComponent().getClassName());
		// One toast reports both the nickname change and the binding.
		assertEquals("昵称修改成功，绑定老师成功，欢迎您，小红红", ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			Store.Student s = store.studentByOpenId(app().wui.openid);
			assertEquals("小红红", s.nickname);
			assertEquals(t.id, s.teacher_id);
			assertEquals(s.id, app().tResult.id);
		}
		StudentActivity home = open(StudentActivity.class, next);
		// Tapping the avatar on the student home reopens the profile screen.
		home.findViewById(R.id.iv_photo).performClick();
		assertEquals(PersonInfoActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void personInfoRefusesAMissingNicknameOrAWrongInviteCode() throws Exception {
		PersonInfoActivity info = newStudentSignsIn("小红");
		type(info, R.id.et_nickname, "");
		type(info, R.id.et_code, "ABCD");
		info.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		type(info, R.id.et_nickname, "小红");
		type(info, R.id.et_code, "ABC");
		info.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入4位邀请码", ShadowToast.getTextOfLatestToast());
		// This picks a code that no teacher holds. It keeps rewriting it as "Z" plus the tail of a
		// unique value while a teacher still owns it.
		String wrong = "ZZZZ";
		synchronized (store) {
			while (store.teacherByCode(wrong) != null)
				wrong = "Z" + unique().substring(1);
		}
		type(info, R.id.et_code, wrong);
		info.findViewById(R.id.btn_ok).performClick();
		// Only the start of the message is fixed.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("邀请码错误"));
		assertNull(shadowOf(info).getNextStartedActivity());
		synchronized (store) {
			// A refused code leaves the student unbound, shown as an empty teacher_id.
			assertEquals("", store.studentByOpenId(app().wui.openid).teacher_id);
		}
	}

	@Test
	public void aFailedNicknameUpdateKeepsTheSignIn() throws Exception {
		PersonInfoActivity info = newStudentSignsIn("小红");
		Object signedIn = app().tResult;
		type(info, R.id.et_code, "ABCD");
		noServer(info, info.findViewById(R.id.btn_ok));
		// The failure toast ends with the name of the failed request.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" student_update"));
		// The same object is still there, so the failed update did not replace or clear the
		// sign-in.
		assertSame(signedIn, app().tResult);
	}


	private static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void sendVcode(Activity a, String phone) throws Exception {
		type(a, R.id.et_phone, phone);
		a.findViewById(R.id.btn_send_vcode).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen that the launcher started for a result returned RESULT_OK: the form shows the saved login, which logs in. */
	private static String backAtLauncher(LoginActivity login, Intent request, String phone, String password) throws Exception {
		// The launcher receives the result it asked for, and the form fills itself with the saved
		// phone and password.
		shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(phone, ((EditText) login.findViewById(R.id.et_phone)).getText().toString());
		assertEquals(password, ((EditText) login.findViewById(R.id.et_password)).getText().toString());
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(TeacherActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// This returns the id that the new login stored, so callers can compare it with the
		// teacher they expect.
		return app().tResult.id;
	}

	/** A WeChat user unknown to the backend signs in: PersonInfoActivity opens. */
	private PersonInfoActivity newStudentSignsIn(String nickname) throws Exception {
		// The fresh open id is registered with StandIns.wechat only, and not in the store, so the
		// backend treats the user as new.
		Store.Student fresh = new Store.Student();
		fresh.open_id = "wx_new" + unique();
		StandIns.wechat.addUser(fresh.open_id, nickname, "");
		Intent next = wechatLogin(fresh);
		assertEquals(PersonInfoActivity.class.getName(), next.getComponent().getClassName());
		// The WeChat user is kept on MyApp for the profile screen.
		assertEquals(fresh.open_id, app().wui.openid);
		return open(PersonInfoActivity.class, next);
	}
}
