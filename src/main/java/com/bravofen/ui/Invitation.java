/*
 * Shows the current company's invitation code and name, lets the user copy the code to the
 * clipboard, and shares the company from the header. onCreate fills the two text views straight
 * from MLApplication.company when it is already set. Otherwise it queries the backend for a
 * Company whose founder is the current user, caches the first match in MLCache and MLApplication,
 * and then fills the same views. The header's share button and onActivityResult both work with the
 * Umeng share SDK.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Company;
import com.bravofen.service.ShareService;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.util.List;

/**
 * 邀请函
 */
@ContentView(R.layout.activity_invitation)
public class Invitation extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.tvInvititation) private TextView tvInvititation;
    @ViewInject(R.id.tvGroupName) private TextView tvGroupName;
    @ViewInject(R.id.btn_copy) private Button btnCopy;
    private String comId;
    private HeaderLayout header;
    private LoadingDailog loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("分享");

        header.setMiddleText("邀请函");
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                // The company is read at click time, so once the background query below has stored
                // a result, that company is the one shared; before then the argument can still be
                // null.
                ShareService.startShare(Invitation.this,MLApplication.company);
            }
        });

        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        if(MLApplication.company != null){
            tvGroupName.setText(UserService.getCurrentUser().getCompany().getCompanyName());
            // The copy button later reads this same text back, so whatever is shown here is what
            // gets copied.
            tvInvititation.setText(String.valueOf(MLApplication.company.getComId()));
            tvGroupName.setText(MLApplication.company.getCompanyName());
        }else{
           comId = this.getIntent().getStringExtra("comId");
            loading = ToolKits.createLoadingDialog(this, "提交中..");
            loading.setText("加载中");
            loading.show();
            // Looks up the company founded by the current user; include("founder") makes the
            // founder pointer come back filled in rather than as a bare reference.
            AVQuery<Company> query = new AVQuery<Company>("Company");
            query.include("founder");
            query.whereEqualTo("founder", UserService.getCurrentUser());
            query.findInBackground(new FindCallback<Company>() {
                @Override
                public void done(List<Company> groups, AVException e) {
                    // Dismissed before any branch so the dialog closes on success and on error
                    // alike.
                    loading.dismiss();
                    if (e == null) {
                        // Only the first match is used when several companies share a founder; an
                        // empty list falls through to the failure toast just as an error does.
                        if (groups.size() > 0) {
                            MLCache.saveCompany(groups.get(0));
                            MLApplication.company = groups.get(0);
                            // A null callback means nothing runs when the refresh finishes.
                            UserService.getCurrentUser().refreshInBackground(null);
                            tvGroupName.setText(UserService.getCurrentUser().getCompany().getCompanyName());
                            tvInvititation.setText(String.valueOf(MLApplication.company.getComId()));
                            tvGroupName.setText(MLApplication.company.getCompanyName());
                            return;
                        }
                    }
                    // Reached both when e is non-null and when the query returned no rows.
                    Toast.makeText(Invitation.this, "加载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
        btnCopy.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.btn_copy:
                ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
                // Copies exactly what tvInvititation shows, trimmed, so there is a code to copy
                // only after one of the fill paths above has run.
                clipboardManager.setText(tvInvititation.getText().toString().trim());
                Toast.makeText(this,R.string.create_company_invitation_copy_tips,Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Forwards activity results to the Umeng share SDK, which needs them to complete share
        // flows opened from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
