/*
 * Runs a student's home screen. On creation it starts background loads for the homework list (with
 * a leading slider row), sample list, prize list with the bean score, billboard, unread comment
 * count, and last month's "达人" status with the five-star homework check. Each load runs on its own
 * thread and posts its results back through runOnUiThread. A celebration path can follow: dialog,
 * falling-star animation and a sound, then an offer to share a five-star homework to WeChat. Media
 * recorded or picked in child activities comes back through onActivityResult, is uploaded to Qiniu
 * with a server-issued token, and is reported to the server, which reloads the homework list. The
 * fields list_all, homework_id, dpii, bFive and the shared progress dialog cpd link these paths.
 */
package com.eltenix.letongmvp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.DarenItem;
import com.eltenix.letongmvp.obj.DarenPlayInfoItem;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.PrizeItem;
import com.eltenix.letongmvp.obj.SampleItem;
import com.eltenix.letongmvp.obj.SliderItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the click and checked-change listener for every view that registers itself with this,
 * so onClick and onCheckedChanged dispatch on the view id.
 */
public class StudentActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	
	/**
	 * Request codes tell child-activity results apart in onActivityResult, so each value must stay
	 * distinct. Within this class only codes 3, 6, 7, 8 and 10 are passed to
	 * startActivityForResult.
	 */
	public static final int CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE = 3;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 1;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_E = 2;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F = 4;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F2 = 6;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_G = 5;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_G2 = 7;
	public static final int REQUEST_CODE_NEW_MSG = 8;
	public static final int REQUEST_CODE_SELECT_VIDEO = 9;
	public static final int REQUEST_CODE_SELECT_VIDEO_LIANXI = 10;
	
	/**
	 * Filled by initListAll: the slider row of type 0 comes first when the slider request
	 * succeeds, then the server's homework items. hasHomework, hasExercise, upFirstShichang and
	 * the share prompt all scan this list in its current order.
	 */
	private List<HomeworkItem> list_all = new ArrayList<HomeworkItem>();
	private List<SampleItem> list_sample = new ArrayList<SampleItem>();	
	private List<PrizeItem> list_prize = new ArrayList<PrizeItem>();	
	private List<DarenItem> list_top = new ArrayList<DarenItem>();
	
	private QiniuImageView iv_photo;	
	private ImageButton btn_camera, btn_refresh;	
	private ListView lv_all, lv_sample, lv_prize, lv_top;	
	private RadioButton rb_all, rb_sample, rb_dd, rb_top;

	/**
	 * Both flags start false, so the badge and dialog logic treat a failed or still-pending status
	 * request as nothing to celebrate. getFive swaps in the server's item on success, assigning it
	 * on its worker thread before it posts the UI update that reads it.
	 */
	private DarenPlayInfoItem dpii;
	/**
	 * True when the server reports at least one five-star homework; it selects the dialog text and
	 * decides whether the share prompt appears after the sound ends.
	 */
	private boolean bFive = false;
	
	/**
	 * The homework, sample and prize adapters are replaced on every load so that late results can
	 * be recognised as stale; adapter_top is created once in onCreate and reused.
	 */
	private HomeworkAdapterStudent adapter_all;
	private SampleAdapter adapter_sample;
	private PrizeAdapter adapter_prize;
	private DarenAdapter adapter_top;	
	
	/**
	 * The falling-star overlay stays hidden until the dialog's OK button is tapped; RefreshHandler
	 * redraws it until five seconds after mStarTime.
	 */
	StarView star = null;
	/**
	 * The single player behind playStarMp3; it is released when the sound completes and again in
	 * onDestroy.
	 */
	private MediaPlayer	mPlayer	= new MediaPlayer();
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	private long mStarTime;
	
	private MyApp myApp;
	/**
	 * Shared by every loader: each shows it before its request and hides it on completion, so with
	 * several requests in flight the first to finish hides it for all of them.
	 */
	private CustomProgressDialog cpd;
	
	/**
	 * Rebuilt by initPop or initPop_song before each share; the listeners inside read this field,
	 * so they act on whichever popup was built last.
	 */
	private PopupWindow pop;
	
	/**
	 * Set by upFirstShichang just before the audio recorder starts; student_up_homework reads it
	 * later and returns without a request when it is null or empty.
	 */
	public String homework_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_student);
		
		// The star view is prepared at full screen size (height first, then width) with random
		// flakes, then hidden until a celebration starts.
		star = (StarView) this.findViewById(R.id.snow);
		star.LoadSnowImage();
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		star.SetView(dm.heightPixels,dm.widthPixels);
		star.addRandomSnow();
		star.setVisibility(View.GONE);
		
		// Defaults apply before any status arrives, so rl_daren and showStarDlg have valid flags
		// even if getFive's first request fails.
		dpii = new DarenPlayInfoItem();
		dpii.is_lastmonth_fivestar_daren_and_not_play = false;
		dpii.is_lastmonth_lianqin_daren_and_not_play = false;
		
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		// Every request below sends myApp.tResult.id as the student id, so without tResult the
		// screen closes; the return stops the view setup and loads.
		if (myApp.tResult == null) {
			this.finish();
			return;
		}
		
		iv_photo = (QiniuImageView) this.findViewById(R.id.iv_photo);
		iv_photo.setImageUrl(myApp.tResult.photo);
		iv_photo.setOnClickListener(this);
		btn_camera = (ImageButton) this.findViewById(R.id.btn_camera);
		btn_refresh = (ImageButton) this.findViewById(R.id.btn_refresh);
		lv_all = (ListView) this.findViewById(R.id.lv_homework);
		lv_sample = (ListView) this.findViewById(R.id.lv_sample);
		lv_prize = (ListView) this.findViewById(R.id.lv_prize);
		lv_top = (ListView) this.findViewById(R.id.lv_top);
		
		// The billboard adapter is bound once here; initListTop clears and refills the same list
		// instead of attaching a new adapter.
		adapter_top = new DarenAdapter(this, list_top, false);
		lv_top.setAdapter(adapter_top);

		btn_camera.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		
		rb_all = (RadioButton) this.findViewById(R.id.rb_all);
		rb_sample = (RadioButton) this.findViewById(R.id.rb_sample);
		rb_dd = (RadioButton) this.findViewById(R.id.rb_dd);
		rb_top = (RadioButton) this.findViewById(R.id.rb_top);
		
		rb_all.setOnCheckedChangeListener(this);
		rb_sample.setOnCheckedChangeListener(this);
		rb_dd.setOnCheckedChangeListener(this);
		rb_top.setOnCheckedChangeListener(this);
		
		rl_ll2 = (RelativeLayout) this.findViewById(R.id.rl_ll2);
		rl_sample = (RelativeLayout) this.findViewById(R.id.rl_sample);
		rl_dd = (RelativeLayout) this.findViewById(R.id.rl_dd);
		
		tv_count_msg = (TextView) this.findViewById(R.id.tv_count_msg);
		tv_my_score = (TextView) this.findViewById(R.id.tv_my_score);
		
		rl_ll2.setOnClickListener(this);
		rl_sample.setOnClickListener(this);
		
		rl_s_help1 = (RelativeLayout) this.findViewById(R.id.rl_s_help1);
		rl_s_help2 = (RelativeLayout) this.findViewById(R.id.rl_s_help2);
		rl_close1 = (RelativeLayout) this.findViewById(R.id.rl_close1);
		rl_close2 = (RelativeLayout) this.findViewById(R.id.rl_close2);
		
		rl_close1.setOnClickListener(this);
		rl_close2.setOnClickListener(this);
		
		rl_run_help2 = (RelativeLayout) this.findViewById(R.id.rl_run_help2);
		rl_run_help2.setOnClickListener(this);
		
		// These six calls each start their own thread, so the responses can arrive in any order;
		// only the request order within one method is fixed.
		initListAll();
		initListSample();
		initListPrize();
		initListTop();
		getFive();
		initMsgCount();
	}

	/**
	 * Fetches up to 1000 billboard entries starting at index 0. Because the adapter is never
	 * replaced, no stale-result check is made. This method never shows cpd, but it dismisses the
	 * dialog if another loader left it showing.
	 */
	private void initListTop(){
		list_top.clear();
		adapter_top.notifyDataSetChanged();
		
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<DarenItem> hi = new HttpInvoke<DarenItem>("student_get_billboard", DarenItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);
				hi.setParam("start_index", 0);
				hi.setParam("count", 1000);
				final JResult<DarenItem> result_daren = hi.invoke(true);
				
				runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (result_daren.code == 0) {
							list_top.addAll(result_daren.items);
							adapter_top.notifyDataSetChanged();
						} else {
							Toast.makeText(StudentActivity.this, result_daren.msg, Toast.LENGTH_SHORT).show();
						}
						
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
				});
			} 
			
		}.start();
	}
	
	/**
	 * Asks the server for the unread comment count. A count of 0 hides both the number and the
	 * rl_ll2 entry that opens NewMsgActivity; a count of 3 shows "3 条新评论". It runs again when
	 * NewMsgActivity returns with a result.
	 */
	private void initMsgCount(){
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<IntItem> hi = new HttpInvoke<IntItem>("student_get_unread_msg_count", IntItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);
				final JResult<IntItem> result = hi.invoke(false);
				
				runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (result.code == 0) {
							// Runs only when code is 0, so result.item is only read after a
							// successful request.
							if (result.item.num == 0) {
								tv_count_msg.setVisibility(View.GONE);
								rl_ll2.setVisibility(View.GONE);
							} else {
								tv_count_msg.setVisibility(View.VISIBLE);
								rl_ll2.setVisibility(View.VISIBLE);
								tv_count_msg.setText(result.item.num + " 条新评论");
							}
						} else {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
				});
			} 
			
		}.start();
	}
	
	/**
	 * One worker thread makes two requests in sequence. The first fetches last month's status into
	 * dpii and toggles the badge row. The second asks for five-star homework and sets bFive. The
	 * celebration dialog is attempted only after the second request succeeds; on failure a toast
	 * is shown and no dialog appears. cpd is dismissed without an isShowing check here.
	 */
	private void getFive(){
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {	
				HttpInvoke<DarenPlayInfoItem> hi0 = new HttpInvoke<DarenPlayInfoItem>("student_get_lastmonth_daren_status", DarenPlayInfoItem.class.getName());
				hi0.setParam("student_id", myApp.tResult.id);
				final JResult<DarenPlayInfoItem> result0 = hi0.invoke(false);
				
				// On failure dpii keeps its earlier values, the false defaults from onCreate on
				// the first run.
				if (result0.code == 0) {
					dpii = result0.item;
				}
				
				runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						RelativeLayout rl_daren = (RelativeLayout) StudentActivity.this.findViewById(R.id.rl_daren);
						
						// The badge row shows when either flag is set; both flags false hides it.
						if (dpii.is_lastmonth_fivestar_daren_and_not_play || dpii.is_lastmonth_lianqin_daren_and_not_play) {
							rl_daren.setVisibility(View.VISIBLE);
						} else {
							rl_daren.setVisibility(View.GONE);
						}
						
						ImageView iv_lm_wuxing = (ImageView) StudentActivity.this.findViewById(R.id.iv_lm_wuxing);
						ImageView iv_lm_lianqin = (ImageView) StudentActivity.this.findViewById(R.id.iv_lm_lianqin);
						TextView tv_lm = (TextView) StudentActivity.this.findViewById(R.id.tv_lm);
						
						// All three parts are reset to GONE first, so each branch below only needs
						// to turn on what applies, and both flags false leaves everything hidden.
						iv_lm_wuxing.setVisibility(View.GONE);
						iv_lm_lianqin.setVisibility(View.GONE);
						tv_lm.setVisibility(View.GONE);
						
						if (dpii.is_lastmonth_fivestar_daren_and_not_play && dpii.is_lastmonth_lianqin_daren_and_not_play) {
							iv_lm_wuxing.setVisibility(View.VISIBLE);
							iv_lm_lianqin.setVisibility(View.VISIBLE);
							
							tv_lm.setVisibility(View.VISIBLE);							
							tv_lm.setText("上月5星达人，上月练琴达人");
						} else if (dpii.is_lastmonth_fivestar_daren_and_not_play) {
							iv_lm_wuxing.setVisibility(View.VISIBLE);
							
							tv_lm.setVisibility(View.VISIBLE);							
							tv_lm.setText("上月5星达人");
						} else if (dpii.is_lastmonth_lianqin_daren_and_not_play) {
							iv_lm_lianqin.setVisibility(View.VISIBLE);
							
							tv_lm.setVisibility(View.VISIBLE);							
							tv_lm.setText("上月练琴达人");
						}
						
					}
				});				
				
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_getfivestar_homework", HomeworkItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);				
				final JResult<HomeworkItem> result = hi.invoke(true);
				
				runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (result.code == 0) {
							if (result.items.size() > 0) {
								bFive = true;
							} else {
								bFive = false;
							}
							
							showStarDlg();
						} else {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}

						cpd.dismiss();
					}
				});
			} 
			
		}.start();
	}
	
	/**
	 * Shows nothing unless at least one of bFive and the two status flags is true. Otherwise one
	 * of seven messages is picked, with bFive first, then both flags together, then each flag
	 * alone. For example, bFive false with only the five-star flag set falls through to the text
	 * that names only the five-star honour.
	 */
	private void showStarDlg() {
		if (!bFive && !dpii.is_lastmonth_fivestar_daren_and_not_play && !dpii.is_lastmonth_lianqin_daren_and_not_play) {
			return;
		}

		final AlertDialog	dlg_pl	= new AlertDialog.Builder(StudentActivity.this).create();

		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();

		Window win = dlg_pl.getWindow();
		// Clearing FLAG_ALT_FOCUSABLE_IM lets this dialog window interact with the input method,
		// and the custom layout is set only after show() has created the window.
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		win.setContentView(R.layout.dialog_star_info);

		Button btn_ok = (Button) win.findViewById(R.id.btn_ok);

		TextView tv_mmm = (TextView) win.findViewById(R.id.tv_mmm);
		
		if (bFive && dpii.is_lastmonth_fivestar_daren_and_not_play && dpii.is_lastmonth_lianqin_daren_and_not_play) {
			tv_mmm.setText("恭喜您的孩子获得老师的五星好评和5个乐豆，并且成为上月的五星达人和练琴达人，请和孩子一起观看。");
		} else if (bFive && dpii.is_lastmonth_fivestar_daren_and_not_play) {
			tv_mmm.setText("恭喜您的孩子获得老师的五星好评和5个乐豆，并且成为上月的五星达人，请和孩子一起观看。");
		} else if (bFive && dpii.is_lastmonth_lianqin_daren_and_not_play) {
			tv_mmm.setText("恭喜您的孩子获得老师的五星好评和5个乐豆，并且成为上月的练琴达人，请和孩子一起观看。");
		} else if (bFive) {
			tv_mmm.setText("恭喜您的孩子获得老师的五星好评和5个乐豆，请和孩子一起观看。");
		} else if (dpii.is_lastmonth_fivestar_daren_and_not_play && dpii.is_lastmonth_lianqin_daren_and_not_play) {
			tv_mmm.setText("恭喜您的孩子成为上月的五星达人和练琴达人，请和孩子一起观看。");
		} else if (dpii.is_lastmonth_fivestar_daren_and_not_play) {
			tv_mmm.setText("恭喜您的孩子成为上月的五星达人，请和孩子一起观看。");
		} else if (dpii.is_lastmonth_lianqin_daren_and_not_play) {
			tv_mmm.setText("恭喜您的孩子成为上月的练琴达人，请和孩子一起观看。");
		}
		
		// OK hides the dialog, makes the stars visible, records the start time for the 5000 ms
		// limit, schedules the first redraw 50 ms later, and starts the sound.
		btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg_pl.dismiss();
						
						star.setVisibility(View.VISIBLE);						
						mStarTime	= System.currentTimeMillis();
						mRedrawHandler.sleep(50);
						playStarMp3();
					}				
		});
	}
	
	/**
	 * Loads the star sound from a remote URL and prepares it synchronously on the calling thread.
	 * Set-up exceptions are only printed, and start() is still called afterwards. When playback
	 * completes the player is released, and if bFive is set the user is asked whether to share the
	 * homework.
	 */
	protected void playStarMp3() {
		try {
			mPlayer.setDataSource("http://media.example/star10.mp3");
			mPlayer.prepare();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		mPlayer.start();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
			@Override 
			public void onCompletion(MediaPlayer mp) { 
				// 释放掉MediaPlayer占用的系统资源 
				mp.release(); 
				
				if (bFive) {
					AlertDialog.Builder builder = new AlertDialog.Builder(StudentActivity.this);
					builder.setMessage("把这个作业分享给小伙伴吧");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int witch) {
									
									// Takes the first item in list order with 5 or more stars. A
									// "练习记录" item gets the practice share popup, which includes a
									// story id and a frame thumbnail; any other type gets the song
									// share popup. If no item qualifies, no popup appears and the
									// dialog just closes.
									for (HomeworkItem item : list_all) {
										if (item.star >= 5) {
											if (item.h_type.compareTo("练习记录") == 0) {
												StudentActivity.this.initPop(item.id, item.video_url);
											} else {
												StudentActivity.this.initPop_song(item.id, item.video_url);
											}
											
											// pop was rebuilt just above, so it is normally not
											// showing and is opened at the bottom of the window's
											// decor view.
											if (StudentActivity.this.pop.isShowing()) {
												StudentActivity.this.pop.dismiss();
											} else {
												StudentActivity.this.pop.showAtLocation(
														StudentActivity.this.getWindow().getDecorView(),
														Gravity.BOTTOM, 0, 0);
											}
											
											break;
										}
									}
									
									dialog.dismiss();
								}
							});
					
					builder.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int witch) {
									dialog.dismiss();
								}
							});
					
					builder.create().show();
				}
			}
			
		}); 
	}

	/**
	 * Builds a full-width popup for sharing a song homework. A background drawable plus
	 * outside-touchable lets a tap outside close it. rl0 sends flag 0 (WeChat chat session) and
	 * rl1 sends flag 1 (timeline). Each action dismisses the popup before sharing.
	 */
	private void initPop_song(final String homework_id, final String video_url){
		View view = LayoutInflater.from(this).inflate(R.layout.share_menu, null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) view.findViewById(R.id.rl_cancel);
		
		rl_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		
		rl0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						
						wechatShare_song(0, homework_id, video_url);
					}				
		});
		
		rl1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						
						wechatShare_song(1, homework_id, video_url);
					}				
		});
	}
	
	/**
	 * Shares on the calling UI thread because no network call is needed. The page link carries
	 * video_url and homework_id as query parameters, and the thumbnail is the launcher icon. The
	 * transaction id is the current time in milliseconds; flag 0 selects a chat session and any
	 * other value the timeline.
	 */
	private void wechatShare_song(final int flag, final String homework_id, final String video_url) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example:1088/page/song_play.html?video_url="+video_url+"&homework_id="+homework_id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "钢琴作业评析，兴趣源自练习，随时指导进步快";
		msg.description = "钢琴作业评析，兴趣源自练习，随时指导进步快";
		
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		myApp.wx_api.sendReq(req);
	}
	
	/**
	 * Builds the same share popup as initPop_song, but its two actions go to wechatShare, which
	 * fetches a story id and a video frame first.
	 */
	private void initPop(final String homework_id, final String video_url){
		View view = LayoutInflater.from(this).inflate(R.layout.share_menu, null);
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.popwin_anim_style);

		RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
		RelativeLayout rl_cancel = (RelativeLayout) view.findViewById(R.id.rl_cancel);
		
		rl_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		
		rl0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (pop.isShowing()) {
							pop.dismiss();
						}
						
						wechatShare(0, homework_id, video_url);
					}				
		});
		
		rl1.setOnClickListener(new View.OnClickListener() {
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
	 * Runs on a worker thread because it makes two network reads: a random story id from the
	 * server, then a frame image of the video. The video URL with a Qiniu frame-grab suffix asks
	 * for a 400 by 400 jpg taken at offset 1. When no bitmap can be decoded, the message is still
	 * sent without a thumbnail. sendReq is called from this worker thread.
	 */
	private void wechatShare(final int flag, final String homework_id, final String video_url) {
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("story_get_randomid", StringResult.class.getName());
				final JResult<StringResult> result = hi.invoke(false);
				
				// With no story id (the request failed or brought none) nothing is shared.
				if (result.item == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://share.example:1088/page/practice.html?video_url="+video_url+"&storyId="+result.item.result;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "练琴得豆豆，换奖品，还有精彩的音乐小故事！";
				msg.description = "练琴得豆豆，换奖品，还有精彩的音乐小故事！";
				
				InputStream is = null;
				
				try {
					URL url = new URL(video_url+"?vframe/jpg/offset/1/w/400/h/400");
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
				req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
				myApp.wx_api.sendReq(req);
			} 
			
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Frees the media player when the screen is destroyed, whether or not the star sound was
		// ever played.
		if (mPlayer != null) {
			mPlayer.release(); 
		}
		
		super.onDestroy();
	}

	/**
	 * Time of the last Back press that showed the exit hint; 0 at first, so the first press always
	 * shows the hint.
	 */
	private long mExitTime;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Exits only when two Back presses come within 2000 ms. A press at t shows the hint; a
			// second at t+1500 finishes; a second at t+2500 shows the hint again and restarts the
			// window. Returning true keeps the default Back handling from running.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				this.finish();
			}
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * These views are declared here but assigned in onCreate, before any listener that uses them
	 * can fire.
	 */
	private RelativeLayout rl_dd, rl_ll2, rl_sample;
	private TextView tv_count_msg, tv_my_score;	
	
	private RelativeLayout rl_s_help1, rl_close1, rl_s_help2, rl_close2;
	
	private RelativeLayout rl_run_help2;
	
	/**
	 * Routes every click registered with this activity by view id; ids without a case fall to
	 * default and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			this.startActivity(new Intent(this, PersonInfoActivity.class));
			break;
		case R.id.btn_refresh:

			onRefresh();
			break;
		case R.id.btn_camera:

			onCamera();
			break;
		case R.id.rl_ll2:
			
			// The "bTeacher" extra is false for the student view. The comment count is refreshed
			// only when NewMsgActivity returns RESULT_OK with data, because onActivityResult
			// ignores other results.
			Intent intent = new Intent(this, NewMsgActivity.class);
			intent.putExtra("bTeacher", false);
			startActivityForResult(intent, REQUEST_CODE_NEW_MSG);
			
			break;
		case R.id.rl_sample:
			
			Intent i = new Intent(this, SearchSampleActivity.class);
			i.putExtra("bTeacher", false);
			startActivity(i);
			
			break;
		case R.id.rl_close1:
			
			// Closing the first help panel opens the second only while no 视唱 or 弹奏 homework has an
			// uploaded video.
			rl_s_help1.setVisibility(View.GONE);
			if (!hasHomework()) {
				rl_s_help2.setVisibility(View.VISIBLE);
			}
			
			break;
		case R.id.rl_run_help2:
			
			upFirstShichang();
			
			break;
		case R.id.rl_close2:
			
			rl_s_help2.setVisibility(View.GONE);
			
			break;
		default:
			break;
		}
	}
	

	/**
	 * Finds the first "视唱" item whose video_url is empty and starts RecordAudioActivity for it.
	 * Items with a null type are skipped. The target folder is created on external storage, or the
	 * method stops with a toast if storage is not mounted. The output is a .3gp file named by
	 * GenFileName.gen(). The item's id goes into homework_id, so the later upload is reported
	 * against it. If nothing matches, nothing happens.
	 */
	private void upFirstShichang() {
		for (HomeworkItem item : list_all) {
			if (item.h_type == null) {
				continue;
			}
			
			if (item.h_type.compareTo("视唱") == 0) {
				if (item.video_url.length() == 0) {
					String 		picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";

					if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File savedir = new File(picDir);

						if (!savedir.exists()) {
							savedir.mkdirs();
						}
					} else {
						Toast.makeText(getApplicationContext(), "无法保存音频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
						return;
					}



					final String	timeStamp = GenFileName.gen();
					final String	fileName = picDir + timeStamp + ".3gp";

					final Intent	intent	= new Intent(getApplicationContext(), RecordAudioActivity.class);
					intent.putExtra("str_img_url", item.img_url);
					intent.putExtra("str_audio_path", fileName);
					intent.putExtra("homework_id", item.id);
					
					homework_id = item.id;
					
					startActivityForResult(intent, CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE);

					// Stops after the first match, so only one recording is started per tap.
					break;
				}
			}
		}
	}

	/**
	 * Returns true if any "视唱" or "弹奏" item has a video_url longer than 10 characters. An empty or
	 * null URL does not count. It decides whether the second help panel appears.
	 */
	private boolean hasHomework(){
		boolean b = false;
		
		for (HomeworkItem item : list_all) {
			if (item.h_type == null) {
				continue;
			}
			
			if (item.h_type.compareTo("视唱") == 0 || item.h_type.compareTo("弹奏") == 0) {
				if (item.video_url != null) {
					if (item.video_url.length() > 10) {
						b = true;
						break;
					}
				}
			}
		}
		
		return b;
	}
	
	/**
	 * Returns true as soon as any item has type "练习记录", whatever its video state; the first help
	 * panel is shown only when this is false.
	 */
	private boolean hasExercise(){
		boolean b = false;
		
		for (HomeworkItem item : list_all) {
			if (item.h_type == null) {
				continue;
			}
			
			if (item.h_type.compareTo("练习记录") == 0) {
				b = true;
				break;
			}
		}
		
		return b;
	}
	
	/**
	 * Reloads homework, samples and prizes; the billboard, comment count and status are left as
	 * they were.
	 */
	private void onRefresh(){
		initListAll();
		initListSample();
		initListPrize();
	}
	
	/**
	 * Binds a new adapter over the cleared list and keeps a local reference for the staleness
	 * check below. One thread fetches the bean score first, then the prize list. The score goes
	 * into the adapter and into the text: for example, 12 shows "我有 12 个乐豆啦，继续加油吧". Only the prize
	 * list is dropped when a newer load has replaced the adapter.
	 */
	private void initListPrize() {
		list_prize.clear();
		
		adapter_prize = new PrizeAdapter(this, list_prize);
		lv_prize.setAdapter(adapter_prize);
		// A refresh during this load attaches a newer adapter; this load's rows are then dropped.
		final PrizeAdapter adapter = adapter_prize;
		
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {	
				HttpInvoke<IntItem> hi0 = new HttpInvoke<IntItem>("student_get_score1", IntItem.class.getName());
				hi0.setParam("student_id", myApp.tResult.id);			
				final JResult<IntItem> result0 = hi0.invoke(false);
				
				if (result0.code == 0) {
					adapter_prize.my_score = result0.item.num;
				}
				
				StudentActivity.this.runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (result0.code == 0) {
							tv_my_score.setText("我有 "+result0.item.num+" 个乐豆啦，继续加油吧");
						} else {
							Toast.makeText(StudentActivity.this, result0.msg, Toast.LENGTH_SHORT).show();
						}
						
						// The score step hides cpd on its own, so the dialog can close before the
						// prize list arrives.
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
				});
				
				HttpInvoke<PrizeItem> hi = new HttpInvoke<PrizeItem>("student_get_prize_list_v2", PrizeItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);				
				final JResult<PrizeItem> result = hi.invoke(true);
				
				StudentActivity.this.runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (adapter != adapter_prize) {
							return;
						}
						if (result.code == 0) {
							list_prize.addAll(result.items);
							adapter_prize.notifyDataSetChanged();
						} else {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
				});
			} 
			
		}.start();
	}

	/**
	 * Binds a new sample adapter and loads the student's samples on a worker thread; on success
	 * the rows are appended, otherwise the server message is shown in a toast.
	 */
	private void initListSample() {
		list_sample.clear();
		
		adapter_sample = new SampleAdapter(this, list_sample, false);
		lv_sample.setAdapter(adapter_sample);
		// A refresh during this load attaches a newer adapter; this load's rows are then dropped.
		final SampleAdapter adapter = adapter_sample;
		
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {	
				HttpInvoke<SampleItem> hi = new HttpInvoke<SampleItem>("student_get_sample_v2", SampleItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);				
				final JResult<SampleItem> result = hi.invoke(true);
				
				StudentActivity.this.runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (adapter != adapter_sample) {
							return;
						}
						if (result.code == 0) {
							list_sample.addAll(result.items);
							adapter_sample.notifyDataSetChanged();
						} else {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
				});
			} 
			
		}.start();
	}

	/**
	 * Loads the slider first, then up to 1000 homework items starting at index 0, both on one
	 * worker thread. After the items are appended, the help overlays are chosen: with no "练习记录"
	 * item the first help shows; otherwise, if no 视唱 or 弹奏 video has been uploaded, the second
	 * shows.
	 */
	private void initListAll(){
		list_all.clear();
		
		adapter_all = new HomeworkAdapterStudent(this, list_all);
		lv_all.setAdapter(adapter_all);
		// A refresh during this load attaches a newer adapter; this load's rows are then dropped.
		final HomeworkAdapterStudent adapter = adapter_all;
		
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<SliderItem> hi0 = new HttpInvoke<SliderItem>("slider_get_list", SliderItem.class.getName());				
				JResult<SliderItem> result0 = hi0.invoke(true);
				
				// The slider row, type 0, is added on the UI thread before the homework items
				// are appended there, so it is always the first row. If the slider
				// request fails, the list has no slider row.
				if (result0.code == 0) {
					final HomeworkItem	hw	= new HomeworkItem();
					hw.type = 0;
					hw.slider_list.addAll(result0.items);
					
					runOnUiThread(new Runnable() {
						public void run() {
							if (adapter != adapter_all) {
								return;
							}
							list_all.add(hw);
							adapter_all.notifyDataSetChanged();
						}
					});
				}
				
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_get_homework_paged", HomeworkItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);
				hi.setParam("start_index", 0);
				hi.setParam("count", 1000);
				
				final JResult<HomeworkItem> result = hi.invoke(true);
				
				StudentActivity.this.runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (adapter != adapter_all) {
							return;
						}
						if (result.code == 0) {
							list_all.addAll(result.items);
							adapter_all.notifyDataSetChanged();
							
							if (!hasExercise()) {
								rl_s_help1.setVisibility(View.VISIBLE);
							} else if (!hasHomework()) {
								rl_s_help2.setVisibility(View.VISIBLE);
							}
						} else {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						
						cpd.dismiss();
					}
				});
			} 
			
		}.start();
	}

	/**
	 * Only RESULT_OK with a non-null Intent is processed; other results are ignored. Paths routed
	 * to upload are reported as homework for homework_id, and paths routed to upload_e are
	 * reported as practice exercises. For codes F and G, a true "start_fail" extra falls back to
	 * the system camera, writing a new .mp4 under the app folder and coming back under F2 or G2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null)
		{
			data.getBooleanExtra("start_fail", false);
			
			switch (requestCode)
			{
				case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F:
				{
					boolean	bfail2 = data.getBooleanExtra("start_fail", false);
					
					if (bfail2) {
						// If storage is not mounted, the break leaves the switch, so neither the
						// camera nor an upload is started.
						String 		picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";

						if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File savedir = new File(picDir);

							if (!savedir.exists()) {
								savedir.mkdirs();
							}
						} else {
							Toast.makeText(getApplicationContext(), "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
							break;
						}

						String	timeStamp = GenFileName.gen();


						String	path	= picDir + timeStamp + ".mp4";
						File	videoFile = new File(path);
						Uri uri = Uri.fromFile(videoFile);

						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						// EXTRA_VIDEO_QUALITY 0 asks the system camera for low quality.
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
						startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F2);
					}
					else {
						String path = data.getStringExtra("str_video_path");
						upload(path);						
					}
				}
					break;
				// The system camera's result carries the file URI as data, and its path is what
				// gets uploaded.
				case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F2:
				{
					String path = data.getData().getPath();
					upload(path);
				}
					break;
				case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_G:
				{
					boolean	bfail2 = data.getBooleanExtra("start_fail", false);

					if (bfail2) {
						String 		picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";

						if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File savedir = new File(picDir);

							if (!savedir.exists()) {
								savedir.mkdirs();
							}
						} else {
							Toast.makeText(getApplicationContext(), "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
							break;
						}

						String	timeStamp = GenFileName.gen();


						String	path	= picDir + timeStamp + ".mp4";
						File	videoFile = new File(path);
						Uri uri = Uri.fromFile(videoFile);

						Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);
						startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_G2);
					}
					else {
						String path = data.getStringExtra("str_video_path");
						upload_e(path);
					}
				}
				break;
				case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_G2:
				{
					String path = data.getData().getPath();
					upload_e(path);
				}
				break;
				case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_E:
				{
					String path = data.getData().getPath();
					upload_e(path);
				}
					break;
				// The recorder returns the file path it was given in upFirstShichang; the upload
				// is reported against homework_id, which was set there.
				case CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE:
				{
					String path = data.getStringExtra("str_audio_path");
					upload(path);
				}
					break;
				case REQUEST_CODE_NEW_MSG:
					initMsgCount();
					break;
				// The "file_path" extra from the picker is uploaded as homework when the result
				// code is 9, or as a practice exercise when it is 10, the code onCamera uses.
				case REQUEST_CODE_SELECT_VIDEO:
					String file_path = data.getStringExtra("file_path");
					upload(file_path);
					break;
				case REQUEST_CODE_SELECT_VIDEO_LIANXI:
					String file_path_lianxi = data.getStringExtra("file_path");
					upload_e(file_path_lianxi);
					break;
			}
		}
	}
	
	/**
	 * Deletes the direct children of the directory and ignores each delete's result. A missing
	 * directory gives no listing, so count is 0 and nothing happens. Non-empty subdirectories are
	 * not removed, because File.delete only removes empty directories.
	 */
	private void clear_dir(String str_dir){
		File	f_dir	= new File(str_dir);
		File	arrFile[]	= f_dir.listFiles();
		int count		= (arrFile == null ? 0 : arrFile.length);
		
		for (int i = 0; i < count; i++) {
			arrFile[i].delete();
		}
	}
	
	/**
	 * Gets an upload token on a worker thread, then starts the Qiniu upload from the UI thread
	 * with the file name as the key, so the stored URL is the media host plus that name. On
	 * success the exercise is reported and the local mp4 folder is cleared right away, without
	 * waiting for the report. cpd stays up until the report finishes or an error path closes it.
	 */
	private void upload_e(final String path) {
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
				final JResult<StringResult> result=hi.invoke(false);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (result.code == 0) {
							File file = new File(path);
							
							MyApp.um.put(file, file.getName(), result.item.result, new UpCompletionHandler() {
										
								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									if (!info.isOK()) {
										failed(cpd, "上传失败");
										return;
									}
									student_up_exercise("http://media.example/"+file.getName());
									clear_dir(Environment.getExternalStorageDirectory().getAbsolutePath() +"/letongmvp/mp4/");
								}
							} ,null);
						} else {
							cpd.dismiss();
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} 
			
		}.start();
	}
	
	/**
	 * Works like upload_e, except that a successful upload is reported as homework through
	 * student_up_homework, which needs homework_id.
	 */
	private void upload(final String path) {
		cpd.show();
		
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
				final JResult<StringResult> result=hi.invoke(false);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (result.code == 0) {
							File file = new File(path);
							
							MyApp.um.put(file, file.getName(), result.item.result, new UpCompletionHandler() {
										
								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									if (!info.isOK()) {
										failed(cpd, "上传失败");
										return;
									}
									student_up_homework("http://media.example/"+file.getName());
									clear_dir(Environment.getExternalStorageDirectory().getAbsolutePath() +"/letongmvp/mp4/");
								}
							} ,null);
						} else {
							cpd.dismiss();
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} 
			
		}.start();
	}
	
	/**
	 * Reports the uploaded URL for homework_id. On success initListAll reloads the list, which
	 * shows and later hides cpd itself; on failure the server message is shown in a toast.
	 */
	private void student_up_homework(final String video_url) {
		new Thread(){

			@Override
			public void run() {
				if (homework_id == null || homework_id.length() <= 0) {
					return;
				}
				
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_up_homework", HomeworkItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);
				hi.setParam("homework_id", homework_id);
				hi.setParam("video_url", video_url);
				
				final JResult<HomeworkItem> result = hi.invoke(false);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (result.code==0) {
							initListAll();
						} else
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						
						StudentActivity.this.cpd.dismiss();
					}
				});
			} 
			
		}.start();
	}
	
	/**
	 * Reports the uploaded URL as a practice exercise without a homework id. On success the list
	 * is reloaded and the user is told 2 beans were earned.
	 */
	private void student_up_exercise(final String video_url) {
		new Thread(){

			@Override
			public void run() {
				HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>("student_up_exercise", HomeworkItem.class.getName());
				hi.setParam("student_id", myApp.tResult.id);
				hi.setParam("video_url", video_url);
				
				final JResult<HomeworkItem> result = hi.invoke(false);
				
				runOnUiThread(new Runnable() {
							
					@Override
					public void run() {
						if (result.code == 0) {
							initListAll();							
							Toast.makeText(StudentActivity.this, "上传成功，获得2个乐豆", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(StudentActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}							

						cpd.dismiss();
					}
				});
			} 
			
		}.start();
	}

	/**
	 * Creates the mp4 folder if needed and opens SelectVideoActivity on it. The chosen file comes
	 * back under REQUEST_CODE_SELECT_VIDEO_LIANXI and goes to upload_e, which later empties this
	 * same folder.
	 */
	private void onCamera(){
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/mp4/";
		File f = new File(dir);
		
		if (!f.exists()) {
			f.mkdirs();
		}	
		
		Intent i = new Intent(getApplicationContext(), SelectVideoActivity.class);
		i.putExtra("dir", dir);
		startActivityForResult(i, REQUEST_CODE_SELECT_VIDEO_LIANXI);
	}

	/**
	 * The four tabs are kept exclusive by hand, and every call hides all four panels first.
	 * Unchecking the other tabs with setChecked(false) calls this method again with isChecked
	 * false, which only hides the panels. The chosen panel is made visible after those nested
	 * calls, so it is the one left showing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		lv_all.setVisibility(View.GONE);
		lv_top.setVisibility(View.GONE);
		rl_sample.setVisibility(View.GONE);
		rl_dd.setVisibility(View.GONE);
		
		switch(v.getId()){
		  case R.id.rb_all:
			if(isChecked){
				rb_sample.setChecked(false);
				rb_dd.setChecked(false);
				rb_top.setChecked(false);
				
				lv_all.setVisibility(View.VISIBLE);
			}
			break;
		  case R.id.rb_sample:
			if(isChecked){
				rb_all.setChecked(false);
				rb_dd.setChecked(false);
				rb_top.setChecked(false);
				
				rl_sample.setVisibility(View.VISIBLE);
			}
			break; 
		  case R.id.rb_dd:
			if(isChecked){
				rb_sample.setChecked(false);
				rb_all.setChecked(false);
				rb_top.setChecked(false);
				
				rl_dd.setVisibility(View.VISIBLE);
			}
			break;
		  case R.id.rb_top:
			if(isChecked){
				rb_sample.setChecked(false);
				rb_all.setChecked(false);
				rb_dd.setChecked(false);
				
				lv_top.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Drives the star animation. sleep removes any pending message 0 and schedules one more while
	 * less than 5000 ms have passed since mStarTime; otherwise it hides the stars. Each message
	 * redraws and reschedules after 30 ms, so a run of about 5 s (first frame after 50 ms) gives
	 * roughly 165 redraws. Only one message is ever pending.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			StudentActivity.this.star.invalidate();
			this.sleep(30);
		}
		
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			if (System.currentTimeMillis() - mStarTime < 5000)
				this.sendMessageDelayed(obtainMessage(0), delayMillis);
			else {
				StudentActivity.this.star.setVisibility(View.GONE);
			}
		}
	};
}
