/*
 * Binds a list of homework entries to a ListView with two row kinds: a type-0 image carousel and
 * type-1 homework rows. getView either inflates a row and builds a holder for its views, or takes
 * the holder from a recycled view's tag, and then fills the row for its type. A carousel row gets
 * a pager of tappable slides, dot indicators, and a self-reposting 4-second Handler loop that
 * advances the pager. A homework row sets its stars, images and action buttons from the entry's
 * h_type string and from which media and answer fields are filled in. Its buttons open other
 * activities, start uploads or recordings through the hosting StudentActivity, delete the entry
 * through a background request applied on the UI thread, or open a bottom popup that shares a web
 * page to WeChat.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.SliderItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HomeworkAdapterStudent extends BaseAdapter {
	private LayoutInflater listContainer; 		// 视图容器
	/**
	 * The caller's list is held by reference, not copied here; the delete handler removes entries
	 * from it and then refreshes, so the caller sees the same removals.
	 */
	private List<HomeworkItem> list;
	private Context context;
	private MyApp myApp;
	/**
	 * Item and holder of the most recently bound carousel row; the timer reads only these, so with
	 * more than one carousel row only the last bound one advances.
	 */
	private HomeworkItem sliderItem = null;
	private SliderViewCache sliderCache = null;
	/**
	 * Page the timer moves to on its next tick; it starts at 0 and wraps back to 0 when it reaches
	 * the slide count.
	 */
	private int index = 0;
	/**
	 * Set while this adapter's 4-second slide timer is posted. Each adapter runs its own timer,
	 * which reads this adapter's sliderItem and sliderCache.
	 */
	private boolean sliderStarted = false;
	// 调用PopupWindow
	private PopupWindow pop;

	public HomeworkAdapterStudent(Context context,
			List<HomeworkItem> _list) {
		this.listContainer = LayoutInflater.from(context);
		this.list = _list;
		this.context = context;
		// The context must be an Activity, since it is cast to one here and again for display
		// metrics, runOnUiThread and activity launches; several row buttons further need it to be
		// a StudentActivity.
		myApp = (MyApp) ((Activity) context).getApplication();
	}

	@Override
	public int getItemViewType(int position) {
		HomeworkItem item = list.get(position);
		return item.type;
	}

	@Override
	public int getViewTypeCount() {
		// Two kinds give ListView separate recycle pools, so a recycled view handed back to
		// getView always carries the holder for its own type and the tag casts succeed.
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
		// The position doubles as the id, so ids shift when the delete handler removes an entry.
		return position;
	}

	// 每4秒切换到下一张轮播图
	Runnable runnable_mp = new Runnable() {
		@Override
		public void run() {
			// The loop ends once the slider row has left the window (screen closed, or the list
			// given another adapter), so it no longer holds the activity; the next bind of the row
			// starts it again. Otherwise it reposts itself before doing anything, so the loop keeps
			// ticking every 4 seconds even while there is no slider item or pager yet.
			if (sliderCache != null && sliderCache.vp != null && !sliderCache.vp.isAttachedToWindow()) {
				sliderStarted = false;
				return;
			}
			handler_mp.postDelayed(runnable_mp, 4000);
			// Example with three slides: index goes 0, 1, 2, then back to 0. If the slide list
			// shrank since the last tick, say from 5 slides to 2 with index 4, the bound check
			// sends 5 back to 0 instead of past the end.
			if (sliderItem != null && sliderItem.slider_list.size() > 0) {
				index = index + 1;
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
	 * Created when the adapter is constructed, so it posts to that thread's Looper; the timer and
	 * its setCurrentItem calls run there.
	 */
	Handler handler_mp = new Handler();
	/**
	 * The flag keeps a single self-reposting chain alive: getView calls this on every carousel
	 * bind, and without the guard each call would add another chain, so the pager would advance
	 * more often than every 4 seconds.
	 */
	private void init_mp() {
		if (!sliderStarted) {
			handler_mp.postDelayed(runnable_mp, 4000);
			sliderStarted = true;
		}
	}

	/**
	 * Pager adapter, dot views, selected dot and slide views of the carousel live in adapter
	 * fields; the views and pager adapter are rebuilt on each bind, while the dot array is created
	 * only when a carousel row is first inflated.
	 */
	private ViewPagerAdapter vpAdapter;
	private ImageView[] dots_albums;// 图片的小点
	private int currentIndex_albums;// 记录当前选中位置
	private List<View> views;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ItemViewCache cache = null;
		final HomeworkItem item = list.get(position);
		int type = getItemViewType(position);

		if (convertView == null) {
			switch (type) {
			case 0:
				// A new carousel holder replaces the shared sliderCache, so the timer follows the
				// newest inflated carousel.
				sliderCache = new SliderViewCache();
				convertView = listContainer.inflate(R.layout.listview_item_slider, null);
				sliderCache.vp = ((ViewPager) convertView.findViewById(R.id.vp));

				ViewGroup.LayoutParams lp = sliderCache.vp.getLayoutParams();
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				int _width = dm.widthPixels;
				// The height keeps a 396:1024 ratio to the screen width; on a 1080-pixel-wide
				// screen it is 1080 × 396 / 1024 = 417 pixels after integer division.
				int _height = (_width * 396 / 1024);
				lp.width = _width;
				lp.height = _height;

				sliderCache.vp.setLayoutParams(lp);

				// 初始化小圆点
				LinearLayout ll_albums = (LinearLayout) convertView.findViewById(R.id.ll_albums);
				// One dot per slide of the item bound at inflation; a disabled dot marks the
				// selected page, and each dot's tag holds its index.
				dots_albums = new ImageView[item.slider_list.size()];
				for (int i = 0; i < item.slider_list.size(); i++) {
					ImageView iv = new ImageView(context);
					iv.setBackgroundResource(R.drawable.dot3);
					ll_albums.addView(iv);
					dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
					dots_albums[i].setEnabled(true);
					dots_albums[i].setTag(i);
				}
				currentIndex_albums = 0;
				// An empty slide list has no dot to mark.
				if (dots_albums.length > 0)
					dots_albums[currentIndex_albums].setEnabled(false);
				// A single slide hides the dot row; zero or several slides show it.
				if (item.slider_list.size() == 1) {
					ll_albums.setVisibility(View.GONE);
				}
				else {
					ll_albums.setVisibility(View.VISIBLE);
				}

				sliderCache.vp.setOnPageChangeListener(new OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {

					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageSelected(int position) {
						// A page past the dots (the slide list grew on a recycled row) has no dot.
						if (position >= 0 && position < dots_albums.length) {
							// Moving the selection mark: going from page 0 to page 2 re-enables
							// dot 0, disables dot 2 and records 2 as the current dot.
							if (currentIndex_albums != position) {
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
				cache = new ItemViewCache();
				convertView = listContainer.inflate(R.layout.homework_student, null);
				cache.iv_photo  = (QiniuImageView) convertView.findViewById(R.id.iv_photo);
				cache.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				cache.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

				cache.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				cache.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);

				
				cache.iv_homework = (QiniuImageView) convertView.findViewById(R.id.iv_homework);
				cache.iv_answer = (QiniuImageView) convertView.findViewById(R.id.iv_answer);
				cache.iv_bofang = (ImageView) convertView.findViewById(R.id.iv_bofang);
				cache.iv_upload = (ImageButton) convertView.findViewById(R.id.iv_upload);
				cache.iv_upload_lianer = (ImageButton) convertView.findViewById(R.id.iv_upload_lianer);
				cache.iv_shichang = (ImageButton) convertView.findViewById(R.id.iv_shichang);
				

				cache.btn_share = (ImageButton) convertView.findViewById(R.id.btn_share);
				cache.btn_msg = (ImageButton) convertView.findViewById(R.id.btn_msg);
				cache.btn_delete = (ImageButton) convertView.findViewById(R.id.btn_delete);
				
				cache.rl_homework = (RelativeLayout) convertView.findViewById(R.id.rl_homework);
				cache.rl_remark = (RelativeLayout) convertView.findViewById(R.id.rl_remark);
				cache.rl_answer = (RelativeLayout) convertView.findViewById(R.id.rl_answer);
				
				

				
				cache.btn_star1 = (ImageButton) convertView.findViewById(R.id.btn_star1);
				cache.btn_star2 = (ImageButton) convertView.findViewById(R.id.btn_star2);
				cache.btn_star3 = (ImageButton) convertView.findViewById(R.id.btn_star3);
				cache.btn_star4 = (ImageButton) convertView.findViewById(R.id.btn_star4);
				cache.btn_star5 = (ImageButton) convertView.findViewById(R.id.btn_star5);
				cache.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
				cache.tv_info = (TextView) convertView.findViewById(R.id.tv_info);

				convertView.setTag(cache);
				break;
			}
		}
		else {
			switch (type) {
			case 0:
				// A recycled carousel becomes the shared sliderCache again, so the timer drives
				// whichever carousel view was bound last.
				sliderCache = (SliderViewCache) convertView.getTag();
				break;
			case 1:
				cache = (ItemViewCache) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case 0:
			// An empty slide list leaves the pager as it was and does not start the timer.
			if (item.slider_list.size() > 0) {
				sliderItem = item;

				// Page views are rebuilt on every bind and handed to a new ViewPagerAdapter, so
				// the pager shows this item's current slides.
				views = new ArrayList<View>();
				views.clear();

				LayoutInflater li = LayoutInflater.from(context);
				for (final SliderItem si : item.slider_list) {
					RelativeLayout rl = (RelativeLayout) li.inflate(
							R.layout.vp_slider, null);
					rl.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The link is checked in order: null or empty shows one toast, a value
							// not starting with "http" (which https also passes) shows another,
							// and only then does the page open in ViewWebActivity.
							if (si.web_url == null || si.web_url.length() < 1) {
								Toast.makeText(context, "网址为空", Toast.LENGTH_SHORT).show();
							}
							else {
								if (si.web_url.startsWith("http") == false) {
									Toast.makeText(context, "网址不是以http开头", Toast.LENGTH_SHORT).show();
								}
								else {
									Intent i = new Intent(context, ViewWebActivity.class);
									i.putExtra("web_url", si.web_url);
									context.startActivity(i);
								}
							}
						}
					});
					QiniuImageView iv_photo = (QiniuImageView) rl.findViewById(R.id.iv_photo);
					iv_photo.setImageUrl(si.img_url);
					views.add(rl);
				}

				vpAdapter = new ViewPagerAdapter(views);
				sliderCache.vp.setAdapter(vpAdapter);
				
				// Called on every bind; sliderStarted keeps it from starting a second timer.
				init_mp();
			}

			break;
		case 1:
			// Holders are reused across positions, so the fields the branches below may change are
			// reset first: info text cleared, stars and upload buttons hidden.
			cache.tv_info.setText("");
			
			cache.btn_star1.setVisibility(View.GONE);
			cache.btn_star2.setVisibility(View.GONE);
			cache.btn_star3.setVisibility(View.GONE);
			cache.btn_star4.setVisibility(View.GONE);
			cache.btn_star5.setVisibility(View.GONE);
			// Shows the first star stars with the star_yes image; for example, star 3 shows stars
			// one to three, while any value outside 1 to 5 leaves all five hidden.
			if (item.star == 1) {
				cache.btn_star1.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star1.setVisibility(View.VISIBLE);
			}
			else if (item.star == 2) {
				cache.btn_star1.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star1.setVisibility(View.VISIBLE);
				cache.btn_star2.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star2.setVisibility(View.VISIBLE);
			}
			else if (item.star == 3) {
				cache.btn_star1.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star1.setVisibility(View.VISIBLE);
				cache.btn_star2.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star2.setVisibility(View.VISIBLE);
				cache.btn_star3.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star3.setVisibility(View.VISIBLE);
			}
			else if (item.star == 4) {
				cache.btn_star1.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star1.setVisibility(View.VISIBLE);
				cache.btn_star2.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star2.setVisibility(View.VISIBLE);
				cache.btn_star3.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star3.setVisibility(View.VISIBLE);
				cache.btn_star4.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star4.setVisibility(View.VISIBLE);
			}
			else if (item.star == 5) {
				cache.btn_star1.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star1.setVisibility(View.VISIBLE);
				cache.btn_star2.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star2.setVisibility(View.VISIBLE);
				cache.btn_star3.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star3.setVisibility(View.VISIBLE);
				cache.btn_star4.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star4.setVisibility(View.VISIBLE);
				cache.btn_star5.setBackgroundResource(R.drawable.star_yes);
				cache.btn_star5.setVisibility(View.VISIBLE);
			}
			
			cache.iv_upload.setVisibility(View.GONE);
			cache.iv_upload_lianer.setVisibility(View.GONE);
			cache.iv_shichang.setVisibility(View.GONE);

			
			// The avatar drawable cycles with position; for example, position 4 gives 4 % 3 = 1
			// and the m1 image.
			int k = position % 3;
			if (k == 0)
				cache.iv_photo.setImageResource(R.drawable.m2);
			if (k == 1)
				cache.iv_photo.setImageResource(R.drawable.m1);
			if (k == 2)
				cache.iv_photo.setImageResource(R.drawable.m0);
			
			
			// "练习记录" entries hide the homework block and are labelled with that string after the
			// date; every other h_type shows the block and is labelled "课程作业".
			if (item.h_type.compareTo("练习记录") == 0) {
				cache.tv_date.setText(item.create_date + " " + "练习记录" );
				cache.rl_homework.setVisibility(View.GONE);
			}
			else {
				cache.tv_date.setText(item.create_date + " " + "课程作业" );
				cache.rl_homework.setVisibility(View.VISIBLE);
			}
			
			// The placeholder is set first so a recycled row does not keep the previous entry's
			// picture; only an img_url longer than 10 characters loads, with a size query appended
			// to the URL.
			cache.iv_homework.setVisibility(View.VISIBLE);
			cache.iv_homework.setImageResource(R.drawable.zhinengerji2);
			if (item.img_url.length() > 10) {
				cache.iv_homework.setImageUrl(item.img_url + "?imageView2/2/w/400/h/400");
				
			}
			
			
			cache.tv_type.setText(item.h_type);

			
			// The remark block shows only for a non-empty remark, though its text is set in both
			// cases.
			if (item.remark.length() == 0) {
				cache.rl_remark.setVisibility(View.GONE);
			}
			else {
				cache.rl_remark.setVisibility(View.VISIBLE);
				
			}
			
			cache.tv_remark.setText(item.remark);
			
			
			
			// A video_url of 10 characters or fewer counts as no answer yet: playback and answer
			// image hide, and the type picks the action offered. "弹奏" shows the video upload
			// button, "试唱" or "视唱" the recording button; any other type shows neither, since both
			// were hidden above.
			if (item.video_url.length() <= 10) {
				cache.iv_bofang.setVisibility(View.GONE);
				cache.iv_answer.setVisibility(View.GONE);
				
				if (item.h_type.compareTo("弹奏") == 0) {
					cache.iv_upload.setVisibility(View.VISIBLE);
					cache.iv_shichang.setVisibility(View.GONE);
				}
				else if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
					cache.iv_upload.setVisibility(View.GONE);
					cache.iv_shichang.setVisibility(View.VISIBLE);
				}
				else if (item.h_type.compareTo("伴奏") == 0) {
					cache.iv_upload.setVisibility(View.GONE);
				}
			}
			else {
				// With a video present both upload buttons stay hidden; the sung types show a
				// fixed done image, while "弹奏" loads a frame of the video through a query suffix
				// on its URL.
				cache.iv_bofang.setVisibility(View.VISIBLE);
				cache.iv_answer.setVisibility(View.VISIBLE);
				
				cache.iv_upload.setVisibility(View.GONE);
				cache.iv_shichang.setVisibility(View.GONE);
				
				if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
					cache.iv_answer.setImageResource(R.drawable.homework_done);
				}
				else if (item.h_type.compareTo("弹奏") == 0) {
					cache.iv_answer.setImageUrl(item.video_url + "?vframe/jpg/offset/1/w/400/h/400");
				}
			}
			
			
			// Types beginning with "练耳." decide by their own answer fields: an answer_audio or
			// answer_img over 10 characters, or any answer_text, shows the play button instead of
			// the ear-training upload button. This runs after the video_url check and overrides
			// its iv_bofang setting.
			if (item.h_type.startsWith("练耳.")) {
				if (item.answer_audio.length() > 10 || item.answer_img.length() > 10 || item.answer_text.length() > 0) {
					cache.iv_upload_lianer.setVisibility(View.GONE);
					cache.tv_info.setText("");
					cache.iv_bofang.setVisibility(View.VISIBLE);
				}
				else {
					cache.iv_upload_lianer.setVisibility(View.VISIBLE);
					cache.tv_info.setText("");
					cache.iv_bofang.setVisibility(View.GONE);
				}
			}
			
			// The answer block shows by default and hides only for "听奏" and "伴奏"; "听奏" also sets a
			// different homework drawable, and "练习记录" loads a video frame as its answer image.
			cache.rl_answer.setVisibility(View.VISIBLE);
			
			if (item.h_type.compareTo("听奏") == 0) {
				cache.rl_answer.setVisibility(View.GONE);
				cache.iv_homework.setImageResource(R.drawable.zhinengerji);
			}
			else if (item.h_type.compareTo("伴奏") == 0) {
				cache.rl_answer.setVisibility(View.GONE);
			}
			else if (item.h_type.compareTo("练习记录") == 0) {
				cache.iv_answer.setImageUrl(item.video_url + "?vframe/jpg/offset/1/w/400/h/400");
			}
			
			// "伴奏" rows show no stars, whatever value star holds.
			if (item.h_type.compareTo("伴奏") == 0) {
				cache.btn_star1.setVisibility(View.GONE);
				cache.btn_star2.setVisibility(View.GONE);
				cache.btn_star3.setVisibility(View.GONE);
				cache.btn_star4.setVisibility(View.GONE);
				cache.btn_star5.setVisibility(View.GONE);
			}
			
			
			// Deletion asks for confirmation first; the request then runs on a new thread, and its
			// result is applied inside runOnUiThread because the adapter's list and
			// notifyDataSetChanged belong to the UI thread.
			cache.btn_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("确定要删除该作业吗？");

					builder.setTitle("提示");

					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int witch) {
									final Thread th = new Thread(){
										@Override
										public void run(){
											HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("student_delete_homework", StringResult.class.getName());
											hi.setParam("student_id", myApp.tResult.id);
											hi.setParam("homework_id", item.id);
											final JResult<StringResult> result = hi.invoke(false);
											((Activity) context).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// On code 0 a "练习记录" entry leaves the list, while
													// any other entry stays with its video and answer
													// fields emptied, so the refreshed row is bound as
													// unanswered. Any other code shows the server's
													// message.
													if (result.code == 0) {
														if (item.h_type.compareTo("练习记录") == 0) {
															list.remove(item);
														}
														item.video_url = "";
														item.answer_audio = "";
														item.answer_img = "";
														item.answer_text = "";
														
														notifyDataSetChanged();
													}
													else {
														Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
													}
												}
											});
										}
									};
									th.start();
									// The dialog closes right away; the result arrives later on
									// the UI thread.
									dialog.dismiss();
								}
							});

					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int witch) {
									dialog.dismiss();
								}
							});

					builder.create().show();
				}
			});
			
			
			cache.btn_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing needs either a "听奏" entry or a video_url of at least 10 characters;
					// practice records go through initPop and its story-based page, every other
					// type through initPop_song.
					if (item.h_type.compareTo("听奏") == 0 || item.video_url.length() >= 10) {
						if (item.h_type.compareTo("练习记录") == 0) {
							initPop(item.id, item.video_url);
						}
						else {
							initPop_song(item.id, item.video_url);
						}
						// pop now holds the window just built; it is shown along the bottom of the
						// window that contains v.
						if (pop.isShowing()) {
							pop.dismiss();
						} else {
							pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
						}
					}
					else {
						Toast.makeText(context, "暂无视频，无法分享。", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			cache.btn_msg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, BbsListWithheadStudentActivity.class);
					i.putExtra("homework_id", item.id);
					((Activity) context).startActivity(i);
				}
			});
			
			
			// The comment count is shown in parentheses; for example, a bbs_count of 3 shows
			// "(3)".
			cache.tv_count.setText("(" + item.bbs_count + ")");
			
			
			// "听奏" plays img_url as audio, "伴奏" opens the lesson by lesson_id, "练耳." types open
			// the audio player with media_url and img_url, and every other type opens the
			// multi-image viewer for the homework id.
			cache.iv_homework.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.h_type.compareTo("听奏") == 0) {
						Intent i = new Intent(context, PlayTingzouActivity.class);
						i.putExtra("str_audio_url", item.img_url);
						context.startActivity(i);
					}
					else if (item.h_type.compareTo("伴奏") == 0) {
						Intent i = new Intent(context, ViewLessonActivity.class);
						i.putExtra("lesson_id", item.lesson_id);
						context.startActivity(i);
					}
					else {
						if (item.h_type.startsWith("练耳.")) {
							Intent i = new Intent(context, PlayAudioActivity.class);
							i.putExtra("str_audio_url", item.media_url);
							i.putExtra("str_img_url", item.img_url);
							i.putExtra("homework_id", item.id);
							i.putExtra("title", item.h_type);
							((Activity)context).startActivity(i);
						}
						else {
							Intent i = new Intent(context, ViewMultiImageActivity.class);
							i.putExtra("homework_id", item.id);
							context.startActivity(i);
						}
					}
				}
			});
			
			
			// "练耳." types open the answer view only when an answer field is filled, matching the
			// visibility rule above. "试唱" and "视唱" play video_url as audio in the app's player.
			// "弹奏" and all remaining types hand video_url to any installed viewer as video/mp4
			// through ACTION_VIEW.
			cache.iv_bofang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.h_type.startsWith("练耳.")) {
						if (item.answer_audio.length() > 10 || item.answer_img.length() > 10 || item.answer_text.length() > 0) {
							Intent i = new Intent(context, ViewLianer2Activity.class);
							i.putExtra("homework_id", item.id);
							((Activity) context).startActivity(i);
						}
					}
					else {
						if (item.h_type.compareTo("弹奏") == 0) {
							Uri uri = Uri.parse(item.video_url);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri, "video/mp4");
							context.startActivity(intent);
						}
						else if (item.h_type.compareTo("试唱") == 0 || item.h_type.compareTo("视唱") == 0) {
							Intent i = new Intent(context, PlayAudioActivity.class);
							i.putExtra("str_audio_url", item.video_url);
							i.putExtra("str_img_url", item.img_url);
							i.putExtra("homework_id", item.id);
							i.putExtra("title", item.h_type);
							((Activity)context).startActivity(i);
						}
						else {
							Uri uri = Uri.parse(item.video_url);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(uri, "video/mp4");
							context.startActivity(intent);
						}
					}
				}
			});
			
			
			cache.iv_upload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The video directory on external storage is created if absent and passed to
					// SelectVideoActivity as its extra.
					String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/mp4/";
					File f = new File(dir);
					if (!f.exists()) {
						f.mkdirs();
					}
					
					((StudentActivity) context).homework_id = item.id;
					// The homework id was stored on the hosting StudentActivity just before this
					// launch, where it stays after this row is recycled; a host of any other class
					// makes the cast throw ClassCastException.
					Intent i = new Intent(context, SelectVideoActivity.class);
					i.putExtra("dir", dir);
					
					((Activity) context).startActivityForResult(i, StudentActivity.REQUEST_CODE_SELECT_VIDEO);
				}
			});
			
			cache.iv_upload_lianer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, SubmitLianerActivity.class);
					i.putExtra("homework_id", item.id);
					((Activity) context).startActivity(i);
				}
			});
			
			cache.iv_shichang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((StudentActivity) context).homework_id = item.id;
					// Recording needs mounted external storage; otherwise a toast is shown and
					// nothing starts. The audio path joins the app directory, a name from
					// GenFileName.gen() and a .3gp extension, and goes to RecordAudioActivity with
					// the item's image URL and id.
					String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File savedir = new File(picDir);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						String timeStamp = GenFileName.gen();
						String anAudioPath = picDir + timeStamp + ".3gp";
						Intent intent = new Intent(context, RecordAudioActivity.class);
						intent.putExtra("str_img_url", item.img_url);
						intent.putExtra("str_audio_path", anAudioPath);
						intent.putExtra("homework_id", item.id);
						((Activity) context).startActivityForResult(intent, StudentActivity.CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE);
					} else {
						Toast.makeText(context, "无法保存音频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
					}
				}
			});

			
			break;
		}

		return convertView;
	}

	/**
	 * Runs on the calling thread: builds a web page message whose link carries video_url and
	 * homework_id as query values, with a fixed title and description and the launcher icon as
	 * thumbnail, and sends it through the app's WeChat API object.
	 */
	private void wechatShare_song(final int flag, final String homework_id, final String video_url) {
		
		WXWebpageObject webpage = new WXWebpageObject();
    	webpage.webpageUrl = "http://share.example:1088/page/song_play.html?video_url=" + video_url + "&homework_id=" + homework_id;
    	WXMediaMessage msg = new WXMediaMessage(webpage);
    	msg.title = "钢琴作业评析，兴趣源自练习，随时指导进步快";
		msg.description = "钢琴作业评析，兴趣源自练习，随时指导进步快";
		
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		msg.setThumbImage(thumb);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// flag 0 sends to a chat session; any other value posts to the timeline.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		myApp.wx_api.sendReq(req);
	}
	
	/**
	 * All the work runs on a new thread because it makes two network reads: a random story id from
	 * the server, then a frame of the video as the thumbnail.
	 */
	private void wechatShare(final int flag, final String homework_id, final String video_url) {
		final Thread th = new Thread(){
    		@Override
    		public void run(){
    			HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("story_get_randomid", StringResult.class.getName());
    			final JResult<StringResult> result = hi.invoke(false);
    			// With no story id (the request failed or brought none) nothing is shared.
    			if (result.item == null) {
    				((Activity) context).runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
    					}
    				});
    				return;
    			}
    			
    			WXWebpageObject webpage = new WXWebpageObject();
            	// The link combines video_url with the fetched story id.
            	webpage.webpageUrl = "http://share.example:1088/page/practice.html?video_url=" + video_url + "&storyId=" + result.item.result;
            	WXMediaMessage msg = new WXMediaMessage(webpage);
            	msg.title = "练琴得豆豆，换奖品，还有精彩的音乐小故事！";
            	msg.description = "练琴得豆豆，换奖品，还有精彩的音乐小故事！";
            	
            	InputStream is = null;
    			try {
    				// If opening the frame URL fails, the exception is printed and is stays null;
    				// the message is still sent, carrying a thumbnail only when a bitmap was
    				// decoded.
    				URL url = new URL(video_url + "?vframe/jpg/offset/1/w/400/h/400");
    				is = url.openStream();
    			} catch (MalformedURLException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			
    			Bitmap thumb = BitmapFactory.decodeStream(is);
    			if (thumb != null) {
    				msg.setThumbImage(thumb);
    			}
    			
    			SendMessageToWX.Req req = new SendMessageToWX.Req();
    			req.transaction = String.valueOf(System.currentTimeMillis());
    			req.message = msg;
    			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
    			myApp.wx_api.sendReq(req);
    		}
    	};
		th.start();
	}
	
	/**
	 * Builds a fresh bottom share menu into pop. Its first option shares to a chat session and its
	 * second to the timeline, both through wechatShare_song after closing the menu; the cancel
	 * option only closes it.
	 */
	private void initPop_song(final String homework_id, final String video_url) {
		// 获取自定义布局文件share_menu.xml的视图
		View popupView = LayoutInflater.from(context).inflate(R.layout.share_menu, null);
		
		pop = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		
		// 必须在成员变量处声明PopupWindow对象
		// 设置让popupwindow和其他组件交互
		pop.setBackgroundDrawable(new BitmapDrawable());
		// With a background drawable set, outside touches and focus let the user close the popup
		// by tapping outside it or pressing back.
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// 设置popupwindow进入退出的动画>>>这里调用资源文件里做好的动画样式
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) popupView.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) popupView.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) popupView.findViewById(R.id.rl_cancel);

		rl_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		rl0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare_song(0, homework_id, video_url);
			}
		});
		rl1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare_song(1, homework_id, video_url);
			}
		});
	}
	
	/**
	 * Same menu as initPop_song, but both share options go through wechatShare, which fetches a
	 * story id before sending.
	 */
	private void initPop(final String homework_id, final String video_url) {
		// 获取自定义布局文件share_menu.xml的视图
		View popupView = LayoutInflater.from(context).inflate(R.layout.share_menu, null);
		
		pop = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		
		// 必须在成员变量处声明PopupWindow对象
		// 设置让popupwindow和其他组件交互
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// 设置popupwindow进入退出的动画>>>这里调用资源文件里做好的动画样式
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) popupView.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) popupView.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) popupView.findViewById(R.id.rl_cancel);

		rl_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		rl0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(0, homework_id, video_url);
			}
		});
		rl1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				wechatShare(1, homework_id, video_url);
			}
		});
	}

	// 滑动栏
	static class SliderViewCache {
		/**
		 * Holder for a carousel row; only the pager is kept, while the dot views are reached
		 * through the adapter's dots_albums field.
		 */
		ViewPager vp;
	}

	// 记录类
	static class ItemViewCache {
		/**
		 * Holder for a homework row, filled once at inflation so that rebinding needs no view
		 * lookups.
		 */
		QiniuImageView iv_photo;
		TextView tv_nickname, tv_date, tv_type, tv_remark;
		QiniuImageView iv_homework, iv_answer;
		ImageView iv_bofang;
		ImageButton iv_upload, iv_upload_lianer, iv_shichang;
		ImageButton btn_share, btn_msg, btn_delete;
		
		RelativeLayout rl_homework, rl_remark, rl_answer;
		ImageButton btn_star1, btn_star2, btn_star3, btn_star4, btn_star5;
		TextView tv_count;
		TextView tv_info;
		
	}
}
