/*
 * Supplies a ListView with two kinds of row: type 0 is an image carousel with page dots that
 * advances itself, and type 1 shows one homework item with its stars, thumbnails, message thread
 * and action buttons. getView inflates and caches views per type on first use, then binds the
 * item's data and listeners on every call. The carousel shares adapter-wide fields (sliderItem,
 * sliderCache, index) with a 4000 ms Handler loop that init_mp starts. Delete and star-rating
 * calls run on background threads and come back through runOnUiThread to change the shared list
 * and call notifyDataSetChanged. Share taps open a popup whose two entries send a WeChat web-page
 * message.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.SliderItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeworkAdapter extends BaseAdapter {

	/**
	 * Inflater taken from the constructor's context; every row layout is inflated through it.
	 */
	private LayoutInflater listContainer;
	/**
	 * Backing list held by reference, not copied. A successful delete removes items from it and a
	 * successful rating changes an item's star, so the caller's list changes too.
	 */
	private List<HomeworkItem> list;
	/**
	 * Role flag. It picks which delete call runs, who may open the rating dialog, whether the real
	 * student photo or a stock avatar is shown, and which upload buttons appear.
	 */
	private boolean bTeacher;
	private Context context;
	private MyApp myApp;
	/**
	 * Share popup. Each share tap builds a new one through initPop, so this holds the one built
	 * most recently.
	 */
	private PopupWindow pop;

	private ViewPagerAdapter vpAdapter;
	private List<View> views;
	/**
	 * One dot per slide, built when the slider row is inflated. The page listener reads this
	 * field, not a copy.
	 */
	private ImageView[] dots_albums;
	/**
	 * Index of the dot that is currently disabled; it marks the selected page.
	 */
	private int currentIndex_albums;
	private HomeworkItem sliderItem = null;
	private ViewCache0 sliderCache = null;
	/**
	 * Timer's page index. Only the runnable changes it, so a manual swipe does not move it. After
	 * the user swipes to page 3, the next tick still goes to index + 1.
	 */
	private int index = 0;

	/**
	 * Guard that keeps init_mp from posting a second copy of the runnable while one is already
	 * queued.
	 */
	private boolean sliderStarted = false;

	private EditText et_pl;

	public HomeworkAdapter(Context context, List<HomeworkItem> list,
			boolean bTeacher) {

		// The cast below needs context to be an Activity whose Application is MyApp; otherwise it
		// throws ClassCastException. myApp supplies the logged-in id for server calls and the
		// WeChat API object.
		this.listContainer = LayoutInflater.from(context);
		this.list = list;
		this.bTeacher = bTeacher;
		this.context = context;
		myApp = (MyApp) ((Activity) context).getApplication();

	}

	@Override
	public int getItemViewType(int position) {
		HomeworkItem item = list.get(position);
		// Must be 0 or 1 to match getViewTypeCount. Any other value leaves convertView null in
		// getView and vc null in the binding switch.
		return item.type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an item is removed from the list.
		return position;
	}

	// 定时轮训图片
	Runnable runnable_mp = new Runnable() {
		@Override
		public void run() {
			// The loop ends once the slider row has left the window (screen closed, or the list
			// given another adapter), so it no longer holds the activity; the next bind of the row
			// starts it again. Otherwise the runnable reposts itself before doing any work, so it
			// keeps firing every 4000 ms even while sliderItem is null or has no slides. It moves
			// whichever pager sliderCache currently holds.
			if (sliderCache != null && sliderCache.vp != null && !sliderCache.vp.isAttachedToWindow()) {
				sliderStarted = false;
				return;
			}
			handler_mp.postDelayed(this, 4000);
			if (sliderItem != null && sliderItem.slider_list.size() > 0) {
				index++;
				if (index >= sliderItem.slider_list.size()) {
					index = 0;
				}

				if (sliderCache != null && sliderCache.vp != null) {
					sliderCache.vp.setCurrentItem(index);
				}
			}

		}
	};
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * builds the adapter. The adapter therefore has to be built on the UI thread for the pager
	 * calls in runnable_mp to be legal.
	 */
	Handler handler_mp = new Handler();

	/**
	 * Starts this adapter's carousel timer unless it is already running; each adapter runs its
	 * own.
	 */
	private void init_mp() {
		if (!sliderStarted) {
			// The first advance comes 4000 ms after the first bind; after that the runnable
			// reposts itself.
			handler_mp.postDelayed(runnable_mp, 4000);
			sliderStarted = true;
		}
	}

	static class ViewCache0 {
		/**
		 * Pager of the carousel row. It is the only view the slider binding and the timer need.
		 */
		ViewPager vp;
	}

	static class ViewCache1 {
		/**
		 * Holder for the homework row's views, so a recycled row skips the findViewById lookups.
		 */
		QiniuImageView iv_photo;
		TextView tv_nickname;
		TextView tv_date;
		TextView tv_hide;
		TextView tv_type;
		TextView tv_remark;
		QiniuImageView iv_homework;
		QiniuImageView iv_answer;
		ImageView iv_bofang;
		ImageButton iv_upload;
		ImageButton iv_shichang;
		ImageButton btn_share;
		ImageButton btn_msg;
		ImageButton btn_delete;
		ListView lv_bbs;
		RelativeLayout rl_remark;
		RelativeLayout rl_homework;
		RelativeLayout rl_answer;
		ImageButton btn_star1;
		ImageButton btn_star2;
		ImageButton btn_star3;
		ImageButton btn_star4;
		ImageButton btn_star5;
		TextView tv_count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final HomeworkItem item = list.get(position);

		int type = getItemViewType(position);

		ViewCache1 vc = null;

		if (convertView == null) {

			switch (type) {
			case 0:
				// The new holder is stored in the adapter field, not in a local, so the timer can
				// reach this pager right away.
				sliderCache = new ViewCache0();

				convertView = listContainer.inflate(
						R.layout.listview_item_slider, null);

				sliderCache.vp = (ViewPager) convertView.findViewById(R.id.vp);

				ViewGroup.LayoutParams lp = sliderCache.vp.getLayoutParams();
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				int width = dm.widthPixels;
				// Height keeps a 1024:396 ratio to the screen width, with integer division. For
				// example, width 1080 gives 1080 * 396 / 1024 = 427680 / 1024 = 417 px.
				int height = (width * 396) / 1024;
				lp.width = width;
				lp.height = height;
				sliderCache.vp.setLayoutParams(lp);

				// 圆点
				LinearLayout ll_albums = (LinearLayout) convertView
						.findViewById(R.id.ll_albums);
				// The dots are built only when the slider row is first inflated, so their count
				// follows slider_list at that moment. An empty slider_list gives no dots and none
				// is disabled below.
				dots_albums = new ImageView[item.slider_list.size()];
				for (int i = 0; i < item.slider_list.size(); i++) {
					ImageView dot = new ImageView(context);
					dot.setBackgroundResource(R.drawable.dot3);
					ll_albums.addView(dot);
					dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
					dots_albums[i].setEnabled(true);
					dots_albums[i].setTag(i);
				}
				currentIndex_albums = 0;
				if (dots_albums.length > 0)
					dots_albums[currentIndex_albums].setEnabled(false);

				// A single slide hides the dot bar. Zero slides or two or more leave it visible.
				if (item.slider_list.size() == 1)
					ll_albums.setVisibility(View.GONE);
				else
					ll_albums.setVisibility(View.VISIBLE);

				// 监听
				sliderCache.vp.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int position) {
						// A page past the dots (the slide list grew on a recycled row) has
						// no dot.
						if (position >= 0 && position < dots_albums.length) {

							if (currentIndex_albums != position) {// 当前不是本页面
								dots_albums[position].setEnabled(false);
								dots_albums[currentIndex_albums]
										.setEnabled(true);
								currentIndex_albums = position;
							}
						}

					}
				});

				convertView.setTag(sliderCache);
				break;

			case 1:
				vc = new ViewCache1();
				convertView = listContainer.inflate(R.layout.homework, null);

				vc.iv_photo = (QiniuImageView) convertView
						.findViewById(R.id.iv_photo);
				vc.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				vc.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				vc.tv_hide = (TextView) convertView.findViewById(R.id.tv_hide);
				vc.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				vc.tv_remark = (TextView) convertView
						.findViewById(R.id.tv_remark);
				vc.iv_homework = (QiniuImageView) convertView
						.findViewById(R.id.iv_homework);
				vc.iv_answer = (QiniuImageView) convertView
						.findViewById(R.id.iv_answer);
				vc.lv_bbs = (ListView) convertView.findViewById(R.id.lv_bbs);
				vc.iv_bofang = (ImageView) convertView
						.findViewById(R.id.iv_bofang);
				vc.iv_upload = (ImageButton) convertView
						.findViewById(R.id.iv_upload);
				vc.iv_shichang = (ImageButton) convertView
						.findViewById(R.id.iv_shichang);
				vc.btn_share = (ImageButton) convertView
						.findViewById(R.id.btn_share);
				vc.btn_msg = (ImageButton) convertView
						.findViewById(R.id.btn_msg);
				vc.btn_delete = (ImageButton) convertView
						.findViewById(R.id.btn_delete);
				vc.rl_homework = (RelativeLayout) convertView
						.findViewById(R.id.rl_homework);
				vc.rl_remark = (RelativeLayout) convertView
						.findViewById(R.id.rl_remark);
				vc.rl_answer = (RelativeLayout) convertView
						.findViewById(R.id.rl_answer);
				vc.btn_star1 = (ImageButton) convertView
						.findViewById(R.id.btn_star1);
				vc.btn_star2 = (ImageButton) convertView
						.findViewById(R.id.btn_star2);
				vc.btn_star3 = (ImageButton) convertView
						.findViewById(R.id.btn_star3);
				vc.btn_star4 = (ImageButton) convertView
						.findViewById(R.id.btn_star4);
				vc.btn_star5 = (ImageButton) convertView
						.findViewById(R.id.btn_star5);
				vc.tv_count = (TextView) convertView
						.findViewById(R.id.tv_count);

				convertView.setTag(vc);
				break;
			}
		} else {
			switch (type) {
			case 0:
				// sliderCache is an adapter-wide field reassigned on every bind, so the timer and the
				// slider binding always act on the most recently bound slider row.
				sliderCache = (ViewCache0) convertView.getTag();
				break;
			case 1:
				vc = (ViewCache1) convertView.getTag();
				break;
			}
		}

		// 设置都好资源
		switch (type) {
		case 0:
			// With an empty slider_list, nothing is rebound and the pager keeps whatever adapter
			// it had before.
			if (item.slider_list.size() > 0) {
				// sliderItem tells the timer how many slides to cycle through. The page views and the
				// pager adapter are rebuilt on every bind of this row.
				sliderItem = item;
				views = new ArrayList<View>();
				views.clear();

				LayoutInflater li = LayoutInflater.from(context);

				for (final SliderItem si : item.slider_list) {
					final RelativeLayout rl = (RelativeLayout) li.inflate(
							R.layout.vp_slider, null);
					rl.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The link must be non-empty and begin with "http", which also admits
							// "https". Either failure shows a toast instead of opening
							// ViewWebActivity.
							if (si.web_url == null || si.web_url.length() < 1) {
								Toast.makeText(context, "网址为空",
										Toast.LENGTH_SHORT).show();
							} else {
								String str_url = si.web_url;
								if (!str_url.startsWith("http")) {
									Toast.makeText(context, "网址不是以http开头",
											Toast.LENGTH_SHORT).show();
								} else {
									Intent i = new Intent(context,
											ViewWebActivity.class);
									i.putExtra("web_url", si.web_url);
									context.startActivity(i);
								}
							}
						}
					});
					QiniuImageView iv_photo = (QiniuImageView) rl
							.findViewById(R.id.iv_photo);
					// Each slide page is a fresh vp_slider layout, and its image loads from the
					// slide's img_url.
					iv_photo.setImageUrl(si.img_url);
					views.add(rl);
				}

				vpAdapter = new ViewPagerAdapter(views);
				sliderCache.vp.setAdapter(vpAdapter);

				// Called on every bind, but a running loop is not restarted because of the
				// sliderStarted guard.
				init_mp();
			}
			break;

		case 1:

			// All five stars are hidden first so a recycled row never keeps stars from its
			// previous item. Each branch below then shows exactly item.star filled stars.
			vc.btn_star1.setVisibility(View.GONE);
			vc.btn_star2.setVisibility(View.GONE);
			vc.btn_star3.setVisibility(View.GONE);
			vc.btn_star4.setVisibility(View.GONE);
			vc.btn_star5.setVisibility(View.GONE);

			if (item.star == 0) {
				// Star value 0 shows one hollow star, and only to a teacher, as the tap target for
				// rating. A student sees nothing. Values outside 0 to 5 show no star at all.
				if (bTeacher) {
					vc.btn_star1.setBackgroundResource(R.drawable.star_no);
					vc.btn_star1.setVisibility(View.VISIBLE);
				}
			} else if (item.star == 1) {
				vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star1.setVisibility(View.VISIBLE);
			} else if (item.star == 2) {
				vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star1.setVisibility(View.VISIBLE);
				vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star2.setVisibility(View.VISIBLE);
			} else if (item.star == 3) {
				vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star1.setVisibility(View.VISIBLE);
				vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star2.setVisibility(View.VISIBLE);
				vc.btn_star3.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star3.setVisibility(View.VISIBLE);
			} else if (item.star == 4) {
				vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star1.setVisibility(View.VISIBLE);
				vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star2.setVisibility(View.VISIBLE);
				vc.btn_star3.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star3.setVisibility(View.VISIBLE);
				vc.btn_star4.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star4.setVisibility(View.VISIBLE);
			} else if (item.star == 5) {
				vc.btn_star1.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star1.setVisibility(View.VISIBLE);
				vc.btn_star2.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star2.setVisibility(View.VISIBLE);
				vc.btn_star3.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star3.setVisibility(View.VISIBLE);
				vc.btn_star4.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star4.setVisibility(View.VISIBLE);
				vc.btn_star5.setBackgroundResource(R.drawable.star_yes);
				vc.btn_star5.setVisibility(View.VISIBLE);
			}

			vc.btn_star1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Students can tap the star too, but only a teacher gets the rating dialog.
					if (bTeacher) {
						star(item.id);
					}
				}
			});

			// Both upload buttons start hidden, and the answer-state block below shows at most one
			// of them.
			vc.iv_upload.setVisibility(View.GONE);
			vc.iv_shichang.setVisibility(View.GONE);

			if (bTeacher) {
				String str_photo = item.student.photo;
				if (str_photo.endsWith("0") && str_photo.startsWith("http://wx")) {
					str_photo = str_photo.substring(0, str_photo.length() - 1)
							+ "96";
				}
				vc.iv_photo.setImageUrl(str_photo);
				vc.tv_nickname.setText(item.student.nickname);
			} else {
				// Students see stock avatars that rotate by position. Positions 0, 1, 2, 3 give
				// m2, m1, m0, m2. The slider row counts in position too.
				int i = position % 3;
				if (i == 0) {
					vc.iv_photo.setImageResource(R.drawable.m2);
				}
				if (i == 1) {
					vc.iv_photo.setImageResource(R.drawable.m1);
				}
				if (i == 2) {
					vc.iv_photo.setImageResource(R.drawable.m0);
				}
			}

			// Practice records ("练习记录") have no assignment image block. Every other type is
			// labelled as course homework after the date.
			if (item.h_type.compareTo("练习记录") == 0) {
				vc.tv_date.setText(item.create_date + " 练习记录");
				vc.rl_homework.setVisibility(View.GONE);
			} else {
				vc.tv_date.setText(item.create_date + " 课程作业");
				vc.rl_homework.setVisibility(View.VISIBLE);
			}

			vc.iv_homework.setVisibility(View.VISIBLE);
			vc.iv_homework
					.setImageUrl(item.img_url + "?imageView2/2/w/400/h/400");
			vc.tv_type.setText(item.h_type);
			// remark must not be null, because length() is called on it without a check.
			if (item.remark.length() == 0) {
				vc.rl_remark.setVisibility(View.GONE);
			} else {
				vc.rl_remark.setVisibility(View.VISIBLE);
			}
			vc.tv_remark.setText(item.remark);

			// A video_url of 10 characters or fewer counts as no answer yet. For example, an empty
			// string, which a student delete sets, falls in this branch.
			if (item.video_url.length() <= 10) {
				vc.tv_hide.setVisibility(View.VISIBLE);
				vc.iv_bofang.setVisibility(View.GONE);
				vc.iv_answer.setVisibility(View.GONE);

				// A student with no answer gets the button that matches the type: video upload for
				// "弹奏", audio recording for "试唱" or "视唱". The "no answer" label is then hidden for
				// students, so only teachers see it.
				if (!bTeacher) {
					if (item.h_type.compareTo("弹奏") == 0) {
						vc.iv_upload.setVisibility(View.VISIBLE);
						vc.iv_shichang.setVisibility(View.GONE);
					} else if (item.h_type.compareTo("试唱") == 0
							|| item.h_type.compareTo("视唱") == 0) {
						vc.iv_upload.setVisibility(View.GONE);
						vc.iv_shichang.setVisibility(View.VISIBLE);
					} else if (item.h_type.compareTo("伴奏") == 0) {
						vc.iv_upload.setVisibility(View.GONE);
					}

					vc.tv_hide.setVisibility(View.GONE);
				} else {
					if (item.h_type.compareTo("伴奏") == 0) {
						vc.iv_upload.setVisibility(View.GONE);
					}
				}
			} else {
				vc.tv_hide.setVisibility(View.GONE);
				vc.iv_bofang.setVisibility(View.VISIBLE);
				vc.iv_answer.setVisibility(View.VISIBLE);
				vc.iv_upload.setVisibility(View.GONE);
				vc.iv_shichang.setVisibility(View.GONE);

				// Sung answers show a fixed local "done" image. Played answers show a JPEG frame
				// grabbed at offset 1 of the video, scaled to 400 by 400.
				if (item.h_type.compareTo("试唱") == 0
						|| item.h_type.compareTo("视唱") == 0) {
					vc.iv_answer.setImageResource(R.drawable.homework_done);
				} else if (item.h_type.compareTo("弹奏") == 0) {
					vc.iv_answer.setImageUrl(item.video_url
							+ "?vframe/jpg/offset/1/w/400/h/400");
				}
			}

			// The answer block is made visible again before the checks below, because the row may
			// be recycled from a "听奏" or "伴奏" item that hid it.
			vc.rl_answer.setVisibility(View.VISIBLE);
			if (item.h_type.compareTo("听奏") == 0) {
				vc.rl_answer.setVisibility(View.GONE);
				vc.iv_homework.setImageResource(R.drawable.zhinengerji);
			} else if (item.h_type.compareTo("伴奏") == 0) {
				vc.rl_answer.setVisibility(View.GONE);
			} else if (item.h_type.compareTo("练习记录") == 0) {
				// Practice records also preview a video frame, even though the branch above gave
				// them no preview image.
				vc.iv_answer
						.setImageUrl(item.video_url
								+ "?vframe/jpg/offset/1/w/400/h/400");
			}

			// 留言
			final BbsAdapter ba = new BbsAdapter(context, item.bbs_list);
			vc.lv_bbs.setAdapter(ba);
			ba.notifyDataSetChanged();

			// 按各项高度之和设置ListView的总高度
			int totalHeight = 0;
			// measure(0, 0) measures each message with an unspecified size, and the heights are
			// summed so the nested list is sized to show every message. Each item view is built
			// once here only to be measured.
			for (int i = 0; i < ba.getCount(); i++) {
				View listItem = ba.getView(i, null, vc.lv_bbs);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();

			}

			ViewGroup.LayoutParams params = vc.lv_bbs.getLayoutParams();
			// Adds one divider between each pair of messages. Three 40 px items with a 2 px
			// divider give 120 + 2 * 2 = 124. With no messages the result is 0 + 2 * (-1) = -2.
			params.height = totalHeight
					+ (vc.lv_bbs.getDividerHeight() * (ba.getCount() - 1));

			vc.lv_bbs.setLayoutParams(params);

			// 按钮
			vc.btn_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage("确定要删除该作业吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int witch) {
									// The server call and the id parameter name depend on the
									// role, but the id sent is always myApp.tResult.id.
									String func = "student_delete_homework";
									String param = "student_id";
									if (bTeacher) {
										func = "teacher_delete_homework";
										param = "teacher_id";
									}
									final String _func = func;
									final String _param = param;

									new Thread() {
										public void run() {
											HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
													_func, StringResult.class
															.getName());
											hi.setParam(_param,
													myApp.tResult.id);
											hi.setParam("homework_id", item.id);
											final JResult<StringResult> result = hi
													.invoke(false);

											((Activity) context)
													.runOnUiThread(new Runnable() {
														public void run() {
															if (result.code == 0) {
																// On success a teacher's delete drops the whole row.
																// A student's delete drops the row only for practice
																// records; otherwise it clears video_url, so the row
																// shows as unanswered again.
																if (bTeacher) {
																	list.remove(item);
																} else {
																	if (item.h_type
																			.compareTo("练习记录") == 0) {
																		list.remove(item);
																	}
																	item.video_url = "";
																}
																notifyDataSetChanged();
															} else {
																Toast.makeText(
																		context,
																		result.msg,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
													});
										}
									}.start();
									// The dialog closes at once, without waiting for the
									// background call; the result arrives later on the UI thread.
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int witch) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			});

			vc.btn_share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sharing needs either a "听奏" item or a video_url of at least 10 characters.
					// Practice records and "弹奏" pass the video URL along so the shared message can
					// carry a frame as its thumbnail.
					if (item.h_type.compareTo("听奏") == 0
							|| item.video_url.length() >= 10) {
						if (item.h_type.compareTo("练习记录") == 0
								|| item.h_type.compareTo("弹奏") == 0) {
							initPop(item.id, item.video_url);
						} else {
							initPop(item.id);
						}
						if (pop.isShowing()) {
							pop.dismiss();
						} else {
							// The popup is anchored to the bottom of the window that holds the
							// tapped view.
							pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
						}
					} else {
						Toast.makeText(context, "暂无视频，无法分享。",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			vc.btn_msg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, BbsListActivity.class);
					intent.putExtra("homework_id", item.id);
					intent.putExtra("bTeacher", bTeacher);
					((Activity) context).startActivity(intent);
				}
			});
			
			// Shows the server's message count in brackets, for example "(3)", not the size of
			// bbs_list.
			vc.tv_count.setText("(" + item.bbs_count + ")");

			// 试听试唱
			vc.iv_homework.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tap opens a different screen per type. "听奏" passes img_url as the audio
					// address, "伴奏" opens the linked lesson, and every other type opens the image
					// viewer for the homework id.
					if (item.h_type.compareTo("听奏") == 0) {
						// 试听试唱
						Intent i = new Intent(context,
								PlayTingzouActivity.class);
						i.putExtra("str_audio_url", item.img_url);
						context.startActivity(i);
					} else if (item.h_type.compareTo("伴奏") == 0) {
						// 伴奏
						Intent i = new Intent(context,
								ViewLessonActivity.class);
						i.putExtra("lesson_id", item.lesson_id);
						context.startActivity(i);
					} else {
						// 查看大图
						Intent i = new Intent(context,
								ViewMultiImageActivity.class);
						i.putExtra("homework_id", item.id);
						context.startActivity(i);
					}
				}
			});

			// 弹奏答录
			vc.iv_bofang.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both branches that play video hand video_url to whatever app handles
					// video/mp4 through ACTION_VIEW. Only "试唱" and "视唱" use the in-app audio
					// player.
					if (item.h_type.compareTo("弹奏") == 0) {

						Uri uri = Uri.parse(item.video_url);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "video/mp4");
						context.startActivity(intent);
					} else if (item.h_type.compareTo("试唱") == 0
							|| item.h_type.compareTo("视唱") == 0) {
						Intent i = new Intent(context,
								PlayAudioActivity.class);
						i.putExtra("str_audio_url", item.video_url);
						i.putExtra("str_img_url", item.img_url);
						i.putExtra("homework_id", item.id);
						((Activity) context).startActivity(i);
					} else {
						Uri uri = Uri.parse(item.video_url);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "video/mp4");
						context.startActivity(intent);
					}
				}
			});

			// 弹奏
			vc.iv_upload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					/* 该目录用于内部存贮MP4 **************** */
					String dir = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/letongmvp/mp4/";

					File f = new File(dir);
					if (!f.exists()) {
						f.mkdirs();
					}

					((StudentActivity) context).homework_id = item.id;

					Intent i = new Intent(context, SelectVideoActivity.class);
					i.putExtra("dir", dir);
					((Activity) context).startActivityForResult(i, StudentActivity.REQUEST_CODE_SELECT_VIDEO);
				}
			});

			// 试唱

			vc.iv_shichang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					((StudentActivity) context).homework_id = item.id;

					//创建音频文件的目录
					String picDir = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/letongmvp/";

					String picPath;
					File savedir;
					// Recording goes ahead only when external storage is mounted. homework_id is
					// set on the activity even when this check fails.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						  savedir = new File(picDir);
							  if(!savedir.exists())
								  savedir.mkdirs();
								  //设置音频的转存放路径
								  String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
								  picPath = picDir+"LETONGMVP_AUDIO_"+timeStamp+".3gp";
								  
								  //启动录音Activity
								  Intent intent = new Intent(context, RecordAudioActivity.class);
								  intent.putExtra("str_img_url", item.img_url);
								  intent.putExtra("str_audio_path", picPath);
								  intent.putExtra("homework_id", item.id);
								  ((Activity) context).startActivityForResult(intent, StudentActivity.CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE);
							  }else{
								  Toast.makeText(context, "无法保存音频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
							  }
				}
			});
		}

		return convertView;
	}

	// 老师评分
	private int star;

	protected void star(final String homework_id) {
		// -1 marks "no star picked yet" so the OK button can refuse. This field is shared, so
		// opening a second dialog resets it.
		star = -1;
		final AlertDialog dlg_pl = new AlertDialog.Builder(context).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win = dlg_pl.getWindow();
		// Clearing this flag lets the dialog window take keyboard focus.
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_star);

		Button btn_ok = (Button) win.findViewById(R.id.btn_ok);
		final ImageButton btn_star1 = (ImageButton) win
				.findViewById(R.id.btn_star1);
		final ImageButton btn_star2 = (ImageButton) win
				.findViewById(R.id.btn_star2);
		final ImageButton btn_star3 = (ImageButton) win
				.findViewById(R.id.btn_star3);
		final ImageButton btn_star4 = (ImageButton) win
				.findViewById(R.id.btn_star4);
		final ImageButton btn_star5 = (ImageButton) win
				.findViewById(R.id.btn_star5);

		// 与用户交互

		btn_star1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each star button fills itself and every star to its left, empties the rest, and
				// records its number in star.
				btn_star1.setBackgroundResource(R.drawable.star_yes);
				btn_star2.setBackgroundResource(R.drawable.star_no);
				btn_star3.setBackgroundResource(R.drawable.star_no);
				btn_star4.setBackgroundResource(R.drawable.star_no);
				btn_star5.setBackgroundResource(R.drawable.star_no);
				star = 1;
			}
		});

		btn_star2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_star1.setBackgroundResource(R.drawable.star_yes);
				btn_star2.setBackgroundResource(R.drawable.star_yes);
				btn_star3.setBackgroundResource(R.drawable.star_no);
				btn_star4.setBackgroundResource(R.drawable.star_no);
				btn_star5.setBackgroundResource(R.drawable.star_no);
				star = 2;
			}
		});

		btn_star3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_star1.setBackgroundResource(R.drawable.star_yes);
				btn_star2.setBackgroundResource(R.drawable.star_yes);
				btn_star3.setBackgroundResource(R.drawable.star_yes);
				btn_star4.setBackgroundResource(R.drawable.star_no);
				btn_star5.setBackgroundResource(R.drawable.star_no);
				star = 3;
			}
		});

		btn_star4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_star1.setBackgroundResource(R.drawable.star_yes);
				btn_star2.setBackgroundResource(R.drawable.star_yes);
				btn_star3.setBackgroundResource(R.drawable.star_yes);
				btn_star4.setBackgroundResource(R.drawable.star_yes);
				btn_star5.setBackgroundResource(R.drawable.star_no);
				star = 4;
			}
		});

		btn_star5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_star1.setBackgroundResource(R.drawable.star_yes);
				btn_star2.setBackgroundResource(R.drawable.star_yes);
				btn_star3.setBackgroundResource(R.drawable.star_yes);
				btn_star4.setBackgroundResource(R.drawable.star_yes);
				btn_star5.setBackgroundResource(R.drawable.star_yes);
				star = 5;
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A dialog closed without a pick, or an OK with no pick, never reaches the server.
				if (star == -1) {
					Toast.makeText(context, "还没有打分", Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
									"teacher_gavestarto_homework",
									StringResult.class.getName());
							hi.setParam("teacher_id", myApp.tResult.id);
							hi.setParam("homework_id", homework_id);
							// star is read on the background thread when the request is built, so
							// the value sent is the last pick made before OK.
							hi.setParam("star_count", star);

							final JResult<StringResult> result = hi.invoke(false);

							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									if (result.code == 0) {
										Toast.makeText(context, "评分成功",
												Toast.LENGTH_SHORT).show();

										// Slider rows (type 0) are skipped. Only the first item
										// whose id matches gets the new value, and
										// notifyDataSetChanged then redraws its stars.
										for (HomeworkItem item : list) {
											if (item.type == 0)
												continue;
											if (item.id.compareTo(homework_id) == 0) {
												item.star = star;
												break;
											}
										}

										notifyDataSetChanged();
									} else {
										Toast.makeText(context, result.msg,
												Toast.LENGTH_SHORT).show();
									}
									// The dialog closes on success and on failure alike, after the
									// toast.
									dlg_pl.dismiss();// 关闭对话框
								}
							});

						}
					}.start();
				}
			}
		});
	}

	/**
	 * Sends a web-page message whose thumbnail is the app launcher icon. A flag of 0 targets a
	 * chat session; any other value targets the timeline. The transaction string is the current
	 * time in milliseconds.
	 */
	private void wechatShare(int flag, String homework_id) {
		WXWebpageObject webpage = new WXWebpageObject();

		webpage.webpageUrl = "http://music-share.example:1088/page/share_music.html?method=homework_get_detail&homework_id="
				+ homework_id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "天天音符";
		msg.description = "我家宝贝的练琴小段，朋友们快来点赞吧！";
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_launcher);
		msg.setThumbImage(thumb);
		Req req = new Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		myApp.wx_api.sendReq(req);

	}

	private void wechatShare(final int flag, final String homework_id,
			final String video_url) {
		// Runs on its own thread because it opens a network stream to fetch the video frame used
		// as the thumbnail.
		new Thread() {
			public void run() {
				WXWebpageObject webpage = new WXWebpageObject();

				webpage.webpageUrl = "http://music-share.example:1088/page/share_music.html?method=homework_get_detail&homework_id="
						+ homework_id;

				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "天天音符";
				msg.description = "我家宝贝的练琴小段，朋友们快来点赞吧！";
				Bitmap thumb = null;
				InputStream is = null;
				try {
					URL url = new URL(video_url
							+ "?vframe/jpg/offset/1/w/400/h/400");
					is = url.openStream();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// If opening the URL failed, is stays null. The message goes out without a
				// thumbnail whenever no bitmap could be decoded.
				thumb = BitmapFactory.decodeStream(is);

				if (thumb != null) {
					msg.setThumbImage(thumb);
				}

				Req req = new Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
				myApp.wx_api.sendReq(req);
			}
		}.start();

	}

	/**
	 * Builds the share popup for items that have a video. Both entries close the popup first, then
	 * share with the frame-thumbnail variant: rl0 to a chat and rl1 to the timeline.
	 */
	private void initPop(final String homework_id, final String video_url) {
		View view = LayoutInflater.from(context).inflate(R.layout.share_menu,
				null);

		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);

		// A background drawable together with outside-touchable lets a touch outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) view
				.findViewById(R.id.rl_cancel);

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

				wechatShare(0, homework_id, video_url);
			}
		});

		rl1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(1, homework_id, video_url);
			}
		});

	}

	/**
	 * Same popup as the overload above, but both entries share with the launcher-icon thumbnail,
	 * because no video URL is given.
	 */
	private void initPop(final String homework_id) {
		View view = LayoutInflater.from(context).inflate(R.layout.share_menu,
				null);

		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);

		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) view
				.findViewById(R.id.rl_cancel);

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

				wechatShare(0, homework_id);
			}
		});

		rl1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(1, homework_id);
			}
		});

	}

}
