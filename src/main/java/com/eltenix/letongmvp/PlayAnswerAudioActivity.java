/*
 * Plays one audio file, given as the str_audio_url extra, with a play/stop toggle and a progress
 * bar that moves one step per second. At start, a worker thread sends the ?avinfo query for the
 * file. The UI thread reads format.duration from the reply to set the bar's maximum and enable
 * play. Pressing play creates a MediaPlayer, whose prepare and start calls run on a worker thread.
 * Its prepared and completion listeners drive bPlay, the button icon and a fresh Timer task.
 * bPlay, cur, timer and timerTask are shared by these callbacks, and keys are swallowed while
 * playing.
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

public class PlayAnswerAudioActivity extends BaseActivity implements View.OnClickListener {

  private boolean bPlay = false;
  private MediaPlayer mPlayer = null;
  private ImageButton btn_play;
  private ImageButton btn_finish;
  private ProgressBar pb;
  private int max = 90;
  /**
   * Elapsed ticks of the current playback, one per second; it is compared against duration and
   * reset to 0 on each start.
   */
  private int cur = 0;
  private Timer timer = null;
  private MyTimerTask timerTask = null;
  /**
   * Length read from the avinfo reply; it also becomes the progress bar maximum, truncated to int.
   */
  private double duration = 0.0;
  private String str_audio_url;
  private CustomProgressDialogCanReturn cpd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_play_answer_audio);

    cpd = CustomProgressDialogCanReturn.createDialog(this);
    str_audio_url = getIntent().getStringExtra("str_audio_url");

    btn_finish = (ImageButton) findViewById(R.id.btn_finish);
    btn_play = (ImageButton) findViewById(R.id.btn_play);
    pb = (ProgressBar) findViewById(R.id.pb);
    timer = new Timer();

    btn_finish.setOnClickListener(this);
    btn_play.setOnClickListener(this);
    // Play stays disabled until the duration is parsed, so the bar has its maximum before playback
    // can start.
    btn_play.setEnabled(false);

    cpd.show();
    new Thread() {
      public void run() {
        final QiniuHttpInvoke qhi = new QiniuHttpInvoke(str_audio_url + "?avinfo");
        final String result = qhi.invoke();

        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            try {
              // Newlines are stripped before parsing. format is read as a string and parsed again
              // as its own object, and duration is taken from that object. Any JSON error leaves
              // play disabled and shows the message in a toast.
              JSONObject jobj = new JSONObject(result.replace("\n", ""));
              String sf = jobj.getString("format");
              JSONObject jf = new JSONObject(sf);
              if (jf != null) {
                duration = jf.getDouble("duration");
                pb.setMax((int) duration);
                btn_play.setEnabled(true);
              }

            } catch (JSONException e) {
              e.printStackTrace();
              Toast.makeText(PlayAnswerAudioActivity.this,
                  "获取音频信息失败:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            cpd.dismiss();
          }

        });

      };
    }.start();

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_finish:
        finish();
        break;
      case R.id.btn_play:
        onPlay();
        break;
      default:
        break;
    }
  }

  private void onPlay() {
    // Toggles on bPlay. When playing, the player is stopped and released and the tick task is
    // cancelled. Otherwise a new player is built and prepared.
    if (bPlay) {
      bPlay = false;
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
      btn_play.setBackgroundResource(R.drawable.button_play2);
      if (timer != null && timerTask != null) {
        timerTask.cancel();
      }
    } else {
      cpd.show();

      mPlayer = new MediaPlayer();
      // When the player reports it is prepared, cur and the bar are reset and any leftover task is
      // cancelled. A new task is scheduled on a new daemon Timer, first one second later and then
      // every second. A new Timer is needed because a finished run cancels the whole previous one.
      mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          cpd.dismiss();

          cur = 0;
          bPlay = true;
          btn_play.setBackgroundResource(R.drawable.button_pause);
          pb.setProgress(0);
          if (timer != null && timerTask != null) {
            timerTask.cancel();
          }
          timerTask = new MyTimerTask();
          timer = new Timer(true);
          timer.schedule(timerTask, 1000, 1000);
        }
      });

      // Reaching the end returns to the stopped state just as a manual stop does, so the next
      // press starts from the beginning.
      mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          btn_play.setBackgroundResource(R.drawable.button_play2);
          bPlay = false;
          mPlayer.stop();
          mPlayer.release();
          mPlayer = null;
          if (timer != null && timerTask != null) {
            timerTask.cancel();
          }
        }
      });


      // code and msg carry the outcome from the worker to its UI runnable; resetting code first
      // keeps an earlier failure from carrying over.
      code = 0;
      new Thread() {
        public void run() {
          try {
            mPlayer.setDataSource(str_audio_url);
            mPlayer.prepare();
            mPlayer.start();

          } catch (IOException e) {
            // Only IOException is caught; on that path the UI runnable closes the dialog, shows
            // msg and drops the player, while success leaves the dialog to onPrepared.
            code = -1;
            msg = "播放失败:" + e.getLocalizedMessage();
          }
          runOnUiThread(new Runnable() {
            public void run() {
              if (code != 0) {
                cpd.dismiss();
                Toast.makeText(PlayAnswerAudioActivity.this, msg, Toast.LENGTH_SHORT).show();
                mPlayer.release();
                mPlayer = null;
              }
            }
          });

        };
      }.start();
    }
  }

  private int code = 0;
  private String msg = "";

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes every key, back included, while playing, so the user must stop
    // playback before leaving by key.
    if (bPlay) {
      Toast.makeText(this, "正在回放，请先结束回放。", Toast.LENGTH_SHORT).show();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A player still held at teardown is released, and the timer is cancelled so no further ticks
    // run.
    if (mPlayer != null) {
      mPlayer.release();
    }
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Each tick posts its work to the UI thread because it changes cur and the bar. With duration
   * 3.4 the max is 3, and ticks 1 to 3 bring cur and the bar to 3. On tick 4, cur becomes 4, which
   * is at least 3.4, so the timer is cancelled and cur goes back to 0. One more increment is then
   * held at the max of 3.
   */
  private class MyTimerTask extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        public void run() {
          cur = cur + 1;
          if (cur >= duration) {
            timer.cancel();
            cur = 0;
          }

          if (cur <= duration) {
            pb.incrementProgressBy(1);
          }
        }
      });
    }
  }

}
