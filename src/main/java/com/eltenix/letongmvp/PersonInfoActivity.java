/*
 * Lets a signed-in student set a nickname and enter a four-character invite code, then submits
 * both. On OK, a worker thread makes two server calls in order: student_update with the WeChat
 * open id, head image URL and nickname, then student_bind_teacher, but only if the update
 * succeeded. Each outcome is handed back to the UI thread. There a failure shows the server
 * message with the call's name, and success on both calls opens StudentActivity and closes this
 * screen. The screen relies on myApp.tResult being present at creation and on myApp.wui being
 * present at submit time.
 */
package com.eltenix.letongmvp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.LoginResult;

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener {

  private MyApp myApp;
  private CustomProgressDialog cpd;
  private ImageButton btn_finish;
  private QiniuImageView iv_photo;
  private EditText et_nickname;
  private EditText et_code;
  private Button btn_ok;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_person_info);
    myApp = (MyApp) getApplication();
    cpd = CustomProgressDialog.createDialog(this);
    // initView dereferences tResult for the nickname and photo, so without a login result the
    // activity closes before any view is bound.
    if (myApp.tResult == null) {
      finish();
    } else {
      initView();
    }
  }

  private void initView() {
    btn_finish = (ImageButton) findViewById(R.id.btn_finish);
    iv_photo = (QiniuImageView) findViewById(R.id.iv_photo);
    et_nickname = (EditText) findViewById(R.id.et_nickname);
    et_code = (EditText) findViewById(R.id.et_code);
    btn_ok = (Button) findViewById(R.id.btn_ok);

    btn_finish.setOnClickListener(this);
    btn_ok.setOnClickListener(this);

    // Fields are prefilled from the stored login result; the invite code field starts empty.
    et_nickname.setText(myApp.tResult.nickname);
    iv_photo.setImageUrl(myApp.tResult.photo);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_finish:
        onBackPressed();
        break;
      case R.id.btn_ok:
        onOK();
        break;
      default:
        break;
    }
  }

  private void onOK() {
    final String nickname = et_nickname.getText().toString();
    final String code = et_code.getText().toString();

    // Checks run in order and stop at the first failure, each with its own toast: an empty
    // nickname, then a code whose length is not exactly 4 (so "" or "12345" are rejected), then
    // missing WeChat login info.
    if (nickname.length() == 0) {
      Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
    } else if (code.length() != 4) {
      Toast.makeText(this, "请输入4位邀请码", Toast.LENGTH_SHORT).show();
    }  else if (myApp.wui == null) {
      Toast.makeText(this, "微信登录信息为空", Toast.LENGTH_SHORT).show();
    }else {
      // The dialog stays up until a UI-thread runnable below dismisses it; both result branches
      // end in a dismiss.
      cpd.show();
      new Thread() {
        public void run() {
          HttpInvoke<LoginResult> hi =
              new HttpInvoke<LoginResult>("student_update", LoginResult.class.getName());
          hi.setParam("open_id", myApp.wui.openid);
          hi.setParam("photo", myApp.wui.headimgurl);
          hi.setParam("nickname", nickname);
          // invoke hands back its result directly, which is why both calls run on this worker
          // thread rather than the UI thread.
          final JResult<LoginResult> result = hi.invoke(false);
          if (result.code == 0) {
            // tResult takes the update response only on success; the bind call below reads its id.
            myApp.tResult = result.item;
            HttpInvoke<IntItem> hi2 =
                new HttpInvoke<IntItem>("student_bind_teacher", IntItem.class.getName());
            hi2.setParam("student_id", myApp.tResult.id);
            hi2.setParam("code", code.replace(" ", ""));
            final JResult<IntItem> result2 = hi2.invoke(false);
            // Toasts, navigation and the dialog must be touched on the UI thread, so the bind
            // result is passed over through runOnUiThread.
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                if (result2.code == 0) {
                  Toast.makeText(PersonInfoActivity.this,
                      "昵称修改成功，绑定老师成功，欢迎您，" + result.item.nickname, Toast.LENGTH_SHORT)
                      .show();
                  startActivity(new Intent(PersonInfoActivity.this, StudentActivity.class));
                  finish();
                } else {
                  Toast.makeText(PersonInfoActivity.this,
                      result2.msg + " student_bind_teacher", Toast.LENGTH_SHORT).show();
                }
                cpd.dismiss();
              }
            });

          } else {
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                Toast.makeText(PersonInfoActivity.this, result.msg + " student_update",
                    Toast.LENGTH_SHORT).show();

                cpd.dismiss();
              }
            });
          }
        };
      }.start();
    }
  }
}
