package com.bravofen.circle;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.model.Circle;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CircleListActivity;
import com.bravofen.ui.CreateCircleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        MLApplication.followList.add(friend);
        Activity a = start(CircleListActivity.class);
        String shown = Data.texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("my post") && shown.contains("friend post") && shown.contains("Friend"));
        assertFalse(shown.contains("stranger post"));
    }

    @Test
    public void postsACircleWithTwoImages() throws Exception {
        MLUser me = Data.me();
        Activity list = start(CircleListActivity.class);
        list.findViewById(R.id.llRightContainer).performClick();
        CreateCircleActivity create = follow(CreateCircleActivity.class);
        type(create, R.id.etContent, "hello circle");
        GridView grid = (GridView) create.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Data.clickInDialog("从相册选择");
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                Data.image(create.getCacheDir(), "a.png", 40, 30), Data.image(create.getCacheDir(), "b.png", 20, 50)));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        assertEquals(3, grid.getAdapter().getCount());
        create.findViewById(R.id.llRightContainer).performClick();
        idle();
        assertEquals("发表成功", toast());
        assertTrue(create.isFinishing());
        List<AVObject> all = AVStore.all("Circle");
        assertEquals(1, all.size());
        Circle c = (Circle) all.get(0);
        assertEquals("hello circle", c.getContent());
        assertEquals(me.getObjectId(), c.getUser().getObjectId());
        assertEquals(2, c.getImages().size());
        String shown = Data.texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("hello circle"));
    }

    @Test
    public void emptyCircleIsRefused() {
        Data.me();
        CreateCircleActivity create = start(CreateCircleActivity.class);
        type(create, R.id.etContent, "   ");
        create.findViewById(R.id.llRightContainer).performClick();
        idle();
        assertEquals("请输入内容", toast());
        assertTrue(AVStore.all("Circle").isEmpty());
    }
}
