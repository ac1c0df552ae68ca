/*
 * Typed accessors over a cloud-stored comment record: each getter and setter reads or writes one
 * named field through the AVObject base, and the key strings are static so queries can use the
 * same field names.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MLArticleComment")
public class MLArticleComment extends AVObject{
	public static String TYPE = "type";
	public static String USER = "user";
	public static String ARTICLE = "article";
	public static String REPLY_USER = "reply_user";
	public static String CONTENT = "content";
	/**
	 * 获取评论类型
	 * 
	 * @return type
	 */
	public int getType() {
		return super.getInt(TYPE);
	}
	/**
	 * 设置评论类型
	 * 
	 */
	public void setType(int type) {
		super.put(TYPE, type);
	}

	/**
	 * 获取评论用户
	 * 
	 * @return user
	 */
	public MLUser getUser() {
		return (MLUser) super.getAVUser(USER);
	}
	/**
	 * 获取评论内容
	 * 
	 * @return content
	 */
	public String getContent() {
		return super.getString(CONTENT);
	}
	
	public void setContent(String content) {
		super.put(CONTENT, content);
	}
	
	/**
	 * 设置评论用户
	 * 
	 */
	public void setUser(MLUser user) {
		super.put(USER, user);
	}
	/**
	 * 获取评论文章
	 * 
	 * @return article
	 */
	public Article getObject() {
		return (Article) super.getAVObject(ARTICLE);
	}
	/**
	 * 设置评论文章
	 *
	 */
	public void setObject(Article article) {
		super.put(ARTICLE, article);
	}

	/**
	 * 回复用户
	 */
	public MLUser getReplyUser() {
		return (MLUser) super.getAVUser(REPLY_USER);
	}

	public void setReplyUser(MLUser replyUser) {
		super.put(REPLY_USER,replyUser);
	}
}
