/*
 * Tests the discovery feed and an article opened from it. Three Media entries are seeded: an
 * article and a lesson with status 1, and a lesson with status 0. The feed must list only the two
 * with status 1, with the lesson first. Tapping the lesson row starts LessonActivity. Tapping the
 * article row opens TopicArticle, raises the read count, and then toggles a like on and off.
 */
package com.bravofen.lessons;

import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.FoundLessonActivity;
import com.bravofen.ui.LessonActivity;
import com.bravofen.ui.TopicArticle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoundContentTest {
    @After
    public void close() {
        Seed.closeAll();
    }

    @Test
    public void recommendedArticleIsReadLikedAndUnliked() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 0);
        // about:blank gives the article page an address that needs no network.
        AVObject article = Seed.save("Article", "title", "How to sell", "addr", "about:blank", "likeCount", 3, "readCount", 0);
        Seed.save("Media", "type", 0, "status", 1, "article", article, "user", teacher, "publishTime", new Date(1000));
        // This lesson's publishTime of 2000 is later than the article's 1000, and the feed shows
        // it in the first row.
        Seed.save("Media", "type", 1, "status", 1, "lesson", Seed.lesson(teacher, "Java"), "user", teacher, "publishTime", new Date(2000));
        // The status 0 entry has the latest publishTime, 3000, yet must not appear, so the count
        // is 2 and not 3.
        Seed.save("Media", "type", 1, "status", 0, "lesson", Seed.lesson(teacher, "Draft"), "user", teacher, "publishTime", new Date(3000));
        Seed.login(me);
        FoundLessonActivity found = Seed.start(FoundLessonActivity.class);
        ListView list = (ListView) found.findViewById(R.id.content_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Java", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        // Passes the row view, its position and its id, as a real tap on the list would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(LessonActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        TopicArticle a = Seed.follow(TopicArticle.class);
        assertEquals("How to sell", ((TextView) a.findViewById(R.id.tvTopicTitle)).getText().toString());
        // Opening the article must raise its stored readCount from 0 to 1.
        assertEquals(1, AVStore.get("Article", article.getObjectId()).getInt("readCount"));
        click(a, R.id.tvLikeIcon);
        // idle runs queued work so the like result reaches the view before it is read.
        idle();
        // The first tap shows 3 + 1 = 4 and stores one ArticleLike; the second tap shows 3 again
        // and removes it.
        assertEquals("4", ((TextView) a.findViewById(R.id.tvLikeCount)).getText().toString());
        assertEquals(1, AVStore.all("ArticleLike").size());
        click(a, R.id.tvLikeIcon);
        idle();
        assertEquals("3", ((TextView) a.findViewById(R.id.tvLikeCount)).getText().toString());
        assertEquals(0, AVStore.all("ArticleLike").size());
        // After one like and one unlike, the stored likeCount is back at its seeded 3.
        assertEquals(3, AVStore.get("Article", article.getObjectId()).getInt("likeCount"));
    }
}
