package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravofen.custom.AvatarView;
import com.bravofen.service.UserService;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mUploadFilePaths;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类


    private ImageLoader imageLoader;

    public GalleryAdapter(Context context, List<String> uploadFiles) {

        mContext = context;
        mUploadFilePaths = uploadFiles;
        options = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().build();
        imageLoader = ImageLoader.getInstance();

    }

    public int getCount() {
        // The cell count is fixed at eight, whatever the list size.
        return 8;
    }

    public Object getItem(int position) {
        return mUploadFilePaths == null ? null : mUploadFilePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {


        // A null list means every one of the eight cells is blank.
        if (mUploadFilePaths == null) {
            AvatarView imageView = new AvatarView(mContext);
            imageView.setImageNull();
            convertView = imageView;
            return convertView;
        } else if (mUploadFilePaths.size() < 8){
            if (position < mUploadFilePaths.size()) {

                AvatarView imageView = new AvatarView(mContext);
                String imgUrl;
                // indexOf equal to 0 means the path starts with "http", which also covers https
                // URLs; those are used as they are.
                if (mUploadFilePaths.get(position).indexOf("http") == 0) {
                    imgUrl = mUploadFilePaths.get(position);
                }else {

                    imgUrl = "file://" + mUploadFilePaths.get(position);
                }
                if ((imgUrl).equals(UserService.getCurrentUser().getAvatarUrl())){
                    imageView.setAvatarText();
                }
                imageView.setPhoto(imgUrl);
                convertView = imageView;
                return convertView;
            }else {
                AvatarView imageView = new AvatarView(mContext);

                if (position == mUploadFilePaths.size()){
                    imageView.setImageResource();
                }else {
                    imageView.setImageNull();
                }

                convertView = imageView;
                return convertView;
            }
        } else {
            // With eight or more paths, positions 0 to 7 show the first eight entries and there is
            // no add cell.
            AvatarView imageView = new AvatarView(mContext);
            String imgUrl;
            if (mUploadFilePaths.get(position).indexOf("http") == 0) {
                imgUrl = mUploadFilePaths.get(position);
            }else {

                imgUrl = "file://" + mUploadFilePaths.get(position);
            }
            if ((imgUrl).equals(UserService.getCurrentUser().getAvatarUrl())){
                imageView.setAvatarText();
            }
            imageView.setPhoto(imgUrl);
            convertView = imageView;
            return convertView;
        }

    }
}
