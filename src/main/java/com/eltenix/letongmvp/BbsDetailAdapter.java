/*
 * Renders rows of bulletin-board comments in a list, each showing an avatar, nickname, date, type
 * label, text and an optional image or video preview. getView inflates or reuses a row, fills it
 * from the BbsDetailItem at that position and attaches click handlers for an enlarged image,
 * external video playback, copying the text and deletion. Deletion is offered only when the app's
 * logged-in id (myApp.tResult.id) matches the item's teacher_id or student_id, chosen by bTeacher.
 * The server call runs on a worker thread, and the shared list is changed back on the UI thread.
 */
package com.eltenix.letongmvp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltenix.letongmvp.net.HttpInvoke;
import com.eltenix.letongmvp.net.JResult;
import com.eltenix.letongmvp.obj.BbsDetailItem;
import com.eltenix.letongmvp.obj.StringResult;

import java.util.List;

public class BbsDetailAdapter extends BaseAdapter{
	  public BbsDetailAdapter(Context context, List<BbsDetailItem> _list,boolean _bTeacher) {    
	        listContainer = LayoutInflater.from(context);   //创建视图容器并设置上下文
	        list = _list;
	        this.context=context;
	        bTeacher=_bTeacher;
	        // The context is cast to Activity here and again when deleting, so the adapter must be
	        // built with an Activity or this throws ClassCastException.
	        myApp = (MyApp)((Activity)context).getApplication();
	    }

	    /**
	     * Holds the row's view references, stored as the row's tag, so a reused row skips the
	     * findViewById lookups.
	     */
	    static class ViewCache{      
	    	QiniuImageView iv_photo;
	    	TextView tv_date;
	    	TextView tv_nickname;
	    	TextView tv_title;
	      	TextView tv_remark;
	      	ImageButton btn_copy;
	      	ImageButton btn_delete;

	      	RelativeLayout rl_homework;
	      	QiniuImageView  iv_video;
	    	ImageView iv_bofang;
	    }

	    private Context context;
	    private LayoutInflater listContainer;           //视图容器   
	    private boolean bTeacher;
	    /**
	     * The caller's list itself, not a copy; a successful delete removes the item from it
	     * directly.
	     */
	    private List<BbsDetailItem> list;
	    private MyApp myApp;

	@Override
	public int getCount() {
	    return list.size();    
	}
	@Override
	public Object getItem(int position) {
	    return list.get(position);//返回数据    
	}

	@Override
	public long getItemId(int position) {
	    // The id is just the position, so ids of later rows shift after a delete.
	    return position;  
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BbsDetailItem item = list.get(position);
		ViewCache viewCache=null;    
	    if(convertView==null){      
	    	viewCache = new ViewCache();      
	    	//获取组件容器（其中包含了控件）      
	    	convertView = listContainer.inflate(R.layout.bbs_detail, null);              
	    	//绑定各个控件      
	    	viewCache.iv_photo = (QiniuImageView) convertView.findViewById(R.id.iv_photo);
	    	viewCache.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		    viewCache.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);     
		    viewCache.tv_title = (TextView) convertView.findViewById(R.id.tv_title);     
		    viewCache.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);      
		    viewCache.iv_video = (QiniuImageView) convertView.findViewById(R.id.iv_video);    
			viewCache.iv_bofang = (ImageView)convertView.findViewById(R.id.iv_bofang);

		    viewCache.rl_homework = (RelativeLayout) convertView.findViewById(R.id.rl_homework);

		    viewCache.btn_copy=(ImageButton)convertView.findViewById(R.id.btn_copy);
		    viewCache.btn_delete = (ImageButton)convertView.findViewById(R.id.btn_delete);

	      //设置标记      
	      convertView.setTag(viewCache);              
	    }else{      
	    	//取出绑定的控件      
	    	viewCache = (ViewCache) convertView.getTag();    
	    }    

	      String str_photo=item.photo;
		    //赋值      
	      // 以 0 结尾的头像地址改用 96 尺寸
	      if (str_photo.endsWith("0")&&str_photo.startsWith("http://wx")) {
	    	  str_photo=str_photo.substring(0, str_photo.length()-1)+"96";
	      }

		viewCache.iv_photo.setImageUrl(str_photo);

	      viewCache.tv_nickname.setText(item.nickname);
	      viewCache.tv_remark.setText(item.content);
	      // Keeps only the first ten characters of create_date; a shorter string throws
	      // StringIndexOutOfBoundsException.
	      viewCache.tv_date.setText(item.create_date.substring(0,10));
		  viewCache.tv_title.setText(item.type+":");

	      viewCache.iv_bofang.setVisibility(View.GONE);
	      viewCache.rl_homework.setVisibility(View.GONE);

		// Video items show the play overlay and a frame grabbed from the video; image items show a
		// scaled-down preview without the overlay.
		if (item.media_type.compareToIgnoreCase("V")==0) {
			viewCache.iv_bofang.setVisibility(View.VISIBLE);
		    viewCache.rl_homework.setVisibility(View.VISIBLE);
			viewCache.iv_video.setImageUrl(item.media_url+"?vframe/jpg/offset/1/w/600/h/400");
		}else if (item.media_type.compareToIgnoreCase("I")==0) {
			viewCache.iv_bofang.setVisibility(View.GONE);
			viewCache.rl_homework.setVisibility(View.VISIBLE);
			viewCache.iv_video.setImageUrl(item.media_url+"?imageView2/2/w/400/h/400");
		}

		// Listeners are attached on every bind so they refer to the current item rather than the
		// one the reused row last showed; only image items react here, and videos play through
		// iv_bofang.
		viewCache.iv_video.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (item.media_type.compareToIgnoreCase("I")==0) {

						final AlertDialog dlg_pl = new AlertDialog.Builder(context).create();
						dlg_pl.setCanceledOnTouchOutside(true);
						dlg_pl.show();
						Window win = dlg_pl.getWindow();
						win.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

						// The layout is set after show(), replacing the dialog's default content;
						// tapping the large image closes the dialog.
						win.setContentView(R.layout.dialog_view_image);
						QiniuImageView iv_img=(QiniuImageView)win.findViewById(R.id.iv_img);
						iv_img.setImageUrl(item.media_url+"?imageView2/0/w/1000/h/1000");
						iv_img.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dlg_pl.dismiss();
							}
						});
					}
				}
			});

			viewCache.iv_bofang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(item.media_url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Hands the URL to whatever app handles video/mp4; if none does, startActivity
					// throws and nothing here catches it.
					intent.setDataAndType(uri, "video/mp4");
					context.startActivity(intent );
				}
			});

			viewCache.btn_copy.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					ClipboardManager cm = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData cd = ClipData.newPlainText("评论文本", item.content);
					cm.setPrimaryClip(cd);
					Toast.makeText(context, "内容已复制到剪贴板", Toast.LENGTH_SHORT).show();
				}
			});

		// Hidden by default, then shown when a teacher views their own comment or a student views
		// theirs.
		viewCache.btn_delete.setVisibility(View.GONE);
		if (bTeacher && item.teacher_id.compareTo(myApp.tResult.id)==0) {
			viewCache.btn_delete.setVisibility(View.VISIBLE);
		}
		if ( !bTeacher && item.student_id.compareTo(myApp.tResult.id)==0) {
			viewCache.btn_delete.setVisibility(View.VISIBLE);
		}
		viewCache.btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(context);
                 builder.setMessage("确定要删除该评论吗？");
                 builder.setTitle("提示");
                 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                    	 // Defaults to the student call; for teachers both the function name and
                    	 // the id parameter change together, since the server expects them to
                    	 // match.
                    	 String param="student_id";
                    	 String func="student_delete_bbs";
                    	 if (bTeacher) {
     						param="teacher_id";
     						func="teacher_delete_bbs";
     					}
                    	 final String _func=func;
                    	 final String _param=param;
                    	 // invoke blocks on the network, so it runs off the UI thread, and the
                    	 // result is posted back with runOnUiThread because the list and
                    	 // notifyDataSetChanged must be touched on the main thread.
                    	 new Thread(){
         					@Override
         					public void run() {
         						HttpInvoke<StringResult> hi = new HttpInvoke<StringResult>(_func, StringResult.class.getName());
         						hi.setParam("bbs_id",item.id);
         			    		hi.setParam(_param, myApp.tResult.id);

         			    		final JResult<StringResult> result=hi.invoke(false);
         			    		((Activity)context).runOnUiThread(new Runnable() {
         							@Override
         							public void run() {
         								// A code of 0 is success: the item is removed and the list
         								// redraws; any other code leaves the list unchanged and
         								// shows the server's msg.
         								if (result.code==0) {

 									    list.remove(item);
         								notifyDataSetChanged();
         								}else {
           			    					Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
         								}
         							}
         						});
         					}
         				}.start();
                         // Closes the confirmation at once, without waiting for the request to
                         // finish.
                         dialog.dismiss();

                     }
                 });
                 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                 builder.create().show();
			}
		});


		return convertView;    
	}

}
