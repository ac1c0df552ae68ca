/*
 * Static helpers built around the signed-in user. They resolve the user and their id, follow and
 * unfollow other users, sign up, and turn experience into a level. They show avatars and other
 * images through one shared Universal Image Loader instance with preset option sets, draw letter
 * avatars, fetch a drawable straight from a URL, and score profile completeness. Counters on the
 * user record (experience, points, mission and exam counts) are incremented in the background on a
 * bare MLUser that carries only the current id. Two pieces of static state are shared:
 * currentUser, refreshed by every getCurrentUser call and read by getLevel(), and a retry counter
 * for point records. The phone flow calls the AVOSCloud SDK: getSmsCode checks that the number is
 * free before sending a code, and getSavePhone verifies the code before checking again.
 */
package com.bravofen.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyPointRecord;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgUser;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.PhotoUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserService {
    private static UserService _self;
    private static MLUser currentUser;
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions mConfig = new DisplayImageOptions.Builder().showImageOnFail(R
            .drawable.ic_folder_defalut).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    //默认背景图片
    private static DisplayImageOptions mDefalutBgConfig = new DisplayImageOptions.Builder().showImageForEmptyUri(R
            .drawable.ic_folder_defalut).showImageOnFail(R.drawable.ic_folder_defalut).showImageOnLoading(R.drawable
            .ic_folder_defalut).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading
            (true)
            .build();
    //头像 -用户默认图片
    private static DisplayImageOptions mUserConfig = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable
            .img_avatar).showImageOnFail(R.drawable.img_avatar).cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true).resetViewBeforeLoading(true)
            .build();


    /**
     * Stores a fresh instance in _self; calling it again replaces the earlier one, and no static
     * helper below reads it.
     */
    public static void init() {
        _self = new UserService();
    }

    /**
     * Re-reads the SDK's cached signed-in user on every call and overwrites the static currentUser
     * as a side effect; the result can be null, which getCurrentUserId handles.
     */
    public static MLUser getCurrentUser() {
        currentUser = MLUser.getCurrentUser(MLUser.class);
        return currentUser;
    }

    public static String getCurrentUserId() {
        MLUser user = getCurrentUser();
        // With no signed-in user it falls back to the "userId" entry of MLContext's saved login
        // data, and returns "" when that is also absent, so callers never receive null.
        return user != null ? user.getObjectId() : (MLContext.getUserLogin("userId") == null) ? "" : MLContext.getUserLogin("userId");
    }

    /**
     * Follows through a bare MLUser that holds only the current id, so the cached user object is
     * not loaded or touched; the null callback means success or failure is not reported.
     */
    public static void followUser(String userId) {
        MLUser curUser = new MLUser();
        curUser.setObjectId(getCurrentUserId());
        curUser.followInBackground(userId, null);
    }

    public static void removeFollowUser(String userId) {
        MLUser curUser = new MLUser();
        curUser.setObjectId(getCurrentUserId());
        curUser.unfollowInBackground(userId, null);
    }

    /**
     * Registration runs in the background, so the outcome reaches the caller only through
     * callback; account becomes the username and mobile the phone number.
     */
    public static void signUp(String account, String password, String mobile, SignUpCallback
            callback) throws AVException {
        MLUser user = new MLUser();
        user.setUsername(account);
        user.setPassword(password);
        user.setMobilePhoneNumber(mobile);
        user.signUpInBackground(callback);
    }

    /**
     * Reads the static currentUser as left by the last getCurrentUser call, without refreshing it,
     * so the level may lag behind recent experience changes.
     */
    public static int getLevel() {
        return getLevel(currentUser);
    }

    /**
     * Maps experience to level 1–6 with inclusive upper bounds 199, 499, 999, 1999 and 3999. For
     * example, 750 fails the first two tests, passes "<= 999" and yields 3, and 4000 or more
     * yields 6. Zero or negative experience gives 1. user must be non-null.
     */
    public static int getLevel(MLUser user) {
        int level = 1;
        int currentExperience = user.getExperience();
        if (currentExperience <= 199) {
            level = 1;
        } else if (currentExperience <= 499) {
            level = 2;
        } else if (currentExperience <= 999) {
            level = 3;
        } else if (currentExperience <= 1999) {
            level = 4;
        } else if (currentExperience <= 3999) {
            level = 5;
        } else {
            level = 6;
        }
        return level;
    }

    /**
     * 加载头像
     */
    public static void loadAvatar(String imageUrl, final String tag, final ImageView imageView) {

        // loadImage decodes the image without binding it to the view, so the listener decides
        // whether to apply the bitmap. Failure and cancellation leave the view as it was.
        imageLoader.loadImage(imageUrl, PhotoUtil.normalImageOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String uri, View view) {

            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                // Applies the bitmap only if the view's tag still equals the requested tag, so a
                // view reused for another row meanwhile does not get a stale image; tag must be
                // non-null.
                if (tag.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {

            }

        });
    }

    /**
     * 加载用户头像
     */
    public static void loadAvatar(final CircleImageView imageView, MLUser user) {
        // Prefers the uploaded avatar file, requested as a 100×100 thumbnail URL, then the plain
        // subAvatarUrl string, and otherwise the default avatar. Any exception while resolving the
        // URL also falls back to the default image.
        try {
            String imgUrl = null;
            if (user != null && user.getAvatar() != null) {
                imgUrl = user.getAvatar().getThumbnailUrl(false, 100, 100);
                displayOptionsBigImage(imgUrl, imageView, mUserConfig, null);
            } else if (user != null && !StringUtils.isEmpty(user.getSubAvatarUrl())) {
                loadAvatar(imageView, user.getSubAvatarUrl());
            } else {
                imageView.setImageResource(R.drawable.img_avatar);
            }
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.img_avatar);
        }
    }

    public static void loadAvatar(final CircleImageView imageView, String avatar) {
        // Any non-empty string is passed to the loader unchanged as the URL. Empty or null input,
        // or an exception, shows the default avatar.
        try {
            String imgUrl = null;
            if (avatar != null && !StringUtils.isEmpty(avatar)) {
                imgUrl = avatar;
                displayOptionsBigImage(imgUrl, imageView, mUserConfig, null);
            } else {
                imageView.setImageResource(R.drawable.img_avatar);
            }
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.img_avatar);
        }
    }

    /**
     * 加载企业头像
     */
    public static void loadAvatar(final CircleImageView imageView, Company company) {
        // Same thumbnail logic as the user overload but with the company icon as fallback;
        // exceptions are also logged through DebugUtils.
        try {
            String imgUrl = null;
            if (company != null && company.getAvatar() != null) {
                imgUrl = company.getAvatar().getThumbnailUrl(false, 100, 100);
                displayOptionsBigImage(imgUrl, imageView, mUserConfig, null);
            } else {
                imageView.setImageResource(R.drawable.ease_company_icon);
            }
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ease_company_icon);
            DebugUtils.printLogE("loadAvatar exeption:" + e.getMessage());
        }
    }

    /**
     * 加载头像
     */
    public static void displayAvatar(String imageUrl, ImageView avatarView) {
        // An empty URL returns without touching the view, so whatever image it already shows stays
        // in place.
        if (!StringUtils.isEmpty(imageUrl)) {
            imageLoader.displayImage(imageUrl, avatarView, PhotoUtil.avatarImageOptions);
        }
    }

    /**
     * 加载圆形drawable图片
     */
    public static void displayRoundDrawableAvatar(int drawable, ImageView avatarView) {
        String imageUri = "drawable://" + drawable; // from Drawables
        imageLoader.displayImage(imageUri, avatarView, PhotoUtil.avatarImageOptions);
    }

    /**
     * 加载正方形图片
     */
    public static void displaySquare(String imageUrl, ImageView avatarView) {
        // Uses PhotoUtil.squareImageOptions, the same set displayRound passes, so both produce
        // whatever shape those options define.
        imageLoader.displayImage(imageUrl, avatarView, PhotoUtil.squareImageOptions);
    }

    /**
     * 加载drawable图片
     */
    public static void displayImage(int drawable, ImageView avatarView) {
        String imageUri = "drawable://" + drawable; // from Drawables
        imageLoader.displayImage(imageUri, avatarView, PhotoUtil.normalImageOptions);
    }

    /**
     * 加载用户图片
     */
    public static void displayAvatarImage(String imageUrl, ImageView avatarView) {
        imageLoader.displayImage(imageUrl, avatarView, PhotoUtil.normalImageOptions);
    }

    public static void displayDrawableImage(int drawable, ImageView avatarView) {
        String imageUri = "drawable://" + drawable; // from Drawables
        // Same drawable URI as displayImage but with PhotoUtil.bgImageOptions.
        imageLoader.displayImage(imageUri, avatarView, PhotoUtil.bgImageOptions);
    }

    public static void displaySplashImage(int drawable, ImageView avatarView) {
        String imageUri = "drawable://" + drawable; // from Drawables
        // Uses PhotoUtil.splashImageOptions for the drawable.
        imageLoader.displayImage(imageUri, avatarView, PhotoUtil.splashImageOptions);
    }

    /**
     * 加载圆角drawable图片
     */
    public static void displayRoundDrawable(int drawable, ImageView avatarView) {
        String imageUri = "drawable://" + drawable; // from Drawables
        imageLoader.displayImage(imageUri, avatarView, PhotoUtil.squareRoundImageOptions);
    }

    /**
     * 加载图片
     */
    public static void displayBigImage(String imageUrl, ImageView avatarView) {
        imageLoader.displayImage(imageUrl, avatarView, PhotoUtil.bigImageOptions);
    }

    /**
     * Start of an overload chain: no listener here, then mConfig is filled in, and the
     * four-argument version makes the actual call.
     */
    public static void displayOptionsBigImage(String imageUrl, ImageView avatarView) {
        displayOptionsBigImage(imageUrl, avatarView, null);
    }

    public static void displayDefalutBgBigImage(String imageUrl, ImageView avatarView) {
        // mDefalutBgConfig shows the folder placeholder for an empty URI, during loading and on
        // failure, unlike mConfig, which has a failure image only.
        displayOptionsBigImage(imageUrl, avatarView, mDefalutBgConfig, null);
    }

    public static void displayOptionsBigImage(String imageUrl, ImageView imageView, ImageLoadingListener
            loadingListener) {
        displayOptionsBigImage(imageUrl, imageView, mConfig, loadingListener);
    }

    /**
     * 加载高质量图片
     */
    public static void displayOptionsBigImage(String imageUrl, ImageView avatarView, DisplayImageOptions config,
                                              ImageLoadingListener loadingListener) {
        // Every option-based display variant ends here; a null listener is allowed and simply
        // means no callbacks.
        imageLoader.displayImage(imageUrl, avatarView, config, loadingListener);
    }

    /**
     * 加载bg图片
     */
    public static void displayBgImage(String imageUrl, ImageView avatarView) {
        imageLoader.displayImage(imageUrl, avatarView, PhotoUtil.bgImageOptions);
    }

    /**
     * 加载圆形图片
     */
    public static void displayRound(String imageUrl, ImageView avatarView) {
        imageLoader.displayImage(imageUrl, avatarView, PhotoUtil.squareImageOptions);
    }

    /***
     * 如果图片没有取到，设置文本图片
     */
    public static void setTextDrawable(Context _self, ImageView imageView, String text, int dimen) {
        // Empty text shows a flat color resource instead of letters.
        if (StringUtils.isEmpty(text)) {
            imageView.setImageResource(R.color.button_material_dark);
        } else {
            TextDrawable drawable = null;
            text = text.trim();
            // The color is chosen from the code of the second character, or the first if there is
            // only one, plus the trimmed length, taken mod 6. For "Tom": 'o' is 111, 111 + 3 =
            // 114, and 114 % 6 = 0, giving textDrawableColor1. The same text therefore always gets
            // the same color.
            int mPosition = 0;
            if (text.length() > 1) {
                mPosition = text.charAt(1);
            } else {
                mPosition = text.charAt(0);
            }
            int color = Color.BLUE;
            switch ((mPosition + text.length()) % 6) {
                case 0:
                    color = _self.getResources().getColor(R.color.textDrawableColor1);
                    break;
                case 1:
                    color = _self.getResources().getColor(R.color.textDrawableColor2);
                    break;
                case 2:
                    color = _self.getResources().getColor(R.color.textDrawableColor3);
                    break;
                case 3:
                    color = _self.getResources().getColor(R.color.textDrawableColor4);
                    break;
                case 4:
                    color = _self.getResources().getColor(R.color.textDrawableColor5);
                    break;
                case 5:
                    color = _self.getResources().getColor(R.color.textDrawableColor6);
                    break;
            }
            // Only the first two characters are drawn; the color was already picked from the full
            // trimmed text before this cut.
            if (text.length() > 1) {
                text = text.substring(0, 2);
            }
            // dimen is given in dp and converted to pixels with the context before it becomes the
            // font size of the white, upper-cased round text drawable.
            int dp = ToolKits.dip2px(_self, dimen);
            drawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).fontSize(dp).toUpperCase()
                    .endConfig().buildRound(text, color);
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * The map is local to this call, so each call starts with an empty cache.
     */
    public static void setImageViewFromUrl(final String url, final ImageView imageView) {
        final HashMap<String, SoftReference<Drawable>> singleImageCache = new HashMap<String,
                SoftReference<Drawable>>();

        // A no-argument Handler binds to the calling thread's Looper, so this method must run on a
        // thread with a Looper (normally the main thread). handleMessage then updates the view on
        // that thread, while the download runs on the new thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageView.setImageDrawable((Drawable) message.obj);
            }
        };
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadImageFromUrl(url);
                if (drawable != null) {
                    singleImageCache.put(url, new SoftReference<Drawable>(drawable));
                }
                // The drawable is posted even when null, in which case setImageDrawable clears the
                // view.
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Blocking download, so it must not run on the main thread. The whole response is read into
     * memory in 16 KB chunks and then decoded with Drawable.createFromStream. Any exception is
     * printed and yields null, as does data that cannot be decoded.
     */
    public static Drawable loadImageFromUrl(String url) {
        URL imageUrl;
        InputStream inputStream = null;
        Drawable drawable = null;
        int BUFFER_SIZE = 1024 * 16;
        try {
            imageUrl = new URL(url);
            inputStream = imageUrl.openStream();
            BufferedInputStream in = new BufferedInputStream(inputStream, BUFFER_SIZE);

            ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
            byte[] tem = new byte[BUFFER_SIZE];
            int wrote = in.read(tem);

            for (; wrote != -1; wrote = in.read(tem)) {
                out.write(tem, 0, wrote);
            }
            in.close();

            byte[] content = out.toByteArray();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
            drawable = Drawable.createFromStream(byteArrayInputStream, "src");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return drawable;
    }

    /**
     * Blocking query: find() runs on the calling thread and throws AVException on failure. usr
     * must be non-null because its id builds the followee query.
     */
    public static List<MLUser> findFollowee(MLUser usr) throws AVException {
        AVQuery<MLUser> followeeQuery = MLUser.followeeQuery(usr.getObjectId(), MLUser.class);
        return followeeQuery.find();
    }

    /**
     * 获取用户资料完整度
     */
    public static int getUserProfileIntegrity(int photonum) {
        // Starts at 100 and subtracts 4 each for an empty nickname, age text and intro, then 4 per
        // photo short of 8. For example, nickname set, intro empty and 5 photos gives 100 − 4 − 12
        // = 84. More than 8 photos would raise the score, so it is capped at 100, with no lower
        // bound. A signed-in user is required.
        MLUser user = getCurrentUser();
        int score = 100;
        if (TextUtils.isEmpty(user.getNickname())) {
            score = score - 4;
        }
        if (TextUtils.isEmpty(user.getAgeNum() + "")) {
            score = score - 4;
        }
        if (TextUtils.isEmpty(user.getIntro())) {
            score = score - 4;
        }
        score = score - (8 - photonum) * 4;
        if (score > 100) {
            score = 100;
        }
        return score;
    }

    /**
     * 添加经验值
     */
    public static void addExperience(int ex) {
        addExperience(ex, null);
    }

    public static void addExperience(final int ex, final UserUpdateListener listener) {
        // Negative amounts are ignored silently, with no save and no callback.
        if (ex >= 0) {
            MLUser mlUser = new MLUser();
            mlUser.setObjectId(getCurrentUserId());
            // increment sends a relative change, so the server adds ex to its stored value rather
            // than overwriting it with a value computed on the client.
            mlUser.increment(MLUser.EXPERIENCE, ex);
            mlUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // After the save succeeds, only the experience field of the cached current
                        // user is re-fetched. The MsgUser event with code 291 and onSucceed follow
                        // once that fetch returns, whatever the fetch error.
                        getCurrentUser().fetchInBackground(MLUser.EXPERIENCE, new GetCallback<AVObject>() {
                            @Override
                            public void done(AVObject avObject, AVException e) {
                                MsgUser msgUser = new MsgUser(291);
                                EventBus.getDefault().post(msgUser);
                                if (listener != null) {
                                    listener.onSucceed();
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onFail();
                        }
                    }
                }
            });
        }
    }

    /**
     * Result callback shared by addExperience, where it may be null, and addPoint, where it is
     * called without a null check.
     */
    public interface UserUpdateListener {
        void onSucceed();

        void onFail();
    }

    /**
     * 添加积分并执行回调方法
     *
     * @param point    增加的积分
     * @param listener 执行回调方法
     */
    public static void addPoint(final int point, final String content, final String detail,
                                final UserUpdateListener listener) {
        // A point of zero or less fails immediately without any network call; listener must be
        // non-null on both paths.
        if (point <= 0) {
            listener.onFail();
        } else {
            MLUser newUser = new MLUser();
            newUser.setObjectId(getCurrentUser().getObjectId());
            newUser.increment(MLUser.COMPANY_SCORE, point);
            // setFetchWhenSave makes the server return updated fields to this bare object, while
            // the cached current user is refreshed separately after the save.
            newUser.setFetchWhenSave(true);
            newUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    DebugUtils.printLogE("用户积分数据更新" + (e == null ? " 成功" : " 失败 ") + point + content);
                    if (e == null) {
                        // The refresh is fire-and-forget, so onSucceed can run before the cached
                        // company score reflects the new total.
                        getCurrentUser().refreshInBackground(MLUser.COMPANY_SCORE, null);
                        // The history record is written only after the score save succeeds, and
                        // its outcome does not change what the listener receives.
                        addCompanyPointRecord(point, content, detail);
                        listener.onSucceed();
                    } else {
                        listener.onFail();
                    }
                }
            });
        }
    }

    /**
     * 用于标记保存积分记录失败的次数
     */
    private static int pointRecordCount = 0;

    /**
     * Saves a history entry linked to the current user by id. On failure it retries with a new
     * record while the static pointRecordCount stays below 3. The sequence is count 1 → retry, 2 →
     * retry, 3 → reset and give up, so three attempts in total. Success also resets the count. The
     * counter is shared by all pending records.
     */
    private static void addCompanyPointRecord(final int point, final String content, final String detail) {
        CompanyPointRecord companyPointRecord = new CompanyPointRecord();
        companyPointRecord.setContent(content);
        companyPointRecord.setPoint(point);
        companyPointRecord.setDetail(detail);
        MLUser newUser2 = new MLUser();
        newUser2.setObjectId(getCurrentUser().getObjectId());
        companyPointRecord.setUser(newUser2);
        companyPointRecord.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    pointRecordCount = 0;
                } else {
                    if (++pointRecordCount < 3) {
                        addCompanyPointRecord(point, content, detail);
                    } else {
                        pointRecordCount = 0;
                    }
                }
            }
        });
    }

    /**
     * 添加参与任务的次数
     */
    public static void addJoinMissionCount() {
        MLUser user = new MLUser();
        user.setObjectId(getCurrentUserId());
        // Adds one to the count field on the server and saves without a callback, so failures are
        // not reported; the two methods below follow the same pattern.
        user.increment(MLUser.joinMissionCount);
        user.saveInBackground();
    }

    /**
     * 添加参与考试的次数
     */
    public static void addJoinExamCount() {
        MLUser user = new MLUser();
        user.setObjectId(getCurrentUserId());
        user.increment(MLUser.joinExamCount);
        user.saveInBackground();
    }

    /**
     * 添加考试及格的次数
     */
    public static void addPassExamCount() {
        MLUser user = new MLUser();
        user.setObjectId(getCurrentUserId());
        user.increment(MLUser.passExamCount);
        user.saveInBackground();
    }

    /**
     * 添加考试总分数
     */
    public static void addTotalExamCount(int ex) {
        MLUser user = new MLUser();
        user.setObjectId(getCurrentUserId());
        // Adds ex, which can be any int, to the running exam score total on the server.
        user.increment(MLUser.totalExamScore, ex);
        user.saveInBackground();
    }

    /**
     * @return 是否是管理员
     */
    public static boolean isAdmin() {
        // True only when MLContext identifies the user as 2, a company is cached in MLCache, and
        // the current user's isAdmin flag is 1. Short-circuit evaluation means getCurrentUser is
        // reached only after the first checks pass.
        return !(MLContext.getIdentify() == 0) && MLContext.getIdentify() == 2 && MLCache.getMyCompany() != null && getCurrentUser
                ().getIsAdmin() == 1;
    }

    public interface GetSmsCodeListener {
        void onSucceed();

        void onFail();
    }

    /**
     * 获取验证码回调
     */
    public static void getSmsCode(final Context context, final String phone, final GetSmsCodeListener
            getSmsCodeListener) {
        // The SMS code is requested only after checkPhoneUsage reports the number free; if the
        // check fails, no code is sent and the listener only gets onFail.
        checkPhoneUsage(context, phone, new PhoneUsageListener() {
            @Override
            public void onSucceed() {
                AVOSCloud.requestSMSCodeInBackground(phone, new RequestMobileCodeCallback() {
                    @Override
                    public void done(AVException e) {
                        // SDK errors are shown to the user with the SDK's own message before
                        // onFail.
                        if (e != null) {
                            ToolKits.toast(context, e.getMessage());
                            getSmsCodeListener.onFail();
                        } else {
                            getSmsCodeListener.onSucceed();
                            ToolKits.toast(context, R.string.verify_sms_code_send);
                        }
                    }
                });
            }

            @Override
            public void onFail() {
                getSmsCodeListener.onFail();
            }
        });
    }

    public interface OnSavePhoneListener {
        void onSucceed();

        void onFail();
    }

    /**
     * 验证并编辑手机号码
     */
    public static void getSavePhone(final Context context, String smsCode, final String phone, final
    OnSavePhoneListener onSavePhoneListener) {
        // Verifies the code first, then checks usage again, so onSucceed follows only a valid code
        // plus no other user holding the number. Nothing is saved here; the caller stores the
        // number on success.
        AVOSCloud.verifySMSCodeInBackground(smsCode, phone, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    ToolKits.toast(context, "验证手机号失败");
                    onSavePhoneListener.onFail();
                } else {
                    checkPhoneUsage(context, phone, new PhoneUsageListener() {
                        @Override
                        public void onSucceed() {
                            onSavePhoneListener.onSucceed();
                        }

                        @Override
                        public void onFail() {
                            onSavePhoneListener.onFail();
                        }
                    });
                }
            }
        });
    }

    public interface PhoneUsageListener {
        void onSucceed();

        void onFail();
    }


    public static void checkPhoneUsage(final Context context, String phone, final PhoneUsageListener
            phoneUsageListener) {
        // Searches _User for records whose notifyPhoneNum equals phone, excluding the current
        // user's id, so a user re-binding their own number is not blocked.
        AVQuery<MLUser> query = new AVQuery<>("_User");
        query.whereEqualTo("notifyPhoneNum", phone);
        query.whereNotEqualTo("objectId", getCurrentUserId());
        query.findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> list, AVException e) {
                if (e == null) {
                    // Any match fails with a "number in use" toast. A query error also fails,
                    // calling onFail before its network toast.
                    if (list.size() > 0) {
                        ToolKits.toast(context, "绑定失败,此号码已被使用");
                        phoneUsageListener.onFail();
                    } else {
                        phoneUsageListener.onSucceed();
                    }
                } else {
                    phoneUsageListener.onFail();
                    ToolKits.toast(context, "绑定失败，请检查网络");
                }
            }
        });
    }
}
