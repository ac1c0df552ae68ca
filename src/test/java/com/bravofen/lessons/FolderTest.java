package com.bravofen.lessons;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.fragment.CompanyLessonFragment;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.ui.FolderChooseActivity;
import com.bravofen.ui.PushActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    private MLUser boss;
    private AVObject java, folder;
    private String group;

    @After
    public void close() {
        Seed.closeAll();
        CompanyLessonFragment.companyFolderList.clear();
    }

    /** The founder's company with a folder "Basics" holding lesson Java; the folder chooser opened. */
    private FolderChooseActivity chooser() {
        boss = Seed.user("13800000001", "Boss", 0);
        Company c = Seed.company(boss, "Acme");
        java = Seed.save("Lesson", "title", "Java", "belongToUser", boss, "belongToCompany", c, "status", 1);
        folder = Seed.save("CompanyFolder", "name", "Basics", "belongToCompany", c, "lessons", Arrays.asList(java));
        group = EMServer.createGroup(boss.getObjectId(), "Sales", "", 100, false);
        Seed.login(boss);
        FolderChooseActivity a = Seed.start(FolderChooseActivity.class);
        assertEquals(1, rows(a).getAdapter().getCount());
        return a;
    }

    private static ListView rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.listviewFloder);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void folderIsCreatedAndFilledFromAnother() {
        FolderChooseActivity a = chooser();
        click(a, R.id.linAllCourse);
        ((android.widget.EditText) Seed.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "")).setText("Advanced");
        Seed.clickInDialog("存储");
        assertEquals("创建成功", toast());
        assertEquals(2, AVStore.all("CompanyFolder").size());
        a.finish();

        CourseFolderActivity lessons = Seed.start(CourseFolderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CourseFolderActivity.class).putExtra("type", 0).putExtra("position", 0).putExtra("title", "Basics")
                .putExtra("CompanyFolder", folder.getObjectId()));
        click(lessons, R.id.llRightContainer);
        ListView list = (ListView) lessons.findViewById(R.id.listCourse);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.getChildAt(0).findViewById(R.id.linFolder).performClick();
        click(lessons, R.id.tvAddToGroup);
        FolderChooseActivity choose = Seed.follow(FolderChooseActivity.class);
        rows(choose).performItemClick(null, 1, 1);
        shadowOf(lessons).receiveResult(new Intent(lessons, FolderChooseActivity.class), Activity.RESULT_OK,
                shadowOf(choose).getResultIntent());
        idle();
        assertEquals("添加成功", toast());
        AVObject advanced = AVStore.all("CompanyFolder").get(1);
        assertEquals(java.getObjectId(), ((AVObject) advanced.getList("lessons").get(0)).getObjectId());
    }

    @Test
    public void folderIsPushedToAGroup() throws Exception {
        FolderChooseActivity a = chooser();
        EMServer.register(boss.getObjectId(), "pw", "Boss");
        EMClient.getInstance().login(boss.getObjectId(), "pw", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        idle();
        EMClient.getInstance().groupManager().loadAllGroups();
        rows(a).getChildAt(0).findViewById(R.id.btnPublish).performClick();
        PushActivity push = Seed.follow(PushActivity.class);
        ListView groups = (ListView) push.findViewById(R.id.listPushGroup);
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 1600);
        groups.getChildAt(0).findViewById(R.id.linSelect).performClick();
        click(push, R.id.llRightContainer);
        assertEquals("推送成功", toast());
        List<?> available = AVStore.get("CompanyFolder", folder.getObjectId()).getList("availableQun");
        assertEquals(Arrays.asList(group), available);
    }
}
