/*
 * Edits an existing prize whose id, image URL, name and score arrive as intent extras and prefill
 * the form. Tapping the photo area opens a two-button dialog: the top button captures a photo with
 * the camera into FILE_SAVEPATH, and the bottom button picks one from the gallery. Either image is
 * passed to the system crop activity, which writes a 600x600 square to protraitPath, and the
 * cropped file is then shown. On OK, if protraitPath names an existing file, an upload token is
 * fetched and the file is uploaded. str_photo is replaced only after the upload succeeds, and
 * updateprize then posts the record. protraitPath is the state shared between the photo flow and
 * the submit flow; an empty path means the photo is unchanged.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class UpdatePrizeActivity extends BaseActivity implements OnClickListener {

	private EditText et_name,et_score;
	private RelativeLayout rl_photo;
	private QiniuImageView iv_photo;
	private ImageView iv_mask;
	private Button btn_ok;
	private ImageButton btn_finish;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	/**
	 * str_photo is overwritten by the "str_photo" extra in onCreate and is sent as img_url unless
	 * a new upload replaces it.
	 */
	private String name,str_name,str_score,str_photo="",prize_id;
	private int score;
	
	//保存图片路径  
    private static final String FILE_SAVEPATH = Environment  
            .getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";  
    /**
     * protraitPath starts empty, so onOK skips the upload until a capture or pick has set a crop
     * target.
     */
    private String origFileName,cropFileName,protraitPath="";  
    private File protraitFile;  
    /**
     * origUri is the crop source and cropUri the crop destination; both are rebuilt before each
     * crop is launched.
     */
    private Uri origUri;  
    private Uri cropUri;   
    //拍照  
    private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;  
    //本地图片  
    private static final int REQUEST_CODE_PICK_IMAGE = 2;  
    //返回的数据  
    private static final int REQUEST_CODE_GETIMAGE_BYCROP = 3;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updateprize);
		prize_id=getIntent().getStringExtra("prize_id");
		str_photo=getIntent().getStringExtra("str_photo");
		name=getIntent().getStringExtra("name");
		// A missing "score" extra yields 0, which the form then shows as "0".
		score=getIntent().getIntExtra("score", 0);
		initControl();
		myApp=(MyApp)getApplication();
		cpd=CustomProgressDialog.createDialog(this);
	}
	
	private void initControl(){
		et_name=(EditText)findViewById(R.id.et_name);
		et_score=(EditText)findViewById(R.id.et_score);
		rl_photo=(RelativeLayout)findViewById(R.id.rl_photo);
		iv_photo=(QiniuImageView)findViewById(R.id.iv_photo);
		iv_mask=(ImageView)findViewById(R.id.iv_mask);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		rl_photo.setOnClickListener(this);
		btn_finish=(ImageButton)findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		et_name.setText(name);
		et_score.setText(Integer.toString(score));
		iv_photo.setImageUrl(str_photo);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_finish:
			finish();
			break;
		case R.id.rl_photo:
			onPhoto();
			break;
		case R.id.btn_ok:
			onOK();
			break;
		}
	}
	
	private void onPhoto(){
		selectImage();
	}
	
	protected void selectImage(){
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win = dlg_pl.getWindow();  
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_nh);
		Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		btn_top.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg_pl.dismiss();
				// Only the camera branch needs mounted external storage, because the capture is
				// written straight into FILE_SAVEPATH.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					File savedir=new File(FILE_SAVEPATH); //创建目录  
					if(!savedir.exists()){
						savedir.mkdirs();
					}
					// If the directory still does not exist, a toast is shown, but the camera is
					// launched anyway.
					if(!savedir.exists()){
						Toast.makeText(getApplicationContext(), "无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG).show();  
					}  						
					String timeStamp = GenFileName.gen();  
					origFileName="osc_" + timeStamp + ".jpg";
					cropFileName="osc_crop_" + timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH + cropFileName;  
					protraitFile = new File(protraitPath);  
					if(origFileName==null || origFileName.length()==0){
						Toast.makeText(getApplicationContext(), "timeStamp为空", Toast.LENGTH_LONG).show();  							
					}
					// The camera writes the full image to origUri through EXTRA_OUTPUT.
					// origFileName is kept in a field because onActivityResult rebuilds the same
					// URI from it after the camera returns.
					origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));  
					cropUri = Uri.fromFile(protraitFile);  
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 启动拍照  
					intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);  
					startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);						
				}else{
					Toast.makeText(getApplicationContext(), "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT)  
					.show();
				}
			}
		});
		btn_bottom.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK); 
				intent.setType("image/*");//设置类型为任意类型的图片    
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);				
			}
		});	
	}
	
	@SuppressLint("NewApi")  
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
 
		if(resultCode == RESULT_OK) { 			
			switch (requestCode) {  
			case REQUEST_CODE_GETIMAGE_BYCAMERA:  		        
	   	        // A new timestamped crop target, without the "osc_crop_" prefix, replaces the path
	   	        // chosen in the dialog, so the crop output goes to a fresh file.
	   	        String timeStamp = GenFileName.gen();  
	   	        String cropFileName = timeStamp + ".jpg";  
	   	        protraitPath = FILE_SAVEPATH + cropFileName;  
	   	        protraitFile = new File(protraitPath);  
				origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));  
				cropUri = Uri.fromFile(protraitFile);  
				startActionCrop(origUri, cropUri);//拍照后裁剪  
		        break;  
	            //从相册中取图片  
			case REQUEST_CODE_PICK_IMAGE:  
				String path = "";
				try{
					Uri uri = data.getData();
					// A document URI has an id such as "image:42". Splitting on ":" gives "42",
					// which is matched against MediaStore's _ID to look up the file path. A URI
					// that is not a document URI throws, and the handling falls to the catch
					// branch.
					String wholeID = DocumentsContract.getDocumentId(uri);
					String id = wholeID.split(":")[1];
					String[] column = { MediaStore.Images.Media.DATA };
					String sel = MediaStore.Images.Media._ID + " = ?";
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,column, sel, new String[] { id }, null);
					int columnIndex = cursor.getColumnIndex(column[0]);  		
		        	if (cursor.moveToFirst()) {  
		        		path = cursor.getString(columnIndex);  
		        	}
			        cursor.close();
					File f=new File(path);
					this.cropFileName=f.getName();
				}catch(Exception e){
					// In the fallback, the URI itself is queried for the DATA column. If there is
					// no cursor, the raw URI path is used; if the path is still null, a toast is
					// shown and the break skips the crop.
					Uri uri = data.getData();  		        
					ContentResolver cr = this.getContentResolver();  
					String[] fpc = {MediaStore.Images.Media.DATA};  
					Cursor cs = cr.query(uri, fpc, null, null, null);   
					if (cs != null) {
						int columnIndex = cs.getColumnIndex(fpc[0]);  
						path = cs.moveToFirst() && columnIndex >= 0 ? cs.getString(columnIndex) : null;   
				        cs.close();  					
					} else {
						path = uri.getPath();
					}
					if (path == null) {
						Toast.makeText(getApplicationContext(), "从相册获取数据时出现错误", Toast.LENGTH_SHORT).show();
						break;
					}
				}
				
		        String timeStamp0 = GenFileName.gen();  
		        String cropFileName0 = timeStamp0  + ".jpg";  
		        protraitPath = FILE_SAVEPATH + cropFileName0;  
		        protraitFile = new File(protraitPath);  		                
				// The picked file becomes the crop source, and a new timestamped file under
				// FILE_SAVEPATH becomes the destination.
				origUri = Uri.fromFile(new File(path));    
				cropUri = Uri.fromFile(protraitFile);  
				startActionCrop(origUri, cropUri);//选图后裁剪  		
		        break;  
		    //裁剪后返回照片        
			case REQUEST_CODE_GETIMAGE_BYCROP:  
				// protraitPath still holds the destination set just before the crop was launched,
				// so this shows the cropped output.
				showNewPhoto(protraitPath);
				break;  
		        
			}
	    }
	}
	
	//图片裁剪
	private void startActionCrop(Uri data, Uri output) {
		// The crop is fixed at a 1:1 aspect ratio and a 600x600 output, written to the output URI
		// rather than returned in the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");// 设置数据源  
		intent.putExtra("output", output);// 设置输出路径  
		intent.putExtra("crop", "true");// 设置是否可裁剪  
		intent.putExtra("aspectX", 1);// 裁剪框比例  
		intent.putExtra("aspectY", 1);  
		intent.putExtra("outputX", 600);// 输出图片大小  
		intent.putExtra("outputY", 600);  
		startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCROP);
	}
	
	//显示新图片  
    private void showNewPhoto(String path){
    	iv_mask.setBackgroundResource(R.drawable.mask_circle);  
        // If the file is missing or decoding runs out of memory, bmp is null and the previous
        // image stays; the circular mask is applied either way.
        Bitmap bmp=loadImgThumbnail(path);
        if(bmp!=null) iv_photo.setImageBitmap(bmp);
    }


	private Bitmap loadImgThumbnail(String filePath){     		        
		return getBitmapByPath(filePath);  				
	}  	
	
	private Bitmap getBitmapByPath(String filePath) {  
	    FileInputStream fis = null;  
	    Bitmap bitmap = null;  
	    try {  
	      File file = new File(filePath);  
	      fis = new FileInputStream(file);  
	      // The stream is decoded at full size with no sampling options.
	      bitmap = BitmapFactory.decodeStream(fis,null,null);  
	    } catch (FileNotFoundException e) {  
	    	e.printStackTrace();    
	    }catch (OutOfMemoryError e) {  
	    	e.printStackTrace();    
	    }finally{
	    	try{
	    		 // fis is null when opening the file failed; the resulting exception from close is
	    		 // swallowed by the empty catch.
	    		 fis.close();
	    	}catch(Exception e){
	    		
	    	}
	    }
	    return bitmap;  
    } 
	
	private void onOK(){
		str_name=et_name.getText().toString();
		str_score=et_score.getText().toString();
		// Only emptiness is checked; the score is sent as the raw text and is not parsed as a
		// number here.
		if(str_name.length()==0 || str_score.length()==0){
			Toast.makeText(this, "信息输入不全，请检查", Toast.LENGTH_SHORT).show();
		}else{
			cpd.show();
			Thread t0=new Thread(){
				@Override
				public void run(){					
					// A cancelled capture or crop leaves no file at protraitPath, so the flow goes
					// straight to updateprize with the original str_photo.
					if(protraitPath.length()>0 && new File(protraitPath).exists()){//图片发生变化(取消的拍照或裁剪没有文件)
						HttpInvoke<StringResult> hi=new HttpInvoke<StringResult>("qiniu_get_token", 
								StringResult.class.getName());
						final JResult<StringResult> result=
								hi.invoke(false);
						if(result.code==0){
							final File file=new File(protraitPath);
							// The file name is passed to MyApp.um.put as the key, together with
							// the token from the server.
							MyApp.um.put(file, file.getName(),result.item.result, 
									new UpCompletionHandler(){    					    			
					        	public void complete(String key, ResponseInfo info, JSONObject response){  
					        		if(!info.isOK()){//空文件在本线程回调
					        			// On failure, failed receives cpd and the message, and
					        			// updateprize is never reached, so the prize record is not
					        			// changed.
					        			failed(cpd, "上传失败");
					        			return;
					        		}
					        		// The new address joins a fixed media host with the same file
					        		// name that was used as the upload key.
					        		str_photo="http://media.example/"+file.getName();//上传成功后才换图片地址
					        		// The dialog is dismissed here and shown again by updateprize.
					        		cpd.dismiss();
					        		updateprize();
				        		}
				        	}, null);
						}else{
							failed(cpd, result.msg);
						}
		          }else{
		        	  updateprize();
		          }	
				}	
			};
			t0.start();
		}
	}
	
	private void updateprize(){
		cpd.show();
		Thread t=new Thread(){
			@Override
			public void run(){
				HttpInvoke<IntItem> hi=new HttpInvoke<IntItem>(
						"teacher_update_prize", IntItem.class.getName());
				// The teacher id comes from myApp.tResult, which must already be set when this
				// activity submits, or this line fails.
				hi.setParam("teacher_id",myApp.tResult.id);
				hi.setParam("prize_id",prize_id);
				hi.setParam("img_url",str_photo);
				hi.setParam("name",str_name);
				hi.setParam("score", str_score);
				final JResult<IntItem> result=hi.invoke(false);
				runOnUiThread(new Runnable(){
					public void run() {
						// On success the caller receives RESULT_OK and this screen closes; on
						// failure the form stays open so the user can try again.
						if (result.code == 0) {
							Toast.makeText(UpdatePrizeActivity.this, "更新奖品成功", Toast.LENGTH_SHORT).show();
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							Toast.makeText(UpdatePrizeActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		};
		t.start();		
	}

}
