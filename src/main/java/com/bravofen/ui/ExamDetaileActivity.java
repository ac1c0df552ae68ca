/*
 * Shows an exam's subjects one at a time in a SubjectFragment, with previous/next buttons, and
 * keeps the user's answers keyed by subject objectId until they are posted over EventBus for
 * submission. Setup arrives as a sticky MsgExam in getMsg. Action 291 supplies the exam and its
 * subjects for answering. Action 293 supplies an exam record, after which the subjects are fetched
 * through ExamService and shown with the recorded answers. Later actions carry the submit outcome
 * and either open ExamRecordActivity, offer a retry or close the screen. initView must run before
 * register, because EventBus delivers a pending sticky event during register, and the handler
 * touches the views.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.fragment.SubjectFragment;
import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.Subject;
import com.bravofen.model.message.MsgExam;
import com.bravofen.service.ExamService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 考试页面详情
 */
public class ExamDetaileActivity extends BaseActivity implements View.OnClickListener {

    private Exam exam;
    /**
     * When non-null the screen is in review mode, and setData and setSubjectData read answers from
     * answerList by position instead of from answers.
     */
    private ExamRecord examRecord;
    private HeaderLayout headerLayout;
    private TextView tvCurrentPage, tvCountPage;
    private TextView tvLast, tvNext;

    /**
     * Zero-based index into subjects; the page label shows it plus one.
     */
    private int currentPage; // 当前做到第几题
    private ArrayList<Subject> subjects = new ArrayList<>(); // 题库数据
    /**
     * Holds only non-empty answers, so its size is the number of answered subjects, which commExam
     * compares with subjects.size().
     */
    private HashMap<String, String> answers = new HashMap<>();// 保存在当前页面用户的作答情况
    /**
     * In review mode it is filled from examRecord.getAnswer() and read by position; on submit
     * commExam rebuilds it in subject order from answers.
     */
    private ArrayList<String> answerList = new ArrayList<>();// 服务器返回  已做过的题目任务

    private SubjectFragment subjectFragment;
    private boolean isScorePublic; // 考试是否公示分数

    private CoordinatorLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_detaile);
        // Views are bound before registering, since a pending sticky event is handled inside
        // register and reaches setData.
        initView();
        // 注册发送的消息 粘性的
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so the handler stops receiving events after the
        // activity is gone.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {

        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        tvCurrentPage = (TextView) findViewById(R.id.tvCurrentPage);
        tvCountPage = (TextView) findViewById(R.id.tvCountPage);
        tvLast = (TextView) findViewById(R.id.tvLast);
        tvNext = (TextView) findViewById(R.id.tvNext);

        tvLast.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        // The first page is index 0, so previous starts disabled; setSubjectData recomputes both
        // buttons on every page change.
        tvLast.setEnabled(false);

        headerLayout = (HeaderLayout) findViewById(R.id.header);
        headerLayout.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                commExam();
            }
        });
    }


    /**
     * 判断用户是否为全部做完，如果有题没做完提示做完题目才能提交
     */
    private void commExam() {
        //1.判断用户是否有题没做完
        showLoadingDialog("请稍等",false);
        // The visible page's answer is read straight from the fragment and merged first, so the
        // completeness check counts it; an empty answer removes the entry so it does not count.
        String answer = subjectFragment.getAnswer();
        if (StringUtils.isEmpty(answer)) {
            answers.remove(subjects.get(currentPage).getObjectId());
        } else {
            answers.put(subjects.get(currentPage).getObjectId(), subjectFragment.getAnswer());
        }
        // Counting works only while answers holds ids from subjects, e.g. 10 subjects with 9
        // entries shows the snackbar.
        if (subjects.size() != answers.size()) {
            cancelLoading();
            Snackbar.make(rootLayout, "请完成所有题目后再提交", Snackbar.LENGTH_LONG)
                    .setAction("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The snackbar action jumps to the first subject without an entry,
                            // e.g. with subjects 0 and 1 answered and 2 empty, currentPage becomes
                            // 2.
                            for (int i = 0; i < subjects.size(); i++) {
                                if (answers.get(subjects.get(i).getObjectId()) == null) {
                                    currentPage = i;
                                    setSubjectData();
                                    break;
                                }
                            }
                        }
                    })
                    .show();
        } else {
            // Rebuilt in subject order so answerList index i matches subjects.get(i) in the posted
            // event.
            answerList.clear();
            for (Subject s:subjects) {
                answerList .add(answers.get(s.getObjectId()));
            }
            // 整理用户的作答情况
            MsgExam eventBus = new MsgExam(297);
            // The loading dialog shown above stays open here; the 295 and 298 branches of getMsg
            // call cancelLoading.
            eventBus.setExam(exam);
            eventBus.setAnswerList(answerList);
            eventBus.setSubjects(subjects);
            EventBus.getDefault().post(eventBus);
        }
    }

    private void setData() {
        if (examRecord != null) {
            headerLayout.setRightText("");
            headerLayout.setRightClickListener(null);
            // Needs at least one subject; the 293 path calls setData only when the fetched list is
            // non-empty.
            subjectFragment = SubjectFragment.getInstance(answerList.get(0), subjects.get(0),
                    exam.getType(),true);

        } else {
            subjectFragment = SubjectFragment.getInstance(null, subjects.get(0),
                    exam.getType(),false);
        }
        // E.g. 10 subjects gives "/10", shown next to the current page number.
        tvCountPage.setText("/" + subjects.size());
        // The fragment is added only while the activity is not finishing, and setSubjectData runs
        // after the add because it calls subjectFragment.setData.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, subjectFragment).commitAllowingStateLoss();
            setSubjectData();
        }
    }

    // 设置发送的新的做题界面
    private void setSubjectData() {
        // Both buttons are enabled first and then disabled at the ends; with a single subject both
        // end up disabled.
        tvLast.setEnabled(true);
        tvLast.setTextColor(getResources().getColor(R.color.colorAccent));
        tvNext.setEnabled(true);
        tvNext.setTextColor(getResources().getColor(R.color.colorAccent));
        if (currentPage == 0) {
            tvLast.setEnabled(false);
            tvLast.setTextColor(getResources().getColor(R.color.textColorSecondBlack));
        }
        if (currentPage == subjects.size() - 1) {
            tvNext.setEnabled(false);
            tvNext.setTextColor(getResources().getColor(R.color.textColorSecondBlack));
        }
        // Answering mode shows the saved answer for the subject id; review mode shows the recorded
        // answer at the same position.
        if (examRecord == null) {
            subjectFragment.setData(subjects.get(currentPage), answers.get(subjects.get(currentPage).getObjectId()));
        } else {
            subjectFragment.setData(subjects.get(currentPage), answerList.get(currentPage));
        }
        // The int addition happens before the string concatenation, so page 0 shows "1".
        tvCurrentPage.setText(currentPage + 1 + "");
    }

    /**
     * Sticky and on the main thread, so an event posted before this activity registered is
     * delivered right after register.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getMsg(MsgExam msgExam) {
        switch (msgExam.getAction()) {
            case 291:
                // The sticky event is removed once consumed so a later registration does not load
                // it again.
                EventBus.getDefault().removeStickyEvent(msgExam);
                exam = msgExam.getExam();
                subjects.clear();
                subjects.addAll(msgExam.getSubjects());

                // Kept only to pass on to ExamRecordActivity in the 295 branch.
                isScorePublic = msgExam.getIsScorePublic();
                setData();
                break;

            case 292:
                // Per-subject answer updates; an empty answer removes the entry, keeping the
                // completeness count in commExam accurate.
                if (StringUtils.isEmpty(msgExam.getAnswer())) {
                    answers.remove(msgExam.getSubjectId());
                } else {
                    answers.put(msgExam.getSubjectId(), msgExam.getAnswer());
                }
                break;

            case 293: // 看考试详情  需要加载考试全部的题目
                EventBus.getDefault().removeStickyEvent(msgExam);
                exam = msgExam.getExam();
                examRecord = msgExam.getExamRecord();
                answerList.clear();
                // Recorded answers are stored by position and later matched to subjects by index.
                answerList.addAll(examRecord.getAnswer());

                showLoadingDialog(); // 获取本试卷的所有题目
                // The fetch is asynchronous, so setData runs in the callback once subjects are
                // filled.
                ExamService.getSubjectList(exam, new ExamService.ExamListener() {
                    @Override
                    public void onSucceed(Object obj) {
                        cancelLoading();
                        List<Subject> list = (List<Subject>) obj;
                        DebugUtils.printLogE(exam.getObjectId() + "查到题目" + list.size());
                        subjects.clear();
                        subjects.addAll(list);
                        // With an empty list setData is skipped and no fragment is added.
                        if (list.size() > 0) {
                            setData();
                        }
                    }

                    @Override
                    public void onFail() {
                        DebugUtils.printLogE("没查到题目" + subjects.size());
                        showNetExceptionToast();
                        cancelLoading();
                    }
                });
                break;

            case 295:
                // Always finishes this screen after the optional navigation.
                cancelLoading();
                // 仅类型为0时显示成绩记录
                if (exam.getType() == 0) {
                    Intent intent = new Intent(this, ExamRecordActivity.class);
                    intent.putExtra("Exam", exam);
                    intent.putExtra("ExamRecord", msgExam.getExamRecord());
                    intent.putExtra("isScorePublic", isScorePublic);
                    startActivity(intent);
                }
                finish();
                break;
            case 298:
                // Shows the failure message with a retry action that runs commExam again.
                cancelLoading();
                String failMsg = msgExam.getFailMsg();
                Snackbar.make(rootLayout, "提交失败: " + failMsg,
                        Snackbar.LENGTH_SHORT).setAction("重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commExam();
                    }
                }).show();
                break;
            case 299:
                // Shows a success toast and closes the screen.
                DebugUtils.showToastShort(this, "提交试卷成功");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are disabled at the first and last page, so currentPage stays within
        // subjects; setSubjectData then redraws that page.
        switch (v.getId()) {
            case R.id.tvLast:
                currentPage--;
                break;
            case R.id.tvNext:
                currentPage++;
                break;
        }
        setSubjectData();
    }
}
