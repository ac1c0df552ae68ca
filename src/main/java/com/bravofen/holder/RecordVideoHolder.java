/*
 * Binds one recorded video to a list row and drives its actions: it shows the title, recording
 * date, size and cover, plays the file, deletes it, and starts or cancels an upload. setData fills
 * the views and replaces every click listener on each bind, so the listeners always act on the
 * video passed in last. Upload state arrives as a FileUploadInfo on each bind. Clicks only start
 * or cancel work through this holder's UploadManager, and the row changes again when setData is
 * next called with new info. Deletion removes the local files and announces the removed record on
 * the EventBus.
 */
package com.bravofen.holder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.FileUploadInfo;
import com.bravofen.model.RecordVideo;
import com.bravofen.model.message.MsgUpload;
import com.bravofen.service.UploadManager;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.io.File;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class RecordVideoHolder extends RecyclerView.ViewHolder {

    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvSize;
    private Button btnUpload;
    private ImageView ivCover;
    private LinearLayout layoutProgress;
    private ProgressBar progressBar;
    private ProgressBar pbLoding;
    private TextView tvProgress;
    private TextView tvCancel;
    private ImageView ivDelete;
    /**
     * Created once per holder in the constructor and used both to start and to cancel uploads, so
     * a recycled row keeps the same manager across bindings.
     */
    private UploadManager uploadManager;


    /**
     * Inflates the row without attaching it to the parent, because RecyclerView attaches it later
     * itself.
     */
    public RecordVideoHolder(LayoutInflater inflater, ViewGroup parent) {
        this(inflater.inflate(R.layout.item_record_video, parent, false));
    }

    public RecordVideoHolder(View view) {
        super(view);
        ivCover = (ImageView) view.findViewById(R.id.ivCover);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvSize = (TextView) view.findViewById(R.id.tvSize);
        btnUpload = (Button) view.findViewById(R.id.btnUpload);
        layoutProgress = (LinearLayout) view.findViewById(R.id.layoutProgress);
        // The progress bar, percentage text and cancel link are looked up inside layoutProgress,
        // so all three show and hide together with that container.
        progressBar = (ProgressBar) layoutProgress.findViewById(R.id.progressBar);
        pbLoding = (ProgressBar) view.findViewById(R.id.pbLoading);
        tvProgress = (TextView) layoutProgress.findViewById(R.id.tvProgress);
        tvCancel = (TextView) layoutProgress.findViewById(R.id.tvCancel);
        ivDelete = (ImageView) view.findViewById(R.id.ivDelete);

        // A maximum of 100 lets the upload progress be passed straight through as a percentage,
        // matching the text shown beside it.
        progressBar.setMax(100);
        uploadManager = new UploadManager(itemView.getContext());
    }

    public void setData(boolean isEdit, final RecordVideo file, FileUploadInfo fileUploadInfo) {
        // In edit mode the delete icon appears and the cover loses its left margin. Otherwise the
        // icon is gone and the cover gets a 15 dp left margin, converted to pixels for the current
        // screen.
        if (isEdit) {
            ivDelete.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivCover.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            ivCover.setLayoutParams(layoutParams);
        } else {
            ivDelete.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivCover.getLayoutParams();
            layoutParams.setMargins(ToolKits.dip2px(itemView.getContext(), 15), 0, 0, 0);
            ivCover.setLayoutParams(layoutParams);
        }
        tvTitle.setText(file.getTitle());
        tvDate.setText("录/ " + ToolKits.showTime(new Date(file.getDate())));
        // Formats the size with two decimals, so 3.456 shows as "3.46 M". The format follows the
        // default locale.
        tvSize.setText(String.format("%.2f M", file.getSize()));
        String path = file.getImgUrl();
        if (!StringUtils.isEmpty(path)) {
            if (!path.startsWith("file://")) {
                path = "file://" + path;
            }
            UserService.displayBigImage(path, ivCover);
        } else {
            ivCover.setImageResource(R.drawable.bg_company_server);
        }
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVideo(file);
            }
        });
        ivCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(file.getPath());
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state marks a video as already uploaded (set in the type 3 branch
                // below), so this click asks for confirmation before uploading again. An
                // unselected button uploads straight away.
                if (btnUpload.isSelected()) {
                    MyAlertDialog dialogCache = new MyAlertDialog(itemView.getContext()).builder().setMsg("该视频已上传,是否需要重新上传?")
                            .setTitle("上传视频")
                            .setNegativeButton("取消", new View.OnClickListener() {
                                // The cancel button's own listener does nothing.
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    dialogCache.setPositiveButton("确定", new View.OnClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClick(View v) {
                            uploadVideo(file);
                        }
                    });
                    dialogCache.show();
                } else {
                    uploadVideo(file);
                }
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels through the same manager that started the upload, passing the record it
                // was started with.
                uploadManager.cancleDownload(file);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row only logs the video's MD5 as an error-level debug line.
                DebugUtils.printLogE(file.getMd5());
            }
        });

        // Every branch hides the spinner that uploadVideo turns on, so a fresh bind replaces that
        // temporary state. For example, type 2 with progress 42 hides the button and shows the bar
        // at 42 of 100 with the text "42%".
        if (fileUploadInfo != null) {
            switch (fileUploadInfo.getType()) {
                case 2:
                    btnUpload.setVisibility(View.GONE);
                    pbLoding.setVisibility(View.GONE);
                    layoutProgress.setVisibility(View.VISIBLE);
                    int progress = fileUploadInfo.getProgress();
                    progressBar.setProgress(progress);
                    tvProgress.setText(progress + "%");
                    break;
                // Any other type, like a null info below, resets the row to a plain, unselected
                // upload button.
                default:
                    btnUpload.setVisibility(View.VISIBLE);
                    pbLoding.setVisibility(View.GONE);
                    layoutProgress.setVisibility(View.GONE);
                    btnUpload.setSelected(false);
                    btnUpload.setText("上传");
                    break;
                // Type 3 selects the button and shows the uploaded label, which turns the next
                // click into the re-upload prompt.
                case 3:
                    layoutProgress.setVisibility(View.GONE);
                    pbLoding.setVisibility(View.GONE);
                    btnUpload.setVisibility(View.VISIBLE);
                    btnUpload.setSelected(true);
                    btnUpload.setText("已上传");
                    break;
            }
        } else {
            btnUpload.setVisibility(View.VISIBLE);
            pbLoding.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.GONE);
            btnUpload.setSelected(false);
            btnUpload.setText("上传");
        }
    }

    /**
     * Removes the video file and, if the record has a cover path, the cover file. Each file is
     * deleted only when it exists, and the result of delete is not checked.
     */
    private void deleteVideo(RecordVideo file) {
        File videoLocalFile = new File(file.getPath());
        if (videoLocalFile.exists()) {
            videoLocalFile.delete();
        }
        // a video may have no cover image
        if (!StringUtils.isEmpty(file.getImgUrl())) {
            File imageLocalFile = new File(file.getImgUrl());
            if (imageLocalFile.exists()) {
                imageLocalFile.delete();
            }
        }
        // Posts a MsgUpload with code 3201 carrying the deleted record and leaves any change to
        // the list to EventBus subscribers. This holder does not touch its own views here.
        MsgUpload musUpload = new MsgUpload(3201);
        musUpload.setRecordVideo(file);
        EventBus.getDefault().post(musUpload);
    }

    private void uploadVideo(final RecordVideo file) {
        // Uploading needs API level 19 or higher. Older systems only get a short toast.
        if (Build.VERSION.SDK_INT >= 19) {
            new ActionSheetDialog(itemView.getContext()).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                    .addSheetItem("上传到企业素材库", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Once the sheet item is chosen, the button is replaced by the loading
                            // spinner until setData is called again with upload info.
                            btnUpload.setVisibility(View.GONE);
                            pbLoding.setVisibility(View.VISIBLE);
                            uploadManager.upload(file);
                        }
                    }).show();
        } else {
            DebugUtils.showToastShort(itemView.getContext(), "当前系统版本过低,无法上传");
        }
    }

    private void playVideo(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        Uri uri = Uri.fromFile(new File(path));
        intent.setDataAndType(uri, "video/*");
        itemView.getContext().startActivity(intent);
    }
}
