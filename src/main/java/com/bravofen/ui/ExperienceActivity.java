/*
 * Shows the user's experience points and level, a hint of how many points the next level needs,
 * and a progress bar that fills to the user's place inside the current level's point range. Values
 * come from the "experience" and "level" intent extras, falling back to UserService. onCreate must
 * call initView before initData, because initData writes to the views and starts the animation.
 * The handler then raises setProgress by one per message until it reaches progress.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.service.UserService;

public class ExperienceActivity extends BaseActivity{

	private ProgressBar progressBar;
    private int setProgress;
    private int progress;
    /**
     * Maximum of the progress bar, so progress is always scaled onto the range 0 to 300.
     */
    private static final int MAX = 300;

    private int level = 0;// 我的等级

    private TextView tvExperience;
    private TextView tvLevel;
    private TextView tvLevelTips;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experience);           
		initView();
		initData();
		
	}

	private void initData() {
	    // Java evaluates the fallback arguments even when the extras are present, so UserService
	    // is queried either way.
	    int exp = getIntent().getIntExtra("experience", UserService.getCurrentUser().getExperience());
        level=getIntent().getIntExtra("level", UserService.getLevel());
        tvExperience.setText(String.format("- 经验%d -", exp));
        int upLowerLevel = 0;
        int upLevel = 0;
        // Each level picks its point range, e.g. level 2 spans 200 to 500. Any other value leaves
        // both bounds at 0 and the tip text unchanged.
        switch (level) {
        case 1:
            tvLevelTips.setText(String.format("（距离升到lv2还需要%d经验值）", 200 - exp));
            upLowerLevel = 0;
            upLevel = 200;
            break;
        case 2:
            tvLevelTips.setText(String.format("（距离升到lv3还需要%d经验值）", 500 - exp));
            upLowerLevel = 200;
            upLevel = 500;
            break;
        case 3:
            tvLevelTips.setText(String.format("（距离升到lv4还需要%d经验值）", 1000 - exp));
            upLowerLevel = 500;
            upLevel = 1000;
            break;
        case 4:
            tvLevelTips.setText(String.format("（距离升到lv5还需要%d经验值）", 2000 - exp));
            upLowerLevel = 1000;
            upLevel = 2000;
            break;
        case 5:
            tvLevelTips.setText(String.format("（距离升到lv6还需要%d经验值）", 4000 - exp));
            upLowerLevel = 2000;
            upLevel = 4000;
            break;
        case 6:
            tvLevelTips.setText(String.format("（恭喜，你已到达当前最高等级）"));
            upLowerLevel = 4000;
            upLevel = 4000;
            break;

        default:
            break;
        }
        // A non-negative "experience" extra blanks the tip. When the values come from UserService,
        // the tip stays.
        if (getIntent().getIntExtra("experience", -1)>=0) {
            tvLevelTips.setText("");
        }
        tvLevel.setText(level + "");
        // 设置进度条
        if (level >= 6) {
            progress = MAX;
        }else {
            // Multiplying first keeps integer precision. Level 2 with 350 points gives 300 * (350
            // - 200) / (500 - 200) = 150, half the bar.
            progress = MAX * (exp - upLowerLevel) / (upLevel - upLowerLevel);
        }
        handler.sendEmptyMessage(++setProgress);
	    
	}
    /**
     * The message code is never read, because the setProgress and progress fields drive each step.
     * Each call schedules the next one 1 ms later while setProgress is below progress, then shows
     * the current value.
     */
    Handler handler= new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(setProgress < progress)
            {
                // 每一毫秒进度加1
                handler.sendEmptyMessageDelayed(++setProgress, 1);
            }
            progressBar.setProgress(setProgress);
        };
        
    };
    private void initView() {
        tvLevel = (TextView) findViewById(R.id.tvLevel);
        tvLevelTips = (TextView) findViewById(R.id.tvLevelTips);
        tvExperience = (TextView) findViewById(R.id.tvExperience);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(MAX);
    }

}
