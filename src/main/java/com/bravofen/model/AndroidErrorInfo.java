/*
 * Builds one error-report row from a URL, an error text and the submitted JSON. The constructor
 * fills in the current user, the device, the system and the app version. Nothing is saved here;
 * the caller must save the object.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.bravofen.base.MLApplication;
import com.bravofen.service.UserService;
import com.bravofen.util.ZjmUtils;

@AVClassName("AndroidErrorInfo")
public class AndroidErrorInfo extends AVObject {

    public final static String url = "url";  // 触发事件的URL
    public final static String errorInfo = "errorInfo"; // 报错信息
    public final static String commitJSON = "commitJSON"; // 请求时提交的json
    public final static String belongToUser = "belongToUser"; // 属于哪个用户
    public final static String phoneInfo = "phoneInfo";// 手机信息
    public final static String systemInfo = "systemInfo";// 系统信息
    public final static String versionCode = "versionCode"; // 版本信息

    /**
     * The SDK creates subclass instances through a public no-argument constructor when it reads
     * rows back.
     */
    public AndroidErrorInfo() {
    }

    public AndroidErrorInfo(String aUrl,
                            String aErrorInfo,
                            String aCommitJSON) {
        super.put(url, aUrl);
        super.put(errorInfo, aErrorInfo);
        super.put(commitJSON, aCommitJSON);

        // The user reference is a new MLUser holding only the current user's objectId. No fetch is
        // made, so it acts as a pointer.
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        super.put(belongToUser, mlUser);
        // Manufacturer and model are joined into one display string, not stored as separate
        // columns.
        super.put(phoneInfo, "手机品牌：" + ZjmUtils.getManufacturer() + "        手机型号：" + ZjmUtils.getModel());
        super.put(systemInfo, ZjmUtils.getStsremInfo());
        super.put(versionCode, ZjmUtils.getAppVer(MLApplication.getContext()));
    }


}
