/*
 * Topic record with status, priority, type, address, title and a title image; every field except
 * address has a setter, and getTitleImgUrl turns the stored file into its URL.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

@AVClassName("MLTopic")
public class MLTopic extends AVObject {
	public static String STATUS = "status";
	public static String PRIORITY = "priority";
	public static String TYPE = "type";
	public static String ADDRESS = "address";
	public static String TITLE = "title";
	public static String TITLE_IMG ="title_img";



	/**
	 * Status, priority and type are plain ints written with put and read with getInt.
	 */
	public int getStatus() {
		return super.getInt(STATUS);
	}

	public void setStatus(int status) {
		 super.put(STATUS,status);
	}

	public int getPriority() {
		return super.getInt(PRIORITY);
	}

	public void setPriority(int priority) {
		 super.put(PRIORITY,priority);
	}

	public int getType() {
		return super.getInt(TYPE);
	}

	public void setType(int type) {
		 super.put(TYPE,type);
	}

	public String getAddress() {
		return super.getString(ADDRESS);

	}

	public String getTitle() {
		return super.getString(TITLE);
	}
	
	public void setTitle(String title) {
		super.put(TITLE, title);
	}
	
	public AVFile getTitleImg() {
		return super.getAVFile(TITLE_IMG);
	}
	
	public String getTitleImgUrl() {
		AVFile titleImg = this.getTitleImg();
		// Null when no title image is stored; otherwise the file's URL.
		return (titleImg != null) ? titleImg.getUrl() : null;
	}
	
	public void setTitleImg(AVFile titleImg) {
		super.put(TITLE_IMG, titleImg);
	}

}
