/*
 * Robolectric tests for lesson questions: asking, answering, commenting on an answer, refusing an
 * empty comment, and thanking and unthanking an answer. Each test first calls seed(), which makes
 * a teacher, an assistant and an asker, all with chat accounts, plus a lesson owned by the teacher
 * that lists the assistant. It then logs in the acting user, works the screens, and checks stored
 * objects with AVStore and notices with Data.notice. Questions and answers that a test does not
 * create through the UI are saved directly by question() and answer().
 */
package com.bravofen.circle;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Question;
import com.bravofen.model.QuestionAnswer;
import com.bravofen.model.QuestionAnswerComment;
import com.bravofen.ui.AnswerCommentActivity;
import com.bravofen.ui.CreateCircleActivity;
import com.bravofen.ui.QuestionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    /**
     * Filled by seed(), which every test calls first; no setup method does it.
     */
    private MLUser teacher, assistant, asker;
    private Lesson lesson;

    /**
     * Chat accounts for all three let notice() log in each one; the lesson's status 1 and its
     * one-element assistant list set up who gets question notices.
     */
    private void seed() {
        teacher = Data.user("13800000008", "Teacher", true);
        assistant = Data.user("13800000009", "Helper", true);
        asker = Data.user("13800000002", "Asker", true);
        lesson = Data.save(new Lesson(), "title", "Java", "belongToUser", teacher, "status", 1,
                "assistant", Collections.singletonList(assistant));
    }

    /** The question detail as a question row opens it (the question with its author, and the lesson). */
    private QuestionDetailActivity openQuestion(Question q) throws Exception {
        // Reloads the question with include("user") so its author is filled in; find().get(0)
        // throws if the question is missing. Both extras are keyed by class simple name.
        Question shown = new AVQuery<Question>("Question").whereEqualTo("objectId", q.getObjectId()).include("user").find().get(0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailActivity.class);
        i.putExtra(Question.class.getSimpleName(), shown).putExtra(Lesson.class.getSimpleName(), lesson);
        return start(QuestionDetailActivity.class, i);
    }

    /** The asker's question on the lesson. */
    private Question question() {
        return Data.save(new Question(), "user", asker, "content", "What is a class?", "belongToLesson", lesson);
    }

    /**
     * Saves an answer without the UI, for tests that start from an existing answer.
     */
    private QuestionAnswer answer(Question q, MLUser by, String text) {
        return Data.save(new QuestionAnswer(), "user", by, "content", text, "belongToQuestion", q);
    }

    @Test
    public void asksAQuestionAndTheTeacherAndAssistantAreNotified() {
        seed();
        Data.login(asker);
        // Type 1 with the lesson id, name, teacher id and assistant id list makes the create
        // screen post a question to that lesson.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CreateCircleActivity.class).putExtra("type", 1)
                .putExtra("id", lesson.getObjectId()).putExtra("name", "Java").putExtra("userid", teacher.getObjectId())
                .putExtra("assistantId", new ArrayList<>(Collections.singletonList(assistant.getObjectId())));
        CreateCircleActivity create = start(CreateCircleActivity.class, i);
        type(create, R.id.etContent, "What is a class?");
        // The right-hand title control publishes; idle lets the save and notices finish.
        create.findViewById(R.id.llRightContainer).performClick();
        idle();
        assertEquals("发表成功", toast());
        // seed() saves no question, so the first one in the store is the one just posted.
        Question q = (Question) AVStore.all("Question").get(0);
        assertEquals("What is a class?", q.getContent());
        assertEquals(asker.getObjectId(), q.getUser().getObjectId());
        assertEquals(lesson.getObjectId(), q.getAVObject("belongToLesson").getObjectId());
        assertEquals("Asker在你的课程“Java“提问", Data.notice(teacher));
        // Logging out of the chat lets the assistant log in for the second notice check.
        Data.logoutChat();
        assertEquals("Asker在你的课程“Java“提问", Data.notice(assistant));
    }

    @Test
    public void answersAQuestionAndTheAskerIsNotified() throws Exception {
        seed();
        Question q = question();
        Data.login(teacher);
        QuestionDetailActivity detail = openQuestion(q);
        click(detail, R.id.tvAnswer);
        CreateCircleActivity create = follow(CreateCircleActivity.class);
        type(create, R.id.etContent, "A blueprint.");
        create.findViewById(R.id.llRightContainer).performClick();
        idle();
        assertEquals("回复成功", toast());
        QuestionAnswer a = (QuestionAnswer) AVStore.all("QuestionAnswer").get(0);
        assertEquals("A blueprint.", a.getContent());
        assertEquals(q.getObjectId(), a.getBelongToQuestion().getObjectId());
        // Posting an answer raises the question's stored answer count from 0 to 1.
        assertEquals(1, AVStore.<Question>get("Question", q.getObjectId()).getAnswerCount());
        String shown = Robo.texts(detail.findViewById(R.id.rv));
        // The detail list refreshes with the new answer, marked "讲师回答" because the teacher wrote
        // it.
        assertTrue(shown, shown.contains("What is a class?") && shown.contains("A blueprint.") && shown.contains("讲师回答"));
        assertEquals("Teacher在课程“Java“中回答了你的提问", Data.notice(asker));
    }

    @Test
    public void commentsOnAnAnswer() throws Exception {
        seed();
        Question q = question();
        QuestionAnswer a = answer(q, teacher, "A blueprint.");
        Data.login(asker);
        RecyclerView rv = (RecyclerView) openQuestion(q).findViewById(R.id.rv);
        // Child 0 is the question itself, so child 1 is the first answer.
        View row = rv.getChildAt(1);
        row.findViewById(R.id.layoutRight).performClick();
        AnswerCommentActivity comment = follow(AnswerCommentActivity.class);
        type(comment, R.id.etContent, "Thanks!");
        click(comment, R.id.tvSend);
        assertTrue(Robo.texts(comment.findViewById(R.id.rv)).contains("Thanks!"));
        QuestionAnswerComment saved = (QuestionAnswerComment) AVStore.all("QuestionAnswerComment").get(0);
        assertEquals("Thanks!", saved.getContent());
        assertEquals(1, AVStore.<QuestionAnswer>get("QuestionAnswer", a.getObjectId()).getCommentCount());
        // The same row view is expected to update in place to "评论(1)".
        assertTrue(Robo.texts(row).contains("评论(1)"));
    }

    @Test
    public void emptyAnswerCommentIsRefused() throws Exception {
        seed();
        Question q = question();
        answer(q, teacher, "A blueprint.");
        Data.login(asker);
        RecyclerView rv = (RecyclerView) openQuestion(q).findViewById(R.id.rv);
        rv.getChildAt(1).findViewById(R.id.layoutRight).performClick();
        AnswerCommentActivity comment = follow(AnswerCommentActivity.class);
        // Sending with the field left empty is refused by toast, and nothing is saved.
        click(comment, R.id.tvSend);
        assertEquals("不能发表空内容", toast());
        assertTrue(AVStore.all("QuestionAnswerComment").isEmpty());
    }

    @Test
    public void thanksAndUnthanksAnAnswer() throws Exception {
        seed();
        Question q = question();
        QuestionAnswer a = answer(q, teacher, "A blueprint.");
        Data.login(asker);
        View row = ((RecyclerView) openQuestion(q).findViewById(R.id.rv)).getChildAt(1);
        // The left control toggles thanks: once raises the answer's like count and the teacher's
        // praised count to 1, again lowers both to 0, and the row label follows.
        row.findViewById(R.id.layoutLeft).performClick();
        idle();
        assertEquals(1, AVStore.<QuestionAnswer>get("QuestionAnswer", a.getObjectId()).getLikeCount());
        assertEquals(1, AVStore.<MLUser>get("_User", teacher.getObjectId()).getPraisedCount());
        assertTrue(Robo.texts(row).contains("感谢(1)"));
        row.findViewById(R.id.layoutLeft).performClick();
        idle();
        assertEquals(0, AVStore.<QuestionAnswer>get("QuestionAnswer", a.getObjectId()).getLikeCount());
        assertEquals(0, AVStore.<MLUser>get("_User", teacher.getObjectId()).getPraisedCount());
        assertTrue(Robo.texts(row).contains("感谢(0)"));
    }
}
