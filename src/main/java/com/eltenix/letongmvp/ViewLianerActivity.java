/*
 * Shows one homework item's typed answer, answer image and answer audio, after fetching the item
 * on a background thread by the id from the launching intent. When the answer audio URL has at
 * least ten characters, a second request reads its duration, which sets the progress bar maximum
 * and enables play. Otherwise the audio controls are hidden and no request is made. Play, stop,
 * completion and failure all reset the shared bPlay, mPlayer, timer and cur state, and onDestroy
 * releases the player and cancels the timer.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.net.QiniuHttpInvoke;
import com.eltenix.letongmvp.obj.HomeworkItem;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewLianerActivity extends BaseActivity implements OnClickListener{
	/**
	 * msg holds the playback error text written by the worker thread and shown by the UI runnable.
	 */
	private String homework_id = "",msg = "";
	private RelativeLayout rl_control,rl_answer_img;
	private HomeworkItem homework;
	private TextView tv_remark;
	private CustomProgressDialog cpd;
	private MediaPlayer mPlayer = null;
	/**
	 * cur counts whole seconds played; code is 0 on success or -1 after a playback IOException.
	 */
	private int max=90,cur=0,code;
	private Timer timer=null;
	private boolean bPlay = false;
	/**
	 * Seconds of answer audio, taken from the media info response; 0 until it arrives.
	 */
	private double duration = 0;
	private MyApp myApp;
	private MyTimerTask timerTask=null;
	private QiniuImageView iv_answer;
	private ImageButton btn_finish,btn_play2;
	private ProgressBar pb2;
	private EditText et_dtb;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_lianer);
		homework_id = getIntent().getStringExtra("homework_id");
		cpd = CustomProgressDialog.createDialog(this);
		myApp = (MyApp)getApplication();
		
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);		
		btn_play2 = (ImageButton) findViewById(R.id.btn_play2);
		btn_finish.setOnClickListener(this);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		iv_answer = (QiniuImageView) findViewById(R.id.iv_answer);
		et_dtb = (EditText) findViewById(R.id.et_dtb);
		pb2 = (ProgressBar) findViewById(R.id.pb2);
		
		rl_control = (RelativeLayout) findViewById(R.id.rl_control);
		rl_answer_img = (RelativeLayout) findViewById(R.id.rl_answer_img);
		
		btn_play2.setOnClickListener(this);
		// Runs last because its callback fills the views bound above.
		initData();
	}

	private void initData() {
		cpd.show();
		new Thread(){
			public void run() {
				// The fetch runs off the UI thread, and its result is applied through
				// runOnUiThread.
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("homework_get_detail4", HomeworkItem.class.getName());
				hi.setParam("homework_id", homework_id);
				final JResult<HomeworkItem> result = hi.invoke(false);							
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.code == 0) {							
							homework = result.item;
							initView();
						} else {
							Toast.makeText(ViewLianerActivity.this, result.msg, Toast.LENGTH_SHORT)
									.show();
						}
						if (cpd.isShowing())
							cpd.dismiss();
					}
				});
			}
		}.start();
	}
	
	private void initView() {
		tv_remark.setText("题目要求："+homework.remark);
		et_dtb.setText(homework.answer_text);
		// A URL shorter than ten characters counts as no audio, so the controls are hidden and no
		// duration request is sent.
		if (homework.answer_audio.length() < 10) {
			rl_control.setVisibility(View.GONE);
		}else {
			btn_play2.setEnabled(false);
			cpd.show();
			new Thread() {
				public void run() {
					QiniuHttpInvoke qhi = new QiniuHttpInvoke(homework.answer_audio + "?avinfo");
					final String result = qhi.invoke();
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// The "format" field is a string that is parsed again as its own
								// object before "duration" is read; for example, 45.2 seconds
								// gives a bar maximum of 45.
								JSONObject obj = new JSONObject(result.replace("\n", ""));
								String sf = obj.getString("format");
								JSONObject jf = new JSONObject(sf);
								if (jf != null) {
									duration = jf.getDouble("duration");
									pb2.setMax((int) duration);
									btn_play2.setEnabled(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// On a parse failure a toast is shown and the play button stays
								// disabled.
								Toast.makeText(ViewLianerActivity.this, "获取音频信息失败:"+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
							cpd.dismiss();
						}
					});
					
				}
			}.start();
		}
		
		// Only URLs longer than ten characters show the image row, so one of exactly ten
		// characters hides it.
		if(homework.answer_img.length()>10){
			rl_answer_img.setVisibility(View.VISIBLE);
			iv_answer.setImageUrl(homework.answer_img);
		}else{
			rl_answer_img.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			onBackPressed();
			break;
			
		case R.id.btn_play2:
			onPlay2();
			break;

		default:
			break;
		}
	}

	private void onPlay2() {
		// Stopping releases the player at once and cancels only the ticker task.
		if (bPlay) {
			bPlay = false;
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			btn_play2.setBackgroundResource(R.drawable.play_start);
			if (timer != null && timerTask != null)
				timerTask.cancel();
		} else {

			bPlay = true;
			btn_play2.setBackgroundResource(R.drawable.play_stop);
			cpd.show();
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					cpd.dismiss();
					cur = 0;
					bPlay = true;
					btn_play2.setBackgroundResource(R.drawable.play_stop);
					pb2.setProgress(0);

					// The old task is cancelled before a new one is made, so the bar is never
					// advanced twice per second.
					if (timer != null && timerTask != null)
						timerTask.cancel();
					timerTask = new MyTimerTask();
					timer = new Timer(true);
					timer.schedule(timerTask, 1000, 1000); // timeTask 运行1秒后启动 间隔为1秒
				}
			});
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					btn_play2.setBackgroundResource(R.drawable.play_start);
					bPlay = false;
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;

					if (timer != null && timerTask != null)
						timerTask.cancel();
				}
			});

			// Cleared so that an error from an earlier attempt is not reported again.
			code = 0;
			new Thread() {
				@Override
				public void run() {
					try {
						// These calls block on the network, which is why they run on this thread.
						mPlayer.setDataSource(homework.answer_audio);
						mPlayer.prepare();
						mPlayer.start();
					} catch (IOException e) {
						code = -1;
						msg = "播放失败:" + e.getLocalizedMessage();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure the state set at the start of the tap is rolled back.
							if (code != 0) {
								cpd.dismiss();
								Toast.makeText(ViewLianerActivity.this, msg, Toast.LENGTH_SHORT).show();
								mPlayer.release();
								mPlayer = null;
								bPlay = false;
								btn_play2.setBackgroundResource(R.drawable.play_start);
							}
						}
					});

				}
			}.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null)
			mPlayer.release();
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Each tick increments cur; when cur reaches duration, the timer is cancelled and cur goes
	 * back to 0. The bar still gets one last increment, which the ProgressBar clamps at its
	 * maximum.
	 */
	private class MyTimerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					cur++;
					if (cur >= duration) {
						timer.cancel();
						cur = 0;
					}
					if (cur <= duration) {
						pb2.incrementProgressBy(1);
					}
				}
			});
		}
	};
}
