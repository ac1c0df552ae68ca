/*
 * Shows the message-notification settings screen and keeps four switches (accept messages, sound,
 * vibrate, do-not-disturb) in step with values stored through MLContext. On create, the injected
 * views get their stored states before any listener is attached, and the do-not-disturb hours are
 * shown as labels. Each switch listener writes its new value back to MLContext; the sound, vibrate
 * and master switches also update the EaseHelper model. Changing do-not-disturb, or confirming a
 * new time window in the picker dialog, sends a broadcast with action MESSAGE_BORDER and no
 * extras, so receivers must re-read the stored values.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLContext;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.ease.helper.EaseHelper;
import com.bravofen.util.wheelview.ScreenInfo;
import com.bravofen.util.wheelview.WheelBoredTime;

@ContentView(R.layout.activity_message_setting)

public class MessageSetting extends BaseActivity {

    /**
     * Master switch: when off, the three switches below are disabled and cleared.
     */
    @ViewInject(R.id.checkBtnAcceptMessage)
    private ToggleButton checkBtnAcceptMessage;
    @ViewInject(R.id.checkBtnVoice)
    private ToggleButton checkBtnVoice;
    @ViewInject(R.id.checkBtnShake)
    private ToggleButton checkBtnShake;
    @ViewInject(R.id.checkBtnBorder)
    private ToggleButton checkBtnBorder;

    @ViewInject(R.id.tvBordTimeStart)
    private TextView tvBordTimeStart;

    @ViewInject(R.id.tvBordTimeEnd)
    private TextView tvBordTimeEnd;

    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;


    @ViewInject(R.id.linBored)
    private LinearLayout linBored;

    /**
     * 得到新消息
     */
    public static final String MESSAGE_ACCEPT = "message_accept";
    /**
     * 开启声音通知
     */
    public static final String MESSAGE_VOICE = "message_voice";
    /**
     * 开启震动通知
     */
    public static final String MESSAGE_SHAKE = "message_shake";
    /**
     * 是否打开勿扰
     */
    public static final String MESSAGE_BORDER = "message_border";

    /**
     * 勿扰开启时段
     */
    public static final String MESSAGE_BORDER_START = "message_border_start";

    /**
     * 勿扰结束时段
     */
    public static final String MESSAGE_BORDER_END = "message_border_end";

    /**
     * Holds the chat SDK options, fetched when the listeners are set up.
     */
    private EMOptions chatOptions;

    /**
     * Recreated on every tap of the do-not-disturb row, so it always refers to the picker in the
     * dialog currently shown.
     */
    WheelBoredTime wheelBoredTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initCheckListener and setHeaderFunction, because both use the injected
        // fields, which stay null until this call.
        ViewUtils.inject(this);
        initCheckListener();

        setHeaderFunction();

        // Stored hours are shown as whole hours, e.g. start 22 and end 7 give "22:00 ~" and "
        // 7:00"; the confirm handler in the picker dialog writes the same format.
        tvBordTimeStart.setText(MLContext.getBorederTimeMessage(MESSAGE_BORDER_START) + ":00" + " ~");
        tvBordTimeEnd.setText(" " + MLContext.getBorederTimeMessage(MESSAGE_BORDER_END) + ":00");
    }

    /**
     * 设置标题栏的内容和事件
     */
    public void setHeaderFunction() {

        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        // Hides the right part of the header so only the back image and the title remain.
        header.setRightContentShow(View.GONE);
        header.setMiddleText("消息设置");

        // The left header area acts as a back button and closes the screen.
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    private void initCheckListener() {
        chatOptions = EMClient.getInstance().getOptions();
        // 是否接收推送消息
        if (MLContext.getMessage(MESSAGE_ACCEPT)) {
            // These states are set before any listener is attached, so restoring them saves
            // nothing and sends no broadcast.
            checkBtnAcceptMessage.setChecked(true);
        } else {
            checkBtnAcceptMessage.setChecked(false);
        }
        if (MLContext.getMessage(MESSAGE_VOICE)) {
            checkBtnVoice.setChecked(true);
        } else {
            checkBtnVoice.setChecked(false);
        }
        // 是否震动
        if (MLContext.getMessage(MESSAGE_SHAKE)) {
            checkBtnShake.setChecked(true);
        } else {
            checkBtnShake.setChecked(false);
        }
        // 是否打开勿扰
        if (MLContext.getMessage(MESSAGE_BORDER)) {
            checkBtnBorder.setChecked(true);
        } else {
            checkBtnBorder.setChecked(false);
        }
        // 监听全局是否通知
        checkBtnAcceptMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checkState) {
                // Turning notifications on resets the defaults: sound and vibrate on,
                // do-not-disturb off. Each setChecked here also fires that switch's own listener
                // when the state really changes, so the EaseHelper settings and the do-not-disturb
                // broadcast follow as well.
                if (checkState) {
                    checkBtnVoice.setEnabled(true);
                    checkBtnShake.setEnabled(true);
                    checkBtnBorder.setEnabled(true);

                    checkBtnVoice.setChecked(true);
                    checkBtnShake.setChecked(true);
                    checkBtnBorder.setChecked(false);

                    // The values are also saved directly, because a setChecked that does not
                    // change the state fires no listener.
                    MLContext.saveMessage(MESSAGE_ACCEPT, true);
                    MLContext.saveMessage(MESSAGE_SHAKE, true);
                    MLContext.saveMessage(MESSAGE_VOICE, true);
                    MLContext.saveMessage(MESSAGE_BORDER, false);

                    // Passes the master state on to the EaseHelper model.
                    EaseHelper.getInstance().getModel().setSettingMsgNotification(true);
                } else {
                    // Turning notifications off clears and disables every sub-switch, so they
                    // cannot be changed until the master switch is turned back on.
                    checkBtnVoice.setEnabled(false);
                    checkBtnShake.setEnabled(false);
                    checkBtnBorder.setEnabled(false);

                    checkBtnVoice.setChecked(false);
                    checkBtnShake.setChecked(false);
                    checkBtnBorder.setChecked(false);

                    MLContext.saveMessage(MESSAGE_ACCEPT, false);
                    MLContext.saveMessage(MESSAGE_SHAKE, false);
                    MLContext.saveMessage(MESSAGE_VOICE, false);
                    MLContext.saveMessage(MESSAGE_BORDER, false);
                    MLContext.saveMessage(MESSAGE_BORDER, false);

                    EaseHelper.getInstance().getModel().setSettingMsgNotification(false);
                }
            }
        });


        checkBtnVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checkState) {
                // Sound is kept in two places, the MLContext store and the EaseHelper model's
                // sound setting; both are written on every change.
                if (checkState) {
                    MLContext.saveMessage(MESSAGE_VOICE, true);
                    EaseHelper.getInstance().getModel().setSettingMsgSound(true);
                } else {
                    MLContext.saveMessage(MESSAGE_VOICE, false);
                    EaseHelper.getInstance().getModel().setSettingMsgSound(false);
                }

            }
        });

        checkBtnShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checkState) {
                // Vibrate is mirrored the same way, to the store and to the EaseHelper vibrate
                // setting.
                if (checkState) {
                    MLContext.saveMessage(MESSAGE_SHAKE, true);
                    EaseHelper.getInstance().getModel().setSettingMsgVibrate(true);
                } else {
                    MLContext.saveMessage(MESSAGE_SHAKE, false);
                    EaseHelper.getInstance().getModel().setSettingMsgVibrate(false);
                }

            }
        });

        checkBtnBorder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checkState) {
                // Only the stored flag changes here; the broadcast below tells listeners to
                // re-read it.
                if (checkState) {
                    MLContext.saveMessage(MESSAGE_BORDER, true);
                } else {
                    MLContext.saveMessage(MESSAGE_BORDER, false);
                }
                // The action string is the same as the preference key, and the intent carries no
                // data.
                Intent intent = new Intent();
                intent.setAction(MESSAGE_BORDER);
                sendBroadcast(intent);
            }
        });

        linBored.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker view is inflated on each tap, so the dialog never reuses a view
                // that already has a parent.
                final View timepickerview = LayoutInflater.from(MessageSetting.this).inflate(R.layout.timepicker, null);
                ScreenInfo screenInfo = new ScreenInfo(MessageSetting.this);
                wheelBoredTime = new WheelBoredTime(timepickerview);
                // The screen height must be set before initDateTimePicker, which builds the
                // wheels.
                wheelBoredTime.screenheight = screenInfo.getHeight();
                wheelBoredTime.initDateTimePicker();
                final MyAlertDialog dialog = new MyAlertDialog(MessageSetting.this).builder().setTitle(
                        "勿扰时段设置").setView(timepickerview);
                // Cancel leaves the stored hours and labels as they were.
                dialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the chosen hours, stores them as ints, refreshes the labels and
                        // broadcasts, e.g. 23 and 8 give "23:00 ~" and " 8:00".
                        int startTime = wheelBoredTime.getStartTime();
                        int endTime = wheelBoredTime.getEndTime();
                        MLContext.saveMessage(MESSAGE_BORDER_START, startTime);
                        MLContext.saveMessage(MESSAGE_BORDER_END, endTime);
                        tvBordTimeStart.setText(startTime + ":00" + " ~");
                        tvBordTimeEnd.setText(" " + endTime + ":00");
                        Intent intent = new Intent();
                        intent.setAction(MESSAGE_BORDER);
                        sendBroadcast(intent);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Closes the screen, the same as the header's left button.
     */
    public void back(View view) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

}
