/*
 * Fills a grid of at most numColumns cells with round user avatars and keeps the last cell for an
 * add-user icon. getCount caps the number of cells, getItem returns null for the add cell, and
 * getView uses that null to show the icon instead of an avatar.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MissionManageUserGVAdapter extends BaseAdapter {

    private ArrayList<MLUser> mUserDatas;
    private Context context;
    private int numColumns;

    public MissionManageUserGVAdapter(int numColumns, ArrayList<MLUser> userDatas, Context context) {
        this.numColumns = numColumns;
        this.mUserDatas = userDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Example: numColumns 5 with 3 users gives 4 cells (3 avatars plus add). With 7 users it
        // gives 5 cells.
        return mUserDatas.size() < numColumns ? mUserDatas.size() + 1 : numColumns;
    }

    @Override
    public MLUser getItem(int position) {
        MLUser user = null;
        // A user comes back only for indexes below both the list size and numColumns-1, so the
        // final cell is always null. Example: numColumns 5 with 7 users makes positions 0–3 users
        // and position 4 the add cell.
        if (position < mUserDatas.size() && position < numColumns-1) {
            DebugUtils.printLogE("yes");
            user = mUserDatas.get(position);
        }else{
            DebugUtils.printLogE("no");
        }

        return user;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new 30dp circle view is built on every call, and convertView is not reused.
        CircleImageView userImage = new CircleImageView(context);
        userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ToolKits.dip2px(context, 30), ToolKits.dip2px(context, 30));
        userImage.setLayoutParams(params);
        View view = userImage;
        if(getItem(position)!=null) {
            // A user with no notify phone gets a letter avatar: the first character of the
            // nickname on a round red drawable, in a plain ImageView with the same layout params.
            if (StringUtils.isEmpty(mUserDatas.get(position).getNotifyPhone())) {
                ImageView userImage1 = new ImageView(context);
                userImage1.setLayoutParams(params);
                String name = mUserDatas.get(position).getNickname().substring(0, 1);
                TextDrawable drawable = TextDrawable.builder().buildRound(name, context.getResources().getColor(R.color.colorRed));
                userImage1.setImageDrawable(drawable);
                view = userImage1;
            }else{
                // Otherwise the avatar image is loaded into the circle view through UserService.
                UserService.loadAvatar(userImage,mUserDatas.get(position));
            }
        }else{
                userImage.setImageResource(R.drawable.icon_mission_add_user);
        }
        return view;
    }
}
