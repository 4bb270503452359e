/*
 * Shows one homework item and its discussion thread to a teacher, and lets the teacher post text,
 * a camera photo or a video to that thread. onCreate reads homework_id from the launching intent,
 * then initHomework and initList each call the server on a background thread and apply the result
 * on the UI thread, with cpd shown while they run. Media posts run in two steps: onActivityResult
 * turns a camera shot into a resized JPEG or resolves a picked video to a file path, then
 * upload_pic or upload fetches a token, passes the file and a key to MyApp.um.put, and on success
 * posts the media URL with teacher_add_bbs4 and appends the returned item to list. The key for
 * that URL lives in fields (origFileName, cropVideoName, answer_local_name) set before the capture
 * or upload starts, and the first two are carried across activity recreation by
 * onSaveInstanceState.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// 支持图文、视频
@SuppressLint("NewApi")
public class BbsListWithheadTeacherActivity extends BaseActivity implements
		OnClickListener {

	private ListView lv;
	/**
	 * Backing data for adapter. initList clears and refills it, and each successful post appends
	 * one item followed by notifyDataSetChanged, always inside runOnUiThread or on the calling UI
	 * thread.
	 */
	private List<BbsDetailItem> list = new ArrayList<BbsDetailItem>();
	/**
	 * Replaced on every initList call, so the post handlers reach the current adapter through this
	 * field.
	 */
	private BbsDetailAdapter adapter;
	/**
	 * Taken from the launching intent in onCreate and sent as a parameter with every request this
	 * screen makes.
	 */
	public String homework_id;
	private MyApp myApp;
	/**
	 * The four option rows inside ll_dlg; each one hides ll_dlg before starting its action.
	 */
	private RelativeLayout layoutTakePhoto, layoutRecordVideo, layoutPickVideo,
			layoutSelectBbsVideo;
	private LinearLayout ll_dlg;
	private ImageButton btn_c, btn_refresh;
	private EditText et_b;
	private Button btn_send;
	private CustomProgressDialog cpd;
    private TextView tv_date,tv_remark,tv_type;
    private QiniuImageView iv_homework,iv_answer;
    private ImageView iv_bofang;
    private RelativeLayout rl_answer,rl_homework;
    /**
     * Stays null until homework_get_detail succeeds; onHomework and onPlay return without doing
     * anything while it is null, so taps before loading or after a failed load are ignored.
     */
    private HomeworkItem item=null;
    /**
     * Reassigned both when the camera is launched and when its result arrives.
     */
    private String protraitPath="";
    /**
     * Full path of the resized JPEG written in the camera result; upload_pic reads the file from
     * here.
     */
    private String answer_local_path="";
    /**
     * File name part of answer_local_path; upload_pic uses it both as the storage key and as the
     * tail of the posted media URL.
     */
    private String answer_local_name="";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen recreated while the camera or the recorder is open gets back the names they write to.
		if (savedInstanceState != null) {
			origFileName = savedInstanceState.getString("origFileName");
			cropVideoName = savedInstanceState.getString("cropVideoName");
		}
		setContentView(R.layout.activity_bbslist_withhead_teacher);
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		homework_id = getIntent().getStringExtra("homework_id");

		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		lv = (ListView) findViewById(R.id.lv_bbs);

		btn_refresh.setOnClickListener(this);

		ll_dlg = (LinearLayout) findViewById(R.id.ll_dlg);
		layoutTakePhoto = (RelativeLayout) findViewById(R.id.rla);
		layoutRecordVideo = (RelativeLayout) findViewById(R.id.rlb);
		layoutPickVideo = (RelativeLayout) findViewById(R.id.rlc);
		layoutSelectBbsVideo = (RelativeLayout) findViewById(R.id.rld);
		layoutTakePhoto.setOnClickListener(this);
		layoutRecordVideo.setOnClickListener(this);
		layoutPickVideo.setOnClickListener(this);
		layoutSelectBbsVideo.setOnClickListener(this);

		btn_c = (ImageButton) findViewById(R.id.btn_c);
		et_b = (EditText) findViewById(R.id.et_b);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_c.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		
		tv_date=(TextView)this.findViewById(R.id.tv_date);
        tv_remark=(TextView)this.findViewById(R.id.tv_remark);    	
        tv_type=(TextView)this.findViewById(R.id.tv_type);
        
        iv_homework=(QiniuImageView)this.findViewById(R.id.iv_homework);
        iv_answer=(QiniuImageView)this.findViewById(R.id.iv_answer);
        rl_answer=(RelativeLayout)this.findViewById(R.id.rl_answer);    
        rl_homework=(RelativeLayout)this.findViewById(R.id.rl_homework);
        
        iv_bofang=(ImageView)this.findViewById(R.id.iv_bofang);
        iv_bofang.setOnClickListener(this);
        iv_homework.setOnClickListener(this);	

        // Both loads start at once on separate threads and share the single cpd dialog.
        initHomework();
		initList();
	}
    /**
     * Fetches the homework detail and sets the header: date label, remark, type text, the homework
     * thumbnail and the answer thumbnail, and which rows are visible, all chosen by item.h_type.
     */
    private void initHomework(){
        cpd.show();
        new Thread() {
            public void run() {
            	
                final HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>(
                        "homework_get_detail",
                        HomeworkItem.class.getName());
                hi.setParam("homework_id",homework_id);
                // Runs on the worker thread; every view change below is deferred to the UI thread.
                final JResult<HomeworkItem> result = hi.invoke(false);
                
                BbsListWithheadTeacherActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // item is only assigned on success, so a failed load leaves it null and
                        // the tap handlers stay inert.
                        if(result.code==0){
                            item=result.item;
                            if(item.h_type.compareTo("练习记录")==0){
                                // create_date must hold at least ten characters, or substring
                                // throws StringIndexOutOfBoundsException on the UI thread.
                                tv_date.setText(item.create_date.substring(0,10)+" 练习记录");
                                rl_homework.setVisibility(View.GONE);
                                
                            }
                            else{
                                tv_date.setText(item.create_date.substring(0,10)+" 课程作业");
                                rl_homework.setVisibility(View.VISIBLE);
                            }
                            tv_remark.setText(item.remark);
                            tv_type.setText(item.h_type);

                            // For "听奏" the homework row shows a fixed drawable and the answer row
                            // is hidden; every other type loads img_url as a thumbnail and shows
                            // the answer row.
                            if(item.h_type.compareTo("听奏")==0){
                                iv_homework.setImageResource(R.drawable.zhinengerji);
                                rl_answer.setVisibility(View.GONE);
                                
                            }
                            else {
                                // The query suffix asks the storage service for a thumbnail
                                // bounded to 400 by 400.
                                iv_homework.setImageUrl(item.img_url+"?imageView2/2/w/400/h/400");
                                rl_answer.setVisibility(View.VISIBLE);
                                

                            }
                            // The answer image is chosen per type; for a type matching none of
                            // these branches iv_answer keeps whatever the layout gave it.
                            if(item.h_type.compareTo("试唱")==0||item.h_type.compareTo("视唱")==0){
                                iv_answer.setImageResource(R.drawable.homework_done);

                            }
                            else if(item.h_type.compareTo("弹奏")==0){
                                // The suffix asks for a JPEG frame taken from the video at offset
                                // 1, bounded to 400 by 400.
                                iv_answer.setImageUrl(item.video_url+"?vframe/jpg/offset/1/w/400/h/400");

                            }
                            else if(item.h_type.compareTo("练习记录")==0){
                                iv_answer.setImageUrl(item.video_url+"?vframe/jpg/offset/1/w/400/h/400");

                            }
                        }
                        else{
                            Toast.makeText(BbsListWithheadTeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                        }
                        cpd.dismiss();

                    }});
            }}.start();
    }
	/**
	 * Saves the two file names that in-flight camera or recorder results depend on; onCreate reads
	 * them back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("origFileName", origFileName);
		outState.putString("cropVideoName", cropVideoName);
	}

	@Override
	public void onClick(View v) {
		// One handler serves every clickable view on this screen; the rla, rlb, rlc and rld rows
		// are the options inside ll_dlg.
		switch (v.getId()) {
		case R.id.btn_refresh:
			onRefresh();
			break;

		case R.id.btn_c:
			toggleDlgVisibility();
			break;

		case R.id.btn_send:
			onSend();
			break;

		// Camera photo: prepares file names and launches the system camera, whose result arrives
		// as REQUEST_CODE_GETIMAGE_BYCAMERA.
		case R.id.rla: {
			ll_dlg.setVisibility(View.GONE);
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File savedir = new File(FILE_SAVEPATH);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}

				// The toast does not stop the flow; the camera is launched either way.
				if (!savedir.exists()) {
					Toast.makeText(getApplicationContext(),
							"无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG)
							.show();
				}

				// origFileName and cropFileName share one timestamp, so both name the same shot.
				String timeStamp = GenFileName.gen();
				origFileName = "osc_" + timeStamp + ".jpg";
				cropFileName = "osc_crop_" + timeStamp + ".jpg";
				protraitPath=FILE_SAVEPATH+cropFileName;
				protraitFile = new File(protraitPath);

				if (origFileName == null || origFileName.length() == 0) {
					Toast.makeText(getApplicationContext(), "timeStamp为空",
							Toast.LENGTH_LONG).show();
				}

				// The camera writes the full-size image to origUri, and onActivityResult reopens
				// it only by FILE_SAVEPATH plus origFileName, which is why that name is kept in
				// the saved state.
				origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));
				cropUri = Uri.fromFile(protraitFile);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri); // EXTRA_OUTPUT里的URI会存放拍出来的图片
				startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
			} else {
				Toast.makeText(getApplicationContext(),
						"无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
			}
		}
			break;

		// Video recording: the file name chosen here is stored in cropVideoName before launch, and
		// upload uses it as the key when CAPTURE_VIDEO_ACTIVITY_REQUEST comes back.
		case R.id.rlb: {
			ll_dlg.setVisibility(View.GONE);
			String picDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/letongmvp/";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File savedir = new File(picDir);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				String timeStamp = GenFileName.gen();
				String path = picDir + timeStamp + ".mp4";
                cropVideoName=timeStamp+".mp4";
				Intent intent = new Intent(this, CapVideoActivity.class);
				// CapVideoActivity receives the full target path and reports the recorded path
				// back as str_video_path.
				intent.putExtra("full_path_mp4", path);
				startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST);
			} else {
				Toast.makeText(this, "无法保存视频，请检查SD卡是否挂载",
						Toast.LENGTH_SHORT).show();
			}
		}
			break;

		case R.id.rlc: {
			ll_dlg.setVisibility(View.GONE);
			// Lets the user pick any video through the system content chooser; the path and key
			// are worked out in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*"); 
			startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
         }
			break;

		case R.id.rld: {
			ll_dlg.setVisibility(View.GONE);
			// Opens a picker of videos for this homework; its result carries a video_url that is
			// posted without a new upload.
			Intent i = new Intent(BbsListWithheadTeacherActivity.this,
					SelectBbsvideoActivity.class);
			i.putExtra("homework_id", homework_id);
			startActivityForResult(i, REQUEST_CODE_PICK_BBSVIDEO);
		}
			break;

            case R.id.iv_homework:
                onHomework();
                
                break;
            case R.id.iv_bofang:
                onPlay();

            break;
 		default:
			break;
		}
	}

	/**
	 * Any state other than GONE, INVISIBLE included, switches the panel to GONE.
	 */
	private void toggleDlgVisibility() {
		if (ll_dlg.getVisibility() == View.GONE) {
			ll_dlg.setVisibility(View.VISIBLE);
		} else {
			ll_dlg.setVisibility(View.GONE);
		}
	}
	/**
	 * For "听奏" the audio player gets img_url as its audio address; every other type opens the
	 * multi-image viewer keyed by the homework id.
	 */
	private void onHomework() {
		if(item==null) return;
		if(item.h_type.compareTo("听奏")==0){
        	Intent i=new Intent(this,PlayTingzouActivity.class);
        	i.putExtra("str_audio_url", item.img_url);
        	startActivity(i);
		}
        else{
            Intent i=new Intent(this,ViewMultiImageActivity.class);
            i.putExtra("homework_id", item.id);
            startActivity(i);        	
        }
	}
    /**
     * "弹奏" and every unmatched type open video_url in an external player as video/mp4; "试唱" and
     * "视唱" open PlayAudioActivity with video_url as the audio and img_url as the picture.
     */
    private void onPlay() {
        if(item==null) return;
        if(item.h_type.compareTo("弹奏")==0){
            Uri uri = Uri.parse(item.video_url);
            Intent intent = new Intent(Intent.ACTION_VIEW);      
            intent.setDataAndType(uri, "video/mp4");  
            startActivity(intent);  //调用系统自带的播放器 
        }
        else if(item.h_type.compareTo("试唱")==0||item.h_type.compareTo("视唱")==0){
        	Intent i=new Intent(this,PlayAudioActivity.class);
        	i.putExtra("str_audio_url", item.video_url);
            i.putExtra("str_img_url", item.img_url);
            i.putExtra("homework_id", item.id);
            i.putExtra("title", item.h_type);
        	startActivity(i);
        }
        else {
            Uri uri = Uri.parse(item.video_url);
            Intent intent = new Intent(Intent.ACTION_VIEW);      
            intent.setDataAndType(uri, "video/mp4");  
            startActivity(intent);  //调用系统自带的播放器 
        }
    }

	/**
	 * Posts the typed text as a new thread entry and appends the returned item on success.
	 */
	private void onSend() {
        String text=et_b.getText().toString();
        // The text is Base64 encoded and prefixed with LLTT. For example "hi" encodes with
        // Base64.DEFAULT to "aGk=" plus a trailing newline, so content becomes "LLTTaGk=" followed
        // by that newline.
        String content = "LLTT" + new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
		// Only a zero-length string is rejected; text of spaces alone is sent.
		if (text.length() == 0) {
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			cpd.show();
			new Thread() {
				@Override
				public void run() {
					final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
							"teacher_add_bbs",
							BbsDetailItem.class.getName());
                    hi.setParam("homework_id", homework_id);
                    // myApp.tResult must already be set, since its id is read on the worker
                    // thread.
                    hi.setParam("teacher_id",myApp.tResult.id);
                    hi.setParam("content", content);
					final JResult<BbsDetailItem> result = hi.invoke(false);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result.code == 0) {
								// The new entry is appended locally instead of reloading the whole
								// thread.
								list.add(result.item);
								adapter.notifyDataSetChanged();
								et_b.setText("");
							} else {
								Toast.makeText(BbsListWithheadTeacherActivity.this,
										result.msg, Toast.LENGTH_SHORT).show();
							}
							cpd.dismiss();
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Offers the same three video actions as rlb, rlc and rld, as buttons in a popup dialog
	 * dismissed before each action starts.
	 */
	private void showMenuDialog() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_bbsc);

		Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		Button btn_three = (Button) win.findViewById(R.id.btn_three);

		btn_top.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				String picDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/letongmvp/";
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File savedir = new File(picDir);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}
					String timeStamp = GenFileName.gen();
					String path = picDir + timeStamp + ".mp4";
	                // As with rlb, the key is fixed here, before recording begins.
	                cropVideoName=timeStamp+".mp4";
					Intent intent = new Intent(BbsListWithheadTeacherActivity.this,
							CapVideoActivity.class);
					intent.putExtra("full_path_mp4", path);
					startActivityForResult(intent,
							CAPTURE_VIDEO_ACTIVITY_REQUEST);
				} else {
					Toast.makeText(BbsListWithheadTeacherActivity.this,
							"无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				}
			}
		});
		btn_bottom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
			}
		});
		btn_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent i = new Intent(BbsListWithheadTeacherActivity.this,
						SelectBbsvideoActivity.class);
				i.putExtra("homework_id", homework_id);
				startActivityForResult(i, REQUEST_CODE_PICK_BBSVIDEO);
			}
		});
	}

	/**
	 * Request codes 1 to 4 are distinct, and onActivityResult switches on them to tell the four
	 * flows apart.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST = 1;
	private static final int REQUEST_CODE_PICK_VIDEO = 2;
	private static final int REQUEST_CODE_PICK_BBSVIDEO = 3;
	/**
	 * Rebuilt from protraitPath in both the camera launch and the camera result.
	 */
	@SuppressWarnings("unused")
	private File protraitFile;

	private String cropFileName;
    private String cropVideoName;
	/**
	 * Computed once when the class loads; the trailing slash lets file names be appended directly.
	 */
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 4;
	/**
	 * Name of the full-size camera file, set when the camera is launched and restored in onCreate
	 * if the activity was recreated meanwhile.
	 */
	private String origFileName;
	private Uri origUri;
	private Uri cropUri;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled capture or pick, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTURE_VIDEO_ACTIVITY_REQUEST: {
				// The upload key is cropVideoName, fixed when the recorder was launched, not taken
				// from this path.
				String str_video_path = data.getStringExtra("str_video_path");
				upload(str_video_path);
			}
				break;

			case REQUEST_CODE_PICK_VIDEO: {
				// The path is resolved in order: a plain file URI, then on API 19 and later a
				// media lookup by document id, then a query on the returned URI itself, then the
				// raw URI string.
				String path = "";
                try {
                	path = data.getDataString();
                }catch(Exception exx){}

                if(path!=null && path.length()>0 && path.startsWith("file:///")){
                	path=path.replace("file://", "");
					File videoFile=new File(path);
					cropVideoName=videoFile.getName();
					upload(path);
					// This break leaves the case early, so the upload(path) at its end does not
					// run a second time.
					break;
                }else if (Build.VERSION.SDK_INT >= 19) {
                    try {
                    	String wholeID = DocumentsContract.getDocumentId(data.getData());  
                    	// A document id like "video:42" yields "42"; an id without a colon throws
                    	// ArrayIndexOutOfBoundsException, which the catch below handles.
                    	String id = wholeID.split(":")[1];  
                    	String[] column = { MediaStore.Video.Media.DATA };  
                    	String sel = MediaStore.Video.Media._ID + " = ?";  
                    	Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,   
                    	                  column, sel, new String[] { id }, null);  
                    	int columnIndex = cursor.getColumnIndex(column[0]);  
          
                    	// When no row matches, the catch below queries the URI itself.
                    	if (cursor.moveToFirst()) {  
                    	   path = cursor.getString(columnIndex);   
  	                		File videoFile=new File(path);
	            			cropVideoName=videoFile.getName();                    	   
                    	} else {
                    		cursor.close();
                    		throw new IllegalArgumentException("no video row " + id);
                    	}
                    	cursor.close();           
                    } catch (Exception e) {
                    	// Also reached when the media query returns a null cursor, since
                    	// getColumnIndex then throws.
                    	Uri selectedVideo = data.getData();
                		String[] filePathColumn = { MediaStore.Video.Media.DATA };
                		Cursor cursor = this.getContentResolver().query(selectedVideo,
                				filePathColumn, null, null, null);
                		int columnIndex = cursor==null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
                		if (columnIndex>=0 && cursor.moveToFirst()) {
                			path = cursor.getString(columnIndex);
                		}
                		if (cursor!=null) {
                			cursor.close();
                		}
                		
                		if(path==null || path.length()==0){
                			path=data.getDataString();
                		}

                		File videoFile=new File(path);
    					cropVideoName=videoFile.getName();
                    }
                } else {
            		// Before API 19 there is no document id, so only the direct query and the
            		// raw-string fallback are tried.
            		Uri selectedVideo = data.getData();
            		String[] filePathColumn = { MediaStore.Video.Media.DATA };
            		Cursor cursor = this.getContentResolver().query(selectedVideo,
            				filePathColumn, null, null, null);
            		int columnIndex = cursor==null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
            		if (columnIndex>=0 && cursor.moveToFirst()) {
            			path = cursor.getString(columnIndex);
            		}
            		if (cursor!=null) {
            			cursor.close();
            		}
            		
            		if(path==null || path.length()==0){
            			path=data.getDataString();
            		}

            		File videoFile=new File(path);
					cropVideoName=videoFile.getName();
                }
				// Runs for both the API 19+ and older branches with whatever path was resolved
				// above.
				upload(path);
			}
				break;

			case REQUEST_CODE_PICK_BBSVIDEO: {
				// Posts an already stored video by its URL, so no file upload or token request is
				// needed.
				final String video_url = data.getStringExtra("video_url");
				data.getStringExtra("video_name");

				// Read on the UI thread before the worker starts, and sent as typed, without the
				// LLTT encoding that onSend applies.
				final String text = et_b.getText().toString();
				new Thread() {
					@Override
					public void run() {
						final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
								"teacher_add_bbs4",
								BbsDetailItem.class.getName());
						hi.setParam("teacher_id", myApp.tResult.id);
						hi.setParam("homework_id", homework_id);
						if (text.length() > 0) {
							hi.setParam("content", text);
						} else {
							hi.setParam("content", "");
						}
						hi.setParam("media_url", video_url);
						// Video posts use media type "V"; upload_pic posts images with "I".
						hi.setParam("media_type", "V");
						final JResult<BbsDetailItem> result = hi.invoke(false);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.code == 0) {
									list.add(result.item);
									adapter.notifyDataSetChanged();
									et_b.setText("");
								} else {
									Toast.makeText(BbsListWithheadTeacherActivity.this,
											result.msg, Toast.LENGTH_SHORT)
											.show();
								}
								cpd.dismiss();
							}
						});
					}
				}.start();

			}
				break;
			// Resizes the camera shot so its longer side is 800 pixels, writes it as a new JPEG,
			// then uploads it.
			case REQUEST_CODE_GETIMAGE_BYCAMERA: {

                            String timeStamp = GenFileName.gen();
                            String croppedFileName=timeStamp+".jpg";
                            protraitPath=FILE_SAVEPATH+croppedFileName;
                            protraitFile = new File(protraitPath);

                    	origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));
                        cropUri = Uri.fromFile(protraitFile);

                        // With inJustDecodeBounds set, the first decode only fills outWidth and
                        // outHeight, so the sample size can be chosen before any pixels are
                        // loaded.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(FILE_SAVEPATH+origFileName, opts);
                        // Example: a 4000x3000 shot gives 12000000 / 1638400 = 7.32, whose square
                        // root rounds up to 3; computeSampleSize turns 3 into 4, so the decode
                        // yields 1000x750.
                        opts.inSampleSize = computeSampleSize(opts, -1, 1638400);
                        opts.inJustDecodeBounds = false;
                        Bitmap bitmapOrg=	BitmapFactory.decodeFile(FILE_SAVEPATH+origFileName,opts);

                        // If the file cannot be decoded, nothing is written or uploaded and no
                        // message is shown.
                        if(bitmapOrg!=null){
                        	int w=bitmapOrg.getWidth();
                        	int h=bitmapOrg.getHeight();
                        	
                        	int max=(w>h)?w:h;
                        	// Scales so the longer side becomes exactly 800. For example, 1000x750
                        	// gives scale = 0.8 and a 800x600 result. Images whose longer side is
                        	// under 800 are enlarged.
                        	float scale=800.0f/max;
                        	
                        	w=(int)(w*scale);
                        	h=(int)(h*scale);
                        	
                        	Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmapOrg, w,h, true);
                        	// 准备本地路径，上传用
                			String picDir = Environment
                					.getExternalStorageDirectory().getAbsolutePath()
                					+ "/letongmvp/";

                			// A fresh timestamp, separate from origFileName, names the resized
                			// file; this name is the upload key.
                			String timeStamp2 = GenFileName.gen();
                			answer_local_path = picDir + timeStamp2 + ".jpg";
                			answer_local_name=timeStamp2+".jpg";
                            File file = new File(answer_local_path);
			                // Removes any file left at the target path before writing.
			                if(file.exists()){
			                	file.delete();
			                }
			                FileOutputStream out;
							try {
								out = new FileOutputStream(file);
				                // Written at JPEG quality 100; if opening or writing fails, the
				                // exception is printed and upload_pic still runs.
				                resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				                out.flush();  
				                out.close();  
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
			 				
                        	
                        	upload_pic();
                        }
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Gets a token, uploads the resized JPEG at answer_local_path under answer_local_name, then
	 * posts it with teacher_add_bbs4 as an image entry.
	 */
	private void upload_pic(){
      cpd.show();
		new Thread() {
			@Override
			public void run() {              
               // 获取token
               final HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
                       "qiniu_get_token",
                       StringResult.class.getName());
                         
               
               final JResult<StringResult> result = hi.invoke(false);
               // The text box content goes out as the post's content, and the box is cleared on
               // success.
               final String text = et_b.getText().toString();
               if(result.code==0){
                 File file=new File(answer_local_path);
                 // The key answer_local_name must be unchanged until the post below runs, since
                 // the media URL is built from it.
                 MyApp.um.put(file, answer_local_name, result.item.result,
                          new UpCompletionHandler() {
                                   @Override
                                   public void complete(String key,
                                           ResponseInfo info,
                                           JSONObject response) {
                                           if (!info.isOK()) {
                                               // a missing file is reported at once, on the worker thread that called put
                                               BbsListWithheadTeacherActivity.this.failed(cpd, "上传失败");
                                               return;
                                           }

                                           // The post request runs on its own new thread rather
                                           // than inside the completion callback.
                                           new Thread() {
                                               @Override
                                               public void run() {
                                                   final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
                                                           "teacher_add_bbs4",
                                                           BbsDetailItem.class.getName());
                                                   hi.setParam("teacher_id", myApp.tResult.id);
                                                   hi.setParam("homework_id", homework_id);
                                           		if (text.length() > 0) {
													hi.setParam("content", text);
												} else {
													hi.setParam("content", "");
												}
                                                   // The media URL is a fixed host prefix followed by
                                                   // the upload key.
                                                   hi.setParam("media_url", "http://media-cdn.example/"+answer_local_name);
                                                   hi.setParam("media_type", "I");
                                               	final JResult<BbsDetailItem> result_bbs = hi.invoke(false);

                                               	BbsListWithheadTeacherActivity.this.runOnUiThread(new Runnable() {
        							@Override
        							public void run() {
        								if (result_bbs.code == 0) {
        									list.add(result_bbs.item);
        									adapter.notifyDataSetChanged();
        									et_b.setText("");
        								} else {
        									Toast.makeText(BbsListWithheadTeacherActivity.this,
        											result_bbs.msg, Toast.LENGTH_SHORT).show();
        								}
        								cpd.dismiss();
        							}
        						});
                                               }}.start();                
                                       }

                               }, 
                               new UploadOptions(null, null, false,
                                       new UpProgressHandler() {
                                           @Override
                                           public void progress(String key, double percent) {
                                               // percent is a fraction, so 0.37 shows as "进度:37%".
                                               if (cpd.isShowing()) {
                                                   cpd.setMessage("进度:" + (int) (100.0 * percent) + "%");
                                               }
                                           }
                                       }, null));
               }
               else{
                   BbsListWithheadTeacherActivity.this.failed(cpd, result.msg);
               }
			}
       }.start();         
	}
	/**
	 * Rounds the initial sample size up: values up to 8 become the next power of two and larger
	 * values the next multiple of 8. For example 3 gives 4, 8 gives 8, and 9 gives (9 + 7) / 8 * 8
	 * = 16.
	 */
	private  int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Returns the smallest factor keeping the decoded pixel count within maxNumOfPixels, or the
	 * largest keeping each side at least minSideLength; -1 turns a limit off.
	 */
	private  int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// The pixel count falls by the square of the factor, so the factor is the rounded-up
		// square root of the ratio.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt((w * h) / maxNumOfPixels));
		// With no side limit the cap is 128, and the check below lets lowerBound exceed even that.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			return lowerBound;
		}

		// With both limits off the factor is 1, meaning full size.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Gets a token, uploads the video at str_video_path under the key cropVideoName, then posts it
	 * with teacher_add_bbs4 as a video entry.
	 */
	private void upload(final String str_video_path) {
     cpd.show();
		new Thread() {
			@Override
			public void run() {              
                // 获取token
                final HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
                        "qiniu_get_token",
                        StringResult.class.getName());
                final JResult<StringResult> result = hi.invoke(false);
                if(result.code==0){
                  File file=new File(str_video_path);
                  // cropVideoName is read here and again when building the media URL, so every
                  // caller sets it before calling.
                  MyApp.um.put(file, cropVideoName, result.item.result,
                           new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key,
                                            ResponseInfo info,
                                            JSONObject response) {
                                            if (!info.isOK()) {
                                                // a missing file is reported at once, on the worker thread that called put
                                                BbsListWithheadTeacherActivity.this.failed(cpd, "上传失败");
                                                return;
                                            }

                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
                                                            "teacher_add_bbs4",
                                                            BbsDetailItem.class.getName());
                                                    hi.setParam("teacher_id", myApp.tResult.id);
                                                    hi.setParam("homework_id", homework_id);
                                                    // Video posts from this path always carry empty
                                                    // content.
                                                    hi.setParam("content", "");

                                                    hi.setParam("media_url", "http://media-cdn.example/"+cropVideoName);
                                                    hi.setParam("media_type", "V");
                                                	final JResult<BbsDetailItem> result_bbs = hi.invoke(false);

                                                	BbsListWithheadTeacherActivity.this.runOnUiThread(new Runnable() {
         							@Override
         							public void run() {
         								if (result_bbs.code == 0) {
         									list.add(result_bbs.item);
         									adapter.notifyDataSetChanged();
         									et_b.setText("");
         								} else {
         									Toast.makeText(BbsListWithheadTeacherActivity.this,
         											result_bbs.msg, Toast.LENGTH_SHORT).show();
         								}
         								cpd.dismiss();
         							}
         						});
                                                }}.start();                
                                        }

                                }, 
                                null);
                }
                else{
                    BbsListWithheadTeacherActivity.this.failed(cpd, result.msg);
                }
			}
        }.start();         
	}

	/**
	 * Reloads the whole thread; initList discards the current items first.
	 */
	private void onRefresh() {
		initList();
	}

	/**
	 * Empties list and attaches a new adapter right away, so the view shows nothing until
	 * homework_get_bbs4 returns, then fills it with result.items.
	 */
	private void initList() {
		list.clear();
		adapter = new BbsDetailAdapter(this, list, true);
		lv.setAdapter(adapter);

		cpd.show();
		new Thread() {
			@Override
			public void run() {
				final HttpInvoke<BbsDetailItem> hi = new HttpInvoke<BbsDetailItem>(
						"homework_get_bbs4",
						BbsDetailItem.class.getName());
				hi.setParam("homework_id", homework_id);
				// This call passes true and reads the item list result.items, while the post calls
				// pass false and read a single result.item.
				final JResult<BbsDetailItem> result = hi.invoke(true);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.code == 0) {
							list.addAll(result.items);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(BbsListWithheadTeacherActivity.this,
									result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();
	}
}
