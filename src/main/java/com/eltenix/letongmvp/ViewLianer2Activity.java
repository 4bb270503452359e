/*
 * Shows the detail of one homework item. The item is fetched on a background thread using the id
 * from the launching intent, then the UI thread fills in the remark, type, typed answer and answer
 * image. It hides the reference-audio controls and the answer-audio row when their URLs are
 * shorter than ten characters, and builds a swipeable gallery of the item's images with one
 * indicator dot per image. A second request reads the reference audio's duration, which sets the
 * progress bar maximum and enables the play button. Playback and a once-a-second progress ticker
 * share the bPlay, cur, timer and mPlayer fields, and onDestroy releases the player and cancels
 * the timer.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.net.QiniuHttpInvoke;
import com.eltenix.letongmvp.obj.HomeworkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewLianer2Activity extends BaseActivity implements OnClickListener{
	/**
	 * msg carries the playback error text from the worker thread to the UI runnable that shows it.
	 */
	private String homework_id = "", msg;
	private RelativeLayout rl_control, rl_lydt, rl_body, rl_albums;
	private TextView tv_remark,tv_type;
	private ImageButton btn_finish,btn_play2;
	private EditText et_dtb;
	private QiniuImageView iv_pzdt;
	private ProgressBar pb2;
	private HomeworkItem homework;
	private CustomProgressDialog cpd;
	private MediaPlayer mPlayer = null;
	/**
	 * cur counts whole seconds of playback for the progress bar; code is 0 on success or -1 after
	 * a playback IOException.
	 */
	private int max=90,cur=0,code;
	private Timer timer=null;
	private boolean bPlay = false;
	/**
	 * Length of the reference audio in seconds; stays 0 until the media info arrives.
	 */
	private double duration = 0;
	private MyApp myApp;
	private MyTimerTask timerTask=null;
	private ViewPager vp_albums;
	/**
	 * currentIndex_albums is the page whose dot is drawn as selected, which the dots show through
	 * their disabled state.
	 */
	private int currentIndex_albums, index;
	private ViewPagerAdapter vpAdapter_albums;
	private List<View> views_albums =new ArrayList<View>();
	private ImageView[] dots_albums;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_lianer2);
		homework_id = getIntent().getStringExtra("homework_id");
		cpd = CustomProgressDialog.createDialog(this);
		myApp = (MyApp)getApplication();
		
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);		
		btn_play2 = (ImageButton) findViewById(R.id.btn_play2);
		btn_finish.setOnClickListener(this);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_type = (TextView) findViewById(R.id.tv_type);
		iv_pzdt = (QiniuImageView) findViewById(R.id.iv_pzdt);
		et_dtb = (EditText) findViewById(R.id.et_dtb);
		pb2 = (ProgressBar) findViewById(R.id.pb2);
		rl_control = (RelativeLayout) findViewById(R.id.rl_control);
		rl_albums = (RelativeLayout) findViewById(R.id.rl_albums);
		vp_albums = (ViewPager) findViewById(R.id.viewpager_albums);
		rl_body = (RelativeLayout) findViewById(R.id.rl_body);
		rl_lydt = (RelativeLayout) findViewById(R.id.rl_lydt);
		
		btn_play2.setOnClickListener(this);
		rl_lydt.setOnClickListener(this);
		iv_pzdt.setOnClickListener(this);
		// Must run after every view is bound, because its callback calls initView, which writes to
		// them.
		initData();
	}

	private void initData() {
		cpd.show();
		new Thread(){
			public void run() {
				// The network call runs off the UI thread, and the result is handed back through
				// runOnUiThread because only that thread may touch views.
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
							Toast.makeText(ViewLianer2Activity.this, result.msg, Toast.LENGTH_SHORT)
									.show();
						}
						// The dialog is dismissed on both the success and the error branch.
						if (cpd.isShowing())
							cpd.dismiss();
					}
				});
			}
		}.start();
	}
	
	private void initView() {
		tv_remark.setText("题目要求："+homework.remark);
		tv_type.setText("题目类型："+homework.h_type);
		if(homework.media_url.length()<10){
			rl_control.setVisibility(View.GONE);
		}
		et_dtb.setText(homework.answer_text);
		iv_pzdt.setImageUrl(homework.answer_img);
		if (homework.answer_audio.length() < 10) {
			rl_lydt.setVisibility(View.GONE);
		}
		// The button stays disabled until a duration is parsed; if parsing fails, the catch only
		// prints the trace and the button stays off.
		btn_play2.setEnabled(false);
		cpd.show();
		new Thread() {
			public void run() {
				QiniuHttpInvoke qhi = new QiniuHttpInvoke(homework.media_url + "?avinfo");
				final String result = qhi.invoke();
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// Newlines are stripped, the "format" value is read as a string and
							// parsed again as its own object, and "duration" is taken from it; for
							// example, 12.7 gives a bar maximum of 12.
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
							
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
		
		int count = homework.img_list.size();
		// With a short image URL the pager is hidden and the area is tinted, but pages are still
		// built from img_list below.
		if (homework.img_url.length() < 10) {
			rl_albums.setBackgroundColor(Color.parseColor("#FFCC66"));
			vp_albums.setVisibility(View.GONE);
		}
		// Cleared first so that a second initView call does not append duplicate pages.
		views_albums.clear();
		for (int i = 0; i < count; i++) {
			QiniuImageView riv = new QiniuImageView(ViewLianer2Activity.this);
			riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			riv.setImageUrl(homework.img_list.get(i) + "?imageView2/2/w/1000/h/1000");
			views_albums.add(riv);
		}
		vpAdapter_albums = new ViewPagerAdapter(views_albums);
		vp_albums.setAdapter(vpAdapter_albums);
		
		vp_albums.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int s) {
			}
			@Override
			public void onPageScrolled(int p0, float p1, int p2) {
			}
			@Override
			public void onPageSelected(int position) {
				setCurDot(position);
			}
		});

		// Dots are built only when there is at least one image, because InitDots marks element 0
		// as selected.
		if (count > 0) {
			InitDots();
		}
		// index is never assigned in this class, so the first page is shown.
		vp_albums.setCurrentItem(index);
	}
	
	protected void setCurDot(int position) {
		// Positions out of range and reselection of the current page are ignored. Otherwise the
		// two dots swap states: moving from 0 to 2 disables dot 2, re-enables dot 0 and stores 2.
		if (position < 0 || position >= homework.img_list.size()+1 || currentIndex_albums == position) {  
            return;  
        }  
		dots_albums[position].setEnabled(false);
		dots_albums[currentIndex_albums].setEnabled(true);
		currentIndex_albums = position;
	}
	
	/**
	 * Each dot is read back with getChildAt(i), so ll_albums must be empty on entry, or index i
	 * would return an earlier child. The row is hidden when there is only one image.
	 */
	private void InitDots() {
		LinearLayout ll_albums = (LinearLayout) findViewById(R.id.ll_albums);
		dots_albums = new ImageView[ homework.img_list.size()];
		   
	    for (int i = 0; i < homework.img_list.size(); i++) {
	        // 创建点
	    	ImageView dot = new ImageView(this);
	    	dot.setBackgroundResource(R.drawable.dot2);
	    	ll_albums.addView(dot);  
	    	dots_albums[i] = (ImageView) ll_albums.getChildAt(i);  
	    	dots_albums[i].setEnabled(true); // 都设为未选中状态  
	    	dots_albums[i].setTag(i); // 设置位置tag，方便取出与当前位置对应
	    }	    
	    currentIndex_albums = 0; 

	    dots_albums[currentIndex_albums].setEnabled(false); // 设为选中状态  
		if(homework.img_list.size()==1){
			ll_albums.setVisibility(View.GONE);
		}else{
			ll_albums.setVisibility(View.VISIBLE);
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
		case R.id.iv_pzdt:
			 onPzdt();
			break;
		case R.id.rl_lydt:
			 onLydt();
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles playback. The dialog blocks taps while the player prepares; once it plays, a second
	 * tap stops and releases the player.
	 */
	private void onPlay2() {
		// Stopping cancels only the task; the Timer object itself is cancelled in onDestroy.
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

					// The previous task is cancelled before it is replaced, so two tickers never
					// advance the bar together.
					if (timer != null && timerTask != null)
						timerTask.cancel();
					timerTask = new MyTimerTask();
					timer = new Timer(true);
					// Each tick adds one to the bar, which matches a maximum counted in whole
					// seconds.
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

			// Reset before each attempt so that a failure from an earlier tap does not trigger the
			// error branch.
			code = 0;
			new Thread() {
				@Override
				public void run() {
					try {
						// setDataSource and prepare block on the network, so they run on this
						// worker thread; only IOException is caught.
						mPlayer.setDataSource(homework.media_url);
						mPlayer.prepare();
						mPlayer.start();
					} catch (IOException e) {
						code = -1;
						msg = "播放失败:" + e.getLocalizedMessage();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure this undoes the playing state that was set when the tap
							// started.
							if (code != 0) {
								cpd.dismiss();
								Toast.makeText(ViewLianer2Activity.this, msg, Toast.LENGTH_SHORT).show();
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
	
	
	/**
	 * Shows an empty dialog first and then sets its window content, so the image view can be
	 * looked up in that window. A tap on the image or outside the dialog closes it.
	 */
	private void onPzdt() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dlg_pl = builder.create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		
		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_view_image);
		
		final QiniuImageView iv_img = (QiniuImageView) win.findViewById(R.id.iv_img);
		iv_img.setImageUrl(homework.answer_img+"?imageView2/0/w/1000/h/1000");
		iv_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg_pl.dismiss();
			}
		});
	}
	
	/**
	 * Passes the answer audio URL to the playback screen under the key "str_audio_url".
	 */
	private void onLydt() {
		Intent i = new Intent(this, PlayAnswerAudioActivity.class);
		i.putExtra("str_audio_url", homework.answer_audio);
		startActivity(i);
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
	 * Each tick advances cur on the UI thread. With duration 3.5, ticks 1 to 3 move the bar to 3.
	 * Tick 4 reaches 4 ≥ 3.5, so it cancels the timer and resets cur to 0; because 0 ≤ 3.5 it
	 * still increments, and the bar stays at its maximum of 3.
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
