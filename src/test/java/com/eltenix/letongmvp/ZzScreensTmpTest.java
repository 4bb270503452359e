package com.eltenix.letongmvp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.EditText;

import com.eltenix.letongmvp.obj.*;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZzScreensTmpTest {
	@Test
	public void all() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("letongmvp.ini", 0).edit()
				.putString("tv_username", "13800000000").putString("tv_password", "pw").commit();
		LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000000", ((EditText) la.findViewById(R.id.et_phone)).getText().toString());
		la.findViewById(R.id.btn_wx).performClick();
		assertTrue(WXAPIFactory.sent.size() > 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("WX next: " + next);
		com.eltenix.letongmvp.wxapi.WXEntryActivity wx = Robolectric.buildActivity(com.eltenix.letongmvp.wxapi.WXEntryActivity.class, next).setup().get();
		for (int k = 0; k < 100 && !wx.isFinishing(); k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("wx finishing=" + wx.isFinishing() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " next=" + shadowOf(wx).getNextStartedActivity());

		((MyApp) la.getApplication()).tResult = new LoginResult(); ((MyApp) la.getApplication()).tResult.id = "s1";
		Intent i = new Intent(); i.putExtra("index", 3); i.putExtra("file", "/nonexistent.jpg");
		ViewImageLocalActivity v = Robolectric.buildActivity(ViewImageLocalActivity.class, i).setup().get();
		v.findViewById(R.id.btn_del).performClick();
		ShadowActivity sa = shadowOf(v);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertTrue(sa.getResultIntent().getExtras().getBoolean("del"));
		assertEquals(3, sa.getResultIntent().getExtras().getInt("index"));

		Intent c = new Intent(); c.putExtra("full_path_mp4", "/tmp/x.mp4");
		CapVideoActivity cv = Robolectric.buildActivity(CapVideoActivity.class, c).setup().get();
		cv.findViewById(R.id.btn_record).performClick();
		System.out.println("cap finishing=" + cv.isFinishing() + " result=" + shadowOf(cv).getResultCode() + " " + shadowOf(cv).getResultIntent());
		if (!cv.isFinishing()) {
			cv.findViewById(R.id.btn_record).performClick();
			System.out.println("cap stop result=" + shadowOf(cv).getResultCode() + " " + shadowOf(cv).getResultIntent().getStringExtra("str_video_path"));
		}

		Intent w = new Intent(); w.putExtra("web_url", "http://127.0.0.1/");
		Robolectric.buildActivity(ViewWebActivity.class, w).setup();

		Intent s = new Intent(); s.putExtra("homework_id", "1");
		SubmitLianerActivity sl = Robolectric.buildActivity(SubmitLianerActivity.class, s).setup().get();
		for (int k = 0; k < 40; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("type=" + ((android.widget.TextView) sl.findViewById(R.id.tv_type)).getText());
		((EditText) sl.findViewById(R.id.et_answer)).setText("答案");
		sl.findViewById(R.id.btn_ok).performClick();
		for (int k = 0; k < 100 && !sl.isFinishing(); k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("sl finishing=" + sl.isFinishing() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		la = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) la.findViewById(R.id.et_password)).setText("bad");
		la.findViewById(R.id.btn_login).performClick();
		for (int k = 0; k < 100 && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().equals("提交成功"); k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("bad login toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((EditText) la.findViewById(R.id.et_password)).setText("pw");
		la.findViewById(R.id.btn_login).performClick();
		for (int k = 0; k < 100 && !la.isFinishing(); k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("login next=" + shadowOf(la).getNextStartedActivity() + " tResult=" + ((MyApp) la.getApplication()).tResult.id);

		List<BookItem> bl = new ArrayList<BookItem>(); BookItem b = new BookItem(); b.Parse("{\"name\":\"n\",\"author\":\"a\",\"cover\":\"\"}"); bl.add(b);
		new BookAdapter(la, bl).getView(0, null, new FrameLayout(la));
		List<MsgItem> ml = new ArrayList<MsgItem>(); MsgItem m = new MsgItem(); m.Parse("{\"nickname\":\"n\"}"); ml.add(m);
		new MsgAdapter(la, ml).getView(0, null, new FrameLayout(la));
		List<BbsvideoItem> vl = new ArrayList<BbsvideoItem>(); BbsvideoItem bv = new BbsvideoItem(); bv.Parse("{\"name\":\"n\"}"); vl.add(bv);
		android.view.View row = new BbsvideoAdapter(la, vl).getView(0, null, new FrameLayout(la));
		((android.widget.CheckBox) row.findViewById(R.id.cb)).setChecked(true);
		assertTrue(bv.bSelected);
	}
}
