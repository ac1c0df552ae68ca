package com.bravofen.service;

import android.content.Context;
import android.content.Intent;

import com.bravofen.model.Section;
import com.bravofen.model.message.MsgDownload;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 视频缓存: a video section downloads like a document, through DownloadService (its file to local
 * storage, MsgDownload events and the running-task list). A video with no file cannot be cached.
 */
public class DownLetvService {
	private Context context;

	public DownLetvService(Context context) {
		this.context = context;
	}

	public void downloadClick(Section section, String lessonId) {
		if (section.getFile() == null) {
			MsgDownload failMsg = new MsgDownload(1455, section);
			failMsg.setMessage("该视频暂不支持缓存");
			EventBus.getDefault().post(failMsg);
			return;
		}
		context.startService(getIntent(DownloadService.ACTION_ADD, section));
	}

	public void pauseClick(Section section) {
		context.startService(getIntent(DownloadService.ACTION_CANCEL, section));
	}

	public void deleteDownload(Section section) {
		File file = section.getLocalFile(context);
		if (file != null) {
			file.delete();
		}
		EventBus.getDefault().post(new MsgDownload(2619, section));
	}

	private Intent getIntent(int action, Section section) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra(DownloadService.KEY_ACTION, action);
		intent.putExtra(DownloadService.KEY_SECTION, section);
		return intent;
	}
}
