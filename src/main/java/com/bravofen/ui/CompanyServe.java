/*
 * Gives the user two ways into a company: searching for and joining one through
 * PublicGroupsSeachActivity, or creating one through CreateCompany. Either choice finishes this
 * screen right after starting the next one, so going back does not return here. Both header
 * buttons simply close the screen, and the lifecycle overrides only pass through to the
 * superclass.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;

@ContentView(R.layout.activity_company_server)
public class CompanyServe extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.tvSearchAndJoin)
    private TextView tvSearchAndJoin;
    @ViewInject(R.id.linCreateCom)
    private LinearLayout linCreateCom;
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields and applies the @ContentView layout; the listeners set at
        // the end of onCreate depend on tvSearchAndJoin and linCreateCom being injected here.
        ViewUtils.inject(this);

        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightContentShow(View.GONE);
        // The middle title is blank, and the right content area is hidden by the call above.
        header.setMiddleText("");
        header.setRelBgAlpha();
        // The right container and the left container below both just finish the activity.
        header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        tvSearchAndJoin.setOnClickListener(this);
        linCreateCom.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvSearchAndJoin:
                Intent intentSearchAndJoin = new Intent(this, PublicGroupsSeachActivity.class);
                startActivity(intentSearchAndJoin);
                // finish() comes after startActivity, so this screen is removed from the back
                // stack once the search screen is opened.
                finish();
                break;
            case R.id.linCreateCom:
                Intent intent = new Intent(this, CreateCompany.class);
                startActivity(intent);
                finish();
                break;
        }
    }

}
