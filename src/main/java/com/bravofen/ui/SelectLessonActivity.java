/*
 * Lists the lessons the current user may pick and hands the chosen one back to the calling screen
 * as an activity result. onCreate builds the header and list, then getAllAvailableLesson queries
 * JoinLesson rows for the user, OR'd with rows for the user's company when the user is its
 * founder. The results are merged into the shared lesson lists in MLApplication and shown through
 * SelectLessonLvAdapter. A tap on a row stores its position; the header's right text then works
 * out an owner id and selectLesson returns the lesson id, title and that id with RESULT_OK.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.bravofen.R;
import com.bravofen.adapter.SelectLessonLvAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Company;
import com.bravofen.model.JoinLesson;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

public class SelectLessonActivity extends BaseActivity {
    private List<Lesson> mLessons = new ArrayList<>();
    private SelectLessonLvAdapter mAdapter;
    private ListView listView;
    /**
     * -1 means no row has been tapped yet; the right header action does nothing until a row click
     * sets a position of 0 or more.
     */
    private int mCurrentPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lesson);

        // initView runs first so listView is already assigned when the asynchronous query callback
        // sets its adapter.
        initView();
        initData();
    }

    private void initView() {
        final HeaderLayout midle_found_layout = (HeaderLayout) findViewById(R.id.header);
        midle_found_layout.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        midle_found_layout.setRightText("完成");
        midle_found_layout.setMiddleText("相关课程");
        midle_found_layout
                .setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

                    @Override
                    public void onClick() {
                        SelectLessonActivity.this.finish();
                    }
                });
        midle_found_layout.setRightTextColor(getResources().getColor(R.color.text_blue));
        midle_found_layout
                .setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {

                    @Override
                    public void onClick() {
                        if (mCurrentPosition >= 0) {
                            // The lesson is read back from the adapter by the position stored in
                            // the row click listener.
                            final Lesson lesson = mAdapter.getItem(mCurrentPosition);
                            if (lesson.getCompany() != null) {
                                // The owner returned for a company lesson is the company's
                                // founder, so the company is fetched with its founder pointer
                                // included before selectLesson is called.
                                AVQuery<Company> query = new AVQuery<>("Company");
                                query.include(Company.FOUNDER);
                                query.getInBackground(lesson.getCompany().getObjectId(), new GetCallback<Company>() {
                                    @Override
                                    public void done(Company company, AVException e) {
                                        if (e == null) {
                                            // If no company comes back, nothing is returned and
                                            // the screen stays open; a failed request only shows a
                                            // toast.
                                            if (company != null)
                                                selectLesson(lesson, company.getFounder().getObjectId());
                                        } else {
                                            ToolKits.toast(SelectLessonActivity.this, "网络错误");
                                        }
                                    }
                                });
                            } else {
                                // A lesson without a company reports the user it belongs to as the
                                // owner id.
                                selectLesson(lesson, lesson.getBelongToUser().getObjectId());
                            }
                        }
                    }
                });
        listView = (ListView) findViewById(R.id.listCourse);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position is kept for the right header action, and the adapter is told so it
                // can mark the chosen row.
                mCurrentPosition = position;
                mAdapter.selectItem(position);
            }
        });

    }

    private void initData() {
        getAllAvailableLesson();
    }

    private void getAllAvailableLesson() {
        showLoadingDialog();

        AVQuery<JoinLesson> userJoinQuery = new AVQuery<>("JoinLesson");
        // An MLUser carrying only the current user's objectId is enough for the equality match on
        // the user pointer.
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        userJoinQuery.whereEqualTo("user", user);
        List<AVQuery<JoinLesson>> joinQuery = new ArrayList<>();
        joinQuery.add(userJoinQuery);
        // The company subquery is added only when a company is cached and its founder is the
        // current user. For a founder the main query matches rows for the user or for the company;
        // for anyone else it matches only the user's rows.
        if ((MLCache.getMyCompany() != null) && UserService.getCurrentUserId().equals(MLCache.getMyCompany().getFounder().getObjectId())) {
            AVQuery<JoinLesson> companyJoinQuery = new AVQuery<>("JoinLesson");
            Company company = new Company();
            company.setObjectId(MLCache.getMyCompany().getObjectId());
            companyJoinQuery.whereEqualTo("company", company);
            joinQuery.add(companyJoinQuery);
        }
        AVQuery<JoinLesson> mainQuery = AVQuery.or(joinQuery);
        // Including the lesson makes each JoinLesson carry the full Lesson object, whose title and
        // owner are read later.
        mainQuery.include("lesson");
        mainQuery.findInBackground(new FindCallback<JoinLesson>() {
            @Override
            public void done(List<JoinLesson> joinLessonList, AVException e) {
                if (e == null) {
                    cancelLoading();
                    MLApplication.isCheckAllAvailableLesson = true;
                    if (joinLessonList.size() > 0) {
                        for (JoinLesson joinLesson : joinLessonList) {
                            // A lesson already in the shared list by equals is not added again,
                            // for example one reached through both a user row and a company row.
                            if (!MLApplication.allAvaiableLesson.contains(joinLesson.getLesson()))
                                MLApplication.allAvaiableLesson.add(joinLesson.getLesson());
                            // A JoinLesson row without a company is filed as a personal lesson,
                            // otherwise as a company lesson.
                            if (joinLesson.getCompany() == null) {
                                MLApplication.personAvaiableLesson.add(joinLesson.getLesson());
                            } else {
                                MLApplication.companyAvaiableLesson.add(joinLesson.getLesson());
                            }
                        }
                    }
                    // The adapter gets MLApplication's shared list itself, so the list shows
                    // everything gathered there, not only this query's rows.
                    mLessons = MLApplication.allAvaiableLesson;
                    mAdapter = new SelectLessonLvAdapter(SelectLessonActivity.this, mLessons);
                    listView.setAdapter(mAdapter);
                    DebugUtils.printLogE("找到课程数量" + mLessons.size());

                } else {
                    // The loading dialog is dismissed on the error path as well as on success.
                    cancelLoading();
                    ToolKits.toast(SelectLessonActivity.this, "网络错误");
                }
            }
        });
    }

    /**
     * Puts the lesson objectId, title and owner id into the result intent under "id", "name" and
     * "userid", sets RESULT_OK and closes, so the caller receives them in its activity result.
     */
    private void selectLesson(Lesson lesson, String userid) {
        Intent intent = new Intent();
        intent.putExtra("id", lesson.getObjectId());
        intent.putExtra("name", lesson.getTitle());
        intent.putExtra("userid", userid);
        setResult(RESULT_OK, intent);
        finish();
    }
}
