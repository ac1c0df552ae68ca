/*
 * Shows a user's company, job, age and constellation rows and a count of their published lessons.
 * The user comes from the host activity's "userId" extra, falling back to the current user.
 * onActivityCreated first binds views from the activity's layout, then getUser resolves userId and
 * loads the user, then getLesson counts lessons for that id. getUserInfo fills or hides each row
 * and dismisses UserProfile's shared loading dialog. For the viewer's own profile, onResume
 * refills the rows from the current user.
 */
package com.bravofen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.GetCallback;
import com.lidroid.xutils.ViewUtils;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

/**
 * 个人详情页面
 */
public class MyProfileFragment extends Fragment implements AdapterView.OnItemClickListener {
    private MLApplication mlApplication;
    private LinearLayout linCompany;//单位
    private LinearLayout linBirthday;//年龄
    private LinearLayout linJob;//岗位
    private LinearLayout linStar; // 星座
    private TextView tvStar;
    private TextView tvCompany; //单位
    private TextView tvUserAge; //年龄
    private TextView tvJob;//岗位
    private TextView tvLessinNum; // 课程数量
    private String userId;
    /**
     * Starts as an empty MLUser and is replaced by the fetched or current user before getUserInfo
     * reads it.
     */
    private MLUser mlUser = new MLUser();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, null);
        mlApplication = (MLApplication) getActivity().getApplication().getApplicationContext();
        ViewUtils.inject(this, rootView);      
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first, since getUser can call getUserInfo synchronously, and getUser
        // must precede getLesson, which reads the userId it sets.
        initView();
        getUser();
        getLesson();
    }

    /**
     * Counts lessons whose belongToUser points to userId, that have no company and status 1. The
     * pointer is a bare MLUser holding only that id. A count above zero reveals the lesson row and
     * its heading while still attached; for example, 3 shows "3个". A zero count or an error leaves
     * them as inflated.
     */
    private void getLesson() {
        AVQuery<Lesson> query = new AVQuery<>("Lesson");
        MLUser user = new MLUser();
        user.setObjectId(userId);
        query.whereEqualTo(Lesson.BELONG_TO_USER, user);
        query.whereEqualTo(Lesson.BELONG_TO_COMPANY, null);
        query.whereEqualTo(Lesson.STATUS, 1);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, AVException e) {
                if (e==null) {
                    DebugUtils.printLogE(String.format("查到了%d个课程", i));
                    if (i>0 && getActivity() != null) {
                        getActivity().findViewById(R.id.layoutLesson).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.tagLesson).setVisibility(View.VISIBLE);
                        tvLessinNum.setText(i+"个");
                    }
                }
            }
        });
    }
    /**
     * For another user, it fetches that user with belongToCompany included; on failure it
     * dismisses the loading dialog and toasts. For oneself, it refetches only when a company is
     * set, so the company data gets included; otherwise it uses the cached current user at once.
     */
    private void getUser(){
        userId = getActivity().getIntent().getStringExtra("userId");
        if (userId == null) {
            userId = UserService.getCurrentUserId();
        }
        if (!userId.equals(UserService.getCurrentUserId())) {
            AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
            query.include("belongToCompany");
            query.getInBackground(userId, new GetCallback<MLUser>() {
                @Override
                public void done(MLUser mlUser,AVException e) {
                    if (e == null) {
                        MyProfileFragment.this.mlUser = mlUser;
                        getUserInfo();
                    } else {
                        if (UserProfile.loading.isShowing()) {
                            UserProfile.loading.dismiss();
                        }
                        if (getActivity() != null) {
                            ToolKits.toast(getActivity(), "获取用户信息失败");
                        }
                    }
                }
            });
        }else {
            //自己
            mlUser = UserService.getCurrentUser();
            if (mlUser.getCompany()!=null) {
                    AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
                    query.include("belongToCompany");
                    query.getInBackground(userId, new GetCallback<MLUser>() {
                        @Override
                        public void done(MLUser mlUser,AVException e) {
                            if (e == null) {
                                MyProfileFragment.this.mlUser = mlUser;
                                getUserInfo();
                            }
                        }
                    });
            }else {
                getUserInfo();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityCreated has set userId, so returning to one's own profile shows
        // edits made elsewhere.
        if (userId.equals(UserService.getCurrentUserId())) {
            mlUser = UserService.getCurrentUser();
            getUserInfo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * 初始化控件
     */
    private void initView() {
        tvCompany = (TextView) getActivity().findViewById(R.id.tvCompany);
        tvUserAge = (TextView) getActivity().findViewById(R.id.tvUserAge);
        tvJob = (TextView) getActivity().findViewById(R.id.tvJob);
        tvStar = (TextView) getActivity().findViewById(R.id.tvStar);
        linCompany = (LinearLayout) getActivity().findViewById(R.id.linCompany);
        linBirthday = (LinearLayout) getActivity().findViewById(R.id.linBirthday);
        linJob = (LinearLayout) getActivity().findViewById(R.id.linJob);
        linStar = (LinearLayout) getActivity().findViewById(R.id.linStar);
        getActivity().findViewById(R.id.layoutLesson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mlUser != null && !StringUtils.isEmpty(userId)) {
                    Intent intent = new Intent(getActivity(), CourseFolderActivity.class);
                    if (userId.equals(UserService.getCurrentUserId())) {
                        intent.putExtra("type", 5);
                        intent.putExtra("title", "我发布的课程");
                    } else {
                        intent.putExtra("userId", userId);
                        intent.putExtra("title", mlUser.getNickname() + "发布的课程");
                    }
                    startActivity(intent);
                }
            }
        });
        tvLessinNum = (TextView) getActivity().findViewById(R.id.tvLessonNum);
    }


    private void getUserInfo() {
        // On the viewer's own profile, the company always comes from MLCache, overriding whatever
        // the fetch returned.
        if (userId.equals(UserService.getCurrentUserId())) {
            mlUser.setCompany(MLCache.getMyCompany());
        }

        if (mlUser.getCompany() != null && !StringUtils.isEmpty(mlUser.getCompany().getCompanyName())) {// 单位
            tvCompany.setText(mlUser.getCompany().getCompanyName());
            linCompany.setVisibility(View.VISIBLE);
        } else {
            linCompany.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(mlUser.getJob())) {
            tvJob.setText(mlUser.getJob());
            linJob.setVisibility(View.VISIBLE);
        } else {
            linJob.setVisibility(View.GONE);
        }

        // The age and constellation rows show only for a nonzero age; for example, an age of 0
        // hides both linBirthday and linStar.
        if (!StringUtils.isEmpty(String.valueOf(mlUser.getAgeNum())) && mlUser.getAgeNum() != 0) {
            tvUserAge.setText(String.valueOf(mlUser.getAgeNum()));
            tvUserAge.setVisibility(View.VISIBLE);

            linBirthday.setVisibility(View.VISIBLE);

            linStar.setVisibility(View.VISIBLE);
            tvStar.setText(mlUser.getConstellation());
        } else {
            linBirthday.setVisibility(View.GONE);
            linStar.setVisibility(View.GONE);
        }
        // Every path that reaches getUserInfo ends by dismissing UserProfile's static loading
        // dialog.
        if (UserProfile.loading.isShowing()) {
            UserProfile.loading.dismiss();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

}
