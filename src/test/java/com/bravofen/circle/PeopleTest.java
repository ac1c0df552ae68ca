/*
 * Robolectric tests for the people screens: a user's profile counts and posts, changing one's own
 * background, following and unfollowing, the following and fans lists, the two leaderboards, and
 * level and experience. Each test seeds users through Data and logs in "Me" last, so Me is the
 * current user when activities start. Tests drive screens with the Robo helpers, then check view
 * text, toasts, and objects read back from AVStore. Follows made outside the UI pass null
 * callbacks.
 */
package com.bravofen.circle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Circle;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.ui.ExperienceActivity;
import com.bravofen.ui.FollowerActivity;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Rank;
import com.bravofen.ui.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.text;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * The profile screen reads whose profile to show from the "userId" extra.
     */
    private static UserProfile profile(MLUser u) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("userId", u.getObjectId());
        return start(UserProfile.class, i);
    }

    /**
     * Counts the users u follows as the backend stores them, so follow clicks are checked against
     * data, not just labels.
     */
    private static int followees(MLUser u) throws Exception {
        return MLUser.followeeQuery(u.getObjectId(), MLUser.class).find().size();
    }

    @Test
    public void profileShowsCountsLessonsAndCircles() throws Exception {
        MLUser star = Data.user("13800000005", "Star");
        // Experience 250 is expected to show as level 2 below, as in showsLevelAndExperience.
        Data.save(star, "experience", 250, "isLecturer", 1);
        MLUser fan = Data.user("13800000006", "Fan");
        MLUser me = Data.me();
        // Me and Fan follow Star, giving followers "2"; Star follows Me back, giving following "1"
        // and the mutual label "互相关注".
        me.followInBackground(star.getObjectId(), null);
        fan.followInBackground(star.getObjectId(), null);
        star.followInBackground(me.getObjectId(), null);
        // A lesson with status 1 owned by Star is what the open-course count of "1" expects.
        Data.save(new Lesson(), "title", "Java", "belongToUser", star, "status", 1);
        Data.save(new Circle(), "user", star, "content", "star post");
        UserProfile p = profile(star);
        assertEquals("Star", text(p, R.id.tvName));
        assertEquals("2", text(p, R.id.tvFollower));
        assertEquals("1", text(p, R.id.tvFollow));
        assertEquals("1", text(p, R.id.tvOpenCourse));
        assertEquals("2", text(p, R.id.tvLevel));
        assertEquals("互相关注", text(p, R.id.ivIsFollow));
        assertTrue(Robo.texts(p.findViewById(R.id.rv)).contains("star post"));
    }

    @Test
    public void changesOwnBackground() throws Exception {
        MLUser me = Data.me();
        UserProfile p = profile(me);
        ShadowActivity shadow = shadowOf(p);
        // Tapping the background offers a dialog; choosing "从相册选择" starts a picker for a result.
        click(p, R.id.imgBgPicProfile);
        Robo.clickInDialog("从相册选择");
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(Data.image(p.getCacheDir(), "bg.png", 60, 60)));
        // The picker's answer is a "select_result" string list holding one 60 by 60 PNG.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The profile then starts a crop; the test writes an image at the crop's EXTRA_OUTPUT path
        // so a file is there when the crop result arrives.
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Data.image(out.getParentFile(), out.getName(), 60, 60);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Idle lets the upload finish before the toast and the stored background url are checked.
        idle();
        assertEquals("上传成功", toast());
        assertNotNull(AVStore.<MLUser>get("_User", me.getObjectId()).getBackgroundUrl());
    }

    @Test
    public void followsAndUnfollowsFromTheProfile() throws Exception {
        // Star needs a chat account because the follow notice is read by logging Star in to the
        // chat.
        MLUser star = Data.user("13800000005", "Star", true);
        MLUser me = Data.me();
        UserProfile p = profile(star);
        assertEquals("关注", text(p, R.id.ivIsFollow));
        // The same control toggles: the first click follows, the second unfollows, each checked by
        // toast, label and stored followee count.
        click(p, R.id.llFollow);
        assertEquals("关注成功", toast());
        assertEquals("已关注", text(p, R.id.ivIsFollow));
        assertEquals(1, followees(me));
        click(p, R.id.llFollow);
        assertEquals("已取消关注", toast());
        assertEquals("关注", text(p, R.id.ivIsFollow));
        assertEquals(0, followees(me));
        // The follow's notice is expected to remain Star's last one, so unfollowing sends no
        // notice that replaces it.
        assertEquals("Me关注了你", Data.notice(star));
    }

    @Test
    public void listsFollowingAndFollowersAndFollowsAFanBack() throws Exception {
        MLUser star = Data.user("13800000005", "Star");
        MLUser fan = Data.user("13800000006", "Fan");
        MLUser me = Data.me();
        // Me follows Star and Fan follows Me, so Star must appear only in the following list and
        // Fan only in the fans list.
        me.followInBackground(star.getObjectId(), null);
        fan.followInBackground(me.getObjectId(), null);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.tabSelf);
        click(main, R.id.linFollow);
        FollowerActivity following = follow(FollowerActivity.class);
        String shown = Robo.texts(following);
        assertTrue(shown, shown.contains("我的关注") && shown.contains("Star") && !shown.contains("Fan"));
        // The main activity is still usable after the following list opened, so the fans list is
        // reached from it directly.
        click(main, R.id.linFans);
        FollowerActivity fans = follow(FollowerActivity.class);
        RecyclerView rv = (RecyclerView) fans.findViewById(R.id.recycleView);
        shown = Robo.texts(rv);
        assertTrue(shown, shown.contains("Fan") && !shown.contains("Star"));
        // The first fan row's follow button follows Fan back, raising Me's followees from 1 (Star)
        // to 2.
        rv.getChildAt(0).findViewById(R.id.tvImgFollow).performClick();
        idle();
        assertEquals("关注成功", toast());
        assertEquals(2, followees(me));
    }

    @Test
    public void leaderboardsRankByExperienceAndThanks() {
        MLUser a = Data.user("13800000005", "Alice");
        MLUser b = Data.user("13800000006", "Bob");
        MLUser me = Data.me();
        // Experience order is Bob 900, Me 300, Alice 50; thanks order is Alice 9, Me 5, Bob 1.
        Data.save(a, "experience", 50, "praisedCount", 9, "notifyPhoneNum", "1");
        Data.save(b, "experience", 900, "praisedCount", 1, "notifyPhoneNum", "1");
        Data.save(me, "experience", 300, "praisedCount", 5, "notifyPhoneNum", "1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.tabSelf);
        click(main, R.id.relRank);
        Rank rank = follow(Rank.class);
        ViewPager pager = (ViewPager) rank.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        String shown = Robo.texts(pager);
        // The whole joined text must match: the experience page lists Bob then Me and leaves out
        // Alice at 50, and the thanks page lists Alice then Me and leaves out Bob at 1.
        assertTrue(shown, shown.matches("\\|900经验值\\|Bob\\|\\|300经验值\\|Me\\|\\|收到9个感谢\\|Alice\\|\\|收到5个感谢\\|Me\\|"));
        // The thanks tab moves the pager to page index 1.
        click(rank, R.id.tvThank);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void showsLevelAndExperience() {
        MLUser star = Data.user("13800000005", "Star");
        Data.save(star, "experience", 1200);
        MLUser me = Data.me();
        Data.save(me, "experience", 250);
        // Logging in again after the save makes the current user carry experience 250, which
        // ExperienceActivity shows when started with no extras.
        Data.login(me);
        ExperienceActivity own = start(ExperienceActivity.class);
        assertEquals("2", text(own, R.id.tvLevel));
        assertEquals("- 经验250 -", text(own, R.id.tvExperience));
        // The tip says 250 more reach lv3, so lv3 starts at 500, and the expected progress 50
        // equals 250 of that 500 as a percentage.
        assertEquals("（距离升到lv3还需要250经验值）", text(own, R.id.tvLevelTips));
        assertEquals(50, ((ProgressBar) own.findViewById(R.id.progressBar)).getProgress());
        // Opened from Star's profile, the screen shows Star's numbers: 1200 gives level 4 and an
        // empty tip.
        click(profile(star), R.id.linExperience);
        ExperienceActivity other = follow(ExperienceActivity.class);
        assertEquals("4", text(other, R.id.tvLevel));
        assertEquals("- 经验1200 -", text(other, R.id.tvExperience));
        assertEquals("", text(other, R.id.tvLevelTips));
    }
}
