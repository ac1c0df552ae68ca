/*
 * Shows a ranking of users in a RecyclerView with three row layouts chosen by position: medal
 * images for the first three, a layout of its own for fourth, and a shared one from fifth on. Each
 * bind fills in the avatar, a display name, one score picked by isSelectedFlag and a follow icon.
 * Tapping a row opens that user's profile. Tapping the icon follows the user in the background
 * and, on success, updates the shared follow list, saves the id, sends a refresh broadcast, posts
 * a MsgFollow event and calls the cloud function sendSysMsg.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.bravofen.model.message.MsgFollow;
import com.bravofen.service.UserService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RankRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as passed in and never copied here, so callers edit this list and then notify the
     * adapter.
     */
    private List<MLUser> userList;
    /**
     * View type ids returned by getItemViewType. Its thresholds must match the position checks in
     * setData, because imgNum is only looked up for TOP_3 holders and tvNum only for the others.
     */
    private int RANK_TYPE_TOP_3 = 0;
    private int RANK_TYPE_TOP_4 = 1;
    private int RANK_TYPE_TOP_8 = 2;
    private Context mContext;

    /**
     * Picks the score setData shows: 0 is experience, 1 is company score and 2 is thanks received.
     * Any other value leaves tvExperience as it was. Setting it does not redraw rows, so it only
     * affects rows bound afterwards.
     */
    public int isSelectedFlag;

    public void setIsSelectedFlag(int isSelectedFlag) {
        this.isSelectedFlag = isSelectedFlag;
    }

    public RankRVAdapter(Context mContext, List<MLUser> datas) {
        this.userList = datas;
        this.mContext = mContext;
    }

    //根据位置，判断当前对象所需加载的布局
    @Override
    public int getItemViewType(int position) {
        // Example: position 2 gives TOP_3 with a medal image, 3 gives TOP_4, and 5 gives TOP_8 and
        // the item_rank_top5_to8 layout.
        if (position < 3) {
            return RANK_TYPE_TOP_3;
        } else if (position == 3) {
            return RANK_TYPE_TOP_4;
        } else {
            return RANK_TYPE_TOP_8;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        //1、获得不同类型布局
        if (viewType == RANK_TYPE_TOP_3) {
            View view = View.inflate(parent.getContext(), R.layout.item_rank_top3, null);
            holder = new ViewHolder(view, RANK_TYPE_TOP_3);
        } else if (viewType == RANK_TYPE_TOP_4) {
            View view = View.inflate(parent.getContext(), R.layout.item_rank_top_num4, null);
            holder = new ViewHolder(view, RANK_TYPE_TOP_4);
        } else {
            View view = View.inflate(parent.getContext(), R.layout.item_rank_top5_to8, null);
            holder = new ViewHolder(view, RANK_TYPE_TOP_8);
        }
        //2、由RecyclerView.ViewHolder框架管理
        return holder;
    }

    /**
     * Binding is skipped when the list is null or empty. Otherwise the row gets its user and its
     * position, and the rank label is derived from the position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //1、获得可视View
        if (null == userList || userList.size() <= 0) return;
        //2、为可视View赋值
        MLUser mlUser = userList.get(position);
        ((ViewHolder) holder).setData(mlUser, position);
    }

    @Override
    public int getItemCount() {
        return userList == null ? 0 : userList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public com.bravofen.model.MLUser item;
        public TextView tvNum;
        public TextView tvuserName;
        public ImageView imgNum;
        public TextView tvExperience;
        public CircleImageView imgAvatar;
        public ImageView tvImgFollow;
        public LoadingDailog loading;

        public ViewHolder(View view) {
            super(view);
        }

        public ViewHolder(View view, int type) {
            super(view);
            // Only the rank view that matches the type is looked up and the other field stays
            // null. A TOP_3 holder must therefore only ever be bound to positions 0 to 2, and the
            // other types only to position 3 or later.
            if (type == RANK_TYPE_TOP_3) {
                imgNum = (ImageView) view.findViewById(R.id.imgNum);
            } else {
                tvNum = (TextView) view.findViewById(R.id.tvNum);
            }
            tvImgFollow = (ImageView) view.findViewById(R.id.tvImgFollow);
            imgAvatar = (CircleImageView) view.findViewById(R.id.imgAvatar);
            tvExperience = (TextView) view.findViewById(R.id.tvExperience);
            tvuserName = (TextView) view.findViewById(R.id.tvuserName);
            loading = ToolKits.createLoadingDialog(mContext, "请稍等");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads item at click time, so the tap opens the user last bound to this row.
                    // Before the first bind, a tap does nothing.
                    if (null != item) {
                        Intent intent = new Intent(mContext, UserProfile.class);
                        intent.putExtra("userId", item.getObjectId());
                        mContext.startActivity(intent);
                    }
                }
            });
        }

        public void setData(MLUser data, int position) {
            item = data;
            //头像
            UserService.loadAvatar(imgAvatar, item);

            // The real name is shown only when the viewer's company and this user's company both
            // exist, their object ids match and the real name is non-empty. Every other case falls
            // back to the nickname.
            if (MLCache.getMyCompany() == null || data.getCompany() == null || !(MLCache.getMyCompany().getObjectId()).equals(data.getCompany().getObjectId()) || StringUtils.isEmpty(data.getRealName())) {//没有公司或者不是同公司
                tvuserName.setText(data.getNickname());
            } else {//同公司
                tvuserName.setText(data.getRealName());
            }
            switch (isSelectedFlag) {
                case 0:
                    tvExperience.setText(item.getExperience() + "经验值");
                    break;
                case 1:
                    tvExperience.setText(item.getCompanyScore() + "积分");
                    break;
                case 2:
                    tvExperience.setText("收到" + item.getPraisedCount() + "个感谢");
                    break;
                default:
                    break;
            }

            if (position == 0) {
                imgNum.setImageResource(R.drawable.icon_num1);
            } else if (position == 1) {
                imgNum.setImageResource(R.drawable.icon_num2);
            } else if (position == 2) {
                imgNum.setImageResource(R.drawable.icon_num3);
            } else {
                // Rows from the fourth on show the position plus one, e.g. position 3 shows 4.
                tvNum.setText(String.valueOf(position + 1));
            }
            // The follow icon is hidden on the signed-in user's own row and whenever the shared
            // follow list is null. Otherwise its image reflects whether followList contains this
            // user.
            if (!item.getObjectId().equals(UserService.getCurrentUserId()) && MLApplication.followList != null) {
                tvImgFollow.setVisibility(View.VISIBLE);
                if (MLApplication.followList.contains(item)) {
                    tvImgFollow.setImageResource(R.drawable.icon_rank_followed);
                } else {
                    tvImgFollow.setImageResource(R.drawable.icon_rank_follow);
                }
            } else {
                tvImgFollow.setVisibility(View.GONE);
            }
            tvImgFollow.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvImgFollow:
                    // A user already in the follow list, or a null list, makes the tap do nothing.
                    if (MLApplication.followList != null && !MLApplication.followList.contains(item)) {
                        loading.show();
                        // Captured because the holder can be rebound to another user before the
                        // callback runs. The callback works on target and changes the icon only if
                        // this row still shows that same user.
                        final MLUser target = item;
                        UserService.getCurrentUser().followInBackground(target.getObjectId(), null, new FollowCallback() {
                            @Override
                            public void done(AVObject object, AVException e) {
                                if (loading.isShowing()) loading.dismiss();
                                if (e == null) {
                                    MLCache.initChannel(target.getObjectId());
                                    ToolKits.toast(mContext, "关注成功");
                                    if (item == target) tvImgFollow.setImageResource(R.drawable.icon_rank_followed);
                                    if (MLApplication.followList != null) {
                                        MLApplication.followList.add(target);
                                        MLCache.saveFollowId(target.getObjectId());
                                    }
                                    Intent intent2 = new Intent();
                                    intent2.setAction("action_like_people_refresh");
                                    mContext.sendBroadcast(intent2);
                                    MsgFollow msgFollow = new MsgFollow(291, target.getObjectId());
                                    EventBus.getDefault().post(msgFollow);
                                    //发送系统消息
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put("touserId", target.getObjectId());
                                    params.put("from", "new_msg_notify");
                                    params.put("msg", UserService.getCurrentUser().getNickname() + "关注了你");
                                    // The cloud call's result and error are ignored. The follow
                                    // has already been recorded locally either way.
                                    AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object object, AVException e) {
                                        }
                                    });
                                } else {
                                    ToolKits.toast(mContext, "请检查网络");
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
