/*
 * Background service that runs HTTP file downloads for sections, driven only by intents: the
 * KEY_ACTION extra picks an operation and the KEY_SECTION extra carries the section. Active
 * downloads are held in a map keyed by section object id. Adding a download inserts a handler, and
 * success, failure or cancel remove it, so the map also serves as the "is downloading" check.
 * Every outcome (start, throttled progress, completion, failure, cancel, status check and task
 * list) is reported by posting a MsgDownload on the default EventBus. The service is started, not
 * bound, so onBind returns null.
 */
package com.bravofen.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lecloud.xutils.exception.HttpException;
import com.lecloud.xutils.http.HttpHandler;
import com.lecloud.xutils.http.HttpUtils_2;
import com.lecloud.xutils.http.ResponseInfo;
import com.lecloud.xutils.http.callback.RequestCallBack;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgDownload;
import com.bravofen.util.DebugUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 后台文件下载服务
 */
public class DownloadService extends Service {

    /**
     * Action codes sent in the KEY_ACTION extra; onStartCommand maps each one to an operation and
     * logs anything else, including the -1 default when the extra is absent.
     */
    public static final int ACTION_ADD = 0x222;
    public static final int ACTION_CANCEL = 0x444;
    public static final int ACTION_CANCEL_ALL = 0x666;
    public static final int ACTION_CHECK_DOWNLOAD = 0x888;
    public static final int ACTION_GET_DOWNLOAD_TASK = 0xAAA;

    public static final String KEY_ACTION = "action";
    public static final String KEY_SECTION = "section";

    private HttpUtils_2 httpUtils;

    /**
     * Keyed by section object id, with one entry per running download; this is what makes a second
     * ACTION_ADD for the same section a no-op.
     */
    private HashMap<String, HttpHandler<File>> downloadingTasks;// 下载任务集合

    /**
     * Notified on success or failure in addition to the EventBus messages; stays null unless
     * setDownloadListener is called.
     */
    private DownloadManager.DownloadListener downloadListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadingTasks = new HashMap<>();
        httpUtils = new HttpUtils_2();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all handling.
        if (intent != null) {
            int action = intent.getIntExtra(KEY_ACTION, -1);
            Section section = (Section) intent.getParcelableExtra(KEY_SECTION);
            switch (action) {
                case ACTION_ADD:// 添加下载
                    addDownload(section);
                    break;
                // The cancel message is posted even if no task for the section was running.
                case ACTION_CANCEL:// 取消下载
                    cancelDownload(section);
                    MsgDownload cancelDownloadMsg = new MsgDownload(
                            582, section);
                    EventBus.getDefault().post(cancelDownloadMsg);
                    break;
                case ACTION_CANCEL_ALL:// 取消全部下载
                    cancelAllDownload();
                    break;
                case ACTION_CHECK_DOWNLOAD:// 检查是否正在下载
                    MsgDownload checkDownloadMsg = new MsgDownload(
                            1746, section);
                    checkDownloadMsg.setDownload(checkDOwnload(section));
                    EventBus.getDefault().post(checkDownloadMsg);
                    break;
                case ACTION_GET_DOWNLOAD_TASK:// 获取下载队列
                    MsgDownload taskMsg = new MsgDownload(
                            2037);
                    // The service's own map is attached to the message; no snapshot is taken here.
                    taskMsg.setDownloadingTasks(downloadingTasks);
                    EventBus.getDefault().post(taskMsg);
                    break;
                default:
                    DebugUtils.printLogE("收到数据异常");
                    break;
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True only while a handler for the section's object id is in the map, that is, between
     * addDownload and the end of that download.
     */
    private boolean checkDOwnload(Section section) {
        HttpHandler<File> handler = downloadingTasks.get(section.getObjectId());
        return handler != null;
    }

    /**
     * Cancels every handler and then empties the map in one step after the loop, so the map is
     * never modified while it is being iterated.
     */
    private void cancelAllDownload() {
        for (Map.Entry<String, HttpHandler<File>> entry : downloadingTasks
                .entrySet()) {
            HttpHandler<File> handler = entry.getValue();
            handler.cancel();

        }
        downloadingTasks.clear();
    }

    private void cancelDownload(Section section) {
        HttpHandler<File> downloadHandler = downloadingTasks.get(section
                .getObjectId());

        if (downloadHandler != null) {
            downloadHandler.cancel();
            downloadingTasks.remove(section.getObjectId());
        }
    }

    /**
     * Sections without a file are logged and skipped, and a section already in the map is not
     * downloaded twice.
     */
    private void addDownload(final Section section) {
        if (section.getFile() == null) {
            DebugUtils.printLogE("请检查下载的章节  该章节没有文件 " + section.getObjectId());
            return;
        }

        if (checkDOwnload(section)) {
            return;
        }

        String path = getFilePath(this, section);
        final String downloadUrl = section.getFile().getUrl();
        // The handler is stored under the section id as soon as the request is created, so
        // checkDOwnload and cancelDownload can find it.
        HttpHandler<File> downloadHandler = httpUtils.download(downloadUrl,
                path, true, false, new RequestCallBack<File>() {
                    private int lastProgress;

                    @Override
                    public void onStart() {
                        super.onStart();
                        DebugUtils.printLogE("开始下载");
                        lastProgress = 0;
                        EventBus.getDefault().post(
                                new MsgDownload(
                                        291,
                                        section));

                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        // The percentage uses integer division: 512 of 2048 bytes gives 25.
                        int currentProgress = (int) (current * 100 / total);
                        // A progress event is posted only when the percentage has risen by more
                        // than 10 points since the last one posted. Starting from 0, a value of 11
                        // is posted but 10 is not, and the next post then needs 22 or more.
                        if (currentProgress - lastProgress > 10) {
                            lastProgress = currentProgress;
                            MsgDownload progressMsg = new MsgDownload(
                                    873,
                                    section);
                            progressMsg.setProgress(currentProgress);
                            EventBus.getDefault().post(progressMsg);
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        DebugUtils.printLogE("下载成功");
                        // The entry is removed first, so the section stops reporting as
                        // downloading once it is complete.
                        downloadingTasks.remove(section.getObjectId());

                        File renFile = new File(responseInfo.result.toURI());
                        // 以章节 id 加原文件后缀重命名
                        File destFile = new File(
                                getExternalCacheDir()
                                        + section.getObjectId()
                                        + downloadUrl.substring(downloadUrl
                                        .lastIndexOf("."), downloadUrl
                                        .length()));
                        if (renFile.renameTo(destFile)) {
                            renFile = destFile;
                        }

                        DebugUtils.printLogE(renFile.getPath());
                        MsgDownload completeMsg = new MsgDownload(
                                1164, section);
                        EventBus.getDefault().post(completeMsg);
                        if (downloadListener != null) {
                            downloadListener.onSuccess(section);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        DebugUtils.printLogE("下载失败" + s);
                        // Removing the entry lets a later ACTION_ADD for the same section retry
                        // the download.
                        downloadingTasks.remove(section.getObjectId());
                        MsgDownload failMsg = new MsgDownload(
                                1455, section);
                        failMsg.setMessage(s);
                        EventBus.getDefault().post(failMsg);
                        if (downloadListener != null) {
                            downloadListener.onFail();
                        }
                    }
                });
        downloadingTasks.put(section.getObjectId(), downloadHandler);

    }

    /**
     * Downloads are first written to a name built from the external cache dir path and the section
     * name, then renamed on success.
     */
    public String getFilePath(Context context, Section section) {
        String filePath = context.getExternalCacheDir() + section.getName();
        return filePath;
    }

    /**
     * 设置下载文件监听器
     */
    public void setDownloadListener(DownloadManager.DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }
}
