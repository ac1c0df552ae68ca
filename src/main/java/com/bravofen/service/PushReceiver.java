/*
 * Routes push broadcasts by intent action. Most handlers parse the JSON stored in the
 * com.avos.avoscloud.Data extra and pass one field to the MolianContactManager singleton. The
 * system mass push either raises a system message or, when it has a title, saves an incoming chat
 * message from SYSTEM through EMClient. JSON errors are swallowed and logged only on the mass-push
 * path, and two actions are deliberately left unhandled.
 */
package com.bravofen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.bravofen.base.MolianContactManager;
import com.bravofen.util.DebugUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

	public static final String NEW_CALL_PUSH = "com.pocketsweet.NEW_CALL_PUSH";
	public static final String NEW_CUSTOMAZITION_PUSH  = "com.pocketsweet.NEW_CUSTOMAZITION_PUSH";	
	public static final String NEW_RECOMMEND_PUSH = "com.pocketsweet.NEW_LIKE_PUSH";	
	static final String  NEW_SYSYTEM_MASS_PUSH = "com.pocketsweet.NEW_SYSYTEM_MASS_PUSH";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if(action.equals(NEW_SYSYTEM_MASS_PUSH)){
			try {
			
				JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
				 String body = jsonObject.getString("msg");
				 String title = jsonObject.getString("title");
				 // All three keys are read before the branch. A payload missing url throws here
				 // and shows nothing, even when its title is empty.
				 String url = jsonObject.getString("url");

				// An empty title takes the plain system-message path, which receives only the
				// body.
				if(title.equals("")){
				MolianContactManager.getInstance().onNewSysMsg(body);
				}else{
					// 以系统身份插入一条带附加属性的文本消息
					EMMessage message = EMMessage.createReceiveMessage(  EMMessage.Type.TXT);
			        EMTextMessageBody txtBody = new EMTextMessageBody(title);
			        
			        // The push fields go into message attributes: url as giftImg, title as
			        // giftName and body as giftInfo, with a fixed giftType of 3. Code that renders
			        // the message reads them from these keys.
			        message.setAttribute("giftType", 3);
			        message.setAttribute("giftImg", url);
			        message.setAttribute("giftName", title);
			        message.setAttribute("giftInfo", body);
			        message.addBody(txtBody);
			        // The message is built as a received one, from SYSTEM to the logged-in user,
			        // and stored rather than sent.
			        message.setFrom("SYSTEM");
			        message.setTo(EMClient.getInstance().getCurrentUser());
			        EMClient.getInstance().chatManager().saveMessage(message);
					}

			} catch (JSONException e) {
				Log.e("jsondd", e.getMessage());
			}
		}else if(action.equals(NEW_RECOMMEND_PUSH)){
			try {
				// Only the alert field is used, and a parse failure is dropped without logging.
				JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
				String body =  jsonObject.getString("alert");
				MolianContactManager.getInstance().onNewRecommedPush(body);
			} catch (JSONException e) {
			}
			
		}else if(action.equals(NEW_CUSTOMAZITION_PUSH)){
			
			try {
				JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
				 String body =  jsonObject.getString("alert");
				MolianContactManager.getInstance().onNewCustomizationPush(body);
			} catch (JSONException e) {
			}			
		}else if(action.equals(NEW_CALL_PUSH)){
			// 不处理
		}else if(action.equals("com.aidianbang.NEW_CIRCLE_PUSH")){
			
			
			try {
				JSONObject jsonObject = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
				String body =  jsonObject.getString("alert");
				MolianContactManager.getInstance().onCircleCMD(body);
			} catch (JSONException e) {
			}	
		}else if(action.equals("com.aidianbang.NEW_WEB_PUSH")){
		
			DebugUtils.printLogE("==action", "action:收到网页端的不处理");
		}
		
 	}
	
}
