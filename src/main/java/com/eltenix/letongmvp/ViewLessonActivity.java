/*
 * Shows one lesson, chosen by the "lesson_id" intent extra: it loads the lesson's images into a
 * paged viewer with position dots and, for audio lessons, plays the audio with a once-a-second
 * progress bar. getAlbums runs two network requests on a worker thread: first the lesson detail,
 * then the audio metadata. It hands each result to the UI thread. The play button stays disabled
 * until the audio duration has been parsed, because playback progress is counted against that
 * duration. The worker threads, the Timer and the MediaPlayer callbacks share the album list, the
 * audio URL, the player, bPlay and the cur and duration counters.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.net.QiniuHttpInvoke;
import com.eltenix.letongmvp.obj.ImgItem;
import com.eltenix.letongmvp.obj.LessonDetailItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewLessonActivity extends BaseActivity implements OnClickListener {

	private ImageButton btn_finish;
	private String lesson_id;
	/**
	 * True only from onPrepared until the user stops playback or it completes; onPlay uses it to
	 * choose start or stop, and onKeyDown uses it to block keys.
	 */
	private boolean bPlay = false;
	private MediaPlayer mPlayer = null;
	private ImageButton btn_play;
	private TextView tv_msg;
	private String str_audio_url;
	private ProgressBar pb;
	private int max = 90;
	/**
	 * Whole seconds of playback counted by MyTimerTask, reset to 0 on each prepare and compared
	 * against duration.
	 */
	private int cur = 0;
	private Timer timer = null;
	private MyTimerTask timerTask = null;
	/**
	 * Audio length in seconds from the avinfo response; the progress bar max is this value
	 * truncated, so 125.4 gives a max of 125.
	 */
	private double duration = 0.0;
	private QiniuImageView iv_img;
	private String str_img_url;
	private List<ImgItem> album_list = new ArrayList<ImgItem>();
	private List<View> views_albums = new ArrayList<View>();
	/**
	 * Page the pager opens on; onCreate sets it to 0.
	 */
	private int index;
	/**
	 * Index of the dot currently disabled, which is how the selected page is marked.
	 */
	private int currentIndex_albums;
	private ImageView[] dots_albums;
	private ViewPager vp_albums;
	private ViewPagerAdapter vpAdapter_albums;
	private CustomProgressDialogCanReturn cpd;
	private Boolean bShiChang;
	/**
	 * Carry the playback worker thread's outcome to its UI runnable; code is reset to 0 before
	 * each start.
	 */
	private int code = 0;
	private String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_lesson);

		this.str_audio_url = "";
		this.cpd = CustomProgressDialogCanReturn.createDialog(this);

		this.lesson_id = this.getIntent().getStringExtra("lesson_id");
		this.index = 0;

		// Defaults to false when the extra is missing; it only changes the title text.
		this.bShiChang = this.getIntent().getBooleanExtra("bShiChang", false);

		TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
		if (bShiChang) {
			tv_title.setText("视唱");
		}

		this.iv_img = (QiniuImageView) this.findViewById(R.id.iv_img);
		this.btn_finish = (ImageButton) this.findViewById(R.id.btn_finish);
		this.btn_play = (ImageButton) this.findViewById(R.id.btn_play);
		this.tv_msg = (TextView) this.findViewById(R.id.tv_msg);
		this.pb = (ProgressBar) this.findViewById(R.id.pb);

		// Created here so the timer null checks in onPlay and onDestroy see a live object; each
		// successful prepare replaces it with a new daemon Timer.
		this.timer = new Timer();

		this.iv_img.setOnClickListener(this);
		this.btn_finish.setOnClickListener(this);
		this.btn_play.setOnClickListener(this);

		// Enabled only after the avinfo duration is parsed, so pb max and duration are set before
		// any playback.
		this.btn_play.setEnabled(false);

		// The worker thread of getAlbums sets iv_img, so it starts once the views are found.
		this.getAlbums();
	}

	private void getAlbums() {
		this.album_list.clear();
		this.cpd.show();

		new Thread() {

			@Override
			public void run() {
				final HttpInvoke<LessonDetailItem> hi = new HttpInvoke<LessonDetailItem>(
						"get_lesson_detail", LessonDetailItem.class.getName());
				hi.setParam("lesson_id", ViewLessonActivity.this.lesson_id);
				final JResult<LessonDetailItem> result = hi.invoke(false);
				// Only a zero code fills the list; any other code leaves it empty, and the UI
				// runnable toasts result.msg.
				if (result.code == 0) {
					for (int i = 0; i < result.item.img_url_list.size(); i++) {
						ImgItem ii = new ImgItem();
						ii.img_index = i;
						ii.img_url = result.item.img_url_list.get(i);

						ViewLessonActivity.this.album_list.add(ii);
					}

					if (ViewLessonActivity.this.album_list.size() > 0) {
						ViewLessonActivity.this.str_img_url = ViewLessonActivity.this.album_list
								.get(0).img_url;
						ViewLessonActivity.this.iv_img
								.setImageUrl(ViewLessonActivity.this.str_img_url);
					}

					// Only this media type sets str_audio_url; otherwise it stays the empty string
					// set in onCreate, and the bottom bar is hidden below.
					if (result.item.media_type.compareTo("音频") == 0) {
						ViewLessonActivity.this.str_audio_url = result.item.media_url;
					}

				}

				// All adds to album_list happen above, before this post, so the UI runnable sees
				// the full list.
				ViewLessonActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.code != 0) {
							Toast.makeText(ViewLessonActivity.this, result.msg,
									Toast.LENGTH_SHORT).show();
						} else {
							if (ViewLessonActivity.this.album_list.size() > 0) {
								ViewLessonActivity.this.initViewPages();
							}
						}
						ViewLessonActivity.this.cpd.dismiss();
					}
				});

				// Appends the "?avinfo" query to the audio URL and reads the JSON metadata
				// returned for the file.
				if (ViewLessonActivity.this.str_audio_url.length() > 0) {
					QiniuHttpInvoke qhi = new QiniuHttpInvoke(
							ViewLessonActivity.this.str_audio_url + "?avinfo");
					final String result_q = qhi.invoke();

					ViewLessonActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// Newlines are stripped before parsing; the "format" value is read
								// as a string and then parsed again as an object to reach
								// "duration".
								JSONObject jo = new JSONObject(result_q.replace("\n", ""));
								String sf = jo.getString("format");
								JSONObject jf = new JSONObject(sf);
								if (jf != null) {
									ViewLessonActivity.this.duration = jf
											.getDouble("duration");
									ViewLessonActivity.this.pb
											.setMax((int) ViewLessonActivity.this.duration);

									ViewLessonActivity.this.btn_play
											.setEnabled(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(ViewLessonActivity.this,
										"获取音频信息失败:" + e.getLocalizedMessage(),
										Toast.LENGTH_SHORT).show();
							}
							ViewLessonActivity.this.cpd.dismiss();
						}
					});
				} else {
					ViewLessonActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ViewLessonActivity.this.findViewById(R.id.rl_bottom)
									.setVisibility(View.GONE);
							ViewLessonActivity.this.cpd.dismiss();
						}
					});
				}
			}

		}.start();
	}

	/**
	 * Builds one page per album entry, scaled to fit the pager; the query suffix asks the image
	 * service to fit the image inside 1000 by 1000 pixels.
	 */
	protected void initViewPages() {
		int count = this.album_list.size();
		this.views_albums.clear();

		for (int i = 0; i < count; i++) {
			QiniuImageView riv = new QiniuImageView(this);
			riv.setScaleType(ScaleType.FIT_CENTER);
			riv.setImageUrl(this.album_list.get(i).img_url
					+ "?imageView2/2/w/1000/h/1000");
			// Tapping any page closes the activity, unlike iv_img, which opens the external
			// viewer.
			riv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewLessonActivity.this.finish();
				}
			});

			views_albums.add(riv);
		}

		this.vp_albums = (ViewPager) findViewById(R.id.viewpager_albums);
		this.vpAdapter_albums = new ViewPagerAdapter(views_albums);
		this.vp_albums.setAdapter(vpAdapter_albums);
		// Only page selection matters here: it moves the dot highlight through setCurDot.
		this.vp_albums.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				setCurDot(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		if (count > 0) {
			InitDots();
		}

		this.vp_albums.setCurrentItem(this.index);
	}

	/**
	 * Ignores out-of-range positions and the page already marked; otherwise it swaps the marked
	 * dot. From page 0 to 2, dots[2] is disabled, dots[0] is enabled again, and the current index
	 * becomes 2.
	 */
	protected void setCurDot(int position) {
		if (position < 0 || position >= album_list.size() + 1
				|| currentIndex_albums == position) {
			return;
		}
		dots_albums[position].setEnabled(false);
		dots_albums[currentIndex_albums].setEnabled(true);

		currentIndex_albums = position;
	}

	private void InitDots() {
		LinearLayout ll_albums = (LinearLayout) this
				.findViewById(R.id.ll_albums);

		// One dot per album entry, so dot indexes line up with pager positions.
		dots_albums = new ImageView[album_list.size()];

		for (int i = 0; i < album_list.size(); i++) {
			ImageView dot = new ImageView(this);
			dot.setBackgroundResource(R.drawable.dot2);
			ll_albums.addView(dot);
			// Reading the dot back with getChildAt(i) gives the dot just added only if ll_albums
			// had no children beforehand.
			dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
			dots_albums[i].setEnabled(true);
			dots_albums[i].setTag(i);
		}

		currentIndex_albums = 0;
		// The first dot starts as the marked one, which matches the pager opening on page 0.
		dots_albums[currentIndex_albums].setEnabled(false);

		// A single image needs no position indicator, so the dot strip is hidden.
		if (album_list.size() == 1) {
			ll_albums.setVisibility(View.GONE);
		} else {
			ll_albums.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; pager pages use their own listener and do not come here.
		switch (v.getId()) {
		case R.id.btn_finish:
			this.finish();
			break;
		case R.id.iv_img:
			this.onImg();
			break;
		case R.id.btn_play:
			this.onPlay();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles playback. The stop branch stops and releases the player and cancels the tick task.
	 * The start branch makes a new player, sets its listeners and prepares it on a worker thread.
	 */
	private void onPlay() {
		if (this.bPlay) {
			this.tv_msg.setText("");
			this.bPlay = false;
			this.mPlayer.stop();
			this.mPlayer.release();
			this.mPlayer = null;

			this.btn_play.setBackgroundResource(R.drawable.button_play);

			if (this.timer != null && this.timerTask != null)
				this.timerTask.cancel();
		} else {
			cpd.show();

			this.mPlayer = new MediaPlayer();
			this.mPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					ViewLessonActivity.this.cpd.dismiss();
					ViewLessonActivity.this.tv_msg.setText("正在回放");
					ViewLessonActivity.this.cur = 0;
					ViewLessonActivity.this.bPlay = true;

					ViewLessonActivity.this.btn_play
							.setBackgroundResource(R.drawable.button_stop);
					ViewLessonActivity.this.pb.setProgress(0);

					// A new daemon Timer is made for each playback because MyTimerTask may have
					// cancelled the old one, and a cancelled java.util.Timer cannot schedule
					// again.
					if (ViewLessonActivity.this.timer != null && timerTask != null)
						ViewLessonActivity.this.timerTask.cancel();

					ViewLessonActivity.this.timerTask = new MyTimerTask();
					ViewLessonActivity.this.timer = new Timer(true);
					// The first tick comes after one second and then one every second; each tick
					// adds one to the progress bar.
					ViewLessonActivity.this.timer.schedule(
							ViewLessonActivity.this.timerTask, 1000, 1000);
				}
			});
			this.mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					ViewLessonActivity.this.tv_msg.setText("已停止回放");
					ViewLessonActivity.this.btn_play
							.setBackgroundResource(R.drawable.button_play);
					ViewLessonActivity.this.bPlay = false;
					ViewLessonActivity.this.mPlayer.stop();
					ViewLessonActivity.this.mPlayer.release();
					// Nulling the player makes the next onPlay build a fresh MediaPlayer instead
					// of reusing a released one.
					ViewLessonActivity.this.mPlayer = null;

					if (ViewLessonActivity.this.timer != null
							&& timerTask != null)
						ViewLessonActivity.this.timerTask.cancel();
				}
			});

			this.code = 0;
			new Thread() {
				public void run() {
					try {
						ViewLessonActivity.this.mPlayer
								.setDataSource(ViewLessonActivity.this.str_audio_url);
						// prepare blocks until the source is ready, which is why this runs off the
						// UI thread.
						ViewLessonActivity.this.mPlayer.prepare();
						ViewLessonActivity.this.mPlayer.start();
					} catch (IOException e) {
						// Only IOException is caught here; the failure is reported through code
						// and msg on the UI thread.
						code = -1;
						msg = "播放失败:" + e.getLocalizedMessage();
					}

					ViewLessonActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// On failure, the dialog is dismissed, the error is shown and the
							// player is released, so a later tap starts over.
							if (code != 0) {
								ViewLessonActivity.this.cpd.dismiss();
								Toast.makeText(ViewLessonActivity.this, msg,
										Toast.LENGTH_SHORT).show();
								ViewLessonActivity.this.mPlayer.release();
								ViewLessonActivity.this.mPlayer = null;
							}
						}
					});
				}
			}.start();
		}
	}

	private void onImg() {
		// str_img_url stays null until getAlbums finds at least one image, so tapping before then
		// does nothing.
		if (this.str_img_url == null)
			return;
		Uri uri = Uri.parse(this.str_img_url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Hands the first image's URL to an external viewer with the type fixed as JPEG.
		intent.setDataAndType(uri, "image/jpeg");
		this.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While playing, every key, back included, is swallowed with a toast, so the user must
		// stop playback before leaving.
		if (this.bPlay != false) {
			Toast.makeText(this, "正在回放，请先结束回放。", Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a player still held at destruction, and cancels the timer so no more ticks are
		// posted to a finished activity.
		if (this.mPlayer != null)
			this.mPlayer.release();
		if (this.timer != null)
			this.timer.cancel();
	}

	/**
	 * Runs on the Timer thread and posts each tick to the UI thread. With a duration of 3.0: ticks
	 * one and two set cur to 1 and 2 and add progress. Tick three reaches 3, cancels the timer and
	 * resets cur to 0; because 0 is at most 3.0 it still adds progress, ending at 3.
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			ViewLessonActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewLessonActivity.this.cur++;

					if (ViewLessonActivity.this.cur >= ViewLessonActivity.this.duration) {
						ViewLessonActivity.this.timer.cancel();
						ViewLessonActivity.this.cur = 0;
						ViewLessonActivity.this.tv_msg.setText("");
					}

					if (ViewLessonActivity.this.cur <= duration) {
						ViewLessonActivity.this.pb.incrementProgressBy(1);
					}
				}
			});
		}
	}
}
