/*
 * Shows five course-category rows and turns a tap on any of them into a launch of
 * CourseFolderActivity. The launch carries an integer "type" from -1 to -5 and a display title.
 * The header view is published through the static rvHeader, which is set in initView and cleared
 * in onDestroy. The views must be looked up before initView runs, because initView registers this
 * activity as the click listener on each of them.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;

public class CompanyLesson extends BaseActivity implements View.OnClickListener {
    private LinearLayout layoutCpmpanyPurchase; //企业采购的课程
    private LinearLayout layoutCpmpanyAuthorization;//别人授权的课程
    private LinearLayout layoutCpmpanyInside;//内部上传的课程
    private LinearLayout layoutCpmpanyPublic;//企业公开的课程
    private LinearLayout layoutCpmpanyCreated;//企业创建的课程
    public static LoadingDailog mLoadingDialog;
    public static Activity activity;
    public static HeaderLayout rvHeader;//头部header

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_lesson);
        layoutCpmpanyCreated = (LinearLayout) findViewById(R.id.layoutCpmpanyCreated);
        layoutCpmpanyPublic = (LinearLayout) findViewById(R.id.layoutCpmpanyPublic);
        layoutCpmpanyInside = (LinearLayout) findViewById(R.id.layoutCpmpanyInside);
        layoutCpmpanyAuthorization = (LinearLayout) findViewById(R.id.layoutCpmpanyAuthorization);
        layoutCpmpanyPurchase = (LinearLayout) findViewById(R.id.layoutCpmpanyPurchase);
        // Must follow the findViewById calls above; initView calls setOnClickListener on those
        // fields and would throw on null ones.
        initView();
    }

    @Override
    protected void onDestroy() {
        // Clears the static only if it still refers to this instance's header. A newer
        // CompanyLesson that has already stored its own header in rvHeader keeps it when an older
        // instance is destroyed.
        if (rvHeader != null && rvHeader == findViewById(R.id.mainHeader)) {
            rvHeader = null;
        }
        super.onDestroy();
    }

    private void initView() {
        // Static, so any other code reading CompanyLesson.rvHeader sees the header of the most
        // recently initialised instance.
        rvHeader = (HeaderLayout) findViewById(R.id.mainHeader);

        layoutCpmpanyPurchase.setOnClickListener(this);
        layoutCpmpanyAuthorization.setOnClickListener(this);
        layoutCpmpanyInside.setOnClickListener(this);
        layoutCpmpanyPublic.setOnClickListener(this);
        layoutCpmpanyCreated.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Built before the switch, so a view id that matches no case still starts
        // CourseFolderActivity, with no type or title extras.
        Intent intent = new Intent(CompanyLesson.this, CourseFolderActivity.class);
        switch (v.getId()) {
            // Purchased courses use type -2 and internally uploaded ones use -1; the -1 to -5
            // codes are the only thing the target gets to tell the categories apart.
            case R.id.layoutCpmpanyPurchase://企业采购的课程
                intent.putExtra("type", -2);
                intent.putExtra("title", "企业采购的课程");
                break;
            case R.id.layoutCpmpanyAuthorization://别人授权的课程
                intent.putExtra("type", -3);
                intent.putExtra("title", "别人授权课程");
                break;
            case R.id.layoutCpmpanyInside://内部上传的课程
                intent.putExtra("type", -1);
                intent.putExtra("title", "内部上传的课程");
                break;
            case R.id.layoutCpmpanyPublic://企业公开的课程
                intent.putExtra("type", -4);
                intent.putExtra("title", "企业公开的课程");
                break;
            case R.id.layoutCpmpanyCreated://企业创建的课程
                intent.putExtra("type", -5);
                intent.putExtra("title", "企业创建的课程");
                break;
        }
        startActivity(intent);
    }
}
