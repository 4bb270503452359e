package com.eltenix.letongmvp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubs.Store;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotTP extends PublishTest {
	@Test
	public void shots() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		Method menu = PublishTest.class.getDeclaredMethod("menu", TeacherActivity.class, int.class);
		menu.setAccessible(true);
		Method take = PublishTest.class.getDeclaredMethod("takePhoto", Activity.class, int.class);
		take.setAccessible(true);
		Method choose = PublishTest.class.getDeclaredMethod("chooseStudents", Activity.class, int.class, Store.Student[].class);
		choose.setAccessible(true);
		NewHomework2Activity nh = open(NewHomework2Activity.class, (android.content.Intent) menu.invoke(this, home, R.id.btn_top2));
		take.invoke(this, nh, R.id.iv1);
		take.invoke(this, nh, R.id.iv2);
		choose.invoke(this, nh, R.id.rl_btn_select, new Store.Student[] { s });
		((EditText) nh.findViewById(R.id.et_remark)).setText("弹第5页");
		shot(nh, "/tmp/tP-nh2.png");
		NewLianerActivity nl = open(NewLianerActivity.class, (android.content.Intent) menu.invoke(this, home, R.id.btn_mid));
		shot(nl, "/tmp/tP-lianer.png");
		android.content.Intent i = new android.content.Intent().putExtra("lesson_id", "l1");
		ViewLessonActivity vl = open(ViewLessonActivity.class, i);
		waitFor(() -> vl.findViewById(R.id.btn_play).isEnabled());
		Thread.sleep(500);
		waitFor(() -> true);
		shot(vl, "/tmp/tP-lesson.png");
	}

	private static void shot(Activity a, String file) throws Exception {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
