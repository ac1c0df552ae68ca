/*
 * Offers two ways to invite colleagues: sharing the current company through ShareService, or
 * opening the Contact screen. A loading dialog is shown just before Contact starts and onResume
 * cancels it, so the dialog is gone when the user comes back here.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.service.LoginService;
import com.bravofen.service.ShareService;

@ContentView(R.layout.activity_invite)
public class InviteStaff extends BaseActivity implements View.OnClickListener{
  @ViewInject(R.id.mainHeader)  private HeaderLayout header;
  private LoginService myLoginSevice;
  @ViewInject(R.id.linWechatInvite)  private LinearLayout linWechatInvite;
  @ViewInject(R.id.linMsgInvite)  private LinearLayout  linMsgInvite;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewUtils.inject(this);
    initListener();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Pairs with showLoadingDialog in onClick; it also runs on the first resume, before any dialog
    // has been shown.
    cancelLoading();
  }


  private void initListener() {
    linWechatInvite.setOnClickListener(this);
    linMsgInvite.setOnClickListener(this);
    
     // The header field is already injected; this lookup assigns the same view id again before
     // configuring it.
     header = (HeaderLayout) findViewById(R.id.mainHeader);
     header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
     header.setRightContentShow(View.GONE);
     header.setMiddleText("邀请同事加入");
     header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
      @Override
      public void onClick() {
        finish();
      }
    });
     myLoginSevice = new LoginService(this);

  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.linWechatInvite:
        // Uses MLApplication.company as it is at click time; this screen does not load it.
        ShareService.startShare(this,MLApplication.company);
        break;
      case R.id.linMsgInvite:
        Intent feedBackIntent = new Intent(this, Contact.class);
        // Shown before startActivity so the dialog covers the switch; onResume dismisses it on
        // return.
        showLoadingDialog();
        startActivity(feedBackIntent);
        break;
      default:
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

}
