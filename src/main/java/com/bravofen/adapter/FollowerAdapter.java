/*
 * Binds a list of MLUser to RecyclerView rows and adds a follow button to each row. A user who
 * founded their own company is shown as that company, and anyone else is shown with their avatar
 * and nickname. In fans or other-person mode, an icon shows the follow state, read from the shared
 * MLApplication.followList and followerList. Tapping the icon follows the user in the background.
 * On success it updates those lists and the cache, redraws the icon, posts an EventBus message and
 * calls the sendSysMsg cloud function. Tapping the row opens a company or user profile screen.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.FunctionCallback;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.CompanyActivity;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FollowerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by the constructor and setData with the caller's own list object, so changes the
     * caller makes to that list show up on the next bind.
     */
    private ArrayList<MLUser> userList = new ArrayList<>();
    private Context context;

    /**
     * When either isOther or isFans is true, refreshView may show the follow icon; when both are
     * false it is always hidden.
     */
    private boolean isOther;
    private boolean isFans;

    public FollowerAdapter(Context ctx, ArrayList<MLUser> datas, boolean isFans, boolean other){
        context = ctx;
        this.isFans = isFans;
        this.isOther = other;
        userList = datas;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same item_online_container layout; there is only one view type.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_online_container, parent, false);
        RecyclerView.ViewHolder holder = new ViewHolder(convertView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).refreshView(userList.get(position));
    }


    @Override
    public int getItemCount() {
        return userList.size();
    }

    public MLUser getItem(int position) {
        return userList.get(position);
    }

    /**
     * Keeps the bound user in item, so the click handler acts on whichever user the recycled row
     * currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView imgAvatar;
        ImageView tvImgFollow;
        TextView tvuserName;
        TextView tvUserMood;

        RelativeLayout relItem;

        /**
         * Set on each bind, so it can change while a follow request is in flight; the callback
         * compares it with its captured target for that reason.
         */
        MLUser item;

        public LoadingDailog loading;

        public ViewHolder(View parent) {
            super(parent);
            imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);
            tvImgFollow = (ImageView)parent.findViewById(R.id.tvImgFollow);
            tvuserName = (TextView)parent.findViewById(R.id.tvuserName);
            tvUserMood = (TextView)parent.findViewById(R.id.tvUserMood);
            relItem = (RelativeLayout)parent.findViewById(R.id.relItem);

            tvImgFollow.setOnClickListener(this);
            relItem.setOnClickListener(this);

            // One loading dialog per holder; the text passed at creation is overwritten right away
            // by setText.
            loading = ToolKits.createLoadingDialog(parent.getContext(), "提交中..");
            loading.setText("加载中");
        }

        public void refreshView(MLUser item){
            this.item = item;

            // A row counts as a company row only when the user has a company and that company's
            // founder has the user's own objectId; the company's avatar and name then replace the
            // user's. onClick uses the same test to choose the screen.
            if (item.getCompany() != null && item.getCompany().getFounder().getObjectId().equals(item.getObjectId())){
                UserService.loadAvatar(imgAvatar, item.getCompany());
                tvuserName.setText(item.getCompany().getCompanyName());
                tvUserMood.setVisibility(View.GONE);
            }else {
                UserService.loadAvatar(imgAvatar, item);
                // The real name is appended in full-width parentheses only when the viewer's
                // cached company has the same objectId as this user's company and the nickname
                // differs from it, e.g. nickname "Amy", real name "Li Na" gives "Amy（Li Na）".
                if (MLCache.getMyCompany() != null && item.getCompany() != null
                        && MLCache.getMyCompany().getObjectId().equals(item.getCompany().getObjectId())
                        && !item.getNickname().equals(item.getRealName())){
                    tvuserName.setText(item.getNickname() + "（" + item.getRealName() + "）");
                }else {
                    tvuserName.setText(item.getNickname());
                }
                tvUserMood.setVisibility(View.GONE);
            }

            //关注 粉丝好友 加载关注图标
            if (MLApplication.isLoadFollow && (isFans || isOther)){
                if (!item.getObjectId().equals(UserService.getCurrentUserId())){
                    tvImgFollow.setVisibility(View.VISIBLE);
                    // Three states: followed and following back gives the mutual icon, followed
                    // only gives the followed icon, and not followed gives the follow icon;
                    // contains depends on MLUser equality.
                    if (MLApplication.followList.contains(item)){
                        if (MLApplication.followerList.contains(item)){
                            tvImgFollow.setImageResource(R.drawable.ic_rank_followed_both);
                        }else {
                            tvImgFollow.setImageResource(R.drawable.icon_rank_followed);
                        }
                    }else {
                        tvImgFollow.setImageResource(R.drawable.icon_rank_follow);
                    }
                }else {
                    tvImgFollow.setVisibility(View.GONE);
                }
            }else {
                tvImgFollow.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.relItem:
                    if (item.getCompany() != null && item.getCompany().getFounder().getObjectId().equals(item.getObjectId())){
                        Intent intent = new Intent(context, CompanyActivity.class);
                        intent.putExtra("companyId", item.getCompany().getObjectId());
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, UserProfile.class);
                        intent.putExtra("userId", item.getObjectId());
                        intent.putExtra("nickname", item.getNickname());
                        context.startActivity(intent);
                    }
                    break;

                case R.id.tvImgFollow:
                    // Does nothing while the follow list is unloaded or the user is already
                    // followed, so this icon can only add a follow and never remove one.
                    if (MLApplication.followList == null || MLApplication.followList.contains(item)) {
                        break;
                    }
                    loading.show();
                    // The user is captured at tap time because the holder may be rebound to
                    // another user before the callback runs.
                    final MLUser target = item;
                    UserService.getCurrentUser().followInBackground(target.getObjectId(), null, new FollowCallback() {
                        @Override
                        public void done(AVObject avObject, AVException e) {
                            // The dialog is dismissed only while it is still showing, on both
                            // success and failure.
                            if (loading.isShowing()){
                                loading.dismiss();
                            }

                            if (e == null){
                                MLCache.initChannel(target.getObjectId());
                                ToolKits.toast(context, "关注成功");
                                // The shared list is checked for null again, since it may have
                                // changed while the request was running; the followed id is cached
                                // only when the list exists.
                                if (MLApplication.followList != null){
                                    MLApplication.followList.add(target);
                                    MLCache.saveFollowId(target.getObjectId());
                                }

                                // The icon is redrawn only if this holder still shows the followed
                                // user; otherwise a recycled row would show another user's state.
                                if (item == target) {
                                    if (MLApplication.followerList.contains(target)){
                                        tvImgFollow.setImageResource(R.drawable.ic_rank_followed_both);
                                    }else {
                                        tvImgFollow.setImageResource(R.drawable.icon_rank_followed);
                                    }
                                }
                                // Posts a message with code 293 that carries the followed user,
                                // for other screens subscribed on the default EventBus.
                                MsgUser msgUser = new MsgUser(293);
                                msgUser.setMlUser(target);
                                EventBus.getDefault().post(msgUser);
                                // Arguments for the sendSysMsg cloud function are the recipient's
                                // objectId, a source tag and a text built from the current user's
                                // nickname; the function's result and errors are ignored.
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("touserId",target.getObjectId());
                                params.put("from", "new_msg_notify");
                                params.put("msg", UserService.getCurrentUser().getNickname() + "关注了你");

                                AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object o, AVException e) {

                                    }
                                });
                            }else {
                                // Any follow error only shows a toast; the shared lists, the cache
                                // and the icon are left unchanged.
                                ToolKits.toast(context, "请检查网络");
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Swaps the data and mode flags without notifying the RecyclerView, so the caller must trigger
     * a refresh afterwards.
     */
    public void setData(ArrayList<MLUser> datas, boolean isFans, boolean otherPersion) {
        this.isFans = isFans;
        this.isOther = otherPersion;
        this.userList = datas;
    }
}
