/*
 * Registers a teacher account from a nickname, phone, SMS code, a password typed twice and an
 * optional square portrait. onSendVcode requests the code on a worker thread, and on success
 * onSecond runs a countdown that re-enables the send button. The portrait goes from selectImage
 * through onActivityResult to startActionCrop and back to onActivityResult, and protraitPath is
 * the state that tells onOK whether a cropped file exists to upload. onOK validates the input,
 * uploads the crop with a token from "qiniu_get_token" or falls back to a default avatar URL, and
 * register then posts "teacher_register". On success register stores the phone and password and
 * finishes with RESULT_OK.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

public class TRegisterActivity extends BaseActivity implements
		View.OnClickListener {
	
	// 拍照
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;
	// 相册
	private static final int REQUEST_CODE_PICK_IMAGE = 2;
	// 裁剪
	private static final int REQUEST_CODE_GETIMAGE_BYCROP = 3;
	// 取文件的url用
	private Uri origUri, cropUri;
	// 原文件名
	private String origFileName, cropFileName;
	// 剪切后头像的路径
	private String protraitPath = "";
	// 保存路径
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
	// 保存头像文件
	private File protraitFile;
	
	private EditText et_nickname, et_phone, et_vcode, et_pswd1, et_pswd2;
	private RelativeLayout rl_photo;
	private ImageView iv_mask;
	private QiniuImageView iv_photo;
	private ImageButton btn_finish;
	private Button btn_ok, btn_send_vcode;
	/**
	 * Snapshots of the inputs taken in onOK, which register reads from its worker thread, so onOK
	 * must set them before register runs; str_photo holds either the default avatar URL or the URL
	 * built from the uploaded crop's file name.
	 */
	private String str_nickname, str_phone, str_vcode, str_pswd1, str_pswd2, str_photo = "";
	/**
	 * Starting value for the countdown in onSecond; 60 gives 61 one-second ticks, and the last
	 * tick (0) restores the button.
	 */
	private int second = 60;				//等待重发短信的秒数
	/**
	 * One progress dialog shared by every network step; it is shown before each request and
	 * dismissed on the UI thread or through failed.
	 */
	private CustomProgressDialog cpd;
	private MyApp myApp;
	private SharedPreferences sp; 
	private String cropVideoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tregister);
		
		initControl();
		myApp = (MyApp) getApplication();
		cpd = CustomProgressDialog.createDialog(this);
		sp = getSharedPreferences("letongmvp.ini", MODE_PRIVATE);
	}
	
	/**
	 * Called only after a successful registration; stores the phone as tv_username and the first
	 * password as tv_password, each with its own synchronous commit.
	 */
	private void saveToSP() {
		sp.edit().putString("tv_username", et_phone.getText().toString()).commit();
		sp.edit().putString("tv_password", et_pswd1.getText().toString()).commit();
	}
	
	private void initControl() {
		et_nickname = (EditText)findViewById(R.id.et_nickname);
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_vcode = (EditText)findViewById(R.id.et_vcode);
		et_pswd1 = (EditText)findViewById(R.id.et_pswd1);
		et_pswd2 = (EditText)findViewById(R.id.et_pswd2);
		
		rl_photo = (RelativeLayout) findViewById(R.id.rl_photo);
		iv_photo = (QiniuImageView) findViewById(R.id.iv_photo);
		iv_mask = (ImageView)findViewById(R.id.iv_mask);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		
		rl_photo.setOnClickListener(this);
		btn_send_vcode = (Button) findViewById(R.id.btn_send_vcode);
		btn_send_vcode.setOnClickListener(this);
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
			case R.id.btn_send_vcode:
				onSendVcode();
				break;
		}
	}
	
	private void onSendVcode() {
		final String mobile = ((EditText)findViewById(R.id.et_phone)).getText().toString();
		// Checks the length only: exactly 11 characters passes, so a 10-character entry is
		// rejected, and digits are not checked.
		if (mobile.length() != 11) {
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Stays disabled while the request runs; on success it stays disabled until the countdown
		// reaches zero, and on failure it is re-enabled at once.
		btn_send_vcode.setEnabled(false);
		cpd.show();
		
		new Thread() {
			@Override
			public void run() {
				
				HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
						"send_vcode", 
						StringResult.class.getName());
				
				hi.setParam("phone", mobile);
				hi.setParam("type", 0);
				
				// invoke blocks on this worker thread; result is final so the UI runnable can read
				// code, item and msg.
				final JResult<StringResult> result = hi.invoke(false);
				
				TRegisterActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (result.code == 0) {
							Toast.makeText(TRegisterActivity.this, result.item.result, Toast.LENGTH_SHORT).show();
							onSecond();
						} else {
							Toast.makeText(TRegisterActivity.this, result.msg, Toast.LENGTH_SHORT).show();
							btn_send_vcode.setEnabled(true);
						}
						
						cpd.dismiss();
					}
				});
			}
		}.start();
	}
	
	private void onSecond()  {
		new Thread() {
			@Override
			public void run() {
				try {
					// With second = 60, i runs from 60 down to 0, sleeping before each update, so
					// the button shows "60秒" after 1 s and "重新获取" after 61 s; sec copies i because
					// the runnable needs a final value.
					for (int i = second; i >= 0; i--) {
						final int sec = i;
						
						Thread.sleep(1000);
						TRegisterActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (sec > 0) {
									btn_send_vcode.setText(Integer.toString(sec) + "秒");
									btn_send_vcode.setTextColor(Color.rgb(128, 128, 128));
								} else {
									btn_send_vcode.setText("重新获取");
									btn_send_vcode.setTextColor(Color.rgb(255, 255, 255));
									btn_send_vcode.setEnabled(true);
								}
							}
						});
					}
				} catch (Exception e) {
					
				}
			}
		}.start();
		
	}
	
	private void onPhoto() {
		selectImage();
	}
	
	protected void selectImage() {
		// Menu dialog: the top button takes a photo with the camera, the bottom button picks one
		// from the gallery.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window win = dialog.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		win.setContentView(R.layout.dialog_menu_nh);

		Button btn_top = (Button) win.findViewById(R.id.btn_top);
		Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
		
		btn_top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 判断存储卡是否可以用，可用进行存储
				dialog.dismiss();
				// The camera writes the full-size photo to origUri under FILE_SAVEPATH, so this
				// path needs mounted external storage.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File savedir = new File(FILE_SAVEPATH);
					if (!savedir.exists()) {
						savedir.mkdirs();
					}
					// 目录创建失败，无法保存文件
					if (!savedir.exists()) {
						Toast.makeText(getApplicationContext(),"无法创建目录:" + FILE_SAVEPATH, Toast.LENGTH_LONG).show();
					}

					// Both names share one timestamp; origFileName is kept in a field because
					// onActivityResult rebuilds origUri from it after the camera returns.
					String timeStamp = GenFileName.gen();
					origFileName = "osc_" + timeStamp + ".jpg";
					cropFileName = "osc_crop_" + timeStamp + ".jpg";
					protraitPath = FILE_SAVEPATH + cropFileName;
					protraitFile = new File(protraitPath);

					if (origFileName == null || origFileName.length() == 0) {
						Toast.makeText(getApplicationContext(), "timeStamp为空",Toast.LENGTH_LONG).show();
					}
					origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));
					cropUri = Uri.fromFile(protraitFile);

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
					startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
				} else {
					Toast.makeText(getApplicationContext(), "无法保存照片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_bottom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			}
		});
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop returns here without touching protraitPath, so
		// onOK's file-existence check decides whether a portrait is uploaded.
		if (resultCode != RESULT_OK)
			return;
		String timeStamp;
		switch (requestCode) {
		case REQUEST_CODE_GETIMAGE_BYCAMERA:
			// Chooses a fresh crop target named only by timestamp, replacing the osc_crop_ name
			// set in selectImage; the local cropFileName shadows the field.
			timeStamp = GenFileName.gen();
			String cropFileName = timeStamp + ".jpg";
			protraitPath = FILE_SAVEPATH + cropFileName;
			protraitFile = new File(protraitPath);

			origUri = Uri.fromFile(new File(FILE_SAVEPATH + origFileName));
			cropUri = Uri.fromFile(protraitFile);

			startActionCrop(origUri, cropUri);// 拍照后裁剪
			break;
		case REQUEST_CODE_PICK_IMAGE:
			String selectedImagePath;
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.MediaColumns.DATA };
			// Resolves the gallery content URI to a file path through the DATA column; when there
			// is no cursor, the URI's own path is used.
			Cursor c = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			if (c != null) {
				int columnIndex = c.getColumnIndex(filePathColumn[0]);
				// Null when the cursor is empty or lacks the column, which leads to the error
				// toast below.
				selectedImagePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
				c.close();
			} else {
				selectedImagePath = selectedImage.getPath();
			}
			
			if (selectedImagePath == null) {
				Toast.makeText(getApplicationContext(), "从相册获取数据时出现错误", Toast.LENGTH_SHORT).show();
				break;
			}
			
			timeStamp = GenFileName.gen();
			cropFileName = timeStamp + ".jpg";
			protraitPath = FILE_SAVEPATH + cropFileName;
			protraitFile = new File(protraitPath);

			// The crop reads the picked image straight from its file path.
			origUri = Uri.fromFile(new File(selectedImagePath));
			cropUri = Uri.fromFile(protraitFile);

			// 从相册选取后裁剪
			startActionCrop(origUri, cropUri);
			break;
		case REQUEST_CODE_GETIMAGE_BYCROP:
			// 显示到头像
			showNewPhoto(protraitPath);
			break;
		default:
			break;
		}
	}
	
	/*
	 * 裁剪页
	 */
	private void startActionCrop(Uri data, Uri output) {
		// Asks the camera app's crop action for a 1:1 crop scaled to 600x600, written to the
		// output URI; its result returns as REQUEST_CODE_GETIMAGE_BYCROP.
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
	
	private void showNewPhoto(String path) {
		iv_mask.setBackgroundResource(R.drawable.mask_circle);
		Bitmap bmp = loadImgThumbnail(path);
		// If decoding fails, the previous image stays in place, but the mask has already been
		// switched.
		if (bmp != null) {
			iv_photo.setImageBitmap(bmp);
		}
	}
	
	/*
	 * 加载本地图片
	 */
	private Bitmap loadImgThumbnail(String filePath) {
		return getBitmapByPath(filePath);
	}
	
	/**
	 * Decodes the whole file at full size; a missing file or an OutOfMemoryError both return null.
	 */
	private Bitmap getBitmapByPath(String filePath) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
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
	
	private void onOK() {
		str_nickname = et_nickname.getText().toString();
		str_phone = et_phone.getText().toString();
		str_vcode = et_vcode.getText().toString();
		str_pswd1 = et_pswd1.getText().toString();
		str_pswd2 = et_pswd2.getText().toString();
		
		// All five fields must be non-empty before any comparison or upload.
		if (str_nickname.length() == 0 || str_phone.length() == 0 || str_vcode.length() == 0
				|| str_pswd1.length() == 0 || str_pswd2.length() == 0) {
			Toast.makeText(this, "信息输入不全，请检查", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// compareTo returns 0 only when the strings match character for character.
		if (str_pswd1.compareTo(str_pswd2) != 0) {
			Toast.makeText(this, "两个密码不一致，请检查", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// When no crop file exists on disk, registration goes ahead at once with the default
		// avatar and nothing is uploaded.
		if (protraitPath.length() == 0 || !new File(protraitPath).exists()) {	// 未选或取消了拍照、裁剪
			str_photo = "http://photos.example/p5.jpg";	//默认头像
			register();
		} else {
			cpd.show();
			new Thread() {
				@Override
				public void run() {
					// Blocking token request; on success result.item.result is passed to put as
					// the upload token.
					HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
					JResult<StringResult> result = hi.invoke(false);
					
					if (result.code == 0) {
						File file = new File(protraitPath);

						// The file name serves as both the upload key and the tail of the public
						// URL, so str_photo points at the stored object.
						str_photo = "http://photos.example/" + file.getName();
						// The upload runs asynchronously, and register is reached only through
						// complete.
						MyApp.um.put(file, file.getName(), result.item.result, new UpCompletionHandler() {
							
							@Override
							public void complete(String key, ResponseInfo info, JSONObject response) {
								// 空文件在本线程回调，上传在主线程回调
								if (!info.isOK()) {
									// failed receives the shared dialog and the message; on
									// success the dialog is dismissed here and register shows it
									// again.
									TRegisterActivity.this.failed(cpd, "上传失败");
									return;
								}
								cpd.dismiss();
								register();
							}
						}, null);
					} else {
						TRegisterActivity.this.failed(cpd, result.msg);
					}
				}
			}.start();
		}
	}
	
	private void register() {
		// Runs on the UI thread, reached either directly from onOK or from the upload callback.
		cpd.show();
		
		new Thread() {
			@Override
			public void run() {
				HttpInvoke<IntItem> hi = new HttpInvoke<IntItem>(
						"teacher_register", 
						IntItem.class.getName());

				hi.setParam("phone", str_phone);
				// Only the first password is sent; onOK has already ensured both entries are
				// equal.
				hi.setParam("password", str_pswd1);
				hi.setParam("nickname", str_nickname);
				hi.setParam("photo", str_photo);
				hi.setParam("vcode", str_vcode);
				
				final JResult<IntItem> result = hi.invoke(false);
				
				TRegisterActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (result.code == 0) {
							Toast.makeText(TRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
							// Credentials are saved before setResult and finish, so the caller
							// gets RESULT_OK with the phone and password already stored.
							saveToSP();
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(TRegisterActivity.this, result.msg, Toast.LENGTH_SHORT).show();
						}
						// Runs after both branches, so the dialog closes whether registration
						// succeeded or not.
						cpd.dismiss();
					}
				});
			}
		}.start();
	}
	
}
