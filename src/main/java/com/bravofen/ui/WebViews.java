package com.bravofen.ui;

/**
 * 网页 (用户协议 etc.): the same screen as WebViewActivity, opened with just the "url" extra.
 */
public class WebViews extends WebViewActivity {
}
