/*
 * Stores one like as a pair of pointers, one to the user and one to the liked Article.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 文章的点赞纪录
 */
@AVClassName("ArticleLike")
public class ArticleLike extends AVObject {

    public static String USER = "user";
    public static String ARTICLE = "article";

    /**
     * Reads through getAVUser and casts the result to MLUser.
     */
    public MLUser getUser() {
        return (MLUser) super.getAVUser(USER);
    }

    public void setUser(MLUser user) {
        super.put(USER, user);
    }

    public Article getArticle() {
        return (Article) super.getAVObject(ARTICLE);
    }

    public void setArticle(Article post) {
        super.put(ARTICLE, post);
    }
}
