/*
 * Shared base for the answer and question row holders: it lays out attached images and builds the
 * click listener that opens a user's profile. setUpImage picks between a grid for several images
 * and one sized image view for a single image. The single-image path also wires a tap that opens
 * PhotoActivity and hands the file over through a sticky EventBus post.
 */
package com.bravofen.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.avos.avoscloud.AVFile;
import com.bravofen.adapter.CircleGVAdapter;
import com.bravofen.custom.CustomGridView;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.PhotoActivity;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BaseImageViewHolder extends RecyclerView.ViewHolder {
    public BaseImageViewHolder(View itemView) {
        super(itemView);
    }

    public void setUpImage(FrameLayout layoutImage, ImageView ivImage, CustomGridView gvImage, List<AVFile> images, final Context context) {
        // The image area is hidden first, so a recycled row does not keep showing an old image
        // area when the new item has no images.
        layoutImage.setVisibility(View.GONE);
        if (images != null && images.size() > 0) {
            DebugUtils.printLogE("有图");
            layoutImage.setVisibility(View.VISIBLE);
            if (images.size() > 1) {
                ivImage.setVisibility(View.GONE);
                gvImage.setVisibility(View.VISIBLE);
                setManyImage(gvImage, context, images);
            } else {
                ivImage.setVisibility(View.VISIBLE);
                gvImage.setVisibility(View.GONE);
                final AVFile avFile = images.get(0);
                setSingleImage(context, ivImage, avFile);
            }
        } else {
            DebugUtils.printLogE("无图" + (images == null ? " null" : "0"));
        }
    }

    private void setManyImage(CustomGridView gvImage, Context context, List<AVFile> images) {
        CircleGVAdapter gvAdapter = new CircleGVAdapter(context, images);
        gvImage.setAdapter(gvAdapter);
    }

    private void setSingleImage(final Context context, final ImageView ivImage, final AVFile avFile) {
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugUtils.printLogE("点击了单图");
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        ivImage,
                        ivImage.getLeft(), ivImage.getTop(),           //拉伸开始的坐标
                        ivImage.getWidth(), ivImage.getHeight());
                Intent intent = new Intent(context, PhotoActivity.class);
                // The context is cast to Activity, so this path needs an Activity context.
                ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
                // The file is posted as a sticky event, which EventBus keeps for subscribers that
                // register after the post, so the photo screen can still pick it up once it
                // starts.
                EventBus.getDefault().postSticky(avFile);
            }
        });
        String url = avFile.getUrl();
        HashMap<String, Object> metaData = avFile.getMetaData();
        if (metaData != null && metaData.get("width") != null && metaData.get("height") != null) {
            // The metadata values are cast straight to Integer, so width and height must be stored
            // as integers.
            int width = (Integer) metaData.get("width");
            int height = (Integer) metaData.get("height");
            // A non-positive size loads the full URL and keeps the current layout params.
            if (height < 1 || width < 1) {
                UserService.displayOptionsBigImage(url, ivImage);
                return;
            }
            int imgWidth;
            int imgHeight;
            // Landscape images take 60% of the screen width, with the height scaled to match; e.g.
            // a 2000x1000 image on a 1080-wide screen becomes 648x324. Portrait and square images
            // cap the height at 29% of the screen height; e.g. a 1920-high screen gives a cap of
            // 556, so a 600x1200 image becomes 278x556. Smaller images keep their own height.
            if (width > height) {
                imgWidth = (int) (ToolKits.getScreenWidth(context) * 0.6);
                imgHeight = (int) (1.0f * height / width * imgWidth);
            } else {
                if (height > ToolKits.getScreenHeight(context) * 29 / 100) {
                    imgHeight = ToolKits.getScreenHeight(context) * 29 / 100;
                } else {
                    imgHeight = height;
                }
                imgWidth = (int) (1.0f * width / height * imgHeight);
            }
            DebugUtils.printLogE(imgWidth + "   " + imgHeight);
            FrameLayout.LayoutParams linParams = new FrameLayout.LayoutParams(imgWidth, imgHeight);
            ivImage.setLayoutParams(linParams);

            // The requested thumbnail size is halved from the original when the original is no
            // larger than the display box; e.g. a 300x400 image shown at 300x400 requests a
            // 150x200 thumbnail. Otherwise the display size itself is requested.
            if (width <= imgWidth) { //原始的小于手机设定的了，就拉伸
                imgWidth = width / 2;
            }
            if (height <= imgHeight) {
                imgHeight = height / 2;
            }
            url = avFile.getThumbnailUrl(false, imgWidth, imgHeight);//得到缩放图；
            UserService.displayOptionsBigImage(url, ivImage);
        } else {
            UserService.displayOptionsBigImage(url, ivImage);
        }
    }

    public View.OnClickListener getUserClickListener(final MLUser mlUser, final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserProfile.class);
                intent.putExtra("userId", mlUser.getObjectId());
                // FLAG_ACTIVITY_NEW_TASK lets the profile start even when the given context is not
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
    }

}
