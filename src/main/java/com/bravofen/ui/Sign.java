/*
 * Runs a daily check-in screen that pays a growing coin reward for consecutive days. onCreate
 * wires the header and clicks. canSignIn then loads the current user's SignRecord rows newest
 * first and asks the cloud function getNetTime for server time to decide whether today's check-in
 * is still open. calculateGold walks those rows to count the streak into dayContinue, which picks
 * today's and tomorrow's reward from goldList and sets gold. A tap on linSign runs saveSignRecord,
 * which stores a record and then calls modifyBalance; curDate, gold, dayContinue and isTodaySign
 * carry state between these steps.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.MLUser;
import com.bravofen.model.SignRecord;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 签到
 */
@ContentView(R.layout.activity_sign)
public class Sign extends BaseActivity implements View.OnClickListener {

    /**
     * Looked up by id in onCreate rather than injected, then given the title, a help action and a
     * back action.
     */
    private HeaderLayout header;

    /**
     * Tap target for checking in; it stays unclickable until canSignIn finds today's check-in
     * open, and saveSignRecord disables it again while a save runs.
     */
    @ViewInject(R.id.linSign)
    private LinearLayout linSign;

    @ViewInject(R.id.tvExchange)
    private TextView tvExchange;

    @ViewInject(R.id.tvSign)
    private TextView tvSign;

    @ViewInject(R.id.tvHadBeenSign)
    private TextView tvHadBeenSign;

    @ViewInject(R.id.tvTodayGold)
    private TextView tvTodayGold;

    @ViewInject(R.id.tvTomorrowGold)
    private TextView tvTomorrowGold;

    /**
     * Server time from getNetTime, set only when at least one record exists; calculateGold then
     * overwrites it with each record's time as it walks back through the streak.
     */
    Date curDate;

    /**
     * Time of the record being compared in calculateGold's streak walk; canSignIn uses a local of
     * the same name instead.
     */
    Date lastDate;

    /**
     * True when the newest record is more than 20 hours older than server time, or when the user
     * has no record at all.
     */
    private boolean isTodayHasSignInChance = false;

    ActionSheetDialog dialog = null;

    /**
     * Coins paid by the next check-in, taken from goldList; it stays 0 until calculateGold runs,
     * and saveSignRecord does nothing while it is 0.
     */
    private int gold = 0;

    private LoadingDailog loading;

    /**
     * Count of earlier consecutive days found by calculateGold; it indexes goldList, with any
     * value from 10 up mapped to index 10.
     */
    private int dayContinue = 0;

    /**
     * Reward table indexed by streak length: index 0 pays 1 coin for a first day, and the last
     * entry, 20, repeats for any streak of 10 days or more.
     */
    int goldList[] = { 1, 2, 3, 4, 5, 8, 10, 12, 16, 20, 20 };

    /**
     * Set once today's check-in is known to exist, so the displayed streak adds one for today.
     */
    boolean isTodaySign = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before linSign and the text views are used below.
        ViewUtils.inject(this);
        loading = ToolKits.createLoadingDialog(this, "正在获取中");
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("帮助");
        header.setMiddleText("打卡有礼");
        // The right header action opens SignHelp; the left one closes this screen.
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                Intent help = new Intent(Sign.this, SignHelp.class);
                startActivity(help);
            }

        });
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }

        });

        linSign.setOnClickListener(this);
        tvExchange.setOnClickListener(this);

        // Starts the asynchronous eligibility check; until its callbacks finish, linSign stays
        // unclickable.
        canSignIn();
    }

    /**
     * Decides whether the user may check in by comparing the newest SignRecord with server time
     * rather than the device clock. The two calls are nested: server time is requested only after
     * the record query succeeds, and the loading dialog is dismissed in whichever callback ends
     * the chain.
     */
    private void canSignIn() {
        loading.show();
        linSign.setClickable(false);
        MLUser curUser = new MLUser();
        curUser.setObjectId(UserService.getCurrentUserId());
        AVQuery<SignRecord> querys = new AVQuery<SignRecord>("SignRecord");
        // Newest first, so list.get(0) is the latest check-in and calculateGold can walk back in
        // time in list order.
        querys.orderByDescending("createdAt");
        // A bare MLUser with only the object id set is enough to match the user pointer field.
        querys.whereEqualTo("user", curUser);
        querys.findInBackground(new FindCallback<SignRecord>() {
            @Override
            public void done(final List<SignRecord> list, AVException e) {
                if (e == null) {
                    // 获取服务器时间
                    AVCloud.callFunctionInBackground("getNetTime", null,
                            new FunctionCallback<Long>() {
                                @Override
                                public void done(Long time, AVException e) {
                                    if (loading.isShowing()) {
                                        loading.dismiss();
                                    }
                                    if (null == e) {
                                        if (list.size() > 0) {
                                            SignRecord mlSignRecord = list
                                                    .get(0);
                                            Date currentDate = new Date(
                                                    time.longValue());
                                            curDate = currentDate;
                                            Date lastDate = mlSignRecord
                                                    .getCreatedAt();
                                            // 72,000,000 ms is 20 hours, so a check-in at 8:00
                                            // reopens at 4:00 the next day; the rule is a minimum
                                            // gap, not a calendar-day boundary.
                                            if ((currentDate.getTime() - lastDate
                                                    .getTime()) > 72000000) {
                                                isTodayHasSignInChance = true;
                                            } else {
                                                isTodayHasSignInChance = false;
                                            }
                                        } else {
                                            // A user with no records can always check in, and
                                            // calculateGold then treats the streak as 0.
                                            isTodayHasSignInChance = true;
                                        }
                                        if (isTodayHasSignInChance == true) {
                                            linSign.setClickable(true);
                                            calculateGold(list);
                                        } else if (isTodayHasSignInChance == false) {
                                            // 今日已签到过
                                            linSign.setBackgroundResource(R.drawable.shape_sign_gray);
                                            tvSign.setText("今日已打卡");
                                            // Set before calculateGold so its streak text counts
                                            // today's check-in.
                                            isTodaySign = true;
                                            calculateGold(list);
                                            linSign.setClickable(false);
                                        }
                                    } else {
                                        // Without server time no decision can be made, so check-in
                                        // stays disabled.
                                        linSign.setClickable(false);
                                        ToolKits.toast(Sign.this, "网络错误"
                                                + e.getMessage());
                                    }

                                }
                            });

                } else {
                    // On query failure getNetTime is never called, so the loading dialog has to be
                    // dismissed here.
                    ToolKits.toast(Sign.this, "网络错误");
                    linSign.setClickable(false);
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            }
        });
    }

    /**
     * @description 根据查询到的签到记录判断今日签到可获得的金币数！
     * @param signRecordList
     */
    private void calculateGold(List<SignRecord> signRecordList) {
        // Walks records newest to oldest while each is within 48 hours of the previous point in
        // the chain, comparing day-of-month numbers. Example: server day 15 with records on days
        // 14, 13 and 10 gives 1, then 2, then the 13-to-10 gap exceeds 48 hours and the walk
        // stops, so dayContinue is 2 and today pays goldList[2] = 3 coins.
        if (null != signRecordList && signRecordList.size() > 0) {
            List<Date> dateList = new ArrayList<Date>();
            Iterator<SignRecord> it = signRecordList.iterator();
            while (it.hasNext()) {
                SignRecord signRecord = it.next();
                dateList.add(signRecord.getCreatedAt());
            }
            for (int i = 0; i < dateList.size(); i++) {
                lastDate = signRecordList.get(i).getCreatedAt();
                // 172,800,000 ms is 48 hours; an older record ends the walk and leaves dayContinue
                // at its current count.
                if ((curDate.getTime() - lastDate.getTime()) < 172800000) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                            "yyyyMMdd");
                    // Characters 6 and 7 of yyyyMMdd are the day of month, so only day numbers are
                    // compared, not months or years.
                    int curDay = Integer.valueOf(simpleDateFormat.format(
                            curDate).substring(6, 8));
                    int lastDay = Integer.valueOf(simpleDateFormat.format(
                            lastDate).substring(6, 8));
                    // 如果今天比最近日大一， 则累计天数+1
                    if (curDay - lastDay == 1) {
                        dayContinue++;
                    }
                    // 如果今天为月初第一天，上一次为上月的最后一天
                    else if (lastDay - curDay <= 30 && lastDay - curDay >= 27) {
                        dayContinue++;
                    } else {
                        dayContinue = 0;
                    }
                    // The next record is compared against this one, chaining the streak backward.
                    curDate = lastDate; // 更新curDate
                } else {
                    break;
                }
            }
        } else {
            dayContinue = 0;
        }
        // When today's check-in exists, dayContinue counts only earlier days, so one is added for
        // display.
        if (isTodaySign == true)
            tvHadBeenSign.setText("已连续打卡" + (dayContinue + 1) + "天");
        else
            tvHadBeenSign.setText("已连续打卡" + dayContinue + "天");
        // Below 10, dayContinue + 1 is at most 10, the last index of goldList, so tomorrow's
        // lookup stays in range; from 10 on, both rewards use the capped last entry.
        if (dayContinue < 10) {
            tvTodayGold.setText("+" + goldList[dayContinue] + " 金币");
            tvTomorrowGold.setText("+" + goldList[dayContinue + 1] + " 金币");
            gold = goldList[dayContinue];
        } else {
            tvTodayGold.setText("+" + goldList[10] + " 金币");
            tvTomorrowGold.setText("+" + goldList[10] + " 金币");
            gold = goldList[10];
        }

    }

    /**
     * @description 添加签到记录并且更新金币值和经验值
     */
    private void saveSignRecord() {
        // Disabled first so repeated taps cannot start a second save; each failure path below
        // re-enables it. The record is saved before the coins are credited and deleted again if
        // crediting fails.
        linSign.setClickable(false);
        // gold is 0 only when calculateGold has not run, for example after a failed query, so
        // nothing is saved and linSign stays disabled.
        if (gold != 0) {
            loading.show();
            final SignRecord mlSignRecord = new SignRecord();
            MLUser mlUser = new MLUser();
            mlUser.setObjectId(UserService.getCurrentUserId());
            mlSignRecord.setUser(mlUser);
            mlSignRecord.setGold(gold);
            mlSignRecord.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // The loading dialog covers only the record save; modifyBalance runs without
                    // it.
                    loading.dismiss();
                    if (null == e) {
                        // 获取修改金币之后的值
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("userId", UserService.getCurrentUserId());
                        params.put("gold", gold);
                        params.put("type", 21);
                        AVCloud.callFunctionInBackground("modifyBalance",
                                params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object result,
                                            AVException e) {
                                        if (null == e) {
                                            linSign.setBackgroundResource(R.drawable.shape_sign_gray);
                                            tvSign.setText("今日已打卡");
                                            isTodaySign = true;
                                            // The streak shown now includes today's check-in,
                                            // hence dayContinue + 1.
                                            tvHadBeenSign
                                                    .setText("已连续打卡"
                                                            + (dayContinue + 1)
                                                            + "天");
                                            View view = LayoutInflater.from(
                                                    Sign.this).inflate(
                                                    R.layout.view_sign_succeed,
                                                    null);
                                            TextView addGold = (TextView) view
                                                    .findViewById(R.id.tvAddGold);
                                            addGold.setText("+ " + gold + "金币");
                                            MyAlertDialog dialog = new MyAlertDialog(
                                                    Sign.this)
                                                    .builder()
                                                    .setTitle("打卡成功")
                                                    .setView(view)
                                                    .setPositiveButton(
                                                            "收下",
                                                            new View.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        View v) {
                                                                }
                                                            });
                                            dialog.show();
                                            // Experience is added only after the coin credit
                                            // succeeds.
                                            UserService
                                                    .addExperience(20);
                                        }
                                        // 出错情况
                                        else {
                                            // Removing the saved record keeps canSignIn from
                                            // counting an unpaid check-in as today's, and
                                            // re-enabling linSign allows a retry.
                                            mlSignRecord.deleteInBackground();
                                            linSign.setClickable(true);
                                            // Codes 124 and 100 get the network hint without the
                                            // message being parsed.
                                            if (e.getCode() == 124
                                                    || e.getCode() == 100) {
                                                ToolKits.toast(Sign.this,
                                                        "请检查网络");
                                            } else {
                                                // Other failures carry a JSON message whose code
                                                // field picks the toast: 1010 and 1011 map to
                                                // balance and coin shortages, 202 to the network
                                                // hint, and any other code is appended to the hint;
                                                // a message that is not JSON falls back to the plain
                                                // hint.
                                                try {
                                                    String jsonStr = e
                                                            .getMessage();
                                                    int code = new JSONObject(
                                                            jsonStr)
                                                            .getInt("code");
                                                    if (code == 1010)
                                                        ToolKits.toast(
                                                                Sign.this,
                                                                "余额不足");
                                                    else if (code == 1011)
                                                        ToolKits.toast(
                                                                Sign.this,
                                                                "金币不足");
                                                    else if (code == 202)
                                                        ToolKits.toast(
                                                                Sign.this,
                                                                "请检查网络");
                                                    else
                                                        ToolKits.toast(
                                                                Sign.this,
                                                                "请检查网络" + code);
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                    ToolKits.toast(Sign.this,
                                                            "请检查网络");
                                                }
                                            }
                                        }
                                    }
                                });
                    } else {
                        // If the record save fails, no coins were credited, so the button is
                        // simply re-enabled.
                        ToolKits.toast(Sign.this, "打卡失败,请检查网络");
                        linSign.setClickable(true);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the check-in area starts an action in this handler.
        switch (v.getId()) {
        case R.id.linSign: // 签到
            saveSignRecord();
            break;
        }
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
