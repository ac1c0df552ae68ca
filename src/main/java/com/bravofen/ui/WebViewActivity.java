/*
 * Loads the url extra in a JavaScript-enabled WebView and keeps every followed link inside the
 * view. The "加载中" placeholder in the header is replaced by each page's title as it arrives. The
 * sectionId extra is read at creation and used only in onDestroy to post a lesson event through
 * EventBus.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 网页/在线文档: shows the "url" extra with the page title in the header. With a "sectionId"
 * extra, closing counts that section as read (MsgLesson 74565, like PdfActivity).
 */
@ContentView(R.layout.activity_webview)
public class WebViewActivity extends BaseActivity {
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.webView)
	private WebView webView;
	/**
	 * Null when the extra is absent; onDestroy then posts nothing.
	 */
	private String sectionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		sectionId = getIntent().getStringExtra("sectionId");
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("");
		header.setMiddleText("加载中");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Loading the link here and returning true keeps navigation in this WebView instead of
			// handing the URL to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				header.setMiddleText(title);
			}
		});
		String url = getIntent().getStringExtra("url");
		// A blank or missing url leaves an empty page under the placeholder title.
		if (!StringUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!StringUtils.isEmpty(sectionId)) {
			Section section = new Section();
			section.setObjectId(sectionId);
			// Only objectId is set on the Section, so receivers can rely on nothing else in it.
			EventBus.getDefault().post(new MsgLesson(74565, section));
		}
	}
}
