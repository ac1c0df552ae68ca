/*
 * Fills chat avatar and name views for a user id by choosing among the signed-in user's own
 * profile, the fixed id "new_msg_notify", a local JSON cache keyed by user id, and a background
 * AVQuery on the "_User" class when the cache has nothing. The group and info lookups save each
 * fetched user with MLCache.saveStranger and then redraw, so later calls can be served from the
 * cache. setUserInfo also calls the cloud function "creatSubAvatar" when a fetched user has no
 * sub-avatar, then queries that user again. The EaseUI profile provider is read once when the
 * class loads, so a provider registered later is not seen.
 */
package com.bravofen.ease.utils;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述： 在聊天页面和消息详情页面设置头像和昵称的类
 */
public class EaseUserUtils {

    /**
     * Set once by the static block below and never reassigned, so it stays null if EaseUI had no
     * provider at class load.
     */
    static EaseUI.EaseUserProfileProvider userProvider;

    static {
        userProvider = EaseUI.getInstance().getUserProfileProvider();
    }

    /**
     * 根据环信id得到用户的信息
     */
    public static EaseUser getUserInfo(String username) {
        // With no captured provider this returns null for every username.
        if (userProvider != null)
            return userProvider.getUser(username);

        return null;
    }


    /**
     * 单聊：根据用户头像
     */
    public static void setUserAvatar(Context context, String userId, ImageView imageView) {

        // userId must not be null, because equals is called on it. The signed-in user's avatar
        // comes from the in-memory current user rather than the cache.
        if (userId.equals(UserService.getCurrentUserId())) {
            String currentUserurl = UserService.getCurrentUser().getSubAvatar();
            UserService.displayAvatarImage(currentUserurl, imageView);
        } else if (userId.equals("new_msg_notify")) {
            imageView.setImageResource(R.drawable.icon_logo);
        } else {
            try {
                // Entries read here are the JSON objects MLCache holds per user id, such as those
                // written by saveStranger.
                JSONObject toUserJson = MLCache.getCache().getAsJSONObject(userId);
                // getString throws if "subAvatar" is missing, which the catch turns into the
                // default avatar. An uncached user or an empty value also shows the default
                // avatar.
                if (toUserJson != null && !StringUtils.isEmpty(toUserJson.getString("subAvatar"))) {
                    String currentUserurl = toUserJson.getString("subAvatar");
                    UserService.displayAvatarImage(currentUserurl, imageView);
                } else {
                    imageView.setImageResource(R.drawable.img_avatar);
                }
            } catch (Exception e) {
                imageView.setImageResource(R.drawable.img_avatar);
            }
        }
    }

    /**
     * 单聊：根据用户的头像
     */
    public static void setUserAvatar(String username, ImageView imageView) {
        // Same three-way choice as the Context overload, but images go through loadAvatar, which
        // also receives the username.
        if (username.equals(UserService.getCurrentUserId())) {
            String currentUserurl = UserService.getCurrentUser().getSubAvatar();
            UserService.loadAvatar(currentUserurl, username, imageView);
        } else if (username.equals("new_msg_notify")) {
            imageView.setImageResource(R.drawable.icon_logo);
        } else {
            try {
                JSONObject toUserJson = MLCache.getCache().getAsJSONObject(username);
                if (toUserJson != null && !StringUtils.isEmpty(toUserJson.getString("subAvatar"))) {
                    String currentUserurl = toUserJson.getString("subAvatar");
                    UserService.loadAvatar(currentUserurl, username, imageView);
                } else {
                    imageView.setImageResource(R.drawable.img_avatar);
                }
            } catch (Exception e) {
                imageView.setImageResource(R.drawable.img_avatar);
            }
        }
    }


    /**
     * 单聊：根据用户名称
     */
    public static void setUserNick(String username, TextView textView) {
        // A null or empty id clears the view, so it never keeps a name from an earlier call.
        if (!StringUtils.isEmpty(username))
            textView.setText(MLCache.getNickById(username));
        else {
            textView.setText("");
        }
    }

    /**
     * 群聊：根据用户名称
     */
    public static void setGroupUser(final Context context, final String userId, final TextView textView, final ImageView imageView) {

        if (!StringUtils.isEmpty(userId)) {


            // A non-empty group nick marks the user as known locally. The signed-in user then
            // shows their real name, and others show the value from getNickById, a different
            // lookup.
            if (!StringUtils.isEmpty(MLCache.getGroupNickById(userId))){
                if (userId.equals(UserService.getCurrentUserId())) {
                    textView.setText(UserService.getCurrentUser().getRealName());
                    setUserAvatar(context, userId, imageView);
                } else {
                    textView.setText(MLCache.getNickById(userId));
                    setUserAvatar(context, userId, imageView);
                }
            }else {
                // The placeholder name and default avatar appear at once. If the server fetch
                // fails, they stay.
                textView.setText("陌生人");
                UserService.displayImage(R.drawable.img_avatar, imageView);
                AVQuery<MLUser> query = new AVQuery<>("_User");
                query.getInBackground(userId, new GetCallback<MLUser>() {
                    @Override
                    public void done(MLUser user, AVException e) {
                        if (e == null) {
                            // The user is cached before setUserAvatar runs, so that call can find
                            // the fetched "subAvatar" in the cache.
                            MLCache.saveStranger(user);
                            textView.setText(user.getRealName());
                            setUserAvatar(context, userId, imageView);
                        }
                    }
                });
            }

        } else {
            textView.setText("");
        }
    }

    /**
     * Fills the visible nickname and avatar, and copies the raw avatar URL and nickname as text
     * into the two extra TextViews.
     */
    public static void setUserInfo(final Context context, final String username, final TextView nickview, final ImageView imageView,
                                   final TextView tvInvisibleAvatar, final TextView tvInvisibleNick) {

        // On the cached path the steps run in order, so a missing "nickname" key throws only after
        // the avatar load has started, and the catch then sets the default image.
        JSONObject user = MLCache.getCache().getAsJSONObject(username);
        if (user != null) {
            try {
                UserService.loadAvatar(user.getString("subAvatar"), username, imageView);
                nickview.setText(user.getString("nickname"));
                tvInvisibleAvatar.setText(user.getString("subAvatar"));
                tvInvisibleNick.setText(user.getString("nickname"));
            } catch (JSONException e) {
                e.printStackTrace();
                imageView.setImageResource(R.drawable.img_avatar);
            }
        } else {
            AVQuery<MLUser> query = new AVQuery<>("_User");
            query.getInBackground(username, new GetCallback<MLUser>() {
                @Override
                public void done(MLUser user, AVException e) {
                    if (e == null) {
                        // Only a non-empty sub-avatar takes this branch, and only this branch
                        // caches the user right away.
                        if (user.getSubAvatar() != null && !user.getSubAvatar().equals("")) {
                            UserService.loadAvatar(user.getSubAvatar(), username, imageView);
                            MLCache.saveStranger(user);
                            tvInvisibleAvatar.setText(user.getSubAvatar());
                            tvInvisibleNick.setText(user.getNickname());
                        }else{
                            // With no sub-avatar, the cloud function is asked to create one for
                            // this userId, and the user is fetched again to read the new value.
                            // The user is cached only after that second fetch succeeds. If the
                            // cloud call fails, a toast is shown and nothing is cached.
                            Map<String,Object> params = new HashMap<>();
                            params.put("userId",username);
                            // This runs before the cloud function finishes, so it receives the
                            // current null or empty value.
                            UserService.loadAvatar(user.getSubAvatar(), username, imageView);
                            AVCloud.callFunctionInBackground("creatSubAvatar", params, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object o, AVException e) {
                                    if (e == null) {
                                        AVQuery<MLUser> query = new AVQuery<>("_User");
                                        query.getInBackground(username, new GetCallback<MLUser>() {
                                            @Override
                                            public void done(MLUser newuser, AVException e) {
                                                if (e == null) {
                                                    MLCache.saveStranger(newuser);
                                                    UserService.loadAvatar(newuser.getSubAvatar(), username, imageView);
                                                    tvInvisibleAvatar.setText(newuser.getSubAvatar());
                                                    tvInvisibleNick.setText(newuser.getNickname());
                                                }
                                            }
                                        });
                                    } else {
                                        ToolKits.toast(context, "发送邀请失败，请检查网络");
                                    }
                                }
                            });
                        }
                        // Runs in both branches right after any cloud call is started, so the
                        // nickname appears before the refetched avatar.
                        nickview.setText(user.getNickname());
                    }
                }
            });
        }

    }
}
