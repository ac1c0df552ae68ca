/*
 * Shows one recommended article: the launching Intent supplies its id, title and counts, the full
 * Article is fetched from the AVOS cloud store, and its address is loaded into a WebView while a
 * loading dialog covers the wait. After the fetch, the read count is bumped, counters are filled
 * in, and the like icon is set from locally saved like ids or from a server query. Tapping the
 * icon toggles the user's ArticleLike row, adjusts likeCount and the local records, and broadcasts
 * a refresh. Page scripts can open a user's profile through a JavaScript bridge.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLContext;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Article;
import com.bravofen.model.ArticleLike;
import com.bravofen.model.MLUser;
import com.bravofen.service.ShareService;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.util.Iterator;
import java.util.List;

/**
 * 推荐文章详情
 */
@ContentView(R.layout.activity_article)
public class TopicArticle extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header; // 导航头部

    @ViewInject(R.id.webViewArticle)
    private WebView webViewArticle; // 文章HTML页面

    @ViewInject(R.id.linComment)
    private LinearLayout linComment; // 评论

    @ViewInject(R.id.tvLikeIcon)
    private TextView tvLikeIcon; // 喜欢或取消喜欢

    @ViewInject(R.id.tvLikeCount)
    private TextView tvLikeCount; // 显示喜欢人数

    @ViewInject(R.id.linShare)
    private LinearLayout linShare; // 文章分享

    /**
     * Starts as a placeholder that holds only the counts from the Intent. When the fetch succeeds
     * it is replaced by the fetched Article, and later like and share taps act on whichever object
     * it holds.
     */
    private Article mlArticle = new Article(); // 接收传来的文章


    @ViewInject(R.id.imgArticlePic)
    private ImageView imgArticlePic; // 文章配图

    @ViewInject(R.id.linBottom)
    private LinearLayout linBottom;//底部评论、点赞、转发区域

    @ViewInject(R.id.tvTopicTitle)
    private TextView tvTopicTitle;

    @ViewInject(R.id.tvRepost)
    private TextView tvRepost;

    @ViewInject(R.id.tvCommend)
    private TextView tvCommend;

    @ViewInject(R.id.tvShare)
    private TextView tvShare;

    private String title;
    private String topicImg;
    private String articleId;
    private int position;

    /**
     * Computed from the article's count before the increment is saved, so the number is ready when
     * the save callback runs; for example, 5 likes shows 6 after liking and 4 after unliking.
     */
    private int likeCount;      //记录操作后的点赞数量

    /**
     * Shown in initArticle and dismissed by the web chrome client once the page reaches 100
     * percent, or when the article fetch fails.
     */
    private LoadingDailog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields. It must run before initArticle, which uses linBottom and
        // attaches listeners right away.
        ViewUtils.inject(this);
        initArticle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to UMShareAPI, which needs them to complete shares that
        // return to this activity.
        UMShareAPI.get( this ).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called only from the fetch callback, once the article's address and title are known.
     */
    private void initWebView(String url) {
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightContentShow(View.GONE);
        header.setMiddleText(title);

        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });


        /////初始化webView
        webViewArticle.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JsObject under the name jsObject. JavaScript is enabled first so the
        // loaded page can call it.
        webViewArticle.addJavascriptInterface(new JsObject(), "jsObject");
        webViewArticle.loadUrl(url);
        /*设置Web视图*/
        webViewArticle.requestFocus();
        webViewArticle.setFocusable(false);
        webViewArticle.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Followed links load inside this same WebView; returning true marks the URL as
                // handled here.
                view.loadUrl(url);
                return true;
            }

        });

        webViewArticle.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final progress step ends the wait. The isFinishing check avoids
                // touching the dialog while the activity is closing.
                if (newProgress == 100) {
                    if (mLoadingDialog.isShowing() && !isFinishing()) {
                        mLoadingDialog.dismiss();
                    }

                    // The page and the bottom bar are revealed only after loading completes.
                    webViewArticle.setVisibility(View.VISIBLE);
                    linBottom.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * 初始化文章数据
     */
    private void initArticle() {
        Intent intent = getIntent();

        // The dialog is shown before the query starts. It stays up until the page reaches 100
        // percent or the fetch fails.
        mLoadingDialog = ToolKits.createLoadingDialog(this, "登陆中...");
        mLoadingDialog.setText("加载中");
        mLoadingDialog.show();

        // The bottom bar stays hidden until the article is available.
        linBottom.setVisibility(View.GONE);

        // Each count defaults to 0 when its extra is absent. These counts only fill the
        // placeholder article; the fetched object replaces them.
        mlArticle.setLikeCount(intent.getIntExtra("likeCount", 0));
        mlArticle.setShareCount(intent.getIntExtra("shareCount", 0));
        mlArticle.setCommentCount(intent.getIntExtra("comment", 0));
        title = intent.getStringExtra("title");
        articleId = intent.getStringExtra("articleId");
        position = intent.getIntExtra("position", 0);
        AVQuery<Article> query = new AVQuery<>("Article");
        // include asks the server to return the img and user pointers filled in, so those related
        // objects arrive with the article.
        query.include("img");
        query.include("user");
        query.getInBackground(articleId, new GetCallback<Article>() {
            @Override
            public void done(final Article article, AVException e) {
                // A null article covers both a failed request and an unknown id. In that case the
                // bottom bar stays hidden and the dialog is closed here, because no page load will
                // follow to close it.
                if (article != null) {
                    linBottom.setVisibility(View.VISIBLE);
                    mlArticle = article;
                    mlArticle.setObjectId(articleId);
                    // Each successful open adds one to readCount and saves it in the background
                    // without waiting for the result.
                    mlArticle.increment("readCount");
                    mlArticle.saveInBackground();

                    // Sets the like icon for the current user before the counters are shown.
                    checkSharepreference(mlArticle);
                    tvTopicTitle.setText(mlArticle.getTitle());
                    tvRepost.setText(String.valueOf(mlArticle.getShareCount()));
                    tvCommend.setText(String.valueOf(mlArticle.getCommentCount()));
                    tvLikeCount.setText(String.valueOf(mlArticle.getLikeCount()));
                    // The WebView is set up only now, because the page address comes from the
                    // fetched article.
                    initWebView(mlArticle.getAddress());

                    topicImg = mlArticle.getImgUrl();
                    // The image view is left unchanged when the image URL is null or empty.
                    if (topicImg != null && !topicImg.equals("")) {
                        UserService.displayBigImage(topicImg, imgArticlePic);
                    }
                } else {
                    ToolKits.toast(TopicArticle.this, "此人无推荐文章");
                    linBottom.setVisibility(View.GONE);
                    if (mLoadingDialog.isShowing() && !isFinishing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
        });

        // Comment, like and share taps all route to onClick.
        linComment.setOnClickListener(this);
        tvLikeIcon.setOnClickListener(this);
        linShare.setOnClickListener(this);

    }

    /**
     * Decides the like icon. When MLContext reports -1 for articleSize, the server is asked
     * whether the current user has an ArticleLike row for this article. Otherwise locally saved
     * like ids decide, with no network call.
     */
    private void checkSharepreference(final Article mlArticle) {
        if (MLContext.getArticleLikeSize("articleSize") == -1) {
            AVQuery<AVObject> query = new AVQuery<>("ArticleLike");// 查询点赞表

            // 按文章和当前用户查询
            MLUser curUser = new MLUser();
            // The query matches on pointers, so a bare MLUser holding only the current user's id
            // is enough.
            curUser.setObjectId(UserService.getCurrentUserId());
            query.whereEqualTo("article", mlArticle);
            query.whereEqualTo("user", curUser);
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // Nothing changes on an error or an empty result, so the icon keeps the look
                    // the layout gives it.
                    if (e == null && list.size() > 0) {
                        tvLikeCount.setText(String.valueOf(mlArticle.getLikeCount()));
                        //当前文章与ArticleLike表中记录的文章相同才进行操作
                        ArticleLike temp;
                        for (AVObject tempUser : list) {
                            temp = (ArticleLike) tempUser;
                            // Each row's article is compared with this one. The first match marks
                            // the icon liked, records the id in both local stores and stops the
                            // loop.
                            if (temp.getArticle().equals(mlArticle)) {
                                setLikeSb();
                                MLContext.saveArticleLikeID(mlArticle.getObjectId());  //保存点赞过的ID
                                MLContext.saveLike("like_type_recommend", mlArticle.getObjectId().toString());
                                break;
                            }
                        }
                    }
                }
            });

        } else {
            // A nonzero value from getArticleLikeID means this article's id was saved as liked on
            // this device.
            if (MLContext.getArticleLikeID(mlArticle.getObjectId()) != 0) {
                setLikeSb();
            } else {
                setCancleLikeSb();
            }
        }
    }

    /***
     * 点赞文章
     * @param mlArticle
     */
    private void likeSb(final Article mlArticle) {
        // Runs only after the new ArticleLike row is saved. increment sends a relative change, so
        // the server adds one to its own stored value while the label shows the locally computed
        // count.
        likeCount = mlArticle.getLikeCount() + 1;
        mlArticle.increment("likeCount");
        mlArticle.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException arg0) {
                // On success the icon, count label, local records and broadcast are all updated;
                // on failure only the icon is re-enabled.
                if (arg0 == null) {
                    tvLikeIcon.setClickable(true);
                    setLikeSb();
                    tvLikeCount.setText(String.valueOf(likeCount));
                    MLContext.saveArticleLikeID(mlArticle.getObjectId());  //保存刚才点赞过的ID
                    MLContext.saveLike("like_type_recommend", mlArticle.getObjectId().toString());

                    Intent intent = new Intent();
                    // Any receiver registered for action_like_recommend_refresh is told the like
                    // state changed.
                    intent.setAction("action_like_recommend_refresh");
                    sendBroadcast(intent);
                } else {
                    tvLikeIcon.setClickable(true);
                }
            }
        });
    }

    /***
     * 点赞动作
     * 若该用户没点赞  增加一条点赞记录
     *  否则    删除点赞记录
     * @param mlArticle
     */
    private void setMLArticleLike(final Article mlArticle) {
        // The query is final because the delete branch reuses it: deleteAllInBackground removes
        // every row matching this article and user, so duplicate rows are cleared together.
        final AVQuery<AVObject> query = new AVQuery<>("ArticleLike");
        query.whereEqualTo("article", mlArticle);
        query.whereEqualTo("user", UserService.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    // No row means not yet liked. A new ArticleLike is saved first, and likeSb
                    // changes the count only after that save succeeds.
                    if (avObjects.size() <= 0) {
                        ArticleLike like = new ArticleLike();
                        MLUser curUser = new MLUser();
                        curUser.setObjectId(UserService.getCurrentUserId());
                        like.setUser(curUser);
                        like.setArticle(mlArticle);
                        like.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException arg0) {
                                if (arg0 == null) {
                                    likeSb(mlArticle);
                                } else {
                                    tvLikeIcon.setClickable(true);
                                }
                            }
                        });
                    } else {
                        query.deleteAllInBackground(new DeleteCallback() {
                            public void done(AVException e) {
                                if (e == null) {
                                    // Unliking runs only after the matching rows are gone.
                                    unLikeSb(mlArticle);
                                } else {
                                    tvLikeIcon.setClickable(true);
                                }
                            }
                        });
                    }
                } else {
                    // Every failure path re-enables the icon that onClick disabled, so the user
                    // can tap again.
                    tvLikeIcon.setClickable(true);
                }
            }
        });
    }

    private void setLikeSb() {
        // setCompoundDrawables draws with the drawable's own bounds. The bounds are therefore set
        // to its minimum size first; a drawable with empty bounds draws nothing.
        Drawable drawble_left_press = getResources().getDrawable(R.drawable.icon_topic_like);
        drawble_left_press.setBounds(0, 0, drawble_left_press.getMinimumWidth(), drawble_left_press.getMinimumHeight());
        tvLikeIcon.setCompoundDrawables(drawble_left_press, null, null, null);
    }

    private void setCancleLikeSb() {
        // Same steps as setLikeSb, using the not-liked icon.
        Drawable drawble_left_press = getResources().getDrawable(R.drawable.icon_topic_dislike);
        drawble_left_press.setBounds(0, 0, drawble_left_press.getMinimumWidth(), drawble_left_press.getMinimumHeight());
        tvLikeIcon.setCompoundDrawables(drawble_left_press, null, null, null);
    }

    /***
     * 取消点赞文章
     * @param mlArticle
     */
    private void unLikeSb(final Article mlArticle) {
        tvLikeIcon.setClickable(false);
        likeCount = mlArticle.getLikeCount() - 1;
        // increment with -1 lowers the server count by one, relative to its stored value.
        mlArticle.increment("likeCount", -1);
        mlArticle.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e1) {
                if (e1 == null) {
                    tvLikeIcon.setClickable(true);
                    setCancleLikeSb();
                    tvLikeCount.setText(String.valueOf(likeCount));

                    MLContext.deleteArticleLikeID(mlArticle.getObjectId());  //删除点赞过的ID
                    MLContext.deleteLike("like_type_recommend", mlArticle.getObjectId().toString());

                    Intent intent = new Intent();
                    intent.setAction("action_like_recommend_refresh");
                    sendBroadcast(intent);

                } else {
                    tvLikeIcon.setClickable(true);
                }
            }
        });
    }

    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.tvLikeIcon: {
                // The icon stays unclickable until a server callback re-enables it, so a second
                // tap cannot start a parallel toggle.
                tvLikeIcon.setClickable(false);
                setMLArticleLike(mlArticle);
            }
            break;
            case R.id.linShare: {
                // Sharing uses whichever Article mlArticle holds at tap time.
                ShareService.startShare(this, mlArticle);
            }
            break;
            default:
                break;
        }
    }

    public class JsObject {
        @JavascriptInterface
        public void viewUser(String userId) {
            Intent intent = null;
            boolean isLiked = false;
            if (MLContext.getUserLikeID(userId) != 0) {
                isLiked = true;
            }
            intent = new Intent(TopicArticle.this, UserProfile.class);//查看用户详情
            intent.putExtra("userId", userId);
            intent.putExtra("isLiked", isLiked);
            startActivity(intent);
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
