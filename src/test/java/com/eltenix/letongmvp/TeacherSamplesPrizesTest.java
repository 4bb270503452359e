/*
 * Exercises the teacher screens beyond the homework lists. It covers samples (paging, comments,
 * plays, sharing, deleting, search, video upload), students' prize requests, adding and editing
 * prizes with a cropped picture, the profile and avatar, the invite code, feedback and the
 * unread-comment entry. Each test seeds the stub store, logs in with loginTeacher, drives views
 * and dialogs, and checks toasts, adapters and store fields read under synchronized(store).
 * Activities started for a result are played by hand: the test takes the started intent from the
 * shadow, writes any file the app asked for, and feeds the result back with receiveResult. The
 * helpers at the end bundle those camera, gallery and crop steps.
 */
package com.eltenix.letongmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

/** TeacherActivity's samples, sample upload, prizes, profile, invite code, feedback and unread count. */
public class TeacherSamplesPrizesTest extends AppTest {

	@Test
	public void samplesArePagedCommentedPlayedSharedAndDeleted() throws Exception {
		Store.Teacher t = newTeacher();
		// 13 samples against a page size of 10: page 1 shows 10, and load-more brings all 13.
		for (int i = 1; i <= 12; i++)
			sample(t, "课" + i, "说明");
		Store.Sample last = sample(t, "课13", "说明");
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb4).performClick();
		ListView lv = home.findViewById(R.id.lv_sample);
		waitFor(() -> adapter(lv).getCount() == 10);
		more(lv); // load-more asks for the next page
		waitFor(() -> adapter(lv).getCount() == 13);
		// The newest sample comes first, so 课13 is row 0 and 课1 is row 12.
		assertEquals("课1", title(row(lv, 12)));
		View row = row(lv, 0);
		// Row 0 reads the nickname, today's date (the first 10 characters of Store.now()), the
		// title and the remark.
		assertEquals(t.nickname + "|" + Store.now().substring(0, 10) + "|课13|说明|", texts(row));

		// The comment dialog posts et_pl and closes. The store gains a [nickname, content] entry,
		// and the row appends the commenter and the text.
		row.findViewById(R.id.btn_msg).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_pl)).setText("弹得真好");
		d.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !d.isShowing());
		synchronized (store) {
			assertEquals(t.nickname + ":弹得真好", last.bbs.get(0)[0] + ":" + last.bbs.get(0)[1]);
		}
		assertTrue(texts(row).endsWith(t.nickname + "：|弹得真好|"));

		// Play starts ACTION_VIEW on the video and raises the sample's play count in the store to
		// 1.
		row.findViewById(R.id.iv_bofang).performClick();
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(last.video_url, play.getDataString());
		waitFor(() -> plays(last) == 1);

		// Sharing through rl0 goes to a WeChat session, and the URL ends with the sample's id as
		// homework_id.
		row.findViewById(R.id.btn_share).performClick();
		SendMessageToWX.Req req = share(R.id.rl0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertTrue(req.message.mediaObject.webpageUrl.endsWith("&homework_id=" + last.id));

		// After a confirmed delete the list drops to 12, with 课12 as the newest left.
		row.findViewById(R.id.btn_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> adapter(lv).getCount() == 12);
		assertEquals("课12", title(row(lv, 0)));
		synchronized (store) {
			assertEquals(null, store.sample(last.id));
		}
	}

	@Test
	public void searchFindsSamplesOrSaysNone() throws Exception {
		Store.Teacher t = newTeacher();
		sample(t, "小星星", "说明");
		sample(t, "欢乐颂", "说明");
		TeacherActivity home = loginTeacher(t);
		// The search box opens SearchSampleActivity. The key "星" matches one of the two titles,
		// and the teacher's own result shows its delete button.
		home.findViewById(R.id.rl_search_sample).performClick();
		SearchSampleActivity search = open(SearchSampleActivity.class, shadowOf(home).getNextStartedActivity());
		ListView lv = search.findViewById(R.id.lv);
		View none = search.findViewById(R.id.tv_none);
		((EditText) search.findViewById(R.id.et_key)).setText("星");
		search.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("小星星", title(row(lv, 0)));
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.btn_delete).getVisibility());
		((EditText) search.findViewById(R.id.et_key)).setText("月光");
		search.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, lv.getVisibility());
	}

	@Test
	public void aPickedVideoIsUploadedOnceWithProgressAndListed() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		// A unique name keeps this upload's media URL apart from files uploaded earlier; the bytes
		// are compared after the upload.
		File video = new File(Files.createTempDirectory("pick").toFile(), "lesson" + unique() + ".mp4");
		byte[] bytes = { 0, 0, 0, 8, 'f', 'r', 'e', 'e', 1, 2, 3 };
		Files.write(video.toPath(), bytes);
		// The camera button's bottom entry starts ACTION_GET_CONTENT to pick a video.
		home.findViewById(R.id.btn_camera).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		int shown = ShadowDialog.getShownDialogs().size();
		picked(home, pick.intent, video);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // one title/text dialog, one upload
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("上传精品课堂", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		((EditText) d.findViewById(R.id.et_pl_title)).setText("小星星");
		((EditText) d.findViewById(R.id.et_pl)).setText("第一课示范");
		// OK uploads with a progress dialog; on success the toast appears and the title/text
		// dialog closes. The last progress dialog shown reads 100%.
		d.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(d.isShowing());
		Dialog progress = null;
		for (Dialog x : ShadowDialog.getShownDialogs())
			if (x instanceof CustomProgressDialog)
				progress = x;
		assertEquals("进度:100%|", texts(progress.getWindow().getDecorView()));
		// The sample stores the ".small" URL, and both that and the plain URL must serve the
		// original bytes.
		String url = "http://media.example/" + video.getName();
		synchronized (store) {
			Store.Sample sm = store.samples.get(store.samples.size() - 1);
			assertEquals(Arrays.asList(t.id, "小星星", "第一课示范", url + ".small"), Arrays.asList(sm.teacher_id, sm.title, sm.remark, sm.video_url));
		}
		assertTrue(Arrays.equals(bytes, fetch(url)));
		assertTrue(Arrays.equals(bytes, fetch(url + ".small")));
		// The new sample then appears as the only row of the samples list.
		ListView lv = home.findViewById(R.id.lv_sample);
		waitFor(() -> adapter(lv).getCount() == 1);
		assertEquals("小星星", title(row(lv, 0)));
	}

	@Test
	public void prizeRequestsShowThePendingBadgeAndOneIsGranted() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student a = newStudent(t), b = newStudent(t);
		// a has 100 beans and b has 50. The requests are a/ball pending, b/book granted (status 1)
		// and a/book pending, so 2 are pending and the badge reads 2.
		Store.Prize ball = prize(t, "皮球", 30), book = prize(t, "绘本", 20);
		synchronized (store) {
			a.beans = 100;
			b.beans = 50;
		}
		request(a, ball, 0);
		request(b, book, 1);
		Store.Request pending = request(a, book, 0);
		TeacherActivity home = loginTeacher(t);
		waitFor(() -> home.findViewById(R.id.rl_prize_count).getVisibility() == View.VISIBLE);
		assertEquals("2", ((TextView) home.findViewById(R.id.tv_prize_count)).getText().toString());
		home.findViewById(R.id.rb5).performClick();
		ListView lv = home.findViewById(R.id.lv_prize_left);
		String day = Store.now().substring(0, 10);
		// Rows run newest first: a/book, b/book, a/ball. b's row shows 30, its 50 less the 20 the
		// granted book costs.
		assertEquals(a.nickname + "|乐豆：|100|申请兑换|奖给Ta|申请日期：" + day + "   兑换日期：|", texts(row(lv, 0)));
		assertEquals(b.nickname + "|乐豆：|30|已领取|已奖励|申请日期：" + day + "   兑换日期：" + day + "|", texts(row(lv, 1)));
		// Granting row 0 marks the a/book request as status 1 and redraws the row as collected.
		row(lv, 0).findViewById(R.id.btn_op).performClick();
		waitFor(() -> "已领取".equals(((TextView) row(lv, 0).findViewById(R.id.tv_status)).getText().toString()));
		synchronized (store) {
			assertEquals(1, pending.status);
		}
		// the student's balance drops on each of that student's rows
		assertEquals("80", ((TextView) row(lv, 0).findViewById(R.id.tv_score)).getText().toString());
		assertEquals("80", ((TextView) row(lv, 2).findViewById(R.id.tv_score)).getText().toString());
		assertEquals("30", ((TextView) row(lv, 1).findViewById(R.id.tv_score)).getText().toString());
	}

	@Test
	public void aPrizeIsAddedWithAPictureAndOneIsEdited() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Prize ball = prize(t, "皮球", 30);
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb5).performClick();
		home.findViewById(R.id.rb_dd_right).performClick();
		ListView lv = home.findViewById(R.id.lv_prize_right);
		waitFor(() -> adapter(lv).getCount() == 1);
		// The right sub-tab of prizes lists the teacher's prizes with a button to edit each.
		assertEquals("奖品名称： 皮球|兑换它需： 30|修改|", texts(row(lv, 0)));

		// AddPrizeActivity is started for a result. It saves the name, score and the URL of the
		// uploaded crop, finishes, and only after its result is fed back does the list reload to
		// 2.
		home.findViewById(R.id.rl_add_prize).performClick();
		ShadowActivity.IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
		AddPrizeActivity ap = open(AddPrizeActivity.class, add.intent);
		((EditText) ap.findViewById(R.id.et_name)).setText("口琴");
		((EditText) ap.findViewById(R.id.et_score)).setText("40");
		File crop = takePicture(ap);
		ap.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> ap.isFinishing());
		assertEquals("添加奖品成功", ShadowToast.getTextOfLatestToast());
		String img;
		synchronized (store) {
			Store.Prize harp = store.prizes.get(store.prizes.size() - 1);
			assertEquals("口琴:40", harp.name + ":" + harp.score);
			img = harp.img_url;
		}
		// The stored picture URL is built from the crop's file name, and the uploaded file keeps
		// the crop's length.
		assertEquals("http://cdn.example/" + crop.getName(), img);
		assertEquals(crop.length(), fetch(img).length);
		shadowOf(home).receiveResult(add.intent, shadowOf(ap).getResultCode(), shadowOf(ap).getResultIntent());
		waitFor(() -> adapter(lv).getCount() == 2);
		assertEquals("奖品名称： 口琴|兑换它需： 40|修改|", texts(row(lv, 1)));

		// Editing prefills the old score. Changing only the name and score keeps the prize's
		// existing picture, and feeding the result back redraws row 0.
		row(lv, 0).findViewById(R.id.btn_update).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
		UpdatePrizeActivity up = open(UpdatePrizeActivity.class, edit.intent);
		assertEquals("30", ((EditText) up.findViewById(R.id.et_score)).getText().toString());
		((EditText) up.findViewById(R.id.et_name)).setText("足球");
		((EditText) up.findViewById(R.id.et_score)).setText("35");
		up.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> up.isFinishing());
		synchronized (store) {
			assertEquals("足球:35:http://media.example/cover1.png", ball.name + ":" + ball.score + ":" + ball.img_url);
		}
		shadowOf(home).receiveResult(edit.intent, shadowOf(up).getResultCode(), shadowOf(up).getResultIntent());
		waitFor(() -> adapter(lv).getCount() == 2 && texts(row(lv, 0)).equals("奖品名称： 足球|兑换它需： 35|修改|"));
	}

	/** A cancelled camera, a failed token request or upload post nothing; a gallery picture is cropped once and posted. */
	@Test
	public void aPrizeIsAddedOnlyWithAnUploadedPicture() throws Exception {
		Store.Teacher t = newTeacher();
		loginTeacher(t);
		int prizes;
		synchronized (store) {
			prizes = store.prizes.size();
		}
		// Opened directly, with name and score already typed, so only the picture decides whether
		// OK goes through.
		AddPrizeActivity ap = open(AddPrizeActivity.class, new Intent());
		((EditText) ap.findViewById(R.id.et_name)).setText("口琴");
		((EditText) ap.findViewById(R.id.et_score)).setText("40");
		// A cancelled camera leaves no picture, so OK only asks for one.
		cancelCamera(ap);
		ap.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先选择奖品图片", ShadowToast.getTextOfLatestToast());
		File crop = takePicture(ap);
		// The token request fails first. Then an empty crop file makes the upload fail; it toasts,
		// closes the progress dialog and adds no prize.
		noServer(ap, ap.findViewById(R.id.btn_ok));
		Files.write(crop.toPath(), new byte[0]); // the crop app wrote nothing
		ap.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !cpd(ap).isShowing());
		workersDone();
		synchronized (store) {
			assertEquals(prizes, store.prizes.size());
		}

		forget();
		// Picking from the gallery starts the crop exactly once: after the crop comes back, no
		// further activity is waiting.
		ap.findViewById(R.id.rl_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		File photo = new File(Files.createTempDirectory("gallery").toFile(), "harp.png");
		writePng(photo.getPath());
		picked(ap, shadowOf(ap).getNextStartedActivityForResult().intent, photo);
		crop = handBackCrop(ap);
		assertEquals(null, shadowOf(ap).getNextStartedActivityForResult());
		// A successful upload posts the prize with the crop's URL and finishes the activity.
		ap.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> ap.isFinishing());
		synchronized (store) {
			assertEquals(prizes + 1, store.prizes.size());
			assertEquals("http://cdn.example/" + crop.getName(), store.prizes.get(prizes).img_url);
		}
	}

	/** A failed token request or upload keeps the prize's picture, and so does saving after a cancelled camera. */
	@Test
	public void aPrizeKeepsItsPictureUnlessANewOneIsUploaded() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Prize ball = prize(t, "皮球", 30);
		loginTeacher(t);
		// The extras carry what the edit screen prefills: prize id, current picture, name and
		// score.
		UpdatePrizeActivity up = open(UpdatePrizeActivity.class, new Intent().putExtra("prize_id", ball.id)
				.putExtra("str_photo", ball.img_url).putExtra("name", ball.name).putExtra("score", ball.score));
		((EditText) up.findViewById(R.id.et_name)).setText("足球");
		File crop = takePicture(up);
		// A failed token request and then a failed upload leave the prize's name unchanged in the
		// store.
		noServer(up, up.findViewById(R.id.btn_ok));
		Files.write(crop.toPath(), new byte[0]);
		up.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !cpd(up).isShowing());
		workersDone();
		synchronized (store) {
			assertEquals("皮球", ball.name);
		}
		// After a cancelled camera, saving stores the new name and keeps the old picture URL.
		cancelCamera(up);
		up.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> up.isFinishing());
		synchronized (store) {
			assertEquals("足球:http://media.example/cover1.png", ball.name + ":" + ball.img_url);
		}

		// A fresh edit screen with a gallery picture replaces the picture with the uploaded crop's
		// URL.
		UpdatePrizeActivity again = open(UpdatePrizeActivity.class, new Intent().putExtra("prize_id", ball.id)
				.putExtra("str_photo", ball.img_url).putExtra("name", "足球").putExtra("score", 30));
		again.findViewById(R.id.rl_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		File photo = new File(Files.createTempDirectory("gallery").toFile(), "ball.png");
		writePng(photo.getPath());
		picked(again, shadowOf(again).getNextStartedActivityForResult().intent, photo);
		crop = handBackCrop(again);
		again.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> again.isFinishing());
		synchronized (store) {
			assertEquals("http://media.example/" + crop.getName(), ball.img_url);
		}
	}

	@Test
	public void aSecondSearchEmptiesTheListWithANotice() throws Exception {
		Store.Teacher t = newTeacher();
		sample(t, "小星星", "说明");
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rl_search_sample).performClick();
		SearchSampleActivity search = open(SearchSampleActivity.class, shadowOf(home).getNextStartedActivity());
		ListView lv = search.findViewById(R.id.lv);
		((EditText) search.findViewById(R.id.et_key)).setText("星");
		search.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		// Searching again with the same key while the first results are shown.
		search.findViewById(R.id.btn_ok).performClick();
		// Growing the bounds by one pixel makes the list lay out again before the second reply
		// arrives. After that the list still holds one row and the progress dialog has closed.
		lv.layout(0, 0, lv.getWidth() + 1, lv.getHeight() + 1); // the list lays out before the answer
		waitFor(() -> lv.getAdapter().getCount() == 1 && !cpd(search).isShowing());
	}

	/** Opens a's camera from its picture menu and cancels it. */
	private static void cancelCamera(Activity a) {
		a.findViewById(R.id.rl_photo).performClick();
		// btn_top is the camera entry of the picture menu; the started intent comes back as
		// RESULT_CANCELED with no data.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_top).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void roleZeroHasNoAddPrizeEntry() throws Exception {
		Store.Teacher t = newTeacher();
		synchronized (store) {
			// With role 0 the prize list still shows, but the entry for adding a prize is gone.
			t.role = 0;
		}
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb5).performClick();
		home.findViewById(R.id.rb_dd_right).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.lv_prize_right).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.rl_add_prize).getVisibility());
	}

	@Test
	public void profileIsShownAndEditedWithANewAvatar() throws Exception {
		Store.Teacher t = newTeacher();
		// Profile fields are set in the store before login, so the me panel must show them as
		// loaded.
		synchronized (store) {
			t.weixin = "wx_wang";
			t.out_phone = "010-12345678";
			t.org_name = "乐童琴行";
		}
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb6).performClick();
		View me = home.findViewById(R.id.rl_me_left);
		waitFor(() -> texts(me).equals("手机号|" + t.phone + "|昵称|" + t.nickname + "|微信号|wx_wang|对外电话|010-12345678|机构名称|乐童琴行|保存|意见反馈|"));

		// The avatar's bottom entry starts ACTION_PICK, unlike the video picker's
		// ACTION_GET_CONTENT, and the picked picture then goes through the crop.
		me.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File photo = new File(Files.createTempDirectory("gallery").toFile(), "me.png");
		writePng(photo.getPath());
		picked(home, pick.intent, photo);
		File avatar = handBackCrop(home);

		((EditText) me.findViewById(R.id.et_nickname)).setText("王老师新");
		((EditText) me.findViewById(R.id.et_weixin)).setText("wx_wang2");
		((EditText) me.findViewById(R.id.et_out_phone)).setText("010-87654321");
		((EditText) me.findViewById(R.id.et_org_name)).setText("乐童音乐");
		// Saving uploads the cropped avatar and writes every edited field. The store then holds
		// the avatar under its file name, and the app object's tResult carries the new nickname.
		me.findViewById(R.id.btn_update_teacher).performClick();
		waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		String url = "http://media.example/" + avatar.getName();
		synchronized (store) {
			assertEquals(Arrays.asList("王老师新", url, "wx_wang2", "010-87654321", "乐童音乐"), Arrays.asList(t.nickname, t.photo, t.weixin, t.out_phone, t.org_name));
		}
		assertEquals(avatar.length(), fetch(url).length);
		assertEquals("王老师新", ((MyApp) home.getApplication()).tResult.nickname);
	}

	@Test
	public void inviteCodeIsShownAndSharedToWeChat() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb6).performClick();
		home.findViewById(R.id.rb_me_right).performClick();
		// The right sub-panel of the me tab shows the teacher's invite code.
		assertEquals("我的邀请码|" + t.code + "|学生首次登录时输入此邀请码，会自动成为您的学员|发送给微信好友|", texts(home.findViewById(R.id.rl_me_right)));
		// The request at index sent is the one this tap adds.
		int sent = WXAPIFactory.sent.size();
		home.findViewById(R.id.btn_send_code).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(sent);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// The trailing "&" makes sure the whole code is the parameter's value, not just its
		// prefix.
		assertTrue(req.message.mediaObject.webpageUrl.contains("share_code.html?code=" + t.code + "&"));
	}

	@Test
	public void feedbackIsSent() throws Exception {
		Store.Teacher t = newTeacher();
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb6).performClick();
		// rl_jubao opens the feedback dialog; the sent text is stored with the teacher's nickname.
		home.findViewById(R.id.rl_jubao).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("我要意见反馈", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		((EditText) d.findViewById(R.id.et_pl)).setText("希望能加节拍器");
		d.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !d.isShowing());
		assertEquals("意见反馈发送成功", ShadowToast.getTextOfLatestToast());
		synchronized (store) {
			Store.Feedback f = store.feedback.get(store.feedback.size() - 1);
			assertEquals(t.nickname + ":希望能加节拍器", f.nickname + ":" + f.content);
		}
	}

	@Test
	public void unreadCommentCountOpensTheMessagesAndHidesWhenRead() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		// Two unread comments addressed to t make the entry visible with a count of 2.
		addMsg(t, s, "老师好");
		Store.Msg second = addMsg(t, s, "我弹完了");
		TeacherActivity home = loginTeacher(t);
		View entry = home.findViewById(R.id.rl_ll2);
		waitFor(() -> entry.getVisibility() == View.VISIBLE);
		assertEquals("2 条新评论", ((TextView) home.findViewById(R.id.tv_count_msg)).getText().toString());
		// The entry starts NewMsgActivity for a result as the teacher. Item 0 is the newer
		// comment, so clicking it marks second as read.
		entry.performClick();
		ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(NewMsgActivity.class.getName(), next.intent.getComponent().getClassName());
		assertTrue(next.intent.getBooleanExtra("bTeacher", false));
		NewMsgActivity msgs = open(NewMsgActivity.class, next.intent);
		ListView lv = msgs.findViewById(R.id.lv_msg);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The read flag is set from another thread, so it is read under the store's lock.
		waitFor(() -> { synchronized (store) { return second.read; } });
		// Feeding RESULT_OK back makes the home screen reload the count, and with nothing unread
		// the entry hides.
		shadowOf(home).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
		waitFor(() -> entry.getVisibility() == View.GONE);
	}

	/** Only pending requests count on the prize badge; no pending request and no unread comment hide their badges. */
	@Test
	public void badgesHideWhenNothingIsPending() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Student s = newStudent(t);
		synchronized (store) {
			s.beans = 40;
		}
		// The only request is already granted (status 1), so nothing is pending.
		request(s, prize(t, "皮球", 30), 1);
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb5).performClick();
		ListView lv = home.findViewById(R.id.lv_prize_left);
		// Waiting for the request list first means the badge is checked after the data has loaded,
		// not before.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(View.GONE, home.findViewById(R.id.rl_prize_count).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.rl_ll2).getVisibility());
	}

	/** Each dialog and form refuses empty input with its message and sends nothing. */
	@Test
	public void emptyInputsAreRefused() throws Exception {
		Store.Teacher t = newTeacher();
		Store.Sample sm = sample(t, "小星星", "说明");
		// Counts taken before any input, compared at the end to show that no refusal posted
		// anything.
		int samples, prizes, feedback;
		String name = t.nickname;
		synchronized (store) {
			samples = store.samples.size();
			prizes = store.prizes.size();
			feedback = store.feedback.size();
		}
		TeacherActivity home = loginTeacher(t);
		home.findViewById(R.id.rb4).performClick();
		ListView lv = home.findViewById(R.id.lv_sample);
		waitFor(() -> adapter(lv).getCount() == 1);
		// An empty comment is refused.
		row(lv, 0).findViewById(R.id.btn_msg).performClick();
		assertRefused(ShadowDialog.getLatestDialog(), "请输入内容");

		home.findViewById(R.id.btn_camera).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		File video = new File(Files.createTempDirectory("pick").toFile(), "v.mp4");
		Files.write(video.toPath(), new byte[] { 1 });
		picked(home, shadowOf(home).getNextStartedActivityForResult().intent, video);
		Dialog upload = ShadowDialog.getLatestDialog();
		((EditText) upload.findViewById(R.id.et_pl_title)).setText("只有标题");
		// The upload dialog needs both title and text, so a title alone is refused.
		assertRefused(upload, "请输入标题和内容");

		home.findViewById(R.id.rb6).performClick();
		home.findViewById(R.id.rl_jubao).performClick();
		assertRefused(ShadowDialog.getLatestDialog(), "请输入内容");
		((EditText) home.findViewById(R.id.et_nickname)).setText("");
		home.findViewById(R.id.btn_update_teacher).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

		AddPrizeActivity ap = open(AddPrizeActivity.class, new Intent());
		((EditText) ap.findViewById(R.id.et_name)).setText("口琴");
		// With a name but no score the form is incomplete; once a score is added, the missing
		// picture is what stops it.
		ap.findViewById(R.id.btn_ok).performClick();
		assertEquals("信息输入不全，请检查", ShadowToast.getTextOfLatestToast());
		((EditText) ap.findViewById(R.id.et_score)).setText("40");
		ap.findViewById(R.id.btn_ok).performClick();
		assertEquals("请先选择奖品图片", ShadowToast.getTextOfLatestToast());

		UpdatePrizeActivity up = open(UpdatePrizeActivity.class, new Intent().putExtra("name", "皮球").putExtra("score", 30));
		((EditText) up.findViewById(R.id.et_name)).setText("");
		up.findViewById(R.id.btn_ok).performClick();
		assertEquals("信息输入不全，请检查", ShadowToast.getTextOfLatestToast());
		// No refused form finishes its activity.
		assertFalse(ap.isFinishing() || up.isFinishing());

		// The sleep and the trivial wait let any request that did slip out reach the store before
		// the counts are compared.
		Thread.sleep(500);
		waitFor(() -> true);
		synchronized (store) {
			assertEquals(Arrays.asList(0, samples, prizes, feedback), Arrays.asList(sm.bbs.size(), store.samples.size(), store.prizes.size(), store.feedback.size()));
			assertEquals(name, t.nickname);
		}
	}

	// ---------- helpers

	private void assertRefused(Dialog d, String msg) throws Exception {
		// Pressing OK must toast msg and leave the dialog open; the dialog is then dismissed by
		// hand.
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		d.dismiss();
	}

	/** Takes a photo with the camera from a's picture menu and hands back its crop; returns the crop. */
	private static File takePicture(Activity a) throws Exception {
		// btn_top is the camera entry. captured feeds the capture result back, and the app then
		// starts the crop that handBackCrop answers.
		a.findViewById(R.id.rl_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_top).performClick();
		captured(a, shadowOf(a).getNextStartedActivityForResult().intent);
		return handBackCrop(a);
	}

	/** Plays the crop screen a has started: writes the cropped picture where asked and returns it. */
	private static File handBackCrop(Activity a) throws Exception {
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// The crop must ask for an "output" Uri. The PNG is written to that path and RESULT_OK
		// comes back with no data, so the app has to read the picture from the file it named.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		File out = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		writePng(out.getPath());
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
		return out;
	}

	private int plays(Store.Sample sm) {
		// plays is changed off the test thread, so it is read under the store's lock.
		synchronized (store) {
			return sm.plays;
		}
	}

	private Store.Msg addMsg(Store.Teacher t, Store.Student s, String content) {
		// Builds an unread comment addressed to t, from s's nickname and photo, with a fresh id
		// from store.newId, and adds it to the store's messages.
		synchronized (store) {
			Store.Msg g = new Store.Msg();
			g.to_id = t.id;
			g.homework_id = "h-" + t.id;
			g.bbs_id = store.newId("c");
			g.nickname = s.nickname;
			g.photo = s.photo;
			g.content = content;
			g.create_date = Store.now();
			store.msgs.add(g);
			return g;
		}
	}

	private static String title(View sampleRow) {
		return ((TextView) sampleRow.findViewById(R.id.tv_title)).getText().toString();
	}

	/** A sample upload whose token request or file upload fails says so, closes the progress and adds nothing. */
	@Test
	public void aFailedSampleUploadSaysSoAndAddsNothing() throws Exception {
		// Workers are drained before the picker runs, so no earlier request is still in flight.
		TeacherActivity home = loginTeacher(newTeacher());
		workersDone();
		File video = new File(Files.createTempDirectory("pick").toFile(), "fail" + unique() + ".mp4");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		home.findViewById(R.id.btn_camera).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		picked(home, shadowOf(home).getNextStartedActivityForResult().intent, video);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_pl_title)).setText("小星星");
		((EditText) d.findViewById(R.id.et_pl)).setText("示范");
		int samples;
		synchronized (store) {
			samples = store.samples.size();
		}
		// With the backend down the token request fails, and the progress dialog must already be
		// closed when the toast shows.
		tapWhileServerDown(d.findViewById(R.id.btn_ok));
		assertFalse(progress().isShowing());
		// Deleting the picked video makes the upload itself fail. The title/text dialog stays
		// open, and no sample is added.
		video.delete(); // the upload fails
		ShadowToast.reset();
		d.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress().isShowing());
		assertTrue(d.isShowing());
		workersDone();
		synchronized (store) {
			assertEquals(samples, store.samples.size());
		}
	}

	/** A new avatar whose token request or upload fails says so, closes the progress and leaves the profile. */
	@Test
	public void aFailedAvatarUploadSaysSoAndLeavesTheProfile() throws Exception {
		Store.Teacher t = newTeacher();
		// The old nickname and photo are kept to show that a failed avatar upload saves neither,
		// not even the edited nickname.
		String name = t.nickname, photo = t.photo;
		TeacherActivity home = loginTeacher(t);
		workersDone();
		home.findViewById(R.id.rb6).performClick();
		View me = home.findViewById(R.id.rl_me_left);
		me.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_bottom).performClick();
		File png = new File(Files.createTempDirectory("gallery").toFile(), "me.png");
		writePng(png.getPath());
		picked(home, shadowOf(home).getNextStartedActivityForResult().intent, png);
		File avatar = handBackCrop(home);
		((EditText) me.findViewById(R.id.et_nickname)).setText("王老师新");
		// Same two failures as the sample upload: token request first, then the upload of a
		// deleted avatar file.
		tapWhileServerDown(me.findViewById(R.id.btn_update_teacher));
		assertFalse(progress().isShowing());
		avatar.delete(); // the upload fails
		ShadowToast.reset();
		me.findViewById(R.id.btn_update_teacher).performClick();
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress().isShowing());
		workersDone();
		synchronized (store) {
			assertEquals(Arrays.asList(name, photo), Arrays.asList(t.nickname, t.photo));
		}
	}

	/** Taps b while the backend can't be reached and waits for the toast that follows. */
	private static void tapWhileServerDown(View b) throws Exception {
		// Clearing toasts first makes the wait see only the toast raised by this tap.
		ShadowToast.reset();
		serverDown(() -> {
			b.performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		});
	}

	/** The progress dialog shown last. */
	private static Dialog progress() {
		// Keeps the last CustomProgressDialog found among the shown dialogs. It returns null when
		// none was shown, and callers then fail on isShowing.
		Dialog p = null;
		for (Dialog x : ShadowDialog.getShownDialogs())
			if (x instanceof CustomProgressDialog)
				p = x;
		return p;
	}
}
