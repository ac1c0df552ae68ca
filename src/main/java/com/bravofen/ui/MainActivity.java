package com.bravofen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.base.MolianContactManager;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.fragment.FoundFragment;
import com.bravofen.fragment.LearnFragment;
import com.bravofen.fragment.SelfFragment;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.model.message.MsgGroup;
import com.bravofen.model.message.MsgGuide;
import com.bravofen.util.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 主界面：学习、消息、发现、我 四个标签
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, MolianContactManager.MolianContactListerner {

    private static MainActivity instance;
    private final Fragment[] fragments = new Fragment[4];
    private TextView[] tabs;
    private TextView tvUnreadMsg, tvGuide;
    private View ivCircleUnread;
    private ConversationListFragment conversationList;
    private final LinkedList<Integer> guides = new LinkedList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUIWithMessage();
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    /** 发现标签上的新圈子标记 */
    public static void setCircleUnreadLables() {
        if (instance != null) instance.ivCircleUnread.setVisibility(View.VISIBLE);
    }

    public static void clearCircleUnreadLable() {
        if (instance != null) instance.ivCircleUnread.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        tabs = new TextView[]{(TextView) findViewById(R.id.tabLearn), (TextView) findViewById(R.id.tabMessage),
                (TextView) findViewById(R.id.tabFound), (TextView) findViewById(R.id.tabSelf)};
        tvUnreadMsg = (TextView) findViewById(R.id.tvUnreadMsg);
        ivCircleUnread = findViewById(R.id.ivCircleUnread);
        tvGuide = (TextView) findViewById(R.id.tvGuide);
        tvGuide.setOnClickListener(this);
        conversationList = new ConversationListFragment();
        fragments[0] = new LearnFragment();
        fragments[1] = conversationList;
        fragments[2] = new FoundFragment();
        fragments[3] = new SelfFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            tabs[i].setOnClickListener(this);
            ft.add(R.id.mainContainer, fragments[i]);
        }
        ft.commitNow();
        select(0);
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter("message_single_accept");
        filter.addAction(MessageSetting.MESSAGE_BORDER);
        registerReceiver(receiver, filter);
        if (MLContext.getCircleSize() > 0) setCircleUnreadLables();
        MolianContactManager.getInstance().setContactListener(this);
        MLCache cache = new MLCache();
        cache.InitUser();
        cache.getGroupAndSave();
        cache.getLessonLike();
    }

    /** 关注的人发了新动态 */
    @Override
    public void onNewCircle() {
        MLContext.setCircleSize();
        setCircleUnreadLables();
        EventBus.getDefault().post(new MsgCircle(331));
    }

    @Override
    public void onNewLike(EMMessage message) {
    }

    @Override
    public void onNewRecommend() {
    }

    @Override
    public void onForbiddenUser(String userId) {
    }

    @Override
    public void onDisableUser(String userId) {
    }

    private void select(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) ft.show(fragments[i]);
            else ft.hide(fragments[i]);
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.main_text_color_blue : R.color.text_999));
        }
        ft.commitNow();
    }

    @Override
    public void onClick(View v) {
        if (v == tvGuide) {
            int guide = guides.removeFirst();
            if (guide == 291) MLContext.setTaskGuide();
            else if (guide == 292) MLContext.setScheduleGuide();
            else MLContext.setMainGuide();
            showGuide();
            return;
        }
        for (int i = 0; i < tabs.length; i++) {
            if (v == tabs[i]) select(i);
        }
    }

    /** 刷新未读消息数和会话列表 */
    public void refreshUIWithMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int unread = 0;
                for (EMConversation c : EMClient.getInstance().chatManager().getAllConversations().values()) {
                    unread += c.getUnreadMsgCount();
                }
                tvUnreadMsg.setText(String.valueOf(unread));
                tvUnreadMsg.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                conversationList.refresh();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGuide(MsgGuide msg) {
        guides.add(msg.getmAction());
        if (guides.size() == 1) showGuide();
    }

    private void showGuide() {
        if (guides.isEmpty()) {
            tvGuide.setVisibility(View.GONE);
            return;
        }
        int guide = guides.getFirst();
        tvGuide.setText(guide == 291 ? R.string.guide_task : guide == 292 ? R.string.guide_schedule : R.string.guide_main);
        tvGuide.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroup(MsgGroup msg) {
        refreshUIWithMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUIWithMessage();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(receiver);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** 会话列表：单聊、群聊和系统通知 */
    public static class ConversationListFragment extends ListFragment {
        private final List<EMConversation> conversations = new ArrayList<>();

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The list is filled by MainActivity.onResume.
            setEmptyText(getString(R.string.messages_are_empty));
        }

        void refresh() {
            if (getActivity() == null) return;
            conversations.clear();
            List<String> rows = new ArrayList<>();
            for (EMConversation c : EMClient.getInstance().chatManager().getAllConversations().values()) {
                EMMessage last = c.getLastMessage();
                if (last == null) continue;
                conversations.add(c);
                if (!c.isGroup()) {
                    MLCache.loadStranger(c.conversationId(), new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
                String name = c.isGroup() ? ChatActivity.getGroupName(c.conversationId()) : MLCache.getNickById(c.conversationId());
                rows.add((StringUtils.isEmpty(name) ? c.conversationId() : name) + "  " + EaseCommonUtils.getMessageDigest(last, getActivity())
                        + (c.getUnreadMsgCount() > 0 ? "  (" + c.getUnreadMsgCount() + ")" : ""));
            }
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            EMConversation c = conversations.get(position);
            String userId = c.conversationId();
            if (userId.equals("new_msg_apply") || userId.equals("new_mission_apply")) {
                startActivity(new Intent(getActivity(), NewMsgApplyActivity.class)
                        .putExtra("type", userId.equals("new_mission_apply") ? 1 : 0));
                for (EMMessage m : c.getAllMessages()) c.markMessageAsRead(m.getMsgId());
                return;
            }
            startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("chatType", c.isGroup() ? 2 : 1)
                    .putExtra("userId", userId).putExtra("nickName", c.isGroup() ? ChatActivity.getGroupName(userId) : MLCache.getNickById(userId))
                    .putExtra("avatar", MLCache.getAvatarById(userId)));
        }
    }
}
