/*
 * Gallery record that belongs to a user and keeps a name, an intro and a list of image files;
 * images can be replaced, appended without duplicates, or removed by position with a background
 * save.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("MLGallery")
public class MLGallery extends AVObject {
	public static final String BELONG_TO = "belong_to";
	public static final String NAME = "name";
	public static final String INTRO = "intro";
	public static final String IMAGES = "images";
	
	/**
	 * Each newly constructed gallery starts with a placeholder intro and name until real values
	 * are set.
	 */
	public MLGallery() {
		setIntro("暂无介绍");
		setName("default gallery");
	}

	public MLUser getBelongTo() {
		return (MLUser) super.getAVUser(BELONG_TO);
	}

	public void setBelongTo(MLUser belongTo) {
		super.put(BELONG_TO, belongTo);
	}
	
	public String getName() {
		return super.getString(NAME);
	}
	
	public void setName(String name) {
		super.put(NAME, name);
	}
	
	public String getIntro() {
		return super.getString(INTRO);
	}
	
	public void setIntro(String intro) {
		super.put(INTRO, intro);
	}
	
	@SuppressWarnings("unchecked")
	public List<AVFile> getImages() {
		return super.getList(IMAGES);
	}
	
	public void setImage(List<AVFile> images) {
		super.put(IMAGES, images );
	}
	
	public void addImages(List<AVFile> images) {
		super.addAllUnique(IMAGES, images);
	}
	
	/**
	 * Rebuilds the list: drops the entry at position (an out-of-range index throws), clears the
	 * field, re-adds the remaining files with addAllUnique, then saves without waiting for the
	 * result.
	 */
	public void removeImage(int position) {
		List<AVFile> allImages = this.getImages();
		allImages.remove(position);
		this.remove(IMAGES);
		super.addAllUnique(IMAGES, allImages);
		this.saveInBackground();
	}
}
