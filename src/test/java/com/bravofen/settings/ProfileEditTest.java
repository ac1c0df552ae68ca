/*
 * Robolectric tests of the profile editor reached from MainActivity. setUp stores a company with
 * three departments and a logged-in user who has a job, a real name and one department. Each test
 * edits fields in ProfileEdit, using an EditDepartment controller for department changes, then
 * clicks llRightContainer. It then checks either the success toast, the finished activity and the
 * fields read back from AVStore, or a refusal toast with the stored nickname untouched. The avatar
 * tests answer the picker or camera request and then the crop request through
 * ShadowActivity.receiveResult, writing small JPEG files wherever the editor reads them.
 */
package com.bravofen.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.ui.EditDepartment;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.ProfileEdit;
import com.bravofen.util.selectPicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.clickInDialog;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.followController;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.text;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    /**
     * The logged-in user; its stored nickname 小王 is what assertRefused expects to survive a
     * refused save.
     */
    private MLUser me;
    private Department sales, shop, east;

    @Before
    public void setUp() {
        Company c = Seed.company("星光零售");
        sales = Seed.department(c, "销售部", null, 1);
        shop = Seed.department(c, "门店部", null, 2);
        // east is made with sales as the parent argument; profileIsEdited picks it as 销售部/华东 and
        // expects its id after sales.
        east = Seed.department(c, "华东", sales, 3);
        me = Seed.user("13800000003", "小王", c);
        me.setJob("店员");
        me.setRealName("王明");
        // One starting department, so the department editor shows one row, and an added department
        // is expected after it in the saved list.
        me.setDepartment(new ArrayList<>(Arrays.asList(sales)));
        // Saved again after the setters so the stored row carries the job, real name and
        // department that the editor displays.
        AVStore.save(me);
        Seed.login(me);
    }

    @Test
    public void profileIsEdited() throws Exception {
        ProfileEdit pe = open();
        assertEquals("王明", text(pe, R.id.tvRealName));
        assertEquals("店员", text(pe, R.id.tvJob));
        // avatar: album pick, then the device's crop screen returns the cropped picture
        click(pe, R.id.imgAvatar);
        // Choosing the album starts a picker for a result; its reply carries the chosen file paths
        // as the select_result string list.
        clickInDialog("从相册选择");
        ShadowActivity spe = shadowOf(pe);
        Intent pick = spe.getNextStartedActivityForResult().intent;
        // The path has to point at a real image, so jpeg() writes one into the app cache directory
        // and returns its absolute path.
        spe.receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<>(Arrays.asList(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg"))))));
        Intent crop = spe.getNextStartedActivityForResult().intent;
        // The crop step writes to selectPicUtils.cropImageUri, and no crop app runs under
        // Robolectric, so the test puts a JPEG at that path before answering.
        jpeg(new File(selectPicUtils.cropImageUri.getPath()));
        spe.receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
        type(pe, R.id.tvNickname, "王哥");
        type(pe, R.id.tvRealName, "王大明");
        type(pe, R.id.tvJob, "店长");
        ActivityController<EditDepartment> c = departments(pe);
        click(c.get(), R.id.relAddDepartment);
        clickInDialog("销售部/华东");
        // Closing the editor before the save click checks that the added department has already
        // reached ProfileEdit.
        c.pause().stop().destroy();
        click(pe, R.id.llRightContainer);
        assertEquals("修改成功", toast());
        assertTrue(pe.isFinishing());
        MLUser u = AVStore.get("_User", me.getObjectId());
        assertEquals("王哥", u.getNickname());
        assertEquals("王大明", u.getString("realName"));
        assertEquals("店长", u.getJob());
        List<String> ids = new ArrayList<>();
        // Stored departments are AVObjects; their ids are collected in stored order and compared
        // with [sales, east].
        for (Object d : u.getList("belongToDepartment")) ids.add(((AVObject) d).getObjectId());
        assertEquals(Arrays.asList(sales.getObjectId(), east.getObjectId()), ids);
        assertNotNull(u.getAvatar());
        assertNotNull(u.getString("subAvatar"));
    }

    @Test
    public void avatarIsTakenWithTheCamera() throws Exception {
        ProfileEdit pe = open();
        click(pe, R.id.imgAvatar);
        clickInDialog("拍照");
        ShadowActivity spe = shadowOf(pe);
        Intent camera = spe.getNextStartedActivityForResult().intent;
        // The camera request must be ACTION_IMAGE_CAPTURE; the picture goes to the Uri in
        // EXTRA_OUTPUT, which the test fills through the content resolver as a camera app would,
        // and the reply below carries null data.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = pe.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        spe.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = spe.getNextStartedActivityForResult().intent;
        // The crop request is given the camera file, selectPicUtils.imageUriFromCamera, as its
        // data.
        assertEquals(selectPicUtils.imageUriFromCamera, crop.getData());
        jpeg(new File(selectPicUtils.cropImageUri.getPath()));
        spe.receiveResult(crop, Activity.RESULT_OK, new Intent());
        idle();
        click(pe, R.id.llRightContainer);
        assertEquals("修改成功", toast());
        assertNotNull(AVStore.<MLUser>get("_User", me.getObjectId()).getAvatar());
    }

    @Test
    public void emptyOrLongNicknameAndEmptyJobAreRefused() {
        ProfileEdit pe = open();
        // A whitespace-only nickname counts as empty.
        assertRefused(pe, "  ", "店员", "昵称不能为空");
        // Eight characters are refused by the limit named in the message, while the two-character
        // 王哥 passes in the other tests.
        assertRefused(pe, "王哥王哥王哥王哥", "店员", "昵称不能超过7个字节");
        // The nickname is valid here, so only the empty job can cause the refusal.
        assertRefused(pe, "小王", "", "职位不能为空");
    }

    @Test
    public void emptyDepartmentsAreRefused() {
        ProfileEdit pe = open();
        ActivityController<EditDepartment> c = departments(pe);
        RecyclerView rv = (RecyclerView) c.get().findViewById(R.id.rvEditDepartment);
        // A RecyclerView has no child rows until it is measured and laid out; 1080×1920 gives room
        // for the first row, whose delete view removes the only department, sales.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        idle();
        c.pause().stop().destroy();
        assertRefused(pe, "王哥", "店员", "部门不能为空");
    }

    @Test
    public void turningTheDepartmentEditorKeepsTheDepartments() {
        ProfileEdit pe = open();
        ActivityController<EditDepartment> c = departments(pe);
        // recreate() rebuilds the editor as a configuration change would; the single department
        // must still be listed afterwards.
        c.recreate();
        idle();
        assertEquals(1, ((RecyclerView) c.get().findViewById(R.id.rvEditDepartment)).getAdapter().getItemCount());
        click(c.get(), R.id.relAddDepartment);
        clickInDialog("销售部/华东");
        c.pause().stop().destroy();
        click(pe, R.id.llRightContainer);
        assertEquals("修改成功", toast());
        assertEquals(2, AVStore.<MLUser>get("_User", me.getObjectId()).getList("belongToDepartment").size());
    }

    /** Opens EditDepartment as the row does; the controller closes it as Back would. */
    private static ActivityController<EditDepartment> departments(ProfileEdit pe) {
        click(pe, R.id.linCompanyDepartment);
        return followController(EditDepartment.class);
    }

    private ProfileEdit open() {
        // Starts MainActivity as the logged-in user and follows the edit-profile link into
        // ProfileEdit.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.tvEditProfile);
        return follow(ProfileEdit.class);
    }

    /**
     * Each refusal must leave the editor open and the stored nickname at the 小王 set by setUp.
     */
    private void assertRefused(ProfileEdit pe, String nick, String job, String message) {
        type(pe, R.id.tvNickname, nick);
        type(pe, R.id.tvJob, job);
        click(pe, R.id.llRightContainer);
        assertEquals(message, toast());
        assertFalse(pe.isFinishing());
        assertEquals("小王", AVStore.<MLUser>get("_User", me.getObjectId()).getNickname());
    }

    /**
     * Writes a 60×60 ARGB bitmap as JPEG at quality 90 and returns the file's absolute path for
     * use as a picker result.
     */
    private static String jpeg(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }
}
