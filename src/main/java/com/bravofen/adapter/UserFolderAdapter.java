/*
 * Lists the user's lesson folders. Each row shows the folder name, its lesson count, and as cover
 * the image of its first lesson or a default folder icon. In edit mode, rows after the first get a
 * delete icon and a tappable name, which open a confirmation or rename dialog. Either action
 * updates the folder on the backend by objectId, and on success changes
 * PersonLessonFragment.userFolderList at the same position before redrawing. The first row never
 * gets delete or rename, and no row shows the assistant, publish or status views.
 */
package com.bravofen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.fragment.PersonLessonFragment;
import com.bravofen.model.Article;
import com.bravofen.model.Lesson;
import com.bravofen.model.UserFolder;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class UserFolderAdapter extends BaseListAdapter<UserFolder> {

    public UserFolderAdapter(Context ctx) {
        super(ctx);
    }

    public UserFolderAdapter(Context ctx, List<UserFolder> datas) {
        super(ctx, datas);
    }

    @Override
    public int getCount() {
        // Null or empty datas both give zero rows.
        return (datas != null && datas.size() > 0) ? datas.size() : 0;
    }

    /**
     * setEditModle does not redraw; the caller must notify before rows switch mode.
     */
    private boolean isEditModle = false;

    public void setEditModle(boolean editModle) {
        isEditModle = editModle;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Recycled rows reuse the ViewHolder stored as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_folder, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(datas.get(position), position);

        return convertView;
    }

    public class ViewHolder implements View.OnClickListener {
        public View parent;
        public UserFolder item;// 用于存储整条数据

        TextView tvFolderName, tvNum, tvStatus, btnAssistant, btnPublish;
        public ImageView imgView;//展示封面
        ImageView tvDelete;
        public List<Lesson> lessonList = new ArrayList<>();
        public Article article;
        public Lesson lesson;

        int lessonSize = 0;

        public ViewHolder(View parent) {
            this.parent = parent;
            this.initView(parent);
        }

        LoadingDailog loadingDailog;

        public void initView(View parent) {
            imgView = (ImageView) parent.findViewById(R.id.img);
            tvFolderName = (TextView) parent.findViewById(R.id.tvFolderName);
            tvNum = (TextView) parent.findViewById(R.id.tvNum);
            tvStatus = (TextView) parent.findViewById(R.id.tvStatus);
            btnAssistant = (TextView) parent.findViewById(R.id.btnAssistant);
            btnPublish = (TextView) parent.findViewById(R.id.btnPublish);
            tvDelete = (ImageView) parent.findViewById(R.id.tvDelete);

            // Each holder owns its own loading dialog, shown around that row's delete and rename
            // calls.
            loadingDailog = ToolKits.createLoadingDialog(ctx, "请稍等");//创建一个加载框

        }

        /**
         * 设置显示内容
         */
        public void refreshView(final UserFolder folder, final int position) {
            item = folder;// 存储当前数据

            // Example: a folder with three lessons shows "3 " and the first lesson's image; a
            // folder with no lessons shows 0 and the default icon.
            if (item.getLessons() != null && item.getLessons().size() > 0) {
                lessonList = item.getLessons();
                lessonSize = item.getLessons().size();

                tvNum.setText(lessonSize + " ");
                String imageUrl = lessonList.get(0).getImgUrl();
                // A null or empty URL shows the default folder icon.
                if (imageUrl != null && !imageUrl.equals("")) {
                    UserService.displayBigImage(imageUrl, imgView);
                } else {
                    UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
                }
                tvNum.setText(lessonSize + " ");
            } else {
                tvNum.setText("0");
                UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
            }

            // Reset first because views are recycled: a row bound earlier in edit mode would
            // otherwise keep its rename listener.
            tvFolderName.setOnClickListener(null);
            tvFolderName.setClickable(false);
            if (position == 0) {
                if (isEditModle) {
                    // INVISIBLE keeps the icon's space, so the first row's name lines up with rows
                    // that show the delete icon.
                    tvDelete.setVisibility(View.INVISIBLE);
                } else {
                    tvDelete.setVisibility(View.GONE);
                }
            } else if (position > 0) {
                if (isEditModle) {
                    tvDelete.setVisibility(View.VISIBLE);
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            MyAlertDialog dialogCache = new MyAlertDialog(ctx).builder()
                                    .setMsg("是否删除此分组？").setTitle("提示")
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                            dialogCache.setPositiveButton("确定", new View.OnClickListener() {
                                @SuppressLint("SimpleDateFormat")
                                @Override
                                public void onClick(View v) {
                                    loadingDailog.show();
                                    // The delete request only needs the objectId, so a fresh
                                    // object carrying just the id is sent instead of the bound
                                    // item.
                                    UserFolder userFolder = new UserFolder();
                                    userFolder.setObjectId(item.getObjectId());
                                    userFolder.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            // Dismissed before the error check so the spinner
                                            // closes on both outcomes.
                                            loadingDailog.dismiss();
                                            if (e == null) {
                                                ToolKits.toast(ctx, "删除成功");
                                                // The position captured at bind time indexes the
                                                // fragment's static list and must still point to
                                                // this folder when the callback arrives.
                                                PersonLessonFragment.userFolderList.remove(position);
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

                    tvFolderName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final MyAlertDialog dialog = new MyAlertDialog(ctx).builder().setTitle("修改名称").setMsg("") // 信息
                                    .setEditHintText("") // 输入框提示语
                                    .setEditText(item.getName())
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                            dialog.setPositiveButton("确定", new View.OnClickListener() {
                                @SuppressLint("SimpleDateFormat")
                                @Override
                                public void onClick(View v) {
                                    // An empty name is rejected here, before any network call.
                                    if (StringUtils.isEmpty(dialog.getEditText())) {
                                        ToolKits.toast(ctx, "名称不能为空");
                                    } else {
                                        loadingDailog.show();
                                        // Only the new name and the id are sent.
                                        UserFolder userFolder = new UserFolder();
                                        userFolder.setName(dialog.getEditText());
                                        userFolder.setObjectId(item.getObjectId());
                                        userFolder.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                loadingDailog.dismiss();
                                                if (e == null) {
                                                    ToolKits.toast(ctx, "修改成功");
                                                    // The local name changes only after the backend save
                                                    // succeeds.
                                                    PersonLessonFragment.userFolderList.get(position).setName(dialog.getEditText());
                                                    notifyDataSetChanged();
                                                } else {
                                                    ToolKits.toast(ctx, "网络错误，请重试");
                                                }
                                            }
                                        });
                                    }

                                }
                            });
                            dialog.show();

                        }
                    });
                } else {
                    // Outside edit mode the name keeps the null listener from the reset above, so
                    // it is not tappable.
                    tvDelete.setVisibility(View.GONE);
                }

            }
            tvFolderName.setText(item.getName());
            // Applied to every row, whatever the mode or position.
            btnAssistant.setVisibility(View.INVISIBLE);
            btnPublish.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);

        }

        @Override
        public void onClick(View v) {
            if (v.equals(btnPublish)) {
            }
        }

    }
}
