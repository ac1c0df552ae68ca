package com.bravofen.rest;

import android.content.Intent;
import com.avos.avoscloud.*;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.*;
import com.bravofen.ui.Test;
import com.hyphenate.chat.EMServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestScratch {
    static boolean click(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) { root.performClick(); return true; }
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) if (click(((android.view.ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }
    @org.junit.Test
    public void load() throws Exception {
        for (String c : "fragment.NewSelfFragment fragment.CircleFragment fragment.CollectionFragment fragment.MyProfileFragment fragment.PersonLessonFragment fragment.TaskSinginListFragment ui.PdfActivity custom.DateTextView custom.EffectView custom.GalleryView adapter.GalleryAdapter custom.AvatarView custom.SimpleViewPagerIndicator custom.OnRotateListener util.ToastEx ease.utils.PicassoSquare util.CrashUtil adapter.ListItemClickHelp adapter.ExamRVAdapter ease.utils.MolianContactInterface exception.JsonConvertException model.MLGallery model.MLGift model.MLGiftRecord model.MLWithdraw model.MLReportRecord model.MLArticleComment model.MLException model.AuthData".split(" ")) {
            try { Class<?> k = Class.forName("com.bravofen." + c, true, getClass().getClassLoader()); System.out.println("LOAD ok " + k.getName()); } catch (Throwable e) { System.out.println("LOAD FAIL " + c + " " + e); }
        }
        for (String c : "NewSelfFragment CircleFragment CollectionFragment MyProfileFragment PersonLessonFragment TaskSinginListFragment".split(" ")) {
            try { Object f = Class.forName("com.bravofen.fragment." + c).getDeclaredConstructor().newInstance(); System.out.println("NEW ok " + f); } catch (Throwable e) { System.out.println("NEW FAIL " + c + " " + e); }
        }
    }
    @org.junit.Test
    public void all() throws Exception {
        MLUser boss = new MLUser(); boss.setUsername("13800000009"); boss.setNickname("Boss"); boss.setIsInited(true); AVStore.save(boss);
        EMServer.register(boss.getObjectId(), "x", "Boss");
        MLUser u = new MLUser(); u.setUsername("13800000001"); u.setNickname("Tom"); u.setIsInited(true); AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), "pw");
        EMServer.register(u.getObjectId(), "x", "Tom");
        if (Boolean.getBoolean("withCompany")) {
            String g = EMServer.createGroup(boss.getObjectId(), "Acme", "", 2000, false);
            Company c = new Company(); c.setCompanyName("Acme"); c.setGroupId(g); c.setFounder(boss); c.setStaffCount(2); c.setServerTime(new java.util.Date(System.currentTimeMillis() + 864000000L)); AVStore.save(c);
            boss.put(MLUser.BELONG_TO_COMPANY, c); boss.put(MLUser.IS_ADMIN, 1); AVStore.save(boss);
            u.put(MLUser.BELONG_TO_COMPANY, c); u.put(MLUser.IS_ADMIN, 0); AVStore.save(u);
            EMServer.addMembers(g, java.util.Arrays.asList(boss.getObjectId(), u.getObjectId()));
        }
        com.bravofen.base.SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        com.bravofen.util.ShareReferanceUtils share = new com.bravofen.util.ShareReferanceUtils(RuntimeEnvironment.getApplication(), "USER");
        share.setStringValue("user", "13800000001"); share.setStringValue("pass", "pw");
        Robo.start(com.bravofen.ui.Splash.class);
        Robo.follow(com.bravofen.ui.MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        String[] names = System.getProperty("btns", "btnOnLine,btnCreateCompany,btnGroup,btnApply,btnCompanyContact,btnAddGroup,btnSetting,btnStatus,btnRank,btnInviteStaff,btnAddMisson,btnAddPoint,btnUserPlan,btnGoTrain,btnSaveException,btnDownload,btnExitCompany,btnLogout").split(",");
        for (String n : names) {
            Test t = Robo.start(Test.class);
            int id = t.getResources().getIdentifier(n, "id", t.getPackageName());
            System.out.println("### " + n);
            try {
                android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                Robo.click(t, id);
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (d != null && d != before && d.isShowing()) { System.out.println("  dialog; click 确定"); click(d.getWindow().getDecorView(), "确定"); Robo.idle(); }
                MLUser me = AVStore.get("_User", u.getObjectId());
                System.out.println("  user company=" + me.getCompany() + " points=" + me.getInt("companyPoint") + " exp=" + me.getExperience() + " errs=" + AVStore.all("AndroidErrorInfo").size() + " status=" + AVStore.all("_Status").size()+ " finishing=" + t.isFinishing() + " appco=" + com.bravofen.base.MLApplication.company);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println("  toast=" + Robo.toast() + " next=" + (next == null ? null : next.getComponent().getClassName()));
                if (next != null) {
                    Class<? extends android.app.Activity> c = (Class) Class.forName(next.getComponent().getClassName());
                    android.app.Activity a = Robo.start(c, next);
                    System.out.println("  started " + a + " finishing=" + a.isFinishing() + " toast=" + Robo.toast());
                }
            } catch (Throwable e) {
                System.out.println("  FAIL " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
