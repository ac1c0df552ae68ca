/*
 * Shows a lesson's chapters and sections in an expandable list with each section's download state,
 * and opens sections whose files are on the device. Registering with EventBus in onCreate delivers
 * the sticky chapter list to getIntentData, which builds a DownloadManager for the lesson and asks
 * it for its running tasks. The MsgDownload with action 2037 then supplies those tasks, and
 * initData sets a starting state for each section. Later MsgDownload events overwrite single
 * entries of sectionDownloadHashMap, which the adapter shares and reads when it redraws. Tapping a
 * section, or the snackbar after a finished download, goes through openSection.
 */
package com.bravofen.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ExpandableListView;

import com.lecloud.xutils.http.HttpHandler;
import com.bravofen.R;
import com.bravofen.adapter.ChapterELVAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.model.Chapter;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgDownload;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.service.DownloadManager;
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

public class DownloadActivity extends BaseActivity implements View.OnClickListener{
	
	String url = "http://cdn.example/sample.pdf";
	
	private ExpandableListView listviewChapter;
	private ChapterELVAdapter chapterELVAdapter;
	/**
	 * Handed to the adapter by reference in initView, so getIntentData refills this same list in
	 * place rather than replacing it.
	 */
	private ArrayList<Chapter> chapterArrayList = new ArrayList<Chapter>();
	/**
	 * Keyed by section objectId and shared with the adapter. Each update puts a fresh
	 * SectionDownloadInfo, which replaces the section's previous entry, and notifyDataSetChanged
	 * then redraws the rows from it.
	 */
	private HashMap<String, SectionDownloadInfo> sectionDownloadHashMap = new HashMap<>();
	private String lessonId,sectionId;
	private String checkCode;
	private String playName;
	private boolean isRead;
	private HashMap<String, Section> sectionHashMap;
	private DownloadManager downloadManager;
	/**
	 * Set only from the 2037 message. initData reads it, which is why initData is called only from
	 * that case.
	 */
	private HashMap<String, HttpHandler<File>> downloadingTasks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		// initView must run before register: registering delivers the sticky chapter list at once,
		// and that path needs lessonId, the list view and the adapter that initView sets up.
		initView();
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		cancelLoading();
		// isRead is cleared at once, so this branch posts at most once until isRead is set again.
		if(isRead && !StringUtils.isEmpty(sectionId)){
			isRead = false;
			sectionId = "";
			Section section = new Section();
			section.setObjectId(sectionId);
			EventBus.getDefault().post(new MsgLesson(74565, section));
		}
	}
	
	private void getDownloadData(){
		// A new manager replaces any earlier one each time a chapter list arrives, and onDestroy
		// unregisters only the latest.
		downloadManager = new DownloadManager(this, lessonId);
		downloadManager.getDownloadingTasks();
	}
	
	private void initData() {
		// Every group is expanded, and each section gets one of three starting states, checked in
		// order. A file on disk gives TYPE_DOWNLOAD_SUCCEDD; otherwise a task under its objectId
		// gives TYPE_DOWNLOAD; otherwise it gets TYPE_NORMAL. These entries use the one-argument
		// constructor, so their section is null and progress 0.
		for(int i=0;i<chapterArrayList.size();i++){
			Chapter chapter = chapterArrayList.get(i);
			listviewChapter.expandGroup(i);
			List<Section> sections = chapter.getSections();
			for (Section section : sections) {
				//检查文件是否存在
				if(section.checkFileExist(this)){//文件存在
					DebugUtils.printLogE("section 已下载  "+section.getObjectId());
					SectionDownloadInfo sectionDownloadInfo = new SectionDownloadInfo(SectionDownloadInfo.TYPE_DOWNLOAD_SUCCEDD);
					sectionDownloadHashMap.put(section.getObjectId(), sectionDownloadInfo);
				}else{
					HttpHandler<File> fileHttpHandler = downloadingTasks.get(section.getObjectId());
					if(fileHttpHandler==null){//不是正在下载的任务
						DebugUtils.printLogE("section 没下载  "+section.getObjectId());
						SectionDownloadInfo sectionDownloadInfo = new SectionDownloadInfo(SectionDownloadInfo.TYPE_NORMAL);
						sectionDownloadHashMap.put(section.getObjectId(), sectionDownloadInfo);
					}else{
						SectionDownloadInfo sectionDownloadInfo = new SectionDownloadInfo(SectionDownloadInfo.TYPE_DOWNLOAD);
						sectionDownloadHashMap.put(section.getObjectId(), sectionDownloadInfo);
						DebugUtils.printLogE("section 下载中  "+section.getObjectId());
					}
				}
			}
		}
		chapterELVAdapter.notifyDataSetChanged();
	}

	private void initView() {
		lessonId = getIntent().getStringExtra("lessonId");
		listviewChapter = (ExpandableListView) findViewById(R.id.listViewChapter);
		chapterELVAdapter = new ChapterELVAdapter(this, chapterArrayList,sectionDownloadHashMap,lessonId);
		listviewChapter.setGroupIndicator(null);
		listviewChapter.setAdapter(chapterELVAdapter);
		listviewChapter.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The child comes from the adapter's own data, so group and child positions map
				// straight to a Section.
				Section section = chapterELVAdapter.getChild(groupPosition, childPosition);
				openSection(section);
				return false;
			}
		});
		
	}
	
	// 打开下载完成的section
	private void openSection(final Section section){
		// A null section shows a toast. A section whose file is missing shows a toast and redraws
		// the list. Otherwise a type 0 section is handed back over EventBus and this screen
		// closes, while any other type is opened in an outside app chosen by the file's MIME type.
		if(section!=null){
			if(section.checkFileExist(DownloadActivity.this)){//文件存在
				if(section.getType()==0){
					MsgLesson msgLesson = new MsgLesson(291, null);
					msgLesson.setSection(section);
					EventBus.getDefault().post(msgLesson);
					finish();
				}else{
					File file = section.getLocalFile(DownloadActivity.this);
					String type = ToolKits.getMIMEType(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri,type);
					// checkReadApp decides whether some app can handle the view intent. Without
					// one, a dialog offers a store link instead of starting an activity that has
					// no target.
					if(ToolKits.checkReadApp(DownloadActivity.this,intent)){
						startActivity(intent);
						EventBus.getDefault().post(new MsgLesson(74565, section));
					}else{
						MyAlertDialog alertDialog = new MyAlertDialog(DownloadActivity.this).builder().setMsg("当前手机无可用的程序打开此文档，建议下载 WPS 阅读该文档").setTitle("阅读失败")
								 .setNegativeButton("取消", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
									}
								});
						alertDialog.setPositiveButton("去下载", new View.OnClickListener() {
							
							@SuppressLint("SimpleDateFormat")
							@Override
							public void onClick(View v) {
								ToolKits.storeDownloadApp(DownloadActivity.this);
							}
						});
						alertDialog.show();
					}
				}
			}else{
				DebugUtils.showToastShort(DownloadActivity.this, "文件未缓存");
				chapterELVAdapter.notifyDataSetChanged();
			}
		}else{
			DebugUtils.showToastShort(DownloadActivity.this, "无法打开");
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// downloadManager stays null if no chapter list ever arrived, since only getDownloadData
		// creates it.
		if(downloadManager!=null){
			downloadManager.unregister();
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getDownloadProgress(final MsgDownload msgDownload){
		// Each action except 2037 and 1746 replaces one section's entry and redraws. 291 sets
		// TYPE_DOWNLOAD at progress 0 and 873 sets it at the reported progress; 582, 1455 and 2619
		// reset to TYPE_NORMAL at 0; 1164 sets TYPE_DOWNLOAD_SUCCEDD at 100; 2910 sets TYPE_READY.
		// 1746 only logs.
		switch (msgDownload.getAction()) {
		case 2037:
			DebugUtils.printLogE("收到 获取正在下载列表");
			downloadingTasks = msgDownload.getDownloadingTasks();
			initData();
			break;
		case 291:
			DebugUtils.printLogE("收到 开始下载");
			Section section = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo = new SectionDownloadInfo(SectionDownloadInfo.TYPE_DOWNLOAD,section,0);
			sectionDownloadHashMap.put(section.getObjectId(), sectionDownloadInfo);
			chapterELVAdapter.notifyDataSetChanged();
			DebugUtils.showToastShort(DownloadActivity.this, section.getName()+" 开始下载");
			break;
		case 582:
			DebugUtils.printLogE("收到 取消下载");
			Section section2 = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo2 = new SectionDownloadInfo(SectionDownloadInfo.TYPE_NORMAL,section2,0);
			sectionDownloadHashMap.put(section2.getObjectId(), sectionDownloadInfo2);
			chapterELVAdapter.notifyDataSetChanged();
			break;
		case 1455:
			DebugUtils.printLogE("收到 失败");
			Section section3 = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo3 = new SectionDownloadInfo(SectionDownloadInfo.TYPE_NORMAL,section3,0);
			sectionDownloadHashMap.put(section3.getObjectId(), sectionDownloadInfo3);
			chapterELVAdapter.notifyDataSetChanged();
			DebugUtils.showToastShort(DownloadActivity.this, section3.getName()+" 下载失败");
			break;
		case 873:
			DebugUtils.printLogE("收到 进度更新");
			Section section1 = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo1 = new SectionDownloadInfo(SectionDownloadInfo.TYPE_DOWNLOAD,section1,msgDownload.getProgress());
			sectionDownloadHashMap.put(section1.getObjectId(), sectionDownloadInfo1);
			chapterELVAdapter.notifyDataSetChanged();
			break;
		case 1164:
			DebugUtils.printLogE("收到 下载成功");
			final Section section4 = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo4 = new SectionDownloadInfo(SectionDownloadInfo.TYPE_DOWNLOAD_SUCCEDD,section4,100);
			sectionDownloadHashMap.put(section4.getObjectId(), sectionDownloadInfo4);
			chapterELVAdapter.notifyDataSetChanged();
			// Names longer than 10 characters are cut to their first 10 for the snackbar text. A
			// 14-character name shows only characters 0 to 9, and a name of 10 or fewer is shown
			// whole.
			String chapterName = section4.getName().length()>10?section4.getName().substring(0, 10):section4.getName();
			// The snackbar's action reopens the same finished section through openSection, which
			// checks for the file again before opening it.
			Snackbar.make(listviewChapter, chapterName+"下载完成", Snackbar.LENGTH_SHORT).setAction("查看", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openSection(section4);
				}
			}).show();
			break;
		case 2619:
			DebugUtils.printLogE("收到 删除文件");
			Section section5 = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo5 = new SectionDownloadInfo(SectionDownloadInfo.TYPE_NORMAL,section5,0);
			sectionDownloadHashMap.put(section5.getObjectId(), sectionDownloadInfo5);
			chapterELVAdapter.notifyDataSetChanged();
			break;
		case 1746:
			DebugUtils.printLogE("收到 正在下载中"+msgDownload.isDownload());
			break;
		case 2910:
			Section section6 = msgDownload.getSection();
			SectionDownloadInfo sectionDownloadInfo6 = new SectionDownloadInfo(SectionDownloadInfo.TYPE_READY,section6,0);
			sectionDownloadHashMap.put(section6.getObjectId(), sectionDownloadInfo6);
			chapterELVAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void getIntentData(List<Chapter> chaptersS){
		// Removing the sticky list keeps it from being delivered again on a later registration.
		// Its contents are copied into chapterArrayList, which the adapter holds, before the
		// download state is requested.
		EventBus.getDefault().removeStickyEvent(chaptersS);
		chapterArrayList.clear();
		chapterArrayList.addAll(chaptersS);
		getDownloadData();
	}
	
	/**
	 * Per-section status that the adapter reads by objectId. type holds one of the five constants.
	 * section and progress are filled only by the three-argument constructor used for event
	 * updates. progress is 0 for new, reset or failed states and 100 on success; for action 873 it
	 * is whatever the message reports.
	 */
	public class SectionDownloadInfo{
		
		public static final int TYPE_NONE = 0;
		public static final int TYPE_NORMAL = 1;
		public static final int TYPE_DOWNLOAD = 2;
		public static final int TYPE_DOWNLOAD_SUCCEDD = 3;
		public static final int TYPE_READY = 4;//下载准备状态
		
		private int type;
		private Section section;
		private int progress;
		
		public SectionDownloadInfo(int type,Section section,int progress) {
			this.type = type;
			this.section = section;
			this.progress = progress;
		}
		
		public SectionDownloadInfo(int type) {
			this.type = type;
		}
		
		public int getProgress() {
			return progress;
		}
		public void setProgress(int progress) {
			this.progress = progress;
		}
		public Section getSection() {
			return section;
		}

		public void setSection(Section section) {
			this.section = section;
		}
		
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
	}
}
