/*
 * At process start, onCreate clears the shared session and starts the backend SDK. It then
 * registers every model class with the SDK, starts the cache and the chat helper, and re-creates
 * the image loader. The public static fields hold session data that screens read and write
 * directly. logout resets them through clearSession and then calls MLContext.deleteAll. Activities
 * registered through addActivity are kept in a list, and finishActivity closes them all.
 */
package com.bravofen.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.bravofen.ease.helper.EaseHelper;
import com.bravofen.model.*;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The Application: starts the backend, chat and the image loader, and holds the
 * session data the screens share.
 */
public class MLApplication extends Application {
    /**
     * Set in onCreate; getInstance and getContext return null if called before that.
     */
    private static MLApplication instance;

    public static Company company;
    public static List<MLUser> followList = new ArrayList<>();
    public static List<MLUser> followerList = new ArrayList<>();
    public static List<MLUser> userList = new ArrayList<>();
    /** Company members, and the same members as JSON (same order). */
    public static List<MLUser> companyList = new ArrayList<>();
    public static List<JSONObject> contactList = new ArrayList<>();
    public static List<Department> departmentList = new ArrayList<>();
    public static List<Group> allGroup = new ArrayList<>();
    public static List<Lesson> allAvaiableLesson = new ArrayList<>();
    public static List<Lesson> companyAvaiableLesson = new ArrayList<>();
    public static List<Lesson> personAvaiableLesson = new ArrayList<>();
    /** Web API token, fetched by ToolKits.judgeIsGetToken. */
    public static String token;
    public static String currentUserNick = "";
    /**
     * clearSession resets every flag here except isHXInit, so a logout leaves isHXInit as it was;
     * only onCreate sets it back to false.
     */
    public static boolean isLoadFollow, isLoadFollower, isHXInit, isLogin, isCheckAllAvailableLesson;

    private final List<Activity> activities = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        clearSession();
        isHXInit = false;
        AVOSCloud.initialize(this);
        // Each model class is registered with the AVObject subclass mechanism here, so the backend
        // SDK can build these types; a model class missing from this list is not registered.
        for (Class<? extends AVObject> c : Arrays.<Class<? extends AVObject>>asList(
            AndroidErrorInfo.class, Article.class, ArticleLike.class, BalanceIncomeRecord.class,
            Chapter.class, Circle.class, CircleComment.class, Company.class, CompanyApply.class,
            CompanyFolder.class, CompanyInviteRecorder.class, CompanyPointRecord.class,
            CompanyPrice.class, CompanyPriceApply.class, Department.class, Exam.class,
            ExamRecord.class, Feedback.class, GoldIncomeRecord.class, Group.class, JoinLesson.class,
            Lesson.class, LessonLike.class, MLArticleComment.class, MLException.class, MLGallery.class,
            MLGift.class, MLGiftRecord.class, MLReportRecord.class, MLTopic.class, MLUser.class,
            MLWithdraw.class, Media.class, Mission.class, MissionApplyRecord.class,
            MissionJoinRecord.class, MissionLesson.class, MissionLessonSign.class,
            MissionProgressRecord.class, Question.class, QuestionAnswer.class,
            QuestionAnswerComment.class, Section.class, SignRecord.class, Subject.class,
            UpgradeMode.class, UserFolder.class
        )) {
            AVObject.registerSubclass(c);
        }
        MLCache.init(this);
        initEase();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader ignores init when it is already initialised, so the old instance is
        // destroyed first to make the default configuration take effect.
        if (imageLoader.isInited()) imageLoader.destroy();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }

    public static MLApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public void initEase() {
        EaseHelper.getInstance().init(this);
    }

    /** Ends the session: shared data and the stored login are dropped. */
    public static void logout() {
        clearSession();
        MLContext.deleteAll();
    }

    private static void clearSession() {
        company = null;
        token = null;
        currentUserNick = "";
        // The chained assignment sets all four flags to false.
        isLoadFollow = isLoadFollower = isLogin = isCheckAllAvailableLesson = false;
        for (List<?> list : Arrays.<List<?>>asList(followList, followerList, userList, companyList, contactList,
                departmentList, allGroup, allAvaiableLesson, companyAvaiableLesson, personAvaiableLesson)) {
            list.clear();
        }
    }

    /** Screens registered here are all closed by finishActivity (leaving the app). */
    public void addActivity(Activity activity) {
        // Duplicates are allowed; removeActivity removes only the first matching entry.
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishActivity() {
        // Iterates over a copy, so a removeActivity call made while the loop runs cannot disturb
        // the iteration; the list is then emptied.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    public boolean isHasActivity() {
        return !activities.isEmpty();
    }
}
