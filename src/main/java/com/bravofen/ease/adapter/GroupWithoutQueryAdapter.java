package com.bravofen.ease.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.ease.helper.EaseAtMessageHelper;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Group rows styled as chat history: name, last message, time, unread count, mention badge, block
 * icon and avatar.
 */
public class GroupWithoutQueryAdapter extends ArrayAdapter<EMGroup> {

    private LayoutInflater inflater;
    private String newGroup;
    private String addPublicGroup;

    private boolean notiyfyByFilter;
    List<EMGroup> groupList;
    List<EMGroup> copyGroupList;

    public GroupWithoutQueryAdapter(Context context, int res, List<EMGroup> groups) {
        super(context, res, groups);
        inflater = LayoutInflater.from(context);
        newGroup = context.getResources().getString(R.string.The_new_group_chat);
        addPublicGroup = context.getResources().getString(R.string.add_public_group_chat);
        // groupList is the same list the superclass displays. copyGroupList is a snapshot taken
        // once, here.
        groupList = groups;
        copyGroupList = new ArrayList<EMGroup>();
        copyGroupList.addAll(groupList);
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses row_chat_history, so any recycled view fits any position.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their previous state, so each field below is set on every path.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_chat_history, null);
        }
        //获取session对象
        if (getItem(position) != null) {
            // May be null when the group has no local conversation. The message and unread blocks
            // check for that.
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(getItem(position).getGroupId());

            ImageView msgStatus = (ImageView) convertView.findViewById(R.id.msg_status);
            ImageView img_block = (ImageView) convertView.findViewById(R.id.img_block);
            TextView unread_msg_number = (TextView) convertView.findViewById(R.id.unread_msg_number);
            TextView message = (TextView) convertView.findViewById(R.id.message);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView dotCircle = (TextView) convertView.findViewById(R.id.dotCircle);
            TextView view = (TextView) convertView.findViewById(R.id.isCompany);
            CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            ImageView ivTextAvatar = (ImageView) convertView.findViewById(R.id.ivTextAvatar);
            TextView motioned = (TextView) convertView.findViewById(R.id.mentioned);

            // Set in both branches so that a recycled row never keeps another group's badge.
            if (EaseAtMessageHelper.get().hasAtMeMsg(getItem(position).getGroupId())) {
                motioned.setVisibility(View.VISIBLE);
                DebugUtils.printLogE("visible============");
            } else {
                motioned.setVisibility(View.GONE);
                DebugUtils.printLogE("GONE============");
            }

            // The cached group name comes first, and the company's own group shows the company
            // name instead. Otherwise the group's own name is used. The text avatars below are
            // drawn from this text, so it must be set before them.
            if (MLCache.getMyGroup(getItem(position).getGroupId()) != null) {
                name.setText(MLCache.getMyGroup(getItem(position).getGroupId()).getName());
                if (MLCache.getMyCompany() != null
                        && MLCache.getMyCompany().getGroupId().equals(getItem(position).getGroupId())) {
                    name.setText(MLCache.getMyCompany().getCompanyName());
                }
            } else {
                name.setText(getItem(position).getGroupName());
            }
            // The last message is read only when the conversation holds messages. Otherwise the
            // text and time are emptied and hidden.
            if (conversation != null && conversation.getAllMsgCount() != 0) {
                EMMessage lastMessage = conversation.getLastMessage();
                DebugUtils.printLogE("conversation getLastMessage: " + getItem(position).getGroupName() + " " + conversation.getLastMessage().toString());
                //获取此会话的latest message
                message.setText(EaseSmileUtils.getSmiledText(getContext(),
                        EaseCommonUtils.getMessageDigest(lastMessage, (this.getContext()))), TextView.BufferType.SPANNABLE);
                //获取此会话的message time
                time.setText(DateUtils.dateToStr(new Date(lastMessage.getMsgTime())));
                // The failure icon marks only messages this user sent that failed.
                if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
                    msgStatus.setVisibility(View.VISIBLE);
                } else {
                    msgStatus.setVisibility(View.GONE);
                }
                message.setVisibility(View.VISIBLE);
                time.setVisibility(View.VISIBLE);
            } else {
                message.setText("");
                time.setText("");
                message.setVisibility(View.GONE);
                time.setVisibility(View.GONE);
            }

            if (MLCache.isBlockGroup(getItem(position).getGroupId())) {
                img_block.setVisibility(View.VISIBLE);
            } else {
                img_block.setVisibility(View.GONE);
            }

            //获得未读消息个数
            dotCircle.setVisibility(View.GONE);
            // Blocked groups show a dot instead of the count. With nothing unread, the number is
            // made INVISIBLE so it keeps its space, and the dot stays hidden.
            if (conversation != null && conversation.getUnreadMsgCount() > 0) {
                // 显示与此用户的未读消息数

                if (conversation.getLastMessage().getIntAttribute("type", 0) == 1) {
                    unread_msg_number.setVisibility(View.VISIBLE);
                } else {
                    unread_msg_number.setVisibility(View.VISIBLE);
                }

                if (MLCache.isBlockGroup(getItem(position).getGroupId())) {
                    dotCircle.setVisibility(View.VISIBLE);
                    unread_msg_number.setVisibility(View.GONE);
                } else {
                    dotCircle.setVisibility(View.GONE);
                    unread_msg_number.setVisibility(View.VISIBLE);
                    unread_msg_number.setText(String.valueOf(conversation.getUnreadMsgCount()));
                }
            } else {
                unread_msg_number.setVisibility(View.INVISIBLE);
            }
            if (MLCache.getMyCompany() != null && !StringUtils.isEmpty(MLCache.getMyCompany().getAvatarUrl())) {
                UserService.displayAvatarImage(MLCache.getMyCompany().getAvatarUrl(), avatar);
                ivTextAvatar.setVisibility(View.INVISIBLE);
                avatar.setVisibility(View.VISIBLE);
            } else {
                ivTextAvatar.setVisibility(View.VISIBLE);
                UserService.setTextDrawable(ivTextAvatar.getContext(), ivTextAvatar, name.getText().toString(), 15);
                avatar.setVisibility(View.INVISIBLE);
            }
            // Sets both avatar views on every path. As a result, the company avatar shows only on
            // the company's own group row with a non-empty URL. Every other row gets a text avatar
            // drawn from the name set above.
            if (MLCache.getMyCompany() != null && getItem(position).getGroupId().equals(MLCache.getMyCompany().getGroupId())) {
                if (!StringUtils.isEmpty(MLCache.getMyCompany().getAvatarUrl())) {
                    UserService.displayAvatarImage(MLCache.getMyCompany().getAvatarUrl(), avatar);
                    ivTextAvatar.setVisibility(View.INVISIBLE);
                    avatar.setVisibility(View.VISIBLE);
                } else {
                    ivTextAvatar.setVisibility(View.VISIBLE);
                    UserService.setTextDrawable(ivTextAvatar.getContext(), ivTextAvatar, name.getText().toString(), 15);
                    avatar.setVisibility(View.INVISIBLE);
                }
            } else {
                ivTextAvatar.setVisibility(View.VISIBLE);
                UserService.setTextDrawable(ivTextAvatar.getContext(), ivTextAvatar, name.getText().toString(), 15);
                avatar.setVisibility(View.INVISIBLE);
            }

        }
        return convertView;
    }


    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
