/*
 * Runs each recorded video's upload as a started service and reports its state over EventBus.
 * onStartCommand reads the action, path and md5 from the intent, then starts an upload, stops one,
 * or replays every known state. Each running upload has an LCUploader in uploaders, keyed by md5.
 * The uploader's callbacks go through setState, which moves the map updates and the event onto the
 * main thread.
 */
package com.bravofen.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Formatter;

import com.bravofen.LeUpload.BlockCallback;
import com.bravofen.LeUpload.LCUploader;
import com.bravofen.model.FileUploadInfo;
import com.bravofen.model.RecordVideo;
import com.bravofen.model.message.MsgUpload;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 视频上传服务. UploadManager sends "action" (546 upload, 1092 cancel, 2730 report all), "section"
 * (the file path) and "made" (its md5). Uploads run through LCUploader; each change of a video's
 * state is posted as MsgUpload 3202 with a FileUploadInfo: type 2 uploading (progress %),
 * 3 uploaded, 1 not uploaded.
 */
public class UploadService extends Service {
	private static final String USER_UNIQUE = "YOUR_LECLOUD_USER_UNIQUE";
	private static final String SECRET_KEY = "YOUR_LECLOUD_SECRET_KEY";
	/**
	 * Main-thread handler: setState posts every state change here, so both maps are only changed
	 * on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Last reported state of each video by md5; entries stay after an upload ends, so action 2730
	 * can still report them.
	 */
	private HashMap<String, FileUploadInfo> uploadInfos = new HashMap<>();
	/**
	 * An entry exists only while its upload is in state 2; setState removes it when any other
	 * state arrives.
	 */
	private HashMap<String, LCUploader> uploaders = new HashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can restart the service with a null intent; nothing is done then.
		if (intent != null) {
			String path = intent.getStringExtra("section");
			String md5 = intent.getStringExtra("made");
			switch (intent.getIntExtra("action", -1)) {
				case 546:
					upload(path, md5);
					break;
				case 1092:
					// An md5 with no running upload is ignored; the map entry is not removed here
					// but by setState once a final state arrives.
					LCUploader uploader = uploaders.get(md5);
					if (uploader != null) {
						uploader.stop();
					}
					break;
				case 2730:
					for (Map.Entry<String, FileUploadInfo> entry : uploadInfos.entrySet()) {
						post(entry.getKey(), entry.getValue());
					}
					break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void upload(String path, final String md5) {
		// A second upload request for a video already uploading is dropped.
		if (uploaders.containsKey(md5)) {
			return;
		}
		LCUploader uploader = LCUploader.create(USER_UNIQUE, SECRET_KEY);
		// Registered at once, not inside the posted setState, so a repeat request in the same pass
		// already sees it.
		uploaders.put(md5, uploader);
		setState(md5, 2, 0);
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String clientIp = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
		// The callbacks come from the uploader's threads.
		uploader.tryUpload(path, clientIp, "0", new BlockCallback() {
			// Starts below any real value, so the first progress report, even 0, is posted.
			private int lastProgress = -1;

			@Override
			public void handleCancel() {
				setState(md5, 1, 0);
			}

			@Override
			public void handleComplete(final int result, final String msg) {
				// result 0 gives state 3 at 100%; any other result gives state 1 at 0%, which also
				// frees the md5 for a new upload.
				setState(md5, result == 0 ? 3 : 1, result == 0 ? 100 : 0);
				if (result != 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToolKits.toast(UploadService.this, "上传失败：" + msg);
						}
					});
				}
			}

			@Override
			public void handleInit(String token, String videoId, String videoUnique) {
				DebugUtils.printLogE("上传视频 videoId:" + videoId);
			}

			@Override
			public void handleProgress(double progress, double rate) {
				// Only whole-percent changes are posted: 12.3 then 12.9 both truncate to 12, so
				// only the first sends an event.
				if ((int) progress != lastProgress) {
					lastProgress = (int) progress;
					setState(md5, 2, lastProgress);
				}
			}
		});
	}

	private void setState(final String md5, final int type, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				FileUploadInfo info = new FileUploadInfo(type, progress);
				uploadInfos.put(md5, info);
				if (type != 2) {
					uploaders.remove(md5);
				}
				post(md5, info);
			}
		});
	}

	/**
	 * The event carries just the md5 in a bare RecordVideo; receivers find their row by that md5.
	 */
	private void post(String md5, FileUploadInfo info) {
		RecordVideo video = new RecordVideo();
		video.setMd5(md5);
		MsgUpload msg = new MsgUpload(3202);
		msg.setRecordVideo(video);
		msg.setUploadInfo(info);
		EventBus.getDefault().post(msg);
	}
}
