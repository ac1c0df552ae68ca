/*
 * Robolectric tests of the settings screen and the screens it opens: notification settings,
 * feedback, the update check, cache clearing and About. setUp logs in a user with no company and
 * starts Setting. Each test clicks a row, follows the opened activity and checks a toast, AVStore
 * rows, MLContext values, a dialog or a WebView. The update check is steered by a system property
 * set in one test, which tearDown clears because system properties outlive a single test.
 */
package com.bravofen.settings;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.base.MLContext;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.About;
import com.bravofen.ui.FeedBack;
import com.bravofen.ui.MessageSetting;
import com.bravofen.ui.Setting;
import com.bravofen.ui.WebViews;
import com.bravofen.util.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.clickInDialog;
import static com.bravofen.Robo.find;
import static com.bravofen.Robo.follow;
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
public class SettingTest {
    private MLUser me;
    private Setting setting;

    @Before
    public void setUp() {
        me = Seed.user("13800000002", "小李", null);
        Seed.login(me);
        setting = start(Setting.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("pgyer.update");
    }

    @Test
    public void notificationSettingsAndQuietHoursAreKept() {
        click(setting, R.id.relMessageSetting);
        MessageSetting ms = follow(MessageSetting.class);
        ((ToggleButton) ms.findViewById(R.id.checkBtnVoice)).setChecked(false);
        ((ToggleButton) ms.findViewById(R.id.checkBtnBorder)).setChecked(true);
        click(ms, R.id.linBored);
        // The quiet-hours dialog uses wheels with the ids year and month; items 22 and 7 come back
        // below as a 22:00 start and a 7:00 end.
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.year)).setCurrentItem(22);
        ((WheelView) d.findViewById(R.id.month)).setCurrentItem(7);
        clickInDialog("确定");
        // The screen is finished and reopened so the asserted values come from what was stored,
        // not from the same widgets.
        ms.finish();
        click(setting, R.id.relMessageSetting);
        MessageSetting again = follow(MessageSetting.class);
        assertFalse(((ToggleButton) again.findViewById(R.id.checkBtnVoice)).isChecked());
        // Shake is not touched in this test, so it is checked by default.
        assertTrue(((ToggleButton) again.findViewById(R.id.checkBtnShake)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.checkBtnBorder)).isChecked());
        assertEquals("22:00 ~", text(again, R.id.tvBordTimeStart));
        // A one-digit hour is shown with a leading space.
        assertEquals(" 7:00", text(again, R.id.tvBordTimeEnd));
        // MLContext returns the stored start hour as a number under MESSAGE_BORDER_START.
        assertEquals(22, MLContext.getBorederTimeMessage(MessageSetting.MESSAGE_BORDER_START));
    }

    @Test
    public void feedbackIsSent() {
        click(setting, R.id.relFeedback);
        FeedBack fb = follow(FeedBack.class);
        type(fb, R.id.edtFeedback, "视频加载慢");
        click(fb, R.id.llRightContainer);
        assertEquals("反馈成功", toast());
        assertTrue(fb.isFinishing());
        List<AVObject> rows = AVStore.all("Feedback");
        assertEquals(1, rows.size());
        assertEquals("视频加载慢", rows.get(0).getString("advise"));
        assertEquals(me.getObjectId(), rows.get(0).getAVObject("user").getObjectId());
        // A feedback row carries the text, a pointer to the user and the app version, the same
        // 2.2.5 that About shows.
        assertEquals("2.2.5", rows.get(0).getString("version"));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        click(setting, R.id.relFeedback);
        FeedBack fb = follow(FeedBack.class);
        type(fb, R.id.edtFeedback, "   ");
        click(fb, R.id.llRightContainer);
        assertEquals("不能提交空消息", toast());
        assertFalse(fb.isFinishing());
        // No Feedback row is stored for refused input.
        assertTrue(AVStore.all("Feedback").isEmpty());
    }

    @Test
    public void updateCheckFindsNoUpdate() {
        click(setting, R.id.relUpdated);
        // With no release set in the system property, the check reports the app as up to date.
        assertEquals("已经是最新版本", toast());
    }

    @Test
    public void newerBuildListedAsForcedGivesAForcedUpdate() {
        AVObject mode = new AVObject("UpgradeMode");
        // The upgrade modes are semicolon-separated version entries; this row lists the installed
        // 2.2.5 with the F suffix, which together with the newer release below gives the forced
        // dialog.
        mode.put("upgradeMode", "2.1.0F;2.2.5F");
        AVStore.save(mode);
        // The release info is JSON: version name 2.3.0, code 300 and a release note that the
        // dialog must show.
        System.setProperty("pgyer.update", "{\"releaseNote\":\"修复问题\",\"versionCode\":\"300\",\"versionName\":\"2.3.0\",\"downloadURL\":\"http://www.app.example/app.apk\"}");
        click(setting, R.id.relUpdated);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(find(d.getWindow().getDecorView(), "修复问题"));
        assertNotNull(find(d.getWindow().getDecorView(), "退出"));
        // A forced update: the dialog offers 退出 and cannot be dismissed by cancelling.
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test
    public void clearingTheCacheEmptiesTheImageCache() throws Exception {
        String uri = "http://www.app.example/a.png";
        // Puts a three-byte entry for uri straight into the image loader's disk cache, so the
        // clear action has something to remove.
        UserService.imageLoader.getDiskCache().save(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}), null);
        assertTrue(UserService.imageLoader.getDiskCache().get(uri).exists());
        click(setting, R.id.relCache);
        clickInDialog("确定");
        assertEquals("已清除", toast());
        assertFalse(UserService.imageLoader.getDiskCache().get(uri).exists());
    }

    @Test
    public void aboutOpensTheAgreement() {
        click(setting, R.id.relAbout);
        About about = follow(About.class);
        assertEquals("企业培训2.2.5", text(about, R.id.aboutApps));
        click(about, R.id.tvProtocol);
        WebViews web = follow(WebViews.class);
        // The WebView's last loaded URL is read through its Robolectric shadow.
        assertEquals("http://www.app-site.example/protocol",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
