/*
 * Lists company course folders with a cover image, a lesson count and a name, and gives push,
 * rename and delete controls only to the folder's company founder. Edit mode is a flag set from
 * outside; binding reads it to choose which buttons show, and the name's click listener reads it
 * again when tapped. Delete and rename send background requests on a CompanyFolder that carries
 * only the record's object id. On success, they change CompanyLessonFragment.companyFolderList at
 * the row's position and redraw. notifyDataSetChanged is overridden so the empty-state layout from
 * the constructor shows whenever the count is zero.
 */
package com.bravofen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.fragment.CompanyLessonFragment;
import com.bravofen.model.Article;
import com.bravofen.model.CompanyFolder;
import com.bravofen.model.Lesson;
import com.bravofen.model.message.MsgLearnCommpany;
import com.bravofen.service.UserService;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.ui.PushActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CompanyFolderAdapter extends BaseListAdapter<CompanyFolder> {
    /**
     * Empty-state view. It may be null, in which case nothing is toggled.
     */
    private LinearLayout layoutNull;
    /**
     * Rows change their buttons only when rebound, so the caller must call notifyDataSetChanged
     * after setEditModle for the change to show.
     */
    private boolean isEditModle = false;

    public void setEditModle(boolean isEditModle) {
        this.isEditModle = isEditModle;
    }

    public CompanyFolderAdapter(Context context, List<CompanyFolder> folders, LinearLayout layoutNull) {
        super(context, folders);
        this.layoutNull = layoutNull;
    }

    @Override
    public int getCount() {
        // Null and empty lists both give 0, which also drives the empty-state view below.
        return (datas != null && datas.size() > 0) ? datas.size() : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_folder_mini, parent, false);
            viewHolder = new ViewHolder(convertView, parent.getContext());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(datas.get(position), position);
        return convertView;
    }


    public class ViewHolder {
        TextView tvFolderName;
        TextView tvNum;
        public ImageView imgView;
        TextView tvPush;
        ImageView tvDelete;
        public CompanyFolder item;
        public List<Lesson> lessonList = new ArrayList<Lesson>();
        int lessonSize = 0;

        public Lesson lesson;
        public Article article;
        public View parent;

        public ViewHolder(View parent,Context context) {
            this.parent = parent;
            initView(parent,context);
        }

        LoadingDailog loadingDailog;

        //初始化控件
        public void initView(View parent,Context context) {
            imgView = (ImageView) parent.findViewById(R.id.img);
            tvFolderName = (TextView) parent.findViewById(R.id.tvFolderName);
            tvNum = (TextView) parent.findViewById(R.id.tvNum);
            tvPush = (TextView) parent.findViewById(R.id.btnPublish);
            tvDelete = (ImageView) parent.findViewById(R.id.tvDelete);
            // One loading dialog per row holder, shown while a delete or rename request is running
            // and dismissed in its callback.
            loadingDailog =  ToolKits.createLoadingDialog(ctx, "请稍等");
        }

        public void refreshView(final CompanyFolder item,final int position) {
            this.item = item;
            // A folder with a null or empty lesson list shows a count of 0 and the default folder
            // icon.
            if (item.getLessons() != null &&item.getLessons().size() > 0) {
                lessonList = item.getLessons();
                lessonSize =  item.getLessons().size();
                tvNum.setText(lessonSize +" ");
                // The first lesson's image is the cover. An empty URL shows the default folder
                // icon; a null first lesson sets no image here.
                if (lessonList.get(0) != null) {
                    String img = lessonList.get(0).getImgUrl();
                    if (!StringUtils.isEmpty(img)) {
                        UserService.displayBigImage(img, imgView);
                    } else {
                        UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
                    }
                }
                tvNum.setText(lessonSize +" ");
            } else {
                tvNum.setText("0");
                UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
            }
            tvFolderName.setText(item.getName());

            //判断管理权限
            if(item.getBelongTo().getFounder().getObjectId().equals(UserService.getCurrentUserId()) ){
                tvPush.setVisibility(View.VISIBLE);
                tvPush.setText("推送");
                // Push opens only when the folder has at least one lesson, and it passes just the
                // row position to PushActivity.
                tvPush.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (item.getLessons() != null && item.getLessons().size() > 0) {
                            Intent intent = new Intent(ctx, PushActivity.class);
                            intent.putExtra("position",position);
                            ctx.startActivity(intent);
                        } else {
                            ToolKits.toast(ctx,"没有课程");
                        }
                    }
                });
                // In edit mode the delete button replaces the push button that was made visible
                // just above.
                if(isEditModle){
                    tvDelete.setVisibility(View.VISIBLE);
                    tvPush.setVisibility(View.GONE);

                    //点击删除按钮
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final MyAlertDialog dialogCache = new MyAlertDialog(ctx).builder().setMsg("是否删除此分组？").setTitle("提示")
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        public void onClick(View v) {

                                        }
                                    });
                            dialogCache.setPositiveButton("确定", new View.OnClickListener() {
                                @SuppressLint("SimpleDateFormat")
                                public void onClick(View v) {
                                    //删除分组
                                    loadingDailog.show();
                                    // A new object with only the id set is enough for the request
                                    // to target the existing folder record.
                                    CompanyFolder companyFolder = new CompanyFolder();
                                    companyFolder.setObjectId(item.getObjectId());
                                    companyFolder.deleteInBackground(new DeleteCallback() {
                                        public void done(AVException e) {
                                            loadingDailog.dismiss();
                                            if (e == null) {
                                                // The size is checked before removal, so a size of 1
                                                // means the last folder is being deleted. An event
                                                // is then posted with edit false and position 1 to
                                                // end edit mode.
                                                if(CompanyLessonFragment.companyFolderList.size() <= 1){
                                                    //通知编辑已经完成
                                                    MsgLearnCommpany msgLearnCommpany = new MsgLearnCommpany();
                                                    msgLearnCommpany.setIsEdit(false);
                                                    msgLearnCommpany.setPosition(1);
                                                    EventBus.getDefault().post(msgLearnCommpany);
                                                    DebugUtils.printLogE("发送编辑完成");
                                                }
                                                ToolKits.toast(ctx, "删除成功");
                                                // Removes by the position captured at bind time from
                                                // the fragment's static list. The override below
                                                // then redraws and updates the empty view.
                                                CompanyLessonFragment.companyFolderList.remove(position);
                                                notifyDataSetChanged();
                                            } else {
                                                ToolKits.toast(ctx, "网络错误，请重试");
                                            }
                                        }
                                    });
                                }
                            });
                            dialogCache.show();


                        }
                    });
                    // Set only for the founder in edit mode. The mode is checked again on tap, so
                    // if edit mode was turned off without a rebind, the tap opens the folder
                    // instead of renaming it.
                    tvFolderName.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if(!isEditModle){
                                Intent intent = new Intent();
                                intent.setClass(ctx,CourseFolderActivity.class);
                                // The folder screen receives type 0, the title, the row position
                                // and the folder id, keyed by CompanyFolder's simple class name.
                                intent.putExtra("type", 0);
                                intent.putExtra("title",item.getName());
                                intent.putExtra("position",position);
                                intent.putExtra(CompanyFolder.class.getSimpleName(), item.getObjectId());
                                ctx.startActivity(intent);
                            }else {
                                //修改课程分组名字
                                final MyAlertDialog dialog = new MyAlertDialog(ctx)
                                        .builder()
                                        .setTitle("修改名称")
                                        .setEditHintText("")
                                        .setEditText(item.getName())
                                        .setNegativeButton("取消",new View.OnClickListener() {
                                            public void onClick(View v) {

                                            }
                                        });
                                dialog.setPositiveButton("确定",new View.OnClickListener() {
                                    @SuppressLint("SimpleDateFormat")
                                    public void onClick(View v) {
                                        // An empty name is rejected before any request is sent.
                                        if(StringUtils.isEmpty( dialog.getEditText()) ){
                                            ToolKits.toast(ctx,"名称不能为空");
                                            return;
                                        }
                                        //把名称保存到平台
                                        loadingDailog.show();
                                        // Only the id and the new name are set, so the save
                                        // changes just the name of that record.
                                        CompanyFolder companyFolder = new CompanyFolder();
                                        companyFolder.setName(dialog.getEditText());
                                        companyFolder.setObjectId(item.getObjectId());
                                        companyFolder.saveInBackground(new SaveCallback() {
                                            public void done(AVException e) {
                                                loadingDailog.dismiss();
                                                if(e == null){
                                                    ToolKits.toast(ctx,"修改成功");
                                                    // The local list is updated only after the save
                                                    // succeeds, so on failure the row keeps its old
                                                    // name.
                                                    CompanyLessonFragment.companyFolderList.get(position).setName(dialog.getEditText());
                                                    notifyDataSetChanged();
                                                }else {
                                                    ToolKits.toast(ctx,"网络错误，请重试");
                                                }
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });

                }else {
                    // Clears any rename listener a recycled row may still have from edit mode, and
                    // makes the name plain text.
                    tvDelete.setVisibility(View.GONE);
                    tvPush.setVisibility(View.VISIBLE);
                    tvFolderName.setOnClickListener(null);
                    tvFolderName.setClickable(false);
                }
                //没有管理权限时
            }else {
                // INVISIBLE rather than GONE keeps the push button's space, so non-founder rows
                // keep the same layout as founder rows.
                tvPush.setVisibility(View.INVISIBLE);
                tvDelete.setVisibility(View.GONE);
                tvFolderName.setOnClickListener(null);
                tvFolderName.setClickable(false);
            }
        }

    }

    /**
     * Every redraw also sets the empty-state view. For example, after the only folder is deleted
     * the count is 0 and the layout becomes visible.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(layoutNull !=null){
            if(getCount()>0){
                layoutNull.setVisibility(View.GONE);
            }else {
                layoutNull.setVisibility(View.VISIBLE);
            }
        }
    }

}
