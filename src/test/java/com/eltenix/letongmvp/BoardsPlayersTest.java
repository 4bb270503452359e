/*
 * Drives the app's comment boards, message list and media players end to end. Each test seeds the
 * backend's store through AppTest's helpers or through call, which sends a backend action the way
 * the other side's app would, then opens screens, taps views and waits with waitFor until what the
 * worker threads post back shows up. Assertions read both the screens and the store, the store
 * always under its own lock because backend threads write it at the same time. Static shadow state
 * that a test changes, such as content providers and media player failures, is reset by that same
 * test.
 */
package com.eltenix.letongmvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.HomeworkItem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StandIns;
import stubs.Store;

/** A homework's board, the unread-comment messages, the players and viewers. */
public class BoardsPlayersTest extends AppTest {
	/**
	 * WAV is the audio behind every player test; aPlayerThatCannotPrepareSaysSoAndLetsGo makes
	 * this exact source fail, so all five players built on it fail together.
	 */
	private static final String WAV = "http://media.example/banzou.wav";
	private static final String MP4 = "http://media.example/take1.mp4";
	private static final String IMG1 = "http://cdn.example/score1.png", IMG2 = "http://cdn.example/score2.png";

	/**
	 * Holds the picked video files; an upload keeps its file's name, so the CDN URLs checked below
	 * are built from it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// ---------- the teacher's board

	@Test
	public void teacherPostsCopiesAndDeletesAComment() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		// Seeds the board with one student post, sent the way the student app sends it with
		// content in lltt form, so the row's count shows (1).
		call("student_add_bbs", "homework_id", h.id, "student_id", s.id, "content", lltt("老师，我弹完了"));
		TeacherActivity home = loginTeacher(t);
		View row = homeworkRow(home, R.id.lv_homework_done, h.id);
		assertEquals("(1)", text(row, R.id.tv_count));
		row.findViewById(R.id.btn_msg).performClick();
		BbsListTeacherActivity board = open(BbsListTeacherActivity.class, nextStarted(home));
		ListView lv = comments(board, 1);
		View his = lv.getAdapter().getView(0, null, lv);
		assertEquals("老师，我弹完了", text(his, R.id.tv_remark));
		// Delete shows only on the viewer's own posts.
		assertEquals(View.GONE, his.findViewById(R.id.btn_delete).getVisibility());

		// The clipboard gets the plain text, not the stored lltt form.
		his.findViewById(R.id.btn_copy).performClick();
		ClipboardManager cm = (ClipboardManager) board.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("老师，我弹完了", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		((EditText) board.findViewById(R.id.et_b)).setText("第二段再慢一点");
		// Sending clears the input and stores the text in lltt form under the teacher's id; the
		// new post becomes the list's second row.
		board.findViewById(R.id.btn_send).performClick();
		comments(board, 2);
		View mine = lv.getAdapter().getView(1, null, lv);
		assertEquals("第二段再慢一点", text(mine, R.id.tv_remark));
		assertEquals("", text(board, R.id.et_b));
		synchronized (store) {
			Store.Bbs b = store.bbs.get(store.bbs.size() - 1);
			assertEquals(t.id, b.teacher_id);
			assertEquals(lltt("第二段再慢一点"), b.content);
		}

		// Deleting asks first; only the positive button removes the post, which leaves the
		// student's post as the board's only entry.
		mine.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		comments(board, 1);
		assertEquals(1, boardOf(h).size());
		assertEquals(s.id, boardOf(h).get(0).student_id);
	}

	@Test
	public void teacherBoardsReportFailedUploads() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		call("student_add_bbs", "homework_id", h.id, "student_id", s.id, "content", lltt("请老师点评"));
		// The home screen is not used; both boards are opened straight from an intent that carries
		// homework_id.
		loginTeacher(t);
		Intent i = new Intent().putExtra("homework_id", h.id);
		uploadsThatFail(open(BbsListTeacherActivity.class, i), h, 1);
		// The first run ends by posting the provider-backed document, so the second board of the
		// same homework starts with 2 posts, not 1.
		uploadsThatFail(open(BbsListWithheadTeacherActivity.class, i), h, 2);
	}

	@Test
	public void studentBoardOutlivesAFailedDetailAndARecreation() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		call("teacher_add_bbs", "homework_id", h.id, "teacher_id", t.id, "content", lltt("注意指法"));
		loginStudent(s);
		// Built but not yet created, so that creation and its first loads happen while the server
		// is down.
		ActivityController<BbsListWithheadStudentActivity> c = Robolectric.buildActivity(BbsListWithheadStudentActivity.class, new Intent().putExtra("homework_id", h.id));
		serverDown(() -> {
			c.setup();
			// The first loads fail, and their progress dialog closes.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			c.get().findViewById(R.id.iv_homework).performClick(); // the detail never loaded
			assertNull(shadowOf(c.get()).getNextStartedActivity());
		});
		// With the server back, the refresh button loads the teacher's post.
		c.get().findViewById(R.id.btn_refresh).performClick();
		comments(c.get(), 1);
		// the screen is recreated while the camera is open
		IntentForResult cam = mediaChoice(c.get(), R.id.rla);
		// recreate replaces the activity, so c.get() returns a new instance; the camera result is
		// delivered to it with the intent the old one started, and it must still upload as a
		// second post.
		c.recreate();
		comments(c.get(), 1);
		captured(c.get(), cam.intent);
		comments(c.get(), 2);
		// The recreated board goes through the same failing uploads, starting from its two posts.
		uploadsThatFail(c.get(), h, 2);
	}

	@Test
	public void teacherPostsAPhotoAVideoAndAnEarlierVideo() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		call("student_add_bbs", "homework_id", h.id, "student_id", s.id, "content", lltt("请老师点评"));
		TeacherActivity home = loginTeacher(t);
		homeworkRow(home, R.id.lv_homework_done, h.id).findViewById(R.id.btn_msg).performClick();
		BbsListTeacherActivity board = open(BbsListTeacherActivity.class, nextStarted(home));
		ListView lv = comments(board, 1);

		// a camera photo
		IntentForResult cam = mediaChoice(board, R.id.rla);
		// captured writes a 1200x900 JPEG where the camera intent asked, and the board uploads it
		// as the second post.
		captured(board, cam.intent);
		comments(board, 2);

		// a recording made with CapVideoActivity
		IntentForResult rec = mediaChoice(board, R.id.rlb);
		// CapVideoActivity gets the board's intent, whose full_path_mp4 extra names the file it
		// records to; its first tap starts recording.
		CapVideoActivity cap = open(CapVideoActivity.class, rec.intent);
		cap.findViewById(R.id.btn_record).performClick();
		assertEquals("停止", text(cap, R.id.btn_record));
		File recorded = new File(rec.intent.getStringExtra("full_path_mp4"));
		movie(recorded, "isom"); // what the camera wrote
		// The second tap stops and finishes with a result, which the test hands to the board as
		// the recorder's answer.
		cap.findViewById(R.id.btn_record).performClick();
		assertTrue(cap.isFinishing());
		shadowOf(board).receiveResult(rec.intent, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
		comments(board, 3);

		// a picked video
		IntentForResult pick = mediaChoice(board, R.id.rlc);
		assertEquals("video/*", pick.intent.getType());
		File picked = tmp.newFile("picked.mp4");
		movie(picked, "isom");
		picked(board, pick.intent, picked);
		comments(board, 4);

		// the recording again, chosen among the teacher's earlier board videos
		IntentForResult again = mediaChoice(board, R.id.rld);
		SelectBbsvideoActivity select = open(SelectBbsvideoActivity.class, again.intent);
		ListView videos = select.findViewById(R.id.lv_lesson);
		// The chooser lists the teacher's two earlier board videos, the recording and the picked
		// file, but not the photo; the row named like the recording is the one checked.
		waitFor(() -> videos.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			View v = videos.getAdapter().getView(i, null, videos);
			if (text(v, R.id.tv_name).equals(recorded.getName()))
				((CheckBox) v.findViewById(R.id.cb)).setChecked(true);
		}
		select.findViewById(R.id.btn_ok).performClick();
		shadowOf(board).receiveResult(again.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		comments(board, 5);

		// posts in store order: 0 the student's text, 1 the photo, 2 the recording, 3 the picked
		// file, 4 the recording chosen again.
		List<Store.Bbs> posts = boardOf(h);
		String cdn = "http://media-cdn.example/";
		assertEquals("I", posts.get(1).media_type);
		assertTrue(posts.get(1).media_url.startsWith(cdn) && posts.get(1).media_url.endsWith(".jpg"));
		assertEquals("V", posts.get(2).media_type);
		assertEquals(cdn + recorded.getName(), posts.get(2).media_url);
		assertEquals(cdn + "picked.mp4", posts.get(3).media_url);
		assertEquals("V", posts.get(4).media_type);
		// Choosing an earlier video posts its existing CDN URL again.
		assertEquals(cdn + recorded.getName(), posts.get(4).media_url);
		assertEquals(t.id, posts.get(4).teacher_id);
		// The CDN serves back exactly the bytes of each file.
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), fetch(cdn + recorded.getName()));
		assertArrayEquals(Files.readAllBytes(picked.toPath()), fetch(cdn + "picked.mp4"));
		// The 1200x900 photo comes back 800 wide, so the app scales photos down before uploading
		// them.
		assertEquals(800, ImageIO.read(new URL(posts.get(1).media_url)).getWidth());
	}

	// ---------- unread comments -> messages -> the board

	@Test
	public void teacherOpensAStudentsCommentFromTheMessages() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "视唱", IMG1), s, WAV);
		call("student_add_bbs", "homework_id", h.id, "student_id", s.id, "content", lltt("老师，请听我的视唱"));
		TeacherActivity home = loginTeacher(t);
		// messages waits for the one unread comment and taps it; the request carries bTeacher true
		// for the teacher's side.
		IntentForResult toMsgs = messages(home);
		assertTrue(toMsgs.intent.getBooleanExtra("bTeacher", false));
		// The message list shows the plain text under the sender's nickname.
		Intent next = onlyMessage(toMsgs, s.nickname, "老师，请听我的视唱");
		assertEquals(BbsListWithheadTeacherActivity.class.getName(), next.getComponent().getClassName());
		BbsListWithheadTeacherActivity board = open(BbsListWithheadTeacherActivity.class, next);
		ListView bl = comments(board, 1);
		waitFor(() -> text(board, R.id.tv_type).equals("视唱"));
		// The head shows the homework's type, the first 10 characters of create_date followed by "
		// 课程作业", and the remark.
		assertEquals(h.create_date.substring(0, 10) + " 课程作业", text(board, R.id.tv_date));
		assertEquals(h.remark, text(board, R.id.tv_remark));
		assertEquals("老师，请听我的视唱", text(bl.getAdapter().getView(0, null, bl), R.id.tv_remark));

		// Opening the board marks the message read in the store.
		waitFor(() -> unread(t.id) == 0);
		// Once the message screen returns RESULT_OK, home reloads the count and hides the line
		// when nothing is unread.
		shadowOf(home).receiveResult(toMsgs.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> home.findViewById(R.id.rl_ll2).getVisibility() == View.GONE);
	}

	@Test
	public void studentOpensTheTeachersCommentFromTheMessages() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		call("teacher_add_bbs", "homework_id", h.id, "teacher_id", t.id, "content", lltt("手腕放松"));
		StudentActivity home = loginStudent(s);
		IntentForResult toMsgs = messages(home);
		// The teacher's comment reaches the student the same way and opens the student's board
		// with the homework head.
		Intent next = onlyMessage(toMsgs, t.nickname, "手腕放松");
		assertEquals(BbsListWithheadStudentActivity.class.getName(), next.getComponent().getClassName());
		BbsListWithheadStudentActivity board = open(BbsListWithheadStudentActivity.class, next);
		ListView bl = comments(board, 1);
		waitFor(() -> text(board, R.id.tv_type).equals("弹奏"));
		View his = bl.getAdapter().getView(0, null, bl);
		assertEquals("手腕放松", text(his, R.id.tv_remark));
		// The student can't delete the teacher's post.
		assertEquals(View.GONE, his.findViewById(R.id.btn_delete).getVisibility());

		waitFor(() -> unread(s.id) == 0);
		shadowOf(home).receiveResult(toMsgs.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> home.findViewById(R.id.rl_ll2).getVisibility() == View.GONE);
	}

	// ---------- the student's board

	@Test
	public void studentCommentsOnOwnHomework() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		call("teacher_add_bbs", "homework_id", h.id, "teacher_id", t.id, "content", lltt("注意指法"));
		StudentActivity home = loginStudent(s);
		View row = homeworkRow(home, R.id.lv_homework, h.id);
		// The teacher's seeded post counts as the row's one comment.
		assertEquals("(1)", text(row, R.id.tv_count));
		row.findViewById(R.id.btn_msg).performClick();
		BbsListWithheadStudentActivity board = open(BbsListWithheadStudentActivity.class, nextStarted(home));
		ListView lv = comments(board, 1);
		waitFor(() -> text(board, R.id.tv_type).equals("弹奏"));

		((EditText) board.findViewById(R.id.et_b)).setText("知道了，谢谢老师");
		board.findViewById(R.id.btn_send).performClick();
		comments(board, 2);
		IntentForResult cam = mediaChoice(board, R.id.rla);
		captured(board, cam.intent);
		comments(board, 3);
		IntentForResult pick = mediaChoice(board, R.id.rlc);
		File picked = tmp.newFile("again.mp4");
		movie(picked, "isom");
		picked(board, pick.intent, picked);
		comments(board, 4);
		List<Store.Bbs> posts = boardOf(h);
		assertEquals(s.id, posts.get(1).student_id);
		assertEquals(lltt("知道了，谢谢老师"), posts.get(1).content);
		assertEquals("I", posts.get(2).media_type);
		assertEquals("http://media-cdn.example/again.mp4", posts.get(3).media_url);
		assertEquals("V", posts.get(3).media_type);
		// Each of the student's three posts leaves one unread message for the teacher; the seeded
		// post was the teacher's and adds none.
		assertEquals(3, unread(t.id));

		View mine = lv.getAdapter().getView(1, null, lv);
		assertEquals("知道了，谢谢老师", text(mine, R.id.tv_remark));
		mine.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		comments(board, 3);
		assertEquals(3, boardOf(h).size());
		// Deleting the text post removes its message too: 4 posts become 3, and 3 unread become 2.
		assertEquals(2, unread(t.id));
	}

	// ---------- rules the boards rest on

	@Test
	public void emptyTextIsRefusedAndTextSurvivesItsLlttForm() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		call("student_add_bbs", "homework_id", h.id, "student_id", s.id, "content", lltt("第一次提交"));
		TeacherActivity home = loginTeacher(t);
		homeworkRow(home, R.id.lv_homework_done, h.id).findViewById(R.id.btn_msg).performClick();
		BbsListTeacherActivity board = open(BbsListTeacherActivity.class, nextStarted(home));
		ListView lv = comments(board, 1);

		// An empty input is refused with a toast, and nothing reaches the backend.
		board.findViewById(R.id.btn_send).performClick();
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(1, boardOf(h).size());

		// Two lines joined by a newline, then 54 more characters: 229 bytes in UTF-8, whose Base64
		// form runs to 308 characters.
		String text = "第一行：左手低音要轻\n第二行：右手旋律唱出来，" + "每天重复练习十遍。".repeat(6);
		((EditText) board.findViewById(R.id.et_b)).setText(text);
		board.findViewById(R.id.btn_send).performClick();
		comments(board, 2);
		String sent = boardOf(h).get(1).content;
		// Base64 output itself holds no newline, and trim drops a break at the very end, so this
		// passes only if the stored form wraps its encoded text across lines.
		assertTrue(sent.startsWith("LLTT") && sent.substring(4).trim().contains("\n"));
		board.findViewById(R.id.btn_refresh).performClick();
		comments(board, 2);
		// After a reload the board shows the original text, newline included, and the message
		// holds it in plain form.
		assertEquals(text, text(lv.getAdapter().getView(1, null, lv), R.id.tv_remark));
		synchronized (store) {
			assertEquals(text, store.msgs.get(store.msgs.size() - 1).content);
		}
	}

	@Test
	public void boardRowsFollowTheMediaType() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, MP4);
		// teacher_add_bbs4 attaches media_url and media_type; here the content is sent as plain
		// text, and the video post's content is empty.
		call("teacher_add_bbs4", "homework_id", h.id, "teacher_id", t.id, "content", "看这里", "media_url", IMG2, "media_type", "I");
		call("teacher_add_bbs4", "homework_id", h.id, "teacher_id", t.id, "content", "", "media_url", MP4, "media_type", "V");
		call("teacher_add_bbs", "homework_id", h.id, "teacher_id", t.id, "content", lltt("只有文字"));
		StudentActivity home = loginStudent(s);
		homeworkRow(home, R.id.lv_homework, h.id).findViewById(R.id.btn_msg).performClick();
		BbsListWithheadStudentActivity board = open(BbsListWithheadStudentActivity.class, nextStarted(home));
		ListView lv = comments(board, 3);
		View photo = lv.getAdapter().getView(0, null, lv), video = lv.getAdapter().getView(1, null, lv),
				plain = lv.getAdapter().getView(2, null, lv);

		assertEquals(View.VISIBLE, photo.findViewById(R.id.rl_homework).getVisibility());
		assertEquals(View.GONE, photo.findViewById(R.id.iv_bofang).getVisibility());
		// Tapping a photo opens a dialog that holds iv_img.
		photo.findViewById(R.id.iv_video).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.getWindow().findViewById(R.id.iv_img));
		d.dismiss();

		assertEquals(View.VISIBLE, video.findViewById(R.id.rl_homework).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_bofang).getVisibility());
		video.findViewById(R.id.iv_video).performClick();
		// getLatestDialog still returns the photo's dismissed dialog, so false means that tapping
		// a video's picture opened no new dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only the play icon opens a video, handing it to an outside player as video/mp4.
		video.findViewById(R.id.iv_bofang).performClick();
		Intent view = nextStarted(board);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(MP4), view.getData());
		assertEquals("video/mp4", view.getType());

		assertEquals(View.GONE, plain.findViewById(R.id.rl_homework).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.iv_bofang).getVisibility());
	}

	// ---------- players and viewers from homework rows

	@Test
	public void teacherOpensTheMaterialAndTheAnswers() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework sing = assign(group(t, "视唱", IMG1, IMG2), s, WAV);
		Store.Homework play = assign(group(t, "弹奏", IMG1), s, MP4);
		Store.Homework ear = assign(group(t, "练耳.模唱", IMG2), s, "");
		// Marks the 练耳.模唱 homework answered directly in the store: question audio in media_url,
		// plus a text answer and an audio answer.
		synchronized (store) {
			ear.media_url = WAV;
			ear.answer_text = "do re mi";
			ear.answer_audio = WAV;
			ear.submit_date = Store.now();
		}
		TeacherActivity home = loginTeacher(t);

		View row = homeworkRow(home, R.id.lv_homework_done, sing.id);
		row.findViewById(R.id.iv_homework).performClick();
		ViewMultiImageActivity images = open(ViewMultiImageActivity.class, nextStarted(home));
		// The 视唱 group has two pictures, so its viewer starts at 1/2.
		waitFor(() -> text(images, R.id.tv_count).equals("1/2"));
		// The same row's play icon opens the in-app audio player, which enables play only once its
		// source is ready.
		row.findViewById(R.id.iv_bofang).performClick();
		PlayAudioActivity audio = open(PlayAudioActivity.class, nextStarted(home));
		assertEquals("视唱", text(audio, R.id.tv_title));
		waitFor(() -> audio.findViewById(R.id.btn_play).isEnabled());
		audio.findViewById(R.id.btn_play).performClick();
		waitFor(() -> text(audio, R.id.tv_msg).equals("正在回放"));

		// A 弹奏 homework's video goes to an outside player.
		homeworkRow(home, R.id.lv_homework_done, play.id).findViewById(R.id.iv_bofang).performClick();
		Intent video = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(Uri.parse(MP4), video.getData());
		assertEquals("video/mp4", video.getType());

		row = homeworkRow(home, R.id.lv_homework_done, ear.id);
		// For an ear-training homework the picture plays the question audio, and the play icon
		// opens the student's answer.
		row.findViewById(R.id.iv_homework).performClick();
		Intent question = nextStarted(home);
		assertEquals(PlayAudioActivity.class.getName(), question.getComponent().getClassName());
		assertEquals(WAV, question.getStringExtra("str_audio_url"));
		row.findViewById(R.id.iv_bofang).performClick();
		ViewLianer2Activity answer = open(ViewLianer2Activity.class, nextStarted(home));
		waitFor(() -> text(answer, R.id.tv_type).equals("题目类型：练耳.模唱"));
		waitFor(() -> answer.findViewById(R.id.btn_play2).isEnabled());
		assertEquals("do re mi", text(answer, R.id.et_dtb));
		answer.findViewById(R.id.rl_lydt).performClick();
		Intent next = nextStarted(answer);
		assertEquals(WAV, next.getStringExtra("str_audio_url"));
		PlayAnswerAudioActivity player = open(PlayAnswerAudioActivity.class, next);
		waitFor(() -> player.findViewById(R.id.btn_play).isEnabled());
		player.findViewById(R.id.btn_play).performClick();
		ProgressBar pb = (ProgressBar) player.findViewById(R.id.pb);
		// The answer player shows that playback has started by its progress bar reaching 1.
		waitFor(() -> pb.getProgress() == 1);
	}

	@Test
	public void studentPlaysTheListeningAndAccompanimentHomework() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		// The 听奏 group's only picture entry is the audio URL, which becomes the homework's
		// img_url.
		Store.Homework listen = assign(group(t, "听奏", WAV), s, "");
		Store.Homework accomp = assign(group(t, "伴奏", IMG1), s, "");
		Store.Lesson lesson;
		synchronized (store) {
			lesson = store.lessons.get(0);
			// A 伴奏 homework points at a lesson; the first lesson in the store is used.
			accomp.lesson_id = lesson.id;
		}
		StudentActivity home = loginStudent(s);

		homeworkRow(home, R.id.lv_homework, listen.id).findViewById(R.id.iv_homework).performClick();
		PlayTingzouActivity tingzou = open(PlayTingzouActivity.class, nextStarted(home));
		waitFor(() -> tingzou.findViewById(R.id.btn_play).isEnabled());
		tingzou.findViewById(R.id.btn_play).performClick();
		ProgressBar pb = (ProgressBar) tingzou.findViewById(R.id.pb);
		waitFor(() -> pb.getProgress() == 1);

		homeworkRow(home, R.id.lv_homework, accomp.id).findViewById(R.id.iv_homework).performClick();
		ViewLessonActivity view = open(ViewLessonActivity.class, nextStarted(home));
		waitFor(() -> view.findViewById(R.id.btn_play).isEnabled());
		view.findViewById(R.id.btn_play).performClick();
		waitFor(() -> text(view, R.id.tv_msg).equals("正在回放"));
	}

	@Test
	public void aPlayerToastsWhenTheAudioInfoFails() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework listen = assign(group(t, "听奏", "http://media.example/lost.wav"), s, "");
		StudentActivity home = loginStudent(s);
		homeworkRow(home, R.id.lv_homework, listen.id).findViewById(R.id.iv_homework).performClick();
		PlayTingzouActivity tingzou = open(PlayTingzouActivity.class, nextStarted(home));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("获取音频信息失败:"));
		assertFalse(tingzou.findViewById(R.id.btn_play).isEnabled());
	}

	// ---------- helpers

	/** Runs step; then the progress dialog must be gone and a new toast (saying toast, if given) shown. */
	private static void fails(Step step, String toast) throws Exception {
		// Counting toasts before the step lets the wait tell a new toast from earlier ones; a null
		// toast skips the text check.
		int k = ShadowToast.shownToastCount();
		step.run();
		waitFor(() -> ShadowToast.shownToastCount() > k && !ShadowDialog.getLatestDialog().isShowing());
		if (toast != null)
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * On a board of h with n posts: no token for a photo or a video, a picked file that is gone, a picked
	 * document with no file path each end with a message and post nothing; a document that only its own
	 * provider knows is posted.
	 */
	private void uploadsThatFail(Activity board, Store.Homework h, int n) throws Exception {
		comments(board, n);
		// f is a valid movie, so each failure below comes from a missing token, a missing file or
		// an unresolved document, not from its content.
		File f = tmp.newFile();
		movie(f, "isom");
		// With the server down, neither the camera photo nor the picked file gets an upload token.
		serverDown(() -> {
			fails(() -> captured(board, mediaChoice(board, R.id.rla).intent), null);
			fails(() -> picked(board, mediaChoice(board, R.id.rlc).intent, f), null);
		});
		fails(() -> picked(board, mediaChoice(board, R.id.rlc).intent, new File(tmp.getRoot(), "gone.mp4")), "上传失败");
		// A documents-provider URI; until a provider answers for it, the board can't turn it into
		// a file path.
		Uri doc = Uri.parse("content://com.android.providers.media.documents/document/video%3A7");
		Step pickDoc = () -> shadowOf(board).receiveResult(mediaChoice(board, R.id.rlc).intent, Activity.RESULT_OK,
				new Intent().setData(doc));
		fails(pickDoc, "上传失败");
		// None of the four failed attempts posted anything.
		assertEquals(n, boardOf(h).size());

		ContentProvider media = new ContentProvider() { // no row in the video table; the document has a path
			public boolean onCreate() {
				return true;
			}

			// Returns a cursor with the columns asked for, holding one row with f's path only for
			// the document URI.
			public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
				MatrixCursor m = new MatrixCursor(cols);
				if (u.equals(doc))
					m.addRow(new Object[] { f.getPath() });
				return m;
			}

			public String getType(Uri u) {
				return null;
			}

			public Uri insert(Uri u, ContentValues v) {
				return null;
			}

			public int delete(Uri u, String sel, String[] args) {
				return 0;
			}

			public int update(Uri u, ContentValues v, String sel, String[] args) {
				return 0;
			}
		};
		// Registered under both the media authority and the document's own, so both lookups reach
		// this provider.
		ShadowContentResolver.registerProviderInternal("media", media);
		ShadowContentResolver.registerProviderInternal(doc.getAuthority(), media);
		pickDoc.run();
		comments(board, n + 1);
		// The document resolved to f, so its upload is named after f.
		assertEquals("http://media-cdn.example/" + f.getName(), boardOf(h).get(n).media_url);
		// Unregistering both keeps later boards from resolving through this provider.
		ShadowContentResolver.registerProviderInternal("media", null);
		ShadowContentResolver.registerProviderInternal(doc.getAuthority(), null);
	}

	/** A call as the other side's app sends it. */
	private static void call(String func, String... kv) {
		// Sends func with the key/value pairs of kv straight to the backend and requires code 0;
		// BbsDetailItem only sets how the answer is parsed.
		HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(func, BbsDetailItem.class.getName());
		for (int i = 0; i < kv.length; i += 2)
			hi.setParam(kv[i], kv[i + 1]);
		assertEquals(0, hi.invoke(false).code);
	}

	private static String lltt(String text) {
		// The prefix LLTT plus the Base64.DEFAULT form of the text's bytes; DEFAULT breaks lines
		// every 76 characters and ends with a newline.
		return "LLTT" + new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
	}

	/**
	 * Posts of h in store order, which the tests read as the order of posting.
	 */
	private List<Store.Bbs> boardOf(Store.Homework h) {
		synchronized (store) {
			List<Store.Bbs> out = new ArrayList<Store.Bbs>();
			for (Store.Bbs b : store.bbs)
				if (b.homework_id.equals(h.id))
					out.add(b);
			return out;
		}
	}

	/**
	 * Counts the unread messages addressed to the id to.
	 */
	private int unread(String to) {
		synchronized (store) {
			int n = 0;
			for (Store.Msg m : store.msgs)
				n += m.to_id.equals(to) && !m.read ? 1 : 0;
			return n;
		}
	}

	/** The row of homework id in a home list, once loaded. */
	private static View homeworkRow(Activity home, int listId, String id) throws Exception {
		// Waits until the list holds a HomeworkItem with this id; the row returned is built fresh
		// by the adapter, so clicks on it run the adapter's listeners, but it is not the view on
		// screen.
		ListView lv = (ListView) home.findViewById(listId);
		int[] pos = { -1 };
		waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				Object o = lv.getAdapter().getItem(i);
				if (o instanceof HomeworkItem && ((HomeworkItem) o).id.equals(id))
					pos[0] = i;
			}
			return pos[0] >= 0;
		});
		return lv.getAdapter().getView(pos[0], null, lv);
	}

	/** The board's comment list once it holds n rows. */
	private static ListView comments(Activity board, int n) throws Exception {
		// Waits for exactly n rows, so it also waits for an added or deleted post to show.
		ListView lv = (ListView) board.findViewById(R.id.lv_bbs);
		waitFor(() -> lv.getAdapter().getCount() == n);
		return lv;
	}

	/** Opens the board's media panel, taps one choice and returns the screen it starts. */
	/** Taps home's "1 条新评论" line; returns the message screen's request. */
	private static IntentForResult messages(Activity home) throws Exception {
		TextView count = home.findViewById(R.id.tv_count_msg);
		waitFor(() -> count.getText().toString().equals("1 条新评论"));
		home.findViewById(R.id.rl_ll2).performClick();
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/** Opens the message screen, which lists one message, from `from` saying content; taps it and returns what it starts. */
	private static Intent onlyMessage(IntentForResult toMsgs, String from, String content) throws Exception {
		// performItemClick on the row runs the list's item listener, as a tap would.
		NewMsgActivity msgs = open(NewMsgActivity.class, toMsgs.intent);
		ListView lv = msgs.findViewById(R.id.lv_msg);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		View m = lv.getAdapter().getView(0, null, lv);
		assertEquals(from, text(m, R.id.tv_nickname));
		assertEquals(content, text(m, R.id.tv_content));
		lv.performItemClick(m, 0, 0);
		return nextStarted(msgs);
	}

	/**
	 * btn_c opens the ll_dlg panel and any choice closes it again; the result is the intent the
	 * choice started for a result.
	 */
	private static IntentForResult mediaChoice(Activity board, int choice) {
		board.findViewById(R.id.btn_c).performClick();
		assertEquals(View.VISIBLE, board.findViewById(R.id.ll_dlg).getVisibility());
		board.findViewById(choice).performClick();
		assertEquals(View.GONE, board.findViewById(R.id.ll_dlg).getVisibility());
		return shadowOf(board).getNextStartedActivityForResult();
	}

	/**
	 * Activity form of AppTest.text, reading a TextView found on the screen.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// ---------- players whose source fails, players closed while playing, a lesson without pictures

	@Test
	public void aPlayerThatCannotPrepareSaysSoAndLetsGo() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework sing = assign(group(t, "视唱", IMG1), s, WAV);
		Store.Homework ear = assign(group(t, "练耳.模唱", IMG2), s, "");
		String lesson;
		synchronized (store) {
			ear.media_url = WAV;
			lesson = store.lessons.get(0).id;
		}
		// Every player built on WAV now fails to prepare with this IOException; the expected toast
		// is "播放失败:" followed by its message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(WAV), new IOException("无法连接"));
		// Each player is opened straight from an intent carrying the extras it reads.
		playFails(open(PlayAudioActivity.class, to(PlayAudioActivity.class, "homework_id", sing.id, "str_audio_url", WAV)), R.id.btn_play);
		playFails(open(PlayAnswerAudioActivity.class, to(PlayAnswerAudioActivity.class, "str_audio_url", WAV)), R.id.btn_play);
		playFails(open(ViewLessonActivity.class, to(ViewLessonActivity.class, "lesson_id", lesson)), R.id.btn_play);
		playFails(open(ViewLianer2Activity.class, to(ViewLianer2Activity.class, "homework_id", ear.id)), R.id.btn_play2);
		PlayTingzouActivity tingzou = open(PlayTingzouActivity.class, to(PlayTingzouActivity.class, "str_audio_url", WAV));
		playFails(tingzou, R.id.btn_play);

		// the source plays again: no old failure is shown
		ShadowMediaPlayer.resetStaticState();
		StandIns.start();
		// With the toasts cleared, the null check after playing shows that a successful play
		// raises no toast, not even an old failure.
		ShadowToast.reset();
		tingzou.findViewById(R.id.btn_play).performClick();
		ProgressBar pb = (ProgressBar) tingzou.findViewById(R.id.pb);
		waitFor(() -> pb.getProgress() == 1);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playersLetTheAudioGoWhenClosedWhilePlaying() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework sing = assign(group(t, "视唱", IMG1), s, WAV);
		Store.Homework ear = assign(group(t, "练耳.模唱", IMG2), s, "");
		String lesson;
		synchronized (store) {
			ear.media_url = WAV;
			lesson = store.lessons.get(0).id;
		}
		closedWhilePlaying(PlayTingzouActivity.class, R.id.btn_play, "str_audio_url", WAV);
		closedWhilePlaying(PlayAnswerAudioActivity.class, R.id.btn_play, "str_audio_url", WAV);
		closedWhilePlaying(PlayAudioActivity.class, R.id.btn_play, "homework_id", sing.id, "str_audio_url", WAV);
		closedWhilePlaying(ViewLessonActivity.class, R.id.btn_play, "lesson_id", lesson);
		closedWhilePlaying(ViewLianer2Activity.class, R.id.btn_play2, "homework_id", ear.id);
	}

	@Test
	public void aLessonWithoutPicturesIgnoresATapOnItsPicture() throws Exception {
		// An audio-only lesson added directly to the store; play becoming enabled shows it has
		// loaded before the picture is tapped.
		Store.Lesson l = new Store.Lesson();
		synchronized (store) {
			l.id = store.newId("l");
			l.book_id = "none";
			l.name = "只有伴奏";
			l.media_type = "音频";
			l.media_url = WAV;
			store.lessons.add(l);
		}
		ViewLessonActivity view = open(ViewLessonActivity.class, to(ViewLessonActivity.class, "lesson_id", l.id));
		waitFor(() -> view.findViewById(R.id.btn_play).isEnabled());
		view.findViewById(R.id.iv_img).performClick();
		assertNull(shadowOf(view).getNextStartedActivity());
	}

	/**
	 * Explicit intent to c, with string extras taken from key/value pairs.
	 */
	private static Intent to(Class<?> c, String... kv) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		return i;
	}

	/** Taps play on a, whose source fails to prepare: the failure is shown, the dialog goes, the player is let go. */
	private static void playFails(Activity a, int play) throws Exception {
		// The wait for play to be enabled comes before the reset, so toasts from loading don't
		// count.
		waitFor(() -> a.findViewById(play).isEnabled());
		ShadowToast.reset();
		MediaPlayer[] made = new MediaPlayer[1];
		// Captures the MediaPlayer the tap creates; its END state means release() was called on
		// it.
		ShadowMediaPlayer.setCreateListener((p, sp) -> made[0] = p);
		a.findViewById(play).performClick();
		waitFor(() -> "播放失败:无法连接".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.getClass().getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
		assertEquals(a.getClass().getSimpleName(), ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
	}

	/** Opens c, plays, taps its close button and lets it be destroyed: its player must be released. */
	private static <T extends Activity> void closedWhilePlaying(Class<T> c, int play, String... extras) throws Exception {
		// setup takes the activity to resumed; after the close tap the test runs pause, stop and
		// destroy itself, as the system would after finish.
		ActivityController<T> ctl = Robolectric.buildActivity(c, to(c, extras)).setup();
		T a = ctl.get();
		waitFor(() -> a.findViewById(play).isEnabled());
		MediaPlayer[] made = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, sp) -> made[0] = p);
		a.findViewById(play).performClick();
		// The close happens only once the player is actually STARTED.
		waitFor(() -> made[0] != null && shadowOf(made[0]).getState() == ShadowMediaPlayer.State.STARTED);
		a.findViewById(R.id.btn_finish).performClick();
		assertTrue(a.isFinishing());
		ctl.pause().stop().destroy();
		assertEquals(c.getSimpleName(), ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
	}
}
