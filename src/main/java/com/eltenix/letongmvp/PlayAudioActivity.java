/*
 * Shows a homework's images in a swipeable pager with position dots and plays the homework's
 * audio. Audio controls are a play/stop toggle, a status line and a progress bar that moves one
 * step per second. Creation starts two worker-thread loads that share one progress dialog.
 * homework_get_imgs fetches the album by homework_id, and the ?avinfo query on str_audio_url
 * supplies the duration that sizes the bar and enables play. A MediaPlayer is prepared and started
 * on a worker thread. Its listeners set bPlay, the icon and the status text, and a Timer task
 * advances cur and the bar on the UI thread.
 */
package com.eltenix.letongmvp;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.net.QiniuHttpInvoke;
import com.eltenix.letongmvp.obj.ImgItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAudioActivity extends BaseActivity implements View.OnClickListener {
  private boolean bPlay = false;
  private MediaPlayer mPlayer = null;
  private ImageButton btn_play;
  private ImageButton btn_finish;
  private ProgressBar pb;
  private int max = 90;
  private int cur = 0;
  private Timer timer = null;
  private MyTimerTask timerTask = null;
  private double duration = 0.0;
  private String str_audio_url;
  private CustomProgressDialogCanReturn cpd;
  private String str_img_url;
  private TextView tv_msg;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_play_audio);

    // The dialog must exist before getAlbums, which shows it.
    cpd = CustomProgressDialogCanReturn.createDialog(this);
    this.homework_id = this.getIntent().getStringExtra("homework_id");
    // index is the page the pager opens at; set to 0, the album starts at its first image.
    index = 0;
    // getAlbums only starts a worker here. Its result is applied by a runnable posted to the UI
    // thread, which runs after onCreate returns, so the views found below exist by then.
    this.getAlbums();
    str_img_url = getIntent().getStringExtra("str_img_url");
    str_audio_url = getIntent().getStringExtra("str_audio_url");

    btn_finish = (ImageButton) findViewById(R.id.btn_finish);
    btn_play = (ImageButton) findViewById(R.id.btn_play);
    tv_msg = (TextView) findViewById(R.id.tv_msg);
    TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
    
    tv_title.setText(this.getIntent().getStringExtra("title"));
    pb = (ProgressBar) findViewById(R.id.pb);
    timer = new Timer();

    btn_finish.setOnClickListener(this);
    btn_play.setOnClickListener(this);
    btn_play.setEnabled(false);

    // This load and getAlbums each show the same dialog and each dismiss it when done, so it
    // closes as soon as the first of them finishes.
    cpd.show();
    new Thread() {
      public void run() {
        final QiniuHttpInvoke qhi = new QiniuHttpInvoke(str_audio_url + "?avinfo");
        final String result = qhi.invoke();

        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            try {
              // Newlines are stripped, format is read as a string and parsed again as an object,
              // and its duration sets the bar maximum, truncated to int.
              JSONObject jobj = new JSONObject(result.replace("\n", ""));
              String sf = jobj.getString("format");
              JSONObject jf = new JSONObject(sf);
              if (jf != null) {
                duration = jf.getDouble("duration");
                pb.setMax((int) duration);
                btn_play.setEnabled(true);
              }

            } catch (JSONException e) {
              // A parse failure here is only logged, with no toast, and play stays disabled.
              e.printStackTrace();
            }
            cpd.dismiss();
          }

        });

      };
    }.start();
  }

  private ViewPagerAdapter vpAdapter_albums;
  private ViewPager vp_albums;
  /**
   * currentIndex_albums is the page whose dot is marked selected; index is the starting page.
   */
  private int currentIndex_albums, index;
  // 底部小点
  private ImageView[] dots_albums;
  /**
   * Filled on the getAlbums worker and read on the UI thread only after addAll, because the
   * runnable is posted after it.
   */
  private List<ImgItem> album_list = new ArrayList<ImgItem>();
  private List<View> views_albums = new ArrayList<View>();
  private String homework_id;

  private void getAlbums() {
    // Clearing first keeps a reload from appending the same images twice.
    album_list.clear();
    cpd.show();
    new Thread() {
      public void run() {
        HttpInvoke<ImgItem> hi =
            new HttpInvoke<ImgItem>("homework_get_imgs", ImgItem.class.getName());
        hi.setParam("homework_id", homework_id);
        final JResult<ImgItem> result = hi.invoke(true);
        if (result.code == 0) {
          album_list.addAll(result.items);
        }
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (result.code != 0) {
              Toast.makeText(PlayAudioActivity.this, result.msg, Toast.LENGTH_SHORT).show();
            } else {
              // With an empty album no pager content or dots are built.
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
   * Builds one image view per album entry, each loading the image URL with a 1000 by 1000 resize
   * query, and hands them to the pager. A tap on any image closes the activity. The dots are
   * created only when there is at least one image, because InitDots marks dot 0 at once.
   */
  protected void initViewPages() {
    int count = album_list.size();
    views_albums.clear();
    for (int i = 0; i < count; i++) {
      QiniuImageView riv = new QiniuImageView(this);
      riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
      riv.setImageUrl(album_list.get(i).img_url + "?imageView2/2/w/1000/h/1000");
      riv.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          finish();
        }
      });
      views_albums.add(riv);
    }
    vp_albums = (ViewPager) findViewById(R.id.viewpager_albums);

    // 初始化Adapter
    vpAdapter_albums = new ViewPagerAdapter(views_albums);
    vp_albums.setAdapter(vpAdapter_albums);
    // 绑定回调
    vp_albums.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int arg0) {}

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {}

      @Override
      public void onPageSelected(int arg0) {
        // 设置底部小点选中状态
        setCurDot(arg0);
      }
    });

    if (count > 0) {
      InitDots();
    }

    vp_albums.setCurrentItem(index);
  }

  /**
   * Moves the selected mark: the new page's dot is disabled, which marks it selected, and the
   * previous one is re-enabled. A negative position or the current one returns early. For example,
   * going from page 0 to 2 disables dot 2, enables dot 0 and records 2.
   */
  protected void setCurDot(int position) {

    if (position < 0 || position > album_list.size() || currentIndex_albums == position) {
      return;
    }
    dots_albums[position].setEnabled(false);
    dots_albums[currentIndex_albums].setEnabled(true);
    currentIndex_albums = position;
  }

  /**
   * Adds one dot per image to ll_albums and keeps them in dots_albums by position. Enabled means
   * unselected and disabled means selected, starting with dot 0. Reading back child i as the dot
   * just added relies on ll_albums having no children before the loop. A single image hides the
   * row, since there is nothing to page through.
   */
  private void InitDots() {
    LinearLayout ll_albums = (LinearLayout) findViewById(R.id.ll_albums);

    dots_albums = new ImageView[album_list.size()];

    for (int i = 0; i < album_list.size(); i++) {
      ImageView dot = new ImageView(this);
      dot.setBackgroundResource(R.drawable.dot2);
      ll_albums.addView(dot);

      dots_albums[i] = (ImageView) ll_albums.getChildAt(i);
      dots_albums[i].setEnabled(true);
      dots_albums[i].setTag(i);
    }

    currentIndex_albums = 0;
    dots_albums[currentIndex_albums].setEnabled(false);

    if (album_list.size() == 1) {
      ll_albums.setVisibility(View.GONE);
    } else {
      ll_albums.setVisibility(View.VISIBLE);
    }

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

  /**
   * Toggles on bPlay. Stopping clears the status line, releases the player, restores the play icon
   * and cancels the tick task. Starting builds a new player.
   */
  private void onPlay() {
    if (bPlay) {
      tv_msg.setText("");
      bPlay = false;
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
      btn_play.setBackgroundResource(R.drawable.button_play);

      if (timer != null && timerTask != null) {
        timerTask.cancel();
      }
    } else {
      cpd.show();

      mPlayer = new MediaPlayer();
      // Once prepared, the status reads as playing, cur and the bar reset, and any leftover task
      // is cancelled. A new task is scheduled on a new daemon Timer, one second after start and
      // then every second. The Timer is renewed because the final tick cancels the whole previous
      // one.
      mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          cpd.dismiss();
          tv_msg.setText("正在回放");

          cur = 0;
          bPlay = true;
          btn_play.setBackgroundResource(R.drawable.button_stop);
          pb.setProgress(0);
          if (timer != null && timerTask != null) {
            timerTask.cancel();
          }
          timerTask = new MyTimerTask();
          timer = new Timer(true);
          timer.schedule(timerTask, 1000, 1000);
        }
      });

      // Playing to the end sets the stopped status and returns to the same state as a manual stop.
      mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          tv_msg.setText("已停止回放");
          btn_play.setBackgroundResource(R.drawable.button_play);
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
            // A preparation failure sets code and msg. The runnable below shows msg and lets the
            // player go.
            code = -1;
            msg = "播放失败:" + e.getLocalizedMessage();
          }
          runOnUiThread(new Runnable() {
            public void run() {
              if (code != 0) {
                cpd.dismiss();
                Toast.makeText(PlayAudioActivity.this, msg, Toast.LENGTH_SHORT).show();
                mPlayer.release();
                mPlayer = null;
              }
            }
          });

        };
      }.start();
    }
  }

  /**
   * Written by the preparing worker and read by the UI runnable it posts.
   */
  private int code = 0;
  private String msg = "";

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true consumes every key, back included, while playing, so playback must be stopped
    // before leaving by key.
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
   * Each tick posts to the UI thread because it changes cur, the bar and the status text. With
   * duration 2.0, tick 1 sets cur and the bar to 1. Tick 2 makes cur 2, which reaches 2.0, so the
   * timer is cancelled, cur resets to 0 and the status clears. The same tick still moves the bar
   * to its max of 2.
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
            tv_msg.setText("");
          }

          if (cur <= duration) {
            pb.incrementProgressBy(1);
          }
        }
      });
    }
  }

}
