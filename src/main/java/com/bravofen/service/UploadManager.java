/*
 * Drives UploadService by sending it intents. The constructor starts the service once. Each
 * request method starts it again with an integer action code in the action extra and, for a video,
 * its path and md5. deleteFile works locally: it removes a section's file and posts a MsgDownload
 * on EventBus.
 */
package com.bravofen.service;

import android.content.Context;
import android.content.Intent;

import com.bravofen.model.RecordVideo;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgDownload;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class UploadManager {
	private Context context;
	
	public UploadManager(Context context){
		this.context = context;
		
		Intent intent = new Intent(context, UploadService.class);
		context.startService(intent);
	}

	public void upload(RecordVideo section){
		context.startService(getIntent(546,section));
	}

	public void cancleDownload(RecordVideo section){
		context.startService(getIntent(1092,section));
	}

	public void checkIsDownload(Section section){
	}
	
	public void getDownloadingTasks(){

		context.startService(getIntent(2730,null));
	}

	/**
	 * A null file sends only the action code, as the task-list request does.
	 */
	private Intent getIntent(int action,RecordVideo file){
		Intent intent = new Intent(context,UploadService.class);
		intent.putExtra("action", action);
		if(file != null){
			intent.putExtra("section", file.getPath());
			intent.putExtra("made", file.getMd5());
		}
		
		return intent;
	}
	
	public void deleteFile(Section section,Context context){
		
		File file = section.getLocalFile(context);
		if (file != null) {
			// The event is posted whether or not a file existed or was deleted.
			file.delete();
		}
		
		MsgDownload msg = new MsgDownload(2619,section);
		EventBus.getDefault().post(msg);
		
	}
	

}
