/*
 * Lets a teacher add a prize with a name, a score and a picture. The picture comes from the camera
 * or the gallery, and both paths end in a square crop saved under FILE_SAVEPATH. Its path is kept
 * in protraitPath and previewed once the crop returns. On confirmation a worker thread fetches an
 * upload token with the qiniu_get_token request and passes the cropped file to MyApp.um.put. When
 * that completes it calls addprize, which sends the prize and closes the page with RESULT_OK. The
 * picture fields are shared state: the dialog handlers and onActivityResult write them, and onOK
 * reads them.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

/**
 * 添加奖品页面
 * 
 */
public class AddPrizeActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_name,et_score;
	private RelativeLayout rl_photo;
	private QiniuImageView iv_photo;
	private ImageView iv_mask;
	private Button btn_ok;
	private ImageButton btn_finish;
	
	/**
	 * Filled by onOK and read by addprize on its worker thread; str_photo holds the picture URL
	 * built from the uploaded file's name.
	 */
	private String str_name,str_score,str_photo="";

	private MyApp myApp;
	private CustomProgressDialog cpd;
	
	

	/* 请求识别码 */
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;
	private static final int REQUEST_CODE_PICK_IMAGE = 2;
	private static final int REQUEST_CODE_GETIMAGE_BYCROP = 3;

	/**
	 * Names the camera's raw photo; onActivityResult reads this field, not its local variable of
	 * the same name, to find the photo to crop.
	 */
	private String origFileName;
	private String cropFileName;
	private Uri origUri;
	private Uri cropUri;
	private File protraitFile;
	/**
	 * Stays empty until a picture option sets it, and onOK refuses to submit while it is empty or
	 * names no file (a cancelled camera or crop).
	 */
	private String protraitPath="";

	/* 图片本地路径 */
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addprize);
		initControl();
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
	}

	private void initControl() {
		et_name=(EditText) findViewById(R.id.et_name);
		et_score=(EditText) findViewById(R.id.et_score);
		rl_photo = (RelativeLayout) findViewById(R.id.rl_photo);
		iv_photo = (QiniuImageView) findViewById(R.id.iv_photo);
		iv_mask = (ImageView) findViewById(R.id.iv_mask);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		rl_photo.setOnClickListener(this);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			finish();
			break;
		case R.id.rl_photo:
			onPhoto();
			break;
		case R.id.btn_ok:
			onOK();
			break;

		default:
			break;
		}

	}

	private void onPhoto() {
		selectImage();
	}

	/**
	 * Offers two choices in a custom dialog: the top button takes a photo into a fresh file, and
	 * the bottom one opens the gallery. Both answers come back through onActivityResult.
	 */
	protected void selectImage() {
		final AlertDialog dlg_pl = new AlertDialog.Builder(this).create();
		dlg_pl.setCanceledOnTouchOutside(true);
		dlg_pl.show();
		Window win = dlg_pl.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// The content is set after show(), because the dialog installs its own layout when it is
		// first shown and would otherwise replace this one.
		win.setContentView(R.layout.dialog_menu_nh);
		Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		btn_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					File savedir = new File(FILE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}
					// If the directory still cannot be made, the user is told, but the camera is
					// started anyway.
					if (!savedir.exists()) {
						Toast.makeText(getApplicationContext(),
								"无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG)
								.show();
					}
					// One timestamp names both the raw photo and its crop, e.g. osc_T.jpg and
					// osc_crop_T.jpg for a stamp T.
					String timeStamp = GenFileName.gen();
					origFileName = "osc_" + timeStamp + ".jpg";
					cropFileName = "osc_crop_" + timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH
							+ cropFileName;
					protraitFile = new File(protraitPath);
					if (origFileName == null || origFileName.length() == 0) {
						Toast.makeText(getApplicationContext(),
								"timeStamp为空", Toast.LENGTH_LONG).show();
					}
					origUri = Uri.fromFile(new File(FILE_SAVEPATH
							+ origFileName));
					cropUri = Uri.fromFile(protraitFile);

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its full-size photo to origUri instead of returning a
					// thumbnail in the result intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
					startActivityForResult(intent,
							REQUEST_CODE_GETIMAGE_BYCAMERA);
				} else {
					Toast.makeText(getApplicationContext(),
							"无法保存照片，请检查SD卡是否挂载",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		btn_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_pl.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});

	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is dropped without touching the preview or starting a
		// crop.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GETIMAGE_BYCAMERA:
				break;
			case REQUEST_CODE_PICK_IMAGE:
				try {
					Uri uri = data.getData();
					// Document URIs carry an id such as image:42, and the part after the colon is
					// the MediaStore row id that is looked up for the file path. A plain content
					// URI makes getDocumentId throw, and a missing colon or a null cursor also
					// throws; each of these lands in the catch.
					String wholeID = DocumentsContract.getDocumentId(uri);
					String id = wholeID.split(":")[1];
					String[] column = { MediaStore.Images.Media.DATA };
					String sel = MediaStore.Images.Media._ID + " = ?";
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
							new String[] { id }, null);
					int columnIndex = cursor.getColumnIndex(column[0]);
					String picturePath = "";
					if (cursor.moveToFirst()) {
						picturePath = cursor.getString(columnIndex);
					}
					cursor.close();
					File f = new File(picturePath);
					cropFileName = f.getName();
					String timeStamp = GenFileName.gen();
					String origFileName = timeStamp + ".jpg";
					// The crop is written to a new timestamped file, so the gallery original is
					// left unchanged.
					protraitPath = FILE_SAVEPATH + origFileName;
					protraitFile = new File(protraitPath);
					origUri = Uri.fromFile(new File(picturePath));
					cropUri = Uri.fromFile(protraitFile);
					this.startActionCrop(origUri, cropUri);
				} catch (Exception e) {
					// 如果上面方法无效，使用老方法
					Uri uri = data.getData();
					String[] column = { MediaStore.Images.Media.DATA };
					// The fallback queries the returned URI directly. With no cursor, the URI's
					// path is used as the file path, and a null path stops here with a message.
					Cursor cursor = getContentResolver().query(uri, column,
							null, null, null);
					String picturePath;
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(column[0]);
						picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
						cursor.close();
					} else {
						picturePath = uri.getPath();
					}
					if (picturePath == null) {
						Toast.makeText(getApplicationContext(), "从相册获取数据时出现错误", Toast.LENGTH_SHORT).show();
						return;
					}
					String timeStamp = GenFileName.gen();
					String origFileName = timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH + origFileName;
					protraitFile = new File(protraitPath);
					origUri = Uri.fromFile(new File(picturePath));
					cropUri = Uri.fromFile(protraitFile);
					this.startActionCrop(origUri, cropUri);
				}
				// Returning skips the crop step after the switch, which crops the camera file only.
				return;
			// The crop tool wrote to cropUri, which is protraitFile, so protraitPath now names the
			// finished picture.
			case REQUEST_CODE_GETIMAGE_BYCROP:
				this.showNewPhoto(protraitPath);
				return;
			default:
				return;
			}
			// Reached only from the camera case. The raw photo at FILE_SAVEPATH plus the
			// origFileName field is cropped into a newly named file, and protraitPath moves to
			// that file.
			String timeStamp = GenFileName.gen();
			String origFileName = timeStamp + ".jpg";
			protraitPath = FILE_SAVEPATH + origFileName;
			protraitFile = new File(protraitPath);
			origUri = Uri.fromFile(new File(FILE_SAVEPATH + this.origFileName));
			cropUri = Uri.fromFile(protraitFile);
			this.startActionCrop(origUri, cropUri);

		}
	}

	/**
	 * Asks the system crop activity for a 1:1 image of 600×600 written to output; the result
	 * arrives under REQUEST_CODE_GETIMAGE_BYCROP.
	 */
	private void startActionCrop(Uri data, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("output", output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCROP);

	}

	private void showNewPhoto(String mPath) {
		
		// The mask is set before decoding, so it appears even when the bitmap cannot be loaded and
		// the old image stays in place.
		iv_mask.setBackgroundResource(R.drawable.mask_circle);
		Bitmap bmp = loadImgThumbnail(mPath);
		if (bmp != null) {
			iv_photo.setImageBitmap(bmp);
		}
	}

	/*
	 * 加载指定路径的图片
	 */
	private Bitmap loadImgThumbnail(String mPath) {
		return getBitmapByPath(mPath);
	}

	/*
	 * 根据路径获得bitmap用于显示
	 */
	private Bitmap getBitmapByPath(String mPath) {
		// Decodes the whole file at full size. A missing file or an OutOfMemoryError yields null,
		// which showNewPhoto skips.
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			File file = new File(mPath);
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis, null, null);

			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bitmap;
		} finally {
			// When the stream was never opened, fis is null, and the empty catch absorbs the
			// exception from close.
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both text fields must be non-empty and the picture file must exist before anything is sent.
	 * The score goes out as the typed text.
	 */
	private void onOK() {
		str_name=et_name.getText().toString();
		str_score=et_score.getText().toString();
		if(str_name.length()==0 || str_score.length()==0){
			Toast.makeText(this, "信息输入不全，请检查",Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(protraitPath.length()==0 || !new File(protraitPath).exists()){
			Toast.makeText(this, "请先选择奖品图片",Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog stays up across the token fetch and the upload. Each failure branch hands it
		// to failed, and success dismisses it just before addprize shows it again.
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
						"qiniu_get_token", StringResult.class.getName());
				JResult<StringResult> result = hi.invoke(false);
				// A non-zero code means there is no token, so nothing is uploaded and result.msg
				// is reported.
				if (result.code == 0) {
					File f = new File(protraitPath);
					// The URL is fixed here from the file name, which is also the key passed to
					// put below, so addprize can send it once the upload succeeds.
					str_photo="http://cdn.example/"+f.getName();;
					MyApp.um.put(f, f.getName(), result.item.result,
							new UpCompletionHandler() {
								@Override
								public void complete(String key,
										ResponseInfo info, JSONObject response) {
									// A refused file (such as an empty one) is answered on this
									// worker thread, an upload on the UI thread.
									if (!info.isOK()) {
										failed(cpd, "上传失败");
										return;
									}
									cpd.dismiss();
									addprize();
								}
							}, null);
				} else {
					failed(cpd, result.msg);
				}
			}
		}.start();

		
	}

	//添加奖品
	private void addprize() {
		// Runs the request off the UI thread, then uses runOnUiThread for the toast, setResult and
		// finish, because views must be touched there.
		cpd.show();
		new Thread() {
			@Override
			public void run() {
				HttpInvoke<IntItem> hi = new HttpInvoke<IntItem>(
						"teacher_add_prize", IntItem.class.getName());
				// The teacher id comes from the logged-in teacher held by the application object.
				hi.setParam("teacher_id", myApp.tResult.id);
				hi.setParam("img_url", str_photo);
				hi.setParam("name", str_name);
				hi.setParam("score", str_score);
				final JResult<IntItem> result = hi.invoke(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(result.code==0){
							Toast.makeText(AddPrizeActivity.this, "添加奖品成功", Toast.LENGTH_SHORT).show();
							// RESULT_OK tells the launching screen that a prize was added. On
							// failure the page stays open so the user can retry.
							setResult(RESULT_OK);
							finish();
						}
						else{
							Toast.makeText(AddPrizeActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						cpd.dismiss();
					}
				});
			}
		}.start();

	}

}
