/*
 * Shows a publish grid of chosen image paths with a trailing "add image" cell until the maximum
 * count is reached. getItem returns a Boolean telling getView whether a position is that add cell
 * rather than an image. Every cell is a new 80dp square ImageView.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bravofen.R;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class ImagePublishAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 图片集合
     */
    private List<String> mImagePaths = new ArrayList<>();

    /**
     * 允许添加图片最大数
     */
    private int mImageMaxCount;

    /**
     * @param context       上下文
     * @param imagePaths    图片集合
     * @param imageMaxCount 允许添加图片最大数
     */
    public ImagePublishAdapter(Context context, List<String> imagePaths, int imageMaxCount) {
        mContext = context;
        mImagePaths = imagePaths;
        mImageMaxCount = imageMaxCount;
    }

    @Override
    public int getCount() {
        // Null or empty gives 1 (only the add cell); below the maximum gives size + 1; at or above
        // it gives the maximum. With max 9: 3 paths give 4, 9 paths give 9, 12 paths give 9.
        return mImagePaths == null || mImagePaths.size() == 0 ? 1 : (mImagePaths.size() >= mImageMaxCount ? mImageMaxCount : mImagePaths.size() + 1);
    }

    @Override
    public Object getItem(int position) {
        // True only for the last position while the list is below the maximum, e.g. 3 paths and
        // max 9 give true at position 3 only.
        return position == getCount() - 1 && (mImagePaths == null || mImagePaths.size() < mImageMaxCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = getImageView();
        if ((Boolean) getItem(position)) {
            ((ImageView) currentView).setImageResource(R.drawable.icon_create_circle_add_image);
        } else {
            // An empty path leaves the cell with only its selector background.
            if (!StringUtils.isEmpty(mImagePaths.get(position))) {
                String imgUri = mImagePaths.get(position);
                if (!imgUri.startsWith("file://")) {
                    imgUri = "file://" + imgUri;
                }
                UserService.displayBigImage(imgUri, (ImageView) currentView);
            }
        }
        return currentView;
    }

    /**
     * 动态设置gridview显示的样式
     */
    private ImageView getImageView() {
        // 80dp converted to pixels, used as both width and height.
        int horizontalSpacingSize = ToolKits.dip2px(mContext, 80.0F);
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundResource(R.drawable.selector);
        imageView.setLayoutParams(new AbsListView.LayoutParams(
                horizontalSpacingSize, horizontalSpacingSize));
        return imageView;
    }
}
