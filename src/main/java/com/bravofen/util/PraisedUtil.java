/*
 * Records praise counts in LeanCloud: the current user's own praise count is incremented and saved
 * in the background, then a cloud function adjusts the praised user's count by the same amount.
 * Neither call reports success or failure to the caller.
 */
package com.bravofen.util;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;

import java.util.HashMap;
import java.util.Map;

public class PraisedUtil {
	public void PraisedUtil(){

	}

	public static void incrementSelfPraiseCount(String praisedUserId, int count){
		MLUser mlUser = new MLUser();
		mlUser.setObjectId(UserService.getCurrentUserId());
		// The object is identified only by id, so the increment is sent with the save without
		// fetching the user first.
		mlUser.increment(MLUser.PRAISE_COUNT, count);
		mlUser.saveInBackground();
		incrementUserPraisedCount(praisedUserId, count);
	}

	public static void incrementUserPraisedCount(String praisedUserId, int count){
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userId", praisedUserId);
		param.put("num", count);
		// The callback ignores both the result and any error.
		AVCloud.callFunctionInBackground("modifyPraiseCount", param, new FunctionCallback<Object>() {
			@Override
			public void done(Object o, AVException e) {

			}
		});

	}
}
