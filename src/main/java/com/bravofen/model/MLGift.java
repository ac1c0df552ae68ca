/*
 * Gift record whose name, image, status, info, price and priority are read through the AVObject
 * base; only name, image, status and info have setters.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.bravofen.util.ToolKits;

@AVClassName("MLGift")
public class MLGift extends AVObject {
	public static String NAME = "name";
	public static String IMG = "img";
	public static String STATUS = "status";
	public static String INFO = "info";
	public static String PRICE = "price";
	public static String PRIORITY = "priority";

	public String getName() {
		// The stored name is passed through ToolKits.replaceBlank before it is returned.
		return ToolKits.replaceBlank(super.getString(NAME));
	}
	
	public void setName(String name) {
		super.put(NAME, name);
	}
	
	public AVFile getImg() {
		return super.getAVFile(IMG);
	}
	
	public void setImg(AVFile img) {
		super.put(IMG, img);
	}
	
	public String getImgUrl() {
		AVFile avatar = this.getImg();
		// Gives null when no image file is set, so callers must handle a missing URL.
		return (avatar != null) ? avatar.getUrl() : null;
	}
	
	public int getStatus() {
		return super.getInt(STATUS);
	}
	
	public void setStatus(int status) {
		super.put(STATUS, status);
	}

	public String getInfo() {
		return super.getString(INFO);
	}

	public void setInfo(String info) {
		super.put(INFO, info);
	}
	
	public double getPrice() {
		return super.getDouble(PRICE);
	}

	public double getPriority () {
		// Reads the priority as an int and widens it to the double return type.
		return super.getInt(PRIORITY);
	}
}
