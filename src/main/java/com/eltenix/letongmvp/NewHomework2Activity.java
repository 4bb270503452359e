/*
 * Builds a homework assignment from up to nine photos or one chosen sight-singing lesson, plus a
 * set of students and a remark, and submits it to the server. Camera and gallery results arrive in
 * onActivityResult. Each image is scaled so its longer side is 800 pixels, rewritten as a JPEG
 * under the app folder, and recorded in parallel arrays indexed by imgCount. Ten ImageViews show
 * the images, and the view at index imgCount serves as the add button. On confirm, onOK checks the
 * input and then either uploads every photo with a server-issued token and submits once all
 * uploads succeed, or submits the lesson directly. Network work runs on worker threads, and
 * outcomes are applied on the UI thread.
 */
package com.eltenix.letongmvp;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.StudentItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewHomework2Activity extends BaseActivity implements OnClickListener{
	/**
	 * Request codes let onActivityResult tell the launched screens apart; the only requirement is
	 * that every value differs from the others.
	 */
	private static final int REQUEST_CODE_VIEW_IMAGE = 1;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 4;
	private static final int REQUEST_CODE_PICK_IMAGE = 2;
	private static final int REQUEST_CODE_SELECT_STUDENT = 3;
	private static final int REQUEST_CODE_SELECT_BOOK = 5;
	private static final int REQUEST_CODE_SELECT_LESSON = 6;
	/**
	 * Evaluated once when the class loads. The trailing slash lets file names be appended
	 * directly, as the camera branch does.
	 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/letongmvp/";
	/**
	 * Target name for the camera shot. It is kept in the saved state because the camera result
	 * handler rereads the photo by this name if the activity was recreated while the camera was
	 * open.
	 */
	private String origFileName;
	private String cropFileName;
	private Uri origUri;
	private Uri cropUri;
	private File protraitFile;
	private String protraitPath;
	
	private Button btn_ok;
	private ImageButton btn_finish;
	private ListView lv_student;
	private List<StudentItem> list = new ArrayList<StudentItem>();
	private StudentAdapter2 sa;	
	private RelativeLayout rl_btn_select;
	private MyApp myApp;
	private CustomProgressDialog cpd;
	private EditText et_remark;
	private String remark;
	private String homework_urls;
	private String cropVideoName;
	
	/**
	 * Number of images held, from 0 to 9. It is also the index of the ImageView that currently
	 * acts as the add button.
	 */
	private int imgCount = 0;
	private ImageView[] ivary = new ImageView[10];   //最多9张images+1增加按钮
	private Bitmap[] bmpary = new Bitmap[9];         //最多9张image
	/**
	 * bmpfile holds full paths and filenames holds bare names, which become upload keys. Only
	 * entries below imgCount are meaningful; later entries can be stale after a deletion.
	 */
	private String[] bmpfile = new String[9];
	private String[] filenames = new String[9];
	/**
	 * Counts successful uploads in the current submit round and is compared against imgCount.
	 */
	private int ucount; 
	/**
	 * When this equals the sight-singing type, the picker menu offers a third choice: selecting a
	 * book and lesson.
	 */
	private String h_type;
	/**
	 * An empty lesson_id means photo mode. Once the lesson chain fills it, onOK takes the lesson
	 * path instead.
	 */
	private String lesson_id = "";
	private String lesson_name = "";
	private String book_id = "";
	private String book_name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_homework2);
		
		h_type = this.getIntent().getStringExtra("h_type");
		// Restores the camera target name so that the REQUEST_CODE_GETIMAGE_BYCAMERA branch can
		// find the photo after recreation.
		if(savedInstanceState!=null){
			origFileName = savedInstanceState.getString("origFileName");
		}
		
		ivary[0] = (ImageView)this.findViewById(R.id.iv1);
		ivary[1] = (ImageView)this.findViewById(R.id.iv2);
		ivary[2] = (ImageView)this.findViewById(R.id.iv3);
		ivary[3] = (ImageView)this.findViewById(R.id.iv4);
		ivary[4] = (ImageView)this.findViewById(R.id.iv5);
		ivary[5] = (ImageView)this.findViewById(R.id.iv6);
		ivary[6] = (ImageView)this.findViewById(R.id.iv7);
		ivary[7] = (ImageView)this.findViewById(R.id.iv8);
		ivary[8] = (ImageView)this.findViewById(R.id.iv9);
		ivary[9] = (ImageView)this.findViewById(R.id.iv10);
		
		// Each listener captures its slot index. Tapping the slot equal to imgCount adds an image,
		// tapping a lower slot opens the viewer, and higher slots do nothing. For example, with 3
		// images, slot 3 adds, slot 1 views, and slot 5 is ignored.
		for(int i=0;i<10;i++){
			final int index = i;
			ivary[i].setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(imgCount == index){
						// The picker opens only while fewer than nine images exist, which keeps
						// showNewPhoto within the array bounds.
						if(imgCount<=8){
							if(h_type.compareTo("视唱") == 0){
								selectImageShichang();
							}else{
								selectImage();
							}
						}
						// With nine images, slot 9 is the add slot but cannot add, so its
						// background is cleared.
						if(imgCount==9){
							ivary[9].setBackgroundColor(0x00FFFFFF);
						}
					}else if(imgCount>index){
						Intent ii = new Intent(NewHomework2Activity.this,ViewImageLocalActivity.class);
						ii.putExtra("index", index);
						ii.putExtra("file", bmpfile[index]);
						startActivityForResult(ii, REQUEST_CODE_VIEW_IMAGE);
					}
				}
			});
		}
		
		myApp = (MyApp)getApplication();
		cpd = CustomProgressDialog.createDialog(this);		
		btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_finish = (ImageButton)this.findViewById(R.id.btn_finish);
		
		btn_ok.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		
		lv_student = (ListView)this.findViewById(R.id.lv_student);
		// The adapter keeps this same list instance, so initList only needs to refill it and
		// notify.
		sa = new StudentAdapter2(this, list);
		lv_student.setAdapter(sa);
		
		rl_btn_select = (RelativeLayout)this.findViewById(R.id.rl_btn_select);
		rl_btn_select.setOnClickListener(this);
		
		et_remark = (EditText)this.findViewById(R.id.et_remark);
	}
	
	/**
	 * Shows a three-button menu: camera, gallery, or book selection. The book result then chains
	 * into lesson selection in onActivityResult.
	 */
	protected void selectImageShichang() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		
		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_shichang);
		
		Button btn_top = (Button)win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button)win.findViewById(R.id.btn_bottom);
		Button btn_three = (Button)win.findViewById(R.id.btn_three);
		
		btn_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg_pl.dismiss();
				
				// The camera writes straight into FILE_SAVEPATH, so it is launched only when
				// external storage is mounted.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File savedir = new File(FILE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}

					// A directory that could not be created is only reported; the camera is still
					// launched.
					if (!savedir.exists()) {
						Toast.makeText(getApplicationContext(),
								"无法创建目录:" + FILE_SAVEPATH,Toast.LENGTH_LONG).show();
					}

					// One timestamp names both the original and the crop file, so the two stay
					// paired.
					String timeStamp = GenFileName.gen();
					origFileName = "osc_" + timeStamp + ".jpg";
					cropFileName = "osc_crop_" + timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH + cropFileName;
					protraitFile = new File(protraitPath);

					if (origFileName == null || origFileName.length() == 0) {
						Toast.makeText(getApplicationContext(), "timeStamp为空",
								Toast.LENGTH_LONG).show();
					}

					origUri = Uri.fromFile(new File(FILE_SAVEPATH+ origFileName));
					cropUri = Uri.fromFile(protraitFile);
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT set, the camera writes the full photo to origUri. The
					// result handler reads that file rather than the returned Intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
					startActivityForResult(intent,REQUEST_CODE_GETIMAGE_BYCAMERA);
				} else {
					Toast.makeText(getApplicationContext(),
							"无法保存照片，请检查SD卡是否挂载",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_bottom.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});
		
		btn_three.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg_pl.dismiss();
				// The book type restricts the chooser to sight-singing books; the book_id it
				// returns feeds the lesson chooser.
				Intent i = new Intent(NewHomework2Activity.this, SelectBookActivity.class);
				i.putExtra("book_type", "视唱");
				startActivityForResult(i, REQUEST_CODE_SELECT_BOOK);
			}
		});
	}

	/**
	 * Same camera and gallery menu as selectImageShichang, without the book option.
	 */
	protected void selectImage() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		
		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_nh);
		
		Button btn_top = (Button)win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button)win.findViewById(R.id.btn_bottom);
		
		btn_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg_pl.dismiss();
				
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File savedir = new File(FILE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}

					if (!savedir.exists()) {
						Toast.makeText(getApplicationContext(),
								"无法创建目录:" + FILE_SAVEPATH,Toast.LENGTH_LONG).show();
					}

					String timeStamp = GenFileName.gen();
					origFileName = "osc_" + timeStamp + ".jpg";
					cropFileName = "osc_crop_" + timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH + cropFileName;
					protraitFile = new File(protraitPath);

					if (origFileName == null || origFileName.length() == 0) {
						Toast.makeText(getApplicationContext(), "timeStamp为空",
								Toast.LENGTH_LONG).show();
					}

					origUri = Uri.fromFile(new File(FILE_SAVEPATH+ origFileName));
					cropUri = Uri.fromFile(protraitFile);
					
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
					startActivityForResult(intent,REQUEST_CODE_GETIMAGE_BYCAMERA);
				} else {
					Toast.makeText(getApplicationContext(),
							"无法保存照片，请检查SD卡是否挂载",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_bottom.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results fall through, so backing out of a picker leaves all state
		// unchanged.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case REQUEST_CODE_SELECT_STUDENT:
				initList();
				break;
			// The viewer returns the slot index and a delete flag; only a deletion changes
			// anything here.
			case REQUEST_CODE_VIEW_IMAGE:
				Bundle b1 = data.getExtras();
				Boolean bDel = b1.getBoolean("del");
				int index1 = b1.getInt("index");
				String file = b1.getString("file");
				if(bDel){
					delImage(index1,file);
				}				
				break;
			case REQUEST_CODE_PICK_IMAGE:
				Uri uri = data.getData();
				// Resolves the gallery Uri to a file path through the DATA column of the first
				// row.
				String[] fpc = {MediaStore.Images.Media.DATA};
				Cursor cs = getContentResolver().query(uri, fpc, null, null, null);
				cs.moveToFirst();
				int index = cs.getColumnIndex(fpc[0]);
				String path = cs.getString(index);
				cs.close();

				// Decodes in two passes: bounds first, then with a sample size that keeps roughly
				// 1280*1280 pixels. For example, a 4000x3000 photo gives
				// ceil(sqrt(12000000/1638400)) = 3, which rounds to 4 and decodes at 1000x750.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inSampleSize = computeSampleSize(opts, -1, 1280*1280);
				opts.inJustDecodeBounds = false;
				Bitmap bitmapOrg = BitmapFactory.decodeFile(path, opts);
				// No bitmap means the pick gave no readable image file, so no slot is added.
				if(bitmapOrg==null){
					break;
				}
				// Scales so the longer side becomes 800, which can enlarge small images too. For
				// example, 1000x750 uses a scale of 0.8 and gives 800x600, while 400x300 uses a
				// scale of 2.
				int width = bitmapOrg.getWidth();
				int height = bitmapOrg.getHeight();
				int max = width>height?width:height;
				float scale = (float)800.0/max;
				width = (int)(width*scale);
				height = (int)(height*scale);
				Bitmap bitmapNew = Bitmap.createScaledBitmap(bitmapOrg, width, height, true);
				
				// A fresh timestamp name means the gallery original is never overwritten; a
				// leftover file with the same name is replaced.
				String picDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/letongmvp/";
				String timeStamp = GenFileName.gen();
				String path_p = picDir+timeStamp+".jpg";
				String filename = timeStamp + ".jpg";
				File f = new File(path_p);
				if(f.exists()){
					f.delete();
				}
				// The parent directory is created here because the gallery path may run without
				// the camera branch ever having made the folder.
				f.getParentFile().mkdirs();
			    // Write errors are only logged. showNewPhoto still runs and leaves the view's
			    // image unset if the file cannot be decoded.
			    try {
			        FileOutputStream out = new FileOutputStream(f);
			        bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, out);
			        out.flush();
			        out.close();                         
			    } catch (FileNotFoundException e) {
			        e.printStackTrace();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
				
				showNewPhoto(path_p,filename);			
				break;
				
			// Rereads the photo the camera wrote to FILE_SAVEPATH plus origFileName, then applies
			// the same sampling, 800-pixel scaling and JPEG rewrite as the gallery branch. If
			// decoding fails, no slot is added.
			case REQUEST_CODE_GETIMAGE_BYCAMERA:
				BitmapFactory.Options opts2 = new BitmapFactory.Options();
				opts2.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(FILE_SAVEPATH+origFileName, opts2);
				opts2.inSampleSize = computeSampleSize(opts2, -1, 1280*1280);
				opts2.inJustDecodeBounds = false;
				Bitmap bitmapOrg2 = BitmapFactory.decodeFile(FILE_SAVEPATH+origFileName,opts2);
				if(bitmapOrg2!=null){
					int width2 = bitmapOrg2.getWidth();
					int height2 = bitmapOrg2.getHeight();
					int max2 = width2>height2?width2:height2;
					float scale2 = (float)800.0/max2;
					width2 = (int)(width2*scale2);
					height2 = (int)(height2*scale2);
					Bitmap bitmapNew2 = Bitmap.createScaledBitmap(bitmapOrg2, width2, height2, true);
					
					String picDir2 = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/letongmvp/";
					String timeStamp2 = GenFileName.gen();
					String path_p2 = picDir2+timeStamp2+".jpg";
					String filename2 = timeStamp2 + ".jpg";
					File f2 = new File(path_p2);
					if(f2.exists()){
						f2.delete();
					}
				    try {
				        FileOutputStream out = new FileOutputStream(f2);
				        bitmapNew2.compress(Bitmap.CompressFormat.JPEG, 100, out);
				        out.flush();
				        out.close();                         
				    } catch (FileNotFoundException e) {
				        e.printStackTrace();
				    } catch (IOException e) {
				        e.printStackTrace();
				    }
				
					showNewPhoto(path_p2,filename2);
				}
						     
				break;
				
			// Keeps the book name for the label and immediately opens the lesson chooser for that
			// book.
			case REQUEST_CODE_SELECT_BOOK:
				book_id = data.getStringExtra("book_id");
				book_name = data.getStringExtra("book_name");	
				Intent isc = new Intent(this, SelectLessonForShichangActivity.class);
				isc.putExtra("book_id", book_id);
				startActivityForResult(isc, REQUEST_CODE_SELECT_LESSON);
				break;
				
			// After a lesson is chosen, the image grid is hidden and the label is shown. From here
			// on, onOK submits the lesson even if photos were added earlier.
			case REQUEST_CODE_SELECT_LESSON:
				lesson_id = data.getStringExtra("lesson_id");
				lesson_name = data.getStringExtra("lesson_name");
				
				LinearLayout ll_imgs = (LinearLayout)this.findViewById(R.id.ll_imgs);
				TextView tv_lesson = (TextView)this.findViewById(R.id.tv_lesson);
				
				ll_imgs.setVisibility(View.GONE);
				tv_lesson.setVisibility(View.VISIBLE);
				
				tv_lesson.setText("已选择视唱谱子: "+book_name+" - "+ lesson_name);
				
				break;
			}
		}
	}

	
	/**
	 * Removes an entry by moving every later path and name down one place; refreshImage then
	 * reloads the bitmaps. For example, with 4 images, deleting index 1 moves entries 2 and 3 to 1
	 * and 2 and leaves imgCount at 3.
	 */
	private void delImage(int index, String file) {
		// shift the following images down by one
		if(index<imgCount-1){
			for(int i=index;i<imgCount-1;i++){
				bmpfile[i] = bmpfile[i+1];
				filenames[i] = filenames[i+1];
			}
		}
		imgCount--;
		
		refreshImage();
	}
	
	/**
	 * Clears all ten views, reloads a thumbnail for each held image, and marks the slot at
	 * imgCount as the add button. imgCount is at most 8 after a deletion, so that index is in
	 * range.
	 */
	private void refreshImage() {
		for(int i=0;i<10;i++){
			ivary[i].setImageBitmap(null);
			ivary[i].setBackgroundColor(0x00FFFFFF);
		}
		for(int i=0;i<imgCount;i++){
			bmpary[i] = loadImgThumbnail(bmpfile[i]);
			if(bmpary[i]!=null){
				ivary[i].setImageBitmap(bmpary[i]);	
			}
		}
		ivary[imgCount].setBackgroundResource(R.drawable.imgadd2);
	}

	/**
	 * Appends an image at slot imgCount. The add background moves to the next slot only when that
	 * slot is at most 8, so after the ninth image no add button is drawn.
	 */
	private void showNewPhoto(String path_p,String filename) {
		if(imgCount<=7){
			ivary[imgCount+1].setBackgroundResource(R.drawable.imgadd2);
		}
		imgCount++;
		
		bmpary[imgCount-1] = loadImgThumbnail(path_p);
		bmpfile[imgCount-1] = path_p;
		filenames[imgCount-1] = filename;
		if(bmpary[imgCount-1]!=null){
			ivary[imgCount-1].setImageBitmap(bmpary[imgCount-1]);			
		}
	}
	
	/**
	 * Decodes the whole file without sampling; the files stored here were already scaled to 800
	 * pixels on the longer side.
	 */
	private Bitmap loadImgThumbnail(String filePath) {
		return getBitmapByPath(filePath);
	}
	
	/**
	 * Returns null when the file is missing or decoding runs out of memory. Close errors are
	 * ignored, including the case where the stream never opened.
	 */
	private Bitmap getBitmapByPath(String filePath) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis, null, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e) {

			}
		}
		return bitmap;
	}
	
	/**
	 * Rounds the initial size up to a power of two when it is 8 or less, otherwise up to the next
	 * multiple of 8. For example, 3 becomes 4, 9 becomes 16, and 17 becomes 24.
	 */
	private int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);

		// round up to a power of two, or to a multiple of 8 above 8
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
	 * lowerBound is the smallest whole factor that keeps the pixel count within maxNumOfPixels.
	 * upperBound comes from minSideLength and is 128 when minSideLength is -1; a value of -1
	 * disables each limit.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w/ minSideLength), Math.floor(h / minSideLength));

		// When the two limits conflict, the pixel budget wins. Every caller here passes -1 for the
		// side length, so the result is always lowerBound.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the camera file name survives recreation.
		outState.putString("origFileName", origFileName);
	}

	/**
	 * Rebuilds the shown students from the checked entries in the application-wide student list.
	 */
	private void initList(){
		list.clear();
		for(StudentItem item : myApp.student_list){
			if(item.bCheck){
				list.add(item);
			}
		}
		sa.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			onOK();
			break;
		case R.id.rl_btn_select:
			Intent i = new Intent(NewHomework2Activity.this,SelectStudentActivity.class);
			this.startActivityForResult(i, REQUEST_CODE_SELECT_STUDENT);
			break;
		case R.id.btn_finish:
			// Closing reports a cancel to the caller.
			this.setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void onOK() {
		// Checks run in order: content, then students, then remark. The first failure shows a
		// message and stops. The photo check is skipped once a lesson is chosen.
		if(lesson_id.length()==0 && imgCount==0){
			Toast.makeText(this, "请选择一张或多张照片", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(list.size()==0){
			Toast.makeText(this, "请选择一位或多位学员", Toast.LENGTH_SHORT).show();
			return;
		}
		
		remark = et_remark.getText().toString();
		if(remark.length()==0){
			Toast.makeText(this, "请输入作业要求", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Reset so that a retry after a failed round does not append to URLs from the earlier
		// attempt.
		homework_urls = "";
		
		if(lesson_id.length()==0){
			uploadPhotos();			
		}else{
			addHomeworkFromLesson();
		}
	}

	/**
	 * Fetches an upload token on a worker thread, then queues one upload per image, using its file
	 * name as the key. URLs are appended in image order with a trailing comma. When ucount reaches
	 * imgCount, the last comma is trimmed and addHomework submits. For example, two images yield
	 * "…a.jpg,…b.jpg" after trimming.
	 */
	private void uploadPhotos() {
		// Reset before the uploads are queued, so each round counts only its own completions.
		ucount = 0;
		cpd.show();
		Thread t = new Thread(){
			public void run(){
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
				JResult<StringResult> result = hi.invoke(false);
				if(result.code==0){
					for(int i=0;i<imgCount;i++){
						File file = new File(bmpfile[i]);
						homework_urls+="http://cdn.example/"+filenames[i]+",";
						MyApp.um.put(file, filenames[i], result.item.result, new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info,JSONObject response) {
								// A failed upload is not counted, so this round never submits the homework.
								if(!info.isOK()){
									// A missing file is reported at once on the calling worker thread.
									failed(cpd, "上传失败");
									return;
								}
								ucount++;
								if(ucount==imgCount){
									homework_urls = homework_urls.substring(0,homework_urls.length()-1);
									addHomework();
								}
							}
						}, null);
					}
				}else{
					// A token failure passes the server message, together with the progress
					// dialog, to failed, and no upload starts.
					failed(cpd, result.msg);
				}
			}
		};
		t.start();
	}

	/**
	 * Joins the ids of the students that are still checked with commas, trimming the trailing
	 * comma only when at least one id exists. It then posts the URLs, type and remark. On the UI
	 * thread, success returns RESULT_OK and finishes; otherwise the server message is shown. The
	 * dialog is dismissed in both cases.
	 */
	private void addHomework() {
		Thread t = new Thread(){
			public void run(){
				String student_ids = "";
				for(StudentItem si : list){
					if(si.bCheck){
						student_ids+=si.id+",";
					}
				}
				if(student_ids.length()>0){
					student_ids = student_ids.substring(0, student_ids.length()-1);
				}
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("teacher_add_homework3", StringResult.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("homework_urls", homework_urls);
				hi.setParam("student_ids", student_ids);
				hi.setParam("h_type", h_type);
				hi.setParam("remark", remark);
				final JResult<StringResult> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					public void run() {
						if(result.code==0){
							setResult(RESULT_OK);
							finish();
						}else{
							Toast.makeText(NewHomework2Activity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		};
		t.start();
	}
	
	/**
	 * Same flow as addHomework, except that it posts the chosen lesson_id in place of the photo
	 * URLs and type.
	 */
	private void addHomeworkFromLesson() {
		Thread t = new Thread(){
			public void run(){
				String student_ids = "";
				for(StudentItem si : list){
					if(si.bCheck){
						student_ids+=si.id+",";
					}
				}
				if(student_ids.length()>0){
					student_ids = student_ids.substring(0, student_ids.length()-1);
				}
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("teacher_add_homework_shichang", StringResult.class.getName());
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("lesson_id", lesson_id);
				hi.setParam("student_ids", student_ids);
				hi.setParam("remark", remark);
				final JResult<StringResult> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					public void run() {
						if(result.code==0){
							setResult(RESULT_OK);
							finish();
						}else{
							Toast.makeText(NewHomework2Activity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		};
		t.start();
	}
}
