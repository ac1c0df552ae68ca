/*
 * Robolectric tests for the circle feed. They cover which posts the feed lists, paging, the found
 * tab, posting with images and a lesson, comments, thanking and unthanking, and the full-screen
 * image viewer. Records and users are created through Data, and followees are added to
 * MLApplication.followList before a feed is opened. posts creates numbered posts with short sleeps
 * in between so their save times differ and the newest-first order is fixed. Screens started for a
 * result are answered manually through the calling screen's ShadowActivity, with the intent
 * captured from getNextStartedActivityForResult.
 */
package com.bravofen.circle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.base.MLApplication;
import com.bravofen.model.Circle;
import com.bravofen.model.CircleComment;
import com.bravofen.model.JoinLesson;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CircleCommentActivity;
import com.bravofen.ui.CircleListActivity;
import com.bravofen.ui.CreateCircleActivity;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.PhotoActivity;
import com.bravofen.ui.PreviewActivity;
import com.bravofen.ui.SelectLessonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CircleTest {

    @Test
    public void feedShowsOwnAndFolloweesCircles() {
        MLUser me = Data.me();
        MLUser friend = Data.user("13800000002", "Friend");
        MLUser stranger = Data.user("13800000003", "Stranger");
        Data.save(new Circle(), "user", me, "content", "my post");
        Data.save(new Circle(), "user", friend, "content", "friend post");
        Data.save(new Circle(), "user", stranger, "content", "stranger post");
        // Only the friend is followed, so the feed must show my post and the friend's post with
        // the friend's name, and must leave out the stranger's post.
        MLApplication.followList.add(friend);
        // Robo.texts gives a single string that is searched and also passed as the failure
        // message.
        String shown = Robo.texts(start(CircleListActivity.class));
        assertTrue(shown, shown.contains("my post") && shown.contains("friend post") && shown.contains("Friend"));
        assertFalse(shown.contains("stranger post"));
    }

    /** n posts "post 1".."post n" by me, oldest first, each with the extra fields given. */
    private static void posts(int n, Object... extra) throws InterruptedException {
        MLUser me = Data.me();
        for (int i = 1; i <= n; i++) {
            // Each post's key/value list starts with user and content, and the extra pairs are
            // appended. For example, posts(10, "likeCount", 2) gives ten posts that each start
            // with likeCount 2.
            List<Object> kv = new ArrayList<Object>(Arrays.asList("user", me, "content", "post " + i));
            kv.addAll(Arrays.asList(extra));
            Data.save(new Circle(), kv.toArray());
            // The 2 ms pause keeps save times distinct, so "post n" ends up at the top of a
            // newest-first list.
            Thread.sleep(2);
        }
    }

    @Test
    public void nextPageStillShowsEveryPostAfterOneIsThanked() throws Exception {
        // With eleven posts, the first row is thanked, then the list is scrolled far down so more
        // rows load. The adapter must still hold all eleven posts afterwards.
        posts(11);
        RecyclerView rv = (RecyclerView) start(CircleListActivity.class).findViewById(R.id.rv);
        rv.getChildAt(0).findViewById(R.id.layoutLeft).performClick();
        idle();
        rv.smoothScrollBy(0, 100000);
        idle();
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    @Test
    public void foundTabShowsTheFiveNewestCircles() throws Exception {
        // With six posts, the found tab's list must include the newest one, "post 6".
        posts(6);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.tabFound);
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rvCircle);
        assertEquals(7, rv.getAdapter().getItemCount());
        String shown = Robo.texts(rv);
        assertTrue(shown, shown.contains("post 6"));
    }

    @Test
    public void postsACircleWithImagesFromPickerAndCameraAndALesson() throws Exception {
        MLUser me = Data.me();
        Lesson lesson = Data.save(new Lesson(), "title", "Java", "belongToUser", me, "status", 1);
        Data.save(new JoinLesson(), "user", me, "lesson", lesson);
        Activity list = start(CircleListActivity.class);
        list.findViewById(R.id.llRightContainer).performClick();
        CreateCircleActivity create = follow(CreateCircleActivity.class);
        ShadowActivity shadow = shadowOf(create);
        type(create, R.id.etContent, "hello circle");
        GridView grid = (GridView) create.findViewById(R.id.gridView);
        // Tapping cell 0 before any image is chosen brings up the source dialog whose album option
        // is picked next.
        grid.performItemClick(null, 0, 0);
        Robo.clickInDialog("从相册选择");
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        File dir = create.getCacheDir();
        // Two generated images of different sizes in the cache dir are returned to the picker
        // request under "select_result".
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(Data.image(dir, "a.png", 40, 30), Data.image(dir, "b.png", 20, 50)));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        // With two images chosen, position 2 is the next free cell, which opens the dialog again,
        // this time for the camera.
        grid.performItemClick(null, 2, 2);
        // Registers Data.MediaScanner under the media authority so the camera's output URI can be
        // opened for writing.
        Robolectric.setupContentProvider(Data.MediaScanner.class, MediaStore.AUTHORITY);
        Robo.clickInDialog("拍照");
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // The test plays the camera: it copies an image into the URI the app passed as
        // EXTRA_OUTPUT, then returns RESULT_OK with no data.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = create.getContentResolver().openOutputStream(out)) {
            Files.copy(new File(Data.image(dir, "camera.png", 30, 30)).toPath(), o);
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        // Tapping image 0 now opens the preview. Its confirm result is handed back, after which
        // the grid shows three cells and the saved post ends up with two images.
        grid.performItemClick(null, 0, 0);
        Intent previewIntent = shadow.getNextStartedActivityForResult().intent;
        PreviewActivity preview = start(PreviewActivity.class, previewIntent);
        preview.findViewById(R.id.llRightContainer).performClick();
        shadow.receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals(3, grid.getAdapter().getCount());
        // Lesson picking follows the same pattern: start the requested SelectLessonActivity, pick
        // the first row, confirm, and return its result manually.
        click(create, R.id.layoutSelectLesson);
        Intent selectIntent = shadow.getNextStartedActivityForResult().intent;
        SelectLessonActivity select = start(SelectLessonActivity.class, selectIntent);
        ListView lessons = (ListView) select.findViewById(R.id.listCourse);
        lessons.performItemClick(null, 0, 0);
        select.findViewById(R.id.llRightContainer).performClick();
        shadow.receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        create.findViewById(R.id.llRightContainer).performClick();
        idle();
        assertEquals("发表成功", toast());
        assertTrue(create.isFinishing());
        // Only one Circle exists, so index 0 is the new post. Its first image URL must resolve to
        // a real file on disk.
        Circle c = (Circle) AVStore.all("Circle").get(0);
        assertEquals("hello circle", c.getContent());
        assertEquals(me.getObjectId(), c.getUser().getObjectId());
        assertEquals(lesson.getObjectId(), c.getBelongToLesson().getObjectId());
        assertEquals(2, c.getImages().size());
        assertTrue(new File(Uri.parse(c.getImages().get(0).getUrl()).getPath()).isFile());
        String shown = Robo.texts(list);
        // The list screen shows the lesson title wrapped in # signs together with the content.
        assertTrue(shown, shown.contains("#Java#") && shown.contains("hello circle"));
    }

    @Test
    public void emptyCircleIsRefused() {
        Data.me();
        CreateCircleActivity create = start(CreateCircleActivity.class);
        // Whitespace-only content counts as empty: the toast appears and nothing is saved.
        type(create, R.id.etContent, "   ");
        create.findViewById(R.id.llRightContainer).performClick();
        idle();
        assertEquals("请输入内容", toast());
        assertTrue(AVStore.all("Circle").isEmpty());
    }

    @Test
    public void commentsOnAFriendsCircleAndTheAuthorIsNotified() {
        MLUser friend = Data.user("13800000002", "Friend", true);
        Data.me();
        Circle circle = Data.save(new Circle(), "user", friend, "content", "friend post");
        MLApplication.followList.add(friend);
        Activity list = start(CircleListActivity.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv);
        // layoutRight on the first row opens the comment screen, while layoutLeft in other tests
        // toggles thanks.
        rv.getChildAt(0).findViewById(R.id.layoutRight).performClick();
        CircleCommentActivity comment = follow(CircleCommentActivity.class);
        type(comment, R.id.etContent, "nice one");
        click(comment, R.id.tvSend);
        assertTrue(Robo.texts(comment).contains("nice one"));
        CircleComment saved = (CircleComment) AVStore.all("CircleComment").get(0);
        assertEquals("nice one", saved.getContent());
        // The stored post's comment count rises to 1 and the feed row's text must contain "1|".
        // The friend receives a notice that begins with the commenter's nickname.
        assertEquals(1, AVStore.<Circle>get("Circle", circle.getObjectId()).getCommentCount());
        assertTrue(Robo.texts(rv).contains("1|"));
        assertEquals("Me回复了你的动态", Data.notice(friend));
    }

    @Test
    public void emptyCommentIsRefused() {
        MLUser me = Data.me();
        Data.save(new Circle(), "user", me, "content", "my post");
        RecyclerView rv = (RecyclerView) start(CircleListActivity.class).findViewById(R.id.rv);
        rv.getChildAt(0).findViewById(R.id.layoutRight).performClick();
        CircleCommentActivity comment = follow(CircleCommentActivity.class);
        // Sending without typing anything is refused with a toast, and no comment is stored.
        click(comment, R.id.tvSend);
        assertEquals("不能发表空内容", toast());
        assertTrue(AVStore.all("CircleComment").isEmpty());
    }

    @Test
    public void thanksAndUnthanksACircle() {
        MLUser friend = Data.user("13800000002", "Friend");
        MLUser me = Data.me();
        Circle circle = Data.save(new Circle(), "user", friend, "content", "friend post");
        MLApplication.followList.add(friend);
        RecyclerView rv = (RecyclerView) start(CircleListActivity.class).findViewById(R.id.rv);
        View row = rv.getChildAt(0);
        // One tap sets the post's likeCount, the author's praised count and my praise count to 1
        // each. A second tap on the same row brings all three back to 0.
        row.findViewById(R.id.layoutLeft).performClick();
        idle();
        assertEquals(1, AVStore.<Circle>get("Circle", circle.getObjectId()).getLikeCount());
        assertEquals(1, AVStore.<MLUser>get("_User", friend.getObjectId()).getPraisedCount());
        assertEquals(1, AVStore.<MLUser>get("_User", me.getObjectId()).getPraiseCount());
        assertTrue(Robo.texts(row).contains("|1|"));
        row.findViewById(R.id.layoutLeft).performClick();
        idle();
        assertEquals(0, AVStore.<Circle>get("Circle", circle.getObjectId()).getLikeCount());
        assertEquals(0, AVStore.<MLUser>get("_User", friend.getObjectId()).getPraisedCount());
        assertEquals(0, AVStore.<MLUser>get("_User", me.getObjectId()).getPraiseCount());
    }

    @Test
    public void thanksAPostShownByARowThatThankedAnotherOne() throws Exception {
        // Ten posts each start at likeCount 2. After one is thanked, the list scrolls until the
        // same row view is rebound to a later post, and thanking through that reused view must
        // raise the later post to 3.
        posts(10, "likeCount", 2);
        RecyclerView rv = (RecyclerView) start(CircleListActivity.class).findViewById(R.id.rv);
        View row = rv.getChildAt(0);
        row.findViewById(R.id.layoutLeft).performClick();
        idle();
        // Scrolls in 100-pixel steps, at most 100 times, until the view is attached and bound to a
        // position past 0.
        for (int i = 0; i < 100 && (row.getParent() == null || rv.getChildAdapterPosition(row) <= 0); i++) rv.scrollBy(0, 100);
        assertTrue(rv.getChildAdapterPosition(row) > 0);
        // Reads the content of the post now bound to the reused row, so that the store can be
        // queried by it.
        String content = ((TextView) ((ViewGroup) row.findViewById(R.id.tvContent)).getChildAt(0)).getText().toString();
        row.findViewById(R.id.layoutLeft).performClick();
        idle();
        assertEquals(3, new AVQuery<Circle>("Circle").whereEqualTo("content", content).find().get(0).getLikeCount());
    }

    @Test
    public void viewsImagesFullScreen() throws Exception {
        MLUser me = Data.me();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        AVFile a = AVFile.withFile("a.png", new File(Data.image(dir, "a.png", 40, 30)));
        AVFile b = AVFile.withFile("b.png", new File(Data.image(dir, "b.png", 30, 40)));
        // Post "one" has one image. "two" is saved 2 ms later with two images, so it is row 0.
        Data.save(new Circle(), "user", me, "content", "one", "images", Collections.singletonList(a));
        Thread.sleep(2);
        Data.save(new Circle(), "user", me, "content", "two", "images", Arrays.asList(a, b));
        RecyclerView rv = (RecyclerView) start(CircleListActivity.class).findViewById(R.id.rv);
        GridView grid = (GridView) rv.getChildAt(0).findViewById(R.id.gvImage);
        // Tapping the second image of row 0 must open the viewer with both images, starting at
        // index 1.
        grid.getChildAt(1).findViewById(R.id.ivImage).performClick();
        ActivityController<PhotoActivity> photo = Robo.followController(PhotoActivity.class);
        ViewPager pager = (ViewPager) photo.get().findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The first viewer is taken through pause, stop and destroy before the next tap.
        photo.pause().stop().destroy();
        // Row 1 holds post "one", whose single image opens a one-page viewer, and no further
        // activity may be pending afterwards.
        rv.getChildAt(1).findViewById(R.id.ivImage).performClick();
        photo = Robo.followController(PhotoActivity.class);
        assertEquals(1, ((ViewPager) photo.get().findViewById(R.id.viewPager)).getAdapter().getCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
