/*
 * Resets a teacher's password by phone verification. The send-code button checks that the number
 * has 11 characters, calls "send_vcode" with type 1 on a worker thread and, on success, starts a
 * countdown that keeps the button disabled. The OK button checks that all four fields are filled
 * and both passwords match, then calls "teacher_reset_password". On success it saves the phone and
 * new password to the "letongmvp.ini" preferences, returns RESULT_OK and closes. Each network call
 * blocks a worker thread and posts its result back through runOnUiThread, where the shared
 * progress dialog cpd is dismissed.
 */
package com.eltenix.letongmvp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.StringResult;

public class TResetpswdActivity extends BaseActivity implements OnClickListener {

	
	private EditText et_phone,et_vcode,et_pswd1,et_pswd2;
	private Button btn_ok,btn_send_vcode;
	private ImageButton btn_finish;
	private CustomProgressDialog cpd;
	/**
	 * Start value of the countdown. onSecond counts i from 60 down to 0 inclusive with a
	 * one-second sleep before each update, so the button shows "60秒" through "1秒" and is
	 * re-enabled about 61 seconds after the code is sent.
	 */
	private int second=60;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tresetpswd);
		initControl();
		cpd=CustomProgressDialog.createDialog(this);
		sp=getSharedPreferences("letongmvp.ini", Activity.MODE_PRIVATE);
	}
	
	private void saveToSP(){
		// Two separate edits, each committed synchronously. The phone is stored under tv_username
		// and the first password field under tv_password.
		sp.edit().putString("tv_username", et_phone.getText().toString()).commit();
	    sp.edit().putString("tv_password", et_pswd1.getText().toString()).commit();
	}
	
	private void initControl(){
		et_phone=(EditText)findViewById(R.id.et_phone);
		et_vcode=(EditText)findViewById(R.id.et_vcode);
		et_pswd1=(EditText)findViewById(R.id.et_pswd1);
		et_pswd2=(EditText)findViewById(R.id.et_pswd2);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_send_vcode=(Button)findViewById(R.id.btn_send_vcode);
		btn_send_vcode.setOnClickListener(this);
		btn_finish=(ImageButton)findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ok:
			onOK();
			break;
		case R.id.btn_send_vcode:
			onSendVcode();
			break;
		case R.id.btn_finish:
			finish();
			break;
		}
	}

	private void onSendVcode() {
		// Only the length is checked, so any 11 characters pass, for example "13800000000"; a
		// 10-digit entry only shows a toast.
		final String mobile=((EditText)findViewById(R.id.et_phone)).getText().toString();
		if(mobile.length()!=11){
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}else{
			// Disabled before the request so repeated taps cannot send duplicate requests while
			// one is pending; it is re-enabled on failure or when the countdown reaches 0.
			btn_send_vcode.setEnabled(false);
			cpd.show();
			Thread t=new Thread(){
				@Override
				public void run(){
					HttpInvoke<StringResult> hi=new HttpInvoke<StringResult>(
							"send_vcode", StringResult.class.getName());
					hi.setParam("phone", mobile);	
					hi.setParam("type", 1);
					// invoke blocks, which is why it runs on this worker thread rather than the UI
					// thread.
					final JResult<StringResult> result=hi.invoke(false);
					TResetpswdActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							if (result.code == 0) {
								Toast.makeText(TResetpswdActivity.this, result.item.result, Toast.LENGTH_SHORT).show();
								// The countdown starts only after the server accepts the request,
								// so a failed send leaves the button usable at once.
								onSecond();
							} else {
								Toast.makeText(TResetpswdActivity.this, result.msg, Toast.LENGTH_SHORT).show();
								btn_send_vcode.setEnabled(true);
							}
							cpd.dismiss();
						}
					});
				}
			};
			t.start();
		}	
	}
	
	private void onSecond(){
		Thread t=new Thread(){
			@Override
			public void run(){
				try{
					for(int i=second;i>=0;i--){
						final int sec=i;
						sleep(1000);//休眠1.0秒
						runOnUiThread(new Runnable(){
							public void run() {
								if(sec>0){
									btn_send_vcode.setText(Integer.toString(sec)+"秒");
									btn_send_vcode.setTextColor(Color.rgb(0x80, 0x80, 0x80));
								}else{
									btn_send_vcode.setText("重新获取");
									btn_send_vcode.setTextColor(Color.rgb(0xff, 0xff, 0xff));
									btn_send_vcode.setEnabled(true);
								}
							 }
						});
					}
				}catch(Exception e){
				}
			}
	   };
	   t.start();
	}
	
	private void onOK(){
		
		final String str_phone=et_phone.getText().toString();
		final String str_vcode=et_vcode.getText().toString();
		final String str_pswd1=et_pswd1.getText().toString();
		final String str_pswd2=et_pswd2.getText().toString();
		
		// Any empty field stops the request before the mismatch check runs.
		if(str_phone.length()==0 || str_vcode.length()==0 || str_pswd1.length()==0 || str_pswd2.length()==0){
			Toast.makeText(this, "信息输入不全，请检查", Toast.LENGTH_SHORT).show();
		}else if(str_pswd1.compareTo(str_pswd2)!=0){
			Toast.makeText(this, "两个密码不一致，请检查", Toast.LENGTH_SHORT).show();
		}else{
			cpd.show();
			Thread t=new Thread(){
				@Override
				public void run(){
					HttpInvoke<IntItem> hi=new HttpInvoke<IntItem>(
							"teacher_reset_password", IntItem.class.getName());
					hi.setParam("phone", str_phone);
					hi.setParam("password", str_pswd1);
					hi.setParam("vcode", str_vcode);
					final JResult<IntItem> result=hi.invoke(false);
					TResetpswdActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							if (result.code == 0) {
								Toast.makeText(TResetpswdActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
								saveToSP();
								// Tells the caller that started this activity for a result that
								// the reset succeeded.
								setResult(Activity.RESULT_OK);
								finish();
							} else {
								Toast.makeText(TResetpswdActivity.this, result.msg, Toast.LENGTH_SHORT).show();
								// On failure the send-code button is enabled so the user can
								// request a fresh code and retry.
								btn_send_vcode.setEnabled(true);
							}
							cpd.dismiss();
						}
					});
				}
			};
			t.start();
		}
		
	}

}
