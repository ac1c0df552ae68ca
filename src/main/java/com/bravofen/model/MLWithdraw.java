package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.bravofen.service.UserService;

@AVClassName("MLWithdraw")
public class MLWithdraw extends AVObject {
	public static final String USER = "user";
	public static final String STATUS = "status";
	public static final String SUM = "sum";
	public static final String ALIPAY_ACCOUNT = "alipay_account";

	/**
	 * An empty constructor is needed for the SDK to build this subclass from fetched records.
	 */
	public MLWithdraw() {
	}

	/**
	 * A new withdraw request of the current user. Builds a pointer to the current user from its
	 * id alone, without fetching that user, and starts the status at 0.
	 */
	public MLWithdraw(int sum, String alipayAccount) {
		MLUser AVuser = new MLUser();
		AVuser.setObjectId(UserService.getCurrentUserId());
		this.setUser(AVuser);
		this.setStatus(0);
		this.setSum(sum);
		this.setAlipay(alipayAccount);
	}
	
	public int getSum() {
		return super.getInt(SUM);
	}
	
	public void setSum(int sum) {
		super.put(SUM, sum);
	}
	
	/**
	 * Boxed from getInt, so this never returns null.
	 */
	public Integer getStatus() {
		return super.getInt(STATUS);
	}
	
	public void setStatus(int status) {
		super.put(STATUS, status);
	}
	
	public String getAlipay() {
		return super.getString(ALIPAY_ACCOUNT);
	}
	
	public void setAlipay(String account) {
		super.put(ALIPAY_ACCOUNT, account);
	}
	
	public MLUser getUser() {
		return (MLUser) super.getAVUser(USER);
	}
	
	public void setUser(MLUser user) {
		super.put(USER, user);
	}

}
