/*
 * Keeps small per-device flags and counters in separate named preference stores wrapped by
 * ShareReferanceUtils. These cover like flags with running counts, an appendable list of liked ids
 * per type, login values, message-reminder settings, upload markers and one-shot guide flags.
 * Callers use the class directly through its static members; only mContext and
 * setAticleLikeSizeZero belong to the instance that init creates. The stores are built when the
 * class first initialises, using MLApplication.getContext() at that moment. deleteAll wipes most
 * stores but leaves the circle, upload and guide data in place.
 */
package com.bravofen.base;

import android.content.Context;

import com.bravofen.service.UserService;
import com.bravofen.util.ShareReferanceUtils;

import java.util.ArrayList;

public class MLContext {
	public static final String LIKE_TYPE_RECOMMEND="like_type_recommend";
	public static final String LIKE_TYPE_LESSON="like_type_lesson";
	public static final String LIKE_TYPE_USER="like_type_user";
	
	public static final String TASK_CONSUMMATE="task_consummate";
	public static final String TASK_INVITE_FRIEND="task_invite_friend";
	
	public Context mContext;
	/**
	 * Null until init runs; both the private constructor and init assign it, ending with the same
	 * object.
	 */
	private static MLContext self;
	
	/**
	 * Per-item like flags and their counters share this "LIKE" store; each flag is 1 once saved
	 * and the key is removed on delete.
	 */
	private static ShareReferanceUtils mPreferences =new ShareReferanceUtils(MLApplication.getContext(), "LIKE");
	private static ShareReferanceUtils userPreferences =new ShareReferanceUtils(MLApplication.getContext(), "USER_LIKE");
	
	private static ShareReferanceUtils messagePreferences=new ShareReferanceUtils(MLApplication.getContext(), "MESSAGE_RECORD");
	private static ShareReferanceUtils loginPreferences=new ShareReferanceUtils(MLApplication.getContext(), "USER");
	private static ShareReferanceUtils circlePreferences=new ShareReferanceUtils(MLApplication.getContext(), "CIRCLE");
	private static ShareReferanceUtils datePreferences=new ShareReferanceUtils(MLApplication.getContext(), "DATE");//时间
	private static ShareReferanceUtils avaiableLessonPreferences=new ShareReferanceUtils(MLApplication.getContext(), "LESSON_ID");
	private static ShareReferanceUtils exceptionPreferences=new ShareReferanceUtils(MLApplication.getContext(), "EXCEPTION");
	private static ShareReferanceUtils identifyPreferences=new ShareReferanceUtils(MLApplication.getContext(), "IDENTIFY");
	
	private static ShareReferanceUtils uploadPreferences=new ShareReferanceUtils(MLApplication.getContext(), "upload");//是否上传视频
private static ShareReferanceUtils guidePreferences= new ShareReferanceUtils(MLApplication.getContext(), "guide");
	
	/**
	 * Held in memory only, not in any store, so it is false again in every new process.
	 */
	public static boolean isTestOrderToday = false;
	
	private MLContext() {
	}
	
	private MLContext(Context context) {
		super();
		this.mContext = context;
		self = this;
	}
	
	/**
	 * Returns null until init has been called.
	 */
	public static MLContext getInstance() {
		return self;
	}
	
	public static void init(Context context) {
		self = new MLContext(context);
	}
	
	/** 用户身份*/
	
	public static int getIdentify() {
		// Returns 0 when no identity has been saved, which includes any time after deleteAll has
		// cleared this store.
		return identifyPreferences.getIntValue("IDENTIFY", 0);
	}
	
		public static void saveIdentify(int identify) {
			identifyPreferences.setIntValue("IDENTIFY", identify);
		}
		
		/**账户异常*/
		
	public static int getExceotionUserMoney() {
		return exceptionPreferences.getIntValue("EXCEPTION", 0);
	}
	
		public static void saveExceotionUserMoney(int money) {
			exceptionPreferences.setIntValue("EXCEPTION", money);
		}
	
	/**
	 * Returns 1 once saveUserLikeID has run for this id and 0 otherwise; the article and lesson
	 * getters below work the same way with their own key prefixes.
	 */
	public static int getUserLikeID(String userID) {
		return mPreferences.getIntValue("userID_"+userID, 0);
	}

	public static int getArticleLikeID(String articleID) {
		return mPreferences.getIntValue("articleID_"+articleID, 0);
	}
	

	public static int getLessonLikeID(String lessonId) {
		return mPreferences.getIntValue("lessonID_"+lessonId, 0);
	}
	
	
	/**
	 * The argument is itself the key, so passing "articleSize" reads the counter that
	 * saveArticleLikeID keeps; -1 means the key was never written, which differs from a counter
	 * reset to 0.
	 */
	public static int getArticleLikeSize(String articleSize){
		return mPreferences.getIntValue(articleSize,-1);
	}
	
	public static int getLessonLikeSize(String lessonSize){
		return mPreferences.getIntValue(lessonSize,-1);
	}
	
	/**
	 * Unlike its neighbours this needs the instance from getInstance, which is null before init.
	 */
	public void setAticleLikeSizeZero(){
		mPreferences.setIntValue("articleSize",0);
	}
	
	/**
	 * circleSize is raised by saveCircleLikeID and forced to 0 or 1 by the two setters below, so
	 * it can act either as a count or as a flag.
	 */
	public static int getCircleSize() {
		return circlePreferences.getIntValue("circleSize", 0);
	}
	
	public static void setCircleSizeZero() {
		circlePreferences.setIntValue("circleSize", 0);
	}
	public static void setCircleSize() {
		circlePreferences.setIntValue("circleSize", 1);
	}
	
	public static String getUserLogin(String message) {
		return loginPreferences.getStringValue(message,"");
	}
	
	/**
	 * The counter rises on every call even when the flag is already 1: saving id "7" twice leaves
	 * userSize at 2 with one flag, and one deleteUserLikeID then brings it to 1.
	 */
	public static void saveUserLikeID(String userID){
		mPreferences.setIntValue("userID_"+userID, 1);
		int userSize=mPreferences.getIntValue("userSize", 0);
		userSize++;
		mPreferences.setIntValue("userSize", userSize);
	}
	
	public static void saveArticleLikeID(String articleID){
		mPreferences.setIntValue("articleID_"+articleID, 1);
		int articleSize=mPreferences.getIntValue("articleSize", 0);
		articleSize++;
		mPreferences.setIntValue("articleSize", articleSize);
		
	}
	
	public static void saveLessonLikeID(String articleID){
		mPreferences.setIntValue("lessonID_"+articleID, 1);
		int lessonSize=mPreferences.getIntValue("lessonSize", 0);
		lessonSize++;
		mPreferences.setIntValue("lessonSize", lessonSize);
		
	}
	public static void saveCircleLikeID(String circleID){
		// The flag key is prefixed with the current user id, so flags are kept apart per signed-in
		// user, while circleSize is shared by all of them.
		circlePreferences.setIntValue(UserService.getCurrentUserId()+"_"+"circleID_"+circleID, 1);
		int circleSize=circlePreferences.getIntValue("circleSize", 0);
		circleSize++;
		circlePreferences.setIntValue("circleSize", circleSize);
	}
	
		public static void deleteLessonLikeID(String lessonId) {
			// The guard stops the counter dropping for a lesson that was never saved, so repeated
			// deletes of one id lower it only once.
			if (getLessonLikeID(lessonId) != 0) {
				int lessonSize = mPreferences.getIntValue("lessonSize", 0);
				lessonSize--;
				mPreferences.setIntValue("lessonSize", lessonSize);
				mPreferences.remove("lessonID_" + lessonId);
			}

		}
		
		public static void deleteUserLikeID(String userID) {
			if (getUserLikeID(userID) != 0) {
				int userSize = mPreferences.getIntValue("userSize", 0);
				userSize--;
				mPreferences.setIntValue("userSize", userSize);
				mPreferences.remove("userID_" + userID);
			}
		}
		
		public static void deleteArticleLikeID(String articleID) {
			
			if (getArticleLikeID(articleID) != 0) {
				int articleSize = mPreferences.getIntValue("articleSize", 0);
				articleSize--;
				mPreferences.setIntValue("articleSize", articleSize);
				mPreferences.remove("articleID_" + articleID);
			}
		}
		
		public static void deleteAll() {
			loginPreferences.setStringValue("access_token", "");
			loginPreferences.setStringValue("uid", "");
			loginPreferences.setStringValue("type", "");
			loginPreferences.setStringValue("pass", "");
			// The circle, upload and guide stores are not cleared here, so circle likes, upload
			// markers and guide flags survive this reset.
			mPreferences.removeAll();
			messagePreferences.removeAll();
			datePreferences.removeAll();
			loginPreferences.removeAll();
			exceptionPreferences.removeAll();
			identifyPreferences.removeAll();
			
			
			userPreferences.removeAll();
			avaiableLessonPreferences.removeAll();
		}
		
		/**
		 * Appends likeID as entry count+1. With no earlier entries, saveLike("like_type_lesson",
		 * "a") writes "like_type_lesson1" = "a" and then sets the count key "like_type_lesson" to
		 * 1; the entry is written before the count is raised.
		 */
		public static void saveLike(String type, String likeID) {
			int userSize = userPreferences.getIntValue(type, 0);
			userSize++;
			userPreferences.setStringValue(type + userSize, likeID);
			userPreferences.setIntValue(type, userSize);
		}
		
		/**
		 * Returns an empty list when the count is 0 or missing; otherwise it returns entries 1
		 * through count in save order, with null for any slot that holds no string.
		 */
		public static ArrayList<String> getLike(String type){
			ArrayList<String> idList = new ArrayList<String>();
			int size = userPreferences.getIntValue(type, 0);
			if (size>0) {
				for(int i=1;i<=size;i++){
				   String id=userPreferences.getStringValue(type+i,null);
					   idList.add(id);
				}
			}
			return idList;
		}
		
		/**
		 * Blanks only the first slot whose value equals likeID and leaves the count unchanged, so
		 * later entries keep their numbers; list index i-1 maps to stored slot i.
		 */
		public static void deleteLike(String type, String likeID) {
			ArrayList<String> idList = getLike(type);
			for(int i=1;i<=idList.size();i++){
				if(likeID.equals(idList.get(i-1))){
					userPreferences.setStringValue(type+i, null);
					break;
				}
			}
		}
		
		public static void saveMessage(String message,boolean isRemind){
			messagePreferences.setBooleanValue(message, isRemind);
		}
		public static void saveMessage(String message, int time){
			messagePreferences.setIntValue(message, time);
		}
		
		public static void saveTime(String message,String date){
			datePreferences.setStringValue(message, date);
		}
		public static String getTime(String message) {
			return  datePreferences.getStringValue(message,"");
		}
		
		public static boolean getMessage(String message)
		{
			// "message_border" defaults to off, while every other message switch defaults to on.
			if (message.equals("message_border")) {
				return messagePreferences.getBooleanValue(message, false); // 默认全天接收
			}
			return messagePreferences.getBooleanValue(message, true);
		}
		
		public static int getBorederTimeMessage(String message) 
		{
			
			if (message.equals("message_border_start")) 
			{
				// With nothing saved, the quiet window runs from hour 23 to hour 8; any key other
				// than these two gives 0.
				return messagePreferences.getIntValue(message, 23);
			}
			else if (message.equals("message_border_end")) 
			{
				return messagePreferences.getIntValue(message, 8);
			}
			return 0;
		}
		
		/**
		 * Reads the plain circle-id keys written by addCircleLike and deleteCircleLike, not the
		 * user-prefixed keys that saveCircleLikeID writes.
		 */
		public static boolean getCircleLike(String objectId) {
			return circlePreferences.getBooleanValue(objectId, false);
		}

		
		public static void addCircleLike(String circleId) {

			circlePreferences.setBooleanValue(circleId, true);
		}
		
		public static void deleteCircleLike(String circleId) {

			circlePreferences.setBooleanValue(circleId, false);
		}
		
		public static  boolean getIsUpload(String fileMD5){
			return uploadPreferences.getBooleanValue(fileMD5, false);
		}
		
		
		public static void putUplooad(String fileMD5){
			uploadPreferences.setBooleanValue(fileMD5, true);
		}
		
		public static void putVideoImgPath(String fileMD5,String imgPath){
			// The thumbnail path shares the upload store under the MD5 plus "img" key;
			// getVideoImgPath returns null until this has been set.
			uploadPreferences.setStringValue(fileMD5+"img", imgPath);
		}
		public static String getVideoImgPath(String fileMD5){
			return uploadPreferences.getStringValue(fileMD5+"img",null);
		}
		
		
		public static boolean getIsMainGuide(){
			// Each guide flag starts true and its setter turns it false for good, so a guide shows
			// until it is dismissed once; deleteAll does not reset these flags.
			return guidePreferences.getBooleanValue("mainguide", true);
		}
		
		public static void setMainGuide(){
			guidePreferences.setBooleanValue("mainguide", false);
		}
		
		
		public static boolean getIsTaskGuide(){
			return guidePreferences.getBooleanValue("taskguide", true);
		}
		
		public static void setTaskGuide(){
			guidePreferences.setBooleanValue("taskguide", false);
		}
		
		public static boolean getIsScheduleGuide(){
			return guidePreferences.getBooleanValue("Schedule", true);
		}
		
		public static void setScheduleGuide(){
			guidePreferences.setBooleanValue("Schedule", false);
		}
		
		public static boolean getIsMessageGuide(){
			return guidePreferences.getBooleanValue("message", true);
		}
		
		public static void setMessageGuide(){
			guidePreferences.setBooleanValue("message", false);
		}
		
		public static boolean getIsMeGuide(){
			return guidePreferences.getBooleanValue("me", true);
		}
		
		public static void setMeGuide(){
			guidePreferences.setBooleanValue("me", false);
		}
}
