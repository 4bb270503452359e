/*
 * Drives TeacherActivity through Robolectric the way a logged-in teacher would. Each test seeds
 * the shared stub store with teachers, students, homework groups, submissions and practice
 * records, then logs in. It taps views, pulls lists and answers dialogs, then checks the adapters,
 * the visible panels, toasts, started intents and the store's own fields. The static helpers at
 * the top turn gestures into MotionEvents, dialog button clicks and visibility counts. Every read
 * or write of store happens inside synchronized(store), as it does throughout both test classes.
 */
package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.eltenix.letongmvp.obj.DarenItem;
import com.eltenix.letongmvp.obj.HWGroupItem;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.view.XListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** TeacherActivity's lists and what they open, as LoginActivity opens it. */
public class TeacherHomeTest extends AppTest {
	/**
	 * Two picture URLs for a group; a group given both makes the image viewer's counter read "1/2"
	 * and its pager hold 2 pages.
	 */
	private static final String IMG1 = "http://media.example/score1.png", IMG2 = "http://media.example/score2.png";

	// ---------- what the user touches and sees

	private static XListView lv(android.app.Activity a, int id) {
		// The cast gives callers XListView's own pull-to-refresh and load-more handling; an id
		// that names a plain ListView would throw ClassCastException here.
		return (XListView) a.findViewById(id);
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(XListView lv) {
		// All three events share the down time t and are spaced 50 ms apart, so the list sees one
		// continuous gesture.
		long t = SystemClock.uptimeMillis();
		// Down at y=10, move to y=400 and lift there: a 390 px drag from the top, which
		// loadMoreAsksForTheNextPage relies on to reload page 1. The events go straight to the
		// list's onTouchEvent, not through its parent.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/**
	 * Clicks a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the most recent
	 * AlertDialog and waits until that dialog has closed. It must be called after the confirmation
	 * has been shown, or it would press an older dialog.
	 */
	private static void answer(int button) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		waitFor(() -> !d.isShowing());
	}

	/**
	 * Counts how many of the row's five star buttons are VISIBLE. An unrated row shows 1 (the
	 * empty star to tap), and a row rated 4 shows 4.
	 */
	private static int starsShown(View row) {
		int n = 0;
		for (int id : new int[] { R.id.btn_star1, R.id.btn_star2, R.id.btn_star3, R.id.btn_star4, R.id.btn_star5 })
			n += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		return n;
	}

	private static void waitToast(String text) throws Exception {
		// equals is called on the expected text, so the wait keeps going rather than failing while
		// no toast has been shown yet.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static int shown(android.app.Activity a, int id) {
		// Returns the raw visibility constant, so callers compare it with View.VISIBLE or
		// View.GONE.
		return a.findViewById(id).getVisibility();
	}

	// ---------- one test per job

	/** Groups tab; a group's images; all answers of a group; delete a group. */
	@Test
	public void homeworkGroups() throws Exception {
		// One student hands in a video and the other is assigned an empty URL, which counts as not
		// handed in. That gives 1 awaiting review and 1 of 2 submitted.
		Store.Teacher t = newTeacher();
		Store.Student a = newStudent(t), b = newStudent(t);
		Store.Group g = group(t, "弹奏", IMG1, IMG2);
		assign(g, a, "http://media.example/a.mp4");
		assign(g, b, "");
		TeacherActivity home = loginTeacher(t);
		// rb2 is the groups tab; its panel rl_lv2 must be the one shown.
		home.findViewById(R.id.rb2).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_lv2));
		XListView lv = lv(home, R.id.lv_group);
		waitFor(() -> adapter(lv).getCount() == 1);
		View r = row(lv, 0);
		assertEquals("弹奏", text(r, R.id.tv_type));
		assertEquals(g.remark, text(r, R.id.tv_remark));
		assertEquals("待点评：1 份", text(r, R.id.tv_count_no_bbs));
		assertEquals("已提交：1/2 人", text(r, R.id.tv_count_all));

		// The group's picture opens ViewMultiImageActivity keyed by group_id; with IMG1 and IMG2
		// its counter starts at 1/2 and its pager holds 2 pages.
		r.findViewById(R.id.iv_img).performClick();
		Intent i = nextStarted(home);
		assertEquals(g.id, i.getStringExtra("group_id"));
		ViewMultiImageActivity images = open(ViewMultiImageActivity.class, i);
		waitFor(() -> "1/2".equals(text(images.getWindow().getDecorView(), R.id.tv_count)));
		assertEquals(2, ((ViewPager) images.findViewById(R.id.viewpager_albums)).getAdapter().getCount());

		// The right-hand area opens AnswerActivity listing every assigned student; only the
		// student with no submission shows the tv_hide notice.
		r.findViewById(R.id.rl_right).performClick();
		i = nextStarted(home);
		assertEquals(AnswerActivity.class.getName(), i.getComponent().getClassName());
		AnswerActivity answers = open(AnswerActivity.class, i);
		ListView al = (ListView) answers.findViewById(R.id.lv_answer);
		waitFor(() -> al.getAdapter().getCount() == 2);
		View ra = al.getAdapter().getView(0, null, al), rb = al.getAdapter().getView(1, null, al);
		assertEquals(a.nickname, text(ra, R.id.tv_nickname));
		assertEquals(View.GONE, ra.findViewById(R.id.tv_hide).getVisibility());
		assertEquals(b.nickname, text(rb, R.id.tv_nickname));
		assertEquals(View.VISIBLE, rb.findViewById(R.id.tv_hide).getVisibility()); // 还没有提交作业

		// Delete asks for confirmation first. Once it is confirmed, the row leaves the list and
		// the store keeps neither the group nor any homework pointing at it.
		r.findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> adapter(lv).getCount() == 0);
		synchronized (store) {
			assertNull(store.group(g.id));
			for (Store.Homework h : store.homework)
				assertFalse(g.id.equals(h.group_id));
		}
	}

	/** Practice tab lists the students' practice records. */
	@Test
	public void practiceRecords() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		// A practice record of another teacher's student is seeded so the count of 1 shows the tab
		// lists only this teacher's students.
		Store.Homework p = practice(s, Store.now());
		practice(newStudent(newTeacher()), Store.now()); // another teacher's student
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb3).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_lv3));
		XListView lv = lv(home, R.id.lv_practice);
		waitFor(() -> adapter(lv).getCount() == 1);
		View r = row(lv, 0);
		assertEquals(s.nickname, text(r, R.id.tv_nickname));
		assertEquals(p.create_date + " 练习记录", text(r, R.id.tv_date));
		// A practice row hides the homework block (rl_homework) and keeps only the play button.
		assertEquals(View.GONE, r.findViewById(R.id.rl_homework).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.iv_bofang).getVisibility());
	}

	/** 待点评 tab: slider row, the handed-in homework, badge and count; a slider page opens in the app. */
	@Test
	public void homeworkAwaitingReview() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Group g = group(t, "弹奏", IMG1);
		Store.Homework h = assign(g, s, "http://media.example/s.mp4");
		assign(g, newStudent(t), "");
		TeacherActivity home = loginTeacher(t);
		XListView lv = lv(home, R.id.lv_homework_done);
		// Position 0 is always the slider row (view type 0), so one handed-in homework gives a
		// count of 2. The empty-URL assignment adds nothing.
		waitFor(() -> adapter(lv).getCount() == 2);
		assertEquals(0, adapter(lv).getItemViewType(0));
		assertEquals(h.id, ((HomeworkItem) adapter(lv).getItem(1)).id);
		assertEquals(s.nickname, text(row(lv, 1), R.id.tv_nickname));
		assertEquals("1", text(home.getWindow().getDecorView(), R.id.tv_dp_count));
		assertEquals("有1个作业待点评", text(home.getWindow().getDecorView(), R.id.tv_count));

		// The slider row's pager holds one page per slider in the store, 2 here. Clicking the
		// second page starts ViewWebActivity with that slide's web_url, and its WebView loads the
		// same URL.
		ViewPager vp = (ViewPager) row(lv, 0).findViewById(R.id.vp);
		assertEquals(2, vp.getAdapter().getCount());
		((View) vp.getAdapter().instantiateItem(vp, 1)).performClick();
		Intent i = nextStarted(home);
		assertEquals("http://media.example/slider2.html", i.getStringExtra("web_url"));
		ViewWebActivity web = open(ViewWebActivity.class, i);
		assertEquals("http://media.example/slider2.html",
				shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	/** 达人榜 -> a student's achievement page -> that student's homework. */
	@Test
	public void billboard() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student a = newStudent(t), b = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), b, "http://media.example/b.mp4");
		practice(b, Store.now());
		// Beans are set straight on the store objects; b's 9 beats a's 2, so b takes row 0.
		synchronized (store) {
			a.beans = 2;
			b.beans = 9;
		}
		TeacherActivity home = loginTeacher(t);
		// The leaderboard sits under rb6 and its middle sub-tab rb_me_mid.
		home.findViewById(R.id.rb6).performClick();
		home.findViewById(R.id.rb_me_mid).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_me_mid));
		XListView lv = lv(home, R.id.lv_daren);
		waitFor(() -> adapter(lv).getCount() == 2);
		View r = row(lv, 0);
		assertEquals(b.nickname, text(r, R.id.tv_nickname));
		assertEquals("9", text(r, R.id.tv_score));
		// b has one homework and one practice this month, hence the 1 and 1.
		assertEquals("本月完成1个作业，1个练习", text(r, R.id.tv_info1));

		// Tapping a row opens DarenActivity for that student_id. No homework of b's was rated 5
		// stars, so the totals end with 0.
		r.performClick();
		Intent i = nextStarted(home);
		assertEquals(b.id, i.getStringExtra("student_id"));
		DarenActivity daren = open(DarenActivity.class, i);
		waitFor(() -> b.nickname.equals(text(daren.getWindow().getDecorView(), R.id.tv_nickname)));
		assertEquals("累计完成1个作业，1个练习，共获得0次5星好评", text(daren.getWindow().getDecorView(), R.id.tv_sum));

		// The achievement page's button opens StudentHomeworkActivity, which lists b's homework
		// and practice (2 items) through the teacher's adapter.
		daren.findViewById(R.id.btn_student_homework).performClick();
		StudentHomeworkActivity list = open(StudentHomeworkActivity.class, nextStarted(daren));
		assertEquals(b.nickname, text(list.getWindow().getDecorView(), R.id.tv_nickname));
		XListView hl = lv(list, R.id.lv_homework);
		waitFor(() -> adapter(hl).getCount() == 2);
		assertTrue(adapter(hl) instanceof HomeworkAdapterTeacher);
		Set<String> ids = new HashSet<String>();
		for (HomeworkItem x : list.list)
			ids.add(x.id);
		assertTrue(ids.contains(h.id));
	}

	/** Review a handed-in homework: stars, share, material, answer, delete; share a practice record. */
	@Test
	public void reviewASubmission() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1, IMG2), s, "http://media.example/s.mp4");
		Store.Homework p = practice(s, Store.now());
		TeacherActivity home = loginTeacher(t);
		XListView lv = lv(home, R.id.lv_homework_done);
		waitFor(() -> adapter(lv).getCount() == 2);
		// Row 1 is the homework, because row 0 is the slider.
		View r = row(lv, 1);

		// Tapping any star opens the rating dialog. Picking star 4, pressing OK and confirming
		// stores 4 on the homework, and the row then shows 4 stars.
		r.findViewById(R.id.btn_star1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_star4).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitToast("评分成功");
		synchronized (store) {
			assertEquals(4, h.star);
		}
		assertEquals(4, starsShown(row(lv, 1)));

		r.findViewById(R.id.btn_share).performClick();
		// rl0 in the share popup sends to a WeChat session; rl1, used for the practice record
		// below, sends to the timeline. The homework URL carries the video URL and the homework
		// id.
		SendMessageToWX.Req req = share(R.id.rl0);
		assertEquals("http://share.example:1088/page/song_play.html?video_url=" + h.video_url + "&homework_id=" + h.id,
				req.message.mediaObject.webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

		// The homework picture opens the image viewer keyed by homework_id, showing the group's
		// two images; the play button starts ACTION_VIEW on the video URL.
		r.findViewById(R.id.iv_homework).performClick();
		Intent i = nextStarted(home);
		assertEquals(h.id, i.getStringExtra("homework_id"));
		ViewMultiImageActivity images = open(ViewMultiImageActivity.class, i);
		waitFor(() -> "1/2".equals(text(images.getWindow().getDecorView(), R.id.tv_count)));
		r.findViewById(R.id.iv_bofang).performClick();
		i = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(h.video_url, i.getDataString());

		// After a confirmed delete only the slider row is left (count 1), and the store no longer
		// has the homework.
		r.findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> adapter(lv).getCount() == 1);
		synchronized (store) {
			assertNull(store.homework(h.id));
		}

		home.findViewById(R.id.rb3).performClick();
		XListView pl = lv(home, R.id.lv_practice);
		waitFor(() -> adapter(pl).getCount() == 1);
		row(pl, 0).findViewById(R.id.btn_share).performClick();
		req = share(R.id.rl1);
		String url = req.message.mediaObject.webpageUrl;
		// Dots are escaped so the video URL matches literally, and storyId must be a number that
		// came back from the server.
		assertTrue(url, url.matches("http://share.example:1088/page/practice.html\\?video_url=" + p.video_url.replace(".", "\\.")
				+ "&storyId=\\d+"));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
	}

	/** The refresh button reloads every list; the tabs switch the panels. */
	@Test
	public void refreshAllAndSwitchTabs() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		XListView done = lv(home, R.id.lv_homework_done), groups = lv(home, R.id.lv_group),
				prac = lv(home, R.id.lv_practice), daren = lv(home, R.id.lv_daren);
		// With no data at all, the awaiting-review list still holds the slider row and the banner
		// is hidden.
		waitFor(() -> adapter(done).getCount() == 1); // the slider row only
		assertEquals(View.GONE, shown(home, R.id.tv_count));
		// Data is added after login, so only the refresh button can bring it into the four lists.
		Store.Student s = newStudent(t);
		assign(group(t, "视唱", IMG1), s, "http://media.example/s.3gp");
		practice(s, Store.now());
		home.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> adapter(done).getCount() == 2 && adapter(groups).getCount() == 1
				&& adapter(prac).getCount() == 1 && adapter(daren).getCount() == 1);
		assertEquals("有1个作业待点评", text(home.getWindow().getDecorView(), R.id.tv_count));

		// panels[k] belongs to tabs[k]. Tabs are visited out of order (1,3,4,2,5,0), and after
		// each click exactly its own panel is VISIBLE while the other five are GONE.
		int[] panels = { R.id.rl_lv1, R.id.rl_lv2, R.id.rl_lv3, R.id.rl_lv4, R.id.rl_lv5, R.id.rl_lv6 };
		int[] tabs = { R.id.rb1, R.id.rb2, R.id.rb3, R.id.rb4, R.id.rb5, R.id.rb6 };
		for (int k : new int[] { 1, 3, 4, 2, 5, 0 }) {
			home.findViewById(tabs[k]).performClick();
			for (int j = 0; j < panels.length; j++)
				assertEquals("tab " + k + " panel " + j, j == k ? View.VISIBLE : View.GONE, shown(home, panels[j]));
		}
		// The prizes tab (rb5) and the me tab (rb6) each switch between a left and a right
		// sub-panel. Switching sub-panels leaves the me tab's own panel rl_lv6 visible.
		home.findViewById(R.id.rb5).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_dd_left));
		home.findViewById(R.id.rb_dd_right).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_dd_right));
		assertEquals(View.GONE, shown(home, R.id.rl_dd_left));
		home.findViewById(R.id.rb6).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_me_left));
		home.findViewById(R.id.rb_me_right).performClick();
		assertEquals(View.VISIBLE, shown(home, R.id.rl_me_right));
		assertEquals(View.GONE, shown(home, R.id.rl_me_left));
		assertEquals(View.VISIBLE, shown(home, R.id.rl_lv6));
	}

	// ---------- the rules these jobs rest on

	/** Load-more asks for the next page (start_index = page_no * count) in every paged list; a pull reloads page 1. */
	@Test
	public void loadMoreAsksForTheNextPage() throws Exception {
		// 12 students and, for student s, 12 groups with one submission each plus 12 practice
		// records. Every paged list therefore has 2 items beyond a first page of 10.
		Store.Teacher t = newTeacher();
		List<Store.Student> ss = new ArrayList<Store.Student>();
		for (int k = 0; k < 12; k++)
			ss.add(newStudent(t));
		Store.Student s = ss.get(0);
		Set<String> groupIds = new HashSet<String>(), doneIds = new HashSet<String>(), pracIds = new HashSet<String>(),
				studentIds = new HashSet<String>();
		for (int k = 0; k < 12; k++) {
			Store.Group g = group(t, "弹奏", IMG1);
			groupIds.add(g.id);
			doneIds.add(assign(g, s, "http://media.example/" + k + ".mp4").id);
			pracIds.add(practice(s, Store.now()).id);
			studentIds.add(ss.get(k).id);
		}
		TeacherActivity home = loginTeacher(t);
		XListView groups = lv(home, R.id.lv_group), done = lv(home, R.id.lv_homework_done),
				prac = lv(home, R.id.lv_practice), daren = lv(home, R.id.lv_daren);
		// Page 1 holds 10 rows; the awaiting-review list shows 11 because of the slider row.
		waitFor(() -> adapter(groups).getCount() == 10 && adapter(done).getCount() == 11
				&& adapter(prac).getCount() == 10 && adapter(daren).getCount() == 10);
		// The badge follows total_count (12), not the 10 rows loaded.
		assertEquals("12", text(home.getWindow().getDecorView(), R.id.tv_dp_count));
		// Load-more asks from start_index 1 * 10 = 10, so each list gains the remaining 2: 12, 13
		// (slider included), 12 and 12.
		for (XListView l : new XListView[] { groups, done, prac, daren })
			more(l);
		waitFor(() -> adapter(groups).getCount() == 12 && adapter(done).getCount() == 13
				&& adapter(prac).getCount() == 12 && adapter(daren).getCount() == 12);
		// Exactly 12 rows are read from each list (done offset by 1 past the slider). A repeated
		// row would leave some expected id out of seen, so the equality also proves there are no
		// duplicates.
		Set<String> seen = new HashSet<String>();
		for (int k = 0; k < 12; k++) {
			seen.add(((HWGroupItem) adapter(groups).getItem(k)).group_id);
			seen.add(((HomeworkItem) adapter(done).getItem(k + 1)).id);
			seen.add(((HomeworkItem) adapter(prac).getItem(k)).id);
			seen.add(((DarenItem) adapter(daren).getItem(k)).student_id);
		}
		Set<String> all = new HashSet<String>(groupIds);
		all.addAll(doneIds);
		all.addAll(pracIds);
		all.addAll(studentIds);
		assertEquals(all, seen);

		// A further load-more finds nothing. The sleep and the trivial wait let any late reply
		// land before the count is checked to still be 12.
		more(groups); // past the end: nothing more
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(12, adapter(groups).getCount());
		// A pull reloads from page 1, dropping back to 10 rows.
		pull(groups);
		waitFor(() -> adapter(groups).getCount() == 10);

		// Opened directly as the teacher for s, the list holds s's 12 homework and 12 practice
		// records: 10, then 20, then 24 rows, all distinct.
		Intent i = new Intent(home, StudentHomeworkActivity.class).putExtra("student_id", s.id).putExtra("bTeacher", true);
		StudentHomeworkActivity list = open(StudentHomeworkActivity.class, i);
		XListView hl = lv(list, R.id.lv_homework);
		waitFor(() -> adapter(hl).getCount() == 10);
		more(hl);
		waitFor(() -> adapter(hl).getCount() == 20);
		more(hl);
		waitFor(() -> adapter(hl).getCount() == 24);
		seen.clear();
		for (HomeworkItem x : list.list)
			seen.add(x.id);
		assertEquals(24, seen.size());
	}

	/** The 待点评 badge and count follow page.total_count: hidden at 0, the number below 100, "•••" from 100. */
	@Test
	public void awaitingReviewBadgeAndCount() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Group g = group(t, "弹奏", IMG1);
		// Nothing is handed in yet, so total_count is 0 and both the badge and the banner stay
		// hidden.
		assign(g, s, ""); // not handed in
		TeacherActivity home = loginTeacher(t);
		View root = home.getWindow().getDecorView();
		XListView done = lv(home, R.id.lv_homework_done);
		waitFor(() -> adapter(done).getCount() == 1);
		assertEquals(View.GONE, shown(home, R.id.rl_dp_count));
		assertEquals(View.GONE, shown(home, R.id.tv_count));

		// 99 submissions fill the list to 11 rows (slider plus page 1), while badge and banner
		// both read 99.
		for (int k = 0; k < 99; k++)
			assign(g, s, "http://media.example/" + k + ".mp4");
		home.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> adapter(done).getCount() == 11);
		assertEquals(View.VISIBLE, shown(home, R.id.rl_dp_count));
		assertEquals("99", text(root, R.id.tv_dp_count));
		assertEquals("有99个作业待点评", text(root, R.id.tv_count));

		// The 100th submission switches the badge to the dots; the banner keeps the full number.
		assign(g, s, "http://media.example/100.mp4");
		home.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> "有100个作业待点评".equals(text(root, R.id.tv_count)));
		assertEquals("\u2022\u2022\u2022", text(root, R.id.tv_dp_count));
	}

	/** Stars: nothing is sent without a choice or when the confirmation is cancelled; the last choice is sent. */
	@Test
	public void starRatingChoiceAndConfirmation() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Homework h = assign(group(t, "弹奏", IMG1), s, "http://media.example/s.mp4");
		TeacherActivity home = loginTeacher(t);
		XListView lv = lv(home, R.id.lv_homework_done);
		waitFor(() -> adapter(lv).getCount() == 2);
		// Unrated, the row shows only its single empty star.
		assertEquals(1, starsShown(row(lv, 1))); // one empty star to tap

		// OK with no star chosen only shows a toast. Star 5 then star 2 leaves 2 as the choice. A
		// negative answer to the confirmation keeps the rating dialog open and stores nothing
		// (star stays 0).
		row(lv, 1).findViewById(R.id.btn_star1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("还没有打分", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.btn_star5).performClick();
		d.findViewById(R.id.btn_star2).performClick();
		d.findViewById(R.id.btn_ok).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(d.isShowing());
		synchronized (store) {
			assertEquals(0, h.star);
		}
		// Pressing OK again and confirming sends the last choice, 2, closes the dialog and redraws
		// the row with 2 stars.
		d.findViewById(R.id.btn_ok).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !d.isShowing());
		assertEquals("评分成功", ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			assertEquals(2, h.star);
		}
		assertEquals(2, starsShown(row(lv, 1)));
	}

	/** A delete that is cancelled, or that the server refuses, keeps the row. */
	@Test
	public void deleteCancelledOrRefusedKeepsTheRow() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		Store.Group g = group(t, "弹奏", IMG1);
		Store.Homework h = assign(g, s, "http://media.example/s.mp4");
		TeacherActivity home = loginTeacher(t);
		XListView groups = lv(home, R.id.lv_group), done = lv(home, R.id.lv_homework_done);
		waitFor(() -> adapter(groups).getCount() == 1 && adapter(done).getCount() == 2);

		// Cancelled confirmations for both a group and a homework leave both objects in the store.
		row(groups, 0).findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		row(done, 1).findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		synchronized (store) {
			assertEquals(g, store.group(g.id));
			assertEquals(h, store.homework(h.id));
			// Removing them from the store behind the app's back makes the confirmed deletes below
			// fail on the server side.
			store.removeHomework(h); // gone on the server meanwhile
			store.groups.remove(g);
		}
		row(done, 1).findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitToast("作业不存在");
		// Clears the first "作业不存在" toast, so the wait below has to see a fresh one from the group
		// delete.
		ShadowToast.reset();
		row(groups, 0).findViewById(R.id.btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitToast("作业不存在");
		// Both refused deletes keep their rows: 1 group, and the slider plus the homework.
		assertEquals(1, adapter(groups).getCount());
		assertEquals(2, adapter(done).getCount());
	}

	/** Back once only warns; a second press within 2 s leaves; after 2 s it warns again. */
	@Test
	public void exitByPressingBackTwice() throws Exception {
		TeacherActivity home = loginTeacher(newTeacher());
		// The first back press only warns and leaves the activity running.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// 2100 ms passes the 2 s window, so the next press counts as a first press again and only
		// warns.
		Thread.sleep(2100);
		ShadowToast.reset();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// A press inside the window finishes the activity.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	/** The help overlay shows on every visit until it is tapped away, then never again. */
	@Test
	public void helpOverlayUntilTapped() throws Exception {
		// Each loginTeacher builds a new activity. The overlay stays until a tap hides it, and it
		// remains hidden on the next login of the same teacher.
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		assertEquals(View.VISIBLE, shown(home, R.id.iv_help));
		home = loginTeacher(t);
		assertEquals(View.VISIBLE, shown(home, R.id.iv_help));
		home.findViewById(R.id.iv_help).performClick();
		assertEquals(View.GONE, shown(home, R.id.iv_help));
		home = loginTeacher(t);
		assertEquals(View.GONE, shown(home, R.id.iv_help));
	}

	/** Logging in right after registering opens on the invite-code panel; a plain login on 待点评. */
	@Test
	public void opensOnTheInviteCodeAfterRegistering() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		// A plain login opens on the first panel, rl_lv1.
		assertEquals(View.VISIBLE, shown(home, R.id.rl_lv1));
		assertEquals(View.GONE, shown(home, R.id.rl_lv6));

		LoginActivity login = open(LoginActivity.class, new Intent());
		// Register is started for a result. Feeding RESULT_OK back before logging in is what makes
		// the next TeacherActivity open on rl_lv6 and its right sub-panel, with the teacher's
		// invite code filled in.
		login.findViewById(R.id.btn_register).performClick();
		Intent reg = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(reg, android.app.Activity.RESULT_OK, null);
		((EditText) login.findViewById(R.id.et_phone)).setText(t.phone);
		((EditText) login.findViewById(R.id.et_password)).setText(t.password);
		login.findViewById(R.id.btn_login).performClick();
		home = open(TeacherActivity.class, nextStarted(login));
		for (int id : new int[] { R.id.rl_lv1, R.id.rl_lv2, R.id.rl_lv3, R.id.rl_lv4, R.id.rl_lv5, R.id.rl_me_left })
			assertEquals(View.GONE, shown(home, id));
		assertEquals(View.VISIBLE, shown(home, R.id.rl_lv6));
		assertEquals(View.VISIBLE, shown(home, R.id.rl_me_right));
		assertEquals(t.code, text(home.getWindow().getDecorView(), R.id.et_code));
	}

	/** The ListView's own slider pager (the row it shows, not one drawn apart). */
	private static ViewPager shownSlider(ListView lv) throws Exception {
		// A one-element array lets the lambda hand the found pager back out, since captured locals
		// must be effectively final.
		ViewPager[] vp = new ViewPager[1];
		waitFor(() -> {
			// Only attached children are searched, so the pager returned is the one the list
			// actually laid out, not a fresh one built by calling getView.
			for (int i = 0; i < lv.getChildCount(); i++)
				if ((vp[0] = lv.getChildAt(i).findViewById(R.id.vp)) != null)
					return true;
			return false;
		});
		return vp[0];
	}

	/** Every home screen's slider turns a page each 4 s on its own timer, the teacher's as the student's. */
	@Test
	public void everyScreensSliderAdvances() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		// k 0 and 1 are teacher screens, k 2 and 3 student screens. The second of each kind checks
		// that its slider ticks on its own timer and not only the first adapter's.
		for (int k = 0; k < 4; k++) { // a second screen of a kind builds a second adapter
			android.app.Activity home = k < 2 ? loginTeacher(t) : loginStudent(s);
			ViewPager vp = shownSlider((ListView) home.findViewById(k < 2 ? R.id.lv_homework_done : R.id.lv_homework));
			assertEquals(0, vp.getCurrentItem());
			// Advancing the main looper by 4 s must move the pager from page 0 to page 1.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
			assertEquals("screen " + k, 1, vp.getCurrentItem());
		}
	}

	/** A slider that gains a slide on a refresh can be turned to it: the recycled row's dots don't break it. */
	@Test
	public void sliderTurnsToASlideAddedOnRefresh() throws Exception {
		TeacherActivity home = loginTeacher(newTeacher());
		XListView lv = lv(home, R.id.lv_homework_done);
		waitFor(() -> adapter(lv).getCount() == 1);
		// The row is taken while 2 slides exist, then handed back to getView as the recycled view
		// after a third slide arrives.
		View r = row(lv, 0); // dots for 2 slides
		synchronized (store) {
			store.sliders.add(store.sliders.get(0));
		}
		try {
			home.findViewById(R.id.btn_refresh).performClick();
			waitFor(() -> adapter(lv).getCount() == 1 && ((HomeworkItem) adapter(lv).getItem(0)).slider_list.size() == 3);
			ViewPager vp = (ViewPager) adapter(lv).getView(0, r, lv).findViewById(R.id.vp);
			// Page index 2 exists only if the recycled row rebuilt its pager for 3 slides.
			vp.setCurrentItem(2);
			assertEquals(2, vp.getCurrentItem());
		} finally {
			// Restores the store's slider list even when an assertion above fails.
			synchronized (store) {
				store.sliders.remove(2);
			}
		}
	}

	/** Sharing a practice record while no story id comes back shows the error and sends nothing (teacher's and student's list). */
	@Test
	public void practiceShareWithoutAStoryIdSaysSo() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		practice(s, Store.now());
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb3).performClick();
		XListView pl = lv(home, R.id.lv_practice);
		waitFor(() -> adapter(pl).getCount() == 1);
		// The teacher's practice list has the record at row 0; the student's list has it at row 1,
		// behind the slider.
		shareWhileServerDown(row(pl, 0));
		StudentActivity mine = loginStudent(s);
		ListView sl = mine.findViewById(R.id.lv_homework);
		waitFor(() -> sl.getAdapter().getCount() == 2);
		shareWhileServerDown(row(sl, 1));
	}

	/** Taps the share button of a practice row, then its timeline entry while the backend can't be reached. */
	private static void shareWhileServerDown(View practiceRow) throws Exception {
		practiceRow.findViewById(R.id.btn_share).performClick();
		// Counts the WeChat requests sent so far, so the check below can show nothing new went
		// out.
		int n = com.tencent.mm.sdk.openapi.WXAPIFactory.sent.size();
		// Clearing toasts first makes the wait below see only the toast raised by this tap.
		ShadowToast.reset();
		serverDown(() -> {
			// rl1 is the timeline entry of the share popup just opened.
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl1).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		});
		assertEquals(n, com.tencent.mm.sdk.openapi.WXAPIFactory.sent.size());
	}
}
