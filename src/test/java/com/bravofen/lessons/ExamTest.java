/*
 * Tests taking, scoring, surveying and reviewing a lesson exam as a learner. openLesson seeds a
 * teacher, the current user, a lesson with one chapter, and an Exam of the given type with two
 * 50-point subjects. It can also add an ExamRecord of 50. It then logs in, opens the lesson page
 * and checks its exam label. startExam goes from that page through the cover screen to the
 * question screen, where answer and choose tap option rows. The fields me, lessonScreen and exam
 * carry state from openLesson into each test.
 */
package com.bravofen.lessons;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.ui.ExamCoverActivity;
import com.bravofen.ui.ExamDetaileActivity;
import com.bravofen.ui.ExamRecordActivity;
import com.bravofen.ui.LessonActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.bravofen.Robo.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    private MLUser me;
    /**
     * The lesson page stays open during the exam, so tests can check that its exam label changed
     * after submitting.
     */
    private LessonActivity lessonScreen;

    @After
    public void close() {
        Seed.closeAll();
    }

    /**
     * Kept so a test can add more subjects to the same exam after openLesson, as the true/false
     * test does.
     */
    private AVObject exam;

    /** Seeds a free lesson with a two-question exam (A then B, 50 points each) and opens the exam screen. */
    private ExamDetaileActivity startExam(int examType) {
        openLesson(examType, false);
        click(lessonScreen, R.id.layoutExam);
        ExamCoverActivity cover = Seed.follow(ExamCoverActivity.class);
        // The cover must report the two seeded subjects before the start button is tapped.
        assertEquals("题数  2题", ((TextView) cover.findViewById(R.id.tvSubjectCount)).getText().toString());
        click(cover, R.id.btnStart);
        return Seed.follow(ExamDetaileActivity.class);
    }

    private void openLesson(int examType, boolean taken) {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        me = Seed.user("13800000002", "Me", 0);
        AVObject lesson = Seed.lesson(teacher, "Java");
        Seed.chapter(lesson, "Chapter one", Seed.save("Section", "name", "Intro", "type", 0, "vuid", "v1"));
        // examType is passed in by the tests: 0 for the scored cases and 1 for the survey case.
        exam = Seed.save("Exam", "name", "Final", "type", examType, "examStatus", 0, "publishStatus", 1, "belongToLesson", lesson);
        Seed.save("Subject", "belongToExam", exam, "title", "Q1", "answer", "A", "score", 50, "type", 0, "sequence", 1,
                "option", Arrays.asList("yes", "no"));
        Seed.save("Subject", "belongToExam", exam, "title", "Q2", "answer", "B", "score", 50, "type", 0, "sequence", 2,
                "option", Arrays.asList("one", "two"));
        // The prior record answers A and A: question 1 right and question 2 wrong, which matches
        // score 50, rightNum [1] and wrongNum [2].
        if (taken) Seed.save("ExamRecord", "belongToExam", exam, "belongToUser", me, "score", 50,
                "answer", Arrays.asList("A", "A"), "rightNum", Arrays.asList(1), "wrongNum", Arrays.asList(2));
        Seed.login(me);
        lessonScreen = Seed.openLesson(lesson);
        // The expected label depends only on whether a record was seeded for this user.
        assertEquals(taken ? "考试已完成" : "考试未完成", ((TextView) lessonScreen.findViewById(R.id.tvExamInfo)).getText().toString());
    }

    private void answer(ExamDetaileActivity a, int first, int second) {
        // Option indices are 0-based, so 0 is A and 1 is B for these subjects; tvNext moves to
        // question 2 and llRightContainer submits.
        choose(a, first);
        click(a, R.id.tvNext);
        choose(a, second);
        click(a, R.id.llRightContainer);
    }

    private void choose(ExamDetaileActivity a, int option) {
        // Each option row under layoutSubject is a ViewGroup whose first child takes the click.
        ViewGroup options = (ViewGroup) a.findViewById(R.id.layoutSubject);
        ((ViewGroup) options.getChildAt(option)).getChildAt(0).performClick();
    }

    @Test
    public void examAnsweredRightIsScoredAndPassed() {
        ExamDetaileActivity a = startExam(0);
        // Choosing 0 then 1 gives A and B, both right, so the score is 50 + 50 = 100.
        answer(a, 0, 1);
        ExamRecordActivity record = Seed.follow(ExamRecordActivity.class);
        // Submitting must finish the question screen as the record screen opens.
        assertTrue(a.isFinishing());
        assertEquals("100", ((TextView) record.findViewById(R.id.tvSeal)).getText().toString());
        AVObject stored = AVStore.all("ExamRecord").get(0);
        assertEquals(100, stored.getInt("score"));
        // The stored user's passExamCount must read 1 after this single passed exam.
        assertEquals(1, AVStore.get("_User", me.getObjectId()).getInt("passExamCount"));
        assertEquals("考试已完成", ((TextView) lessonScreen.findViewById(R.id.tvExamInfo)).getText().toString());
    }

    @Test
    public void examWithAWrongAnswerFails() {
        ExamDetaileActivity a = startExam(0);
        // Choosing 0 then 0 gives A and A, so question 2 is wrong and the score is 50.
        answer(a, 0, 0);
        ExamRecordActivity record = Seed.follow(ExamRecordActivity.class);
        assertEquals("50", ((TextView) record.findViewById(R.id.tvSeal)).getText().toString());
        // layoutError must hold one entry, for the one wrong question.
        assertEquals(1, ((ViewGroup) record.findViewById(R.id.layoutError)).getChildCount());
        // A failed attempt still counts in joinExamCount but not in passExamCount.
        assertEquals(0, AVStore.get("_User", me.getObjectId()).getInt("passExamCount"));
        assertEquals(1, AVStore.get("_User", me.getObjectId()).getInt("joinExamCount"));
    }

    @Test
    public void surveyAnswersAreStoredAndCounted() {
        ExamDetaileActivity a = startExam(1);
        // In the survey case, choosing 1 then 0 answers B for Q1 and A for Q2.
        answer(a, 1, 0);
        assertTrue(a.isFinishing());
        AVObject stored = AVStore.all("ExamRecord").get(0);
        assertEquals(Arrays.asList("B", "A"), stored.getList("answer"));
        AVObject q1 = AVStore.all("Subject").get(0);
        // Q1's count holds one tally per option in order: 0 for the first option and 1 for the
        // second, which was chosen.
        assertEquals(Arrays.asList(0, 1), q1.getList("count"));
        assertEquals("考试已完成", ((TextView) lessonScreen.findViewById(R.id.tvExamInfo)).getText().toString());
    }

    @Test
    public void changedTrueFalseAnswerKeepsTheLastChoice() {
        openLesson(0, false);
        // Adds a third subject of type 1 with no option list and answer B to the exam openLesson
        // created.
        Seed.save("Subject", "belongToExam", exam, "title", "Q3", "answer", "B", "score", 50, "type", 1, "sequence", 3);
        click(lessonScreen, R.id.layoutExam);
        click(Seed.follow(ExamCoverActivity.class), R.id.btnStart);
        ExamDetaileActivity a = Seed.follow(ExamDetaileActivity.class);
        choose(a, 0);
        click(a, R.id.tvNext);
        choose(a, 1);
        click(a, R.id.tvNext);
        // On Q3, A is chosen and then B; the stored answers must keep only the last choice, giving
        // A, B, B.
        choose(a, 0);
        choose(a, 1);
        click(a, R.id.llRightContainer);
        assertEquals(Arrays.asList("A", "B", "B"), AVStore.all("ExamRecord").get(0).getList("answer"));
    }

    @Test
    public void examOfAnExpiredLessonIsRefused() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        AVObject lesson = Seed.lesson(teacher, "Java");
        Seed.save("Exam", "name", "Final", "type", 0, "examStatus", 0, "publishStatus", 1, "belongToLesson", lesson);
        Seed.login(Seed.user("13800000002", "Me", 0));
        // Posts the same sticky message openLesson uses, but marked expired; the exam entry must
        // then answer with the refusal toast.
        MsgSendLesson msg = new MsgSendLesson(102);
        msg.setLessonId(lesson.getObjectId());
        msg.setExpired(true);
        EventBus.getDefault().postSticky(msg);
        click(Seed.start(LessonActivity.class), R.id.layoutExam);
        assertEquals("不在学习时间内，无法参加考试", Robo.toast());
    }

    @Test
    public void takenExamIsReviewedQuestionByQuestion() {
        openLesson(0, true);
        click(lessonScreen, R.id.layoutExam);
        ExamRecordActivity record = Seed.follow(ExamRecordActivity.class);
        // The seeded record's 50 is shown without retaking the exam.
        assertEquals("50", ((TextView) record.findViewById(R.id.tvSeal)).getText().toString());
        click(record, R.id.tvGoDetailed);
        ExamDetaileActivity review = Seed.follow(ExamDetaileActivity.class);
        // The right-answer panel is hidden on Q1, which was answered right, and shown on Q2, which
        // was answered A instead of B.
        assertEquals(View.GONE, review.findViewById(R.id.layoutRight).getVisibility());
        click(review, R.id.tvNext);
        assertEquals(View.VISIBLE, review.findViewById(R.id.layoutRight).getVisibility());
        // The expected text is the right option B followed by two spaces.
        assertEquals("B  ", ((TextView) review.findViewById(R.id.tvRight)).getText().toString());
        // Reviewing must not store a second ExamRecord.
        assertEquals(1, AVStore.all("ExamRecord").size());
    }
}
