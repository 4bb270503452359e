/*
 * Plays one remote audio file whose URL arrives in the "str_audio_url" intent extra, with a
 * play/stop button and a progress bar that advances once per second. onCreate first queries the
 * URL with "?avinfo" on a worker thread, then on the UI thread reads format.duration to size the
 * bar and enable the button. onPlay either stops and releases the player, or builds a fresh
 * MediaPlayer that is prepared and started off the UI thread. The prepared and completion
 * listeners, MyTimerTask and onDestroy all share mPlayer, timer, timerTask, cur and bPlay.
 */
package com.eltenix.letongmvp;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.eltenix.letongmvp.net.QiniuHttpInvoke;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayTingzouActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton 		btn_finish;
	private ImageButton 		btn_play;
	private ProgressBar			pb;
	private String 				str_audio_url;
	private boolean 			bPlay = false;
	private CustomProgressDialogCanReturn cpd;
	private MediaPlayer 		mPlayer = null;
	private int 				max = 90;
	private int 				cur = 0;
	private Timer 				timer =  null;
	private MyTimerTask			timerTask = null;
	private double				duration = 0;
	private int					code = 0;
	private String				msg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_tingzou);
		
		cpd = CustomProgressDialogCanReturn.createDialog(this);
		str_audio_url = getIntent().getStringExtra("str_audio_url");
		
		btn_finish = (ImageButton)findViewById(R.id.btn_finish);
		btn_play = (ImageButton)findViewById(R.id.btn_play);
		pb = (ProgressBar)findViewById(R.id.pb);
		timer = new Timer();
		
		btn_finish.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		
		// The button stays disabled until the duration is known, so playback cannot start against
		// a progress bar with no real maximum.
		btn_play.setEnabled(false);
		cpd.show();
		// The metadata request runs on a worker thread because Android does not allow network
		// calls on the UI thread; the parsing and view updates are posted back with runOnUiThread.
		new Thread() {
			public void run() {
				QiniuHttpInvoke qhi = new QiniuHttpInvoke(str_audio_url + "?avinfo");
				final String result = qhi.invoke();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Newlines are stripped and the "format" value is then parsed a second
							// time; getString also returns an object value as its JSON text, so
							// both a nested object and a JSON string parse here.
							String sf = new JSONObject(result.replace("\n", "")).getString("format");
							JSONObject jf = new JSONObject(sf);
							if (jf != null) {
								duration = jf.getDouble("duration");
								// The maximum is the duration truncated to whole seconds, for
								// example 12.7 gives 12, matching one tick per second.
								pb.setMax((int)duration);
								btn_play.setEnabled(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(PlayTingzouActivity.this, "获取音频信息失败:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			finish();
			break;
		case R.id.btn_play:
			onPlay();
			break;
		}
	}
	
	private void onPlay() {
		// A player exists only while bPlay is true or while it is preparing; stopping releases it
		// and cancels the tick task so the bar stops moving.
		if (bPlay) {
			bPlay = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			btn_play.setBackgroundResource(R.drawable.button_play2);
			if (timer != null && timerTask != null)
				timerTask.cancel();
		} else {
			cpd.show();
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					cpd.dismiss();
					cur = 0;
					bPlay = true;
					btn_play.setBackgroundResource(R.drawable.button_pause);
					pb.setProgress(0);
					if (timer != null && timerTask != null)
						timerTask.cancel();
					
					timerTask = new MyTimerTask();
					timer = new Timer(true);
					//表示1000毫秒之后，每隔1000毫秒执行一次
					timer.schedule(timerTask, 1000, 1000);
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					btn_play.setBackgroundResource(R.drawable.button_play2);
					bPlay = false;
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
					if (timer != null && timerTask != null)
						timerTask.cancel();
				}
			});
			// code is reset before each attempt, and only an IOException from setDataSource or
			// prepare changes it; the UI-thread block then dismisses the dialog, shows msg and
			// releases the player.
			code = 0;
			new Thread() {
				public void run() {
					try {
						mPlayer.setDataSource(str_audio_url);
						mPlayer.prepare();
						mPlayer.start();
					} catch (IOException e) {
						code = -1;
						msg = "播放失败:" + e.getLocalizedMessage();
					}
					PlayTingzouActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (code != 0) {
								cpd.dismiss();
								Toast.makeText(PlayTingzouActivity.this, msg, Toast.LENGTH_SHORT).show();
								mPlayer.release();
								mPlayer = null;
							}
						}
					});
				}
			}.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While playing, every key press, back included, is consumed with a hint, so the user has
		// to stop playback before leaving.
		if (bPlay) {
			Toast.makeText(this, "正在回放，请先结束回放。", Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null)
			mPlayer.release();
		if (timer != null)
			timer.cancel();
	}
	
	private class MyTimerTask extends TimerTask  {
		 @Override
		public void run() {
			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With duration 12.7, ticks 1 to 12 raise progress to 12; tick 13 sees 13 >=
					// 12.7, cancels the timer and resets cur, and its extra increment is clamped
					// by the bar's maximum.
					cur++;
					if (cur >= duration) {
						timer.cancel();
						cur = 0;
					}
					if (cur <= duration)
						pb.incrementProgressBy(1);
				}
			 });
		 }
	}
	
}
