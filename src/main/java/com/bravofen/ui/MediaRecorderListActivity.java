/*
 * Lists the video files under the camera folder with their upload state. onCreate scans the folder
 * recursively and sorts the files newest first. It then registers for events and asks
 * UploadManager for every upload state. onUpload keeps uploadingTasks, keyed by path md5, in step
 * with those events and removes deleted rows. The header button switches the adapter between
 * normal and edit mode.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.RecordVideoRVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.FileUploadInfo;
import com.bravofen.model.RecordVideo;
import com.bravofen.model.message.MsgUpload;
import com.bravofen.service.UploadManager;
import com.bravofen.util.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 录制的视频: the videos recorded on this device (camera folder), newest first, each with its
 * upload state; UploadService reports that state by MsgUpload 3202, a deleted row comes as 3201.
 */
@ContentView(R.layout.activity_recycler_list)
public class MediaRecorderListActivity extends BaseActivity {
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.recycleView)
	private RecyclerView recycleView;
	@ViewInject(R.id.tvNull)
	private TextView tvNull;
	/**
	 * Shared by reference with the adapter, so changes here need only notifyDataSetChanged.
	 */
	private ArrayList<RecordVideo> files = new ArrayList<>();
	/**
	 * md5 to last upload state; the adapter reads it by reference to draw each row's state.
	 */
	private HashMap<String, FileUploadInfo> uploadingTasks = new HashMap<>();
	private RecordVideoRVAdapter adapter;
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("编辑");
		header.setMiddleText("录制视频");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
			@Override
			public void onClick() {
				// Each tap flips the mode and the button label between 编辑 and 完成.
				isEdit = !isEdit;
				header.setRightText(isEdit ? "完成" : "编辑");
				adapter.switchMode(isEdit);
			}
		});
		findVideos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		Collections.sort(files, new Comparator<RecordVideo>() {
			@Override
			public int compare(RecordVideo a, RecordVideo b) {
				// b before a sorts by date descending; Long.compare avoids the overflow that
				// subtracting two long dates and casting to int could give.
				return Long.compare(b.getDate(), a.getDate());
			}
		});
		recycleView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new RecordVideoRVAdapter(files, uploadingTasks);
		recycleView.setAdapter(adapter);
		tvNull.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
		// Registered after the adapter exists, since onUpload uses it, and before the request
		// below, so the replies are not missed.
		EventBus.getDefault().register(this);
		// The service answers with the state of every upload it knows.
		new UploadManager(this).getDownloadingTasks();
	}

	private void findVideos(File dir) {
		File[] list = dir.listFiles();
		// listFiles gives null for an unreadable folder; that branch is skipped rather than ending
		// the scan.
		if (list == null) {
			return;
		}
		for (File file : list) {
			if (file.isDirectory()) {
				findVideos(file);
			} else if (file.getName().toLowerCase().matches(".+\\.(mp4|3gp|mov|mkv|avi)")) {
				RecordVideo video = new RecordVideo();
				video.setPath(file.getAbsolutePath());
				// The key is the MD5 of the path, not of the contents, so a moved or renamed file
				// counts as a different video.
				video.setMd5(MD5.md5(file.getAbsolutePath()));
				// The regex guarantees a dot, so lastIndexOf is never -1 here.
				video.setTitle(file.getName().substring(0, file.getName().lastIndexOf('.')));
				// Bytes to megabytes: 5,242,880 bytes gives 5.0.
				video.setSize(file.length() / 1024.0 / 1024.0);
				video.setDate(file.lastModified());
				files.add(video);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpload(MsgUpload msg) {
		String md5 = msg.getRecordVideo().getMd5();
		// 3201 removes the first row with that md5 and its state; an unknown md5 only triggers the
		// refresh.
		if (msg.getAction() == 3201) {
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).getMd5().equals(md5)) {
					files.remove(i);
					break;
				}
			}
			uploadingTasks.remove(md5);
			tvNull.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
		} else if (msg.getAction() == 3202) {
			// A 3202 replaces the earlier state for that md5.
			uploadingTasks.put(md5, msg.getUploadInfo());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
