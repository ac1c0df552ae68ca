/*
 * Record joining one gift to two users, kept under the user and receiver keys; each getter casts
 * the stored pointer back to MLUser or MLGift, so the stored values must be of those types.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MLGiftRecord")
public class MLGiftRecord extends AVObject {
	public static final String USER = "user";
	public static final String RECEIVER = "receiver";
	public static final String GIFT = "gift";

	public MLUser getReceiver() {
		return (MLUser) super.getAVUser(RECEIVER);
	}
	
	public void setReceiver(MLUser receiver) {
		super.put(RECEIVER, receiver);
	}
	
	public MLUser getUser() {
		return (MLUser) super.getAVUser(USER);
	}
	
	public void setUser(MLUser user) {
		super.put(USER, user);
	}
	
	public MLGift getGift() {
		return (MLGift) super.getAVObject(GIFT);
	}
	
	public void setGift(MLGift gift) {
		super.put(GIFT, gift);
	}

}
