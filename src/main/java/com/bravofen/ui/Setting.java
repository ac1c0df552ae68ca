/*
 * Settings screen: xUtils builds the layout and fills the annotated row fields, and the activity
 * listens to the rows itself. A click opens another screen, asks for confirmation before clearing
 * the image cache or logging out, or starts an update check. The update check asks
 * PgyUpdateManager whether a newer build exists, then reads the first UpgradeMode record from the
 * cloud to decide how to offer it. If that record's semicolon-separated list holds the installed
 * version name plus "F", a dialog that cannot be cancelled is shown, whose other button quits the
 * app; otherwise an optional update dialog is shown.
 */
package com.bravofen.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.UpgradeMode;
import com.bravofen.service.LoginService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.List;

@ContentView(R.layout.activity_setting)
public class Setting extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.relMessageSetting)
    private LinearLayout relMessageSetting;
    @ViewInject(R.id.rekBlackList)
    private LinearLayout rekBlackList;
    @ViewInject(R.id.relCache)
    private LinearLayout relCache;
    @ViewInject(R.id.relAbout)
    private LinearLayout relAbout;
    @ViewInject(R.id.relUpdated)
    private LinearLayout relUpdated;
    @ViewInject(R.id.relSendGift)
    private LinearLayout relSendGift;
    @ViewInject(R.id.relGiveHighOpinion)
    private LinearLayout relGiveHighOpinion;
    @ViewInject(R.id.relFeedback)
    private LinearLayout relFeedback;
    @ViewInject(R.id.relLogout)
    private LinearLayout relLogout;
    @ViewInject(R.id.relChangePhone)
    private LinearLayout relChangePhone;
    /**
     * Created in initListener and used only by the logout confirmation.
     */
    private LoginService myLoginSevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before initListener, because the row fields stay null until it fills
        // them.
        ViewUtils.inject(this);
        initListener();
    }

    private void initListener() {
        relMessageSetting.setOnClickListener(this);
        relSendGift.setOnClickListener(this);
        relGiveHighOpinion.setOnClickListener(this);
        relFeedback.setOnClickListener(this);
        rekBlackList.setOnClickListener(this);
        relUpdated.setOnClickListener(this);
        relCache.setOnClickListener(this);
        relAbout.setOnClickListener(this);
        relLogout.setOnClickListener(this);
        relChangePhone.setOnClickListener(this);
        // Looks up the same id the injection already used for this field before configuring the
        // header.
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        // Only the back action is available here; the right-hand header content is hidden.
        header.setRightContentShow(View.GONE);
        header.setMiddleText("设置");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

            @Override
            public void onClick() {
                finish();
            }
        });
        myLoginSevice = new LoginService(this);
    }

    public void onClick(View v) {
        // Each case matches a row id registered in initListener; a click on any other view falls
        // through the switch and does nothing.
        switch (v.getId()) {
            // 新消息提醒
            case R.id.relMessageSetting:
                Intent intentSetting = new Intent(Setting.this, MessageSetting.class);
                startActivity(intentSetting);
                break;
            // 反馈意见
            case R.id.relFeedback:
                Intent feedBackIntent = new Intent(Setting.this, FeedBack.class);
                startActivity(feedBackIntent);
                break;
            case R.id.relChangePhone:
                Intent intentChangePhone = new Intent(Setting.this, IdentificationMobileConfirm.class);
                startActivity(intentChangePhone);
                break;
            // 应用更新
            case R.id.relUpdated:
                checkUpdateApp();
                break;
            // 清理缓存
            case R.id.relCache:
                // Nothing is cleared unless the positive button is pressed; the deletion itself is
                // left to MolianContactManager.
                MyAlertDialog dialogCache = new MyAlertDialog(
                        Setting.this).builder()
                        .setMsg("是否清理图片缓存？").setTitle("清理缓存")
                        .setNegativeButton("取消",
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                dialogCache.setPositiveButton("确定",
                        new View.OnClickListener() {

                            @SuppressLint("SimpleDateFormat")
                            @Override
                            public void onClick(View v) {
                                MolianContactManager.getInstance().deleteCache();
                                ToolKits.toast(Setting.this, "已清除");
                            }
                        });
                dialogCache.show();
                break;
            case R.id.relAbout:
                Intent aboutIntent = new Intent(Setting.this, About.class);
                startActivity(aboutIntent);
                break;
            case R.id.relLogout:
                // Logging out happens only after the user confirms; LoginService.logOut does the
                // work.
                MyAlertDialog dialog = new MyAlertDialog(
                        Setting.this).builder()
                        .setMsg("是否退出账号？").setTitle("退出账号")
                        .setNegativeButton("取消",
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                dialog.setPositiveButton("确定",
                        new View.OnClickListener() {

                            @SuppressLint("SimpleDateFormat")
                            @Override
                            public void onClick(View v) {
                                myLoginSevice.logOut();
                            }
                        });
                dialog.show();
                break;
        }
    }

    private void checkUpdateApp() {
        // The listener gets either onUpdateAvailable with a result string, which
        // getAppBeanFromString turns into an AppBean carrying the release note, version and
        // download URL, or onNoUpdateAvailable.
        PgyUpdateManager.register(this,
                new UpdateManagerListener() {

                    @Override
                    public void onUpdateAvailable(final String result) {
                        final AppBean appBean = getAppBeanFromString(result);
                        final String updateDesc = appBean.getReleaseNote();
                        // Only the first UpgradeMode record returned is read; a failed query or an
                        // empty result shows no dialog at all.
                        AVQuery<UpgradeMode> query = new AVQuery<>("UpgradeMode");
                        query.findInBackground(new FindCallback<UpgradeMode>() {
                            @Override
                            public void done(List<UpgradeMode> upgradeModes, AVException e) {
                                if (e == null && upgradeModes.size() > 0) {
                                    String upgrade_mode = upgradeModes.get(0).getUpgradeMode();
                                    if (!StringUtils.isEmpty(upgrade_mode)) {
                                        // A value such as "2.1.0F;2.0.3" splits into two entries,
                                        // "2.1.0F" and "2.0.3".
                                        String[] upgrade_mode_array = upgrade_mode.split(";");
                                        PackageInfo info = null;
                                        String versionName = null;
                                        int size = upgrade_mode_array.length;
                                        // A value of only ";" splits into an empty array, so this
                                        // check lets that case end without any dialog.
                                        if (size > 0) {
                                            PackageManager manager = getPackageManager();
                                            try {
                                                info = manager.getPackageInfo(getPackageName(), 0);
                                                versionName = info.versionName.toString();
                                            } catch (PackageManager.NameNotFoundException e1) {
                                                e1.printStackTrace();
                                            }
                                            // an entry "<versionName>F" in the list marks a forced update
                                            versionName = versionName + "F";
                                            // The installed versionCode is compared as a string
                                            // with the reported one, for example 12 against "12".
                                            // If it and the version name both match, a toast is
                                            // shown and no dialog appears.
                                            if (String.valueOf(info.versionCode).equals(appBean.getVersionCode()) && info.versionName.equals(appBean.getVersionName())) {
                                                ToolKits.toast(Setting.this, "已经是最新版本了");
                                                return;
                                            }

                                            // i counts entries that do not match. A match breaks
                                            // the loop with i below size; no match leaves i equal
                                            // to size. With the list "2.1.0F;2.0.3", installed
                                            // version 2.1.0 becomes "2.1.0F", matches the first
                                            // entry and gets the forced dialog. Installed 2.0.3
                                            // becomes "2.0.3F", matches neither entry, so i
                                            // reaches 2 and the optional dialog is shown.
                                            int i = 0;
                                            for (String mode : upgrade_mode_array) {
                                                if (!mode.equals(versionName)) {
                                                    i++;
                                                    continue;
                                                }
                                                // For a forced update, the negative button finishes
                                                // the app's activities through MLApplication and
                                                // then ends the process with System.exit(0).
                                                MyAlertDialog dialogCache = new MyAlertDialog(
                                                        Setting.this).builder()
                                                        .setMsg(updateDesc).setTitle("应用更新")
                                                        .setNegativeButton("退出",
                                                                new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // 退出应用
                                                                        MLApplication.getInstance().finishActivity();
                                                                        System.exit(0);
                                                                    }
                                                                });
                                                dialogCache.setPositiveButton("确定",
                                                        new View.OnClickListener() {


                                                            @SuppressLint("SimpleDateFormat")
                                                            @Override
                                                            public void onClick(View v) {
                                                                startDownloadTask(Setting.this,
                                                                        appBean.getDownloadURL());
                                                            }
                                                        });
                                                // Marked not cancelable, so the only ways out of a
                                                // forced update are downloading or quitting.
                                                dialogCache.setCancelable(false);
                                                dialogCache.show();
                                                break;
                                            }

                                            // The optional dialog is reached only when every entry
                                            // failed to match; its cancel button just leaves the
                                            // current version in place.
                                            if (i >= size) {
                                                MyAlertDialog dialogCache = new MyAlertDialog(
                                                        Setting.this).builder()
                                                        .setMsg(updateDesc).setTitle("应用更新")
                                                        .setNegativeButton("取消",
                                                                new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(View v) {

                                                                    }
                                                                });
                                                dialogCache.setPositiveButton("确定",
                                                        new View.OnClickListener() {


                                                            @SuppressLint("SimpleDateFormat")
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Accepting either dialog starts the download of the
                                                                // URL reported in the AppBean.
                                                                startDownloadTask(Setting.this,
                                                                        appBean.getDownloadURL());
                                                            }
                                                        });
                                                dialogCache.show();
                                            }
                                        }
                                    }
                                }
                            }
                        });

                    }

                    @Override
                    public void onNoUpdateAvailable() {
                        // Shown when the update manager reports no newer build.
                        ToolKits.toast(Setting.this, "已经是最新版本");
                    }
                });
    }

    /**
     * Only the default saving is done; this screen keeps no extra state of its own.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores only what the default implementation saved.
        super.onRestoreInstanceState(savedInstanceState);
    }
}
