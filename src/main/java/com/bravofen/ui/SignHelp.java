/*
 * Shows a static help page for check-in under a header titled 帮助, with a blank right-side label
 * and a back action that closes the page.
 */
package com.bravofen.ui;

import android.os.Bundle;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;

/**
 * @description 帮助
 */
@ContentView(R.layout.activity_sign_help)
public class SignHelp extends BaseActivity {

    private HeaderLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection applies the help layout before the header is looked up below.
        ViewUtils.inject(this);
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        // No right-side action is registered on this page, only empty label text.
        header.setRightText("");
        header.setMiddleText("帮助");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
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
