/*
 * Binds each company folder to a list row that shows its lesson count, a cover image taken from
 * the first lesson, and its name. getView keeps one ViewHolder per row view through the view tag.
 * refreshView rewires every listener on each bind, because a recycled row may still hold listeners
 * for another folder. Only rows whose folder was founded by the current user get a push button
 * and, in edit mode, delete and rename actions. Each action saves to the backend, then updates
 * CompanyLessonFragment.companyFolderList by row position and calls notifyDataSetChanged, so rows
 * change only if that list is the one this adapter shows.
 */
package com.bravofen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.bravofen.service.UserService;
import com.bravofen.ui.PushActivity;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class CompanyFolderChooseAdapter extends BaseListAdapter<CompanyFolder> {

    /**
     * When true, rows the current user founded swap the push button for a delete icon, and tapping
     * the folder name opens a rename dialog.
     */
    private boolean isEditModle = false;

    public CompanyFolderChooseAdapter(Context ctx) {

        super(ctx);
    }

    public CompanyFolderChooseAdapter(Context ctx, List<CompanyFolder> datas) {
        super(ctx, datas);
    }

   /**
    * The flag is read only inside refreshView, so visible rows change only after the caller
    * triggers a rebind, for example with notifyDataSetChanged.
    */
   public void setEditModle(boolean isEditModle){
       this.isEditModle=isEditModle;
   }

    @Override
    public int getCount() {

        // A null list and an empty list both count as zero rows, so getView is never asked for a
        // position in either case.
        return datas != null && datas.size() > 0 ? datas.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_folder, parent, false);
            // The holder is built once per inflated view and stored as its tag, so a recycled view
            // skips the findViewById lookups.
            viewHolder = new ViewHolder(convertView, parent.getContext());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(datas.get(position), position);
        return convertView;
    }

    /**
     * Holds one row's views and the folder last bound to it. The listeners made in refreshView
     * capture the folder and position passed to that bind, not these fields.
     */
    public class ViewHolder {
        public ImageView imgView;
        public View parent;
        RelativeLayout rel;
        TextView tvFolderName;
        TextView tvNum;
        TextView tvPush;
        ImageView tvDelete;
        public CompanyFolder item;
        public Lesson lesson;
        public Article article;
        public List<Lesson> lessonList = new ArrayList<>();
        int lessonSize = 0;
        LoadingDailog loadingDailog;

        public ViewHolder(View parent, Context context) {
            this.parent = parent;
            initView(parent, context);

        }


        public void initView(View parent, Context context) {
            imgView = (ImageView) parent.findViewById(R.id.img);
            tvFolderName = (TextView) parent.findViewById(R.id.tvFolderName);
            tvNum = (TextView) parent.findViewById(R.id.tvNum);
            tvPush = (TextView) parent.findViewById(R.id.btnPublish);
            rel = (RelativeLayout)parent. findViewById(R.id.rel);
            tvDelete = (ImageView)parent. findViewById(R.id.tvDelete);
            // Each holder makes its own loading dialog. It is shown while a delete or rename
            // request runs and dismissed in the callback, whether or not the request failed.
            loadingDailog= ToolKits.createLoadingDialog(ctx, "请稍等");
            // The rel section is hidden for every row, and nothing in this adapter shows it again.
            rel.setVisibility(View.GONE);
        }

        public void refreshView(final CompanyFolder item, final int position) {


            this.item = item;
            // A folder with lessons shows their count and the first lesson's image. A folder with
            // null or no lessons shows 0 and the default folder drawable.
            if (item.getLessons() != null && item.getLessons().size() > 0) {

                lessonList = item.getLessons();
                lessonSize = item.getLessons().size();
                tvNum.setText(lessonSize + " ");
                String img = lessonList.get(0).getImgUrl();
                // The image is loaded only for a non-empty URL. Otherwise imgView shows the
                // default folder drawable.
                if (img != null && !img.equals("")) {

                    UserService.displayBigImage(img, imgView);
                } else {
                    UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
                }


                tvNum.setText(lessonSize + " ");
            } else {

                tvNum.setText("0");

                UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
            }
            tvFolderName.setText(item.getName());

            // Ownership test: the folder's belongTo founder must have the current user's objectId.
            // belongTo and founder are dereferenced without null checks, so both must be loaded.
            if (item.getBelongTo().getFounder().getObjectId().equals(UserService.getCurrentUserId())) {
                tvPush.setVisibility(View.VISIBLE);
                tvPush.setText("推送");


                tvPush.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Lessons are checked again at click time. The started activity receives
                        // only the row position as the "position" extra, not the folder itself.
                        if (item.getLessons() != null && item.getLessons().size() > 0) {
                            Intent intent = new Intent(ctx, PushActivity.class);
                            intent.putExtra("position", position);
                            ctx.startActivity((intent));
                        } else {
                            ToolKits.toast(ctx, "没有课程");

                        }
                    }
                });

                //显示进入编辑模式
                if (isEditModle) {
                    tvDelete.setVisibility(View.VISIBLE);
                    // In edit mode the push button is hidden, so the delete icon takes its place.
                    tvPush.setVisibility(View.GONE);
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAlertDialog dialogCache = new MyAlertDialog(ctx).builder()
                                    .setMsg("是否删除此分组？")
                                    .setTitle("提示")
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
                                    // A new object that carries only the objectId is enough to
                                    // identify the record to delete. The bound item is left
                                    // untouched.
                                    final CompanyFolder companyFolder = new CompanyFolder();
                                    companyFolder.setObjectId(item.getObjectId());
                                    companyFolder.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            loadingDailog.dismiss();
                                            if (e == null) {
                                                ToolKits.toast(ctx, "删除成功");

                                                // Removes the row at the position captured at bind
                                                // time. notifyDataSetChanged then rebinds the
                                                // remaining rows with their new positions. Example:
                                                // deleting row 2 of 5 moves old rows 3 and 4 to
                                                // positions 2 and 3.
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
                    tvFolderName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final MyAlertDialog dialog = new MyAlertDialog(ctx).builder()
                                    .setTitle("修改名称")
                                    .setMsg("")
                                    .setEditHintText("")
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
                                    // A blank name is rejected before any request is sent.
                                    // StringUtils.isEmpty decides what counts as blank.
                                    if (StringUtils.isEmpty(dialog.getEditText())) {
                                        ToolKits.toast(ctx, "名称不能为空");
                                    } else {
                                        loadingDailog.show();
                                        // Only the new name and the objectId are set, so the save
                                        // carries just the name for this record rather than the
                                        // whole bound folder.
                                        CompanyFolder companyFolder = new CompanyFolder();
                                        companyFolder.setName(dialog.getEditText());
                                        companyFolder.setObjectId(item.getObjectId());

                                        companyFolder.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                loadingDailog.dismiss();
                                                if (e == null) {
                                                    ToolKits.toast(ctx, "修改成功");
                                                    // After the save returns, the new name is read from
                                                    // the dialog again and written into the fragment's
                                                    // list at the bound position.
                                                    CompanyLessonFragment.companyFolderList.get(position).setName(dialog.getEditText());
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
                    // Outside edit mode the delete and rename listeners are removed, so a row
                    // recycled from edit mode can't still trigger them.
                    tvDelete.setVisibility(View.GONE);
                    tvDelete.setOnClickListener(null);
                    tvFolderName.setOnClickListener(null);
                    tvFolderName.setClickable(false);
                }


            } else {

                // INVISIBLE rather than GONE keeps the push button's space, so rows the user
                // doesn't own lay out like owned rows.
                tvPush.setVisibility(View.INVISIBLE);
                tvDelete.setVisibility(View.GONE);
                tvDelete.setOnClickListener(null);
                tvFolderName.setOnClickListener(null);
                tvFolderName.setClickable(false);
            }


        }
    }
}
