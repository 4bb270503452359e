package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** S1, S2: the launcher, the teacher's login. */
public class StartTest extends AppTest {
	@Test
	public void teacherLogsInFromTheLauncher() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		assertEquals(t.id, ((MyApp) home.getApplication()).tResult.id);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		Store.Teacher t = newTeacher();
		final LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.et_phone)).setText(t.phone);
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
	}
}
