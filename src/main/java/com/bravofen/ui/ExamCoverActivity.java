/*
 * Shows the cover page of an exam passed in through the intent and starts it once its questions
 * have loaded. onCreate reads the intent extras and binds the views, then setData styles the page
 * and asks ExamService for the exam's subjects. The success callback fills subjects and shows
 * their count. The start button opens ExamDetaileActivity, posts a sticky MsgExam with action 291
 * holding the exam, subjects and score flag, then closes this screen.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Exam;
import com.bravofen.model.Subject;
import com.bravofen.model.message.MsgExam;
import com.bravofen.service.ExamService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;

public class ExamCoverActivity extends BaseActivity{

	private TextView tvTitle, tvSubjectCount, tvTotal, tvPassMark;
	private LinearLayout layoutMain;
	private ImageButton btnStart;
	private HeaderLayout headerLayout;
	
	private Exam exam;
	private ArrayList<Subject> subjects = new ArrayList<>();
	/**
	 * Read from the intent with a default of false, and only forwarded in the start message.
	 */
	private boolean isScorePublic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_cover);
		// The order matters: setData reads the exam set by getIntentData and writes to views bound
		// in initView.
		getIntentData();
		initView();
		setData();
		
	}
	
	private void initView(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvSubjectCount = (TextView) findViewById(R.id.tvSubjectCount);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvPassMark = (TextView) findViewById(R.id.tvPassMark);
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		btnStart = (ImageButton) findViewById(R.id.btnStart);
		headerLayout = (HeaderLayout) findViewById(R.id.header);
		
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping does nothing until the subject list has loaded with at least one item,
				// so a failed or empty load leaves the button inert.
				if(subjects != null && subjects.size() > 0){
					Intent it = new Intent(ExamCoverActivity.this, ExamDetaileActivity.class);
					startActivity(it);
					
					MsgExam msgExam = new MsgExam(291);
					msgExam.setExam(exam);
					msgExam.setSubjects(subjects);
					msgExam.setIsScorePublic(isScorePublic);
					// Posted sticky so the detail screen still receives it if it registers after
					// this post.
					EventBus.getDefault().postSticky(msgExam);
					finish();
				}
			}
		});
		// The transparent status bar and header adjustment apply only on API 19 and above.
		if (Build.VERSION.SDK_INT >= 19){
			StatusBarUtils.from(this)
            .setTransparentStatusbar(true)
            .setLightStatusBar(false)
            .setActionbarView(headerLayout)
            .process();
		} 
	}

	private void getIntentData() {
		exam = (Exam) getIntent().getParcelableExtra("exam");
		DebugUtils.printLogE(exam == null?"null":"no null");
		isScorePublic = getIntent().getBooleanExtra("isScorePublic", false);
	}

	private void setData(){
		// Both callbacks dismiss the loading dialog, so it closes whether the fetch succeeds or
		// fails.
		showLoadingDialog();
		// 非考试类型按调查问卷显示
		if(exam.getType() != 0){
			headerLayout.setMiddleText("调查问卷");
			layoutMain.setBackgroundResource(R.drawable.bg_exam_wenjuan);
			tvTotal.setVisibility(View.GONE);
			tvPassMark.setVisibility(View.GONE);
			btnStart.setBackgroundResource(R.drawable.icon_start_exam_wenjuan);
		}
		
		tvTitle.setText(exam.getName());
		ExamService.getSubjectList(exam, new ExamService.ExamListener() {
			
			@Override
			public void onSucceed(Object objects) {
				subjects.clear();
				// The result is cast to a collection of Subject. onFail leaves subjects and the
				// count text as they were.
				subjects.addAll((Collection<? extends Subject>) objects);
				tvSubjectCount.setText("题数  "+subjects.size()+"题");
				cancelLoading();
			}
			
			@Override
			public void onFail() {
				cancelLoading();
			}
		});
		
	}
	
}
