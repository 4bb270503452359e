/*
 * Lets the user record an answer, replay it, play a remote reference recording, and upload the
 * recording. onCreate reads the intent extras (local audio path, reference URL, homework type,
 * remark). It then asks for the reference's avinfo on a worker thread and enables reference
 * playback once a duration is parsed. Recording and replay toggle through boolean flags that block
 * each other, and daemon timers post one-second ticks to the UI thread to advance the progress
 * bars. OK uploads the local file with a server-issued token and hands the resulting URL back to
 * the caller through setResult.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.net.QiniuHttpInvoke;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LydtActivity extends BaseActivity implements OnClickListener {

	private EditText et_remark;
	private RelativeLayout rl_control;
	private ProgressBar pb, pb2;

	private RadioButton rb_mc, rb_mz, rb_md, rb_ot;
	private ImageButton btn_finish, btn_record, btn_play, btn_play2;
	private Button btn_ok;
	private TextView tv_msg;
	/**
	 * bRecord and bPlay exclude each other: onRecord refuses while bPlay is true and onPlay
	 * refuses while bRecord is true; onOK and onKeyDown refuse while either is true.
	 */
	private boolean bRecord = false;
	private boolean bPlay = false; // 是否正在播放

	private MediaPlayer mPlayer = null;
	private MediaRecorder mRecorder = null;

	/**
	 * Counted in ticks of MyTimerTask, one per second, so a recording stops by itself after 90
	 * ticks.
	 */
	private int max = 90; // 最大录音90秒
	private int cur = 0; // 当前录音秒数
	private Timer timer = null; // 计时器
	private MyTimerTask timerTask = null;

	/**
	 * The second player and its timer serve the reference audio at media_url; the bPlay/bRecord
	 * checks do not cover them.
	 */
	private MediaPlayer mPlayer2 = null;
	private int max2 = 90;
	private int cur2 = 0; // 当前播放秒数
	private Timer timer2 = null; // 计时器
	private boolean bPlay2 = false;
	private MyTimerTask2 timerTask2 = null;

	private boolean bRecorded = false;
	private CustomProgressDialog cpd;
	private String str_audio_path, audio_url, h_type, media_url;
	/**
	 * Seconds taken from the avinfo "format.duration" field; it stays 0 if that query fails, and
	 * btn_play2 then stays disabled.
	 */
	private double duration2 = 0;
	private MyApp myApp;
	/**
	 * code and msg pass the outcome of onPlay2's worker thread to the Runnable it posts to the UI
	 * thread.
	 */
	private int code = 0;
	private String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lydt);
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		str_audio_path = getIntent().getStringExtra("str_audio_path");
		media_url = getIntent().getStringExtra("media_url");
		h_type = getIntent().getStringExtra("h_type");

		et_remark = (EditText) findViewById(R.id.et_remark);
		et_remark.setText("作业要求：" + getIntent().getStringExtra("remark"));

		rl_control = (RelativeLayout) findViewById(R.id.rl_control);

		// A media_url shorter than 10 characters hides the reference controls, though the avinfo
		// query below still runs.
		if (media_url.length() < 10) {
			rl_control.setVisibility(View.GONE);
		}

		rb_mc = (RadioButton) findViewById(R.id.rb_mc);
		rb_mz = (RadioButton) findViewById(R.id.rb_mz);
		rb_md = (RadioButton) findViewById(R.id.rb_md);
		rb_ot = (RadioButton) findViewById(R.id.rb_ot);
		// Each radio button is checked when h_type contains its label as a substring.
		rb_mc.setChecked(h_type.contains("模唱"));
		rb_mz.setChecked(h_type.contains("模奏"));
		rb_md.setChecked(h_type.contains("模打"));
		rb_ot.setChecked(h_type.contains("其他"));
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_record = (ImageButton) findViewById(R.id.btn_record);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
		btn_play2 = (ImageButton) findViewById(R.id.btn_play2);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		pb = (ProgressBar) findViewById(R.id.pb);
		pb2 = (ProgressBar) findViewById(R.id.pb2);
		// Created up front so that onDestroy's timer.cancel() has an object even if no recording
		// was started.
		timer = new Timer();

		btn_ok.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		btn_record.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		btn_play2.setOnClickListener(this);
		btn_play2.setEnabled(false);
		cpd.show();
		// 查询示范音频的时长
		new Thread() {
			@Override
			public void run() {
				// Appending "?avinfo" to the media URL asks the Qiniu storage service for JSON
				// metadata whose "format" object carries "duration".
				QiniuHttpInvoke qhi = new QiniuHttpInvoke(media_url + "?avinfo");
				final String result = qhi.invoke();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Newlines are stripped before parsing; "format" is read as a string
							// and parsed again as its own object.
							JSONObject jo = new JSONObject(result.replace("\n", ""));
							String sf = jo.getString("format");
							JSONObject jf = new JSONObject(sf);
							if (jf != null) {
								duration2 = jf.getDouble("duration");
								// The cast truncates, e.g. 37.8 s gives a max of 37, one step per
								// second of playback.
								pb2.setMax((int) duration2);
								btn_play2.setEnabled(true);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							Toast.makeText(LydtActivity.this, "获取音频信息失败:" + e1.getLocalizedMessage(),
									Toast.LENGTH_SHORT).show();
						}
						// Runs after both success and a parse error, so the dialog opened in
						// onCreate always closes.
						cpd.dismiss();
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			finish();
			break;
		case R.id.btn_ok:
			onOK();
			break;
		case R.id.btn_play2:
			onPlay2();
			break;
		case R.id.btn_record:
			onRecord();
			break;
		case R.id.btn_play:
			onPlay();
			break;
		}

	}

	private void onPlay2() {
		// A second press stops playback, releases the player and nulls it, so the next press
		// builds a fresh player.
		if (bPlay2) {
			bPlay2 = false;
			mPlayer2.stop();
			mPlayer2.release();
			mPlayer2 = null;
			btn_play2.setBackgroundResource(R.drawable.play_start);
			if ((timer2 != null) && (timerTask2 != null)) {
				timerTask2.cancel();
			}
		} else {
			bPlay2 = true;
			btn_play2.setBackgroundResource(R.drawable.play_stop);

			mPlayer2 = new MediaPlayer();
			mPlayer2.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					cpd.dismiss();
					cur2 = 0;
					bPlay2 = true;
					btn_play2.setBackgroundResource(R.drawable.play_stop);

					pb2.setProgress(0);
					if ((timer2 != null) && (timerTask2 != null)) {
						timerTask2.cancel();
					}
					timerTask2 = new MyTimerTask2();
					timer2 = new Timer(true);
					timer2.schedule(timerTask2, 1000, 1000);
				}
			});

			mPlayer2.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					btn_play2.setBackgroundResource(R.drawable.play_start);
					bPlay2 = false;
					mPlayer2.stop();
					mPlayer2.release();
					mPlayer2 = null;
					if ((timer2 != null) && (timerTask2 != null)) {
						timerTask2.cancel();
					}
				}
			});

			cpd.show();
			// setDataSource, prepare and start run off the UI thread because prepare blocks while
			// the remote URL loads.
			new Thread() {
				@Override
				public void run() {
					// Reset on every attempt so a failure from an earlier press is not reported
					// again.
					code = 0;
					try {
						mPlayer2.setDataSource(media_url);
						mPlayer2.prepare();
						mPlayer2.start();
					} catch (Exception e) {
						code = -1;
						msg = "播放失败:" + e.getLocalizedMessage();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only failures are handled here; on success the prepared and
							// completion listeners drive the UI.
							if (code != 0) {
								cpd.dismiss();
								Toast.makeText(LydtActivity.this, msg, Toast.LENGTH_SHORT).show();
								bPlay2 = false;
								btn_play2.setBackgroundResource(R.drawable.play_start);
								mPlayer2.release();
								mPlayer2 = null;
							}
						}
					});
				}
			}.start();
		}
	}

	private void onOK() {
		// Refuses upload while recording or replaying the local file; reference playback is not
		// checked.
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后上传。", Toast.LENGTH_SHORT).show();
		} else {
			if (bPlay) {
				Toast.makeText(this, "正在回放，请结束回放后上传。", Toast.LENGTH_SHORT).show();
			} else {
				uploadAudio();
			}
		}
	}

	// 上传音频
	private void uploadAudio() {
		cpd.show();

		new Thread() {
			@Override
			public void run() {
				JResult<StringResult> result = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class
						.getName()).invoke(false);
				// A token is fetched first; a code of 0 means result.item.result holds the upload
				// token.
				if (result.code == 0) {
					File file = new File(str_audio_path);
					// The file name serves both as the upload key and as the last path segment of
					// the returned URL, so the URL names the uploaded object.
					audio_url = "http://media.example/" + file.getName();
					MyApp.um.put(file, file.getName(), result.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							// A missing or empty file is refused at once, on this worker thread.
							if (!info.isOK()) {
								failed(cpd, "上传失败");
								return;
							}
							// On success the URL goes back to the calling activity in the result
							// intent, and this screen closes.
							Intent i = new Intent();
							i.putExtra("audio_url", audio_url);
							setResult(RESULT_OK, i);
							finish();
						}
					}, null);
				} else {
					// A token failure is reported with the server's message.
					failed(cpd, result.msg);
				}
			}
		}.start();
	}

	private void onPlay() {
		if (bRecord) {
			Toast.makeText(this, "正在录音，请结束录音后试听。", Toast.LENGTH_SHORT).show();
		} else {
			if (bPlay) {
				tv_msg.setText("点击录音");
				bPlay = false;
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
				btn_play.setBackgroundResource(R.drawable.button_play2);
			} else {
				tv_msg.setText("正在回放");
				bPlay = true;
				btn_play.setBackgroundResource(R.drawable.button_pause);

				mPlayer = new MediaPlayer();
				// The source is a local file, so prepare runs synchronously on the UI thread.
				try {
					mPlayer.setDataSource(str_audio_path);
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {
					bPlay = false;
					Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
					tv_msg.setText("点击录音");
					btn_play.setBackgroundResource(R.drawable.button_play2);
				}
				// On completion the UI is reset and the player released, leaving mPlayer null for
				// the next press.
				mPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						tv_msg.setText("已停止回放");
						btn_play.setBackgroundResource(R.drawable.button_play2);
						bPlay = false;
						mPlayer.stop();
						mPlayer.release();
						mPlayer = null;
					}
				});
			}
		}
	}

	private void onRecord() {
		if (bPlay) {
			Toast.makeText(this, "正在回放，请结束回放后录音。", Toast.LENGTH_SHORT).show();
		} else {
			if (bRecord) {
				// Cancelling the whole Timer is why starting a recording creates a new Timer
				// rather than reusing this one.
				timer.cancel();
				cur = 0;
				tv_msg.setText("点击录音");
				bRecord = false;
				try {
					mRecorder.stop();
					mRecorder.reset(); // You can reuse the object by
										// going back to setAudioSource() step
					mRecorder.release(); // Now the object cannot be reused
					mRecorder = null;
				} catch (Exception e) {
					Toast.makeText(this, "停止录音失败:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {
				tv_msg.setText("正在录音");
				bRecorded = true;
				bRecord = true;
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// Records from the microphone as AAC in a 3GP container at str_audio_path, the
				// same file that onPlay replays and uploadAudio sends.
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setOutputFile(str_audio_path);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				try {
					mRecorder.prepare();
				} catch (IOException e) {
					Toast.makeText(this, "mRecorder.prepare() 失败", Toast.LENGTH_SHORT).show();
					mRecorder.release();
					mRecorder = null;
					bRecord = false;
					tv_msg.setText("点击录音");
					return;
				}
				mRecorder.start();
				// Progress restarts at 0 and the per-second task is replaced, mirroring the
				// reference player's handling.
				pb.setProgress(0);
				if ((timer != null) && (timerTask != null)) {
					timerTask.cancel();
				}
				timerTask = new MyTimerTask();
				timer = new Timer(true);
				timer.schedule(timerTask, 1000, 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// timer is never null here because onCreate creates it; timer2 exists only after reference
		// playback was prepared.
		timer.cancel();
		if (timer2 != null) {
			timer2.cancel();
		}
		if (mRecorder != null) {
			mRecorder.release();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		if (mPlayer2 != null) {
			mPlayer2.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (bPlay) {
			Toast.makeText(this, "正在回放，请先结束回放。", Toast.LENGTH_SHORT).show();
		} else {
			if (bRecord) {
				Toast.makeText(this, "正在录音，请先结束录音。", Toast.LENGTH_SHORT).show();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return true;
	}

	/**
	 * Ticks on a timer thread but posts its work to the UI thread, so cur, the flags and the views
	 * change only there. On the 90th tick cur reaches max, the recorder is stopped and released
	 * and cur resets to 0; since 0 <= 90 the bar still takes its 90th step.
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
						tv_msg.setText("点击录音");
						bRecord = false;
						mRecorder.stop();
						mRecorder.release();
						mRecorder = null;
					}
					if (cur <= max) {
						pb.incrementProgressBy(1);
					}
				}
			});
		}
	}

	/**
	 * Compares the integer cur2 with the double duration2. For 37.8 s, ticks 1 to 37 each add a
	 * step; on tick 38, 38 >= 37.8 cancels timer2 and resets cur2 to 0, and the extra step is
	 * absorbed because the bar's max is 37. Playback completion or a stop press cancels the task
	 * separately.
	 */
	private class MyTimerTask2 extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cur2++;
					if (cur2 >= duration2) {
						timer2.cancel();
						cur2 = 0;
					}
					if (cur2 <= duration2) {
						pb2.incrementProgressBy(1);
					}
				}
			});
		}
	}
}
