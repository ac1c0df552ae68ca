/*
 * Shows the chapters and sections of one lesson in an expandable list and links that list to the
 * player and other screens through EventBus `MsgLesson` messages. `getInstance` packs the
 * arguments, `onCreateView` registers for events and reads them, and `onActivityCreated` builds
 * the views and starts `getChapter`. When a mission id is present, `getSectionRecord` then loads
 * the user's completion records into `sectionRecord`, a map the adapter shares, and posts
 * progress. Clicking a section goes through `playVideo`, which posts a play message for videos, or
 * opens a local document or `watchOnLine`. `getSection` handles incoming actions: it checks
 * completion, marks and saves finished sections through `saveMissionProgressRecord`, highlights a
 * section, plays the first section and unlocks paid content.
 */
package com.bravofen.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bravofen.R;
import com.bravofen.adapter.ChapterELVAdapter;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.AndroidErrorInfo;
import com.bravofen.model.Chapter;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionProgressRecord;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.service.BaseService;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.ui.DownloadActivity;
import com.bravofen.ui.WebViewActivity;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 课程章节目录 （课程的章，节）
 *
 */
public class ChapterFragment extends Fragment {

    private ExpandableListView listviewChapter;
    private ChapterELVAdapter mAdapter;
    private String lessonId;//课程id
    private String missonId;//任务id
    private String missonLessonId;//任务中的课程
    /**
     * Read from the arguments in getIntentData.
     */
    private String missonLessonSignId;
    private boolean isPay;
    /**
     * When true, playVideo skips the switch warning and action 74565 records nothing.
     */
    private boolean expired;
    private Button btnCache;
    /**
     * Maps a section objectId to true once it is finished. Only true values are put, and entries
     * are removed again if saving fails. The adapter receives this same map, so changes show after
     * notifyDataSetChanged.
     */
    private HashMap<String, Boolean> sectionRecord = new HashMap<>();
    private List<Chapter> chapters = new ArrayList<>();
    /**
     * Count of all sections gathered in getSectionRecord. It stays 0 when there is no mission, so
     * action 153 then answers 306 at once.
     */
    private int sectionsSize = 0;
    private ArrayList<Section> sections;
    boolean lastSectionIsRead = false;// 标记上一次打开的课程是否已经学习完成
    Section lastSection = null;//标记上一次播放的section
    private LinearLayout mLayoutNull;
    private ImageView ivNull;
    private TextView tvNull;
    private boolean isPlaying;
    /**
     * Created in each onCreateView, shown by watchOnLine before the web view opens, and dismissed
     * in onResume when the user comes back.
     */
    private LoadingDailog dailog;
    /**
     * Only the value 1 allows caching; a missing argument reads as 0.
     */
    private int isDownload;
    /**
     * The Bundle keys used here must match those read back in getIntentData.
     */
    public static ChapterFragment getInstance(String lessonId, String missonId, String missonLessonId,
                                              String missonLessonSignId, boolean isPay, boolean expired, int isDownload) {
        ChapterFragment chapterFragment = new ChapterFragment();
        Bundle bundle = new Bundle();
        bundle.putString("lessonId", lessonId);
        bundle.putString("missonId", missonId);
        bundle.putString("missonLessonId", missonLessonId);
        bundle.putString("missonLessonSignId", missonLessonSignId);
        bundle.putBoolean("isPay", isPay);
        bundle.putBoolean("expired", expired);
        bundle.putInt("isDownload", isDownload);
        chapterFragment.setArguments(bundle);
        return chapterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onCreateView can run again for the same instance when its view is recreated, but
        // unregistering only happens in onDestroy. Registering the same subscriber twice makes
        // EventBus throw, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        dailog = ToolKits.createLoadingDialog(getActivity(), "正在加载");
        View view = inflater.inflate(R.layout.fragment_new_chapter, null);
        // Arguments are read here so that missonId, isPay and isDownload are set before initView
        // uses them in onActivityCreated.
        getIntentData();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the loading dialog shown by watchOnLine once the fragment resumes after
        // WebViewActivity.
        if (dailog != null&&dailog.isShowing()) {
            dailog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because the getChapter callback uses mAdapter and
        // listviewChapter.
        initView();
        getChapter();
    }

    private void initView() {
        listviewChapter = (ExpandableListView) getView().findViewById(R.id.listViewChapter);
        btnCache = (Button) getView().findViewById(R.id.btnCache);
        // The adapter holds the same chapters list and sectionRecord map, so later changes to them
        // only need notifyDataSetChanged. The boolean is true only when a mission id is set.
        mAdapter = new ChapterELVAdapter(getActivity(), chapters, !StringUtils.isEmpty(missonId), sectionRecord, isPay);
        listviewChapter.setAdapter(mAdapter);
        listviewChapter.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                DebugUtils.printLogE("msg:setOnChildClickListener");
                playVideo(mAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        listviewChapter.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true swallows group clicks, so the user cannot collapse groups; they
                // are expanded in code after each load.
                return true;
            }
        });
        listviewChapter.setGroupIndicator(null);
        mLayoutNull = (LinearLayout) getView().findViewById(R.id.layoutNull);
        ivNull = (ImageView) getView().findViewById(R.id.imgNull);
        tvNull = (TextView) getView().findViewById(R.id.tvNull);
        btnCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownload!=1){
                    DebugUtils.showToastShort(getActivity(),"该课程不允许缓存");
                }else{
                    // Posted sticky so that DownloadActivity still receives the chapter list when
                    // it subscribes after it starts.
                    EventBus.getDefault().postSticky(chapters);
                    Intent intent = new Intent(getActivity(), DownloadActivity.class).putExtra("lessonId", lessonId);
                    startActivity(intent);
                }

            }
        });
        // Grey background is only a visual cue; the click handler still runs and shows the toast.
        if(isDownload!=1){
            btnCache.setBackgroundResource(R.drawable.selector_radius_gray);
        }
        btnCache.setFocusable(true);
        btnCache.setFocusableInTouchMode(true);
        btnCache.requestFocus();
        btnCache.requestFocusFromTouch();
        // Focus is taken off the list and held by the cache button.
        listviewChapter.setFocusable(false);
        listviewChapter.setFocusableInTouchMode(false);
    }

    private void getIntentData() {
        Bundle bundle = getArguments();
        lessonId = bundle.getString("lessonId");
        missonId = bundle.getString("missonId");
        missonLessonId = bundle.getString("missonLessonId");
        missonLessonSignId = bundle.getString("missonLessonSignId");
        isPay = bundle.getBoolean("isPay");
        expired = bundle.getBoolean("expired");
        isDownload=bundle.getInt("isDownload",0);
    }

    /**
     * Finds the chapters of this lesson by a pointer that only carries the lesson objectId.
     * Including "sections" fills in each chapter's sections, and ordering by "sequence" sets the
     * list order.
     */
    private void getChapter() {
        AVQuery<Chapter> query = new AVQuery<>("Chapter");
        Lesson lesson = new Lesson();
        lesson.setObjectId(lessonId);
        query.whereEqualTo("belongToLesson", lesson);
        query.include("sections");
        query.orderByAscending("sequence");
        query.findInBackground(new FindCallback<Chapter>() {
            @Override
            public void done(List<Chapter> list, AVException e) {
                if (e == null) {
                    // Three outcomes: chapters found, an empty result, or a query error.
                    if (list != null && list.size() > 0) {
                        chapters.clear();
                        chapters.addAll(list);
                        mAdapter.notifyDataSetChanged();
                        for (int i = 0; i < chapters.size(); i++) {
                            listviewChapter.expandGroup(i);
                        }
                        // Without a mission there are no records to load, so action 4758 is posted
                        // with the first section now. With a mission, getSectionRecord posts it
                        // after the records arrive.
                        if (StringUtils.isEmpty(missonId)) {
                            mAdapter.notifyDataSetChanged();
                            for (int i = 0; i < listviewChapter.getCount(); i++) {
                                listviewChapter.expandGroup(i);
                            }
                            EventBus.getDefault().post(new MsgLesson(4758, mAdapter.getChild(0, 0)));
                        } else {
                            getSectionRecord();
                        }
                    } else {//无内容
                        // An empty lesson shows the placeholder, posts 30481, and reports progress
                        // 80 through action 612.
                        mLayoutNull.setVisibility(View.VISIBLE);
                        tvNull.setText("还没有课程章节");
                        ivNull.setImageResource(R.drawable.icon_null_chapter);
                        EventBus.getDefault().post(new MsgLesson(30481));
                        MsgLesson msgLesson = new MsgLesson(612);
                        msgLesson.setProgress(80);
                        EventBus.getDefault().post(msgLesson);
                    }
                } else {//数据异常
                    // On error only the text is set; the placeholder's visibility is left as it
                    // was.
                    tvNull.setText("还没有课程章节");
                    EventBus.getDefault().post(new MsgLesson(30481));
                }
            }
        });
    }

    private void getSectionRecord() {
        // Flattens the sections of every chapter into one list, skipping null chapters and
        // chapters without sections.
        sections = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i) != null && chapters.get(i).getSections() != null)
                sections.addAll(chapters.get(i).getSections());
        }
        sectionsSize = sections.size();
        // Finds the progress records of the current user in this mission for any of these
        // sections. Each record then marks its section as finished in sectionRecord.
        AVQuery<MissionProgressRecord> query = new AVQuery<>("MissionProgressRecord");
        query.whereContainedIn("belongToSection", sections);
        Mission mission = new Mission();
        mission.setObjectId(missonId);
        query.whereEqualTo("belongToMission", mission);
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        query.whereEqualTo("user", user);
        query.findInBackground(new FindCallback<MissionProgressRecord>() {
            @Override
            public void done(List<MissionProgressRecord> list, AVException e) {
                if (e == null) {
                    if (list != null && list.size() > 0) {
                        for (MissionProgressRecord record : list) {
                            sectionRecord.put(record.getBelongToSection().getObjectId(), true);
                        }
                    }
                    MsgLesson sendMsg = new MsgLesson(612);
                    // Progress is scaled to 0..80 by finished sections over all sections, using
                    // integer division. For example, 3 of 12 gives 80*3/12 = 20, and 1 of 7 gives
                    // 80/7 = 11. Several records for one section count once, because the map has
                    // one key per section.
                    if (sectionsSize == 0)
                        sendMsg.setProgress(80);
                    else sendMsg.setProgress(80 * sectionRecord.size() / sectionsSize);
                    EventBus.getDefault().post(sendMsg);
                }
                // Runs even when the query fails, so the list still refreshes and action 4758 is
                // still posted; only the 612 progress message depends on success.
                mAdapter.notifyDataSetChanged();
                for (int i = 0; i < chapters.size(); i++) {
                    listviewChapter.expandGroup(i);
                }
                //发送目录数据创建完成的消息
                EventBus.getDefault().post(new MsgLesson(4758, mAdapter.getChild(0, 0)));
            }
        });
    }

    /**
     * 播放课程
     */
    private void playVideo(final Section section) {
        // Type 0 is video; every other type is treated as a document.
        if (section.getType() == 0) {//视频
            // 该section没有视频
            if (section.getFile() == null&& StringUtils.isEmpty(section.getViedoId())) {
                // A video section with neither a file nor a video id is reported through action
                // 74565 at once. The play message below is still sent.
                EventBus.getDefault().post(new MsgLesson(74565,section));
            }
            final MsgLesson msg = new MsgLesson(291, section);
                DebugUtils.printLogE("lastSectionIsRead:"+lastSectionIsRead);
                DebugUtils.printLogE("section vuid:"+ section.getVUID());
            // The warning appears only when the previous section is unfinished, exists, differs
            // from this one, and the lesson is not expired. Confirming records the new section as
            // the last one and posts 291. Cancelling changes nothing and plays nothing.
            if (!lastSectionIsRead && lastSection != null && !lastSection.getObjectId().equals(section.getObjectId())&&!expired) {
                MyAlertDialog dialog = new MyAlertDialog(getActivity())
                        .builder()
                        .setMsg("切换后将不保存学习进度")
                        .setTitle("切换章节")
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DebugUtils.printLogE("lastSectionIsRead:"+lastSectionIsRead);
                            }
                        });
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(View v) {
                        judgeVideoIsLearn(section);
                        EventBus.getDefault().post(msg);
                        DebugUtils.printLogE("lastSectionIsRead:"+lastSectionIsRead);
                    }
                 });
                dialog.show();
            } else {
                // No warning is needed, so the section becomes lastSection and action 291 is
                // posted directly.
                judgeVideoIsLearn(section);
                DebugUtils.printLogE("lastSectionIsRead:"+lastSectionIsRead);
                EventBus.getDefault().post(msg);
            }
        } else {//文档
            // If the document is not stored on the device, it goes through watchOnLine instead.
            if (!section.checkFileExist(getActivity())) {//不存在线上观看
                watchOnLine(section);
            } else {
                File file = section.getLocalFile(getActivity());
                // The MIME type comes from the file's suffix and decides which apps the view
                // intent can reach.
                String type = ToolKits.getMIMEType(file);
                //获取后缀匹配到类型
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), type);
                //判断是否可以正常打开阅读
                if (!ToolKits.checkReadApp(getActivity(), intent)) {
                    MyAlertDialog dialog = new MyAlertDialog(getActivity())
                            .builder()
                            .setMsg("当前手机无可用的程序打开此文档，建议下载 WPS 阅读该文档")
                            .setTitle("阅读失败")
                            .setNegativeButton("在线观看", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    watchOnLine(section);
                                }
                            });
                    dialog.setPositiveButton("去下载", new View.OnClickListener() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void onClick(View v) {
                            ToolKits.storeDownloadApp(getActivity());
                        }
                    });
                    dialog.show();
                } else {
                    startActivity(intent);
                    // Opening a local document is reported through action 74565, the same action
                    // used for a finished section.
                    EventBus.getDefault().post(new MsgLesson(74565,section));
                }
            }
        }
    }

    /**
     * 在线观看
     */
    private void watchOnLine(final Section section) {
        // Users who have not paid can only open sections whose status is 1.
        if (!isPay && section.getStatus() != 1) {
            DebugUtils.showToastShort(getActivity(), "本章节需要参加后才能观看");
        } else {
            // This dialog stays up until onResume dismisses it after the web view closes.
            if(dailog!=null&&!dailog.isShowing()){
                DebugUtils.printLogE("有dialog");
                dailog.show();
            }else
                DebugUtils.printLogE("没dialog");
            EventBus.getDefault().post(new MsgLesson(4660,section));
            // WebViewActivity receives the section's file URL and its objectId.
            Intent intent = new Intent(getActivity(), WebViewActivity.class).putExtra("url", section.getFileUrl());
            intent.putExtra("sectionId",section.getObjectId());
            DebugUtils.printLogE(section.getFileUrl());
            startActivity(intent);
        }

    }

    /**
     * 判断该课程是否已学完
     */
    private void judgeVideoIsLearn(Section section) {
        // A missing entry and a false entry both count as unfinished. For example, a section with
        // no record sets lastSectionIsRead to false.
        if (sectionRecord != null && sectionRecord.get(section.getObjectId()) != null && sectionRecord.get(section.getObjectId())) {
            // 该课程已学习完成
            lastSectionIsRead = true;
        } else {
            // 标记为该课程没有学习完
            lastSectionIsRead = false;
        }
        lastSection = section;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 接收到播放器的消息
     *
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getSection(MsgLesson msg) {
        DebugUtils.printLogE("getSection"+msg.getAction());
        switch (msg.getAction()) {
            case 153://检查学习情况
                DebugUtils.printLogE("收到检查学习情况");
                // With no sections, which includes the no-mission case where sectionsSize stays 0,
                // action 306 is answered at once.
                if (sectionsSize <= 0) {
                    EventBus.getDefault().post(new MsgLesson(306));
                    return;
                } else if (sectionRecord == null || sectionRecord.size() < sections.size()) {//课程记录 课程总数 对比
                    DebugUtils.printLogE("没有学完2");
                    EventBus.getDefault().post(new MsgLesson(459));
                    return;
                }
                // Each section must have a true record. One missing section answers 459; otherwise
                // 306 is sent.
                for (Section se : sections) {
                    if (sectionRecord.get(se.getObjectId()) == null || !sectionRecord.get(se.getObjectId())) {
                        EventBus.getDefault().post(new MsgLesson(459));
                        DebugUtils.printLogE("没有学完1");
                        return;
                    }
                }
                EventBus.getDefault().post(new MsgLesson(306));
                break;
            case 74565://学习完成本节课程
                if (!expired) {
                    String id = msg.getSection().getObjectId();
                    // Records only when a mission is set and the section is not marked yet. The
                    // mark is put before saving, so a repeated message does not save twice.
                    if (!StringUtils.isEmpty(missonId) && (sectionRecord.get(id) == null || !sectionRecord.get(id))) {
                        sectionRecord.put(id, true);
                        saveMissionProgressRecord(id);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case 2241348:
                // The highlight is keyed by section objectId, not by list position.
                mAdapter.setSelectPosition(msg.getSection().getObjectId());
                mAdapter.notifyDataSetChanged();
                break;
            case 139270://播放第一个小节
                DebugUtils.printLogE("msg:ACTION_PLAY_ONE");
                // Plays only after chapters have loaded. Before that, a toast is shown instead.
                if (chapters.size() > 0)
                    playVideo(mAdapter.getChild(0, 0));
                else
                    DebugUtils.showToastShort(getActivity(), getString(R.string.lesson_not_setion));
                break;
            case 140081:
                // Unlocks watchOnLine for sections of any status from now on.
                isPay = true;
                break;
        }
    }

    /**
     * 保存学习记录
     */
    private void saveMissionProgressRecord(final String sectionId) {
        // On success, posts action 765 with progress computed as in getSectionRecord, then adds 20
        // experience and confirms it with a toast.
        MissionService.createProgressRecord(missonId, sectionId, new BaseService.ServiceListener() {
            @Override
            public void onSucceed(Object object) {
                MsgLesson msgLesson = new MsgLesson(765);
                msgLesson.setProgress(80 * sectionRecord.size() / sectionsSize);
                EventBus.getDefault().post(msgLesson);
                UserService.addExperience(20, new UserService.UserUpdateListener() {
                    @Override
                    public void onSucceed() {
                        DebugUtils.showToastShort(getActivity(), "完成一个小节，增加20经验");
                    }
                    @Override
                    public void onFail() {
                        new AndroidErrorInfo("增加经验异常","完成小节后增加经验失败","missId"+missonId+"  sectionId"+sectionId);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                DebugUtils.showToastShort(getActivity(), "保存学习记录失败" + msg);
                // Removes the optimistic mark, so a later 74565 message for this section tries to
                // save again.
                sectionRecord.remove(sectionId);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

}
