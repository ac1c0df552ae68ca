/*
 * A profile screen that lays itself out in one of two modes: a personal mode when
 * MLContext.getIdentify() is 0, and a company mode when UserService.isAdmin() is true.
 * onActivityCreated runs initView, initData and getRankData in that order, and each of them starts
 * LeanCloud background queries whose callbacks fill the views. For a personal user, canSignIn
 * checks the newest SignRecord against the server time and sets the flags read by the header's
 * right button, and saveSignRecord then writes a new record and calls the cloud balance function.
 * The fragment registers with EventBus while its view exists, so other screens can post messages
 * that reload its data. It also keeps three views in static fields, which static helpers update
 * from outside and which are nulled when the view is destroyed.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Circle;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.SignRecord;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.model.message.MsgGuide;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.CircleListActivity;
import com.bravofen.ui.CompanyActivity;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.CompanyLesson;
import com.bravofen.ui.CompanyScoreActivity;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.ui.ExperienceActivity;
import com.bravofen.ui.FollowerActivity;
import com.bravofen.ui.InviteStaff;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MediaRecorderListActivity;
import com.bravofen.ui.MissionListActivity;
import com.bravofen.ui.MissionLocusActivity;
import com.bravofen.ui.PersonLesson;
import com.bravofen.ui.ProfileEdit;
import com.bravofen.ui.PublicGroupsSeachActivity;
import com.bravofen.ui.Rank;
import com.bravofen.ui.Setting;
import com.bravofen.ui.UserProfile;
import com.bravofen.ui.Wallet;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.DialogUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch handles every view registered in initView, choosing the action by view id.
 */
public class SelfFragment extends Fragment implements View.OnClickListener {

    private HeaderLayout header;
    /**
     * Static so the static refreshAvatar can reach it without an instance; set in initView and
     * nulled in onDestroyView, so null means no view is attached.
     */
    protected static ImageView imgAvatar;
    protected RelativeLayout relCircle, relCourse, relLearnTrack, relWallet, relCompanyContact, relMyScore,
            relInviteColleague, relCourseLibrary, relGuide, relDepartment, relChangeIdentify, relRank, relBelongToCompany, relSetting, layoutRecorderMedia;
    protected LinearLayout linFollow, linCompany, linFans, linCourses, linTask, linMember, linExperience, linThanks, linUserInfo, linCompanyInfo;
    protected TextView tvEditProfile, tvDepartment, dotCircle, tvCompany, tvCourses, tvMember,
            tvIdentifyTeacher, tvLevel, tvTask, tvName, tvExperience, tvThanks;
    /**
     * Static so setFollowCount and setFollowerCount can be called from other classes; those
     * setters and the count callbacks check for null so they stop once the view is gone.
     */
    protected static TextView tvFollow, tvFollower;

    private CircleImageView imgNum1, imgNum2, imgNum3, imgCircleRefresh;
    /**
     * Created in initView but not shown there. saveSignRecord and the MsgUser 295 handler show it,
     * and the save callback, the followee-count callback and the member-count callback dismiss it.
     */
    private LoadingDailog loading;
    /**
     * Amount each sign-in grants: it is stored on the SignRecord, sent as "gold" to modifyBalance
     * and added locally on success. The success dialog text states +20 on its own, so changing
     * this value does not change that text.
     */
    private int experience = 20;
    /**
     * Department object ids taken from the user's department pointers; getDepartment clears it
     * before refilling so repeated calls don't pile up duplicates.
     */
    List<String> myDepartmentId = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration is paired with the unregister in onDestroyView, so each created view holds
        // exactly one registration; EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_self, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView must run before the other two calls, because initData and getRankData write
        // into the view fields that initView looks up.
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        getRankData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the static views makes late background callbacks and the static setters return
        // early instead of writing to a detached view.
        EventBus.getDefault().unregister(this);
        imgAvatar = null;
        tvFollow = null;
        tvFollower = null;
    }

    //初始化view
    private void initView() {
        loading = ToolKits.createLoadingDialog(getActivity(), "请稍等");
        // getView() is non-null here because onActivityCreated runs only after onCreateView has
        // returned the inflated layout.
        header = (HeaderLayout) getView().findViewById(R.id.header);
        imgAvatar = (ImageView) getView().findViewById(R.id.imgAvatar);
        relCircle = (RelativeLayout) getView().findViewById(R.id.relCircle);
        relCourse = (RelativeLayout) getView().findViewById(R.id.relCourse);
        relLearnTrack = (RelativeLayout) getView().findViewById(R.id.relLearnTrack);
        linFollow = (LinearLayout) getView().findViewById(R.id.linFollow);
        linCompany = (LinearLayout) getView().findViewById(R.id.linCompany);
        linFans = (LinearLayout) getView().findViewById(R.id.linFans);
        relWallet = (RelativeLayout) getView().findViewById(R.id.relWallet);
        relMyScore = (RelativeLayout) getView().findViewById(R.id.relMyScore);
        relDepartment = (RelativeLayout) getView().findViewById(R.id.relDepartment);
        relChangeIdentify = (RelativeLayout) getView().findViewById(R.id.relChangeIdentify);
        relRank = (RelativeLayout) getView().findViewById(R.id.relRank);
        relBelongToCompany = (RelativeLayout) getView().findViewById(R.id.relBelongToCompany);
        relSetting = (RelativeLayout) getView().findViewById(R.id.relSetting);
        relGuide = (RelativeLayout) getView().findViewById(R.id.relGuide);
        relCompanyContact = (RelativeLayout) getView().findViewById(R.id.relCompanyContact);
        relInviteColleague = (RelativeLayout) getView().findViewById(R.id.relInviteColleague);
        relCourseLibrary = (RelativeLayout) getView().findViewById(R.id.relCourseLibrary);
        layoutRecorderMedia = (RelativeLayout) getView().findViewById(R.id.layoutRecorderMedia);
        linExperience = (LinearLayout) getView().findViewById(R.id.linExperience);
        linThanks = (LinearLayout) getView().findViewById(R.id.linThanks);
        linUserInfo = (LinearLayout) getView().findViewById(R.id.linUserInfo);
        linCompanyInfo = (LinearLayout) getView().findViewById(R.id.linCompanyInfo);
        linTask = (LinearLayout) getView().findViewById(R.id.linTask);
        linCourses = (LinearLayout) getView().findViewById(R.id.linCourses);
        linMember = (LinearLayout) getView().findViewById(R.id.linMember);
        tvCompany = (TextView) getView().findViewById(R.id.tvCompany);
        tvLevel = (TextView) getView().findViewById(R.id.tvLevel);
        tvIdentifyTeacher = (TextView) getView().findViewById(R.id.tvIdentifyTeacher);
        tvName = (TextView) getView().findViewById(R.id.tvName);
        tvFollow = (TextView) getView().findViewById(R.id.tvFollow);
        tvFollower = (TextView) getView().findViewById(R.id.tvFollower);
        tvExperience = (TextView) getView().findViewById(R.id.tvExperience);
        tvThanks = (TextView) getView().findViewById(R.id.tvThanks);
        dotCircle = (TextView) getView().findViewById(R.id.dotCircle);
        tvEditProfile = (TextView) getView().findViewById(R.id.tvEditProfile);
        tvDepartment = (TextView) getView().findViewById(R.id.tvDepartment);
        tvTask = (TextView) getView().findViewById(R.id.tvTask);
        tvCourses = (TextView) getView().findViewById(R.id.tvCourses);
        tvMember = (TextView) getView().findViewById(R.id.tvMember);
        imgNum1 = (CircleImageView) getView().findViewById(R.id.imgNum1);
        imgNum2 = (CircleImageView) getView().findViewById(R.id.imgNum2);
        imgNum3 = (CircleImageView) getView().findViewById(R.id.imgNum3);
        imgCircleRefresh = (CircleImageView) getView().findViewById(R.id.imgCircleRefresh);

        //点击事件
        layoutRecorderMedia.setOnClickListener(this);
        relCourse.setOnClickListener(this);
        tvEditProfile.setOnClickListener(this);
        imgAvatar.setOnClickListener(this);
        relLearnTrack.setOnClickListener(this);
        relWallet.setOnClickListener(this);
        linFollow.setOnClickListener(this);
        linFans.setOnClickListener(this);
        relBelongToCompany.setOnClickListener(this);
        relRank.setOnClickListener(this);
        relDepartment.setOnClickListener(this);
        relMyScore.setOnClickListener(this);
        linExperience.setOnClickListener(this);
        tvLevel.setOnClickListener(this);
        linThanks.setOnClickListener(this);
        tvIdentifyTeacher.setOnClickListener(this);
        // Hidden right after getting a listener. Nothing in this fragment makes it visible again,
        // so the texts set in initUserData and initCompanyData are not on screen.
        tvIdentifyTeacher.setVisibility(View.GONE);
        relSetting.setOnClickListener(this);
        relGuide.setOnClickListener(this);
        relCircle.setOnClickListener(this);
        relChangeIdentify.setOnClickListener(this);
        relInviteColleague.setOnClickListener(this);
        relCompanyContact.setOnClickListener(this);
        relCourseLibrary.setOnClickListener(this);
        linTask.setOnClickListener(this);
        linCourses.setOnClickListener(this);
        linMember.setOnClickListener(this);

        header.init(HeaderLayout.HeaderStyle.TEXT_TITLE_TEXT);
        header.setLeftContentShow(View.GONE);
        // The media recorder entry appears only when a company is cached; refreshCompany toggles
        // it again when the company changes.
        if (MLCache.getMyCompany() == null) {
            layoutRecorderMedia.setVisibility(View.GONE);
        } else
            layoutRecorderMedia.setVisibility(View.VISIBLE);

        // A tap first checks whether today's sign-in is already done and only shows a toast in
        // that case. Otherwise it saves only when canSignIn has set isSignCilckable. Both flags
        // stay false until the two round trips in canSignIn finish, so taps made before then do
        // nothing.
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                if (isTodaySign)
                    ToolKits.toast(getActivity(), "今日已签到过了");
                else if (isSignCilckable) {
                    saveSignRecord();
                }
            }
        });

        // In personal mode with a cached unread circle count, the newest-post preview is fetched.
        // In company mode the main screen's circle badge is cleared instead.
        if (MLContext.getIdentify() == 0 && MLContext.getCircleSize() > 0) {
            refreshCircleImg();
        } else if (UserService.isAdmin()) {
            MainActivity.clearCircleUnreadLable();
        }

        // Both branches show the company row and differ only in its text. The department row is
        // hidden when there is no company and is shown later by getDepartment once names arrive.
        if (MLCache.getMyCompany() == null) {
            linCompany.setVisibility(View.VISIBLE);
            relDepartment.setVisibility(View.GONE);
            tvCompany.setText("加入企业");
        } else {
            linCompany.setVisibility(View.VISIBLE);
            tvCompany.setText(MLCache.getMyCompany().getCompanyName());
            getDepartment();
        }
    }


    /**
     * Chooses the layout from the stored identity: 0 gives personal rows and initUserData, and an
     * admin gives company rows and initCompanyData. With neither, no visibility changes and no
     * data loads. It runs again on a MsgUser 295 event after the identity is switched.
     */
    private void initData() {

        if (MLContext.getIdentify() == 0 && MLContext.getCircleSize() > 0) {
            MainActivity.setCircleUnreadLables();
        } else if (UserService.isAdmin()) {
            MainActivity.clearCircleUnreadLable();
        }

        // Personal mode shows the profile, learning and score rows and hides the
        // company-management rows.
        if (MLContext.getIdentify() == 0) {
            tvEditProfile.setVisibility(View.VISIBLE);
            tvLevel.setVisibility(View.VISIBLE);
            relCircle.setVisibility(View.VISIBLE);
            linUserInfo.setVisibility(View.VISIBLE);
            relCourse.setVisibility(View.VISIBLE);
            relLearnTrack.setVisibility(View.VISIBLE);
            relMyScore.setVisibility(View.VISIBLE);

            relCompanyContact.setVisibility(View.GONE);
            relInviteColleague.setVisibility(View.GONE);
            relCourseLibrary.setVisibility(View.GONE);
            linCompanyInfo.setVisibility(View.GONE);

            initUserData();
        } else if (UserService.isAdmin()) {
            tvEditProfile.setVisibility(View.GONE);
            tvLevel.setVisibility(View.GONE);
            relCircle.setVisibility(View.GONE);
            linUserInfo.setVisibility(View.GONE);
            relCourse.setVisibility(View.GONE);
            relLearnTrack.setVisibility(View.GONE);
            relMyScore.setVisibility(View.GONE);

            relCompanyContact.setVisibility(View.VISIBLE);
            relInviteColleague.setVisibility(View.VISIBLE);
            relCourseLibrary.setVisibility(View.VISIBLE);
            relChangeIdentify.setVisibility(View.GONE);
            linCompanyInfo.setVisibility(View.VISIBLE);

            initCompanyData();
        }


    }


    /**
     * 初始化个人信息
     **/
    private void initUserData() {
        // String concatenation turns the numeric level into text; an int passed directly to
        // setText would be read as a resource id.
        tvLevel.setText(UserService.getLevel() + "");
        // Only a value of exactly 1 counts as lecturer; any other value shows the not-certified
        // style.
        if (UserService.getCurrentUser().getIsLecturer() == 1) {
            tvIdentifyTeacher.setSelected(true);
            tvIdentifyTeacher.setText("讲师");
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.level));
        } else {
            tvIdentifyTeacher.setSelected(false);
            tvIdentifyTeacher.setText("未认证");
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.text_999));
        }

        // A non-empty subAvatar is displayed directly. Otherwise refreshAvatar falls back to the
        // avatar cached by user id, caching the current user first if needed.
        if (!StringUtils.isEmpty(UserService.getCurrentUser().getSubAvatar())) {
            UserService.displayAvatar(UserService.getCurrentUser().getSubAvatar(), imgAvatar);
        } else
            refreshAvatar();

        tvName.setText(UserService.getCurrentUser().getNickname());

        if (MLCache.getMyCompany() != null && UserService.getCurrentUser().getIsAdmin() == 1) {
            relChangeIdentify.setVisibility(View.GONE);
        } else {
            relChangeIdentify.setVisibility(View.GONE);
        }

        // Experience and praise counts come from the locally held user object, not from a fresh
        // query; getUserMsg 291 refreshes experience the same way.
        tvExperience.setText(UserService.getCurrentUser().getExperience() + "");
        tvThanks.setText(UserService.getCurrentUser().getPraisedCount() + "");

        // Building the follower and followee queries can throw AVException, which is only logged,
        // and then neither count is requested. The counts arrive asynchronously in either order,
        // and each callback checks its static view because the fragment may have lost its view by
        // then.
        try {
            AVQuery<MLUser> followerQuery = UserService.getCurrentUser().followerQuery(MLUser.class);
            AVQuery<MLUser> followQuery = UserService.getCurrentUser().followeeQuery(MLUser.class);
            followerQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    if (tvFollower == null)
                        return;
                    if (e == null) {
                        tvFollower.setText(i + "");
                    } else {
                        // On a count error the number is hidden rather than showing a stale or
                        // zero value.
                        tvFollower.setVisibility(View.GONE);
                    }
                }
            });
            followQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    // The followee callback, not the follower one, is what closes a dialog shown
                    // by the MsgUser 295 reload in personal mode.
                    if (loading.isShowing())
                        loading.dismiss();
                    if (tvFollow == null)
                        return;
                    if (e == null) {
                        tvFollow.setText(i + "");
                    } else {
                        tvFollow.setVisibility(View.GONE);
                    }
                }
            });
        } catch (AVException e) {
            e.printStackTrace();
        }
        // The sign-in header button exists only in personal mode; canSignIn then decides whether a
        // tap will save or just toast.
        header.setRightText("签到");
        header.setRightContentShow(View.VISIBLE);

        canSignIn();

    }

    /**
     * Requires a cached company, since the first line dereferences MLCache.getMyCompany() without
     * a check; initData calls it only in admin mode.
     */
    private void initCompanyData() {

        // The authentication flag decides the badge, and only a value of 1 gets the
        // certified-company style.
        if (MLCache.getMyCompany().getIsAuthenticate() == 1) {
            tvIdentifyTeacher.setSelected(true);
            tvIdentifyTeacher.setText("认证企业");
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.level));
        } else {
            tvIdentifyTeacher.setSelected(false);
            tvIdentifyTeacher.setText("未认证");
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.text_999));
        }

        if (MLCache.getMyCompany() != null && !StringUtils.isEmpty(MLCache.getMyCompany().getAvatarUrl())) {
            UserService.displayAvatar(MLCache.getMyCompany().getAvatarUrl(), imgAvatar);
        } else
            UserService.setTextDrawable(getActivity(), imgAvatar, MLCache.getMyCompany().getCompanyName(), 15);

        tvName.setText(MLCache.getMyCompany().getCompanyName());
        // Company mode has no sign-in, so the header's right side is emptied and hidden.
        header.setRightText("");
        header.setRightContentShow(View.GONE);
        // Three independent counts start in parallel and fill tvTask, tvCourses and tvMember; the
        // member count callback is the one that dismisses the loading dialog.
        getTask();
        getOpenLesson();
        getMember();
    }


    /**
     * 获取经验值排行前三的用户
     **/
    private void getRankData() {
        // Fetches the three users with the most experience among those in the same company, or,
        // with no cached company, those whose company value is null. Users of type 2 are left out
        // either way.
        relRank.setVisibility(View.VISIBLE);
        AVQuery<MLUser> query = new AVQuery<>("_User");
        query.orderByDescending(MLUser.EXPERIENCE);

        if (MLCache.getMyCompany() != null) {
            Company company = new Company();
            // The branch is chosen from the cached company, but the filter uses the company
            // pointer held on the current user.
            company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
            query.whereEqualTo(MLUser.BELONG_TO_COMPANY, company);
        } else {
            query.whereEqualTo(MLUser.BELONG_TO_COMPANY, null);
        }

        query.whereNotEqualTo(MLUser.TYPE, 2);
        // The limit of 3 caps the list, so only sizes 0 to 3 reach the callback; any other size
        // falls into the hide-all branch.
        query.limit(3);
        query.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> list, AVException e) {
                if (e == null) {
                    // Results come in descending experience order, and the highest user goes to
                    // the highest-numbered visible slot. With three users A>B>C, A goes to
                    // imgNum3, B to imgNum2 and C to imgNum1; with two users A>B, A goes to
                    // imgNum2 and B to imgNum1.
                    if (list.size() == 1) {
                        imgNum1.setVisibility(View.VISIBLE);
                        imgNum2.setVisibility(View.GONE);
                        imgNum3.setVisibility(View.GONE);
                        UserService.loadAvatar(imgNum1, list.get(0));
                    } else if (list.size() == 2) {
                        imgNum1.setVisibility(View.VISIBLE);
                        imgNum2.setVisibility(View.VISIBLE);
                        imgNum3.setVisibility(View.GONE);
                        UserService.loadAvatar(imgNum2, list.get(0));
                        UserService.loadAvatar(imgNum1, list.get(1));
                    } else if (list.size() == 3) {
                        imgNum1.setVisibility(View.VISIBLE);
                        imgNum2.setVisibility(View.VISIBLE);
                        imgNum3.setVisibility(View.VISIBLE);
                        UserService.loadAvatar(imgNum3, list.get(0));
                        UserService.loadAvatar(imgNum2, list.get(1));
                        UserService.loadAvatar(imgNum1, list.get(2));
                    } else {
                        imgNum1.setVisibility(View.GONE);
                        imgNum2.setVisibility(View.GONE);
                        imgNum3.setVisibility(View.GONE);
                    }
                } else {
                    // A failed query leaves the avatar slots as they were and only toasts and logs
                    // the error code and message.
                    ToolKits.toast(getActivity(), "网络错误");
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                }
            }
        });
    }

    /**
     * isTodayHasSignInChance holds the result of the 20-hour check; isSignCilckable is the gate
     * the header click reads before saving.
     */
    private boolean isTodayHasSignInChance = false;
    private boolean isSignCilckable = false;

    /**
     * 判断用户是否签过到
     **/
    private void canSignIn() {
        // Cleared before the queries start, so taps during the two round trips cannot save a
        // record.
        isSignCilckable = false;
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        AVQuery<SignRecord> querys = new AVQuery<>("SignRecord");
        // Newest first, so list.get(0) is the user's last sign-in; all of that user's records are
        // fetched even though only the first is read.
        querys.orderByDescending("createdAt");
        querys.whereEqualTo("user", mlUser);
        querys.findInBackground(new FindCallback<SignRecord>() {
            @Override
            public void done(final List<SignRecord> list, AVException e) {
                if (e == null) {
                    //获取服务器时间，判断距上次签到是否超过20小时
                    AVCloud.callFunctionInBackground("getNetTime", null, new FunctionCallback<Long>() {
                        @Override
                        public void done(Long time, AVException e) {
                            if (e == null) {
                                if (list.size() > 0) {
                                    SignRecord signRecord = list.get(0);
                                    Date date = new Date(time);
                                    curDate = date;
                                    Date lastDate = signRecord.getCreatedAt();
                                    // The window is 20 * 3600 * 1000 = 72,000,000 ms, which fits
                                    // in an int. A last sign-in at 08:00 with server time 03:00
                                    // the next day gives 19 hours, so signing is refused; at 05:00
                                    // the gap is 21 hours, so it is allowed.
                                    if (curDate.getTime() - lastDate.getTime() > 20 * 3600 * 1000) {
                                        isTodayHasSignInChance = true;
                                    } else {
                                        isTodayHasSignInChance = false;
                                    }
                                } else {
                                    //这个用户以前就没签到过，所以当成又有可签到的机会了
                                    isTodayHasSignInChance = true;
                                }

                                // Maps the result onto the click flags: allowed enables saving,
                                // and refused marks today as signed so a tap only toasts.
                                // isTodaySign is set only to true in this class, so once set it
                                // stays set while this instance lives.
                                if (isTodayHasSignInChance) {
                                    isSignCilckable = true;
                                } else if (!isTodayHasSignInChance) {
                                    isTodaySign = true;
                                    isSignCilckable = false;
                                }
                            } else {
                                // A failed server-time call disables saving and shows the error
                                // message in a toast.
                                isSignCilckable = false;
                                ToolKits.toast(getActivity(), "网络错误" + e.getMessage());
                            }
                        }
                    });
                }
                // 查询失败
                else {

                    // A failed record query disables saving, and the server-time call is skipped.
                    ToolKits.toast(getActivity(), "网络错误");
                    isSignCilckable = false;
                }
            }
        });

    }

    /**
     * isTodaySign is set by canSignIn or by a successful save and read by the header click;
     * curDate holds the server time from the last canSignIn.
     */
    boolean isTodaySign = false;
    Date curDate, lastDate;

    //保存签到记录
    private void saveSignRecord() {
        // Disabling the gate before the save starts blocks a second tap from creating a duplicate
        // record while the request is in flight.
        isSignCilckable = false;
        loading.show();
        final SignRecord signRecord = new SignRecord();
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        signRecord.setUser(user);
        signRecord.setExperience(experience);
        signRecord.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The dialog is closed on either outcome, before the balance call, so nothing
                // shows progress while modifyBalance runs.
                loading.dismiss();
                if (e == null) {
                    //保存资产
                    Map<String, Object> params = new HashMap<>();
                    params.put("userId", UserService.getCurrentUserId());
                    params.put("gold", experience);
                    // type 21 is passed through to the cloud function unchanged; its meaning is
                    // defined on the server.
                    params.put("type", 21);
                    AVCloud.callFunctionInBackground("modifyBalance", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, AVException e) {
                            if (e == null) {
                                // Only after both steps succeed is today marked as signed and the
                                // local experience increased; the record write alone does not
                                // count.
                                isTodaySign = true;
                                DialogUtils.showExperienceDialog(getActivity(), "打卡成功", "经验值+20");
                                //更新 经验值
                                UserService.addExperience(experience);
                            } else {
                                signRecord.deleteInBackground();
                                // Re-enabling the gate lets the user retry after the rolled-back
                                // attempt.
                                isSignCilckable = true;
                                // Codes 124 and 100 get the generic network toast. Any other error
                                // message is parsed as JSON holding an integer "code": 1010 and
                                // 1011 get their own toasts, 202 the network toast, and other
                                // codes are appended to the network text. A message that is not
                                // JSON also gets the network toast.
                                if (e.getCode() == 124 || e.getCode() == 100) {
                                    ToolKits.toast(getActivity(), "请检查网络");
                                } else {
                                    try {
                                        String err = e.getMessage();
                                        JSONObject errObj = new JSONObject(err);
                                        int code = errObj.getInt("code");
                                        if (code == 1010) {
                                            ToolKits.toast(getActivity(), "余额不足");
                                        } else if (code == 1011) {
                                            ToolKits.toast(getActivity(), "金币不足");
                                        } else if (code == 202) {
                                            ToolKits.toast(getActivity(), "请检查网络");
                                        } else {
                                            ToolKits.toast(getActivity(), "请检查网络" + code);
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        ToolKits.toast(getActivity(), "请检查网络");
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // The record itself failed to save, so nothing needs rolling back and the gate
                    // is simply reopened.
                    ToolKits.toast(getActivity(), "打卡失败,请检查网络");
                    isSignCilckable = true;
                }
            }
        });
    }

    /**
     * Called from other classes after a follow change; it does nothing while no view is attached.
     */
    public static void setFollowCount(int count) {
        if (tvFollow == null)
            return;
        tvFollow.setText(count + "");
    }

    public static void setFollowerCount(int count) {
        if (tvFollower == null)
            return;
        tvFollower.setText(count + "");
    }

    /**
     * Runs only with a cached company and a non-empty department list on the user. It collects the
     * department ids and then queries Department rows that match those ids and also belong to the
     * cached company.
     */
    private void getDepartment() {
        if (MLCache.getMyCompany() != null && UserService.getCurrentUser().getBelongToDepartment() != null && UserService.getCurrentUser().getBelongToDepartment().size() > 0) {
            //有企业，有部门，获取部门名称
            myDepartmentId.clear();
            for (Department department : UserService.getCurrentUser().getBelongToDepartment()) {
                myDepartmentId.add(department.getObjectId());
            }

            if (myDepartmentId.size() > 0) {

                AVQuery<Department> query = new AVQuery<>("Department");

                Company company = new Company();
                company.setObjectId(MLCache.getMyCompany().getObjectId());
                query.whereContainedIn("objectId", myDepartmentId);
                query.whereEqualTo(Department.belongToCompany, company);
                query.findInBackground(new FindCallback<Department>() {
                    @Override
                    public void done(List<Department> list, AVException e) {
                        if (e == null) {
                            // Starts as null so the first name is taken as is and later names get
                            // a "; " prefix. Departments "Sales" and "QA" produce "Sales; QA".
                            String strDepartment = null;
                            for (Department department : list) {
                                if (StringUtils.isEmpty(strDepartment)) {
                                    strDepartment = department.getName();
                                } else {
                                    strDepartment += "; " + department.getName();
                                }
                            }

                            // If no department matched, the placeholder text is set but the row's
                            // visibility is left as it was; a query error changes nothing at all.
                            if (StringUtils.isEmpty(strDepartment)) {
                                tvDepartment.setText("暂无部门");
                            } else {
                                tvDepartment.setText(strDepartment + "");
                                relDepartment.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });


            }
        } else {
            // No company or no departments: the placeholder text is set, and initView has already
            // hidden the row when there is no company.
            tvDepartment.setText("暂无部门");
            DebugUtils.printLogE("linCompanyDepartment gone");
        }
    }

    /**
     * Counts every Mission of the cached company; on error it shows 0 rather than hiding the
     * number. It needs a cached company because it dereferences it directly.
     */
    private void getTask() {
        Company company = new Company();
        company.setObjectId(MLCache.getMyCompany().getObjectId());
        AVQuery<Mission> query = new AVQuery<>("Mission");
        query.whereEqualTo("company", company);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvTask.setText(String.valueOf(i));
                } else {
                    tvTask.setText("0");
                }
            }
        });
    }

    //获取公开课程
    private void getOpenLesson() {
        Company company = new Company();
        company.setObjectId(MLCache.getMyCompany().getObjectId());
        AVQuery<Lesson> queryLesson = new AVQuery<>("Lesson");
        queryLesson.whereEqualTo(Lesson.BELONG_TO_COMPANY, company);
        queryLesson.whereEqualTo(Lesson.STATUS, 1);
        queryLesson.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e == null) {
                    tvCourses.setText(String.valueOf(i));
                    DebugUtils.printLogE("getOpenLesson", "size:" + i);
                } else {
                    tvCourses.setText("0");
                }
            }
        });
    }

    //获取企业成员数
    private void getMember() {
        Company company = new Company();
        company.setObjectId(MLCache.getMyCompany().getObjectId());
        AVQuery<MLUser> queryUser = new AVQuery<>("_User");
        queryUser.whereEqualTo(MLUser.BELONG_TO_COMPANY, company);
        queryUser.whereNotEqualTo(MLUser.TYPE, 2);
        queryUser.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (loading.isShowing())
                    loading.dismiss();
                if (e == null) {
                    tvMember.setText(String.valueOf(i));
                    DebugUtils.printLogE("getOpenLesson", "size:" + i);
                } else {
                    tvMember.setText("0");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Several ids share a target: the department row and the edit link both open ProfileEdit,
        // and the level label and the experience block both open ExperienceActivity.
        switch (v.getId()) {
            case R.id.relDepartment:
            case R.id.tvEditProfile:
                startActivity(new Intent(getActivity(), ProfileEdit.class));
                break;
            case R.id.tvLevel:
            case R.id.linExperience:
                startActivity(new Intent(getActivity(), ExperienceActivity.class));
                break;
            case R.id.imgAvatar:
                startActivity(new Intent(getActivity(), UserProfile.class).putExtra("userId", UserService.getCurrentUserId()));
                break;
            case R.id.linFollow:
                // The same FollowerActivity serves both lists; isFans false shows whom the user
                // follows and true shows the followers.
                startActivity(new Intent(getActivity(), FollowerActivity.class).putExtra("isFans", false).putExtra("userId", UserService.getCurrentUserId()));
                break;
            case R.id.tvIdentifyTeacher:
                ToolKits.toast(getActivity(), "请去示例学堂官网认证");
                break;
            case R.id.linFans:
                startActivity(new Intent(getActivity(), FollowerActivity.class).putExtra("isFans", true).putExtra("userId", UserService.getCurrentUserId()));
                break;
            case R.id.linOpenCourse:
                startActivity(new Intent(getActivity(), CourseFolderActivity.class).putExtra("title", "公开课").putExtra("type", 5));
                break;
            case R.id.relWallet:
                startActivity(new Intent(getActivity(), Wallet.class));
                break;
            case R.id.relBelongToCompany:
                // With a company, its page opens using the id from the user's company pointer;
                // without one, the group search screen opens so the user can join.
                if (MLCache.getMyCompany() != null) {
                    Intent intent = new Intent(getActivity(), CompanyActivity.class);
                    intent.putExtra(
                            "companyId", UserService.getCurrentUser().getCompany().getObjectId());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getActivity(), PublicGroupsSeachActivity.class));
                }
                break;
            case R.id.linThanks:
                startActivity(new Intent(getActivity(), Rank.class).putExtra("isSelectedFlag", 2));
                break;
            case R.id.linTask:
                getActivity().startActivity(new Intent(getActivity(), MissionListActivity.class).putExtra("missiontype", 999999));
                break;
            case R.id.linCourses:
                // Needs a cached company because it reads its id directly; the row is shown only
                // in company mode, where initCompanyData has already required one.
                getActivity().startActivity(new Intent(getActivity(), CourseFolderActivity.class).putExtra("title", "公开课").putExtra("type", 7).putExtra("companyId", MLCache.getMyCompany().getObjectId()));
                break;
            case R.id.linMember:
                getActivity().startActivity(new Intent(getActivity(), CompanyContact.class));
                break;
            case R.id.relCircle:
                startActivity(new Intent(getActivity(), CircleListActivity.class));
                break;
            case R.id.relRank:
                Intent intentRank = new Intent(getActivity(), Rank.class);
                startActivity(intentRank);
                break;
            case R.id.relCompanyContact:
                getActivity().startActivity(new Intent(getActivity(), CompanyContact.class));
                break;
            case R.id.relInviteColleague:
                getActivity().startActivity(new Intent(getActivity(), InviteStaff.class));
                break;
            case R.id.relCourseLibrary:
                getActivity().startActivity(new Intent(getActivity(), CompanyLesson.class));
                break;
            case R.id.relCourse:
                startActivity(new Intent(getActivity(), PersonLesson.class));
                break;
            case R.id.layoutRecorderMedia:
                getActivity().startActivity(new Intent(getActivity(), MediaRecorderListActivity.class));
                break;
            case R.id.relLearnTrack:
                Intent intentComplete = new Intent(getActivity(), MissionLocusActivity.class);
                startActivity(intentComplete);
                break;
            case R.id.relMyScore:
                startActivity(new Intent(getActivity(), CompanyScoreActivity.class));
                break;
            case R.id.relChangeIdentify:
                // Only an admin with a cached company can switch, and only between identities 0
                // and 2; any other value is left as is. The MsgUser 295 post that follows reaches
                // getUserMsg here, which reruns initData for the new identity.
                if (MLCache.getMyCompany() != null && UserService.getCurrentUser().getIsAdmin() == 1) {
                    if (MLContext.getIdentify() == 0)
                        MLContext.saveIdentify(2);
                    else if (MLContext.getIdentify() == 2)
                        MLContext.saveIdentify(0);
                    MsgUser msgUser = new MsgUser(295);
                    EventBus.getDefault().post(msgUser);
                }
                break;
            case R.id.relGuide:
                EventBus.getDefault().post(new MsgGuide(295));
                break;
            case R.id.relSetting:
                startActivity(new Intent(getActivity(), Setting.class));
                break;
        }
    }

    /**
     * Prefers the avatar cached for the current user's id. On a cache miss it stores the current
     * user through saveStranger and reads the cache again, so the second read is expected to hit.
     */
    public static void refreshAvatar() {
        if (imgAvatar == null)
            return;
        if (!StringUtils.isEmpty(MLCache.getAvatarById(UserService.getCurrentUserId())))
            UserService.displayAvatar(MLCache.getAvatarById(UserService.getCurrentUserId()), imgAvatar);
        else {
            MLCache.saveStranger(UserService.getCurrentUser());
            UserService.displayAvatar(MLCache.getAvatarById(UserService.getCurrentUserId()), imgAvatar);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        DebugUtils.printLogE("onResume");
        // Here the circle refresh depends on MLApplication.isLoadFollow rather than a cached
        // count, because refreshCircleImg builds its query from MLApplication.followList.
        if (MLContext.getIdentify() == 0 && MLApplication.isLoadFollow) {
            refreshCircleImg();
        } else if (UserService.isAdmin()) {
            MainActivity.clearCircleUnreadLable();
        }
        // Only the nickname is re-read on resume, so a name edited on ProfileEdit shows up on
        // return.
        if (MLContext.getIdentify() == 0) {
            tvName.setText(UserService.getCurrentUser().getNickname());
        }
        // Rebuilds the department text from the app-wide department list without a network call.
        // Each of the user's ids is matched against the list, and the inner loop stops at the
        // first match. Names follow the user's own order, so ids [b, a] give "B; A".
        if (MLApplication.departmentList.size() > 0 && UserService.getCurrentUser().getBelongToDepartment() != null && UserService.getCurrentUser().getBelongToDepartment().size() > 0) {
            String strDepartment = "";
            for (Department ids : UserService.getCurrentUser().getBelongToDepartment()) {
                for (Department department : MLApplication.departmentList) {
                    if (ids.getObjectId().equals(department.getObjectId())) {
                        if (StringUtils.isEmpty(strDepartment)) {
                            strDepartment = department.getName();
                        } else {
                            strDepartment += "; " + department.getName();
                        }
                        break;
                    }
                }
            }

            if (StringUtils.isEmpty(strDepartment)) {
                tvDepartment.setText("暂无部门");
                relDepartment.setVisibility(View.VISIBLE);
            } else {
                tvDepartment.setText(strDepartment + "");
                relDepartment.setVisibility(View.VISIBLE);
            }
        }
        // Applied last, so having no company hides the row even when the block above just made it
        // visible.
        if (MLCache.getMyCompany() == null) {
            relDepartment.setVisibility(View.GONE);
        }
        DebugUtils.printLogE("Company:" + MLCache.getMyCompany());
    }

    /**
     * Finds the newest circle post created after the stored circleDate that was written by a
     * followed user, or by the user, or belongs to the user's company. The user's own posts are
     * then excluded. If one is found, the unread count is set, the dot and the poster's avatar are
     * shown, and the main screen's badges are updated.
     */
    private void refreshCircleImg() {
        DebugUtils.printLogE("reff11");
        List<AVQuery<Circle>> queries = new ArrayList<>();
        AVQuery<Circle> query = new AVQuery<>("Circle");
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUser().getObjectId());
        ArrayList<MLUser> follwUsers = new ArrayList<>();
        if (MLCache.getAllFollowId() != null) {
            DebugUtils.printLogE("followList:" + MLCache.getAllFollowId().length);
            DebugUtils.printLogE("MLApplication followList:" + MLApplication.followList.size());
        }
        // Followed users come from the app-wide list, not from MLCache; the cache values are only
        // logged.
        follwUsers.addAll(MLApplication.followList);
        follwUsers.add(user);
        query.whereContainedIn("user", follwUsers);

        if (MLCache.getMyCompany() != null) {
            AVQuery<Circle> queryCompany = new AVQuery<>("Circle");
            Company company = new Company();
            company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
            queryCompany.whereEqualTo(Circle.BELONG_TO_COMPANY, company);

            // The company branch is added only when a company is cached, so without one the OR
            // holds just the follow-based query.
            queries.add(queryCompany);
        }

        queries.add(query);
        final AVQuery<Circle> mainQuery = AVQuery.or(queries);
        mainQuery.include("user");
        mainQuery.setLimit(1);
        mainQuery.orderByDescending("createdAt");
        final MLUser selfUser = new MLUser();
        selfUser.setObjectId(UserService.getCurrentUserId());
        // This condition is added to the combined OR query, so it applies alongside both branches
        // and drops the user's own posts from each.
        mainQuery.whereNotEqualTo("user", selfUser);

        // circleDate is stored as milliseconds in a string and used as an exclusive lower bound on
        // createdAt; when it is empty, posts of any age count.
        if (!StringUtils.isEmpty(MLContext.getTime("circleDate"))) {
            Date date = new Date(Long.valueOf(MLContext.getTime("circleDate")));
            DebugUtils.printLogE("internet date:" + date.getTime());
            DebugUtils.printLogE("date:" + MLContext.getTime("circleDate"));
            mainQuery.whereGreaterThan("createdAt", date);
        }

        mainQuery.findInBackground(new FindCallback<Circle>() {
            @Override
            public void done(List<Circle> list, AVException e) {
                if (e != null) {
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                } else {
                    DebugUtils.printLogE("list" + list.size());
                    // One result is enough to show the preview because of setLimit(1); no result
                    // clears the main screen's unread badge whatever the identity.
                    if (list.size() > 0) {
                        MLContext.setCircleSize();
                        dotCircle.setVisibility(View.VISIBLE);
                        imgCircleRefresh.setVisibility(View.VISIBLE);
                        UserService.loadAvatar(imgCircleRefresh, list.get(0).getUser());
                        if (MLContext.getIdentify() == 0 && MLContext.getCircleSize() > 0) {
                            MainActivity.setCircleUnreadLables();
                        } else if (UserService.isAdmin()) {
                            MainActivity.clearCircleUnreadLable();
                        }
                    } else {
                        MainActivity.clearCircleUnreadLable();
                    }
                }
            }
        });
    }

    /**
     * Action 291 refreshes only level and experience from the local user. Action 295 shows the
     * loading dialog and reruns initData; the dialog is later closed by the followee-count or
     * member-count callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserMsg(MsgUser msgUser) {
        if (msgUser.getmAction() == 291) {
            tvLevel.setText(UserService.getLevel() + "");
            tvExperience.setText(UserService.getCurrentUser().getExperience() + "");
        } else if (msgUser.getmAction() == 295) {
            loading.show();
            initData();
        }
    }

    /**
     * Action 295 re-reads the cached company, updates the company row, departments and recorder
     * entry to match, and refetches the ranking, since its filter depends on the company.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshCompany(MsgCompany msgCompany) {
        DebugUtils.printLogE("refresh company", "ACTION_REFRESH_COMPANY：" + MLCache.getMyCompany());
        if (msgCompany.getmAction() == 295) {
            if (MLCache.getMyCompany() == null) {
                DebugUtils.printLogE("MLCache.getMyCompany() is null");
                relDepartment.setVisibility(View.GONE);
                linCompany.setVisibility(View.VISIBLE);
                tvCompany.setText("加入企业");
                layoutRecorderMedia.setVisibility(View.GONE);
            } else {
                DebugUtils.printLogE("MLCache.getMyCompany() is nottt null");
                tvCompany.setText(MLCache.getMyCompany().getCompanyName());
                linCompany.setVisibility(View.VISIBLE);
                getDepartment();
                layoutRecorderMedia.setVisibility(View.VISIBLE);
            }
            getRankData();
        }
    }

    /**
     * Action 331 refetches the newest-post preview in personal mode only; action 341 hides the dot
     * and the preview avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCircle(MsgCircle msgCircle) {
        if (msgCircle.getAction() == 331) {
            if (MLContext.getIdentify() == 0)
                refreshCircleImg();
        } else if (msgCircle.getAction() == 341) {
            dotCircle.setVisibility(View.GONE);
            imgCircleRefresh.setVisibility(View.GONE);
        }
    }


}
