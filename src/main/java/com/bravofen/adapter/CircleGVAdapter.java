/*
 * Shows a circle post's images as a grid of square cells, each a third of the screen width after a
 * 60dp margin is taken off. A cell loads a thumbnail at a third of the original size when the
 * file's metadata gives width and height, and the full URL otherwise. A tap posts a sticky
 * MsgImage holding the whole image list and the tapped index, then starts PhotoActivity with a
 * scale-up animation. The viewer therefore gets its images from the sticky event, not from the
 * intent.
 */
package com.bravofen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVFile;
import com.bravofen.R;
import com.bravofen.model.message.MsgImage;
import com.bravofen.service.UserService;
import com.bravofen.ui.PhotoActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CircleGVAdapter extends BaseAdapter {

    private Context mContext;
    private List<AVFile> mImages;
    private final int mImageWidth;

    public CircleGVAdapter(Context Context, List<AVFile> data) {
        this.mContext = Context;
        this.mImages = data;
        // Computed once per adapter. For example, a 1080px screen where 60dp is 180px gives (1080
        // - 180) / 3 = 300px per cell.
        mImageWidth = (ToolKits.getScreenWidth(mContext) - ToolKits.dip2px(mContext,60)) / 3;
    }

    @Override
    public int getCount() {
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public AVFile getItem(int i) {
        return mImages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_grid_image, null);
            holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);
            // Size is set only when a cell is first inflated, because recycled cells keep their
            // layout params.
            setImageParms(holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HashMap<String, Object> metaData = mImages.get(position).getMetaData();
        // Final copy so the click listener can reach this cell's image view.
        final ViewHolder holder1 = holder;
        // Both sizes must be present before they are cast to Integer. A 1200x900 image asks for a
        // 400x300 thumbnail.
        if(metaData != null && metaData.get("width") != null && metaData.get("height") != null) {
            int mWidth = (Integer) metaData.get("width");
            int mHeight = (Integer) metaData.get("height");

            UserService.displayOptionsBigImage(mImages.get(position).getThumbnailUrl(false, mWidth/3, mHeight/3), holder.ivImage);
        } else {
            UserService.displayOptionsBigImage(mImages.get(position).getUrl(), holder.ivImage);
        }

        holder.ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtils.printLogE("点击多图");
                // Posted as sticky and before the activity starts, so the event is still held when
                // PhotoActivity registers for it.
                EventBus.getDefault().postSticky(new MsgImage(mImages, position));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(holder1.ivImage,
                        holder1.ivImage.getWidth() / 2, holder1.ivImage.getHeight() / 2, 0, 0);
                Intent intent = new Intent(viewGroup.getContext(), PhotoActivity.class);
                // The cast needs the grid's parent context to be an Activity.
                ActivityCompat.startActivity((Activity)viewGroup.getContext(), intent, options.toBundle());
            }
        });

        return view;
    }

    static class ViewHolder {
        public ImageView ivImage;
    }

    /**
     * Both sides are mImageWidth, which makes every cell square.
     */
    private void setImageParms(ViewHolder holder) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mImageWidth, mImageWidth);
        holder.ivImage.setLayoutParams(lp);
    }
}
