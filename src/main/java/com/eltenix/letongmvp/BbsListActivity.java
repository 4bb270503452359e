/*
 * Shows the discussion posts of one homework, named by the intent's homework_id, and lets the user
 * add text posts and, as a teacher, video posts. Every server call runs on a new background thread
 * through HttpInvoke, and its result is applied on the UI thread with runOnUiThread, where list
 * and adapter change and cpd is dismissed. Video posts take one of three paths from the menu
 * opened by onC: capture, pick from the device, or choose an existing video. The first two go
 * through upload, which fetches a token, sends the file under the name held in cropVideoName, and
 * then posts its URL.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BbsListActivity extends BaseActivity implements OnClickListener {
	private ImageButton btn_refresh;
	private ListView lv;
	/**
	 * Backing data of adapter; it is cleared in initList and appended to only inside runOnUiThread
	 * blocks, so it changes only on the UI thread.
	 */
	private List<BbsDetailItem> list=new ArrayList<BbsDetailItem>();
	private BbsDetailAdapter adapter;
	private ImageButton btn_c;
	private EditText et_b;
	private Button btn_send;
	public String homework_id;
	/**
	 * Read from the intent, false if absent; it picks the add-post call in onSend, hides btn_c for
	 * students, and is passed to the adapter.
	 */
	private boolean bTeacher;
	/**
	 * One progress dialog shared by all requests, shown before a request starts and dismissed on
	 * the UI thread when its result arrives.
	 */
	private CustomProgressDialog cpd;
	private MyApp myApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbslist);
		myApp=(MyApp) getApplication();
		cpd=CustomProgressDialog.createDialog(this);
		homework_id=getIntent().getStringExtra("homework_id");
		bTeacher=getIntent().getBooleanExtra("bTeacher", false);
		this.btn_refresh=(ImageButton) this.findViewById(R.id.btn_refresh);
		this.lv=(ListView) this.findViewById(R.id.lv_bbs);
		this.btn_refresh.setOnClickListener(this);
		this.btn_c=(ImageButton) this.findViewById(R.id.btn_c);
		this.et_b=(EditText) this.findViewById(R.id.et_b);
		this.btn_send=(Button) this.findViewById(R.id.btn_send);
		this.btn_c.setOnClickListener(this);
		this.btn_send.setOnClickListener(this);
		if(!bTeacher){
			this.btn_c.setVisibility(View.GONE);
		}
		initList();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_refresh://刷新
			this.onRefresh();
			break;
		case R.id.btn_c:
			this.onC();
			break;
		case R.id.btn_send:
			this.onSend();
			break;
		}
	}
	private void onSend() {
		String text=et_b.getText().toString();
		// The post body is LLTT followed by the Base64 of the text bytes; Base64.DEFAULT ends the
		// output with a line break, so ab becomes LLTTYWI= plus a newline. It is built before the
		// empty check but only sent when the text is non-empty.
		final String remark="LLTT"+new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
		if(text.length()==0){
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		}else{
			cpd.show();
			new Thread(){
				public void run() {
					String func="student_add_bbs";
					String param="student_id";
					// Teachers post with teacher_add_bbs and teacher_id, students with
					// student_add_bbs and student_id; both send the id from myApp.tResult.
					if(bTeacher){
						func="teacher_add_bbs";
						param="teacher_id";
					}
					final HttpInvoke<BbsDetailItem> hi=new HttpInvoke<BbsDetailItem>(func,BbsDetailItem.class.getName());
					hi.setParam("homework_id",homework_id);
					hi.setParam(param,myApp.tResult.id);
					hi.setParam("content",remark);
					final JResult<BbsDetailItem> result=hi.invoke(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Code 0 means success: the new post is appended without reloading the
							// list, and the input box is cleared.
							if(result.code==0){
								list.add(result.item);
								adapter.notifyDataSetChanged();
								et_b.setText("");
							}else{
								Toast.makeText(BbsListActivity.this, result.msg, Toast.LENGTH_SHORT).show();
							}
							cpd.dismiss();
						}
					});
				};
			}.start();
		}
	}
	private void onC() {
		final AlertDialog dlg_pl=new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win=dlg_pl.getWindow();
		// Clearing FLAG_ALT_FOCUSABLE_IM lets this dialog window interact with the input method.
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_bbsc);
		Button  btn_top=(Button) win.findViewById(R.id.btn_top);
		Button  btn_bottom=(Button) win.findViewById(R.id.btn_bottom);
		Button  btn_three=(Button) win.findViewById(R.id.btn_three);
		btn_top.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();	
				String picDir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/letongmvp/";
				// Capture needs mounted external storage; the folder is created when missing, and
				// CapVideoActivity is told to write to full_path_mp4.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
				{
					File savedir = new File(picDir);
					if (!savedir.exists()) { 
						savedir.mkdirs();								 
					}
					String timeStamp = new SimpleDateFormat(
							"yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
					String path=picDir+"LETONGMVP_VIDEO_H_"+timeStamp+".mp4";
					// The bare file name, LETONGMVP_VIDEO_H_ plus a 15-character yyyyMMdd_HHmmss
					// stamp plus .mp4, is kept because upload stores the file under it and uses it
					// in the posted URL.
					cropVideoName="LETONGMVP_VIDEO_H_"+timeStamp+".mp4";
					Intent intent =  new Intent(BbsListActivity.this, CapVideoActivity.class);
					intent.putExtra("full_path_mp4", path);
					startActivityForResult(intent,CAPTURE_VIDEO_ACTIVITY_REQUEST);
				}else
					Toast.makeText(BbsListActivity.this, "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();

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
				// SelectBbsvideoActivity returns video_url for a video already stored, so no
				// upload follows this choice.
				Intent i=new Intent(BbsListActivity.this,SelectBbsvideoActivity.class);
				i.putExtra("homework_id", homework_id);
				startActivityForResult(i, REQUEST_CODE_PICK_BBSVIDEO);
			}
		});
	}
	/**
	 * Request codes tell onActivityResult which of the three menu actions returned.
	 */
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST=1;
	private static final int REQUEST_CODE_PICK_VIDEO = 2;
	private static final int REQUEST_CODE_PICK_BBSVIDEO = 3;
	private String cropVideoName;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so nothing is posted.
		if(resultCode==Activity.RESULT_OK)
		{
			switch(requestCode)
			{
			case CAPTURE_VIDEO_ACTIVITY_REQUEST:
			{
				// The capture screen returns the final path in str_video_path; cropVideoName was
				// set when capture started.
				String str_video_path=data.getStringExtra("str_video_path");
				upload(str_video_path);
			}
			break;
			case REQUEST_CODE_PICK_VIDEO:
			{
				Uri uri = data.getData();
				// The Uri is mapped to a file path through the MediaStore DATA column. The path
				// stays null when the query returns no cursor, the cursor is empty or the column
				// is missing, and then only a toast is shown.
				String[] fpc={MediaStore.Video.Media.DATA};  
				Cursor cs = getContentResolver().query(uri, fpc, null, null, null);  
				String path=null;
				if(cs!=null){
					int index = cs.getColumnIndex(fpc[0]);  
					if(cs.moveToFirst() && index>=0)
						path=cs.getString(index);
					cs.close();
				}
				if(path==null){
					Toast.makeText(this, "无法读取所选视频", Toast.LENGTH_SHORT).show();
					break;
				}
				File f=new File(path);
				cropVideoName=f.getName();
				upload(path);
			}
			break;
			case REQUEST_CODE_PICK_BBSVIDEO:
			{
				final String video_url=data.getStringExtra("video_url");
				String video_name=data.getStringExtra("video_name");
				final String text=et_b.getText().toString();
				final String remark="LLTT"+new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
				new Thread(){
					public void run() {
						// The chosen URL is posted straight away with teacher_add_bbs2; content is
						// the encoded text, or an empty string when the box is empty.
						final HttpInvoke<BbsDetailItem> hi=new HttpInvoke<BbsDetailItem>("teacher_add_bbs2",BbsDetailItem.class.getName());
						hi.setParam("teacher_id",myApp.tResult.id);
						hi.setParam("homework_id",homework_id);
						if(text.length()>0)
						hi.setParam("content",remark);
						else
						hi.setParam("content","");
						hi.setParam("video_url",video_url);
						final JResult<BbsDetailItem> result=hi.invoke(false);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(result.code==0){
									list.add(result.item);
									adapter.notifyDataSetChanged();
									et_b.setText("");
								}else{
									Toast.makeText(BbsListActivity.this, result.msg, Toast.LENGTH_SHORT).show();
								}
								cpd.dismiss();
							}
						});
					};
				}.start();
			}
			}
		}
	}
	/**
	 * Works in three steps: it fetches a token with qiniu_get_token on a new thread, sends the
	 * file with MyApp.um.put under cropVideoName, and, when the handler reports success, posts the
	 * video with teacher_add_bbs2. The text is read and encoded when the thread starts, so edits
	 * made during the upload are not sent.
	 */
	private void upload(final String str_video_path) {
		cpd.show();
		new Thread(){
			public void run() {
				HttpInvoke<StringResult> hi=new HttpInvoke<StringResult>("qiniu_get_token",StringResult.class.getName());
				final JResult<StringResult> tokenResult=hi.invoke(false);
				final String text=et_b.getText().toString();
				final String remark="LLTT"+new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
				// Without a token the file is never sent; the server message is shown and cpd is
				// dismissed.
				if(tokenResult.code==0){
					File file=new File(str_video_path);
					MyApp.um.put(file, cropVideoName, tokenResult.item.result, new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							// A failed transfer passes cpd and a message to failed and posts
							// nothing.
							if(!info.isOK()){
								failed(cpd, "上传失败");
								return;
							}
							// The post runs on its own thread so the blocking invoke stays off the
							// thread that called complete.
							new Thread(){
								public void run() {
									final HttpInvoke<BbsDetailItem> hi=new HttpInvoke<BbsDetailItem>("teacher_add_bbs2",BbsDetailItem.class.getName());
									hi.setParam("teacher_id",myApp.tResult.id);
									hi.setParam("homework_id",homework_id);
									if(text.length()>0)
									hi.setParam("content",remark);
									else
									hi.setParam("content","");
									// The URL ends with cropVideoName, the same name the file was
									// stored under.
									hi.setParam("video_url","http://video-cdn.example/"+cropVideoName);
									final JResult<BbsDetailItem> result=hi.invoke(false);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(result.code==0){
												list.add(result.item);
												adapter.notifyDataSetChanged();
												et_b.setText("");
											}else{
												Toast.makeText(BbsListActivity.this, result.msg, Toast.LENGTH_SHORT).show();
											}
											cpd.dismiss();
										}
									});
								};
							}.start();
						}
					}, null);
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BbsListActivity.this, tokenResult.msg, Toast.LENGTH_SHORT).show();
							cpd.dismiss();
						}
					});
				}
			};
		}.start();
	}
	/**
	 * 刷新
	 */
	private void onRefresh() {
		initList();
	}
	private void initList() {
		// Clearing the list and attaching a new adapter empties the screen first, so the reload
		// does not stack on posts already shown.
		list.clear();
		adapter = new BbsDetailAdapter(this, list, bTeacher);
		lv.setAdapter(adapter);
		cpd.show();
		new Thread(){
			public void run() {
				final HttpInvoke<BbsDetailItem> hi=new HttpInvoke<BbsDetailItem>("homework_get_bbs",BbsDetailItem.class.getName());
				hi.setParam("homework_id",homework_id);
				// invoke(true) is paired here with reading result.items, while the single-post
				// calls use invoke(false) and result.item.
				final JResult<BbsDetailItem> result=hi.invoke(true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(result.code==0){
							list.addAll(result.items);
							adapter.notifyDataSetChanged();
						}else{
							Toast.makeText(BbsListActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			};
		}.start();
	}
}
