/*
 * Drives the user's own profile tab: it fills the header, stats, company and top-three ranking
 * from cached user data and cloud queries, lets the user check in once per time window, and routes
 * taps to other screens. onCreateView registers the fragment on the default EventBus, then
 * onActivityCreated runs initView before initData, because initData writes into the views that
 * initView looks up. Check-in state moves through canSignIn, which sets the flags read by the
 * header's right-hand button, and saveSignRecord, which writes a record and then credits the
 * reward through a cloud function. EventBus messages later refresh the level, company and circle
 * dot, and static setters let other code update follow counts and the avatar.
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
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.SignRecord;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.CircleListActivity;
import com.bravofen.ui.CompanyActivity;
import com.bravofen.ui.CompanyScoreActivity;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.ui.ExperienceActivity;
import com.bravofen.ui.FollowerActivity;
import com.bravofen.ui.MissionListActivity;
import com.bravofen.ui.MissionLocusActivity;
import com.bravofen.ui.PersonLesson;
import com.bravofen.ui.ProfileEdit;
import com.bravofen.ui.Rank;
import com.bravofen.ui.Setting;
import com.bravofen.ui.UserProfile;
import com.bravofen.ui.Wallet;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.DialogUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSelfFragment extends Fragment implements
        android.view.View.OnClickListener {
    protected LinearLayout linFollow, linFans, linCompany, linThanks,
            linExperience;
    /**
     * Static so that setFollowCount and setFollowerCount can reach them without an instance; they
     * hold the views found by the most recent initView call, so those setters throw
     * NullPointerException if called before any fragment has run initView.
     */
    protected static TextView tvFollow, tvFollower;
    protected TextView tvName, tvCompany, tvThanks, tvExperience, tvLevel, tvIdentifyTeacher, tvEditProfile, dotCircle;
    /**
     * Static for the same reason as the count views: refreshAvatar is static and draws into this
     * view.
     */
    protected static ImageView imgAvatar;
    protected RelativeLayout relCircle, relBelongToCompany, relRank, relCourse, relLearnTrack, relMyScore, relDepartment, relWallet, relSetting;
    private CircleImageView imgNum1, imgNum2, imgNum3;
    /**
     * Created fresh in each saveSignRecord call and dismissed in its save callback before either
     * outcome is handled.
     */
    private LoadingDailog loading;
    /**
     * Set to true once canSignIn finds the last check-in too recent, or once a save and its reward
     * both succeed; while true, the header button only shows the already-checked-in toast.
     */
    boolean isTodaySign = false;
    /**
     * curDate keeps the server time fetched by the last canSignIn run.
     */
    Date curDate, lastDate;
    /**
     * Result of the 20-hour window test in canSignIn; it is also true when the user has no
     * check-in records at all.
     */
    private boolean isTodayHasSignInChance = false;
    /**
     * Gate for the header button: false until canSignIn confirms a chance, cleared while a save is
     * in flight so repeated taps start no second save, and set back to true when the save or the
     * reward call fails.
     */
    private boolean isSignCilckable = false;
    /**
     * Reward per check-in; the same value is stored on the SignRecord, sent as the gold parameter
     * to modifyBalance, shown in the success dialog and added to the local user.
     */
    private int experience = 20;
    private HeaderLayout header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The check avoids a second registration when the view is recreated, since onCreateView
        // can run again while the fragment instance stays alive and EventBus throws on registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return inflater.inflate(R.layout.fragment_self_news, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first, because initData and the async callbacks it starts write into
        // the fields that initView assigns.
        initView();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; after this, no MsgUser, MsgCompany or
        // MsgCircle events reach the fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks up every view through getView(), so it needs onCreateView to have returned the
     * inflated layout, and wires all the clickable rows to onClick.
     */
    private void initView() {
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
        relRank = (RelativeLayout) getView().findViewById(R.id.relRank);
        relBelongToCompany = (RelativeLayout) getView().findViewById(R.id.relBelongToCompany);
        relSetting = (RelativeLayout) getView().findViewById(R.id.relSetting);
        linExperience = (LinearLayout) getView().findViewById(R.id.linExperience);
        linThanks = (LinearLayout) getView().findViewById(R.id.linThanks);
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
        imgNum1 = (CircleImageView) getView().findViewById(R.id.imgNum1);
        imgNum2 = (CircleImageView) getView().findViewById(R.id.imgNum2);
        imgNum3 = (CircleImageView) getView().findViewById(R.id.imgNum3);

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
        relSetting.setOnClickListener(this);
        relCircle.setOnClickListener(this);
        // Title-only header with the left side hidden; the right-hand container acts as the
        // check-in button.
        header.init(HeaderLayout.HeaderStyle.TEXT_TITLE_TEXT);
        header.setLeftContentShow(View.GONE);
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // Already-checked-in wins over the clickable flag; when neither holds (check still
                // pending, check failed, or a save in flight) the tap does nothing.
                if (isTodaySign) {
                    ToolKits.toast(getActivity(), "今日已打过卡了");
                } else if (isSignCilckable) {
                    saveSignRecord();
                }
            }
        });
        // Shows the unread dot on the circle row at startup when MLContext reports a positive
        // circle size; later changes come through updateCircle.
        if (MLContext.getCircleSize() > 0) {
            dotCircle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the profile from the cached current user and MLCache, then starts the async follower
     * and followee counts, the ranking query and the check-in check, which may finish in any
     * order.
     */
    private void initData() {
        if (MLCache.getMyCompany() == null) {
            linCompany.setVisibility(View.GONE);
        } else {
            tvCompany.setText(MLCache.getMyCompany().getCompanyName());
            linCompany.setVisibility(View.VISIBLE);
        }

        tvLevel.setText("" + UserService.getLevel());
        // Only the value 1 marks a lecturer; any other value shows the unverified label in white.
        if (UserService.getCurrentUser().getIsLecturer() == 1) {
            tvIdentifyTeacher.setSelected(true);
            tvIdentifyTeacher.setText("讲师");
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.level));
        } else {
            tvIdentifyTeacher.setSelected(false);
            tvIdentifyTeacher.setText("未认证");
            tvIdentifyTeacher.setTextColor(getResources().getColor(R.color.white));
        }
        // Prefers the user's sub avatar; when it is empty, refreshAvatar falls back to the avatar
        // cached by user id.
        if (!StringUtils.isEmpty(UserService.getCurrentUser().getSubAvatar()))
            UserService.displayAvatar(UserService.getCurrentUser().getSubAvatar(), imgAvatar);
        else
            refreshAvatar();

        tvName.setText(UserService.getCurrentUser().getNickname());
        tvExperience.setText("" + UserService.getCurrentUser().getExperience());
        tvThanks.setText("" + UserService.getCurrentUser().getPraisedCount());
        try {
            // Any AVException thrown while building or starting these relation count queries is
            // only logged by the catch below, leaving the counts as laid out.
            AVQuery<MLUser> followerQuery = UserService.getCurrentUser()
                    .followerQuery(MLUser.class);
            AVQuery<MLUser> followQuery = UserService.getCurrentUser()
                    .followeeQuery(MLUser.class);
            followerQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    // On failure the count text is hidden rather than left showing a default
                    // number.
                    if (e == null) {
                        tvFollower.setText("" + i);
                    } else {
                        tvFollower.setVisibility(View.GONE);
                    }
                }
            });
            followQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    if (e == null) {
                        tvFollow.setText("" + i);
                    } else {
                        tvFollow.setVisibility(View.GONE);
                    }
                }
            });

        } catch (AVException e) {
            e.printStackTrace();
        }
        getRankData();
        canSignIn();
    }


    /**
     * Loads the three users with the most experience in the current user's scope and shows their
     * avatars on the rank row, hiding the row when nothing comes back.
     */
    private void getRankData() {
        // Shown before the query so that an empty result from an earlier call, such as one made
        // from refreshCompany, does not keep the row hidden.
        relRank.setVisibility(View.VISIBLE);
        AVQuery<MLUser> query = new AVQuery<>("_User");
        query.orderByDescending(MLUser.EXPERIENCE);
        // Scope rule: with a cached company, only members of the current user's company are
        // ranked, matched through a Company pointer built from its objectId; without one, only
        // users with no company are ranked.
        if (MLCache.getMyCompany() != null) {
            Company company = new Company();
            company.setObjectId(UserService.getCurrentUser()
                    .getCompany().getObjectId());
            query.whereEqualTo(MLUser.BELONG_TO_COMPANY, company);

        } else {
            query.whereEqualTo(MLUser.BELONG_TO_COMPANY, null);
        }
        // Users whose type field equals 2 are left out of the ranking.
        query.whereNotEqualTo(MLUser.TYPE, 2);
        query.limit(3);
        query.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> list, AVException e) {
                if (e == null) {
                    // Results arrive sorted by experience, highest first, and the highest-numbered
                    // visible slot takes the top user: one result goes to imgNum1; with two,
                    // imgNum2 gets the first and imgNum1 the second; with three, imgNum3 gets the
                    // first, imgNum2 the second and imgNum1 the third.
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
                        // Reached only with zero results, since the limit of 3 rules out more; all
                        // slots and the whole rank row are hidden.
                        imgNum1.setVisibility(View.GONE);
                        imgNum2.setVisibility(View.GONE);
                        imgNum3.setVisibility(View.GONE);
                        relRank.setVisibility(View.GONE);
                    }
                } else {
                    ToolKits.toast(getActivity(), "网络错误");
                    DebugUtils.printLogE(e.getCode() + "   " + e.getMessage());
                }
            }
        });
    }

    /**
     * Decides whether a check-in is allowed by comparing the current user's newest SignRecord
     * against the server's time, and sets the flags that the header button reads.
     */
    private void canSignIn() {
        // Cleared first so the button stays inert until both async steps below succeed.
        isSignCilckable = false;
        final MLUser curUser = new MLUser();
        curUser.setObjectId(UserService.getCurrentUserId());
        AVQuery<SignRecord> querys = new AVQuery<>(
                "SignRecord");
        // Newest first, so list.get(0) below is the latest check-in.
        querys.orderByDescending("createdAt");
        querys.whereEqualTo("user", curUser);
        querys.findInBackground(new FindCallback<SignRecord>() {
            @Override
            public void done(final List<SignRecord> list, AVException e) {
                if (e == null) {
                    // Time comes from the getNetTime cloud function rather than the device clock,
                    // so the phone's own time plays no part in the window.
                    AVCloud.callFunctionInBackground(
                            "getNetTime",
                            null, new FunctionCallback<Long>() {
                                @Override
                                public void done(Long time, AVException e) {
                                    if (e == null) {
                                        if (list.size() > 0) {
                                            SignRecord mlSignRecord = list.get(0);
                                            Date currentDate = new Date(time);
                                            curDate = currentDate;
                                            Date lastDate = mlSignRecord
                                                    .getCreatedAt();
                                            // 距上次打卡超过20小时才能再次打卡
                                            if ((currentDate.getTime() - lastDate
                                                    .getTime()) > 20 * 60 * 60 * 1000) {
                                                // The gap must strictly exceed 20 * 60 * 60 * 1000 =
                                                // 72,000,000 ms: after a check-in at 22:00, a check
                                                // at 09:00 the next day (11 hours) gives no chance,
                                                // while one at 19:00 the next day (21 hours) does;
                                                // exactly 20 hours is not enough.
                                                isTodayHasSignInChance = true;
                                            } else {
                                                isTodayHasSignInChance = false;
                                            }
                                        } else {
                                            // No earlier record means the user has never checked
                                            // in, so a chance is granted.
                                            isTodayHasSignInChance = true;
                                        }
                                        // A chance only makes the button clickable; no chance
                                        // marks today as already signed, so taps show the toast
                                        // instead.
                                        if (isTodayHasSignInChance) {
                                            isSignCilckable = true;
                                        } else if (!isTodayHasSignInChance) {
                                            isTodaySign = true;
                                            isSignCilckable = false;
                                        }
                                    } else {
                                        // If the server time cannot be fetched, the button stays
                                        // inert; canSignIn is called only from initData, so a
                                        // retry needs initData to run again.
                                        isSignCilckable = false;
                                        ToolKits.toast(getActivity(),
                                                "网络错误" + e.getMessage());
                                    }
                                }
                            });
                } else {
                    ToolKits.toast(getActivity(), "网络错误");
                    isSignCilckable = false;
                }
            }
        });
    }

    /**
     * Two-step check-in: it saves a SignRecord carrying the reward, then asks the modifyBalance
     * cloud function to credit it; success on both marks today as signed, while a failed credit
     * deletes the saved record so that no record stays without its reward.
     */
    private void saveSignRecord() {
        // Cleared before any network work so that a second tap during the save is ignored by the
        // header listener.
        isSignCilckable = false;
        loading = ToolKits.createLoadingDialog(getActivity(), "请稍等");
        loading.show();
        final SignRecord mlSignRecord = new SignRecord();
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        mlSignRecord.setUser(mlUser);
        mlSignRecord.setExperience(experience);
        mlSignRecord.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Dismissed first so the dialog closes on both the success and the failure paths.
                loading.dismiss();
                if (e == null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("userId", UserService.getCurrentUserId());
                    params.put("gold", experience);
                    params.put("type", 21);
                    AVCloud.callFunctionInBackground("modifyBalance", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, AVException e) {
                            if (e == null) {
                                // Both writes succeeded, so the button now only shows the
                                // already-checked-in toast, and the local experience total grows
                                // by the same reward.
                                isTodaySign = true;
                                DialogUtils.showExperienceDialog(getActivity(), "打卡成功", "经验值+" + experience);
                                UserService.addExperience(experience);
                            } else {
                                // Rolls back the SignRecord saved above without waiting for the
                                // result, and re-enables the button so the user can try again.
                                mlSignRecord.deleteInBackground();
                                isSignCilckable = true;
                                // Codes 124 and 100 get the generic network toast directly; for
                                // any other error the message is parsed as JSON and its code field
                                // picks the toast, e.g. a message with code 1011 shows the
                                // gold-shortage text, while an unlisted code such as 500 is
                                // appended to the network text.
                                if (e.getCode() == 124 || e.getCode() == 100) {
                                    ToolKits.toast(getActivity(), "请检查网络");
                                } else {
                                    try {
                                        String jsonStr = e.getMessage();
                                        JSONObject jsonObject = new JSONObject(jsonStr);
                                        int code = jsonObject.getInt("code");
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
                    // The SignRecord itself failed to save, so there is nothing to roll back; the
                    // button is simply re-enabled.
                    ToolKits.toast(getActivity(), "打卡失败,请检查网络");
                    isSignCilckable = true;
                }
            }
        });
    }

    /**
     * Static entry point for other screens to push a new followee count; it writes into the view
     * held in the static field, so initView must have run first.
     */
    public static void setFollowCount(int count) {
        tvFollow.setText("" + count);
    }


    /**
     * Same as setFollowCount, but for the follower count view.
     */
    public static void setFollowerCount(int count) {
        tvFollower.setText("" + count);
    }

    @Override
    public void onClick(final View view) {
        // Dispatches on the clicked view's id; each case opens one screen, mostly keyed to the
        // current user's id.
        switch (view.getId()) {
            // Both the level badge and the experience row lead to the same experience screen.
            case R.id.tvLevel:
            case R.id.linExperience:
                startActivity(new Intent(getActivity(), ExperienceActivity.class));
                break;
            case R.id.imgAvatar:
                startActivity(new Intent(getActivity(), UserProfile.class).putExtra("userId", UserService.getCurrentUserId()));
                break;
            // linFollow and linFans open the same list activity; the isFans extra tells it which
            // side of the relation to show, false for followees and true for followers.
            case R.id.linFollow:
                startActivity(new Intent(getActivity(),
                        FollowerActivity.class).putExtra("isFans", false).putExtra("userId", UserService.getCurrentUserId()));
                break;
            // No screen opens here; the lecturer label only shows a toast pointing to the
            // platform's website for verification.
            case R.id.tvIdentifyTeacher:
                ToolKits.toast(getActivity(), "请去示例平台官网认证");
                break;
            case R.id.linFans:
                startActivity(new Intent(getActivity(),
                        FollowerActivity.class).putExtra("isFans", true).putExtra("userId", UserService.getCurrentUserId()));
                break;
            case R.id.linOpenCourse:// 公开课
                startActivity(new Intent(getActivity(), CourseFolderActivity.class)
                        .putExtra("title", "公开课")
                        .putExtra("type", 5));
                break;
            case R.id.relWallet:// 钱包
                startActivity(new Intent(
                        getActivity(), Wallet.class));
                break;
            // Passes the current user's company objectId so the company screen knows which company
            // to load.
            case R.id.relBelongToCompany:// 所属公司
                Intent intent = new Intent(
                        getActivity(), CompanyActivity.class);
                intent.putExtra("companyId",
                        UserService.getCurrentUser()
                                .getCompany().getObjectId());
                startActivity(intent);
                break;
            case R.id.linTaskHistory:// 任务记录
                Intent intentNoJoin = new Intent(getActivity(),
                        MissionListActivity.class);
                intentNoJoin
                        .putExtra(
                                "missiontype",
                                33333);
                startActivity(intentNoJoin);
                break;
            case R.id.tvEditProfile:// 编辑资料
                startActivity(new Intent(getActivity(),
                        ProfileEdit.class));
                break;
            // The thanks row opens the ranking screen with isSelectedFlag 2, whereas relRank opens
            // the same screen without that extra.
            case R.id.linThanks:
                startActivity(new Intent(
                        getActivity(), Rank.class).putExtra("isSelectedFlag", 2));
                break;
            case R.id.relCircle:
                startActivity(new Intent(getActivity(), CircleListActivity.class));
                break;
            case R.id.relRank:
                Intent intentRank = new Intent(
                        getActivity(), Rank.class);
                startActivity(intentRank);
                break;

            case R.id.relCourse:
                startActivity(new Intent(getActivity(),
                        PersonLesson.class));
                break;
            case R.id.relLearnTrack:
                Intent intentComplete = new Intent(
                        getActivity(), MissionLocusActivity.class);
                startActivity(intentComplete);
                break;
            case R.id.relMyScore:
                startActivity(new Intent(
                        getActivity(), CompanyScoreActivity.class));
                break;
            case R.id.relSetting:
                startActivity(new Intent(getActivity(),
                        Setting.class));
                break;

            default:
                break;
        }
    }

    /**
     * Shows the avatar cached for the current user's id; when the cache has none, the current user
     * is saved into the cache first and the lookup is repeated, so the second display reads what
     * saveStranger stored.
     */
    public static void refreshAvatar() {
        if (!StringUtils.isEmpty(MLCache.getAvatarById(UserService.getCurrentUserId())))
            UserService.displayAvatar(MLCache.getAvatarById(UserService.getCurrentUserId()), imgAvatar);
        else {
            MLCache.saveStranger(UserService.getCurrentUser());
            UserService.displayAvatar(MLCache.getAvatarById(UserService.getCurrentUserId()), imgAvatar);
        }
    }

    /**
     * Delivered on the main thread, so this handler and the two below can set views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserMsg(MsgUser msgUser) {
        // Only action 291 triggers a refresh; level and experience are read again from UserService
        // rather than from the message.
        if (msgUser.getmAction() == 291) {
            tvLevel.setText("" + UserService.getLevel());
            tvExperience.setText("" + UserService.getCurrentUser().getExperience());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshCompany(MsgCompany msgCompany) {
        // Logs the cached company on every MsgCompany, before the action is checked.
        DebugUtils.printLogE("refresh company", "ACTION_REFRESH_COMPANY：" + MLCache.getMyCompany());
        // On action 295 the company row is rebuilt from the cache and the ranking is reloaded,
        // since getRankData's scope depends on whether a company is cached.
        if (msgCompany.getmAction() == 295) {
            if (MLCache.getMyCompany() == null) {
                tvCompany.setVisibility(View.GONE);
                linCompany.setVisibility(View.GONE);
            } else {
                tvCompany.setText(MLCache.getMyCompany().getCompanyName());
                tvCompany.setVisibility(View.VISIBLE);
                linCompany.setVisibility(View.VISIBLE);
            }
            getRankData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateCircle(MsgCircle msgCircle) {
        // Action 331 shows the circle dot and 341 hides it; any other action leaves it unchanged.
        if (msgCircle.getAction() == 331) {
            dotCircle.setVisibility(View.VISIBLE);
        } else if (msgCircle.getAction() == 341) {
            dotCircle.setVisibility(View.GONE);
        }
    }
}
