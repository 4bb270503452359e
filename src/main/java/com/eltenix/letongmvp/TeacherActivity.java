/*
 * Builds and runs the teacher's own space screen, which has six tabbed panels of paged server
 * lists, prize lists, an editable profile and entry points for new homework, samples and feedback.
 * onCreate binds the views, wires each XListView to an adapter over a list field, then starts
 * every initList/init method. Each of those methods sends one HttpInvoke request on a new thread
 * and posts the result back with runOnUiThread. The result_* fields keep the last page response,
 * and the loadMore* methods read it to work out the next start_index. A single
 * CustomProgressDialog (cpd) is shared by all requests, and whichever one finishes first dismisses
 * it. Media picked or recorded comes back through onActivityResult, which routes it by request
 * code into the crop, upload, upload_jp or list-refresh paths.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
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
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.DarenItem;
import com.eltenix.letongmvp.obj.GenFileName;
import com.eltenix.letongmvp.obj.HWGroupItem;
import com.eltenix.letongmvp.obj.HomeworkItem;
import com.eltenix.letongmvp.obj.IntItem;
import com.eltenix.letongmvp.obj.PrizeItemV2;
import com.eltenix.letongmvp.obj.PrizeRequestItem;
import com.eltenix.letongmvp.obj.SampleItem;
import com.eltenix.letongmvp.obj.SliderItem;
import com.eltenix.letongmvp.obj.StringResult;
import com.eltenix.letongmvp.obj.TeacherInfoItem;
import com.eltenix.letongmvp.view.XListView;
import com.eltenix.letongmvp.view.XListView.IXListViewListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 老师端我的空间界面
 */
public class TeacherActivity extends BaseActivity implements OnClickListener, OnCheckedChangeListener, IXListViewListener {

    /**
     * Wires every view and then starts all the network loads at once, so the screen fills in as
     * each request returns. show_code is read from the intent before the views are bound, and
     * initShowCode runs last so that its tab choice overrides the default panel state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher);
        // These preferences store the first-login flag that controls the help overlay; update()
        // writes to the same file.
        sp = this.getSharedPreferences("letongmvp.ini", Activity.MODE_PRIVATE);
        // The flag defaults to true, so on a fresh install the help image shows until the user
        // taps it once.
        teacher_first_login = sp.getBoolean("teacher_first_login", true);
        show_code = getIntent().getBooleanExtra("show_code", false);
        myApp = (MyApp) getApplication();
        cpd = CustomProgressDialog.createDialog(this);
        btn_camera = (ImageButton) findViewById(R.id.btn_camera);
        btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
        rl_jubao = (RelativeLayout) findViewById(R.id.rl_jubao);
        rl_prize_count = (RelativeLayout) findViewById(R.id.rl_prize_count);
        rl_dp_count = (RelativeLayout) findViewById(R.id.rl_dp_count);
        list_practice = new ArrayList<HomeworkItem>();
        lv_practice = (XListView) findViewById(R.id.lv_practice);
        // Enabling pull-to-load makes the list call onLoadMore, which dispatches on the view id to
        // the matching loadMore* method.
        lv_practice.setPullLoadEnable(true);
        // The init and loadMore methods only clear and append to this list object and then notify
        // its adapter, so the field must never be reassigned after this point.
        adapter_practice = new HomeworkAdapterTeacher(this, list_practice);
        lv_practice.setAdapter(adapter_practice);
        lv_practice.setXListViewListener(this);
        list_daren = new ArrayList<DarenItem>();
        lv_daren = (XListView) findViewById(R.id.lv_daren);
        lv_daren.setPullLoadEnable(true);
        adapter_daren = new DarenAdapter(this, list_daren, true);
        lv_daren.setAdapter(adapter_daren);
        lv_daren.setXListViewListener(this);
        list_done = new ArrayList<HomeworkItem>();
        lv_done = (XListView) findViewById(R.id.lv_homework_done);
        lv_done.setPullLoadEnable(true);
        adapter_done = new HomeworkAdapterTeacher(this, list_done);
        lv_done.setAdapter(adapter_done);
        lv_done.setXListViewListener(this);
        lv_sample = (XListView) findViewById(R.id.lv_sample);
        lv_sample.setPullLoadEnable(true);
        // list_sample is created at its declaration instead of here, so it already exists when the
        // adapter is built.
        adapter_sample = new SampleAdapter(this, list_sample, true);
        lv_sample.setAdapter(adapter_sample);
        lv_sample.setXListViewListener(this);
        list_group = new ArrayList<HWGroupItem>();
        lv_group = (XListView) findViewById(R.id.lv_group);
        lv_group.setPullLoadEnable(true);
        adapter_group = new HWGroupAdapter(this, list_group);
        lv_group.setAdapter(adapter_group);
        lv_group.setXListViewListener(this);

        // One click handler serves every button; onClick dispatches on the view id.
        btn_camera.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
        rl_jubao.setOnClickListener(this);

        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        rb4 = (RadioButton) findViewById(R.id.rb4);
        rb5 = (RadioButton) findViewById(R.id.rb5);
        rb6 = (RadioButton) findViewById(R.id.rb6);
        // All six tab buttons share onCheckedChanged, which hides every panel and shows only the
        // one for the checked tab.
        rb1.setOnCheckedChangeListener(this);
        rb2.setOnCheckedChangeListener(this);
        rb3.setOnCheckedChangeListener(this);
        rb4.setOnCheckedChangeListener(this);
        rb5.setOnCheckedChangeListener(this);
        rb6.setOnCheckedChangeListener(this);

        rl_lv1 = (RelativeLayout) findViewById(R.id.rl_lv1);
        rl_lv2 = (RelativeLayout) findViewById(R.id.rl_lv2);
        rl_lv3 = (RelativeLayout) findViewById(R.id.rl_lv3);
        rl_lv4 = (RelativeLayout) findViewById(R.id.rl_lv4);
        rl_lv5 = (RelativeLayout) findViewById(R.id.rl_lv5);
        rl_lv6 = (RelativeLayout) findViewById(R.id.rl_lv6);
        rl_ll = (RelativeLayout) findViewById(R.id.rl_ll);
        rl_ll2 = (RelativeLayout) findViewById(R.id.rl_ll2);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_prize_count = (TextView) findViewById(R.id.tv_prize_count);
        tv_dp_count = (TextView) findViewById(R.id.tv_dp_count);
        tv_count_msg = (TextView) findViewById(R.id.tv_count_msg);
        // rl_ll2 opens the new-message screen and is only visible while initMsgCount reports
        // unread messages.
        rl_ll2.setOnClickListener(this);

        rb_me_left = (RadioButton) findViewById(R.id.rb_me_left);
        rb_me_mid = (RadioButton) findViewById(R.id.rb_me_mid);
        rb_me_right = (RadioButton) findViewById(R.id.rb_me_right);
        // These three sub-tabs split the sixth panel, and onCheckedChanged also re-shows that
        // parent panel when one of them changes.
        rb_me_left.setOnCheckedChangeListener(this);
        rb_me_mid.setOnCheckedChangeListener(this);
        rb_me_right.setOnCheckedChangeListener(this);

        rb_dd_left = (RadioButton) findViewById(R.id.rb_dd_left);
        rb_dd_right = (RadioButton) findViewById(R.id.rb_dd_right);
        // These two sub-tabs split the fifth panel in the same way.
        rb_dd_left.setOnCheckedChangeListener(this);
        rb_dd_right.setOnCheckedChangeListener(this);

        rl_me_left = (RelativeLayout) findViewById(R.id.rl_me_left);
        rl_me_mid = (RelativeLayout) findViewById(R.id.rl_me_mid);
        rl_me_right = (RelativeLayout) findViewById(R.id.rl_me_right);
        rl_dd_left = (RelativeLayout) findViewById(R.id.rl_dd_left);
        rl_dd_right = (RelativeLayout) findViewById(R.id.rl_dd_right);

        rl_add_prize = (RelativeLayout) findViewById(R.id.rl_add_prize);

        et_code = (EditText) findViewById(R.id.et_code);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        et_weixin = (EditText) findViewById(R.id.et_weixin);
        et_out_phone = (EditText) findViewById(R.id.et_out_phone);
        et_org_name = (EditText) findViewById(R.id.et_org_name);
        btn_send_code = (Button) findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        btn_update_teacher = (Button) findViewById(R.id.btn_update_teacher);
        btn_update_teacher.setOnClickListener(this);
        iv_photo = (QiniuImageView) findViewById(R.id.iv_photo);
        iv_photo.setOnClickListener(this);

        rl_add_prize.setOnClickListener(this);
        // A role of 0 hides the add-prize entry; any other role keeps it visible.
        if (myApp.tResult.role == 0) {
            rl_add_prize.setVisibility(View.GONE);
        }
        lv_prize_left = (ListView) findViewById(R.id.lv_prize_left);
        lv_prize_right = (ListView) findViewById(R.id.lv_prize_right);
        rl_search_sample = (RelativeLayout) findViewById(R.id.rl_search_sample);
        rl_search_sample.setOnClickListener(this);
        iv_help = (ImageView) findViewById(R.id.iv_help);
        iv_help.setOnClickListener(this);
        // The help overlay follows the stored first-login flag; the iv_help branch of onClick
        // hides it and clears the flag.
        if (teacher_first_login) {
            iv_help.setVisibility(View.VISIBLE);
        } else {
            iv_help.setVisibility(View.GONE);
        }

        list_prize_left = new ArrayList<PrizeRequestItem>();
        adapter_prize_left = new PrizeRequestAdapter(this, list_prize_left);
        lv_prize_left.setAdapter(adapter_prize_left);

        list_prize_right = new ArrayList<PrizeItemV2>();
        adapter_prize_right = new PrizeV2Adapter(this, list_prize_right);
        lv_prize_right.setAdapter(adapter_prize_right);

        // All loads start together and finish in any order, each dismissing the shared progress
        // dialog if it is still showing.
        initMe();
        initListGroup();
        initListPractice();
        initListDaren();
        initListDone();
        initListSample();
        initMsgCount();
        initListPrizeLeft();
        initListPrizeRight();

        // Runs after the loads start, so it only changes which panel is visible and does not wait
        // for data.
        initShowCode();
    }

    /**
     * When the intent asked for the code view, switches the screen straight to the sixth tab's
     * right-hand sub-panel, hiding every other panel.
     */
    private void initShowCode() {
        if (show_code) {
            rl_lv1.setVisibility(View.GONE);
            rl_lv2.setVisibility(View.GONE);
            rl_lv3.setVisibility(View.GONE);
            rl_lv4.setVisibility(View.GONE);
            rl_lv5.setVisibility(View.GONE);
            rl_lv6.setVisibility(View.GONE);
            rl_me_left.setVisibility(View.GONE);
            rl_me_right.setVisibility(View.GONE);
            rl_dd_left.setVisibility(View.GONE);
            rl_dd_right.setVisibility(View.GONE);
            rb1.setChecked(false);
            rb2.setChecked(false);
            rb3.setChecked(false);
            rb4.setChecked(false);
            rb5.setChecked(false);
            // Checking rb6 fires onCheckedChanged, which picks a sub-panel from the current
            // sub-tab state; the lines after this call then force the right-hand sub-panel to show
            // whatever that state is.
            rb6.setChecked(true);

            rl_lv6.setVisibility(View.VISIBLE);
            rl_me_left.setVisibility(View.GONE);
            rl_me_right.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reloads the prize-request list for this teacher and counts its pending entries into the
     * badge.
     */
    private void initListPrizeLeft() {
        // Clearing and notifying first empties the list on screen while the request is in flight,
        // so stale rows are not shown next to new ones.
        list_prize_left.clear();
        adapter_prize_left.notifyDataSetChanged();
        cpd.show();
        new Thread() {
            public void run() {

                HttpInvoke<PrizeRequestItem> hi = new HttpInvoke<PrizeRequestItem>(
                        "teacher_get_requestprize_list_all_v2",
                        PrizeRequestItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                // invoke runs the request on this worker thread; only the UI update below is
                // posted to the main thread.
                final JResult<PrizeRequestItem> result = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.code == 0) {
                            list_prize_left.addAll(result.items);

                            // Counts requests whose status is 0 to fill the badge. For example,
                            // statuses [0, 1, 0] give 2 and show the badge, while [1, 1] give 0
                            // and hide it.
                            int pc = 0;
                            for (PrizeRequestItem item : list_prize_left) {
                                if (item.status == 0) {
                                    pc++;
                                }
                            }

                            tv_prize_count.setText(Integer.toString(pc));
                            if (pc == 0) {
                                rl_prize_count.setVisibility(View.GONE);
                            } else {
                                rl_prize_count.setVisibility(View.VISIBLE);
                            }
                            adapter_prize_left.notifyDataSetChanged();
                        } else {
                            Toast.makeText(TeacherActivity.this, result.msg,
                                    Toast.LENGTH_SHORT).show();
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
     * Reloads the teacher's prize list; it runs at start, on refresh and after the add-prize or
     * update-prize screens return OK.
     */
    private void initListPrizeRight() {
        list_prize_right.clear();
        adapter_prize_right.notifyDataSetChanged();
        cpd.show();
        new Thread() {
            public void run() {

                HttpInvoke<PrizeItemV2> hi = new HttpInvoke<PrizeItemV2>(
                        "teacher_get_prize_list",
                        PrizeItemV2.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                final JResult<PrizeItemV2> result = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.code == 0) {
                            list_prize_right.addAll(result.items);

                            adapter_prize_right.notifyDataSetChanged();
                        } else {
                            Toast.makeText(TeacherActivity.this, result.msg,
                                    Toast.LENGTH_SHORT).show();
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
     * Shows the cached profile fields from the application object at once, then fetches the extra
     * contact fields that are not held in that cache.
     */
    private void initMe() {
        iv_photo.setImageUrl(myApp.tResult.photo);
        // str_photo starts as the cached photo URL, so onUpdate resends the current photo unless a
        // new avatar has been uploaded.
        str_photo = myApp.tResult.photo;
        et_code.setText(myApp.tResult.code);
        et_phone.setText(myApp.tResult.phone);
        et_nickname.setText(myApp.tResult.nickname);

        new Thread() {
            public void run() {

                HttpInvoke<TeacherInfoItem> hi = new HttpInvoke<TeacherInfoItem>(
                        "teacher_getinfo_v4",
                        TeacherInfoItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                // This call does not show the progress dialog itself, but it dismisses it on
                // return, which can close a dialog another load opened.
                final JResult<TeacherInfoItem> result = hi.invoke(false);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.code == 0) {
                            TeacherInfoItem tif = result.item;
                            et_weixin.setText(tif.weixin);
                            et_out_phone.setText(tif.phone);
                            et_org_name.setText(tif.org_name);
                        } else {
                            Toast.makeText(TeacherActivity.this, result.msg,
                                    Toast.LENGTH_SHORT).show();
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
     * Fetches the unread comment count; a count of 0 hides both the text and the row that opens
     * the message screen.
     */
    private void initMsgCount() {
        cpd.show();
        new Thread() {
            public void run() {

                HttpInvoke<IntItem> hi = new HttpInvoke<IntItem>(
                        "teacher_get_unread_msg_count",
                        IntItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                final JResult<IntItem> result = hi.invoke(false);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.code == 0) {
                            if (result.item.num == 0) {
                                tv_count_msg.setVisibility(View.GONE);
                                rl_ll2.setVisibility(View.GONE);
                            } else {
                                tv_count_msg.setVisibility(View.VISIBLE);
                                rl_ll2.setVisibility(View.VISIBLE);
                                // The count is prefixed to a fixed suffix; for example, 3 unread
                                // gives "3 " followed by the suffix.
                                tv_count_msg.setText(result.item.num
                                        + " \u6761\u65b0\u8bc4\u8bba");
                            }
                        } else {
                            Toast.makeText(TeacherActivity.this, result.msg,
                                    Toast.LENGTH_SHORT).show();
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
     * Back needs two presses within 2000 ms to finish the activity. mExitTime starts at 0, so the
     * first press always falls into the toast branch. A second press 1500 ms later finishes the
     * activity; one 2500 ms later shows the toast again and restarts the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "\u518D\u6309\u4E00\u6B21\u9000\u51FA\u7A0B\u5E8F",
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();

            } else {
                this.finish();
            }

            // Returning true consumes every back press, so the default back handling never runs
            // for this key.
            return true;
        }

        // All other keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Routes each click to its handler by view id; ids with no case are ignored.
        switch (v.getId()) {
            case R.id.iv_photo:
                onPhoto();
                break;

            case R.id.btn_refresh:
                onRefresh();
                break;

            case R.id.btn_camera:
                onCamera();
                break;

            case R.id.rl_ll2:
                Intent intent = new Intent(this, NewMsgActivity.class);
                intent.putExtra("bTeacher", true);
                // The result comes back with REQUEST_CODE_NEW_MSG, which makes onActivityResult
                // recount the unread messages.
                startActivityForResult(intent, REQUEST_CODE_NEW_MSG);
                break;

            case R.id.rl_search_sample:
                Intent i = new Intent(this, SearchSampleActivity.class);
                i.putExtra("bTeacher", true);
                startActivity(i);
                break;

            case R.id.rl_add_prize:
                onAddPrize();
                break;

            case R.id.btn_update_teacher:
                onUpdate();
                break;

            case R.id.btn_send_code:
                // The send-code button always shares to a chat session (flag 0), never to the
                // timeline.
                wechatCode(0);
                break;

            case R.id.rl_jubao:
                onJubao();
                break;

            case R.id.iv_help:
                iv_help.setVisibility(View.GONE);
                // Clearing the flag on the first tap keeps the help overlay hidden on every later
                // launch.
                sp.edit().putBoolean("teacher_first_login", false).commit();
                break;
        }
    }

    /**
     * Request code for the add-prize screen; an OK result reloads the prize list.
     */
    private static final int REQUEST_CODE_ADD_PRIZE = 40;

    private void onAddPrize() {
        Intent i = new Intent(this, AddPrizeActivity.class);
        startActivityForResult(i, REQUEST_CODE_ADD_PRIZE);
    }

    /**
     * These str_* fields hold the form values that onUpdate reads on the UI thread, so the worker
     * threads in update() send that snapshot rather than reading the views.
     */
    private String str_nickname = "";
    private String str_weixin = "";
    private String str_out_phone = "";
    private String str_org_name = "";
    private String str_photo = "";

    /**
     * Validates the form, uploads the new avatar first if one has been cropped, and then calls
     * update() to send the profile.
     */
    private void onUpdate() {
        str_nickname = et_nickname.getText().toString();
        str_weixin = et_weixin.getText().toString();
        str_out_phone = et_out_phone.getText().toString();
        str_org_name = et_org_name.getText().toString();

        // An empty nickname stops the update before any network work, and the progress dialog is
        // never shown.
        if (str_nickname.length() == 0) {
            Toast.makeText(this, "\u6635\u79F0\u4E0D\u80FD\u4E3A\u7A7A", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        cpd.show();
        new Thread() {
            public void run() {

                // A non-empty avatarCropPath means a new avatar was chosen since the screen
                // opened. It starts as an empty string, so without a new avatar update() is called
                // directly.
                if (avatarCropPath.length() > 0) {
                    HttpInvoke<StringResult> hi0 = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
                    // The upload token is fetched first; if that call fails, nothing is uploaded
                    // and failed() reports the server message.
                    final JResult<StringResult> result = hi0.invoke(false);
                    if (result.code == 0) {
                        File file = new File(avatarCropPath);
                        // The stored photo value is built from the cropped file's name, which is
                        // also used as the upload key below, so the two always match.
                        str_photo = "http://media.example/" + file.getName();
                        // update() is started from the upload completion callback, so the profile
                        // is sent only after the put call has stored the file.
                        MyApp.um.put(file, file.getName(), result.item.result, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                // The SDK reports a missing or empty file on the worker
                                // thread, a failed upload on the UI thread.
                                if (!info.isOK()) {
                                    failed(cpd, "上传失败");
                                    return;
                                }
                                cpd.dismiss();
                                update();
                            }
                        }, null);
                    } else {
                        failed(cpd, result.msg);
                    }
                } else {
                    update();
                }
            }
        }.start();
    }

    /**
     * Sends every profile field in one request. On success it stores the login name in preferences
     * and updates the cached photo and nickname, so later screens and shares use the new values.
     */
    private void update() {
        cpd.show();
        new Thread() {
            public void run() {
                HttpInvoke<IntItem> hi = new HttpInvoke<IntItem>(
                        "teacher_update_v4", IntItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("nickname", str_nickname);
                hi.setParam("photo", str_photo);
                hi.setParam("weixin", str_weixin);
                hi.setParam("phone", str_out_phone);
                hi.setParam("org_name", str_org_name);
                final JResult<IntItem> updateResult = hi.invoke(false);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (updateResult.code == 0) {
                            Toast.makeText(
                                    TeacherActivity.this,
                                    "\u66F4\u65B0\u6210\u529F",
                                    Toast.LENGTH_SHORT).show();
                            SharedPreferences sp = getSharedPreferences(
                                    "letongmvp.ini", Activity.MODE_PRIVATE);
                            // The phone field, not the nickname, is saved as the stored user name.
                            sp.edit()
                                    .putString("tv_username",
                                            et_phone.getText().toString())
                                    .commit();

                            // The cache is updated only on success, so a failed update leaves the
                            // old photo and nickname in use for sharing.
                            myApp.tResult.photo = str_photo;
                            myApp.tResult.nickname = str_nickname;
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    updateResult.msg, Toast.LENGTH_SHORT).show();
                        }
                        cpd.dismiss();
                    }
                });
            }
        }.start();
    }

    private void onPhoto() {
        selectImage();
    }

    /**
     * Opens a two-button menu: the top button captures a new photo with the camera, and the bottom
     * one picks one from the gallery. Both paths end in startActionCrop.
     */
    protected void selectImage() {
        final AlertDialog dlg_pl = new AlertDialog.Builder(
                this).create();
        dlg_pl.setCanceledOnTouchOutside(true);
        dlg_pl.show();
        Window win = dlg_pl.getWindow();
        // Clearing this flag lets the window built from a custom layout take keyboard focus.
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.setContentView(R.layout.dialog_menu_nh);
        Button btn_top = (Button) win.findViewById(R.id.btn_top);
        Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);

        btn_top.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                File savedir = new File(AVATAR_SAVEPATH);
                String storageState = Environment.getExternalStorageState();
                // The avatar folder is created only when external storage is mounted; otherwise
                // the capture is abandoned with a toast.
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    if (!savedir.exists()) {
                        savedir.mkdirs();
                    }

                } else {
                    Toast.makeText(getApplicationContext(),
                            "\u65E0\u6CD5\u4FDD\u5B58\u7167\u7247\uFF0C\u8BF7\u68C0\u67E5SD\u5361\u662F\u5426\u6302\u8F7D",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // mkdirs can fail silently, so a second check warns that the folder is missing,
                // but the capture still goes ahead.
                if (!savedir.exists()) {
                    Toast.makeText(
                            getApplicationContext(),
                            "\u65E0\u6CD5\u521B\u5EFA\u76EE\u5F55:"
                                    + AVATAR_SAVEPATH,
                            Toast.LENGTH_LONG).show();
                }

                // The original and crop names share one timestamp, so a single capture produces a
                // pair such as osc_<ts>.jpg and osc_crop_<ts>.jpg.
                String timeStamp = GenFileName.gen();
                avatarOrigFileName = "osc_" + timeStamp + ".jpg";

                String avatarCropName = "osc_crop_" + timeStamp + ".jpg";
                // Setting avatarCropPath here already marks a new avatar as pending for onUpdate,
                // even before the crop result arrives.
                avatarCropPath = AVATAR_SAVEPATH + avatarCropName;
                avatarCropFile = new File(avatarCropPath);

                if (avatarOrigFileName == null
                        || avatarOrigFileName.length() == 0) {
                    Toast.makeText(getApplicationContext(),
                            "timeStamp\u4E3A\u7A7A", Toast.LENGTH_LONG)
                            .show();
                }

                avatarOrigUri = Uri.fromFile(new File(AVATAR_SAVEPATH, avatarOrigFileName));
                avatarCropUri = Uri.fromFile(avatarCropFile);
                // 获取照片的命令
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // 指定照片保存路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarOrigUri);
                // The camera writes the full-size photo to avatarOrigUri; the
                // REQUEST_CODE_AVATAR_CAMERA branch then crops that same file.
                startActivityForResult(intent,
                        REQUEST_CODE_AVATAR_CAMERA);

            }
        });

        btn_bottom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*"); // 选择图片
                // 发送意图
                startActivityForResult(intent, REQUEST_CODE_AVATAR_PICK);
            }
        });

    }

    /**
     * These three request codes mark the avatar flow: a pick or capture leads to a crop, and the
     * crop leads to a preview.
     */
    private static final int REQUEST_CODE_AVATAR_PICK = 20;
    private static final int REQUEST_CODE_AVATAR_CAMERA = 10;
    private static final int REQUEST_CODE_AVATAR_CROP = 30;
    /**
     * The crop target file, together with the source and output URIs passed to the crop intent.
     */
    private File avatarCropFile;
    private Uri avatarOrigUri;
    private Uri avatarCropUri;

    /**
     * Asks the system crop activity for a square crop. With aspect 1:1 and an output size of 600
     * by 600, the result is always a 600 by 600 image written to output, which is then previewed
     * by showNewPhoto.
     */
    private void startActionCrop(Uri data, Uri output) {// 剪切图片的函数
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");// 设置要剪切的图片
        intent.putExtra("output", output);// 保存剪切后图片的路径
        intent.putExtra("crop", "true");// 支持裁剪
        intent.putExtra("aspectX", 1);// x方向上的比例
        intent.putExtra("aspectY", 1);// y方向上的比例
        intent.putExtra("outputX", 600);// 输出图片的宽度
        intent.putExtra("outputY", 600);// 输出图片的高度
        startActivityForResult(intent, REQUEST_CODE_AVATAR_CROP);

    }

    /**
     * Shows the cropped file as the new avatar; if it cannot be decoded, the previous image stays
     * on screen.
     */
    private void showNewPhoto(String path) {
        Bitmap bmp = loadImgThumbnail(path);
        if (bmp != null) {
            iv_photo.setImageBitmap(bmp);
        }
    }

    /**
     * Returns the full-size bitmap from getBitmapByPath unchanged, or null when that fails.
     */
    private Bitmap loadImgThumbnail(String filePath) {
        Bitmap bitmap = getBitmapByPath(filePath);
        if (bitmap == null) {
            return null;
        }
        return bitmap;
    }

    /**
     * Decodes the whole file at full size. A missing file or an out-of-memory error returns null
     * instead of throwing.
     */
    private Bitmap getBitmapByPath(String filePath) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            File f = new File(filePath);
            fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
        } finally {
            try {
                // When the file was never opened, fis is still null and close throws; the empty
                // catch absorbs that, as it does any close error.
                fis.close();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    private PopupWindow pop;

    /**
     * Builds a bottom share menu whose first option shares to a chat session and whose second
     * shares to the timeline, both through wechatCode.
     */
    private void initPop() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.share_menu, null);
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, false);
        // A background drawable is set so that outside touches and the back key can dismiss the
        // popup.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.popwin_anim_style);

        RelativeLayout rl0 = (RelativeLayout) view.findViewById(R.id.rl0);
        RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        RelativeLayout rl_cancel = (RelativeLayout) view
                .findViewById(R.id.rl_cancel);
        rl_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        rl0.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }

                wechatCode(0);
            }
        });
        rl1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }

                wechatCode(1);
            }
        });
    }

    /**
     * Avatar files are stored in the app's folder under the external storage root.
     */
    private static final String AVATAR_SAVEPATH = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/letongmvp/";

    /**
     * Shares this teacher's invitation page through the WeChat SDK. A flag of 0 targets a chat
     * session, and any other value targets the timeline.
     */
    private void wechatCode(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();

        // The link carries the invitation code, the photo value and the nickname; the nickname is
        // escaped by chinaToUnicode, while code and photo are appended as they are.
        webpage.webpageUrl = "http://share.example:1088/page/share_code.html?code="
                + myApp.tResult.code
                + "&photo="
                + myApp.tResult.photo
                + "&nickname=" + chinaToUnicode(myApp.tResult.nickname);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "\u5929\u5929\u97F3\u7B26";
        msg.description = "\u9996\u6B21\u767B\u5F55\u65F6\u8F93\u5165\u60A8\u7ED9\u7684\u9080\u8BF7\u7801\uFF0C\u4F1A\u81EA\u52A8\u6210\u4E3A\u60A8\u7684\u5B66\u5458";

        Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds is used as the transaction id, which makes two shares
        // started in different milliseconds distinguishable.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        myApp.wx_api.sendReq(req);
    }

    /**
     * Escapes a string by char value: any char whose hex form has more than two digits becomes
     * "%u" plus its lower-case hex, and the others are kept. For example, 'A' (0x41) stays "A",
     * and a char of value 0x4E2D becomes "%u4e2d". Chars up to 0xFF are never escaped.
     */
    public String chinaToUnicode(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            int chr1 = str.charAt(i);
            String hex = Integer.toHexString(chr1);
            if (hex.length() > 2) {
                result += "%u" + Integer.toHexString(chr1);
            } else {
                result += str.charAt(i);
            }
        }
        return result;
    }

    /**
     * Opens the create menu, whose five buttons lead to accompaniment book selection, two
     * new-homework types, video sample upload and audio recording.
     */
    private void onCamera() {
        final AlertDialog dlg_pl = new AlertDialog.Builder(
                this).create();
        dlg_pl.setCanceledOnTouchOutside(true);
        dlg_pl.show();
        Window win = dlg_pl.getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.setContentView(R.layout.dialog_menu);
        Button btn_top1 = (Button) win.findViewById(R.id.btn_top1);
        Button btn_top2 = (Button) win.findViewById(R.id.btn_top2);
        Button btn_bottom = (Button) win.findViewById(R.id.btn_bottom);
        Button btn_mid = (Button) win.findViewById(R.id.btn_mid);
        Button btn_four = (Button) win.findViewById(R.id.btn_four);

        btn_four.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                Intent i = new Intent(TeacherActivity.this, SelectBookActivity.class);
                // The book type passed here decides what SelectBookActivity lists.
                i.putExtra("book_type", "\u4F34\u594F");
                startActivity(i);// 伴奏
            }
        });

        btn_top1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                Intent i = new Intent(TeacherActivity.this, NewHomework2Activity.class);
                // The two homework buttons open the same screen and differ only in the h_type
                // extra.
                i.putExtra("h_type", "\u89C6\u5531");
                startActivity(i);// 视唱
            }
        });

        btn_top2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                Intent i = new Intent(TeacherActivity.this, NewHomework2Activity.class);
                i.putExtra("h_type", "\u5F39\u594F");
                startActivity(i);// 弹奏
            }
        });

        btn_bottom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                // Picking a video ends in the REQUEST_CODE_PICK_VIDEO branch, which resolves the
                // path and starts upload_jp.
                onSelVideo();
            }
        });

        btn_mid.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
                String picDir = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/letongmvp/";
                String storageState = Environment.getExternalStorageState();
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    File savedir = new File(picDir);
                    if (!savedir.exists()) {
                        savedir.mkdirs();
                    }

                    String timeStamp = GenFileName.gen();
                    // The recorder is given a fresh .3gp path named by timestamp; its OK result
                    // (REQUEST_CODE_NEW_LIANER) takes no action here.
                    final String path = picDir + timeStamp + ".3gp";

                    Intent intent = new Intent(TeacherActivity.this,
                            NewLianerActivity.class);
                    intent.putExtra("str_audio_path", path);
                    startActivityForResult(intent, REQUEST_CODE_NEW_LIANER);
                } else {
                    Toast.makeText(TeacherActivity.this,
                            "\u65E0\u6CD5\u4FDD\u5B58\u97F3\u9891\uFF0C\u8BF7\u68C0\u67E5SD\u5361\u662F\u5426\u6302\u8F7D",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Request code for the system video picker.
     */
    private static final int REQUEST_CODE_PICK_VIDEO = 5;

    /**
     * Uses GET_CONTENT, so the result can be a file URI, a document URI or a media URI, and
     * onActivityResult tries each form.
     */
    protected void onSelVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
    }

    /**
     * Starts the in-app video recorder with a fresh .mp4 path and sets cropVideoName to the same
     * file name, which upload_jp later uses as the upload key.
     */
    protected void onShexiang() {
        String picDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/letongmvp/";
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File savedir = new File(picDir);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }

            String timeStamp = GenFileName.gen();
            final String path = picDir + timeStamp + ".mp4";

            cropVideoName = timeStamp + ".mp4";

            Intent intent = new Intent(this, CapVideoActivity.class);
            intent.putExtra("full_path_mp4", path);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST);
        } else {
            Toast.makeText(this,
                    "\u65E0\u6CD5\u4FDD\u5B58\u89C6\u9891\uFF0C\u8BF7\u68C0\u67E5SD\u5361\u662F\u5426\u6302\u8F7D",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a feedback input dialog; the text is sent with the teacher's nickname, and the dialog
     * closes only on success, so the text stays for a retry after a failure.
     */
    private void onJubao() {
        final AlertDialog dlg_pl = new AlertDialog.Builder(
                this).create();
        dlg_pl.setCanceledOnTouchOutside(true);
        dlg_pl.show();
        Window win = dlg_pl.getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.setContentView(R.layout.dialog_input);
        Button btn_ok = (Button) win.findViewById(R.id.btn_ok);
        // et_pl is a field shared with the upload_jp dialog; each dialog rebinds it to its own
        // input when it opens.
        et_pl = (EditText) win.findViewById(R.id.et_pl);

        TextView tv_title = (TextView) win.findViewById(R.id.tv_title);
        tv_title.setText("\u6211\u8981\u610F\u89C1\u53CD\u9988");

        ImageButton btn_close = (ImageButton) win.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
            }
        });

        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final String strContent = et_pl.getText().toString();
                // Empty feedback is refused with a toast and no request is sent.
                if (strContent.length() == 0) {
                    Toast.makeText(TeacherActivity.this,
                            "\u8BF7\u8F93\u5165\u5185\u5BB9", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    new Thread() {
                        public void run() {
                            HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(
                                    "jubao_add", StringResult.class.getName());
                            hi.setParam("content", et_pl.getText().toString());
                            hi.setParam("nickname", myApp.tResult.nickname);
                            final JResult<StringResult> result = hi.invoke(false);

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (result.code == 0) {
                                        Toast.makeText(
                                                TeacherActivity.this,
                                                "\u610F\u89C1\u53CD\u9988\u53D1\u9001\u6210\u529F",
                                                Toast.LENGTH_SHORT).show();
                                        dlg_pl.dismiss();
                                    } else {
                                        Toast.makeText(TeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }.start();

                }
            }
        });
    }

    /**
     * Request codes shared by the homework-photo, video and message flows. Each must differ from
     * every other code in this class, because onActivityResult dispatches on the value alone.
     */
    private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;
    private static final int REQUEST_CODE_GETIMAGE_BYCROP = 2;
    public static final int REQUEST_CODE_NEW_HOMEWORK = 3;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST = 4;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 6;
    /**
     * Same folder as AVATAR_SAVEPATH; the homework photo flow uses this name.
     */
    private static final String FILE_SAVEPATH = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/letongmvp/";
    private static final int REQUEST_CODE_NEW_MSG = 7;
    public static final int REQUEST_CODE_NEW_LIANER = 8;
    /**
     * Homework photo state set by onPaizhao and read when the camera returns: the original photo
     * URI, the compressed output file and its path.
     */
    private Uri origUri;
    private File protraitFile;
    private String protraitPath;
    private String origFileName;// 原始图片文件名

    private String cropFileName;// 裁剪图片文件名
    /**
     * Empty until an avatar is chosen; onUpdate treats a non-empty value as a pending avatar
     * upload.
     */
    private String avatarCropPath = "";
    /**
     * File name used as the upload key in upload_jp; it is set by onShexiang and by the video-pick
     * branch.
     */
    private String cropVideoName;
    private String avatarOrigFileName;// 原始图片文件名

    private Uri cropUri;

    /**
     * The refresh button reloads every list and both prize lists, but not the profile fields or
     * the unread count.
     */
    private void onRefresh() {
        initListGroup();
        initListPractice();
        initListDaren();
        initListDone();
        initListSample();
        initListPrizeLeft();
        initListPrizeRight();
    }

    /**
     * Prepares a timestamped original and compressed file pair in FILE_SAVEPATH and starts the
     * camera writing to the original; the REQUEST_CODE_GETIMAGE_BYCAMERA branch picks up from
     * there.
     */
    private void onPaizhao() {
        File savedir = new File(FILE_SAVEPATH);
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    "\u65E0\u6CD5\u4FDD\u5B58\u7167\u7247\uFF0C\u8BF7\u68C0\u67E5SD\u5361\u662F\u5426\u6302\u8F7D",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!savedir.exists()) {
            Toast.makeText(getApplicationContext(),
                    "\u65E0\u6CD5\u521B\u5EFA\u76EE\u5F55:" + FILE_SAVEPATH,
                    Toast.LENGTH_LONG).show();
        }

        String timeStamp = GenFileName.gen();
        origFileName = "osc_" + timeStamp + ".jpg";

        cropFileName = "osc_crop_" + timeStamp + ".jpg";
        protraitPath = FILE_SAVEPATH + cropFileName;
        protraitFile = new File(protraitPath);

        if (origFileName == null || origFileName.length() == 0) {
            Toast.makeText(getApplicationContext(), "timeStamp\u4E3A\u7A7A",
                    Toast.LENGTH_LONG).show();
        }

        origUri = Uri.fromFile(new File(FILE_SAVEPATH, origFileName));
        cropUri = Uri.fromFile(protraitFile);
        // 获取照片的命令
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定照片保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
        startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch requires RESULT_OK; cancelled or failed results fall through with no
        // action.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GETIMAGE_BYCAMERA:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode only reads the image size, so no pixels are loaded before
                    // the sample size is chosen.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(FILE_SAVEPATH + origFileName,
                            options);

                    options.inJustDecodeBounds = false;
                    // The sample size is the height divided by 1000, truncated. A 3000-pixel-high
                    // photo gives 3 and decodes at a third of its size; an 800-pixel one gives 0,
                    // which is raised to 1 for full size.
                    int sampleSize = (int) (options.outHeight / (float) 1000);
                    if (sampleSize <= 0)
                        sampleSize = 1;
                    options.inSampleSize = sampleSize;
                    Bitmap picture = BitmapFactory.decodeFile(FILE_SAVEPATH
                            + origFileName, options);

                    // When the photo cannot be decoded but the file exists, the original file is
                    // uploaded as it is; if the file is missing, a toast names the expected path.
                    if (picture == null) {
                        File tf = new File(FILE_SAVEPATH + origFileName);
                        if (!tf.exists()) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "\u6CA1\u627E\u89C1\u7167\u7247:"
                                            + FILE_SAVEPATH + origFileName,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            upload(FILE_SAVEPATH + origFileName);
                        }
                        return;
                    }

                    try {
                        FileOutputStream out = new FileOutputStream(
                                protraitFile);
                        // The decoded photo is re-encoded as JPEG quality 90 into protraitFile; if
                        // writing fails, the exception is only logged and upload still runs on
                        // protraitPath.
                        if (picture.compress(Bitmap.CompressFormat.JPEG, 90,
                                out)) {
                            out.flush();
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    upload(protraitPath);
                    break;
                case REQUEST_CODE_GETIMAGE_BYCROP:

                    upload(protraitPath);
                    break;
                case REQUEST_CODE_NEW_HOMEWORK:
                    if (resultCode == RESULT_OK) {
                        // A newly created homework appears in the group list, so that list is
                        // reloaded.
                        initListGroup();
                    }
                    break;
                case CAPTURE_VIDEO_ACTIVITY_REQUEST:
                    // The recorder returns start_fail when it could not start; the fallback
                    // records with the system camera into a fresh .mp4 file instead.
                    if (data.getBooleanExtra("start_fail", false)) {
                        String picDir = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/letongmvp/";
                        String storageState = Environment.getExternalStorageState();
                        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                            File savedir = new File(picDir);
                            if (!savedir.exists()) {
                                savedir.mkdirs();
                            }

                            String timeStamp = GenFileName.gen();
                            final String path = picDir + timeStamp + ".mp4";
                            Uri uri = Uri.fromFile(new File(path));
                            Intent intent = new Intent(
                                    MediaStore.ACTION_VIDEO_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // Quality 0 asks the system recorder for its low-quality setting.
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                        } else {
                            Toast.makeText(getApplicationContext(), "无法保存视频，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String str_video_path = data.getStringExtra("str_video_path");
                        upload_jp(str_video_path);
                    }
                    break;
                case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
                    // The system recorder's result URI is turned into a file path for the upload.
                    Uri u = data.getData();
                    String str_video_path = u.getPath();
                    upload_jp(str_video_path);
                    break;
                case REQUEST_CODE_NEW_MSG:
                    // Returning from the message screen recounts unread messages, since viewing
                    // them can change the count.
                    initMsgCount();
                    break;

                case REQUEST_CODE_NEW_LIANER:
                    break;

                case REQUEST_CODE_PICK_VIDEO:
                    String path = "";
                    try {
                        path = data.getDataString();
                    } catch (Exception ex) {
                    }

                    if (path != null && path.length() > 0 && path.startsWith("file:///")) {
                        path = path.replace("file://", "");
                        cropVideoName = new File(path).getName();
                    } else if (Build.VERSION.SDK_INT >= 19) {
                        try {
                            String wholeID = DocumentsContract.getDocumentId(data.getData());
                            // Document ids have the form type:id, and only the part after the
                            // colon is the media row id; for example, video:123 gives 123.
                            String id = wholeID.split(":")[1];
                            String[] column = {MediaStore.Video.Media.DATA};
                            String sel = MediaStore.Video.Media._ID + "=?";
                            Cursor cursor = getContentResolver().
                                    query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            column, sel, new String[]{id}, null);
                            int columnIndex = cursor.getColumnIndex(column[0]);
                            if (cursor.moveToFirst()) {
                                path = cursor.getString(columnIndex);
                                cropVideoName = new File(path).getName();
                            }

                            cursor.close();
                        } catch (Exception ex) {
                            // When the document lookup throws, the URI is queried directly for its
                            // data column, and the raw URI string is used if that yields no path.
                            Uri uri = data.getData();
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            path = cursor.getString(column_index);
                            cursor.close();

                            if (path == null || path.length() == 0) {
                                path = data.getDataString();
                            }

                            cropVideoName = new File(path).getName();
                        }
                    } else {
                        Uri uri = data.getData();
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        path = cursor.getString(column_index);
                        cursor.close();

                        if (path == null || path.length() == 0) {
                            path = data.getDataString();
                        }

                        cropVideoName = new File(path).getName();
                    }

                    upload_jp(path);
                    break;
                case REQUEST_CODE_AVATAR_PICK:
                    // 从相册返回的数据
                    String avatarPath;
                    // ------得到图片的路径
                    try {
                        // Resolves the picked image to a file path through the media data column,
                        // falling back to the URI's own path when the query returns no cursor.
                        Uri uri = data.getData();
                        // 相册的URI形式
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int column_index = cursor.getColumnIndex(proj[0]);
                            avatarPath = cursor.getString(column_index);
                            // 最终的绝对路径
                            cursor.close();
                        } else {
                            avatarPath = uri.getPath();
                        }

                        // A null path stops here with a toast, and no crop starts.
                        if (avatarPath == null) {
                            Toast.makeText(getApplicationContext(),
                                    "\u4ECE\u76F8\u518C\u83B7\u53D6\u6570\u636E\u65F6\u51FA\u73B0\u9519\u8BEF",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String timeStamp = GenFileName.gen();
                        // The crop output gets a new timestamped name, so each crop writes a
                        // separate file.
                        String avatarCropName = timeStamp + ".jpg";
                        avatarCropPath = AVATAR_SAVEPATH + avatarCropName;
                        avatarCropFile = new File(avatarCropPath);
                        avatarOrigUri = Uri.fromFile(new File(avatarPath));
                        avatarCropUri = Uri.fromFile(avatarCropFile);
                        startActionCrop(avatarOrigUri, avatarCropUri);

                    } catch (Exception ex) {
                        // If the direct lookup throws, the picked URI is treated as a document and
                        // its image row is read by id; without a matching row the path stays
                        // empty.
                        String wholeID = DocumentsContract.getDocumentId(data.getData());
                        String id = wholeID.split(":")[1];
                        String[] column = {MediaStore.Images.Media.DATA};
                        String sel = MediaStore.Images.Media._ID + "=?";
                        Cursor cursor = getContentResolver().
                                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        column, sel, new String[]{id}, null);
                        int columnIndex = cursor.getColumnIndex(column[0]);

                        avatarPath = "";
                        if (cursor.moveToFirst()) {
                            avatarPath = cursor.getString(columnIndex);
                            File file = new File(avatarPath);
                        }
                        cursor.close();

                        String timeStamp = GenFileName.gen();
                        String avatarCropName = timeStamp + ".jpg";
                        avatarCropPath = AVATAR_SAVEPATH + avatarCropName;
                        avatarCropFile = new File(avatarCropPath);
                        avatarOrigUri = Uri.fromFile(new File(avatarPath));
                        avatarCropUri = Uri.fromFile(avatarCropFile);
                        startActionCrop(avatarOrigUri, avatarCropUri);
                    }
                    break;
                case REQUEST_CODE_AVATAR_CAMERA:
                    // The camera wrote to avatarOrigFileName, set before the capture started; a
                    // new timestamp names the crop output.
                    String timeStamp = GenFileName.gen();
                    String avatarCropName = timeStamp + ".jpg";
                    avatarCropPath = AVATAR_SAVEPATH + avatarCropName;
                    avatarCropFile = new File(avatarCropPath);
                    avatarOrigUri = Uri.fromFile(new File(AVATAR_SAVEPATH, avatarOrigFileName));
                    avatarCropUri = Uri.fromFile(avatarCropFile);
                    startActionCrop(avatarOrigUri, avatarCropUri);
                    break;
                case REQUEST_CODE_AVATAR_CROP:
                    // Only the preview changes here; the cropped file is uploaded later by
                    // onUpdate, when the user saves the profile.
                    showNewPhoto(avatarCropPath);
                    break;
                case REQUEST_CODE_UPDATE_PRIZE:
                    initListPrizeRight();
                    break;
                case REQUEST_CODE_ADD_PRIZE:
                    initListPrizeRight();
                    break;
            }
        }
    }

    /**
     * Public so that other screens can start prize editing with this code; an OK result reloads
     * the prize list.
     */
    public static final int REQUEST_CODE_UPDATE_PRIZE = 50;

    private EditText et_pl_title;

    /**
     * Asks for a title and description for a picked or recorded video, uploads the file, and then
     * registers it as a sample so the sample list can be reloaded. cropVideoName must already hold
     * the upload key before this runs.
     */
    private void upload_jp(final String str_video_path) {
        final AlertDialog dlg_pl = new AlertDialog.Builder(
                this).create();
        dlg_pl.setCanceledOnTouchOutside(true);
        dlg_pl.show();
        Window win = dlg_pl.getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        win.setContentView(R.layout.dialog_input_j);
        Button btn_ok = (Button) win.findViewById(R.id.btn_ok);
        et_pl = (EditText) win.findViewById(R.id.et_pl);
        et_pl_title = (EditText) win.findViewById(R.id.et_pl_title);

        TextView tv_title = (TextView) win.findViewById(R.id.tv_title);
        tv_title.setText("\u4E0A\u4F20\u7CBE\u54C1\u8BFE\u5802");

        ImageButton btn_close = (ImageButton) win.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg_pl.dismiss();
            }
        });

        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final String str_content = et_pl.getText().toString();
                final String str_title = et_pl_title.getText().toString();
                // Both title and content are required; if either is empty, nothing is uploaded.
                if (str_content.length() == 0 || str_title.length() == 0) {
                    Toast.makeText(
                            TeacherActivity.this,
                            "\u8BF7\u8F93\u5165\u6807\u9898\u548C\u5185\u5BB9",
                            Toast.LENGTH_SHORT).show();
                } else {
                    cpd.show();
                    new Thread() {
                        public void run() {

                            HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("qiniu_get_token_compress", StringResult.class.getName());
                            // The token is requested for the name with ".small" appended, and the
                            // same suffixed name is sent as the sample URL after the upload.
                            hi.setParam("key", cropVideoName + ".small");
                            final JResult<StringResult> result = hi.invoke(false);

                            if (result.code == 0) {
                                File file = new File(str_video_path);
                                MyApp.um.put(file, cropVideoName, result.item.result, new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                        // The SDK reports a missing or empty file on the worker
                                        // thread, a failed upload on the UI thread.
                                        if (!info.isOK()) {
                                            failed(cpd, "上传失败");
                                            return;
                                        }
                                        // Sample registration runs on a new thread because the
                                        // completion callback can arrive on the UI thread.
                                        new Thread() {
                                            public void run() {

                                                HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>("teacher_add_sample", StringResult.class.getName());
                                                hi.setParam("teacher_id", myApp.tResult.id);
                                                hi.setParam("sample_url", "http://media.example/" + cropVideoName + ".small");
                                                hi.setParam("remark", str_content);
                                                hi.setParam("title", str_title);
                                                final JResult<StringResult> result = hi.invoke(false);

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (result.code == 0) {
                                                            Toast.makeText(TeacherActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                                                            dlg_pl.dismiss();
                                                            // The input dialog closes and the sample list
                                                            // reloads only when the sample is registered; on
                                                            // failure the dialog stays open with its text.
                                                            initListSample();
                                                        } else {
                                                            Toast.makeText(TeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                                                        }

                                                        cpd.dismiss();
                                                    }
                                                });
                                            }
                                        }.start();
                                    }
                                }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                    public void progress(String key, double percent) {
                                        if (cpd.isShowing()) {
                                            // Progress arrives as a fraction and is shown as a
                                            // whole percent; for example, 0.427 shows as 42%.
                                            cpd.setMessage("进度:" + (int) (percent * 100) + "%");
                                        }
                                    }
                                }, null));
                            } else {
                                failed(cpd, result.msg);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * The last response of each paged list. Each stays null until its first request returns, and
     * its page number gives the next start index.
     */
    private JResult<HomeworkItem> result_done = null;
    private JResult<HomeworkItem> result_practice = null;
    private JResult<DarenItem> result_daren = null;
    private JResult<SampleItem> result_sample = null;
    private JResult<HWGroupItem> result_group = null;
    /**
     * Items per page, used for both the first request and each load-more.
     */
    private int page_size = 10;

    /**
     * Uploads a homework photo under cropFileName and, on success, opens the new-homework screen
     * with the stored media address. The NewHomework result then reloads the group list.
     */
    private void upload(final String path) {
        cpd.show();
        new Thread() {
            public void run() {
                HttpInvoke<StringResult> hi0 = new HttpInvoke<StringResult>("qiniu_get_token", StringResult.class.getName());
                final JResult<StringResult> result = hi0.invoke(false);
                if (result.code == 0) {
                    File file = new File(path);
                    // The key is cropFileName even when the original photo is uploaded, so every
                    // homework photo is stored under its crop name.
                    MyApp.um.put(file, cropFileName, result.item.result, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            // The SDK reports a missing or empty file on the worker
                            // thread, a failed upload on the UI thread.
                            if (!info.isOK()) {
                                failed(cpd, "上传失败");
                                return;
                            }
                            Intent intent = new Intent(TeacherActivity.this, NewHomeworkActivity.class);

                            intent.putExtra("homework_url", "http://media.example/" + cropFileName);
                            startActivityForResult(intent, REQUEST_CODE_NEW_HOMEWORK);//开始新建作业的界面
                        }
                    }, null);
                }

                // This dismiss runs as soon as the token call returns, while the put call keeps
                // running; a token failure shows the server message here.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (result.code != 0) {
                            Toast.makeText(TeacherActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                        }

                        cpd.dismiss();
                    }
                });
            }
        }.start();
    }

    private MyApp myApp;

    private Button btn_update_teacher;

    private EditText et_code;

    private EditText et_phone;

    private EditText et_nickname;

    private EditText et_weixin;

    private EditText et_out_phone;

    private EditText et_org_name;

    private Button btn_send_code;

    private List<SampleItem> list_sample = new ArrayList<SampleItem>();

    private HWGroupAdapter adapter_group;

    private SampleAdapter adapter_sample;

    private XListView lv_sample;

    private QiniuImageView iv_photo;

    private XListView lv_done;

    private HomeworkAdapterTeacher adapter_done;

    private XListView lv_daren;

    private DarenAdapter adapter_daren;

    private XListView lv_practice;

    private HomeworkAdapterTeacher adapter_practice;

    private XListView lv_group;

    private List<HWGroupItem> list_group;

    private List<HomeworkItem> list_done;

    private List<DarenItem> list_daren;

    private List<HomeworkItem> list_practice;

    private ImageButton btn_camera;

    private ImageButton btn_refresh;

    private RelativeLayout rl_jubao;

    private RadioButton rb1;

    private RadioButton rb2;

    private RadioButton rb3;

    private RadioButton rb4;

    private RadioButton rb5;

    private RadioButton rb6;

    private RelativeLayout rl_lv1;

    private RelativeLayout rl_lv2;

    private RelativeLayout rl_lv3;

    private RelativeLayout rl_lv4;

    private RelativeLayout rl_lv5;

    private RelativeLayout rl_lv6;

    private RelativeLayout rl_ll;

    private TextView tv_count;

    private TextView tv_dp_count;

    private TextView tv_count_msg;

    private RelativeLayout rl_ll2;

    private RadioButton rb_me_left;

    private RadioButton rb_me_mid;

    private RadioButton rb_me_right;

    private RadioButton rb_dd_left;

    private RadioButton rb_dd_right;

    private RelativeLayout rl_me_left;

    private RelativeLayout rl_me_mid;

    private RelativeLayout rl_me_right;

    private RelativeLayout rl_dd_left;

    private RelativeLayout rl_dd_right;

    private EditText et_pl;

    private List<PrizeItemV2> list_prize_right;

    private PrizeV2Adapter adapter_prize_right;

    private List<PrizeRequestItem> list_prize_left;

    private PrizeRequestAdapter adapter_prize_left;

    private RelativeLayout rl_add_prize;

    private CustomProgressDialog cpd;

    private ListView lv_prize_left;

    private ListView lv_prize_right;

    private RelativeLayout rl_prize_count;

    private RelativeLayout rl_search_sample;

    private RelativeLayout rl_dp_count;

    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private long mExitTime;

    private ImageView iv_help;

    private SharedPreferences sp;

    private boolean teacher_first_login;

    private TextView tv_prize_count;

    private boolean show_code;

    /**
     * Keeps exactly one main panel visible. It hides every panel first and then shows the one for
     * the checked button. Unchecking the other buttons fires this method again with isChecked
     * false, which re-hides everything, so each setVisibility(VISIBLE) must stay after those
     * setChecked(false) calls or the panel would end up hidden.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        rl_lv1.setVisibility(View.GONE);
        rl_lv2.setVisibility(View.GONE);
        rl_lv3.setVisibility(View.GONE);
        rl_lv4.setVisibility(View.GONE);
        rl_lv5.setVisibility(View.GONE);
        rl_lv6.setVisibility(View.GONE);
        rl_me_left.setVisibility(View.GONE);
        rl_me_mid.setVisibility(View.GONE);
        rl_me_right.setVisibility(View.GONE);
        rl_dd_left.setVisibility(View.GONE);
        rl_dd_right.setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.rb1:
                if (isChecked) {
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    rb5.setChecked(false);
                    rb6.setChecked(false);
                    rl_lv1.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb2:
                if (isChecked) {
                    rb1.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    rb5.setChecked(false);
                    rb6.setChecked(false);
                    rl_lv2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb3:
                if (isChecked) {
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb4.setChecked(false);
                    rb5.setChecked(false);
                    rb6.setChecked(false);
                    rl_lv3.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.rb4:
                if (isChecked) {
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb5.setChecked(false);
                    rb6.setChecked(false);
                    rl_lv4.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.rb5:
                if (isChecked) {
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    rb6.setChecked(false);
                    rl_lv5.setVisibility(View.VISIBLE);
                }
                // The fifth tab's sub-panel follows the sub-tab state whether rb5 was checked or
                // unchecked, so returning to this tab restores the last sub-panel chosen.
                if (rb_dd_left.isChecked()) {
                    rl_dd_left.setVisibility(View.VISIBLE);
                    rl_dd_right.setVisibility(View.GONE);
                } else {
                    rl_dd_left.setVisibility(View.GONE);
                    rl_dd_right.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb6:
                if (isChecked) {
                    rb1.setChecked(false);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    rb4.setChecked(false);
                    rb5.setChecked(false);
                    rl_lv6.setVisibility(View.VISIBLE);
                }

                // The sixth tab chooses among three sub-panels in the same way, falling back to
                // the right-hand one when neither left nor mid is checked.
                if (rb_me_left.isChecked()) {
                    rl_me_left.setVisibility(View.VISIBLE);
                    rl_me_mid.setVisibility(View.GONE);
                    rl_me_right.setVisibility(View.GONE);
                } else if (rb_me_mid.isChecked()) {
                    rl_me_left.setVisibility(View.GONE);
                    rl_me_mid.setVisibility(View.VISIBLE);
                    rl_me_right.setVisibility(View.GONE);
                } else {
                    rl_me_left.setVisibility(View.GONE);
                    rl_me_mid.setVisibility(View.GONE);
                    rl_me_right.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.rb_me_left:
                // The hide-all step at the top also hid the parent panel, so it is shown again
                // before the sub-panel.
                rl_lv6.setVisibility(View.VISIBLE);
                if (isChecked) {
                    rb_me_right.setChecked(false);
                    rb_me_mid.setChecked(false);
                    rl_me_left.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_me_mid:
                rl_lv6.setVisibility(View.VISIBLE);
                if (isChecked) {
                    rb_me_left.setChecked(false);
                    rb_me_right.setChecked(false);
                    rl_me_mid.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_me_right:
                rl_lv6.setVisibility(View.VISIBLE);
                if (isChecked) {
                    rb_me_left.setChecked(false);
                    rb_me_mid.setChecked(false);
                    rl_me_right.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_dd_left:
                rl_lv5.setVisibility(View.VISIBLE);
                if (isChecked) {
                    rb_dd_right.setChecked(false);
                    rl_dd_left.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rb_dd_right:
                rl_lv5.setVisibility(View.VISIBLE);
                if (isChecked) {
                    rb_dd_left.setChecked(false);
                    rl_dd_right.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Pull-to-refresh on one list reloads only that list from its first page.
     */
    @Override
    public void onRefresh(XListView view) {
        switch (view.getId()) {
            case R.id.lv_sample:
                initListSample();
                break;
            case R.id.lv_group:
                initListGroup();
                break;
            case R.id.lv_practice:
                initListPractice();
                break;
            case R.id.lv_homework_done:
                initListDone();
                break;
            case R.id.lv_daren:
                initListDaren();
                break;

            default:
                break;
        }
    }

    /**
     * Each list's load-more appends its next page, using the offset from its last response.
     */
    @Override
    public void onLoadMore(XListView view) {
        switch (view.getId()) {
            case R.id.lv_sample:
                loadMoreSample();
                break;
            case R.id.lv_group:
                loadMoreGroup();
                break;
            case R.id.lv_practice:
                loadMorePractice();
                break;
            case R.id.lv_homework_done:
                loadMoreDone();
                break;
            case R.id.lv_daren:
                loadMoreDaren();
                break;

            default:
                break;
        }
    }

    /**
     * Appends the next leaderboard page, starting at the previous page number times page_size. For
     * example, a page number of 2 with page_size 10 requests items from index 20.
     */
    private void loadMoreDaren() {
        // Same rule as loadMoreSample: with no first page yet, the spinner is stopped and nothing
        // is requested.
        if (result_daren == null) {
            onLoad(lv_daren);
            return;
        }
        new Thread() {
            public void run() {
                HttpInvoke<DarenItem> hi = new HttpInvoke<DarenItem>(
                        "teacher_get_billboard",
                        DarenItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index",
                        result_daren.page.page_no * page_size);
                hi.setParam("count", page_size);
                // The previous response is replaced by this one, so the next load-more follows on
                // from the page just received.
                result_daren = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        // On a failed response, onLoad is not called, so the list's load-more
                        // indicator is not stopped.
                        if (result_daren.code == 0) {
                            list_daren.addAll(result_daren.items);
                            adapter_daren.notifyDataSetChanged();
                            onLoad(lv_daren);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_daren.msg, Toast.LENGTH_SHORT)
                                    .show();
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
     * Appends the next practice page; the offset is worked out the same way as in loadMoreDaren.
     */
    private void loadMorePractice() {
        // Same rule as loadMoreSample: with no first page yet, the spinner is stopped and nothing
        // is requested.
        if (result_practice == null) {
            onLoad(lv_practice);
            return;
        }
        new Thread() {
            public void run() {
                HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>(
                        "teacher_get_practice_v2_paged",
                        HomeworkItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index",
                        result_practice.page.page_no * page_size);
                hi.setParam("count", page_size);
                result_practice = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_practice.code == 0) {
                            list_practice.addAll(result_practice.items);
                            adapter_practice.notifyDataSetChanged();
                            onLoad(lv_practice);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_practice.msg, Toast.LENGTH_SHORT)
                                    .show();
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
     * Appends the next homework group page; the offset is worked out the same way as in
     * loadMoreDaren.
     */
    private void loadMoreGroup() {
        // Same rule as loadMoreSample: with no first page yet, the spinner is stopped and nothing
        // is requested.
        if (result_group == null) {
            onLoad(lv_group);
            return;
        }
        new Thread() {
            public void run() {
                HttpInvoke<HWGroupItem> hi = new HttpInvoke<HWGroupItem>(
                        "teacher_get_homework_group_paged",
                        HWGroupItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index", result_group.page.page_no
                        * page_size);
                hi.setParam("count", page_size);
                result_group = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_group.code == 0) {
                            list_group.addAll(result_group.items);
                            adapter_group.notifyDataSetChanged();
                            onLoad(lv_group);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_group.msg, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        if (cpd.isShowing()) {
                            cpd.dismiss();
                        }
                    }
                });
            }
        }.start();

    }

    private void loadMoreSample() {
        // With no first page loaded yet, the list's spinner is stopped and no request is sent.
        if (result_sample == null) {
            onLoad(lv_sample);
        } else {

            new Thread() {
                public void run() {
                    HttpInvoke<SampleItem> hi = new HttpInvoke<SampleItem>(
                            "teacher_get_sample_v2_paged",
                            SampleItem.class.getName());
                    hi.setParam("teacher_id", myApp.tResult.id);
                    hi.setParam("start_index", result_sample.page.page_no
                            * page_size);
                    hi.setParam("count", page_size);
                    result_sample = hi.invoke(true);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (result_sample.code == 0) {
                                list_sample.addAll(result_sample.items);
                                adapter_sample.notifyDataSetChanged();
                                onLoad(lv_sample);
                            } else {
                                Toast.makeText(TeacherActivity.this,
                                        result_sample.msg, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            if (cpd.isShowing()) {
                                cpd.dismiss();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Appends the next page of submitted homework. No slider row is added here; only initListDone
     * adds that row.
     */
    private void loadMoreDone() {
        if (result_done == null) {
            onLoad(lv_done);
        } else {
            new Thread() {
                public void run() {
                    HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>(
                            "teacher_get_homework_done_v2_paged",
                            HomeworkItem.class.getName());
                    hi.setParam("teacher_id", myApp.tResult.id);
                    hi.setParam("start_index", result_done.page.page_no
                            * page_size);
                    hi.setParam("count", page_size);
                    result_done = hi.invoke(true);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (result_done.code == 0) {
                                list_done.addAll(result_done.items);
                                adapter_done.notifyDataSetChanged();
                                onLoad(lv_done);
                            } else {
                                Toast.makeText(TeacherActivity.this,
                                        result_done.msg, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            if (cpd.isShowing()) {
                                cpd.dismiss();
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Ends both the refresh and load-more animations and labels the list with the current hour and
     * minute; for example, 14:05 gives the hour 14, then 5, with the fixed unit strings between
     * them.
     */
    private void onLoad(XListView v) {
        Date dt = new Date();
        String refreshTime = dt.getHours() + "\u70B9" + dt.getMinutes()
                + "\u5206";
        v.stopRefresh();
        v.stopLoadMore();
        v.setRefreshTime(refreshTime);
    }

    /**
     * Reloads the first page of homework groups and resets result_group, so load-more continues
     * from this page.
     */
    private void initListGroup() {
        list_group.clear();
        adapter_group.notifyDataSetChanged();

        cpd.show();
        new Thread() {
            public void run() {
                HttpInvoke<HWGroupItem> hi = new HttpInvoke<HWGroupItem>(
                        "teacher_get_homework_group_paged",
                        HWGroupItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index", 0);
                hi.setParam("count", page_size);
                result_group = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_group.code == 0) {
                            list_group.addAll(result_group.items);
                            adapter_group.notifyDataSetChanged();
                            onLoad(lv_group);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_group.msg, Toast.LENGTH_SHORT)
                                    .show();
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
     * Reloads the first leaderboard page. Unlike the other init methods it does not show the
     * progress dialog, although it dismisses it when done.
     */
    private void initListDaren() {
        list_daren.clear();
        adapter_daren.notifyDataSetChanged();
        new Thread() {
            public void run() {
                HttpInvoke<DarenItem> hi = new HttpInvoke<DarenItem>(
                        "teacher_get_billboard",
                        DarenItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index", 0);
                hi.setParam("count", page_size);
                result_daren = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_daren.code == 0) {
                            list_daren.addAll(result_daren.items);
                            adapter_daren.notifyDataSetChanged();
                            onLoad(lv_daren);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_daren.msg, Toast.LENGTH_SHORT)
                                    .show();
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
     * Reloads the first page of practice items and resets result_practice for load-more.
     */
    private void initListPractice() {
        list_practice.clear();
        adapter_practice.notifyDataSetChanged();
        cpd.show();
        new Thread() {
            public void run() {
                HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>(
                        "teacher_get_practice_v2_paged",
                        HomeworkItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index", 0);
                hi.setParam("count", page_size);
                result_practice = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_practice.code == 0) {
                            list_practice.addAll(result_practice.items);
                            adapter_practice.notifyDataSetChanged();
                            onLoad(lv_practice);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_practice.msg, Toast.LENGTH_SHORT)
                                    .show();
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
     * Reloads the submitted-homework list, putting an optional slider row first, and updates the
     * pending-review counters from the page total.
     */
    private void initListDone() {
        list_done.clear();
        adapter_done.notifyDataSetChanged();
        cpd.show();
        new Thread() {
            public void run() {

                HttpInvoke<SliderItem> hi0 = new HttpInvoke<SliderItem>(
                        "slider_get_list", SliderItem.class.getName());
                // The slider request and the homework request run one after the other on the same
                // worker thread.
                final JResult<SliderItem> sliderResult = hi0.invoke(true);
                if (sliderResult.code == 0) {
                    // A synthetic item with type 0 carries the slider images. It is added on the
                    // UI thread before the homework page is fetched, so it ends up as the
                    // first row. If the slider call fails, the list starts directly with homework.
                    final HomeworkItem hw = new HomeworkItem();
                    hw.type = 0;// 轮播图片
                    hw.slider_list.addAll(sliderResult.items);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            list_done.add(hw);
                            adapter_done.notifyDataSetChanged();
                        }
                    });
                }

                HttpInvoke<HomeworkItem> hi = new HttpInvoke<HomeworkItem>(
                        "teacher_get_homework_done_v2_paged",
                        HomeworkItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index", 0);
                hi.setParam("count", page_size);
                result_done = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_done.code == 0) {
                            list_done.addAll(result_done.items);
                            adapter_done.notifyDataSetChanged();
                            onLoad(lv_done);
                            // Totals of 100 or more show a fixed three-character marker instead of
                            // a number, for example 150; 99 or less show the number itself.
                            if (result_done.page.total_count >= 100) {
                                tv_dp_count.setText("\u2022\u2022\u2022");
                            } else {
                                tv_dp_count.setText(Integer
                                        .toString(result_done.page.total_count));
                            }

                            // A total of zero hides the pending-review text and both count rows.
                            if (result_done.page.total_count == 0) {
                                tv_count.setVisibility(View.GONE);
                                rl_ll.setVisibility(View.GONE);
                                rl_dp_count.setVisibility(View.GONE);
                            } else {
                                tv_count.setVisibility(View.VISIBLE);
                                rl_dp_count.setVisibility(View.VISIBLE);
                                // rl_ll is hidden whether or not the total is zero.
                                rl_ll.setVisibility(View.GONE);
                                tv_count.setText("\u6709"
                                        + result_done.page.total_count
                                        + "\u4E2A\u4F5C\u4E1A\u5F85\u70B9\u8BC4");
                            }
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_done.msg, Toast.LENGTH_SHORT)
                                    .show();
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
     * Reloads the first page of this teacher's samples; it also runs after upload_jp registers a
     * new sample.
     */
    private void initListSample() {
        list_sample.clear();
        adapter_sample.notifyDataSetChanged();
        cpd.show();
        new Thread() {
            public void run() {
                HttpInvoke<SampleItem> hi = new HttpInvoke<SampleItem>(
                        "teacher_get_sample_v2_paged",
                        SampleItem.class.getName());
                hi.setParam("teacher_id", myApp.tResult.id);
                hi.setParam("start_index", 0);
                hi.setParam("count", page_size);
                result_sample = hi.invoke(true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (result_sample.code == 0) {
                            list_sample.addAll(result_sample.items);
                            adapter_sample.notifyDataSetChanged();
                            onLoad(lv_sample);
                        } else {
                            Toast.makeText(TeacherActivity.this,
                                    result_sample.msg, Toast.LENGTH_SHORT)
                                    .show();
                        }

                        if (cpd.isShowing()) {
                            cpd.dismiss();
                        }
                    }
                });
            }
        }.start();
    }
}
