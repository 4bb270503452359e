/*
 * Lets the user record a spoken answer for a homework while viewing its images, play it back, and
 * return the audio path to the caller. `onCreate` reads the homework id, image URL and output path
 * from the intent and starts `getAlbums`, which fetches the image list on a worker thread and
 * builds the pager and dots on the UI thread. Recording starts and stops either by tapping
 * `btn_record` (`onRecord`) or by holding `btn_record2`. Both paths share `mRecorder`, `timer` and
 * the flags `bRecord`/`bPlay`, which keep recording and playback exclusive and block leaving while
 * either runs. A one-second `MyTimerTask` advances the progress bar and ends recording after `max`
 * ticks.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.ImgItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudioActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btn_ok;
	private ImageButton btn_finish;
	private ImageButton btn_record;
	private ImageButton btn_play;
	private QiniuImageView iv_img;
	private String str_audio_path;
	private String str_img_url;
	private TextView tv_count;

	/**
	 * True only while `mRecorder` is started; checked by play, finish, ok and the back key.
	 */
	private boolean bRecord = false;

	private boolean bPlay = false;
	private MediaPlayer mPlayer = null;
	private ImageButton btn_record2;
	private TextView tv_msg;
	private ProgressBar pb;
	private MediaRecorder mRecorder = null;
	/**
	 * `cur` counts timer ticks of the current recording; reaching `max` (90 ticks at one per
	 * second, about 90 seconds) stops it automatically.
	 */
	private int max = 90;
	private int cur = 0;
	private Timer timer = null;
	private MyTimerTask timerTask = null;
	private CustomProgressDialog cpd;
	/**
	 * Set once any `prepare` has succeeded and never cleared; `btn_ok` refuses to return a result
	 * until then.
	 */
	private boolean bRecorded = false;
	private List<ImgItem> album_list = new ArrayList<ImgItem>();
	private List<View> views_albums = new ArrayList<View>();
	/**
	 * `index` is the page shown first; `currentIndex_albums` is the page whose dot is currently
	 * disabled to mark it selected.
	 */
	private int index, currentIndex_albums;
	private ViewPager vp_albums;
	private ViewPagerAdapter vpAdapter_albums;
	private ImageView[] dots_albums;
	private String homework_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_audio);
		// The dialog, `tv_count` and `homework_id` must exist before `getAlbums`, because its
		// thread and UI callback use all three.
		cpd = CustomProgressDialog.createDialog(this);
		tv_count = (TextView) findViewById(R.id.tv_count);
		homework_id = getIntent().getStringExtra("homework_id");
		index = 0;
		getAlbums();
		str_img_url = getIntent().getStringExtra("str_img_url");
		str_audio_path = getIntent().getStringExtra("str_audio_path");

		iv_img = (QiniuImageView) findViewById(R.id.iv_img);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_record = (ImageButton) findViewById(R.id.btn_record);
		btn_record2 = (ImageButton) findViewById(R.id.btn_record2);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
		tv_msg = (TextView) findViewById(R.id.tv_msg1);
		pb = (ProgressBar) findViewById(R.id.pb);
		timer = new Timer();

		iv_img.setImageUrl(str_img_url);
		iv_img.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		btn_record.setOnClickListener(this);
		btn_play.setOnClickListener(this);

		// Press-and-hold recording: ACTION_DOWN starts and ACTION_UP stops; returning false leaves
		// the touch unconsumed.
		btn_record2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = MotionEventCompat.getActionMasked(event);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (bPlay) {
						Toast.makeText(RecordAudioActivity.this,
								"正在回放，请结束回放后录音。", Toast.LENGTH_SHORT).show();
						return false;
					}
					if (bRecord) {
						Toast.makeText(RecordAudioActivity.this,
								"正在录音，请先结束录音。", Toast.LENGTH_SHORT).show();
						return false;
					}
					tv_msg.setText("正在录音");
					bRecord = true;
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder.setOutputFile(str_audio_path);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					try {
						// On a failed prepare the recorder is released and the flag and label
						// restored, so a new press can try again.
						mRecorder.prepare();
					} catch (IOException e) {
						Toast.makeText(RecordAudioActivity.this,
								"mRecorder.prepare() 失败", Toast.LENGTH_SHORT)
								.show();
						mRecorder.release();
						mRecorder = null;
						bRecord = false;
						tv_msg.setText("按住视唱");
						return false;
					}

					bRecorded = true;
					mRecorder.start();
					pb.setProgress(0);
					// A cancelled Timer cannot schedule new tasks, so after ACTION_UP or
					// `onRecord` cancels `timer`, a fresh daemon Timer is created for every
					// recording.
					if (timer != null && timerTask != null) {
						timerTask.cancel();
					}
					timerTask = new MyTimerTask();
					timer = new Timer(true);
					// First tick after one second, then every second; each tick adds 1 to the
					// progress bar.
					timer.schedule(timerTask, 1000, 1000);
					break;
				case MotionEvent.ACTION_UP:
					// Cancels the timer even when no recording is running, and resets `cur` so the
					// next recording counts from zero.
					timer.cancel();
					cur = 0;
					if (bRecord) {
						tv_msg.setText("按住视唱");
						bRecord = false;
						try {
							mRecorder.stop();
							mRecorder.reset();
							mRecorder.release();
							mRecorder = null;
						} catch (Exception ex) {
							Toast.makeText(RecordAudioActivity.this,
									"停止录音失败:" + ex.getLocalizedMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Runs `invoke` off the UI thread and hands the result to the UI thread with `runOnUiThread`;
	 * items are added before that hand-off. On success the counter shows "1/N", and with zero
	 * items it shows "1/0" and builds no pager. The dialog is dismissed in both cases.
	 */
	private void getAlbums() {
		album_list.clear();
		cpd.show();
		new Thread() {
			public void run() {
				HttpInvoke<ImgItem> hi = new HttpInvoke<ImgItem>(
						"homework_get_imgs", ImgItem.class.getName());
				hi.setParam("homework_id", homework_id);
				final JResult<ImgItem> result = hi.invoke(true);
				if (result.code == 0) {
					album_list.addAll(result.items);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.code != 0) {
							Toast.makeText(RecordAudioActivity.this, result.msg,
									Toast.LENGTH_SHORT).show();
						} else {
							tv_count.setText("1/" + album_list.size());
							if (album_list.size() > 0) {
								initViewPages();
							}
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
	}

	/**
	 * Builds one image view per item, each URL extended with a query asking for a version bounded
	 * by width 1000 and height 1000, wraps them in `ViewPagerAdapter` and keeps the dots in step
	 * with the page.
	 */
	protected void initViewPages() {
		int count = album_list.size();
		views_albums.clear();
		for (int i = 0; i < count; i++) {
			final QiniuImageView riv = new QiniuImageView(this);
			riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			riv.setImageUrl(album_list.get(i).img_url
					+ "?imageView2/2/w/1000/h/1000");
			riv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			views_albums.add(riv);
		}

		vp_albums = (ViewPager) findViewById(R.id.viewpager_albums);
		vpAdapter_albums = new ViewPagerAdapter(views_albums);
		vp_albums.setAdapter(vpAdapter_albums);
		vp_albums.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				setCurDot(position);
			}
		});

		if (count > 0) {
			InitDots();
		}
		vp_albums.setCurrentItem(index);
	}

	/**
	 * Swaps the selected state between dots and updates the counter; for example, moving from page
	 * 0 to 2 disables dot 2, re-enables dot 0 and shows "3/N". Selecting the page already marked
	 * returns early.
	 */
	protected void setCurDot(int position) {
		if (position < 0 || position > album_list.size()
				|| currentIndex_albums == position) {
			return;
		}
		dots_albums[position].setEnabled(false);
		dots_albums[currentIndex_albums].setEnabled(true);
		currentIndex_albums = position;
		int c = currentIndex_albums + 1;
		tv_count.setText(c + "/" + album_list.size());
	}

	/**
	 * `getChildAt(i)` assumes `ll_albums` had no children before this loop; otherwise the array
	 * would hold the wrong views. A single image hides the dot row.
	 */
	private void InitDots() {
		LinearLayout ll_albums = (LinearLayout) findViewById(R.id.ll_albums);
		dots_albums = new ImageView[album_list.size()];
		// 循环取得小点图片
		for (int i = 0; i < album_list.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(R.drawable.dot2);
			ll_albums.addView(iv);
			dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
			dots_albums[i].setEnabled(true);
			dots_albums[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
		}
		currentIndex_albums = 0;

		dots_albums[currentIndex_albums].setEnabled(false);// 设置为默认选择的效果
		if (album_list.size() == 1) {
			ll_albums.setVisibility(View.GONE);
		} else {
			ll_albums.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finish and ok are refused while playing or recording so the recorder or player is never left
	 * running.
	 */
	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.btn_finish:
			if (bPlay) {
				Toast.makeText(RecordAudioActivity.this, "正在回放，请先结束回放。",
						Toast.LENGTH_SHORT).show();
			} else if (bRecord) {
				Toast.makeText(RecordAudioActivity.this, "正在录音，请先结束录音。",
						Toast.LENGTH_SHORT).show();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case R.id.btn_ok:// 回放中；录音中不能点击
			// Without a recording attempt there is no file to return.
			if (bRecorded == false) {
				Toast.makeText(RecordAudioActivity.this, "还没有录音。",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (bPlay) {
				Toast.makeText(RecordAudioActivity.this, "正在回放，请先结束回放。",
						Toast.LENGTH_SHORT).show();
			} else if (bRecord) {
				Toast.makeText(RecordAudioActivity.this, "正在录音，请先结束录音。",
						Toast.LENGTH_SHORT).show();
			} else {
				// The caller receives the same path it passed in, now holding the recorded audio.
				i = new Intent();
				i.putExtra("str_audio_path", str_audio_path);
				setResult(RESULT_OK, i);
				finish();
			}
			break;
		case R.id.btn_record:
			onRecord();
			break;
		case R.id.btn_play:
			onPlay();
			break;
		case R.id.iv_img:
			onImg();
			break;
		}

	}

	/**
	 * Tap-to-toggle recording with the same setup as the hold-to-record path, plus a button icon
	 * swap. Because both paths share `mRecorder` and `bRecord`, a recording started one way is
	 * refused by the other.
	 */
	private void onRecord() {
		if (bPlay) {
			Toast.makeText(RecordAudioActivity.this, "正在回放，请结束回放后录音。",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (bRecord) {
			// Stopping cancels the timer first so no further tick touches the released recorder.
			timer.cancel();
			cur = 0;
			tv_msg.setText("点击视唱");
			btn_record.setBackgroundResource(R.drawable.button_mk);
			bRecord = false;
			try {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			} catch (Exception ex) {
				Toast.makeText(RecordAudioActivity.this,
						"停止录音失败:" + ex.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			tv_msg.setText("正在录音");
			btn_record.setBackgroundResource(R.drawable.mk_stop);
			bRecord = true;
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(str_audio_path);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				Toast.makeText(RecordAudioActivity.this,
						"mRecorder.prepare() 失败", Toast.LENGTH_SHORT).show();
				mRecorder.release();
				mRecorder = null;
				bRecord = false;
				tv_msg.setText("点击视唱");
				btn_record.setBackgroundResource(R.drawable.button_mk);
				return;
			}

			bRecorded = true;
			mRecorder.start();
			pb.setProgress(0);
			if (timer != null && timerTask != null) {
				timerTask.cancel();
			}
			timerTask = new MyTimerTask();
			timer = new Timer(true);
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	/**
	 * Toggles playback of the recorded file; refused while recording. A second press stops and
	 * releases the player.
	 */
	private void onPlay() {
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后试听。", Toast.LENGTH_SHORT).show();
		} else if (bPlay) {
			tv_msg.setText("按住视唱");
			bPlay = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			btn_play.setBackgroundResource(R.drawable.button_play);
		} else {
			tv_msg.setText("正在回放");
			bPlay = true;
			btn_play.setBackgroundResource(R.drawable.button_stop);
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(str_audio_path);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				bPlay = false;
				Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
				tv_msg.setText("按住视唱");
				btn_play.setBackgroundResource(R.drawable.button_play);
			}
			// When playback ends by itself, state and icon are reset and the player released, so
			// the next press starts a new player.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					tv_msg.setText("已停止回放");
					btn_play.setBackgroundResource(R.drawable.button_play);
					bPlay = false;
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				}
			});
		}
	}

	/**
	 * Opens the homework image in another app through ACTION_VIEW as JPEG; `startActivity` throws
	 * ActivityNotFoundException if no app handles it.
	 */
	private void onImg() {
		Uri uri = Uri.parse(str_img_url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/jpeg");
		startActivity(intent);
	}

	/**
	 * Runs on the Timer thread but posts its work with `runOnUiThread`, so `cur`, the recorder and
	 * the views change only on the UI thread. On tick 90, `cur` reaches `max`: recording stops,
	 * `cur` returns to 0, and the progress bar still gets its final increment.
	 */
	private class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cur++;
					if (cur >= max) {
						timer.cancel();
						cur = 0;
						tv_msg.setText("点击视唱");
						bRecord = false;
						mRecorder.stop();
						mRecorder.release();
						mRecorder = null;

					}
					if (cur <= max)
						pb.incrementProgressBy(1);
				}
			});
		}

	}

	/**
	 * Swallows every key, including back, while playing or recording; otherwise the default
	 * handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (bPlay) {
			Toast.makeText(RecordAudioActivity.this, "正在回放，请先结束回放。",
					Toast.LENGTH_SHORT).show();
		} else if (bRecord) {
			Toast.makeText(RecordAudioActivity.this, "正在录音，请先结束录音。",
					Toast.LENGTH_SHORT).show();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
