/*
 * Shows the "about" screen. It sets up the header so its left side closes the activity, writes the
 * app name followed by the installed version name into a text view, and opens the WebViews
 * activity with a "url" extra when the protocol text is tapped. All of this is set up in onCreate,
 * while the save and restore callbacks only defer to the superclass.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;

/**
 *  关于我们
 */
@ContentView(R.layout.activity_about)
public class About extends BaseActivity
{
    @ViewInject(R.id.aboutIcon)
    private ImageView aboutIcon;
    @ViewInject(R.id.aboutApps)
    private TextView aboutApps;
    @ViewInject(R.id.tvProtocol)
    private TextView tvProtocol;

    private PackageManager manager;
    private PackageInfo info = null;
    private HeaderLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields, so it must run before aboutApps or tvProtocol are touched
        // below; until then those fields are null.
        ViewUtils.inject(this);
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("");
        header.setMiddleText("关于我们");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                About.this.finish();
            }
        });
        manager = this.getPackageManager();
        try
        {
            // Flags 0 asks for basic package info only, which is enough to read versionName for
            // this app's own package.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // The two parts are joined with no separator, so a name "X" and version "1.2" show as
            // "X1.2".
            aboutApps.setText(getString(R.string.app_name)+info.versionName.toString());
        } catch (PackageManager.NameNotFoundException e1) {
            // If the lookup fails, the error is only logged and aboutApps keeps its layout text;
            // the protocol link below is still wired.
            e1.printStackTrace();
        }

        tvProtocol.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(About.this, WebViews.class);
                intent.putExtra("url", "http://www.app-site.example/protocol");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
