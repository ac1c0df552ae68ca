/*
 * Routes section download requests from the UI either to DownLetvService (sections whose type is
 * 0) or, through start-service intents, to DownloadService for every other type. Results come back
 * as EventBus messages, not return values. Constructing a manager starts DownloadService so that
 * the service's task map exists before later intents arrive. On mobile data, downloadFile asks the
 * user to confirm before anything starts.
 */
package com.bravofen.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgDownload;
import com.bravofen.util.NetUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DownloadManager {
	private Context context;
	private DownLetvService downloadLetvService;
	private String lessonId;

	public DownloadManager(Context context, String lessonId) {
		this.context = context;
		Intent serviceIntent = new Intent(context, DownloadService.class);
		context.startService(serviceIntent);
		downloadLetvService = new DownLetvService(context);
		this.lessonId = lessonId;
	}

	/**
	 * On Wi-Fi the download starts at once; otherwise it starts only if the user taps the positive
	 * button, and the negative button just closes the dialog.
	 */
	public void downloadFile(final Section section) {

		if (NetUtils.isWifi(context)) {
			download(section);
		} else {
			MyAlertDialog dialogCache = new MyAlertDialog(context)
					.builder().setMsg("当前正在使用数据流量,是否确定下载").setTitle("下载章节")
					.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
			dialogCache.setPositiveButton("确定", new View.OnClickListener() {
				@SuppressLint("SimpleDateFormat")
				@Override
				public void onClick(View v) {
					download(section);
				}
			});
			dialogCache.show();
		}

	}

	/**
	 * The event is posted before the request is dispatched, on both routes.
	 */
	private void download(Section section) {
		EventBus.getDefault().post(
				new MsgDownload(2910, section));
		if (section.getType() == 0) {
			downloadLetvService.downloadClick(section, lessonId);
		} else {
			context.startService(getIntent(DownloadService.ACTION_ADD, section));
		}
	}

	/**
	 * Type 0 sections are paused in DownLetvService rather than cancelled; other types are
	 * cancelled and dropped from the service's task map.
	 */
	public void cancleDownload(Section section) {
		if (section.getType() == 0) {
			downloadLetvService.pauseClick(section);
		} else {
			context.startService(getIntent(DownloadService.ACTION_CANCEL,
					section));
		}
	}

	/**
	 * Always goes to DownLetvService, whatever the section type.
	 */
	public void deleteDownload(Section section) {
		downloadLetvService.deleteDownload(section);
	}

	/**
	 * Reaches only DownloadService tasks; DownLetvService downloads are not touched here.
	 */
	public void cancleAllDownload() {
		context.startService(getIntent(DownloadService.ACTION_CANCEL_ALL, null));
	}

	/**
	 * The answer arrives later as an EventBus message from DownloadService; type 0 sections get no
	 * reply.
	 */
	public void checkIsDownload(Section section) {
		if (section.getType() != 0) {
			context.startService(getIntent(DownloadService.ACTION_CHECK_DOWNLOAD,
					section));
		}
	}

	public void unregister() {
	}

	public void getDownloadingTasks() {
		context.startService(getIntent(DownloadService.ACTION_GET_DOWNLOAD_TASK,
				null));
	}

	/**
	 * The section may be null for actions that need none, and it must be Parcelable because the
	 * service reads it back with getParcelableExtra.
	 */
	private Intent getIntent(int action, Section section) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(DownloadService.KEY_ACTION, action);
		intent.putExtra(DownloadService.KEY_SECTION, section);
		return intent;
	}

	/**
	 * 设置下载文件监听器
	 */
	public void setDownloadListener(DownloadListener downloadListener) {
	}

	public interface DownloadListener {
		public void onSuccess(Section section);

		public void onFail();
	}

	/**
	 * The event is posted whether or not a file existed or the delete succeeded.
	 */
	public void deleteFile(Section section, Context context) {
		File mediaFile = section.getLocalFile(context);
		if (mediaFile != null)
			mediaFile.delete();
		MsgDownload msg = new MsgDownload(
				2619, section);
		EventBus.getDefault().post(msg);
	}
}
