/*
 * Robolectric tests that drive each way a teacher publishes homework: photos for playing, a score
 * lesson for sight-singing, an accompaniment lesson, and a recording for ear training. Each test
 * makes a teacher and students in the shared stub store and signs in. It opens a screen from the
 * publish menu and plays the camera, gallery and student picker through the helpers below. It then
 * taps OK and reads the resulting group and homework rows back from the store. The field asked
 * ties child() to the matching back() call, and shot with Gallery.files gives each gallery pick
 * its own content URI and file.
 */
package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** Publishing homework from the teacher's publish menu. */
public class PublishTest extends AppTest {
	/**
	 * The request the parent screen made, set by child() and read by back(), so each back() must
	 * follow its own child() with no other child() call in between.
	 */
	private ShadowActivity.IntentForResult asked;
	/**
	 * Counts gallery picks so each URI is distinct, e.g. the third pick in a test becomes
	 * images/3.
	 */
	private int shot;

	@Test
	public void publishPlayingHomeworkFromPhotos() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s1 = newStudent(t), s2 = newStudent(t), s3 = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		NewHomework2Activity nh = open(NewHomework2Activity.class, menu(home, R.id.btn_top2));
		takePhoto(nh, R.id.iv1);
		pickPhoto(nh, R.id.iv2);
		chooseStudents(nh, R.id.rl_btn_select, s1, s2);
		// The chosen students are listed on the screen in the order they were ticked, and s3 is
		// left out.
		assertEquals(Arrays.asList(s1.nickname, s2.nickname), rows((ListView) nh.findViewById(R.id.lv_student)));
		((EditText) nh.findViewById(R.id.et_remark)).setText("弹第5页");
		dump(nh);
		nh.findViewById(R.id.btn_ok).performClick();
		// Publishing runs in the background, so the test waits for the screen to finish rather
		// than checking right after the tap.
		waitFor(() -> nh.isFinishing());

		// The newest group of this teacher is the one just published; the remark and the type come
		// from the menu entry btn_top2.
		Store.Group g = lastGroup(t);
		assertEquals("弹奏", g.h_type);
		assertEquals("弹第5页", g.remark);
		assertEquals(2, g.images.size());
		// Each image must be on the CDN host and fetch more than 1000 bytes, so the JPEG data
		// itself was uploaded and not just a name.
		for (String u : g.images)
			assertTrue(u, u.startsWith("http://cdn.example/") && fetch(u).length > 1000);
		assertEquals(Arrays.asList(s1.id, s2.id), studentsOf(g));

		// The home list only shows the new group after a refresh; the count 0/2 means two students
		// were given the homework and none has handed it in.
		home.findViewById(R.id.btn_refresh).performClick();
		ListView groups = home.findViewById(R.id.lv_group);
		waitFor(() -> rows(groups).toString().contains("弹第5页"));
		assertTrue(rows(groups).toString(), rows(groups).toString().contains("已提交：0/2 人"));
		assertTrue(homeworkOf(s1).contains("弹第5页"));
		// Only students who were ticked get the homework; s3 was never chosen.
		assertFalse(homeworkOf(s3).contains("弹第5页"));
	}

	@Test
	public void photoSlotsAddViewAndDrop() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		NewHomework2Activity nh = open(NewHomework2Activity.class, menu(home, R.id.btn_top1));
		takePhoto(nh, R.id.iv1);
		pickPhoto(nh, R.id.iv2);
		ImageView iv1 = nh.findViewById(R.id.iv1), iv2 = nh.findViewById(R.id.iv2), iv3 = nh.findViewById(R.id.iv3);
		// After two photos, only the next empty slot shows the add picture, set as its background
		// and not as its drawable.
		assertTrue(shows(iv1) && shows(iv2) && !shows(iv3));
		assertEquals(R.drawable.imgadd2, shadowOf(iv3.getBackground()).getCreatedFromResId());
		// a slot past the add slot does nothing
		Dialog before = ShadowDialog.getLatestDialog();
		nh.findViewById(R.id.iv5).performClick();
		// The same latest dialog means tapping iv5 showed no picker dialog and started nothing.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(nh).getNextStartedActivityForResult());

		// view the second photo, go back: kept; view the first and drop it: the second moves up
		nh.findViewById(R.id.iv2).performClick();
		// A slot that already has a photo opens the local viewer for a result instead of the
		// picker dialog.
		ViewImageLocalActivity v = child(nh, ViewImageLocalActivity.class);
		String second = v.getIntent().getStringExtra("file");
		assertTrue(shows(v.findViewById(R.id.iv_img)));
		v.findViewById(R.id.btn_finish).performClick();
		// Leaving the viewer with btn_finish keeps the photo in place.
		back(nh, v);
		assertTrue(shows(iv2));
		nh.findViewById(R.id.iv1).performClick();
		v = child(nh, ViewImageLocalActivity.class);
		dump(v);
		v.findViewById(R.id.btn_del).performClick();
		back(nh, v);
		// Deleting the first photo shifts the rest up one slot, so iv2 becomes the add slot again.
		assertTrue(shows(iv1) && !shows(iv2));
		assertEquals(R.drawable.imgadd2, shadowOf(iv2.getBackground()).getCreatedFromResId());
		nh.findViewById(R.id.iv1).performClick();
		v = child(nh, ViewImageLocalActivity.class);
		// The photo that was second now sits in slot one.
		assertEquals(second, v.getIntent().getStringExtra("file"));

		// up to nine photos; the tenth slot offers no picker
		for (int i = 2; i <= 9; i++)
			takePhoto(nh, slot(i));
		nh.findViewById(R.id.iv10).performClick();
		assertNull(shadowOf(nh).getNextStartedActivityForResult());

		chooseStudents(nh, R.id.rl_btn_select, s);
		((EditText) nh.findViewById(R.id.et_remark)).setText("九张");
		nh.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> nh.isFinishing());
		Store.Group g = lastGroup(t);
		assertEquals(9, g.images.size());
		// Uploads keep the local file name and follow slot order, so the photo that moved up is
		// the first URL.
		assertEquals("http://cdn.example/" + new File(second).getName(), g.images.get(0));
	}

	@Test
	public void publishSightSingingFromAScoreLesson() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		NewHomework2Activity nh = open(NewHomework2Activity.class, menu(home, R.id.btn_top1));
		// On this screen the picker dialog has a third choice, btn_three, which leads to choosing
		// a lesson book instead of a photo.
		nh.findViewById(R.id.iv1).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_three).performClick();
		SelectBookActivity books = child(nh, SelectBookActivity.class);
		ListView lb = books.findViewById(R.id.lv_book);
		waitFor(() -> lb.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("视唱练习 乐童编辑部"), rows(lb));
		lb.performItemClick(null, 0, 0);
		back(nh, books);
		// After the book result, the homework screen itself starts the lesson picker for a result.
		SelectLessonForShichangActivity lessons = child(nh, SelectLessonForShichangActivity.class);
		ListView ll = lessons.findViewById(R.id.lv_lesson);
		waitFor(() -> ll.getAdapter().getCount() > 0);
		dump(lessons);
		assertEquals(Arrays.asList("第1条 C大调音阶", "第2条 三拍子"), rows(ll));
		// a score lesson's preview has no player
		onScreen(ll, 1).findViewById(R.id.btn_eye).performClick();
		// The preview is started with a plain start and not for a result, so it is built from the
		// next started intent.
		ViewLessonActivity vl = open(ViewLessonActivity.class, nextStarted(lessons));
		// A score-only lesson hides the bottom player bar.
		waitFor(() -> vl.findViewById(R.id.rl_bottom).getVisibility() == View.GONE);
		assertEquals("视唱", ((TextView) vl.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(2, ((ViewPager) vl.findViewById(R.id.viewpager_albums)).getAdapter().getCount());
		tick(ll, 0);
		// Both rows are ticked, but the label below names only the second, so the last tick wins.
		tick(ll, 1);
		lessons.findViewById(R.id.btn_ok).performClick();
		back(nh, lessons);
		assertEquals("已选择视唱谱子: 视唱练习 - 第2条 三拍子", ((TextView) nh.findViewById(R.id.tv_lesson)).getText().toString());
		// Once a lesson is chosen the photo slots are hidden.
		assertEquals(View.GONE, nh.findViewById(R.id.ll_imgs).getVisibility());
		chooseStudents(nh, R.id.rl_btn_select, s);
		((EditText) nh.findViewById(R.id.et_remark)).setText("唱两遍");
		nh.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> nh.isFinishing());

		Store.Group g = lastGroup(t);
		assertEquals("视唱", g.h_type);
		Store.Lesson l = lesson("第2条 三拍子");
		assertEquals(l.id, g.lesson_id);
		// Sight-singing homework reuses the lesson's own image URLs; nothing is uploaded.
		assertEquals(l.img_url_list, g.images);
		assertEquals(Arrays.asList(s.id), studentsOf(g));
		assertTrue(homeworkOf(s).contains("唱两遍"));
	}

	@Test
	public void publishAccompanimentAfterPreviewingTheLesson() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s1 = newStudent(t), s2 = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		// btn_four opens the book list directly and not for a result.
		SelectBookActivity books = open(SelectBookActivity.class, menu(home, R.id.btn_four));
		ListView lb = books.findViewById(R.id.lv_book);
		waitFor(() -> lb.getAdapter().getCount() > 0);
		dump(books);
		assertEquals(Arrays.asList("钢琴伴奏曲集 乐童编辑部"), rows(lb));
		lb.performItemClick(null, 0, 0);
		SelectLessonActivity sl = open(SelectLessonActivity.class, nextStarted(books));
		// Picking a book starts the lesson screen and closes the book screen.
		assertTrue(books.isFinishing());
		ListView ll = sl.findViewById(R.id.lv_lesson);
		waitFor(() -> ll.getAdapter().getCount() == 3);
		dump(sl);

		// preview the first lesson: its two score pages, the audio's length, play and stop
		onScreen(ll, 0).findViewById(R.id.btn_eye).performClick();
		ViewLessonActivity vl = open(ViewLessonActivity.class, nextStarted(sl));
		View play = vl.findViewById(R.id.btn_play);
		waitFor(() -> play.isEnabled());
		dump(vl);
		assertEquals(2, ((ViewPager) vl.findViewById(R.id.viewpager_albums)).getAdapter().getCount());
		assertEquals(1, ((ProgressBar) vl.findViewById(R.id.pb)).getMax());
		TextView msg = vl.findViewById(R.id.tv_msg);
		play.performClick();
		// The first tap starts playback; the second stops it and clears the message right away,
		// with no waiting.
		waitFor(() -> "正在回放".equals(msg.getText().toString()));
		play.performClick();
		assertEquals("", msg.getText().toString());
		vl.findViewById(R.id.btn_finish).performClick();

		tick(ll, 0);
		// No students are passed, so chooseStudents ticks the select-all box and both s1 and s2
		// are chosen.
		chooseStudents(sl, R.id.rl_stu);
		((EditText) sl.findViewById(R.id.et_remark)).setText("跟伴奏弹");
		sl.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> sl.isFinishing());

		Store.Group g = lastGroup(t);
		assertEquals("伴奏", g.h_type);
		assertEquals(lesson("第1课 小星星").id, g.lesson_id);
		assertEquals(Arrays.asList(s1.id, s2.id), studentsOf(g));
		// A student's row shows the remark followed by the homework type.
		assertTrue(homeworkOf(s2).contains("跟伴奏弹 伴奏"));
	}

	@Test
	public void publishEarTrainingWithARecording() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		Intent i = menu(home, R.id.btn_mid);
		// The menu intent names the file the recorder writes to, so the test can put a clip there
		// itself.
		String audio = i.getStringExtra("str_audio_path");
		NewLianerActivity nl = open(NewLianerActivity.class, i);
		TextView msg = nl.findViewById(R.id.tv_msg);
		nl.findViewById(R.id.btn_record).performClick();
		assertEquals("正在录音", msg.getText().toString());
		movie(new File(audio), "3gp4"); // what the microphone wrote while MediaRecorder ran
		nl.findViewById(R.id.btn_record).performClick();
		assertEquals("点击录音", msg.getText().toString());
		// Choosing rb_mz adds the sub-type, giving the type joined to it with a dot.
		nl.findViewById(R.id.rb_mz).performClick();
		takePhoto(nl, R.id.iv1);
		chooseStudents(nl, R.id.rl_stu, s);
		((EditText) nl.findViewById(R.id.et_remark)).setText("听后模奏");
		dump(nl);
		nl.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> nl.isFinishing());

		Store.Group g = lastGroup(t);
		assertEquals("练耳.模奏", g.h_type);
		// The recording is uploaded to the media host under its local file name.
		assertEquals("http://media.example/" + new File(audio).getName(), g.media_url);
		// The host's avinfo answer for the uploaded clip must report a two-second duration.
		assertTrue(new String(fetch(g.media_url + "?avinfo"), "UTF-8").contains("\"duration\":\"2.0\""));
		assertEquals(1, g.images.size());
		assertTrue(fetch(g.images.get(0)).length > 1000);
		assertEquals(Arrays.asList(s.id), studentsOf(g));
		assertTrue(homeworkOf(s).contains("听后模奏 练耳.模奏"));
	}

	@Test
	public void screensRefuseIncompleteHomework() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);

		// The checks run in this order: photos first, then students, then the remark, and each tap
		// shows only the first thing missing.
		NewHomework2Activity nh = open(NewHomework2Activity.class, menu(home, R.id.btn_top2));
		assertEquals("请选择一张或多张照片", ok(nh));
		takePhoto(nh, R.id.iv1);
		assertEquals("请选择一位或多位学员", ok(nh));
		chooseStudents(nh, R.id.rl_btn_select, s);
		assertEquals("请输入作业要求", ok(nh));

		SelectBookActivity books = open(SelectBookActivity.class, menu(home, R.id.btn_four));
		ListView lb = books.findViewById(R.id.lv_book);
		waitFor(() -> lb.getAdapter().getCount() > 0);
		lb.performItemClick(null, 0, 0);
		SelectLessonActivity sl = open(SelectLessonActivity.class, nextStarted(books));
		ListView ll = sl.findViewById(R.id.lv_lesson);
		waitFor(() -> ll.getAdapter().getCount() > 0);
		assertEquals("请选择一个课程", ok(sl));
		tick(ll, 2);
		assertEquals("请选择一位或多位学员", ok(sl));
		chooseStudents(sl, R.id.rl_stu, s);
		assertEquals("请输入作业要求", ok(sl));

		NewLianerActivity nl = open(NewLianerActivity.class, menu(home, R.id.btn_mid));
		nl.findViewById(R.id.btn_record).performClick();
		// While recording is on, OK is refused before anything else is checked.
		assertEquals("正在录音，请结束录音后上传。", ok(nl));
		nl.findViewById(R.id.btn_record).performClick();
		assertEquals("请选择一位或多位学员", ok(nl));
		chooseStudents(nl, R.id.rl_stu, s);
		assertEquals("请输入作业要求", ok(nl));

		// None of the refusals stored a group or closed a screen.
		assertNull(lastGroup(t));
		assertFalse(nh.isFinishing() || sl.isFinishing() || nl.isFinishing());
	}

	@Test
	public void serverRefusalIsShownAndTheScreenStays() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		NewHomework2Activity nh = open(NewHomework2Activity.class, menu(home, R.id.btn_top2));
		takePhoto(nh, R.id.iv1);
		chooseStudents(nh, R.id.rl_btn_select, s);
		((EditText) nh.findViewById(R.id.et_remark)).setText("弹一遍");
		// The stub store is shared with the server side, so it is changed under its lock like
		// every other read here.
		synchronized (store) {
			store.students.remove(s); // gone meanwhile
		}
		ShadowToast.reset();
		nh.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The server's message, with the missing student id, is shown as it is, and the screen
		// stays open.
		assertEquals("学生不存在: " + s.id, ShadowToast.getTextOfLatestToast());
		assertFalse(nh.isFinishing());
		assertNull(lastGroup(t));
	}

	@Test
	public void failedTokenOrUploadIsShownAndNothingIsPublished() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		NewHomework2Activity nh = open(NewHomework2Activity.class, menu(home, R.id.btn_top2));
		takePhoto(nh, R.id.iv1);
		chooseStudents(nh, R.id.rl_btn_select, s);
		((EditText) nh.findViewById(R.id.et_remark)).setText("弹一遍");
		NewLianerActivity nl = open(NewLianerActivity.class, menu(home, R.id.btn_mid));
		nl.findViewById(R.id.btn_record).performClick();
		nl.findViewById(R.id.btn_record).performClick(); // the microphone wrote nothing
		takePhoto(nl, R.id.iv1);
		chooseStudents(nl, R.id.rl_stu, s);
		((EditText) nl.findViewById(R.id.et_remark)).setText("听后模奏");

		// While the server is down no upload token can be had, so both screens refuse.
		serverDown(() -> { // no upload token
			refused(nh);
			refused(nl);
		});
		// With the local photo gone, its upload fails.
		new File(photo(nh)).delete();
		assertEquals("上传失败", refused(nh));
		String p = photo(nl);
		new File(p).delete();
		assertEquals("上传失败", refused(nl)); // neither the recording nor the photo is there
		// Writing the photo again lets it upload while the empty recording still fails, so
		// publishing stops after a partial upload.
		jpeg(new File(p));
		assertEquals("上传失败", refused(nl)); // the photo uploads, the recording does not
		String up = "http://media.example/" + new File(p).getName();
		// Wait until the photo is really on the media host, then let the app's workers end before
		// checking that no group was made.
		waitFor(() -> { try { return fetch(up).length > 0; } catch (Exception e) { return false; } });
		Thread.sleep(300);
		workersDone();
		workersDone();
		assertNull(lastGroup(t));
	}

	@Test
	public void photosComeThroughRecreationAndOddGalleryPicks() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		// A controller is kept so the screen can be recreated part-way through the camera round
		// trip.
		ActivityController<NewHomework2Activity> c = Robolectric.buildActivity(NewHomework2Activity.class, menu(home, R.id.btn_top2)).setup();
		c.get().findViewById(R.id.iv1).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_top).performClick();
		Intent cam = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		c.recreate(); // the system dropped the screen while the camera was in front
		// The camera result given to the new instance still fills iv1, so the target file outlives
		// recreation.
		captured(c.get(), cam);
		assertTrue(shows(c.get().findViewById(R.id.iv1)));
		File txt = File.createTempFile("gallery", ".jpg");
		Files.write(txt.toPath(), "no image".getBytes());
		NewLianerActivity nl = open(NewLianerActivity.class, menu(home, R.id.btn_mid));
		takePhoto(nl, R.id.iv1);
		// For both screens, the app's folder is removed first so a gallery pick must work without
		// it.
		for (Activity a : new Activity[] { c.get(), nl }) {
			File dir = new File(Environment.getExternalStorageDirectory(), "letongmvp");
			for (File f : dir.listFiles())
				f.delete();
			assertTrue(dir.delete()); // as before the camera ever made it
			pickPhoto(a, R.id.iv2);
			assertTrue(shows(a.findViewById(R.id.iv2)));
			// A pick whose DATA is null, and then one whose file is not an image, both leave the
			// slot empty.
			pickPhoto(a, R.id.iv3, null); // no file path in DATA
			pickPhoto(a, R.id.iv3, txt.getPath());
			assertFalse(shows(a.findViewById(R.id.iv3)));
		}
	}

	@Test
	public void accompanimentTakesTheLastPickedLessonWithProgressShown() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		TeacherActivity home = loginTeacher(t);
		SelectBookActivity books = open(SelectBookActivity.class, menu(home, R.id.btn_four));
		ListView lb = books.findViewById(R.id.lv_book);
		waitFor(() -> lb.getAdapter().getCount() > 0);
		lb.performItemClick(null, 0, 0);
		SelectLessonActivity sl = open(SelectLessonActivity.class, nextStarted(books));
		ListView ll = sl.findViewById(R.id.lv_lesson);
		waitFor(() -> ll.getAdapter().getCount() == 3);
		chooseStudents(sl, R.id.rl_stu, s);
		((EditText) sl.findViewById(R.id.et_remark)).setText("跟伴奏弹");
		// the first row picked, scrolled off screen, then the third picked
		LessonAdapter la = (LessonAdapter) ll.getAdapter();
		View first = la.getView(0, null, null);
		((CheckBox) first.findViewById(R.id.cb)).performClick();
		la.getView(0, first, null);
		((CheckBox) la.getView(2, null, null).findViewById(R.id.cb)).performClick();
		sl.findViewById(R.id.btn_ok).performClick();
		// A progress dialog shows while publishing runs.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> sl.isFinishing());
		// The third row, ticked last, is the lesson sent even though row 0's view was bound again
		// after being ticked.
		assertEquals(sl.lesson_list.get(2).id, lastGroup(t).lesson_id);
	}

	// ---------- helpers: the parts the device and the user play

	/** Opens the publish menu on the teacher's home and taps one entry; returns the screen it starts. */
	private Intent menu(TeacherActivity home, int button) throws Exception {
		// btn_camera opens the publish menu dialog, and button is one of its entries.
		home.findViewById(R.id.btn_camera).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.getWindow().findViewById(button).performClick();
		Intent next = nextStarted(home);
		forget();
		return next;
	}

	private static int slot(int n) {
		// Maps a slot number counted from one to its view, e.g. slot(3) is iv3; any n outside 1 to
		// 10 throws ArrayIndexOutOfBoundsException.
		return new int[] { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6, R.id.iv7, R.id.iv8, R.id.iv9, R.id.iv10 }[n - 1];
	}

	/** Taps an add slot, chooses the camera, and the camera writes a JPEG where it was asked to. */
	private void takePhoto(Activity a, int slot) throws Exception {
		a.findViewById(slot).performClick();
		// btn_top is the camera choice in the picker dialog.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_top).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		captured(a, cam);
	}

	/** Taps an add slot, chooses the album; the gallery hands back a content URI whose DATA is a JPEG file. */
	private void pickPhoto(Activity a, int slot) throws Exception {
		// A fresh temp file per pick, filled with JPEG data by jpeg().
		final File f = File.createTempFile("gallery", ".jpg");
		jpeg(f);
		pickPhoto(a, slot, f.getPath());
	}

	/** Taps an add slot, chooses the album; the gallery hands back a content URI whose DATA is path. */
	private void pickPhoto(Activity a, int slot, String path) throws Exception {
		a.findViewById(slot).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_bottom).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The URI carries no path itself; Gallery looks the path up by the whole URI string.
		Uri uri = Uri.parse("content://" + Gallery.AUTHORITY + "/images/" + (++shot));
		// Registers the provider for the authority before the screen queries it; files is static,
		// so entries from earlier picks stay.
		Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
		// path may be null, which yields a row whose DATA is null.
		Gallery.files.put(uri.toString(), path);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The device's gallery: answers a picked image's DATA column with its file. */
	public static class Gallery extends ContentProvider {
		static final String AUTHORITY = "gallery.device";
		static final Map<String, String> files = new HashMap<String, String>();

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The row has one value, so the projection must name exactly one column, as
			// MatrixCursor needs rows as wide as its columns.
			MatrixCursor c = new MatrixCursor(columns);
			// An unknown URI gives a row holding null rather than an empty cursor.
			c.addRow(new Object[] { files.get(uri.toString()) });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String where, String[] args) {
			return 0;
		}
	}

	/** Taps OK on a filled-in screen that fails: returns its toast once the progress dialog is gone and the app's workers ended. */
	private String refused(Activity a) throws Exception {
		ShadowToast.reset();
		a.findViewById(R.id.btn_ok).performClick();
		// Right after the tap, the latest dialog is the progress dialog.
		Dialog cpd = ShadowDialog.getLatestDialog();
		assertTrue(cpd.isShowing());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		workersDone();
		workersDone();
		// Failure must close the progress dialog and keep the screen open.
		assertFalse(cpd.isShowing() || a.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	/** The file of the first photo, as its viewer is handed it. */
	private static String photo(Activity a) {
		// Tapping a filled slot asks for the viewer; the request is read but the viewer is never
		// built.
		a.findViewById(R.id.iv1).performClick();
		return shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("file");
	}

	/** Opens the student picker from entry, ticks the given students and confirms. */
	private void chooseStudents(Activity a, int entry, Store.Student... chosen) throws Exception {
		a.findViewById(entry).performClick();
		SelectStudentActivity sel = child(a, SelectStudentActivity.class);
		ListView lv = sel.findViewById(R.id.lv_student);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		dump(sel);
		// With no students given, the select-all box is ticked instead.
		if (chosen.length == 0)
			((CheckBox) sel.findViewById(R.id.cb_all)).performClick();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built fresh for every position, off screen too, and matched by nickname, so
			// students sharing a nickname are all ticked.
			View row = lv.getAdapter().getView(i, null, lv);
			for (Store.Student s : chosen)
				if (((TextView) row.findViewById(R.id.tv_nickname)).getText().toString().equals(s.nickname))
					((CheckBox) row.findViewById(R.id.cb)).performClick();
		}
		sel.findViewById(R.id.btn_ok).performClick();
		back(a, sel);
	}

	/** Taps the publish button and returns the toast it shows. */
	private static String ok(Activity a) {
		// The reset makes a tap that shows no toast return null rather than an older toast.
		ShadowToast.reset();
		a.findViewById(R.id.btn_ok).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Row i of a list as it is on screen. */
	private static View onScreen(ListView lv, int i) {
		// Running the main looper first lets the list lay out its rows; the result is null for a
		// row not on screen.
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	/** Ticks the check box of row i. */
	private static void tick(ListView lv, int i) {
		((CheckBox) onScreen(lv, i).findViewById(R.id.cb)).performClick();
		// Runs what the click posted, so labels and state are up to date for the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Store.Lesson lesson(String name) {
		// Returns the first lesson with that name, or null.
		synchronized (store) {
			for (Store.Lesson l : store.lessons)
				if (l.name.equals(name))
					return l;
		}
		return null;
	}

	/** The screen a asked for with startActivityForResult, built as the system would. */
	private <T extends Activity> T child(Activity a, Class<T> c) {
		// Keeps the request for back() and checks it targets the expected screen.
		asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(c.getName(), asked.intent.getComponent().getClassName());
		return open(c, asked.intent);
	}

	/** Hands child's result back to a, as the system does when child finishes. */
	private void back(Activity a, Activity child) {
		// The child must have finished already; its result code and data go to the parent's
		// request.
		assertTrue(child.isFinishing());
		shadowOf(a).receiveResult(asked.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static boolean shows(ImageView iv) {
		// True only for a bitmap drawable with a bitmap; the add picture is a background, so an
		// empty slot gives false.
		return iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap() != null;
	}

	/** Texts of each row of a list, as its adapter draws them. */
	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		// Every adapter row is drawn, on screen or not, and its texts are joined and trimmed.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(lv.getAdapter().getView(i, null, lv), sb);
			out.add(sb.toString().trim());
		}
		return out;
	}

	private static void dump(Activity a) {
		StringBuilder sb = new StringBuilder();
		// Prints each text on the screen to the test log.
		texts(a.getWindow().getDecorView(), sb);
		System.out.println("== " + a.getClass().getSimpleName() + ": " + sb);
	}

	private Store.Group lastGroup(Store.Teacher t) {
		synchronized (store) {
			Store.Group last = null;
			// Store order decides which is last; null if the teacher has no group.
			for (Store.Group g : store.groups)
				if (g.teacher_id.equals(t.id))
					last = g;
			return last;
		}
	}

	private List<String> studentsOf(Store.Group g) {
		List<String> ids = new ArrayList<String>();
		synchronized (store) {
			// Student ids in the store order of their homework rows, which the tests compare with
			// the order the students were chosen.
			for (Store.Homework h : store.homework)
				if (h.group_id.equals(g.id))
					ids.add(h.student_id);
		}
		return ids;
	}

	/** What student s's own homework list shows after signing in. */
	private String homeworkOf(Store.Student s) throws Exception {
		forget(); // screens started before, so that the sign-in waits for its own
		StudentActivity sa = loginStudent(s);
		ListView lv = sa.findViewById(R.id.lv_homework);
		// Waits for at least one row, so a student with no homework at all would never get past
		// here.
		waitFor(() -> lv.getAdapter().getCount() > 0);
		String all = rows(lv).toString();
		System.out.println("== " + s.nickname + " sees " + all);
		return all;
	}
}
