/*
 * Shows one lesson: an embedded video player, four tabbed fragments, and joining or buying,
 * collecting, sharing, exams and mission progress. A sticky MsgSendLesson event, delivered when
 * onCreate registers with EventBus, sets lessonId and any mission fields and calls setData.
 * setData fetches the lesson and settles isPay, isPayForPerson and isPayForCompany, sometimes
 * through getIsPayLesson, before initViewPager builds the tabs. Fragments and the activity then
 * exchange MsgLesson and MsgExam action codes, while mPlayHandler and runOnUiThread carry view
 * work to the main thread. Mission progress is sent once section progress and exam information
 * have both arrived.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.lecloud.skin.videoview.vod.UIVodVideoView;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.PurchaseLessonItemView;
import com.bravofen.fragment.ChapterFragment;
import com.bravofen.fragment.CircleQuestionListFragment;
import com.bravofen.fragment.LessonDetailsFragment;
import com.bravofen.model.AndroidErrorInfo;
import com.bravofen.model.Company;
import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.JoinLesson;
import com.bravofen.model.Lesson;
import com.bravofen.model.LessonLike;
import com.bravofen.model.MLUser;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.Section;
import com.bravofen.model.Subject;
import com.bravofen.model.message.MsgExam;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.model.message.MsgMission;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.BaseService;
import com.bravofen.service.ExamService;
import com.bravofen.service.LessonService;
import com.bravofen.service.MissionService;
import com.bravofen.service.ShareService;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.LeVideoLayoutParams;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are silenced for calls such as Resources.getColor(int), which is used below
 * to color the tab titles.
 */
@SuppressWarnings("deprecation")
public class LessonActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes for mPlayHandler; they only need to differ from one another, since
     * handleMessage switches on them.
     */
    private static final int PLAY_VIDEO = 0x111;
    private static final int REPLAY_VIDEO = 0x333;
    private static final int LODING_GONE = 0x222;
    private static final int STOP_VIDEO = 0x4444;
    /**
     * setData sends this with an 8000 ms delay as a timeout that closes the loading dialog if no
     * section event has closed it first.
     */
    private static final int DIALOG_CANCEL = 0x99999;
    private UIVodVideoView videoView;
    private RelativeLayout videoContainer;
    private ImageView ivPlay;
    private ImageView ivLesson;
    private ImageView ivLoding;
    private FloatingActionButton btnCreateCircle;
    private FloatingActionButton btnCreateQuestion;
    private FrameLayout layoutJoin;
    private RelativeLayout layoutExam;
    private ImageView ivBack;
    private ImageView ivShareLesson;
    private ImageView ivCollectLesson;
    private TextView tvExamInfo;
    private ViewPager viewPager;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    /**
     * Tab titles indexed by pager position; getPageTitle reads titles[position], so this array
     * must hold at least as many entries as the fragment list built in initViewPager, in the same
     * order as those fragments.
     */
    private String[] titles = {"章节", "详情", "动态", "提问"};
    private String lessonId;
    /**
     * Video id read from the intent extra; when it is non-empty, the play button and the no-access
     * branch of action 291 play this video directly instead of a lesson section.
     */
    private String vuid;
    private Lesson lesson;
    private LinearLayout head_layout;
    /**
     * Created on the main thread while the activity is instantiated, so the no-argument
     * constructor binds it to the main looper; the background subscriber posts STOP_VIDEO here so
     * that videoView is only touched on the UI thread.
     */
    private Handler mPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PLAY_VIDEO:
                    DebugUtils.printLogE("message:PLAY_VIDEO");
                    ivLesson.setVisibility(View.GONE);
                    ivPlay.setVisibility(View.GONE);
                    // Builds the source from the intent's vuid and the checkCode set in setData,
                    // so setData must have run before this message is handled.
                    videoView.setDataSource(getLetvBundle(vuid));
                    msg.getData();
                    break;
                case REPLAY_VIDEO:
                    DebugUtils.printLogE("message:REPLAY_VIDEO");
                    ivLesson.setVisibility(View.GONE);
                    // Unlike PLAY_VIDEO, this case only swaps the cover image for the loading
                    // indicator and sets no data source.
                    ivLoding.setVisibility(View.VISIBLE);
                    msg.getData();
                    break;
                case LODING_GONE:
                    DebugUtils.printLogE("message:LODING_GONE");
                    ivLesson.setVisibility(View.GONE);
                    ivPlay.setVisibility(View.GONE);
                    ivLoding.setVisibility(View.GONE);
                    break;
                case STOP_VIDEO:
                    DebugUtils.printLogE("message:STOP_VIDEO");
                    videoView.onPause();
                    break;
                // The timeout acts once: getSection also sets isCancelDialog when a section loads
                // or fails, so a dialog already closed there is not cancelled a second time.
                case DIALOG_CANCEL:
                    if (!isCancelDialog) {
                        isCancelDialog = true;
                        cancelLoading();
                    }
            }
        }
    };
    private String checkCode;
    /**
     * Every player event goes to handlePlayerEvent first and is then passed to showToastShortTest
     * and logged with its numeric code.
     */
    private VideoViewListener mVideoViewListener = new VideoViewListener() {
        @Override
        public void onStateResult(int event, Bundle bundle) {
            handlePlayerEvent(event, bundle);
            DebugUtils.showToastShortTest(LessonActivity.this, event+"   ");
            DebugUtils.printLogE("乐视状态  " + event);
        }
    };
    /**
     * Access flags shared by setData, getIsPayLesson, initViewPager, buyLesson, setBottomView and
     * the 140081 event. isPay means the user may watch; isPayForPerson and isPayForCompany record
     * whether that access comes from a personal join or ownership, or from a company join or admin
     * rights over the owning company.
     */
    private boolean isPayForPerson;
    private boolean isPay;
    private boolean isPayForCompany;
    /**
     * Filled by buyLesson from the cached company before any purchase call; it stays an empty
     * string when no company is cached and is passed to modifyBalance on every join path.
     */
    String companyId = "";
    /**
     * Set once the loading dialog has been closed by a section event or by the DIALOG_CANCEL
     * timeout; nothing in this class resets it.
     */
    private boolean isCancelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent format is set before setContentView inflates the layout, and the
        // keep-screen-on flag stops the display from sleeping while this page is open.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_lesson);

        // vuid is read before any click or event can use it; initView then creates every view that
        // the sticky event handler touches.
        vuid = getIntent().getStringExtra("vuid");
        initView();
        // Registration comes after initView because EventBus delivers a pending sticky
        // MsgSendLesson during register, and its handler runs setData, which touches views at
        // once. The isRegistered check keeps EventBus from throwing on a second registration of
        // the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            DebugUtils.printLogE("收到一个注册");
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Binds the views and click targets used throughout the class; initLe runs inside it, so
     * videoView exists before onResume, onPause or any player event reaches it.
     */
    private void initView() {
        ivPlay = (ImageView) findViewById(R.id.ivPlay);
        ivPlay.setOnClickListener(this);
        ivLesson = (ImageView) findViewById(R.id.imgLesson);
        ivLoding = (ImageView) findViewById(R.id.ivLoding);
        layoutJoin = (FrameLayout) findViewById(R.id.layoutJoin);
        btnCreateCircle = (FloatingActionButton) findViewById(R.id.btnCreateCircle);
        btnCreateQuestion = (FloatingActionButton) findViewById(R.id.btnCreateQuestion);

        layoutJoin.setOnClickListener(this);
        btnCreateCircle.setOnClickListener(this);
        btnCreateQuestion.setOnClickListener(this);

        layoutExam = (RelativeLayout) findViewById(R.id.layoutExam);
        layoutExam.setOnClickListener(this);
        tvExamInfo = (TextView) findViewById(R.id.tvExamInfo);
        initLe();
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivShareLesson = (ImageView) findViewById(R.id.ivShareLesson);
        ivCollectLesson = (ImageView) findViewById(R.id.ivCollectLesson);
        ivBack.setOnClickListener(this);
        ivShareLesson.setOnClickListener(this);
        ivCollectLesson.setOnClickListener(this);
    }

    /**
     * Creates the player view in code rather than from the layout and places it inside
     * videoContainer.
     */
    private void initLe() {
        videoContainer = (RelativeLayout) findViewById(R.id.videoContainer);
        videoView = new UIVodVideoView(LessonActivity.this);
        // computeContainerSize gives layout params for a 16:9 box, and the container's height is
        // taken from them so the container fits the player; onConfigurationChanged later resets
        // this height on each rotation.
        RelativeLayout.LayoutParams layoutParams =
                LeVideoLayoutParams.computeContainerSize(LessonActivity.this, 16, 9);
        ViewGroup.LayoutParams containerLayoutParams = videoContainer.getLayoutParams();
        containerLayoutParams.height = LeVideoLayoutParams.getVideoLayoutHeight(layoutParams);
        videoContainer.addView(videoView, layoutParams);
        // Attaching the listener routes every player state event through mVideoViewListener to
        // handlePlayerEvent.
        videoView.setVideoViewListener(mVideoViewListener);
    }

    /**
     * Reacts to the player's numeric event codes, and codes not listed are ignored. For codes 205
     * and 206 the bundle carries an int under status_code.
     */
    private void handlePlayerEvent(int event, Bundle bundle) {
        switch (event) {
            case 202:
                // On event 202 the section currently playing, which may still be null, is
                // broadcast as MsgLesson action 74565 to the other subscribers.
                EventBus.getDefault().post(new MsgLesson(74565, currentSection));
                break;

            case 205:
                // playback error
                ivPlay.setVisibility(View.VISIBLE);
                ivLesson.setVisibility(View.VISIBLE);
                // The toast appends the player's status_code, and the cover and play button come
                // back so the user can tap play again.
                DebugUtils.showToastShort(LessonActivity.this, "播放失败：" + bundle.getInt("status_code"));
                break;
            case 206:
                // player info; 500006 hides the loading indicator
                if (bundle.getInt("status_code") == 500006) {
                    ivLoding.setVisibility(View.GONE);
                }
                break;

            case 208:
                // playback started
                if (null != videoView) {
                    // On event 208 the view is started through onStart, after a null check on
                    // videoView.
                    videoView.onStart();
                }
                break;
        }
    }

    /**
     * Builds the tabs once the access flags are final; setData and getIsPayLesson call it from
     * their query callbacks. It returns early when the activity is finishing, because those
     * callbacks can arrive after the user has left.
     */
    private void initViewPager(final Lesson lesson, String missionId, String missonLessonId, String missonLessonSignId) {
        if (isFinishing()) {
            DebugUtils.printLogE("收到一个停止viewpager" + lesson.getObjectId());
            return;
        }
        DebugUtils.printLogE("收到一个初始化viewpager" + lesson.getObjectId());
        DebugUtils.printLogE("isPayForPerson:" + isPayForPerson + " isPayForCompany:" + isPayForCompany);
        boolean isShowJoinText = false;
        // For admins the details page gets a join prompt when they have access but not both
        // scopes, and the lesson was not opened from a mission. Example: an admin with only a
        // personal join has isPay true, isPayForPerson true and isPayForCompany false, so (!false
        // || !true) is true and the prompt is shown.
        if (UserService.getCurrentUser().getIsAdmin() == 1) {
            if (isPay && (!isPayForCompany || !isPayForPerson) && StringUtils.isEmpty(missionId)) {
                //展示加入乐课
                isShowJoinText = true;
            }
        }
        // Order must match titles and the positions in setBottomView: 0 ChapterFragment, 1
        // LessonDetailsFragment, 2 CircleQuestionListFragment with type 0, 3 the same class with
        // type 1.
        final List<Fragment> fragments = new ArrayList<>();
        // The chapter page gets one combined access flag, true when any of the three flags is set,
        // along with expired and the lesson's download setting.
        fragments.add(ChapterFragment.getInstance(lesson.getObjectId(),
                missionId, missonLessonId, missonLessonSignId,
                isPay || isPayForCompany || isPayForPerson, expired, lesson.getDownload()));
        fragments.add(LessonDetailsFragment.getInstance(lesson, isShowJoinText));
        CircleQuestionListFragment fragment2 = CircleQuestionListFragment.getInstance(lesson, 0, null);
        fragments.add(fragment2);
        CircleQuestionListFragment fragment3 = CircleQuestionListFragment.getInstance(lesson, 1, null);
        fragments.add(fragment3);
        // Refreshes the join bar and floating buttons now that the flags are settled;
        // currentPosition stays 0 until a tab is selected, so on first build both buttons are
        // hidden.
        setBottomView();
        viewPager = (ViewPager) findViewById(R.id.lessonViewpager);
        // The adapter hands out the prebuilt fragments instead of creating them in getItem, so the
        // list must live as long as the adapter.
        FragmentStatePagerAdapter mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        // A limit of 3 keeps all four pages attached, so switching tabs does not destroy and
        // recreate any of them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(mAdapter);
        // Each page change scrolls the shared NestedScrollView back to the top, so a new tab is
        // not shown at the previous tab's scroll offset.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((NestedScrollView) findViewById(R.id.nestedScrollView)).scrollTo(0, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        DebugUtils.printLogE("adapterSize" + mAdapter.getCount());
        // Tab styling runs only when the adapter has pages. The strip's first child is the
        // container of tab views, each cast to TextView; the strip forwards page changes to the
        // listener set here, and the first tab is colored by hand at the end because no
        // page-selected callback fires for the initial page.
        if (mAdapter.getCount() != 0) {
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            tabs.setViewPager(viewPager);
            final ViewGroup childAt = (ViewGroup) tabs.getChildAt(0);
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Only the selected tab gets the accent color; every other tab gets the
                    // secondary text color.
                    int size = childAt.getChildCount();
                    for (int i = 0; i < size; i++) {
                        ((TextView) childAt.getChildAt(i)).setTextColor(i == position
                                ? getResources().getColor(R.color.colorAccent)
                                : getResources().getColor(R.color.textColorSecondBlack));
                    }
                    // currentPosition is read by setBottomView, both here and on rotation, to
                    // decide which floating button to show.
                    currentPosition = position;
                    setBottomView();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            ((TextView) childAt.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorAccent));
        }

    }

    private int currentPosition = 0;

    /**
     * Convenience overload that assumes portrait; it is used after the pager is built and after
     * the 140081 payment event.
     */
    private void setBottomView() {
        setBottomView(Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The join bar is visible only while isPay is false. The circle button can appear only on page
     * 2 and the question button only on page 3, and only in portrait with isPay set; landscape
     * hides both. For example, page 3 in portrait with isPay shows the question button and hides
     * the circle button. In portrait without isPay, the page's own button is neither shown nor
     * hidden here.
     */
    private void setBottomView(int orientation) {
        if (isPay) {
            layoutJoin.setVisibility(View.GONE);
        } else {
            layoutJoin.setVisibility(View.VISIBLE);
        }
        switch (currentPosition) {
            case 0://章节
                btnCreateCircle.hide();
                btnCreateQuestion.hide();
                break;
            case 1://详情
                btnCreateCircle.hide();
                btnCreateQuestion.hide();
                break;
            case 2://动态
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (isPay) {
                        btnCreateCircle.show();//有权限才能创建圈子
                    }
                } else {
                    btnCreateCircle.hide();
                }
                btnCreateQuestion.hide();
                break;
            case 3://提问
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (isPay) {
                        btnCreateQuestion.show();//有权限才能创建提问
                    }
                } else {
                    btnCreateQuestion.hide();
                }
                btnCreateCircle.hide();
                break;
        }
    }

    /**
     * Set by checkCollectRecord, false for lessons opened from a mission; showVideoTitle reads it
     * so that returning to portrait does not bring back the collect button for them.
     */
    private boolean isShowCollect;

    /**
     * Shows the overlay buttons on the video, with the collect button following isShowCollect.
     */
    private void showVideoTitle() {
        ivBack.setVisibility(View.VISIBLE);
        ivShareLesson.setVisibility(View.VISIBLE);
        if (isShowCollect) {
            ivCollectLesson.setVisibility(View.VISIBLE);
        } else {
            ivCollectLesson.setVisibility(View.GONE);
        }
    }

    /**
     * Landscape hides all three overlay buttons, including collect, whatever isShowCollect says.
     */
    private void hideVideoTitle() {
        ivBack.setVisibility(View.GONE);
        ivShareLesson.setVisibility(View.GONE);
        ivCollectLesson.setVisibility(View.GONE);
    }

    private String playName = "";

    /**
     * Loads the lesson by lessonId, which getIntentData sets first. The loading dialog gets an 8 s
     * timeout through DIALOG_CANCEL, and the query includes the company, assistant and owner
     * pointers so later code can read their fields without fetching them separately.
     */
    private void setData() {
        showVideoTitle();
        // checkCode is derived from the lesson id and read by getLetvBundle for every playback
        // request, so it has to be set before any video plays.
        checkCode = lessonId + "_MachineMobile";
        playName = UserService.getCurrentUserId();
        showLoadingDialog("正在加载", false);
        mPlayHandler.sendEmptyMessageDelayed(DIALOG_CANCEL, 8000);
        AVQuery<Lesson> query = new AVQuery<>("Lesson");
        query.include("belongToCompany");
        query.include("assistant");
        query.include("belongToUser");
        // On success it shows the cover, checks the collect state and exams, then takes one of
        // three access paths before the pager is built. A missing lesson or a query error only
        // closes the dialog with a toast, and the pager is not built.
        query.getInBackground(lessonId, new GetCallback<Lesson>() {
            @Override
            public void done(Lesson la, AVException e) {
                if (e == null) {
                    if (la != null) {
                        lesson = la;
                        DebugUtils.printLogE("lesson:" + lesson.toString());
                        if (lesson.getImg() != null) {
                            UserService.displayOptionsBigImage(lesson.getImg().getUrl(), ivLesson);
                        }
                        checkCollectRecord();
                        setExamInfo();
                        // First path: access passed in by the opening event, or any mission,
                        // grants full access with both scope flags set.
                        if (isPay || !StringUtils.isEmpty(missionId)) {
                            isPayForPerson = true;
                            isPayForCompany = true;
                            //如果是任务来的，也是讲权限设为全
                            initViewPager(lesson, missionId, missonLessonId, missonLessonSignId);
                        } else if (lesson.getPrices() != null
                                && (lesson.getBelongToUser() == null
                                || !lesson.getBelongToUser().getObjectId().equals(UserService.getCurrentUserId())
                                || lesson.getCompany() != null)
                                && (UserService.getCurrentUser().getIsAdmin() != 1 || MLCache.getMyCompany() == null
                                || UserService.getCurrentUser().getIsAdmin() != 1 || MLCache.getMyCompany() == null)) {
                            // Second path: a priced lesson that is not the user's own personal
                            // lesson, opened by someone who is not an admin with a cached company,
                            // needs a JoinLesson lookup. Example: prices set, owner another user,
                            // user not an admin, so all three condition groups are true and
                            // getIsPayLesson runs.
                            DebugUtils.printLogE("isPayForPerson: keep going");
                            getIsPayLesson(lesson, missionId, missonLessonId, missonLessonSignId);
                        } else {
                            //免费课、自己的课或企业管理员
                            DebugUtils.printLogE("isPayForPerson: has access");
                            // Third path: no price list, the user's own lesson with no company, or
                            // an admin with a cached company; access is granted before the scopes
                            // are worked out.
                            isPay = true;
                            // Owning a lesson that has no company gives personal scope.
                            if (lesson.getBelongToUser().getObjectId().equals(UserService.getCurrentUserId())
                                    && lesson.getCompany() == null) {
                                isPayForPerson = true;
                                DebugUtils.printLogE("isPayForPerson:isPayForPerson");
                                DebugUtils.printLogE("isPayForPerson:lesson.getCompany()" + lesson.getCompany());
                            }
                            // Admins with a cached company get company scope when the lesson
                            // belongs to that company, and still query JoinLesson so existing
                            // joins can fill in the other scope; everyone else goes straight to
                            // the pager.
                            if (UserService.getCurrentUser().getIsAdmin() == 1 && MLCache.getMyCompany() != null) {
                                if (lesson.getCompany() != null && lesson.getCompany().getObjectId().equals(MLCache.getMyCompany().getObjectId())) {
                                    isPayForCompany = true;
                                    DebugUtils.printLogE("isPayForPerson:isPayForCompany");
                                }
                                getIsPayLesson(lesson, missionId, missonLessonId, missonLessonSignId);
                            } else {
                                DebugUtils.printLogE("isPayForPerson:" + isPayForPerson + " isPayForCompany:" + isPayForCompany);
                                initViewPager(lesson, missionId, missonLessonId, missonLessonSignId);
                            }
                        }

                    } else {
                        ToolKits.toast(LessonActivity.this, "课程不存在或已被删除");
                        cancelLoading();
                    }
                } else {
                    cancelLoading();
                    ToolKits.toast(LessonActivity.this, "网络错误");
                }
            }
        });
    }

    /**
     * Settles the access flags from JoinLesson records for this lesson that match the current user
     * or, for admins with a cached company, that company. Any record grants isPay, and each record
     * sets company scope if it has a company, otherwise personal scope if it has a user. Ownership
     * rules then add scope, and the pager is built. On a query error only a toast appears, and the
     * DIALOG_CANCEL timeout closes the loading dialog.
     */
    private void getIsPayLesson(final Lesson lesson,
                                final String missionId, final String missonLessonId, final String missonLessonSignId) {
        AVQuery<JoinLesson> userJoinQuery = new AVQuery<>("JoinLesson");
        // A user object with only its id set serves as the pointer value for whereEqualTo to match
        // against.
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        userJoinQuery.whereEqualTo("user", user);
        List<AVQuery<JoinLesson>> joinQuery = new ArrayList<>();
        joinQuery.add(userJoinQuery);
        if (MLCache.getMyCompany() != null) {
            if (UserService.getCurrentUser().getIsAdmin() == 1) {
                AVQuery<JoinLesson> companyJoinQuery = new AVQuery<>("JoinLesson");
                Company company = new Company();
                company.setObjectId(MLCache.getMyCompany().getObjectId());
                companyJoinQuery.whereEqualTo("company", company);
                joinQuery.add(companyJoinQuery);
            }
        }
        // AVQuery.or joins the user and company subqueries; the lesson condition added to the
        // combined query applies to both branches.
        AVQuery<JoinLesson> mainQuery = AVQuery.or(joinQuery);
        mainQuery.whereEqualTo("lesson", lesson);
        mainQuery.findInBackground(new FindCallback<JoinLesson>() {
            @Override
            public void done(List<JoinLesson> list, AVException e) {
                if (e == null) {
                    if (list != null && list.size() > 0) {
                        isPay = true;
                        // Example: an admin whose company joined and who never joined personally
                        // gets one record with a company, so isPayForCompany is true and
                        // isPayForPerson stays false.
                        for (JoinLesson joinLesson : list) {
                            if (joinLesson.getCompany() != null) {
                                isPayForCompany = true;
                            } else if (joinLesson.getUser() != null) {
                                isPayForPerson = true;
                            }
                        }
                        DebugUtils.printLogE("isPayForPerson:" + isPayForPerson + " isPayForCompany:" + isPayForCompany);
                    } else {
                        DebugUtils.printLogE("isPayForPerson: no join record");
                        //说明这个课没有join的记录
                        isPay = false;
                        isPayForPerson = false;
                        isPayForCompany = false;
                    }

                    // An admin of the owning company gets company scope and access back, even
                    // without a record.
                    if (lesson.getCompany() != null) {
                        if (UserService.getCurrentUser().getIsAdmin() == 1 && MLCache.getMyCompany() != null) {
                            if (lesson.getCompany().getObjectId().equals(MLCache.getMyCompany().getObjectId())) {
                                isPayForCompany = true;
                                isPay = true;
                            }
                        }
                    }
                    // The owner of a lesson with no company gets personal scope and access back.
                    if (lesson.getBelongToUser() != null
                            && lesson.getBelongToUser().getObjectId().equals(UserService.getCurrentUserId())
                            && lesson.getCompany() == null) {
                        isPayForPerson = true;
                        isPay = true;
                    }
                    initViewPager(lesson, missionId, missonLessonId, missonLessonSignId);
                } else {
                    ToolKits.toast(LessonActivity.this, "网络错误");
                }

            }
        });
    }

    /**
     * Builds the bundle that the player's setDataSource reads: a fixed playMode, the fixed uuid,
     * pu and userkey strings, the given vuid and the checkCode from setData.
     */
    private Bundle getLetvBundle(String vuid) {
        Bundle bundle = new Bundle();
        bundle.putInt("playMode", 10000);
        bundle.putString("vuid", vuid);
        bundle.putString("uuid", "YOUR_LECLOUD_UUID");
        String pu = "YOUR_LECLOUD_PU";
        bundle.putString("pu", pu);
        bundle.putString("checkCode", checkCode);
        bundle.putString("userkey", "YOUR_LECLOUD_USERKEY");
        return bundle;
    }

    /**
     * Must run on the main thread; the background subscriber reaches it through runOnUiThread. The
     * cover and play button give way to the loading indicator, which player event 206 with status
     * 500006 hides again. A section whose file exists locally plays from its absolute path,
     * otherwise the bundle with its vuid is used. The section is then broadcast as MsgLesson
     * action 2241348.
     */
    public void playVideo(Section section) {
        ivLesson.setVisibility(View.GONE);
        ivPlay.setVisibility(View.GONE);
        ivLoding.setVisibility(View.VISIBLE);
        Bundle bundleFile = getLetvBundle(section.getVUID());
        if (section.checkFileExist(this)) {
            String path = section.getLocalFile(this).getAbsolutePath();
            DebugUtils.printLogE("path:" + path);
            bundleFile.putString("path", path);
            videoView.setDataSource(path);
        } else {
            DebugUtils.printLogE("path:不存在");
            videoView.setDataSource(bundleFile);
        }
        DebugUtils.printLogE("乐视状态  " + "setDataSource");
        DebugUtils.printLogE("vuid:" + section.getVUID());
        MsgLesson msg = new MsgLesson(2241348);
        msg.setSection(section);
        EventBus.getDefault().post(msg);
    }

    /**
     * Runs when the join bar is tapped or a 140083 event arrives, and refreshes companyId from the
     * cache first. Without access, admins choose personal or company joining in a sheet, while
     * others join directly or go to purchase. With access, personal scope leads to a company join
     * (type 1) priced at index staffCountGrade, and company scope alone leads to a personal join
     * (type 0) priced at index 0. With isPay set but neither scope flag, nothing happens.
     */
    private void buyLesson() {
        if (MLCache.getMyCompany() != null) {
            companyId = MLCache.getMyCompany().getObjectId();
            DebugUtils.printLogE("isPayForPerson:" + "companyId" + companyId);
        } else {
            DebugUtils.printLogE("isPayForPerson:" + "companyId is nullll");
        }

        if (!isPay) {//课程处于未购买的状态

            // 管理员
            if (UserService.getCurrentUser().getIsAdmin() == 1) {
                ActionSheetDialog dialog = new ActionSheetDialog(this).builder().setTitle("选择参加方式").setCancelable(true).setCanceledOnTouchOutside(true);
                addPersonalItem(dialog);
                addCompanyItem(dialog);
                dialog.showPurchaseLessonItem();
            } else {
                // A null price list counts as "0", and prices are compared as strings, so only the
                // exact text "0" skips payment. Example: prices ["0", ...] joins at once through
                // modifyBalance, while ["99", ...] opens JoinLessonSelect with type 0.
                String price = lesson.getPrices() == null ? "0" : lesson.getPrices().get(0);
                if (price.equals("0")) {
                    LessonService.modifyBalance(LessonActivity.this,
                            UserService.getCurrentUserId(), 0, UserService.getCurrentUserId(),
                            lesson.getBelongToUser().getObjectId(), lesson.getObjectId(), "", 0, 0, companyId, lesson.getTitle(), null);
                } else {
                    //个人版方式的去购买课程的地方
                    goBuyActivity(0);
                }
            }
        } else {
            DebugUtils.printLogE("isPayForPerson:" + isPayForPerson + " isPayForCompany:" + isPayForCompany);
            if (isPayForPerson) {
                //个人参加 的课
                Company company = MLCache.getMyCompany();
                int staffCountGrade = company.getStaffCountGrade();
                DebugUtils.printLogE("isPayForPerson price:" + (lesson.getPrices() == null ? "0" : lesson.getPrices().get(staffCountGrade)));
                String price = lesson.getPrices() == null ? "0" : lesson.getPrices().get(staffCountGrade);
                if (price.equals("0")) {
                    LessonService.modifyBalance(LessonActivity.this,
                            UserService.getCurrentUserId(), 1, "",
                            lesson.getBelongToUser().getObjectId(),
                            lesson.getObjectId(), companyId, 0, 0, companyId, lesson.getTitle(), null);
                } else {
                    goBuyActivity(1);
                }

            } else if (isPayForCompany) {
                //只有企业参加,但是是以管理员身份买的，
                String price = lesson.getPrices() == null ? "0" : lesson.getPrices().get(0);
                if (price.equals("0")) {
                    LessonService.modifyBalance(LessonActivity.this,
                            UserService.getCurrentUserId(), 0, UserService.getCurrentUserId(),
                            lesson.getBelongToUser().getObjectId(), lesson.getObjectId(), "", 0, 0, companyId, lesson.getTitle(), null);
                } else {
                    //个人版方式的去购买课程的地方
                    goBuyActivity(0);
                }
            }
        }
    }

    /**
     * Opens JoinLessonSelect with the lesson's owner, id, title, owning company if there is one,
     * and the join type; the price extra comes from index 0 of the price list for both types.
     */
    private void goBuyActivity(int type) {
        Intent intent = new Intent(this, JoinLessonSelect.class);
        intent.putExtra("price", lesson.getPrices() == null ? "0" : lesson.getPrices().get(0));
        intent.putExtra("aboutUserId", lesson.getBelongToUser().getObjectId());
        intent.putExtra("lessonId", lesson.getObjectId());
        intent.putExtra("type", type);//0是个人加入，1企业员工加入
        intent.putExtra("lessonName", lesson.getTitle());
        if (lesson.getCompany() != null) {
            intent.putExtra("companyId", lesson.getCompany().getObjectId());
        }
        startActivity(intent);
    }

    /**
     * 添加 私人加入 item
     *
     * @param dialog
     */
    private void addPersonalItem(ActionSheetDialog dialog) {
        // The label shows the index-0 price, and the click handler reads the price again at click
        // time, skipping payment when it is "0".
        String yuan = "¥";
        final String price1 = yuan + (lesson.getPrices() == null ? "0" : lesson.getPrices().get(0));
        dialog.addSheetItem("个人参加", price1, "为自己购买观看权限", new PurchaseLessonItemView.OnPurchaseLessonItemClickListener() {
            @Override
            public void onClick(int which) {

                String price = lesson.getPrices() == null ? "0" : lesson.getPrices().get(0);
                if (price.equals("0")) {
                    //不用走支付流程
                    LessonService.modifyBalance(LessonActivity.this,
                            UserService.getCurrentUserId(), 0, UserService.getCurrentUserId(), lesson.getBelongToUser().getObjectId(), lesson.getObjectId(), "", 0, 0, companyId, lesson.getTitle(), null);
                } else {
                    //走支付流程
                    goBuyActivity(0);
                }
            }
        });
    }


    /**
     * 添加 企业加入 item
     *
     * @param dialog
     */
    private void addCompanyItem(ActionSheetDialog dialog) {
        // The cached company is read without a check, so it must exist whenever this item is
        // offered. Its staff count grade indexes the price list and is captured as final, so the
        // label and the click handler use the same index.
        Company company = MLCache.getMyCompany();
        final int staffCountGrade = company.getStaffCountGrade();
        String yuan = "¥";
        final String price2 = yuan + (lesson.getPrices() == null ? "0" : lesson.getPrices().get(staffCountGrade));
        DebugUtils.printLogE("isPayForPerson price:" + (lesson.getPrices() == null ? "0" : lesson.getPrices().get(staffCountGrade)));
        dialog.addSheetItem("企业参加", price2, "为企业所有人购买观看权限", new PurchaseLessonItemView.OnPurchaseLessonItemClickListener() {
            @Override
            public void onClick(int which) {
                //企业参加 方式
                String price = lesson.getPrices() == null ? "0" : lesson.getPrices().get(staffCountGrade);
                if (price.equals("0")) {
                    //不用走支付流程
                    LessonService.modifyBalance(LessonActivity.this,
                            UserService.getCurrentUserId(), 1, "",
                            lesson.getBelongToUser().getObjectId(),
                            lesson.getObjectId(), companyId, 0, 0, companyId, lesson.getTitle(), null);
                } else {
                    //走支付流程
                    goBuyActivity(1);
                }
            }
        });
    }

    /**
     * Sharing needs both the lesson and a current section, which section events set. Otherwise the
     * toast tells a lesson with no section (isNotSection) apart from one still loading.
     */
    private void shareLesson() {
        if (lesson != null && currentSection != null) {
            ShareService.startShare(this, lesson, currentSection);
        } else if (isNotSection) {
            DebugUtils.showToastShort(this, getString(R.string.lesson_not_setion));
        } else {
            DebugUtils.showToastShort(this, getString(R.string.lesson_not_loading));
        }
    }
    /**
     * Toggles the user's collect record. The query finds LessonLike rows for this lesson and user;
     * if there are none, one is created and saved, otherwise the first match is deleted by id.
     * Each callback closes the loading dialog, and on success updates the button's selected state
     * and the MLContext cache so both follow the server.
     */
    private void collectLesson() {
        if (lesson == null) {
            DebugUtils.showToastShort(this, getString(R.string.lesson_not_loading));
        } else {
            showLoadingDialog();
            AVQuery<LessonLike> query = new AVQuery<>("LessonLike");
            query.whereEqualTo("lesson", lesson);
            query.whereEqualTo("user", UserService.getCurrentUser());
            query.findInBackground(new FindCallback<LessonLike>() {
                @Override
                public void done(List<LessonLike> avObjects, AVException e) {
                    if (e == null) {
                        if (avObjects.size() <= 0) {
                            LessonLike lessonLike = new LessonLike();
                            MLUser mlUser = new MLUser();
                            mlUser.setObjectId(UserService.getCurrentUserId());
                            MLUser topicUser = new MLUser();
                            topicUser.setObjectId(lesson.getBelongToUser().getObjectId());
                            lessonLike.setUser(mlUser);
                            lessonLike.setLesson(lesson);
                            lessonLike.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    cancelLoading();
                                    if (e == null) {
                                        MLContext.saveLessonLikeID(lesson.getObjectId());
                                        MLContext.saveLike("like_type_lesson", lesson.getObjectId());
                                        ToolKits.toast(LessonActivity.this, "收藏课程成功");
                                        ivCollectLesson.setSelected(true);
                                    } else {
                                        showNetExceptionToast();
                                    }
                                }
                            });
                        } else {
                            LessonLike lessonLike = new LessonLike();
                            // deleteInBackground only needs an id, so a new LessonLike carrying
                            // the found row's id is the one deleted.
                            lessonLike.setObjectId(avObjects.get(0).getObjectId());
                            lessonLike.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(AVException e) {
                                    cancelLoading();
                                    if (e == null) {
                                        ToolKits.toast(LessonActivity.this, "已取消收藏课程");
                                        ivCollectLesson.setSelected(false);
                                        MLContext.deleteLessonLikeID(lesson.getObjectId());
                                        MLContext.deleteLike("like_type_lesson", lesson.getObjectId());
                                    } else {
                                        showNetExceptionToast();
                                    }
                                }
                            });
                        }
                    } else {
                        cancelLoading();
                        showNetExceptionToast();
                    }
                }
            });
        }
    }

    /**
     * Mission lessons hide the collect button and skip the query. Otherwise, when a row for this
     * lesson exists, the button is marked selected and the id cached; after any successful query
     * the button is shown, and on a query error its visibility is left unchanged.
     */
    private void checkCollectRecord() {
        if (!StringUtils.isEmpty(missonLessonId)) {
            ivCollectLesson.setVisibility(View.GONE);
            DebugUtils.printLogE("lesson", "有mission");
            isShowCollect = false;
        } else {
            isShowCollect = true;
            DebugUtils.printLogE("lesson", "没mission");
            AVQuery<LessonLike> query = new AVQuery<>("LessonLike");
            MLUser user = new MLUser();
            user.setObjectId(UserService.getCurrentUserId());
            query.whereEqualTo("lesson", lesson);
            query.whereEqualTo("user", user);
            query.findInBackground(new FindCallback<LessonLike>() {
                @Override
                public void done(List<LessonLike> list, AVException e) {
                    if (e == null) {
                        if (list.size() > 0) {
                            for (LessonLike tempLessonLike : list) {
                                if (tempLessonLike.getLesson().getObjectId().equals(lesson.getObjectId())) {
                                    MLContext.saveLessonLikeID(lesson.getObjectId());
                                    ivCollectLesson.setVisibility(View.VISIBLE);
                                    ivCollectLesson.setSelected(true);
                                    DebugUtils.printLogE("lesson", "menu_lesson_collect");
                                    return;
                                }
                            }
                        }
                        ivCollectLesson.setVisibility(View.VISIBLE);
                        DebugUtils.printLogE("lesson", "menu_lesson");
                    }
                }
            });
        }
    }

    private String missionId;
    private String missonLessonId;
    private String missonLessonSignId;
    private MissionLesson missionLesson;
    /**
     * startProgress is the mission progress passed in by event 103, and endProgress is the last
     * value computed by updateProgress; onDestroy compares the two to decide whether to announce a
     * change.
     */
    private int startProgress;
    private int endProgress;
    /**
     * Taken from the opening event; goExam refuses to start an exam while it is true.
     */
    private boolean expired;
    /**
     * Time of the last back press in landscape, used for the 2000 ms double-press check in
     * onKeyDown.
     */
    private long lastTime;
    /**
     * exam and examRecord are set by setExamInfo or a 295 MsgExam event; a non-null record means
     * the exam is finished.
     */
    private Exam exam;
    private ExamRecord examRecord;
    /**
     * Readiness flags for section progress (action 612) and exam information; the first progress
     * update waits until both are true, whichever arrives second triggering it, while action 765
     * updates without waiting.
     */
    private boolean isGetSectionSize;
    private boolean isGetExamInfo;
    /**
     * Raw progress last reported by a MsgLesson event, before updateProgress applies the exam
     * adjustment.
     */
    private int progress;
    /**
     * True when a section event reported no section or a load failure; it selects the toast shown
     * by share and play.
     */
    private boolean isNotSection = false;
    /**
     * Section last loaded or played; sharing needs it and player event 202 broadcasts it.
     */
    private Section currentSection;

    /**
     * Marks exam information as ready and, if section progress already arrived through action 612,
     * sends the update now; together with case 612, whichever of the two comes second triggers it.
     */
    private void examUpdateProgress() {
        isGetExamInfo = true;
        if (isGetSectionSize) {
            updateProgress(progress);
        }
    }

    /**
     * Looks up exams for the lesson, then the records for those exams under the mission lesson id.
     * When records come back, the last one in the list supplies exam and examRecord. When the
     * record lookup fails, the last exam with status 0 and publish status 1 is shown as
     * unfinished. With no exams only readiness is marked; if the first lookup fails readiness is
     * not marked, so action 612 alone will not send progress.
     */
    private void setExamInfo() {
        ExamService.checkExam(lesson.getObjectId(), new ExamService.ExamListener() {
            @Override
            public void onSucceed(Object object) {
                final ArrayList<Exam> exams = new ArrayList<Exam>();
                // The listener hands back an untyped object, which is cast here to a collection of
                // exams.
                exams.addAll((Collection<? extends Exam>) object);
                if (exams.size() > 0) {
                    ExamService.checkExamRecord(exams, missonLessonId, new ExamService.ExamListener() {
                        @Override
                        public void onSucceed(Object object) {
                            List<ExamRecord> recordList = (List<ExamRecord>) object;
                            for (ExamRecord examRecord:recordList) {
                                exam = examRecord.getBelongToExam();
                                LessonActivity.this.examRecord = examRecord;
                            }
                            setExamCountView();
                            examUpdateProgress();
                        }

                        @Override
                        public void onFail() {
                            for (Exam tempExam:exams) {
                                if (tempExam.getExamStatus() == 0 && tempExam.getPublishStatus() == 1) {
                                    exam = tempExam;//有考试没提交 展示考试
                                    setExamCountView();
                                }
                            }
                            examUpdateProgress();
                        }
                    });
                } else {
                    DebugUtils.printLogE("没有考试");
                    examUpdateProgress();
                }
            }

            @Override
            public void onFail() {
                DebugUtils.printLogE("获取考试信息异常，请退出后重试");
            }
        });
    }

    /**
     * A new intent is only logged; its extras, including vuid, are not read again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugUtils.printLogE("收到一个 onNewIntent ");
    }

    /**
     * Lifecycle calls are forwarded so the player pauses and resumes together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        videoView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.onResume();
    }

    /**
     * For mission lessons whose progress changed since opening, posts the mission lesson id as
     * MsgMissionLesson action 146, and MsgMission action 2184 as well when progress reached 100.
     * Example: opened at 40 and left at 100 posts both; opened and left at 40 posts nothing. The
     * activity has already unregistered, so only other subscribers receive these.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (videoView != null) {
            videoView.onDestroy();
        }
        if (startProgress != endProgress && !StringUtils.isEmpty(missonLessonId)) {
            MsgMissionLesson msgMissionLesson = new MsgMissionLesson(146);
            msgMissionLesson.setMissionLessonId(missonLessonId);
            EventBus.getDefault().post(msgMissionLesson);
            if (endProgress == 100) {
                MsgMission msgMission = new MsgMission(2184);
                EventBus.getDefault().post(msgMission);
            }
        }
    }

    /**
     * Unregisters before finishing so no further events reach the closing activity; onDestroy
     * checks isRegistered and does not unregister twice.
     */
    @Override
    public void finish() {
        EventBus.getDefault().unregister(this);
        super.finish();
    }

    /**
     * Android calls this, instead of recreating the activity, only for changes the activity
     * declares it handles. Portrait restores the overlay buttons and the video height, while
     * landscape hides them and uses the full screen height. The player is told after the container
     * is resized, and setBottomView gets the real orientation so that landscape hides both
     * floating buttons.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showVideoTitle();
            videoContainer.getLayoutParams().height = LeVideoLayoutParams.getVideoLayoutHeight(this);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideVideoTitle();
            videoContainer.getLayoutParams().height = ToolKits.getScreenHeight(this);
        }
        if (null != videoView) {
            videoView.onConfigurationChanged(newConfig);
        }
        setBottomView(newConfig.orientation);
    }

    /**
     * In landscape, back needs two presses within 2000 ms: the first stores the time and shows a
     * toast, and a second one in time finishes. Example: presses at 0 and 1500 ms finish, while
     * presses at 0 and 2500 ms only toast again. Portrait finishes with the exit transition. Back
     * is not passed to super.onKeyDown, so the default back handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DebugUtils.printLogE("当前横屏");
                if (new Date().getTime() - lastTime > 2000) {
                    lastTime = new Date().getTime();
                    DebugUtils.showToastShort(LessonActivity.this, "在按一次退出");
                } else {
                    finish();
                }
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                DebugUtils.printLogE("当前竖屏");
                ActivityCompat.finishAfterTransition(this);
            }
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * A non-null examRecord gives the bar the accent background and the finished text; otherwise
     * it gets the red background and the unfinished text.
     */
    private void setExamCountView() {
        layoutExam.setVisibility(View.VISIBLE);
        if (examRecord != null) {
            layoutExam.setBackgroundResource(R.drawable.selector_color_accent);
            tvExamInfo.setText("考试已完成");
        } else {
            layoutExam.setBackgroundResource(R.drawable.selector_color_red);
            tvExamInfo.setText("考试未完成");
        }
    }


    /**
     * Posts MsgLesson action 153; the reply is handled in getSection as action 459 or 306.
     */
    private void checkIsReadAll() {
        DebugUtils.printLogE("发送检查学习记录");
        EventBus.getDefault().post(new MsgLesson(153));
    }

    /**
     * Reached from action 306 once all sections are done, and does nothing without an exam.
     * Without a record the exam opens unless expired; with a record the result screen opens. Both
     * first stop the video through action 4660, and isScorePublic is true unless a mission lesson
     * sets it. The two screens use differently cased keys, "exam" and "Exam".
     */
    private void goExam() {
        if (exam != null) {
            if (examRecord == null) {
                if (expired) {
                    DebugUtils.showToastShort(LessonActivity.this, "不在学习时间内，无法参加考试");
                } else {
                    //停止视频
                    EventBus.getDefault().post(new MsgLesson(4660));
                    //考试没完成
                    Intent intentExam = new Intent(this, ExamCoverActivity.class);
                    intentExam.putExtra("exam", exam);
                    if (missionLesson == null) {
                        intentExam.putExtra("isScorePublic", true);
                    } else {
                        intentExam.putExtra("isScorePublic", missionLesson.getIsScorePublic() == 1);
                    }
                    startActivity(intentExam);
                }
            } else {
                //考试已完成
                EventBus.getDefault().post(new MsgLesson(4660));
                Intent intentExamRecord = new Intent(LessonActivity.this, ExamRecordActivity.class);
                intentExamRecord.putExtra("Exam", exam);
                intentExamRecord.putExtra("ExamRecord", examRecord);
                if (missionLesson != null) {
                    intentExamRecord.putExtra("isScorePublic", missionLesson.getIsScorePublic() == 1);
                } else {
                    intentExamRecord.putExtra("isScorePublic", true);
                }
                startActivity(intentExamRecord);
            }
        }
    }

    /**
     * Turns raw section progress into mission progress. With an exam record it adds 20 and reports
     * the exam as finished; with no exam at all it scales by 10/8 in integer math; with an
     * unfinished exam it leaves the value unchanged. Results are capped at 100. Examples: 80 with
     * a record gives 100, 60 with no exam gives 75, 80 with a pending exam stays 80.
     */
    private void updateProgress(int progress) {
        int isFinishExam = 0;
        if (examRecord != null) {
            isFinishExam = 1;
            progress = progress+20;
        } else if (exam == null) {
            progress = progress * 10 / 8;
        }
        if (progress > 100) {
            progress = 100;
        }
        endProgress = progress;
        DebugUtils.printLogE("startProgress" + startProgress);
        // The server call is skipped only when the result equals a non-zero startProgress, so with
        // a starting value of 0 every result is sent, including 0.
        if (endProgress == startProgress && startProgress != 0) {
            DebugUtils.printLogE("和原来进度一样  不更新" + progress);
        } else {
            DebugUtils.printLogE("missonLessonId:" + missonLessonId
                    + " isFinishExam:" + isFinishExam + " progress:" + progress
                    + "userId:" + UserService.getCurrentUserId());
            MissionService.updateProgress(missonLessonId, isFinishExam, progress, new BaseService.ServiceListener() {
                @Override
                public void onSucceed(Object object) {
                    DebugUtils.showToastShortTest(LessonActivity.this, "更新进度成功" + endProgress);
                }

                @Override
                public void onFail(String failMsg) {
                    DebugUtils.showToastShortTest(LessonActivity.this, "更新进度失败" + failMsg);
                }
            });
        }
    }

    /**
     * Runs on the main thread. Action 295 takes a loaded or just-submitted exam record and
     * refreshes the bar and, for mission lessons, the progress. Action 297 submits answers: exams
     * of type 1 go through commitWenjuan, and others are scored here and sent with commitExam.
     * Both report success by posting a new 295 event, so state changes in one place, and report
     * failure as 298.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getExam(MsgExam msg) {
        switch (msg.getAction()) {
            case 295:
                // exam record loaded
                exam = msg.getExam();
                ExamRecord examRecord = msg.getExamRecord();
                this.examRecord = examRecord;
                setExamCountView();
                if (!StringUtils.isEmpty(missonLessonId)) {
                    updateProgress(progress);
                }
                break;
            case 297:
                // commit exam
                final Exam commitExam = msg.getExam();
                final ArrayList<String> answerList = msg.getAnswerList();
                final ArrayList<Subject> subjects = msg.getSubjects();
                if (commitExam.getType() == 1) {
                    ExamService.commitWenjuan(commitExam, answerList, new ExamService.ExamListener() {
                        @Override
                        public void onSucceed(Object object) {
                            ExamRecord examRecord = (ExamRecord) object;
                            MsgExam msg = new MsgExam(295);
                            msg.setExamRecord(examRecord);
                            msg.setExam(commitExam);
                            EventBus.getDefault().post(msg);
                        }

                        @Override
                        public void onFail() {
                            EventBus.getDefault().post(new MsgExam(298));
                        }
                    });
                } else {
                    // Each subject is compared with the answer at the same index, so answerList
                    // must be at least as long as subjects. Correct answers add the subject's
                    // score and their 1-based position. Example: scores 10, 20 and 30 with the
                    // first and third right give rightNum 40, rightList [1, 3] and wrongList [2].
                    int rightNum = 0;
                    final ArrayList<Integer> rightList = new ArrayList<>();
                    final ArrayList<Integer> wrongList = new ArrayList<>();

                    for (int i = 0; i < subjects.size(); i++) {
                        if (subjects.get(i).getAnswer().equals(answerList.get(i))) {
                            rightNum += subjects.get(i).getScore();
                            rightList.add(i + 1);
                        } else {
                            wrongList.add(i + 1);
                        }
                    }
                    final int finalRightNum = rightNum;
                    ExamService.commitExam(UserService.getCurrentUserId(), exam.getObjectId(), 0, answerList, rightNum, rightList, wrongList, missonLessonId, new BaseService.ServiceListener() {
                        @Override
                        public void onSucceed(Object object) {
                            DebugUtils.printLogE("考试提交成功");
                            // The server reply carries the new record id under data.examRecordId;
                            // a local ExamRecord is built from it and the submitted values rather
                            // than fetched again.
                            try {
                                JSONObject jsonObject = (JSONObject) object;
                                String examRecordId = jsonObject.getJSONObject("data").getString("examRecordId");
                                ExamRecord examRecord = new ExamRecord();
                                examRecord.setObjectId(examRecordId);
                                examRecord.setBelongToUser(UserService.getCurrentUser());
                                examRecord.setBelongToExam(commitExam);
                                examRecord.setAnswer(answerList);
                                examRecord.setScore(finalRightNum);
                                examRecord.setRightNum(rightList);
                                examRecord.setWrongNum(wrongList);
                                examRecord.setBelongToMissionLesson(missonLessonId);

                                MsgExam msg = new MsgExam(295);
                                msg.setExam(commitExam);
                                msg.setExamRecord(examRecord);
                                EventBus.getDefault().post(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AndroidErrorInfo androidErrorInfo = new AndroidErrorInfo("考试成功后 数据解析异常", "考试成功后刷新ExamRecord时 数据解析异常", object.toString());
                                androidErrorInfo.saveInBackground();
                                EventBus.getDefault().post(new MsgExam(299));
                                finish();
                            }
                        }

                        @Override
                        public void onFail(String failMsg) {
                            DebugUtils.printLogE("考试提交失败");
                            MsgExam msg = new MsgExam(298);
                            msg.setFailMsg(failMsg);
                            EventBus.getDefault().post(msg);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Receives the sticky event that opens a lesson; removing it keeps it from reaching the next
     * LessonActivity to register. Its ids, flags and starting progress are copied before setData
     * runs, because setData and its callbacks read them.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getIntentData(MsgSendLesson event) {
        switch (event.getAction()) {
            case 102:
                // opened with a lesson id
                EventBus.getDefault().removeStickyEvent(event);
                lessonId = event.getLessonId();
                isPay = event.isPlay();
                expired = event.isExpired();
                DebugUtils.printLogE("收到一个lesson" + event.getLessonId());
                setData();
                break;
            case 103:
                // opened from a mission lesson sign
                EventBus.getDefault().removeStickyEvent(event);
                boolean flag = event.isPlay();
                MissionLessonSign missionLessonSign = event.getMissionLessonSign();
                missionLesson = missionLessonSign.getBelongToMissionLesson();
                lessonId = missionLesson.getLesson().getObjectId();
                missionId = missionLesson.getMission().getObjectId();
                missonLessonId = missionLesson.getObjectId();
                missonLessonSignId = missionLessonSign.getObjectId();
                isPay = flag;
                // startProgress becomes the baseline that updateProgress and onDestroy compare
                // against.
                startProgress = event.getProgress();
                expired = event.isExpired();
                setData();
                DebugUtils.printLogE("收到一个MissionLesson" + missionLesson.getLesson().getObjectId());
                break;
        }
    }

    /**
     * Runs on a background thread (EventBus's own when posted from the main thread, otherwise the
     * posting thread), so view work goes through runOnUiThread or mPlayHandler. Events that arrive
     * while the activity is finishing are dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void getSection(final MsgLesson msg) {
        if (isFinishing()) {
            return;
        }

        switch (msg.getAction()) {
            case 4758:
                // section loaded
                currentSection = msg.getSection();
                isNotSection = currentSection == null;
                cancelLoading();
                // Closing the dialog here also disarms the DIALOG_CANCEL timeout.
                isCancelDialog = true;
                break;
            case 30481:
                // section load failed
                isNotSection = true;
                cancelLoading();
                isCancelDialog = true;
                break;
            case 765:
                // Saved progress is sent at once, without waiting for exam information.
                progress = msg.getProgress();
                updateProgress(progress);
                DebugUtils.printLogE("收到 ACTION_SAVE_PROGRESS_PECORD_SUCCEED  " + progress + "isGetExamInfo  " + isGetExamInfo);
                break;
            case 612:
                // Initial progress waits for exam information; examUpdateProgress sends it if that
                // arrives later.
                isGetSectionSize = true;
                progress = msg.getProgress();
                if (isGetExamInfo) {
                    updateProgress(progress);
                }
                DebugUtils.printLogE("收到 ACTION_SET_PROGRESS  " + progress + "isGetExamInfo  " + isGetExamInfo);
                break;
            case 4660:
                // stop video
                mPlayHandler.sendEmptyMessage(STOP_VIDEO);
                break;
            case 459:
                // not all sections finished
                runOnUiThread(new Runnable() {
                    public void run() {
                        DebugUtils.showToastShort(LessonActivity.this, "需要完成所有章节后才能参加考试");
                    }
                });
                DebugUtils.printLogE("收到学习未完成");
                break;
            case 306:
                // all sections finished
                runOnUiThread(new Runnable() {
                    public void run() {
                        goExam();
                    }
                });
                DebugUtils.printLogE("收到学习完成");
                break;
            case 140081:
                // lesson paid
                isPay = true;
                if (msg.getIsPayForPerson()) {
                    isPayForPerson = true;
                } else if (msg.getIsPayForCompany()) {
                    isPayForCompany = true;
                }
                DebugUtils.printLogE("ACTION_PAY_LESSON isPayForPerson:" + isPayForPerson + " isPayForCompany:" + isPayForCompany);
                boolean isShowJoinText = false;
                // Admins get MsgLesson action 140082 carrying the join prompt rule from
                // initViewPager, without its mission check.
                if (UserService.getCurrentUser().getIsAdmin() == 1) {
                    if (isPay && (!isPayForCompany || !isPayForPerson)) {
                        //展示加入乐课
                        isShowJoinText = true;
                    }
                    MsgLesson msgLesson = new MsgLesson(140082);
                    msgLesson.setIsShowJoinText(isShowJoinText);
                    EventBus.getDefault().post(msgLesson);
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On the UI thread the join bar is hidden, now that isPay is set.
                        setBottomView();
                    }
                });

                break;
            case 140083:
                // buy lesson requested
                runOnUiThread(new Runnable() {
                    public void run() {
                        buyLesson();
                    }
                });
                break;
            case 291:
                DebugUtils.printLogE("ACTION_PLAY_VIDEO");
                // A section plays when the user has access or the section's status is 1, and only
                // then becomes currentSection. Otherwise the intent's vuid is played if present,
                // or a join toast is shown.
                if ((isPay || msg.getSection().getStatus() == 1)) {
                    currentSection = msg.getSection();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playVideo(msg.getSection());
                        }
                    });
                } else {
                    if (!StringUtils.isEmpty(vuid)) {
                        final Section section = new Section();
                        section.setVUID(vuid);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                playVideo(section);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                DebugUtils.showToastShort(LessonActivity.this, getString(R.string.lesson_need_join));
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutExam:
                //发送命令，查询当前课程是否已学完
                checkIsReadAll();
                break;
            case R.id.ivPlay:
                // Play prefers the intent's vuid; otherwise a loaded lesson with access posts
                // action 139270 with no section instead of playing directly. The failure toasts
                // are checked in order, so a missing join is reported before a missing section.
                if (!StringUtils.isEmpty(vuid)) {
                    final Section section = new Section();
                    section.setVUID(vuid);
                    playVideo(section);
                } else if (lesson != null && isPay) {
                    EventBus.getDefault().post(new MsgLesson(139270, null));
                } else if (!isPay) {
                    DebugUtils.showToastShort(LessonActivity.this, getString(R.string.lesson_need_join));
                } else if (isNotSection) {
                    DebugUtils.showToastShort(LessonActivity.this, getString(R.string.lesson_not_setion));
                } else {
                    DebugUtils.showToastShort(LessonActivity.this, getString(R.string.lesson_not_loading));
                }
                String current = "当前章节：";
                DebugUtils.printLogE(current + (currentSection == null ? " null" : "no null"));
                break;
            case R.id.ivBack:
                ActivityCompat.finishAfterTransition(this);
                break;
            case R.id.ivShareLesson:
                shareLesson();
                break;
            case R.id.ivCollectLesson:
                collectLesson();
                break;
            case R.id.layoutJoin:
                buyLesson();
                break;
            case R.id.btnCreateCircle:
                // setBottomView shows this button only on page 2 of a built pager, by which time
                // lesson is set.
                Intent intent = new Intent(LessonActivity.this, CreateCircleActivity.class);
                intent.putExtra("type", CreateCircleActivity.TYPE_CIRCLE);
                intent.putExtra("id", lesson.getObjectId());
                intent.putExtra("name", lesson.getTitle());
                startActivity(intent);
                break;
            case R.id.btnCreateQuestion:
                Intent intent2 = new Intent(LessonActivity.this, CreateCircleActivity.class);
                intent2.putExtra("type", CreateCircleActivity.TYPE_QUESTION);
                intent2.putExtra("id", lesson.getObjectId());
                intent2.putExtra("name", lesson.getTitle());
                // The question screen also gets the owner's id and, when there are any, the
                // trimmed assistant ids loaded through the assistant include in setData.
                intent2.putExtra("userid", lesson.getBelongToUser().getObjectId());
                if (lesson.getAssistant() != null && lesson.getAssistant().size() > 0) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (MLUser user : lesson.getAssistant()) {
                        strings.add(user.getObjectId().trim());
                    }
                    DebugUtils.printLogE("createCircle assistantId:" + strings);
                    intent2.putExtra("assistantId", strings);
                }

                startActivity(intent2);
                break;
        }
    }
}
