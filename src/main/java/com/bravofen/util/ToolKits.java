package com.bravofen.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.bravofen.base.MLApplication;
import com.bravofen.base.MLContext;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Small helpers shared by the screens.
 */
public class ToolKits {
    private static final String[] CONSTELLATIONS = {"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    /** Day of month on which the sign of CONSTELLATIONS[month] begins. */
    private static final int[] CONSTELLATION_START = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private static long lastClickTime = Long.MIN_VALUE / 2;

    public static void toast(Context context, String msg) {
        ToastEx.createToast(context, msg);
    }

    public static void toast(Context context, int resId) {
        ToastEx.createToast(context, resId);
    }

    /** A loading dialog showing msg; not yet shown. context must be an Activity. */
    public static LoadingDailog createLoadingDialog(Context context, String msg) {
        LoadingDailog dialog = new LoadingDailog(context);
        dialog.setText(msg);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** date in the SimpleDateFormat pattern; "" for null. */
    public static String showTime(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String showTime(Date date) {
        return showTime(date, "yyyy-MM-dd HH:mm");
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Click guard: false when the last allowed call was less than 1 s ago. */
    public static boolean isAllowClick() {
        return isAllowClick(1000);
    }

    public static synchronized boolean isAllowClick(int interval) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < interval) return false;
        lastClickTime = now;
        return true;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** At most two decimals, none for whole numbers: 5.0 gives "5", 0.125 gives "0.13". */
    public static String doubleTrans(double d) {
        return BigDecimal.valueOf(d).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** true when some installed app can handle intent. */
    public static boolean checkReadApp(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** MIME type from the file's extension, the any-type wildcard when unknown. */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "*/*" : type;
    }

    /** Opens the app market on a document reader (WPS). */
    public static void storeDownloadApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.wps.moffice_eng")));
        } catch (ActivityNotFoundException e) {
            toast(activity, "未找到应用市场");
        }
    }

    /**
     * Fetches a web API token for the signed-in user when there is none, or when tokenDate has
     * been blanked (the server rejected the token).
     */
    public static void judgeIsGetToken() {
        String userId = UserService.getCurrentUserId();
        if (StringUtils.isEmpty(userId)
                || !StringUtils.isEmpty(MLApplication.token) && !StringUtils.isEmpty(MLContext.getTime("tokenDate"))) {
            return;
        }
        WebDataService.getUserToken(userId, MLContext.getUserLogin("pass"), MLContext.getUserLogin("access_token"),
                new JsonCallBack() {
                    @Override
                    public void success(JSONObject data) {
                        MLApplication.token = data.optString("token");
                        MLContext.saveTime("tokenDate", String.valueOf(System.currentTimeMillis()));
                    }

                    @Override
                    public void error(WebDataException exp) {
                        DebugUtils.printLogE("token", exp.getMessage());
                    }
                });
    }

    /** str without spaces, tabs and line breaks; "" for null. */
    public static String replaceBlank(String str) {
        return str == null ? "" : str.replaceAll("\\s*|\t|\r|\n", "");
    }

    public static String constellation(Date birthday) {
        Calendar c = Calendar.getInstance();
        c.setTime(birthday);
        int month = c.get(Calendar.MONTH);
        return c.get(Calendar.DAY_OF_MONTH) >= CONSTELLATION_START[month]
                ? CONSTELLATIONS[month] : CONSTELLATIONS[(month + 11) % 12];
    }

    /** Full years from birthday to today. */
    public static int countAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                < birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) age--;
        return age;
    }
}
