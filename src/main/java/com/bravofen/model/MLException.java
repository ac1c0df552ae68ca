/*
 * Typed wrapper over a cloud record holding a numeric sum and the user it belongs to, read and
 * written through the AVObject base by the key strings.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MLException")
public class MLException extends AVObject {
	public static String SUM = "sum";
	public static String USER = "user";
	/**
	 * 数额
	 * 
	 * @return sum
	 */
	public double getSum() {
		return super.getDouble(SUM);
	}

	/**
	 * 设置数额
	 * 
	 * @param sum
	 */
	public void setSum(double sum) {
		super.put(SUM, sum);
	}

	/**
	 * 用户
	 * 
	 * @return user
	 */
	public MLUser getUser() {
		return (MLUser) super.getAVUser(USER);
	}
	

	/**
	 * 用户
	 * 
	 *
	 */
	public void setUser(MLUser user) {
		super.put(USER, user);
	}
}
