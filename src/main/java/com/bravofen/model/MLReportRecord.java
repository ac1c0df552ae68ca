/*
 * Report record whose setters fill in a reporter, a reportee, a reported circle, a type, an image
 * and a remark; only status, remark and circle can be read back here.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

@AVClassName("MLReportRecord")
public class MLReportRecord extends AVObject {
	public static final String STATUS = "status";
	public static final String REMARK = "remark";
	public static final String IMG = "img";
	public static final String TYPE = "type";
	public static final String REPORTER = "reporter";
	/**
	 * The key written by setReportee.
	 */
	public static final String REPORTE = "reportee";
	public static final String REPORTED_CIRCLE = "reportedCircle";

	/**
	 * The int from getInt is boxed into Integer, so this never returns null.
	 */
	public Integer getStatus() {
		return  super.getInt(STATUS);
	}
	
	public void setStatus(int status) {
		super.put(STATUS, status);
	}

	public String getRemark() {
		return super.getString(REMARK);
	}

	public void setRemark(String remark) {
		super.put(REMARK, remark);
	}
	
	public void setImg(AVFile img) {
		super.put(IMG, img);
	}
	
	public void setType(int type) {
		super.put(TYPE, type);
	}
	
	public void setReporter(MLUser reporter) {
		super.put(REPORTER, reporter);
	}
	
	public void setReportee(MLUser reportee) {
		super.put(REPORTE, reportee);
	}
	
	public void setReportedCircle(Circle circle) {
		super.put(REPORTED_CIRCLE, circle);
	}
	
	public Circle getReportedCircle() {
		// Casts the reportedCircle pointer to Circle.
		return (Circle) super.getAVObject(REPORTED_CIRCLE);
	}


}
