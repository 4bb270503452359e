/*
 * Lists the non-empty .mp4 files in the directory passed as the "dir" extra and returns the
 * checked file's path as "file_path". initList scans that directory on a worker thread, reads each
 * file's duration through getMp4Length, and swaps the results into list_video on the UI thread.
 * Recording starts in CapVideoActivity with a new file name under dir. If CapVideoActivity reports
 * "start_fail", onActivityResult falls back to the system camera app, which writes into a fixed
 * folder on external storage. Each return with a result triggers a rescan.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.LocalVideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectVideoActivity extends BaseActivity implements View.OnClickListener{

	private ListView lv_video;
	private ImageButton btn_refresh; 
	/**
	 * Touched only on the UI thread; scans build their own list and hand it over in one step.
	 */
	private List<LocalVideoItem> list_video = new ArrayList<LocalVideoItem>();
	private LocalVideoAdapter adapter_video;
	private String dir;
	private CustomProgressDialog cpd;
	private MyApp myApp;
	
	/**
	 * Request code for CapVideoActivity; the code ending in _F marks the return from the system
	 * camera fallback.
	 */
	public final static int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 1;	
	public final static int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F = 2;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_video);
		
		this.dir = this.getIntent().getStringExtra("dir");
		this.myApp = (MyApp)this.getApplication();
		this.cpd = CustomProgressDialog.createDialog(this);
		
		btn_refresh = (ImageButton)this.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		
		lv_video = (ListView)this.findViewById(R.id.lv_video);
		Button btn_ps = (Button)this.findViewById(R.id.btn_ps);
		Button btn_up = (Button)this.findViewById(R.id.btn_up);
		Button btn_cancel = (Button)this.findViewById(R.id.btn_cancel);
		btn_ps.setOnClickListener(this);
		btn_up.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
		adapter_video = new LocalVideoAdapter(this,list_video);
		lv_video.setAdapter(adapter_video);
		
		
		initList();
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
			case R.id.btn_refresh:
				initList();
				break;
			case R.id.btn_ps:
				onPS();
				break;
			case R.id.btn_up:
				String file_path = "";
				// There is no break here, so with several items checked, the last one in list
				// order supplies the path.
				for( LocalVideoItem item:list_video ){
					if( item.b_check ){
						file_path = item.file_path;
					}
				}
				if( file_path.isEmpty() ){
					Toast.makeText(
							SelectVideoActivity.this, 
							"请选择一段视频", 
							Toast.LENGTH_SHORT)
					.show();	
					break;
				}
				
				Intent i = new Intent();
				i.putExtra("file_path", file_path);
				setResult(RESULT_OK,i);
				finish();
				
				break;
			case R.id.btn_cancel:
				setResult(RESULT_CANCELED,new Intent());
				finish();
				break;
		}		
	}
	
	
	// 拍视频
	private void onPS(){
		//自己拍摄视频
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(
					this, 
					"无法保存视频，请检查SD卡是否挂载",
					Toast.LENGTH_SHORT
			).show();		
		}
		else{

			final String timeStamp = GenFileName.gen();
			// dir is joined to the generated name with no separator added, so the extra must
			// already end with one.
			final String path = dir + timeStamp + ".mp4";
			
		    Intent intent = new Intent(getApplicationContext(), CapVideoActivity.class);
		    intent.putExtra("full_path_mp4", path);
			startActivityForResult(intent,CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
		}
	}	
	
	
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data)   
    {   
        // A non-OK code or a missing result Intent skips both the fallback and the rescan.
        if( resultCode == RESULT_OK && data != null )   
        {  
        	boolean bFail = data.getBooleanExtra("start_fail", false);
        	switch(requestCode) {   
        		case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F:   	
        			initList();
    				break;
	        	case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:   	
	        		// CapVideoActivity reported that it could not start recording, so the system
	        		// camera is tried instead.
	        		if( bFail ){
	        			initList();

	        			// The fallback records into this fixed folder rather than into dir, so the
	        			// rescan of dir lists such recordings only when the two paths are the
	        			// same.
	        			final String picDir = Environment.getExternalStorageDirectory()
	        					.getAbsolutePath() + "/letongmvp/mp4/";

	        			if (!Environment.getExternalStorageState().equals(
	        					Environment.MEDIA_MOUNTED)) {
	        				Toast.makeText(
	        						this.getApplicationContext(), 
	        						"无法保存视频，请检查SD卡是否挂载",
	        						Toast.LENGTH_SHORT
	        				).show();		
	        			}
	        			else{
	        				File savedir = new File(picDir);
	        				if (!savedir.exists()) {
	        					savedir.mkdirs();
	        				}

	        				final String timeStamp = GenFileName.gen();
	        				final String path = picDir + timeStamp + ".mp4";
	        				File videoFile = new File(path);
	        				android.net.Uri uri = Uri.fromFile(videoFile);
	        				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	        				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);	

	        				// Per MediaStore.EXTRA_VIDEO_QUALITY, 0 asks the camera app for low
	        				// quality.
	        				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

	        				startActivityForResult(intent,CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE_F);
	        			}

	        		}
        			// Runs after either branch, so a normal return from CapVideoActivity also
        			// refreshes the list.
        			initList();	        							
    				break;
        	}   
        }           
    }  	

	// list数据初始化
	private void initList(){
		new Thread() {
			public void run() {
				// Scanned into a list of this scan's own; the shown list is replaced on the UI thread
				// below, so stale entries never mix with new ones, nor with another scan's.
				final List<LocalVideoItem> found = new ArrayList<LocalVideoItem>();
				File f = new File(dir);
				// A missing directory, or a null result from listFiles, yields an empty list that
				// still replaces the shown one.
				if( f.exists() ){
					File[] files = f.listFiles();
					if( files != null ){
						for( int i=0, count = files.length; i<count;i++ ){
							if(files[i].getName().toLowerCase(Locale.getDefault()).endsWith(".mp4")){
						        LocalVideoItem item = new LocalVideoItem();
						        item.file_name = files[i].getName();
						        item.file_path = files[i].getPath();
						        item.file_size = (int)files[i].length();
						        // Files of zero bytes are left out of the list.
						        if( item.file_size == 0 ){
						        	continue;
						        }
						        // Duration in milliseconds, or -1 when it cannot be read.
						        item.video_length = getMp4Length(files[i].getPath());
						        item.create_date = files[i].lastModified();
						        found.add(item);
							}
						}
					}
				}
				SelectVideoActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list_video.clear();
						list_video.addAll(found);
						adapter_video.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}	
	
	
	@SuppressLint("NewApi")
	protected int getMp4Length(String path) {
		// Stays -1 when setDataSource fails or no duration is found, because parseInt then throws
		// and the empty catch swallows the exception.
		int length = -1;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			String str_length = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			length = Integer.parseInt(str_length);			
		}catch(Exception e){
			
		}finally{
			try{
				// Released in finally so the retriever is freed on success and failure alike; an
				// error on release is ignored.
				mmr.release();
			}catch(Exception e){
			}
		}
		
        return length;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Intent i = new Intent();
		setResult(RESULT_CANCELED,i);
	}	
	
}
