/*
 * Shows one lesson's details from the fragment arguments: its title, tag chips, target, intro, an
 * author or company card, and a grid of assistants. Each section heading is hidden together with
 * its content when that data is empty. getInstance packs a Lesson and a join-text flag into the
 * arguments, onCreateView reads them and binds the views, and onActivityCreated fills the views
 * and subscribes to the default EventBus until onDestroy. The follow button follows or unfollows
 * the shown account through the backend, keeps MLApplication.followList and MLCache in step, and
 * broadcasts a refresh action. Bus messages can toggle the join text, and tapping the join text
 * posts a MsgLesson back onto the bus.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.FunctionCallback;
import com.bravofen.R;
import com.bravofen.adapter.AssistantAdapter;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.FlowLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.service.UserService;
import com.bravofen.ui.CompanyActivity;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 课程详情
 */
public class LessonDetailsFragment extends Fragment implements View.OnClickListener{
    /**
     * tag1 to tag5 are the section headings for target, target tags, intro, author intro and
     * assistants, and setData hides each one together with its section.
     */
    private TextView tvTitle, tvTarget, tvIntro, tag1, tag2, tag3, tag4, tag5;
    private TextView tvUserName, tvUserJob, tvUserIntro;
    private Button btnFollow;
    private CircleImageView ivAvatar;
    private FlowLayout layoutTags, layoutLessonTargets;
    private GridView gvAssistant;
    private LoadingDailog loadingDailog;
    /**
     * Read from the arguments in getIntentData and then dereferenced without null checks by the
     * lifecycle logging, onClick and the follow callbacks.
     */
    private Lesson lesson;
    public static final String KEY_LESSON = "lesson";
    private boolean isShowJoinText;
    private TextView tvJoinLesson;
    /**
     * The account the follow button acts on: the lesson's own author, or the company's founder
     * when the lesson has a company. Only setData assigns it, so it stays null when the lesson has
     * neither.
     */
    MLUser followUser;
    /**
     * The lesson must be non-null, because its id is logged before it is stored under KEY_LESSON,
     * where getIntentData reads it back.
     */
    public static LessonDetailsFragment getInstance(Lesson lesson, boolean isShowJoinText) {
        DebugUtils.printLogE("收到一个 getInstance" + lesson.getObjectId() + "");
        LessonDetailsFragment lessonDetailsFragment = new LessonDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_LESSON, lesson);
        bundle.putBoolean("isShowJoinText", isShowJoinText);
        lessonDetailsFragment.setArguments(bundle);
        return lessonDetailsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_lesson_details, container, false);
        // Must run before initView, because initView reads isShowJoinText to set the join text's
        // visibility.
        getIntentData();
        initView(view);
        DebugUtils.printLogE("收到一个 onCreateView" + lesson.getObjectId() + "");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setData runs here, after onCreateView has bound every view it writes to. The
        // isRegistered check skips a second registration of the same instance, which EventBus
        // would reject with an exception.
        setData();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        DebugUtils.printLogE("收到一个 onActivityCreated" + lesson.getObjectId() + "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        DebugUtils.printLogE("收到一个 onDestroy" + lesson.getObjectId() + "");
    }

    /**
     * A null lesson only shows a toast and leaves the inflated layout untouched. Otherwise every
     * list or text section is either filled or hidden together with its heading.
     */
    private void setData() {
        if (lesson == null) {
            DebugUtils.showToastShort(getActivity(), "获取课程详情异常");
        } else {
            tvTitle.setText(lesson.getTitle());
            List<String> tags = lesson.getTags();
            if (tags!=null && tags.size()>0) {
                for (String tagStr : tags) {
                    layoutTags.addView(createTagView(tagStr));
                }
            }else {
                layoutTags.setVisibility(View.GONE);
            }
            // 目标
            if (StringUtils.isEmpty(lesson.getTarget())) {
                tag1.setVisibility(View.GONE); // 隐藏标题
                tvTarget.setVisibility(View.GONE);
            }else {
                tvTarget.setText(lesson.getTarget());
            }

            // 标签
            List<String> targetTags = lesson.getTargetTags();
            if (targetTags!=null && targetTags.size()>0) {
                for (String targetStr : targetTags) {
                    layoutLessonTargets.addView(createTagView(targetStr));
                }
            }else {
                tag2.setVisibility(View.GONE);
                layoutLessonTargets.setVisibility(View.GONE);
            }

            // 介绍
            if (StringUtils.isEmpty(lesson.getIntro())) {
                tag3.setVisibility(View.GONE);
                tvIntro.setVisibility(View.GONE);
            }else {
                tvIntro.setText(lesson.getIntro());
            }

            // 作者信息
            if (lesson.getBelongToUser()!=null && lesson.getCompany()==null) {
                followUser = lesson.getBelongToUser();
                tvUserName.setText(followUser.getNickname());
                UserService.loadAvatar(ivAvatar, followUser);
                if (StringUtils.isEmpty(followUser.getJob())) {
                    tvUserJob.setVisibility(View.GONE);
                }else {
                    tvUserJob.setText(followUser.getJob());
                }
                if (StringUtils.isEmpty(followUser.getIntro())) {
                    tvUserIntro.setVisibility(View.GONE);
                    tag4.setVisibility(View.GONE);
                }else {
                    tvUserIntro.setText(followUser.getIntro());
                    tvUserIntro.setVisibility(View.VISIBLE);
                    tag4.setVisibility(View.VISIBLE);
                }

                // On the viewer's own lesson the follow button is hidden, compared by objectId;
                // otherwise its look reflects whether followList already contains the author.
                if (followUser.getObjectId().equals(UserService.getCurrentUserId())) {
                    btnFollow.setVisibility(View.GONE);
                }else {
                    if (MLApplication.followList.contains(followUser)) {
                        btnFollow.setBackgroundResource(R.drawable.shape_authorization_gray);
                    }else {
                        btnFollow.setBackgroundResource(R.drawable.shape_rectangle_blue_selector);
                    }
                }
            }else if (lesson.getCompany()!=null){
                // For a company lesson, following targets the founder's user account, while the
                // avatar, name and intro come from the company.
                followUser = lesson.getCompany().getFounder();
                UserService.loadAvatar(ivAvatar, lesson.getCompany());
                tvUserName.setText(lesson.getCompany().getCompanyName());
                tvUserJob.setVisibility(View.GONE);

                if (StringUtils.isEmpty(lesson.getCompany().getInfo())) {
                    tvUserIntro.setVisibility(View.GONE);
                    tag4.setVisibility(View.GONE);
                }else {
                    tvUserIntro.setText(lesson.getCompany().getInfo());
                    tvUserIntro.setVisibility(View.VISIBLE);
                    tag4.setVisibility(View.VISIBLE);
                }
                if (followUser.getObjectId().equals(UserService.getCurrentUserId())) {
                    btnFollow.setVisibility(View.GONE);
                }else {
                    // Here the button text and background both switch, to "已关注" for an account
                    // already followed and "关注" otherwise, matching what the follow callbacks set.
                    if (MLApplication.followList.contains(followUser)) {
                        btnFollow.setBackgroundResource(R.drawable.selector_radius_gray);
                        btnFollow.setText("已关注");
                    }else {
                        btnFollow.setBackgroundResource(R.drawable.selector_radius_accent);
                        btnFollow.setText("关注");
                    }
                }
            }

            // 助教
            if (lesson.getAssistant() != null) {
                AssistantAdapter assistantAdapter = new AssistantAdapter(getActivity(), lesson.getAssistant());
                gvAssistant.setAdapter(assistantAdapter);
            }else {
                tag5.setVisibility(View.GONE);
                gvAssistant.setVisibility(View.GONE);
            }
            DebugUtils.printLogE(lesson.getAssistant() == null? "助教null" :"助教" + lesson.getAssistant().size());
        }
    }

    /**
     * Reads the bundle written by getInstance; a missing join flag defaults to false.
     */
    private void getIntentData() {
        Bundle bundle = getArguments();
        DebugUtils.printLogE("收到一个 size" + bundle.size());
        lesson = bundle.getParcelable(KEY_LESSON);
        isShowJoinText = bundle.getBoolean("isShowJoinText", false);
    }


    private void initView(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTarget = (TextView) view.findViewById(R.id.tvTarget);
        tvIntro = (TextView) view.findViewById(R.id.tvIntro);
        layoutTags = (FlowLayout) view.findViewById(R.id.layoutLessonTags);
        layoutLessonTargets = (FlowLayout) view.findViewById(R.id.layoutLessonTargets);
        ivAvatar = (CircleImageView) view.findViewById(R.id.ivAvatar);
        ivAvatar.setOnClickListener(this);
        tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        tvUserName.setOnClickListener(this);
        tvUserJob = (TextView) view.findViewById(R.id.tvUserJob);
        btnFollow = (Button) view.findViewById(R.id.btnFollow);
        btnFollow.setOnClickListener(this);
        tvUserIntro = (TextView) view.findViewById(R.id.tvUserIntro);
        gvAssistant = (GridView) view.findViewById(R.id.gvAssistant);

        tag1 = (TextView) view.findViewById(R.id.tag1);
        tag2 = (TextView) view.findViewById(R.id.tag2);
        tag3 = (TextView) view.findViewById(R.id.tag3);
        tag4 = (TextView) view.findViewById(R.id.tag4);
        tag5 = (TextView) view.findViewById(R.id.tag5);

        tvJoinLesson = (TextView) view.findViewById(R.id.tvJoinLesson);
        tvJoinLesson.setOnClickListener(this);

        loadingDailog = ToolKits.createLoadingDialog(getActivity(), "请稍等");

        if (isShowJoinText) {
            tvJoinLesson.setVisibility(View.VISIBLE);
        }else {
            tvJoinLesson.setVisibility(View.GONE);
        }
    }

    /**
     * 生成标签
     * @param tagStr
     * @return
     */
    private TextView createTagView(String tagStr) {
        // Builds one chip for the tag flows. Margins are raw pixels (10 right and bottom), while
        // the padding is given in dp, 3.5 vertical and 7.5 horizontal, and converted to pixels by
        // ToolKits.dip2px for the current screen.
        TextView textView = new TextView(getActivity());
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = 10;
        params.bottomMargin = 10;
        textView.setLayoutParams(params);
        textView.setText(tagStr);
        textView.setBackgroundResource(R.drawable.shape_radius_border_gray);
        textView.setTextSize(13);
        textView.setTextColor(getResources().getColor(R.color.textColorSecondBlack));
        int padingTop = ToolKits.dip2px(getActivity(), 3.5f);
        int padingLeft = ToolKits.dip2px(getActivity(), 7.5f);
        textView.setPadding(padingLeft, padingTop, padingLeft, padingTop);
        return textView;
    }

    /**
     * Runs on a background thread because of ThreadMode.BACKGROUND, so the visibility change is
     * posted to the UI thread. Only action 140082 is handled, and only when the current user's
     * isAdmin value is 1; the message's own flag then decides whether the join text shows.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void getSection(final MsgLesson msg) {
        switch (msg.getAction()) {
            case 140082:
                if (UserService.getCurrentUser().getIsAdmin() == 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (msg.getIsShowJoinText()) {
                                tvJoinLesson.setVisibility(View.VISIBLE);
                            } else {
                                tvJoinLesson.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * On success it joins the followed account's channel, turns the button to the followed look,
     * and adds the account to followList, creating the list if it is null. It then saves the id,
     * broadcasts "action_like_people_refresh" while attached, and calls the sendSysMsg cloud
     * function to notify the followed user, ignoring that function's result.
     */
    private void followUser() {
        UserService.getCurrentUser().followInBackground(followUser.getObjectId(), null, new FollowCallback() {
            // Each followUser call creates a new callback, so this snackbar is built at most once
            // per request.
            Snackbar followSnackBar;
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    MLCache.initChannel(followUser.getObjectId());
                    btnFollow.setBackgroundResource(R.drawable.selector_radius_gray);
                    btnFollow.setText("已关注");
                    if (MLApplication.followList == null) {
                        MLApplication.followList = new ArrayList<>();
                    }
                    MLApplication.followList.add(followUser);
                    MLCache.saveFollowId(followUser.getObjectId());
                    Intent intent2 = new Intent();
                    intent2.setAction("action_like_people_refresh");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent2);
                    }

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("touserId", followUser.getObjectId());
                    params.put("from", "new_msg_notify");
                    params.put("msg", UserService.getCurrentUser().getNickname() + "关注了你");
                    AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object arg0, AVException arg1) {

                        }
                    });
                }else {
                    if (followSnackBar == null) {
                        followSnackBar = Snackbar.make(getView(), "很抱歉，取消关注失败", Snackbar.LENGTH_SHORT).setAction("重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry starts a fresh follow request with its own callback and
                                // snackbar.
                                followUser();
                            }
                        });
                    }
                    followSnackBar.show();
                }
            }
        });
    }

    /**
     * Mirrors followUser: on success it restores the unfollowed look, leaves the channel, and
     * removes the account and its cached id, but only when followList exists. It broadcasts the
     * same refresh action and sends no notification.
     */
    private void unFollowUser() {
        UserService.getCurrentUser().unfollowInBackground(followUser.getObjectId(), new FollowCallback() {
            Snackbar unFollowSnackBar;
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    btnFollow.setBackgroundResource(R.drawable.selector_radius_accent);
                    btnFollow.setText("关注");
                    MLCache.cancleChannel(followUser.getObjectId());
                    List<MLUser> followList = MLApplication.followList;
                    if (followList != null) {
                        followList.remove(followUser);
                        MLCache.removeFollowId(followUser.getObjectId());
                    }
                    MLApplication.followList = followList;
                    Intent intent2 = new Intent();
                    intent2.setAction("action_like_people_refresh");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent2);
                    }
                }else {
                    if (unFollowSnackBar == null) {
                        // If building the snackbar throws, for example because the fragment's view
                        // is already gone when the callback arrives, a toast is shown instead and
                        // the snackbar stays null.
                        try {
                            unFollowSnackBar = Snackbar.make(getView(), "很抱歉，取消关注失败", Snackbar.LENGTH_SHORT).setAction("重试", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    unFollowUser();
                                }
                            });
                        }catch (Exception e1) {
                            ToolKits.toast(getActivity(), "很抱歉，取消关注失败");
                        }
                    }
                    if (unFollowSnackBar != null) {
                        unFollowSnackBar.show();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The follow button does nothing while followList is null. Otherwise membership in that
        // list decides between following and unfollowing, so the list must mirror the server's
        // follows.
        switch (v.getId()) {
            case R.id.btnFollow:
                if (MLApplication.followList != null) {
                    if (!MLApplication.followList.contains(followUser)) {
                        followUser();
                    } else {
                        unFollowUser();
                    }
                }
                break;
            case R.id.ivAvatar:
            case R.id.tvUserName:
                Intent intentImg = new Intent();
                // Uses the same author-versus-company precedence as setData, opening UserProfile
                // with userId or CompanyActivity with companyId.
                if (lesson.getBelongToUser()!=null && lesson.getCompany()==null) {
                    // 查看个人
                    intentImg.setClass(getActivity(), UserProfile.class);
                    intentImg.putExtra("userId", lesson.getBelongToUser().getObjectId());
                }else if (lesson.getCompany()!=null){
                    // 查看企业
                    intentImg.setClass(getActivity(), CompanyActivity.class);
                    intentImg.putExtra("companyId", lesson.getCompany().getObjectId());
                }
                getActivity().startActivity(intentImg);
                break;
            case R.id.tvJoinLesson:
                // getSection handles only action 140082, so this post of action 140083 is meant
                // for another subscriber, not for this fragment.
                EventBus.getDefault().post(new MsgLesson(140083, null));
                break;
        }
    }
}
