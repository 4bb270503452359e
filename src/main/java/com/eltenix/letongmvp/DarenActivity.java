/*
 * Shows a student's profile screen loaded from the server by student_id, and lets the user play
 * the top videos, open the student's homework list, or share a ranking page to WeChat. onCreate
 * binds the views and listeners and then calls initData, which sends the "student_get_daren_info"
 * request on a worker thread and passes the result back to the UI thread. initView then fills the
 * screen from the stored DarenDetailItem. Click handling reads state that initView leaves behind:
 * each top-4 thumbnail carries its Top4Item as a view tag, and the homework button copies fields
 * from ddi when it is set.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.DarenDetailItem;
import com.eltenix.letongmvp.obj.DarenDetailItem.FivestarItem;
import com.eltenix.letongmvp.obj.DarenDetailItem.Top4Item;
import com.eltenix.letongmvp.view.MyView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DarenActivity extends BaseActivity implements OnClickListener {
	private ImageButton btn_finish;
	private Button btn_student_homework;
	private QiniuImageView iv_photo;
	private TextView tv_nickname;
	/**
	 * Twelve badge views, added in a fixed order in onCreate, so index i is badge i+1; ivl_list
	 * follows the same pattern for the second badge row.
	 */
	private List<ImageView> ivf_list = new ArrayList<>();
	private List<ImageView> ivl_list = new ArrayList<>();
	private ImageView iv_lm_wuxing;
	private ImageView iv_lm_lianqin;
	private TextView tv_lm;
	private TextView tv_sum;
	private QiniuImageView iv_top4_a1;
	private QiniuImageView iv_top4_a2;
	private QiniuImageView iv_top4_b1;
	private QiniuImageView iv_top4_b2;
	private TextView tv_fl1;
	private TextView tv_fl2;
	private TextView tv_fl3;
	private MyView mv_fl1;
	private MyView mv_fl2;
	private MyView mv_fl3;
	/**
	 * Replaced by initPop on every share click; the popup's own listeners read this field, so they
	 * act on the instance that is currently shown.
	 */
	private PopupWindow pop;

	private String student_id;
	private CustomProgressDialog cpd;
	/**
	 * Stays null until a request returns code 0; initView, the homework button and wechatShare all
	 * check for null before reading it.
	 */
	private DarenDetailItem ddi;

	private RelativeLayout rl_share; // 分享
	/**
	 * Read from the launching intent with a default of false and passed on unchanged to
	 * StudentHomeworkActivity.
	 */
	private boolean bTeacher;
	private MyApp myApp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daren);
		cpd = CustomProgressDialog.createDialog(this);
		myApp = (MyApp) getApplication();
		// getStringExtra gives null when the extra is absent, and that value is then used as is
		// for the request parameter, the homework intent and the share link.
		student_id = getIntent().getStringExtra("student_id");
		bTeacher = getIntent().getBooleanExtra("bTeacher", false);

		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_student_homework = (Button) findViewById(R.id.btn_student_homework);
		iv_photo = (QiniuImageView) findViewById(R.id.iv_photo);
		btn_finish.setOnClickListener(this);
		btn_student_homework.setOnClickListener(this);

		tv_nickname = (TextView) findViewById(R.id.tv_nickname);

		ivf_list.add((ImageView) findViewById(R.id.iv_f1));
		ivf_list.add((ImageView) findViewById(R.id.iv_f2));
		ivf_list.add((ImageView) findViewById(R.id.iv_f3));
		ivf_list.add((ImageView) findViewById(R.id.iv_f4));
		ivf_list.add((ImageView) findViewById(R.id.iv_f5));
		ivf_list.add((ImageView) findViewById(R.id.iv_f6));
		ivf_list.add((ImageView) findViewById(R.id.iv_f7));
		ivf_list.add((ImageView) findViewById(R.id.iv_f8));
		ivf_list.add((ImageView) findViewById(R.id.iv_f9));
		ivf_list.add((ImageView) findViewById(R.id.iv_f10));
		ivf_list.add((ImageView) findViewById(R.id.iv_f11));
		ivf_list.add((ImageView) findViewById(R.id.iv_f12));

		ivl_list.add((ImageView) findViewById(R.id.iv_l1));
		ivl_list.add((ImageView) findViewById(R.id.iv_l2));
		ivl_list.add((ImageView) findViewById(R.id.iv_l3));
		ivl_list.add((ImageView) findViewById(R.id.iv_l4));
		ivl_list.add((ImageView) findViewById(R.id.iv_l5));
		ivl_list.add((ImageView) findViewById(R.id.iv_l6));
		ivl_list.add((ImageView) findViewById(R.id.iv_l7));
		ivl_list.add((ImageView) findViewById(R.id.iv_l8));
		ivl_list.add((ImageView) findViewById(R.id.iv_l9));
		ivl_list.add((ImageView) findViewById(R.id.iv_l10));
		ivl_list.add((ImageView) findViewById(R.id.iv_l11));
		ivl_list.add((ImageView) findViewById(R.id.iv_l12));

		tv_sum = (TextView) findViewById(R.id.tv_sum);
		tv_lm = (TextView) findViewById(R.id.tv_lm);
		iv_lm_wuxing = (ImageView) findViewById(R.id.iv_lm_wuxing);
		iv_lm_lianqin = (ImageView) findViewById(R.id.iv_lm_lianqin);

		iv_top4_a1 = (QiniuImageView) findViewById(R.id.iv_top4_a1);
		iv_top4_a2 = (QiniuImageView) findViewById(R.id.iv_top4_a2);
		iv_top4_b1 = (QiniuImageView) findViewById(R.id.iv_top4_b1);
		iv_top4_b2 = (QiniuImageView) findViewById(R.id.iv_top4_b2);
		// Listeners are attached before any data arrives; onClick checks each tag, so a tap before
		// loading, or on a slot with no item, does nothing.
		iv_top4_a1.setOnClickListener(this);
		iv_top4_a2.setOnClickListener(this);
		iv_top4_b1.setOnClickListener(this);
		iv_top4_b2.setOnClickListener(this);

		tv_fl1 = (TextView) findViewById(R.id.tv_fl1);
		tv_fl2 = (TextView) findViewById(R.id.tv_fl2);
		tv_fl3 = (TextView) findViewById(R.id.tv_fl3);
		mv_fl1 = (MyView) findViewById(R.id.mv_fl1);
		mv_fl2 = (MyView) findViewById(R.id.mv_fl2);
		mv_fl3 = (MyView) findViewById(R.id.mv_fl3);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		rl_share.setOnClickListener(this);
		// Runs last because its UI callback writes into the views bound above.
		initData();
	}

	private void initData() {
		// The dialog is shown before the thread starts and is dismissed in the UI callback on both
		// the success and the error path.
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<DarenDetailItem> hi = new HttpInvoke<DarenDetailItem>("student_get_daren_info",
						DarenDetailItem.class.getName());
				hi.setParam("student_id", student_id);
				// Blocking network call, kept on the worker thread; the result is declared final
				// so the Runnable below can capture it.
				final JResult<DarenDetailItem> result = hi.invoke(false);
				// Views may only be touched on the UI thread, so the result is handled there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only code 0 counts as success; any other code shows result.msg in a
						// toast and leaves the views at their layout defaults.
						if (result.code == 0) {
							ddi = result.item;
							initView();
						} else {
							Toast.makeText(DarenActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
				});
			}
		}.start();
	}

	private void initView() {
		if (ddi != null) {
			tv_nickname.setText(ddi.nickname);
			iv_photo.setImageUrl(ddi.video_thumb_as_photo);

			// Stops at whichever limit comes first: a count of 3 fills the first three badges, a
			// count of 15 fills all twelve, and zero or a negative count fills none.
			for (int i = 0; i < ddi.fivestar_top1_count && i < ivf_list.size(); i++) {
				ivf_list.get(i).setImageResource(R.drawable.wuxingdaren);
			}
			for (int i = 0; i < ddi.lianqin_top1_count && i < ivl_list.size(); i++) {
				ivl_list.get(i).setImageResource(R.drawable.lianqindaren);
			}
			tv_sum.setText("累计完成" + ddi.total_zuoye_count + "个作业，" + ddi.total_lianxi_count + "个练习，共获得"
					+ ddi.total_fivestar_count + "次5星好评");
			// Shows both badges, one, or none; nothing here hides a view, so when neither flag is
			// set the layout's own visibility stays.
			if (ddi.last_month_fivestar_count_top1 && ddi.last_month_lianqin_count_top1) {
				iv_lm_wuxing.setVisibility(View.VISIBLE);
				iv_lm_lianqin.setVisibility(View.VISIBLE);
				tv_lm.setVisibility(View.VISIBLE);
				tv_lm.setText("上月5星达人，上月练琴达人");
			} else if (ddi.last_month_fivestar_count_top1) {
				iv_lm_wuxing.setVisibility(View.VISIBLE);
				tv_lm.setVisibility(View.VISIBLE);
				tv_lm.setText("上月5星达人");
			} else if (ddi.last_month_lianqin_count_top1) {
				iv_lm_lianqin.setVisibility(View.VISIBLE);
				tv_lm.setVisibility(View.VISIBLE);
				tv_lm.setText("上月练琴达人");
			}
			// Slots are filled by position 0 to 3, and entries past the fourth are ignored. With
			// fewer entries, the remaining slots get no tag, so clicks on them are ignored.
			if (ddi.media_top4_list != null) {
				for (int i = 0; i < ddi.media_top4_list.size(); i++) {
					Top4Item tmp = ddi.media_top4_list.get(i);
					if (i == 0) {
						iv_top4_a1.setImageUrl(tmp.cover_url);
						iv_top4_a1.setTag(tmp);
					}
					if (i == 1) {
						iv_top4_a2.setImageUrl(tmp.cover_url);
						iv_top4_a2.setTag(tmp);
					}
					if (i == 2) {
						iv_top4_b1.setImageUrl(tmp.cover_url);
						iv_top4_b1.setTag(tmp);
					}
					if (i == 3) {
						iv_top4_b2.setImageUrl(tmp.cover_url);
						iv_top4_b2.setTag(tmp);
					}
				}
			}
			// The maximum is found in a first pass so every bar is scaled against the largest
			// month. For counts 4, 10 and 6 it gives max 10, then setData(4,10), setData(10,10)
			// and setData(6,10). It stays 0 when the list is null or empty, or when every count is
			// zero or less.
			int max_count = 0;
			if (ddi.fivestar_list != null) {
				for (int i = 0; i < ddi.fivestar_list.size(); i++) {
					FivestarItem tmp = ddi.fivestar_list.get(i);
					if (max_count < tmp.count) {
						max_count = tmp.count;
					}
				}
			}
			if (ddi.fivestar_list != null) {
				for (int i = 0; i < ddi.fivestar_list.size(); i++) {
					FivestarItem tmp = ddi.fivestar_list.get(i);
					// Only the first three entries have a label and bar; later entries are
					// skipped.
					if (i == 0) {
						tv_fl1.setText(tmp.year + "年" + tmp.month + "月 " + tmp.count + "次");
						mv_fl1.setData(tmp.count, max_count);
					}
					if (i == 1) {
						tv_fl2.setText(tmp.year + "年" + tmp.month + "月 " + tmp.count + "次");
						mv_fl2.setData(tmp.count, max_count);
					}
					if (i == 2) {
						tv_fl3.setText(tmp.year + "年" + tmp.month + "月 " + tmp.count + "次");
						mv_fl3.setData(tmp.count, max_count);
					}
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			onBackPressed();
			break;
		case R.id.iv_top4_a1:
			if (iv_top4_a1.getTag() != null) {
				play((Top4Item) iv_top4_a1.getTag());
			}
			break;
		case R.id.iv_top4_a2:
			if (iv_top4_a2.getTag() != null) {
				play((Top4Item) iv_top4_a2.getTag());
			}
			break;
		case R.id.iv_top4_b1:
			if (iv_top4_b1.getTag() != null) {
				play((Top4Item) iv_top4_b1.getTag());
			}
			break;
		case R.id.iv_top4_b2:
			if (iv_top4_b2.getTag() != null) {
				play((Top4Item) iv_top4_b2.getTag());
			}
			break;

		case R.id.rl_share:
			// initPop builds a fresh window before the check, so isShowing is read from that new
			// instance; the popup opens at the bottom of the window that holds the clicked view.
			initPop(student_id);
			if (pop.isShowing()) {
				pop.dismiss();
			} else {
				pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.btn_student_homework:
			// photo, nickname and sum are added only when ddi has loaded; sum is built the same
			// way as the tv_sum text in initView.
			Intent i = new Intent(this, StudentHomeworkActivity.class);
			i.putExtra("bTeacher", bTeacher);
			i.putExtra("student_id", student_id);
			if (ddi != null) {
				i.putExtra("photo", ddi.video_thumb_as_photo);
				i.putExtra("nickname", ddi.nickname);
				i.putExtra("sum", "累计完成" + ddi.total_zuoye_count + "个作业，" + ddi.total_lianxi_count + "个练习，共获得"
						+ ddi.total_fivestar_count + "次5星好评");
			}
			startActivity(i);
			break;
		default:
			break;
		}
	}

	private void initPop(final String student_id) {
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.share_menu, null);
		// Passes focusable false here, and setFocusable(true) below sets it again. A background
		// drawable is set so that outside touches can dismiss the window, as PopupWindow needs on
		// older Android versions.
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);
		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) view.findViewById(R.id.rl_cancel);
		rl_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});

		rl0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				// Passes 0, which wechatShare sends as a chat share; the rl1 handler passes 1 for
				// the timeline.
				wechatShare(0, student_id);
			}
		});

		rl1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(1, student_id);
			}
		});
	}

	private void wechatShare(int flag, String student_id) {
		WXWebpageObject webpage = new WXWebpageObject();
		// student_id is added as the query parameter of the shared page link.
		webpage.webpageUrl = "http://share.example:1088/page/piano_rank.html?student_id=" + student_id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "天天音符-练琴达人榜";
		// The title is always set; the description and launcher-icon thumbnail are added only once
		// ddi has loaded.
		if (ddi != null) {
			msg.description = ddi.nickname + "的练琴榜";
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			msg.setThumbImage(thumb);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Uses the current time in milliseconds as the request's transaction identifier.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Flag 0 picks the chat scene; any other value picks the timeline.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		myApp.wx_api.sendReq(req);
	}

	/**
	 * Opens an HTTP connection to url and decodes the response into a Bitmap. It returns null when
	 * decoding fails or an IOException is caught. The call blocks on the network, so Android
	 * refuses to run it on the main thread.
	 */
	private Bitmap returnBitmap(String url) {
		URL fileUrl = null;
		Bitmap bitmap = null;

		try {
			fileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;

	}

	/**
	 * Sends an ACTION_VIEW intent with the item's media_url and the video/mp4 type, so the system
	 * chooses an installed app to play it.
	 */
	private void play(Top4Item item) {
		Uri uri = Uri.parse(item.media_url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/mp4");
		startActivity(intent);
	}
}
