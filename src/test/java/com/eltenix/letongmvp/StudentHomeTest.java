/*
 * Robolectric tests of the student's home screen and the screens it opens: homework, practice,
 * samples, prizes, the billboard, the help overlays and the celebration dialogs. Each test seeds
 * the shared store, always under its lock, and then logs the student in. It drives views by clicks
 * and captures each screen a click would start as an Intent through opens. It then builds that
 * screen with open and hands its result back to the caller with receiveResult, in the order the
 * platform would. Background loading is awaited with waitFor, and delayed main-looper work is run
 * with advance or idle.
 */
package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.eltenix.letongmvp.obj.HomeworkItem;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** The student's home screen (StudentActivity) and what it opens. */
public class StudentHomeTest extends AppTest {
	/**
	 * The teacher and the student, both made fresh before each test; most tests seed homework for
	 * s, and the billboard and help tests add further students of t.
	 */
	private Store.Teacher t;
	private Store.Student s;

	/**
	 * Runs before every test, so each one starts with exactly one student linked to teacher t, and
	 * nothing else is seeded.
	 */
	@Before
	public void studentOfATeacher() {
		t = newTeacher();
		s = newStudent(t);
	}

	// ---------- helpers

	/** A homework of h_type from t to student st, as the teacher's publishing leaves it. */
	private Store.Homework homework(Store.Student st, String h_type) {
		// The lock covers the whole build, and the homework is added only at the end, so any code
		// that also locks store sees it fully filled.
		synchronized (store) {
			Store.Homework h = new Store.Homework();
			// Each homework gets its own fresh group id, so no two homework made here ever share a
			// group.
			h.id = store.newId("h");
			h.group_id = store.newId("g");
			h.teacher_id = st.teacher_id;
			h.student_id = st.id;
			h.h_type = h_type;
			h.create_date = Store.now();
			// The remark embeds the id so that each row's text is unique; for example,
			// ownHomeworkListWithSliderAndHelp looks for "课程作业|" + remark + "|弹奏|" in its row.
			h.remark = "作业" + h.id;
			// The cover image is also the first of exactly two images, so every homework made here
			// has two images.
			h.img_url = "http://media.example/score1.png";
			h.images.add(h.img_url);
			h.images.add("http://media.example/score2.png");
			// Only types beginning with "练耳." get a media URL, so "练耳.模唱" has one and "弹奏" or "视唱"
			// do not; the Lydt test makes this URL fail to load.
			if (h_type.startsWith("练耳."))
				h.media_url = "http://media.example/banzou.wav";
			store.homework.add(h);
			return h;
		}
	}

	/** The row of homework id as the list shows it. */
	private static View row(ListView lv, String id) {
		// Scans the adapter for the item whose HomeworkItem id matches, and builds a new view for
		// it with no view to reuse. It returns null when no item matches, which the delete tests
		// assert. Each call inflates a fresh view, so checks made after a reload call row again
		// inside waitFor.
		Adapter a = adapter(lv);
		for (int i = 0; i < a.getCount(); i++)
			if (((HomeworkItem) a.getItem(i)).id.equals(id))
				return a.getView(i, null, lv);
		return null;
	}

	private static boolean shown(View root, int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE are both hidden; an id that is
		// missing from root throws a NullPointerException.
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets looper time pass (players, delayed frames). */
	private static void advance(long ms) {
		// Moves the main looper's clock forward by ms and runs every task due by then; callers
		// pass, for example, 3100, then check the state after the delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Clicks v and returns the screen it opens (for a result or not). */
	private static Intent opens(Activity a, View v) throws Exception {
		// forget runs before the click, so an intent started earlier is not returned in place of
		// the one this click starts.
		forget();
		v.performClick();
		return nextStarted(a);
	}

	/** Waits for the home list to hold the slider row and n homework rows. */
	private static ListView homeList(StudentActivity home, int n) throws Exception {
		ListView lv = home.findViewById(R.id.lv_homework);
		// The adapter holds one slider row ahead of the homework rows, so n homework give n + 1
		// items; for example, one homework gives 2.
		waitFor(() -> lv.getAdapter().getCount() == n + 1);
		return lv;
	}

	/** What the microphone or camera leaves at path. */
	private static void recorded(String path) throws Exception {
		// Writes 11 bytes; the upload tests later assert that the fetched media is exactly 11
		// bytes long.
		Files.write(new File(path).toPath(), new byte[] { 0, 0, 0, 8, 'f', 'r', 'e', 'e', 1, 2, 3 });
	}

	private static void confirm() {
		// Clicks the positive button of the newest alert dialog, then idles the main looper so the
		// work that the click posts has run before the test asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Store.Homework stored(String id) {
		synchronized (store) {
			// Returns null once the homework is deleted, which practiceRecordSharedAndDeleted
			// asserts.
			return store.homework(id);
		}
	}

	// ---------- jobs

	@Test
	public void ownHomeworkListWithSliderAndHelp() throws Exception {
		Store.Homework h = homework(s, "弹奏");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		// Item 0 is the slider row, and its two entries are the slides checked below.
		assertEquals(2, ((HomeworkItem) lv.getAdapter().getItem(0)).slider_list.size());
		ViewPager vp = row(lv, 0).findViewById(R.id.vp);
		// Builds the pager's page at position 1 into a throwaway FrameLayout, so the second slide
		// can be clicked without swiping the real pager.
		View slide = (View) vp.getAdapter().instantiateItem(new FrameLayout(home), 1);
		Intent web = opens(home, slide);
		assertEquals(ViewWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://media.example/slider2.html", web.getStringExtra("web_url"));
		assertTrue(texts(row(lv, h.id)).contains("课程作业|" + h.remark + "|弹奏|"));
		// The first help overlay is up on a fresh home screen; closing the first and then the
		// second must leave neither one shown.
		assertTrue(shown(home.getWindow().getDecorView(), R.id.rl_s_help1));
		home.findViewById(R.id.rl_close1).performClick();
		home.findViewById(R.id.rl_close2).performClick();
		assertFalse(shown(home.getWindow().getDecorView(), R.id.rl_s_help1) || shown(home.getWindow().getDecorView(), R.id.rl_s_help2));
	}

	@Test
	public void failedUploadsCloseTheProgressAndSubmitNothing() throws Exception {
		// Covers both upload paths, the camera button for a practice video and a row's upload icon
		// for an answer. Each must close its progress dialog and change nothing in the store when
		// the upload fails.
		Store.Homework h = homework(s, "弹奏");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		workersDone();
		Intent practise = opens(home, home.findViewById(R.id.btn_camera));
		Intent answer = opens(home, row(lv, h.id).findViewById(R.id.iv_upload));
		// The picker's "dir" extra names the folder where a recording is expected; "gone.mp4" in
		// the same folder is never written, so the first result points at a missing file.
		File kept = new File(practise.getStringExtra("dir"), "kept.mp4");
		String gone = new File(kept.getParent(), "gone.mp4").getPath();
		try {
			recorded(kept.getPath());
			for (Intent pick : new Intent[] { practise, answer }) {
				// First pass for each path: a missing file must end in the "上传失败" toast with the
				// latest dialog no longer showing.
				shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", gone));
				waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				// The count is read before the server-down attempt, so the wait below ends on any
				// new toast whatever its text.
				int n = ShadowToast.shownToastCount();
				serverDown(() -> {
					shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", kept.getPath()));
					waitFor(() -> ShadowToast.shownToastCount() > n);
				});
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
			workersDone();
			// A failed upload leaves the local recording in place; the finally block deletes it
			// whatever the asserts do.
			assertTrue(kept.exists());
		} finally {
			kept.delete();
		}
		// After four failed attempts nothing is recorded: the answer URL stays empty, no beans are
		// given and no "练习记录" entry exists for s.
		assertEquals("", stored(h.id).video_url);
		synchronized (store) {
			assertEquals(0, s.beans);
			assertTrue(store.homework.stream().noneMatch(x -> s.id.equals(x.student_id) && "练习记录".equals(x.h_type)));
		}
	}

	@Test
	public void refreshDuringALoadListsEachRowOnce() throws Exception {
		homework(s, "弹奏");
		synchronized (store) {
			sample(t, "音阶练习", "C大调");
			prize(t, "钢琴贴纸", 5);
		}
		StudentActivity home = loginStudent(s);
		// Two refreshes fired back to back during the first load. Once the workers finish, each
		// list must hold its items once: 2 homework items (slider plus one row), 1 sample and 1
		// prize; doubled loading would raise these counts.
		home.findViewById(R.id.btn_refresh).performClick();
		home.findViewById(R.id.btn_refresh).performClick();
		workersDone();
		assertEquals(2, adapter(home.findViewById(R.id.lv_homework)).getCount());
		assertEquals(1, adapter(home.findViewById(R.id.lv_sample)).getCount());
		assertEquals(1, adapter(home.findViewById(R.id.lv_prize)).getCount());
	}

	@Test
	public void videoListShowsEachFileOnceAndPlaysItAsAFile() throws Exception {
		StudentActivity home = loginStudent(s);
		homeList(home, 0);
		Intent pick = opens(home, home.findViewById(R.id.btn_camera));
		File video = new File(pick.getStringExtra("dir"), "mine.mp4");
		try {
			recorded(video.getPath());
			SelectVideoActivity sel = open(SelectVideoActivity.class, pick);
			// Two quick refreshes of the video list must still show the single file once.
			sel.findViewById(R.id.btn_refresh).performClick();
			sel.findViewById(R.id.btn_refresh).performClick();
			workersDone();
			ListView lv = sel.findViewById(R.id.lv_video);
			assertEquals(1, adapter(lv).getCount());
			Intent play = opens(sel, row(lv, 0).findViewById(R.id.iv_photo));
			// Playing a local video must hand over a file Uri of the recording itself.
			assertEquals(Uri.fromFile(video), play.getData());
		} finally {
			video.delete();
		}
	}

	@Test
	public void practiceShareWithoutAStoryIdSaysWhy() throws Exception {
		// A five-star practice raises the celebration dialog at login; its OK button, then 3100
		// ms, then the confirmed prompt, lead to the share popup.
		Store.Homework p = practice(s, Store.now());
		synchronized (store) {
			p.star = 5;
			p.star_date = Store.now();
		}
		StudentActivity home = loginStudent(s);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		homeList(home, 1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		advance(3100);
		confirm();
		View chat = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl0);
		// Each tap snapshots the toast count and waits for one more toast, so both a failed
		// request and a reply of {"code":0} without a story id must show a toast.
		Step tap = () -> {
			int n = ShadowToast.shownToastCount();
			chat.performClick();
			waitFor(() -> ShadowToast.shownToastCount() > n);
		};
		int sent = WXAPIFactory.sent.size();
		serverDown(tap);
		serverAnswers("{\"code\":0}", tap);
		// Neither tap may send anything to WeChat.
		assertEquals(sent, WXAPIFactory.sent.size());
	}

	@Test
	public void practiceVideoRecordedAndUploadedFor2Beans() throws Exception {
		StudentActivity home = loginStudent(s);
		homeList(home, 0);
		Intent pick = opens(home, home.findViewById(R.id.btn_camera));
		SelectVideoActivity sel = open(SelectVideoActivity.class, pick);
		Intent cap = opens(sel, sel.findViewById(R.id.btn_ps));
		CapVideoActivity cv = open(CapVideoActivity.class, cap);
		// The first click starts recording and the label turns to "停止"; the file written between
		// the clicks stands for what the camera left at full_path_mp4.
		cv.findViewById(R.id.btn_record).performClick();
		assertEquals("停止", text(cv.getWindow().getDecorView(), R.id.btn_record));
		recorded(cap.getStringExtra("full_path_mp4"));
		cv.findViewById(R.id.btn_record).performClick();
		assertTrue(cv.isFinishing());
		// The recorder's result goes back to the video list, and the list's result goes back to
		// home at 266, the same path the platform takes.
		shadowOf(sel).receiveResult(cap, Activity.RESULT_OK, shadowOf(cv).getResultIntent());
		ListView lv = sel.findViewById(R.id.lv_video);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		row(lv, 0).findViewById(R.id.cb).performClick();
		sel.findViewById(R.id.btn_up).performClick();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		// The upload must give exactly 2 beans and add a "练习记录" homework whose URL keeps the
		// file's name.
		waitFor(() -> "上传成功，获得2个乐豆".equals(ShadowToast.getTextOfLatestToast()));
		String name = new File(cap.getStringExtra("full_path_mp4")).getName();
		synchronized (store) {
			assertEquals(2, s.beans);
			Store.Homework h = store.homework.get(store.homework.size() - 1);
			assertEquals("练习记录", h.h_type);
			assertEquals("http://media.example/" + name, h.video_url);
		}
		assertEquals(11, fetch("http://media.example/" + name).length);
		// Two items now: the slider row and the new practice row at position 1.
		waitFor(() -> home.<ListView>findViewById(R.id.lv_homework).getAdapter().getCount() == 2);
		assertTrue(texts(row(home.findViewById(R.id.lv_homework), 1)).contains("练习记录"));
	}

	@Test
	public void videoListLeftWithBackAfterTheRecorderUploadsNothing() throws Exception {
		StudentActivity home = loginStudent(s);
		homeList(home, 0);
		Intent pick = opens(home, home.findViewById(R.id.btn_camera));
		// A controller is used so the list can be paused and stopped while the recorder is in
		// front, and resumed afterwards.
		ActivityController<SelectVideoActivity> list = Robolectric.buildActivity(SelectVideoActivity.class, pick).setup();
		SelectVideoActivity sel = list.get();
		Intent cap = opens(sel, sel.findViewById(R.id.btn_ps));
		list.pause().stop();
		// The recorder was cancelled, and its result arrives while the list is stopped, as on a
		// real return.
		shadowOf(sel).receiveResult(cap, Activity.RESULT_CANCELED, null);
		list.start().resume();
		sel.onBackPressed();
		assertTrue(sel.isFinishing());
		shadowOf(home).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		workersDone();
		// Only the slider row remains, and the store holds no homework for s at all.
		assertEquals(1, adapter(home.findViewById(R.id.lv_homework)).getCount());
		synchronized (store) {
			assertTrue(store.homework.stream().noneMatch(h -> s.id.equals(h.student_id)));
		}
	}

	@Test
	public void tanzouHomeworkVideoPickedAndSubmitted() throws Exception {
		Store.Homework h = homework(s, "弹奏");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		Intent pick = opens(home, row(lv, h.id).findViewById(R.id.iv_upload));
		File video = new File(pick.getStringExtra("dir"), "mine.mp4");
		recorded(video.getPath());
		SelectVideoActivity sel = open(SelectVideoActivity.class, pick);
		ListView lvv = sel.findViewById(R.id.lv_video);
		waitFor(() -> lvv.getAdapter().getCount() == 1);
		sel.findViewById(R.id.btn_up).performClick();
		// Uploading with no video ticked shows the "请选择一段视频" toast instead of returning.
		assertEquals("请选择一段视频", ShadowToast.getTextOfLatestToast());
		row(lvv, 0).findViewById(R.id.cb).performClick();
		sel.findViewById(R.id.btn_up).performClick();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		waitFor(() -> stored(h.id).video_url.length() > 0);
		assertEquals("http://media.example/mine.mp4", stored(h.id).video_url);
		// The reloaded list holds the slider row plus this row, and on this row the play icon
		// replaces the upload icon.
		waitFor(() -> adapter(lv).getCount() == 2 && shown(row(lv, h.id), R.id.iv_bofang));
		assertFalse(shown(row(lv, h.id), R.id.iv_upload));
		Intent play = opens(home, row(lv, h.id).findViewById(R.id.iv_bofang));
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://media.example/mine.mp4", play.getDataString());
	}

	@Test
	public void shichangRecordedPlayedBackAndSubmitted() throws Exception {
		Store.Homework h = homework(s, "视唱");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		Intent rec = opens(home, row(lv, h.id).findViewById(R.id.iv_shichang));
		RecordAudioActivity ra = open(RecordAudioActivity.class, rec);
		View scr = ra.getWindow().getDecorView();
		// Waits until the count label reads "1/2" before any button is used.
		waitFor(() -> text(scr, R.id.tv_count).equals("1/2"));
		ra.findViewById(R.id.btn_ok).performClick();
		// OK before any recording shows the "还没有录音。" toast and leaves the screen open.
		assertEquals("还没有录音。", ShadowToast.getTextOfLatestToast());
		ra.findViewById(R.id.btn_record).performClick();
		assertEquals("正在录音", text(scr, R.id.tv_msg1));
		recorded(rec.getStringExtra("str_audio_path"));
		ra.findViewById(R.id.btn_record).performClick();
		ra.findViewById(R.id.btn_play).performClick();
		assertEquals("正在回放", text(scr, R.id.tv_msg1));
		// Lets the playback run out, so the message turns from "正在回放" to "已停止回放".
		advance(3100);
		assertEquals("已停止回放", text(scr, R.id.tv_msg1));
		ra.findViewById(R.id.btn_ok).performClick();
		assertTrue(ra.isFinishing());
		shadowOf(home).receiveResult(rec, Activity.RESULT_OK, shadowOf(ra).getResultIntent());
		// The uploaded URL keeps the recording's file name, and the fetched file is the 11 bytes
		// written by recorded.
		String url = "http://media.example/" + new File(rec.getStringExtra("str_audio_path")).getName();
		waitFor(() -> url.equals(stored(h.id).video_url));
		assertEquals(11, fetch(url).length);
		waitFor(() -> adapter(lv).getCount() == 2 && shown(row(lv, h.id), R.id.iv_bofang));
		assertFalse(shown(row(lv, h.id), R.id.iv_shichang));
		Intent play = opens(home, row(lv, h.id).findViewById(R.id.iv_bofang));
		assertEquals(PlayAudioActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(url, play.getStringExtra("str_audio_url"));
	}

	@Test
	public void lianerAnsweredWithTextPhotoAndRecording() throws Exception {
		Store.Homework h = homework(s, "练耳.模唱");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		Intent i = opens(home, row(lv, h.id).findViewById(R.id.iv_upload_lianer));
		SubmitLianerActivity sub = open(SubmitLianerActivity.class, i);
		View scr = sub.getWindow().getDecorView();
		// Waits for the type label, which the screen fills from the homework.
		waitFor(() -> text(scr, R.id.tv_type).equals("题目类型：练耳.模唱"));
		((EditText) sub.findViewById(R.id.et_answer)).setText("do re mi");
		Intent li = opens(sub, sub.findViewById(R.id.btn_record));
		LydtActivity ly = open(LydtActivity.class, li);
		waitFor(() -> ly.findViewById(R.id.btn_play2).isEnabled());
		// For a "练耳.模唱" homework the 模唱 option starts checked.
		assertTrue(((RadioButton) ly.findViewById(R.id.rb_mc)).isChecked());
		ly.findViewById(R.id.btn_record).performClick();
		recorded(li.getStringExtra("str_audio_path"));
		ly.findViewById(R.id.btn_record).performClick();
		ly.findViewById(R.id.btn_play).performClick();
		assertEquals("正在回放", text(ly.getWindow().getDecorView(), R.id.tv_msg));
		advance(3100);
		ly.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> ly.isFinishing());
		shadowOf(sub).receiveResult(li, Activity.RESULT_OK, shadowOf(ly).getResultIntent());
		// After the recording returns, the record button's label shows that an answer was recorded
		// and can be redone.
		assertEquals("已录音，点击重录", text(scr, R.id.btn_record));
		sub.findViewById(R.id.iv_answer).performClick();
		// Item 0 of the photo chooser starts the camera capture asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent cam = nextStarted(sub);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		captured(sub, cam);
		sub.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> sub.isFinishing());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		Store.Homework a = stored(h.id);
		// The text, the photo and the recording are each stored on the homework: the photo as a
		// .jpg under the media host, and the audio under its own file name.
		assertEquals("do re mi", a.answer_text);
		assertTrue(a.answer_img.startsWith("http://media.example/") && a.answer_img.endsWith(".jpg"));
		assertEquals("http://media.example/" + new File(li.getStringExtra("str_audio_path")).getName(), a.answer_audio);
		assertTrue(fetch(a.answer_img).length > 0);
		// The home list reloads only on refresh; afterwards the row offers playing the answer
		// instead of the ear-training upload icon.
		home.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> adapter(lv).getCount() == 2 && shown(row(lv, h.id), R.id.iv_bofang));
		assertFalse(shown(row(lv, h.id), R.id.iv_upload_lianer));
		ViewLianer2Activity view = open(ViewLianer2Activity.class, opens(home, row(lv, h.id).findViewById(R.id.iv_bofang)));
		waitFor(() -> text(view.getWindow().getDecorView(), R.id.et_dtb).equals("do re mi"));
		assertTrue(shown(view.getWindow().getDecorView(), R.id.rl_lydt));
	}

	@Test
	public void practiceRecordSharedAndDeleted() throws Exception {
		// Three rows cover three share cases: a practice record, a homework with a video, and a
		// homework without one.
		Store.Homework p = practice(s, Store.now());
		Store.Homework done = homework(s, "弹奏");
		Store.Homework open = homework(s, "视唱");
		synchronized (store) {
			done.video_url = "http://media.example/done.mp4";
		}
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 3);
		row(lv, p.id).findViewById(R.id.btn_share).performClick();
		// The popup's rl0 sends to a chat and rl1 to the timeline, as the scene asserts below
		// show.
		SendMessageToWX.Req req = share(R.id.rl0);
		assertTrue(req.message.mediaObject.webpageUrl.matches(
				"http://share.example:1088/page/practice.html\\?video_url=" + p.video_url + "&storyId=\\d+"));
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		row(lv, done.id).findViewById(R.id.btn_share).performClick();
		req = share(R.id.rl1);
		assertEquals("http://share.example:1088/page/song_play.html?video_url=" + done.video_url + "&homework_id=" + done.id,
				req.message.mediaObject.webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		row(lv, open.id).findViewById(R.id.btn_share).performClick();
		// A homework with no video cannot be shared and shows the "暂无视频，无法分享。" toast instead.
		assertEquals("暂无视频，无法分享。", ShadowToast.getTextOfLatestToast());
		row(lv, p.id).findViewById(R.id.btn_delete).performClick();
		assertEquals("确定要删除该作业吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// After the confirmed delete the list holds the slider row plus two rows, and the record
		// is gone from the list and from the store.
		waitFor(() -> adapter(lv).getCount() == 3);
		assertNull(row(lv, p.id));
		assertNull(stored(p.id));
	}

	@Test
	public void samplesCommentedPlayedSharedAndSearched() throws Exception {
		Store.Sample b;
		synchronized (store) {
			sample(t, "小汤第一课", "双手练习");
			b = sample(t, "音阶练习", "C大调");
		}
		StudentActivity home = loginStudent(s);
		home.findViewById(R.id.rb_sample).performClick();
		assertTrue(shown(home.getWindow().getDecorView(), R.id.rl_sample));
		ListView lv = home.findViewById(R.id.lv_sample);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// Row 0 shows b, the sample created second, with the teacher's nickname, the date part of
		// create_date, the title and the text.
		View r = row(lv, 0);
		assertEquals(t.nickname + "|" + b.create_date.substring(0, 10) + "|音阶练习|C大调|", texts(r));
		r.findViewById(R.id.btn_msg).performClick();
		Dialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.et_pl)).setText("弹得真好");
		dlg.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !dlg.isShowing());
		synchronized (store) {
			// Each comment entry holds the nickname at index 0 and the text at index 1.
			assertEquals(s.nickname + ":弹得真好", b.bbs.get(0)[0] + ":" + b.bbs.get(0)[1]);
		}
		// The comment list inside the sample row is filled from the same entry.
		ListView bbs = row(lv, 0).findViewById(R.id.lv_bbs);
		assertEquals(s.nickname + "：|弹得真好|", texts(row(bbs, 0)));
		Intent play = opens(home, r.findViewById(R.id.iv_bofang));
		assertEquals(b.video_url, play.getDataString());
		// Playing a sample must raise its play count from 0 to 1.
		waitFor(() -> b.plays == 1);
		r.findViewById(R.id.btn_share).performClick();
		SendMessageToWX.Req req = share(R.id.rl1);
		assertEquals("http://share.example:1088/page/jingpin.html?video_url=" + b.video_url + "&homework_id=" + b.id,
				req.message.mediaObject.webpageUrl);
		assertEquals("少儿钢琴公开课：音阶练习", req.message.title);
		// Tapping the sample pane opens search; a key that matches no sample must empty the list
		// and show the tv_none view.
		Intent si = opens(home, home.findViewById(R.id.rl_sample));
		SearchSampleActivity search = open(SearchSampleActivity.class, si);
		((EditText) search.findViewById(R.id.et_key)).setText("双手");
		search.findViewById(R.id.btn_ok).performClick();
		ListView found = search.findViewById(R.id.lv);
		waitFor(() -> found.getAdapter().getCount() == 1);
		assertTrue(texts(row(found, 0)).contains("小汤第一课"));
		((EditText) search.findViewById(R.id.et_key)).setText("没有的课");
		search.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> shown(search.getWindow().getDecorView(), R.id.tv_none));
		assertEquals(0, found.getAdapter().getCount());
	}

	@Test
	public void beansAndPrizeRequested() throws Exception {
		Store.Prize z;
		synchronized (store) {
			s.beans = 7;
			z = prize(t, "钢琴贴纸", 5);
		}
		StudentActivity home = loginStudent(s);
		home.findViewById(R.id.rb_dd).performClick();
		View scr = home.getWindow().getDecorView();
		ListView lv = home.findViewById(R.id.lv_prize);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// With 7 beans and a prize costing 5, the score line shows 7 and the row offers exchange.
		assertEquals("我有 7 个乐豆啦，继续加油吧", text(scr, R.id.tv_my_score));
		View r = row(lv, 0);
		assertEquals("钢琴贴纸|所需乐豆：|5|恭喜，现在可以兑换奖品啦|兑换|", texts(r));
		r.findViewById(R.id.iv_prize_img).performClick();
		AlertDialog pic = ShadowAlertDialog.getLatestAlertDialog();
		ImageView iv = pic.findViewById(R.id.iv_img);
		waitFor(() -> iv.getDrawable() != null);
		// Tapping the enlarged picture closes its dialog.
		iv.performClick();
		assertFalse(pic.isShowing());
		r.findViewById(R.id.btn_op).performClick();
		assertEquals("确定要兑换该奖品吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		waitFor(() -> texts(row(lv, 0)).contains("已经申请兑换该奖品"));
		synchronized (store) {
			Store.Request q = store.requests.get(store.requests.size() - 1);
			// All four fields are joined into one string, so a single assert checks prize,
			// student, status 0 and a cost of 5.
			assertEquals(z.id + " " + s.id + " 0 5", q.prize_id + " " + q.student_id + " " + q.status + " " + q.cost);
		}
		home.findViewById(R.id.btn_refresh).performClick();
		// After a refresh the score counts the request: 7 − 5 = 2 beans.
		waitFor(() -> text(scr, R.id.tv_my_score).equals("我有 2 个乐豆啦，继续加油吧"));
	}

	@Test
	public void billboardToOwnDarenPageAndHomework() throws Exception {
		// other, with 9 beans against s's 4, is expected at row 0 of the billboard, and s at row
		// 1.
		Store.Student other = newStudent(t);
		Store.Homework p = practice(s, Store.now());
		Store.Homework h = homework(s, "弹奏");
		synchronized (store) {
			other.beans = 9;
			s.beans = 4;
			h.video_url = "http://media.example/best.mp4";
			h.submit_date = h.star_date = Store.now();
			h.star = 5;
			h.five_given = h.five_shown = true;
		}
		StudentActivity home = loginStudent(s);
		home.findViewById(R.id.rb_top).performClick();
		ListView lv = home.findViewById(R.id.lv_top);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertTrue(texts(row(lv, 0)).startsWith(other.nickname + "|"));
		// The month line counts one homework and one practice of s, plus one five-star.
		assertEquals(s.nickname + "|本月完成1个作业，1个练习|本月已获得1次5星好评||4|乐豆|", texts(row(lv, 1)));
		forget();
		row(lv, 0).performClick();
		// Tapping another student's row starts nothing; only the student's own row opens the Daren
		// page.
		assertNull(shadowOf(home).getNextStartedActivity());
		Intent di = opens(home, row(lv, 1));
		assertEquals(s.id, di.getStringExtra("student_id"));
		DarenActivity daren = open(DarenActivity.class, di);
		View scr = daren.getWindow().getDecorView();
		String sum = "累计完成1个作业，1个练习，共获得1次5星好评";
		// The Daren page sums all time: one homework, one practice, one five-star.
		waitFor(() -> text(scr, R.id.tv_sum).equals(sum));
		assertEquals(s.nickname, text(scr, R.id.tv_nickname));
		daren.findViewById(R.id.rl_share).performClick();
		SendMessageToWX.Req req = share(R.id.rl0);
		assertEquals("http://share.example:1088/page/piano_rank.html?student_id=" + s.id, req.message.mediaObject.webpageUrl);
		assertEquals(s.nickname + "的练琴榜", req.message.description);
		Intent play = opens(daren, daren.findViewById(R.id.iv_top4_a1));
		assertEquals(h.video_url, play.getDataString());
		Intent hi = opens(daren, daren.findViewById(R.id.btn_student_homework));
		StudentHomeworkActivity shw = open(StudentHomeworkActivity.class, hi);
		ListView hl = shw.findViewById(R.id.lv_homework);
		waitFor(() -> adapter(hl).getCount() == 2);
		assertEquals(sum, text(shw.getWindow().getDecorView(), R.id.tv_sum));
		assertTrue(texts(row(hl, p.id)).contains("练习记录"));
		// The five-star homework shows its five-star mark on the student's homework screen.
		assertTrue(shown(row(hl, h.id), R.id.btn_star5));
	}

	@Test
	public void fiveStarAndLastMonthDarenCelebrated() throws Exception {
		Store.Homework h = homework(s, "弹奏");
		// A practice dated the 15th of Store.month(1), which the dialog text below counts as last
		// month's practice.
		practice(s, Store.month(1) + "-15 10:00:00");
		synchronized (store) {
			h.video_url = "http://media.example/five.mp4";
			h.submit_date = h.star_date = Store.now();
			h.star = 5;
			// five_given is set but five_shown is not, so the five-star dialog is still due at
			// login.
			h.five_given = true;
		}
		StudentActivity home = loginStudent(s);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恭喜您的孩子获得老师的五星好评和5个乐豆，并且成为上月的练琴达人，请和孩子一起观看。", text(dlg.getWindow().getDecorView(), R.id.tv_mmm));
		View scr = home.getWindow().getDecorView();
		// Only the practice title is earned here, so the practice badge is shown and the five-star
		// badge is not.
		assertTrue(shown(scr, R.id.rl_daren) && shown(scr, R.id.iv_lm_lianqin) && !shown(scr, R.id.iv_lm_wuxing));
		assertEquals("上月练琴达人", text(scr, R.id.tv_lm));
		// Two homework rows: h and the practice.
		homeList(home, 2);
		dlg.findViewById(R.id.btn_ok).performClick();
		assertFalse(dlg.isShowing());
		// Closing the dialog starts the falling stars; 3100 ms later comes the prompt to share the
		// homework.
		assertTrue(shown(scr, R.id.snow));
		advance(3100);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("把这个作业分享给小伙伴吧", shadowOf(prompt).getMessage());
		confirm();
		SendMessageToWX.Req req = share(R.id.rl0);
		assertEquals("http://share.example:1088/page/song_play.html?video_url=" + h.video_url + "&homework_id=" + h.id,
				req.message.mediaObject.webpageUrl);
		synchronized (store) {
			// The flags are written back, so this dialog is not shown again on a later login.
			assertTrue(h.five_shown && s.daren_shown.contains("l:" + Store.month(1)));
		}
		waitFor(() -> { // the stars fall for 5 s
			// Each poll advances the looper by 100 ms, so the animation's delayed frames run until
			// the view hides.
			advance(100);
			return !shown(scr, R.id.snow);
		});
	}

	@Test
	public void tabsSwitchAndBackTwiceExits() throws Exception {
		StudentActivity home = loginStudent(s);
		View scr = home.getWindow().getDecorView();
		int[] tabs = { R.id.rb_sample, R.id.rb_dd, R.id.rb_top, R.id.rb_all };
		int[] panes = { R.id.rl_sample, R.id.rl_dd, R.id.lv_top, R.id.lv_homework };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			for (int j = 0; j < panes.length; j++)
				assertEquals(i == j, shown(scr, panes[j]));
		}
		// The first back press is consumed and only shows the "再按一次退出程序" toast; a second press,
		// with no looper time passed between them, finishes the screen.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	// ---------- rules

	@Test
	public void homeNeedsASignedInUser() {
		// Started without a signed-in student, the home screen finishes at once.
		assertTrue(open(StudentActivity.class, new Intent()).isFinishing());
	}

	@Test
	public void helpOverlayFollowsPracticeAndSubmissions() throws Exception {
		Store.Homework sc = homework(s, "视唱");
		homework(s, "弹奏");
		StudentActivity home = loginStudent(s);
		homeList(home, 2);
		View scr = home.getWindow().getDecorView();
		// With unsubmitted homework and no practice, help 1 shows first; closing it brings up help
		// 2, whose run button records the "视唱" homework.
		assertTrue(shown(scr, R.id.rl_s_help1) && !shown(scr, R.id.rl_s_help2));
		home.findViewById(R.id.rl_close1).performClick();
		assertTrue(!shown(scr, R.id.rl_s_help1) && shown(scr, R.id.rl_s_help2));
		Intent rec = opens(home, home.findViewById(R.id.rl_run_help2));
		assertEquals(RecordAudioActivity.class.getName(), rec.getComponent().getClassName());
		assertEquals(sc.id, rec.getStringExtra("homework_id"));
		home.findViewById(R.id.rl_close2).performClick();
		assertFalse(shown(scr, R.id.rl_s_help2));

		// A student who only practised skips help 1 and sees help 2.
		Store.Student practised = newStudent(t);
		practice(practised, Store.now());
		scr = loginStudent(practised).getWindow().getDecorView();
		waitFor(homeShown(scr, 1));
		assertTrue(!shown(scr, R.id.rl_s_help1) && shown(scr, R.id.rl_s_help2));

		// With a practice and a submitted "视唱", neither overlay shows.
		Store.Student both = newStudent(t);
		practice(both, Store.now());
		homework(both, "视唱").video_url = "http://media.example/sung.3gp";
		scr = loginStudent(both).getWindow().getDecorView();
		waitFor(homeShown(scr, 2));
		assertTrue(!shown(scr, R.id.rl_s_help1) && !shown(scr, R.id.rl_s_help2));

		// With only a submitted "弹奏", help 1 still shows, but closing it brings up no help 2.
		Store.Student submitted = newStudent(t);
		homework(submitted, "弹奏").video_url = "http://media.example/played.mp4";
		StudentActivity h4 = loginStudent(submitted);
		scr = h4.getWindow().getDecorView();
		waitFor(homeShown(scr, 1));
		assertTrue(shown(scr, R.id.rl_s_help1));
		h4.findViewById(R.id.rl_close1).performClick();
		assertTrue(!shown(scr, R.id.rl_s_help1) && !shown(scr, R.id.rl_s_help2));
	}

	private static Callable<Boolean> homeShown(View scr, int n) {
		// The same wait as homeList, for when only the decor view is held: n homework rows plus
		// the slider row.
		return () -> ((ListView) scr.findViewById(R.id.lv_homework)).getAdapter().getCount() == n + 1;
	}

	@Test
	public void uploadButtonsFollowHomeworkType() throws Exception {
		// Each type maps to the controls its row must show. "伴奏" and "听奏" show none. A submitted
		// "弹奏" or an answered "练耳.其他" shows play and answer, and so does a practice record.
		String[] types = { "弹奏", "视唱", "试唱", "练耳.模奏", "伴奏", "听奏", "弹奏", "练耳.其他", "练习记录" };
		String[] expect = { "upload answer", "shichang answer", "shichang answer", "lianer answer", "", "",
				"play answer", "play answer", "play answer" };
		Store.Homework[] hs = new Store.Homework[types.length];
		// The last entry is a practice, made separately below, so the loop stops one short.
		for (int i = 0; i < types.length - 1; i++)
			hs[i] = homework(s, types[i]);
		hs[6].video_url = "http://media.example/played.mp4";
		hs[7].answer_text = "sol";
		hs[8] = practice(s, Store.now());
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, types.length);
		for (int i = 0; i < types.length; i++) {
			View r = row(lv, hs[i].id);
			String got = (shown(r, R.id.iv_upload) ? "upload " : "") + (shown(r, R.id.iv_shichang) ? "shichang " : "")
					+ (shown(r, R.id.iv_upload_lianer) ? "lianer " : "") + (shown(r, R.id.iv_bofang) ? "play " : "")
					+ (shown(r, R.id.rl_answer) ? "answer" : "");
			// The type is the assert's message, so a failure names the row.
			assertEquals(types[i], expect[i], got.trim());
		}
		// A practice row hides the homework section entirely.
		assertFalse(shown(row(lv, hs[8].id), R.id.rl_homework));
	}

	@Test
	public void deletingASubmissionClearsItButKeepsTheHomework() throws Exception {
		Store.Homework played = homework(s, "弹奏");
		Store.Homework heard = homework(s, "练耳.模唱");
		synchronized (store) {
			played.video_url = "http://media.example/played.mp4";
			played.submit_date = heard.submit_date = Store.now();
			heard.answer_text = "mi";
			heard.answer_audio = "http://media.example/answer.3gp";
		}
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 2);
		row(lv, played.id).findViewById(R.id.btn_delete).performClick();
		confirm();
		// Deleting a submitted video clears its URL and brings the upload icon back, and the
		// homework stays.
		waitFor(() -> stored(played.id).video_url.isEmpty() && shown(row(lv, played.id), R.id.iv_upload));
		row(lv, heard.id).findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFor(() -> stored(heard.id).answer_text.isEmpty() && shown(row(lv, heard.id), R.id.iv_upload_lianer));
		Store.Homework h = stored(heard.id);
		// The concatenation equals "" only when both fields are empty strings, so one assert
		// checks that both were cleared.
		assertEquals("", h.answer_audio + h.submit_date);
		// Both homework rows remain: the count minus the slider row is 2.
		assertEquals(2, adapter(lv).getCount() - 1);
	}

	@Test
	public void prizeStatusTextsAndTooFewBeans() throws Exception {
		Store.Prize pending, granted;
		synchronized (store) {
			s.beans = 7;
			prize(t, "小红花", 5);
			prize(t, "节拍器", 10);
			pending = prize(t, "铅笔", 1);
			granted = prize(t, "橡皮", 1);
			// Status 0 stands for a pending request and 1 for a granted one; the rows below show
			// the matching texts.
			request(s, pending, 0);
			request(s, granted, 1);
		}
		StudentActivity home = loginStudent(s);
		home.findViewById(R.id.rb_dd).performClick();
		ListView lv = home.findViewById(R.id.lv_prize);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		// Both requests cost 1, and both count against the balance: 7 − 1 − 1 = 5.
		assertEquals("我有 5 个乐豆啦，继续加油吧", text(home.getWindow().getDecorView(), R.id.tv_my_score));
		// The rows follow the order the prizes were made. A cost of 5 against 5 beans can be
		// exchanged, and a cost of 10 needs 5 more.
		assertTrue(texts(row(lv, 0)).endsWith("|恭喜，现在可以兑换奖品啦|兑换|"));
		assertTrue(texts(row(lv, 1)).endsWith("|还需 5 个乐豆，加油！|兑换|"));
		assertTrue(texts(row(lv, 2)).endsWith("|已经申请兑换该奖品|兑换|"));
		assertTrue(texts(row(lv, 3)).endsWith("|已领取奖品|已领奖|"));
		// Exchange is tried with too few beans and again on a pending prize; neither may add a
		// request, so the newest request is still the granted one.
		row(lv, 1).findViewById(R.id.btn_op).performClick();
		confirm();
		row(lv, 2).findViewById(R.id.btn_op).performClick();
		confirm();
		synchronized (store) {
			assertEquals(granted.id, store.requests.get(store.requests.size() - 1).prize_id);
		}
		assertTrue(texts(row(lv, 1)).endsWith("|还需 5 个乐豆，加油！|兑换|"));
	}

	@Test
	public void fiveStarDialogShowsOnceForWhatIsNew() throws Exception {
		Store.Homework h = homework(s, "弹奏");
		synchronized (store) {
			h.video_url = "http://media.example/five.mp4";
			h.star = 5;
			h.star_date = Store.now();
		}
		loginStudent(s);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恭喜您的孩子获得老师的五星好评和5个乐豆，请和孩子一起观看。", text(first.getWindow().getDecorView(), R.id.tv_mmm));
		// The second login must not raise the dialog again: after waiting and idling, the newest
		// dialog is still the first one.
		first.dismiss();
		View scr = loginStudent(s).getWindow().getDecorView();
		waitFor(homeShown(scr, 1));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(shown(scr, R.id.rl_daren));

		// champ belongs to a new teacher, t2, and has last month's five-star and practice, with
		// the five-star itself already marked shown.
		Store.Teacher t2 = newTeacher();
		Store.Student champ = newStudent(t2);
		Store.Homework old = homework(champ, "弹奏");
		practice(champ, Store.month(1) + "-03 09:00:00");
		synchronized (store) {
			old.star = 5;
			old.star_date = Store.month(1) + "-05 09:00:00";
			old.five_shown = true;
		}
		StudentActivity home = loginStudent(champ);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Only the two last-month titles are announced, and the screen's label lists both.
		assertEquals("恭喜您的孩子成为上月的五星达人和练琴达人，请和孩子一起观看。", text(dlg.getWindow().getDecorView(), R.id.tv_mmm));
		scr = home.getWindow().getDecorView();
		assertEquals("上月5星达人，上月练琴达人", text(scr, R.id.tv_lm));
		dlg.findViewById(R.id.btn_ok).performClick();
		advance(3100);
		// Unlike the five-star case, closing this dialog brings no share prompt after 3100 ms.
		assertSame(dlg, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lydtDemoLoadTokenAndUploadFailuresLeaveItUsable() throws Exception {
		Store.Homework h = homework(s, "练耳.模唱");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		SubmitLianerActivity sub = open(SubmitLianerActivity.class, opens(home, row(lv, h.id).findViewById(R.id.iv_upload_lianer)));
		waitFor(() -> text(sub.getWindow().getDecorView(), R.id.tv_type).equals("题目类型：练耳.模唱"));
		Intent li = opens(sub, sub.findViewById(R.id.btn_record));
		LydtActivity ly = open(LydtActivity.class, li);
		View demo = ly.findViewById(R.id.btn_play2);
		waitFor(() -> demo.isEnabled());
		// The dialog current once the demo is enabled is the one reused by every tap below.
		Dialog cpd = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// the demo cannot be loaded: the tap waits in the dialog, the failure is shown and a new tap loads again
		org.robolectric.shadows.ShadowMediaPlayer.addException(
				org.robolectric.shadows.util.DataSource.toDataSource(h.media_url), new java.io.IOException("网络不通"));
		// The player is set to fail on the demo's media URL. The tap shows the dialog, which then
		// closes with the failure toast, and a second tap loads again.
		demo.performClick();
		assertTrue(cpd.isShowing());
		waitFor(() -> !cpd.isShowing());
		assertEquals("播放失败:网络不通", ShadowToast.getTextOfLatestToast());
		demo.performClick();
		assertTrue(cpd.isShowing());
		waitFor(() -> !cpd.isShowing());

		ly.findViewById(R.id.btn_record).performClick();
		recorded(li.getStringExtra("str_audio_path"));
		ly.findViewById(R.id.btn_record).performClick();
		// With the server down, OK closes the dialog and leaves the screen open.
		serverDown(() -> {
			ly.findViewById(R.id.btn_ok).performClick();
			waitFor(() -> !cpd.isShowing());
		});
		assertFalse(ly.isFinishing());
		// Clears earlier toasts so the assert below sees only this attempt's one.
		ShadowToast.reset();
		// With the recording deleted, OK must show "上传失败" and still keep the screen open.
		new File(li.getStringExtra("str_audio_path")).delete();
		ly.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !cpd.isShowing());
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ly.isFinishing());
	}

	@Test
	public void holdToRecordRefusedWhileTapRecording() throws Exception {
		Store.Homework h = homework(s, "视唱");
		StudentActivity home = loginStudent(s);
		ListView lv = homeList(home, 1);
		RecordAudioActivity ra = open(RecordAudioActivity.class, opens(home, row(lv, h.id).findViewById(R.id.iv_shichang)));
		View scr = ra.getWindow().getDecorView();
		waitFor(() -> text(scr, R.id.tv_count).equals("1/2"));
		// A tap recording is started first, and then a touch-down lands on the hold-to-record
		// button.
		ra.findViewById(R.id.btn_record).performClick();
		long t = android.os.SystemClock.uptimeMillis();
		ra.findViewById(R.id.btn_record2).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The hold press is refused with a toast while the tap recording runs.
		assertEquals("正在录音，请先结束录音。", ShadowToast.getTextOfLatestToast());
	}
}
