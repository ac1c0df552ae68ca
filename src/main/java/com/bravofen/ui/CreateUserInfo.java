/*
 * Lets a signed-in user whose profile is incomplete supply a nickname, an avatar and an
 * SMS-verified phone number before going on. onCreate injects the views, then initUserInfo
 * pre-fills the nickname and avatar from intent extras or the current user. An avatar picked from
 * the album (5002) or the camera (5001) goes to a crop step, and the crop result (5003) is
 * compressed into the avatar field. The SMS button requests a code and starts a one-second Timer
 * whose ticks reach the handler as a countdown, with getted blocking resends. Finish validates the
 * input, saves the phone with the code, saves the user, calls the HXregister cloud function,
 * refreshes the user, logs in and marks the user initialized.
 */
package com.bravofen.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.RefreshCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bravofen.R;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.service.LoginService;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.PhotoUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;
import com.bravofen.util.selectPicUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

@ContentView(R.layout.activity_register_3)
public class CreateUserInfo extends Activity implements View.OnClickListener {

    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;

    @ViewInject(R.id.etNickname)
    private EditText etNickname;

    @ViewInject(R.id.etPhone)
    private EditText etPhone;

    @ViewInject(R.id.etSmsCode)
    private EditText etSmsCode;

    @ViewInject(R.id.tvProtocol)
    private TextView tvProtocol;

    @ViewInject(R.id.ivAvatar)
    private ImageView ivAvatar;


    @ViewInject(R.id.btnFinish)
    private Button btnFinish;

    @ViewInject(R.id.btn_sms_retry)
    private TextView btnSmsRetry;


    /**
     * Shared by the SMS request and the finish chain, so each failure branch of either must
     * dismiss it.
     */
    private LoadingDailog mLoadingDialog;

    /**
     * Starts as the intent extra, and finish overwrites it with the trimmed field text, which then
     * goes both into the saved user and into the cloud function parameters.
     */
    private String nickName;
    private String headimgurl;

    private LoginService myLoginSevice;
    /**
     * Set only when the SMS button is pressed. Finish reads this field, not etPhone, so it uses
     * the number captured at the last code request.
     */
    String phone;

    private String type;


    /**
     * A separate MLUser carrying only the current user's objectId plus the fields finish sets, so
     * each save sends those fields for that user.
     */
    final MLUser user = new MLUser();

    /**
     * Matched in doNext to recognise the answer to the camera permission request. Activity results
     * use the literal codes 5001 to 5003 instead.
     */
    private final static int CAMERA_REQUEST_CODE = 1;
    private final static int REQUEST_CODE_SELECT_PHOTO = 1;
    private final static int REQUEST_CROP = 2;

    /**
     * Null means no avatar is chosen yet, and finish refuses to continue. It is filled from the
     * intent URL, from the current user's avatar or from a compressed crop.
     */
    private AVFile avatar;

    private Uri cropPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything touches the injected fields, because setHeaderFunction and
        // initUserInfo both use them.
        ViewUtils.inject(this);
        myLoginSevice = new LoginService(CreateUserInfo.this);
        mLoadingDialog = ToolKits.createLoadingDialog(CreateUserInfo.this,
                "注册中...");
        mLoadingDialog.setText("请稍等");
        setHeaderFunction();
        initUserInfo();
        ToolKits.toast(this, "您的账号信息不全，请先完善信息");
    }

    private void initUserInfo() {
        // Binds the update object to the signed-in user before any field is set on it.
        user.setObjectId(UserService.getCurrentUserId());

        nickName = getIntent().getStringExtra("nickname");

        headimgurl = getIntent().getStringExtra("headimgurl");

        type=getIntent().getStringExtra("type");

        // A non-empty intent nickname wins, otherwise the current user's nickname is used.
        // setSelection with the text length puts the cursor after the last character.
        if (nickName != null && !StringUtils.isEmpty(nickName)) {
            etNickname.setText(nickName);
            etNickname.setSelection(nickName.length());
            etNickname.setEms(10);
        }else {
            if(UserService.getCurrentUser().getNickname()!=null){
                etNickname.setText(UserService.getCurrentUser().getNickname());
                etNickname.setSelection((UserService.getCurrentUser().getNickname()).length());
                etNickname.setEms(10);
            }
        }

        // A non-empty intent URL is shown and wrapped as an AVFile pointing at that URL, so finish
        // can attach it without a new image being picked.
        if (headimgurl != null && !StringUtils.isEmpty(headimgurl)) {
            UserService.displayAvatar(headimgurl, ivAvatar);
            avatar = new AVFile("headimgurl", headimgurl, new HashMap<String, Object>());
            DebugUtils.printLogE("avatar", avatar.toString());
        }else {
            // Falls back to the stored avatar only when the user has an avatar URL. avatar can
            // still end up null, in which case finish asks for an upload.
            if(UserService.getCurrentUser().getAvatarUrl()!=null){
                UserService.displayAvatar(UserService.getCurrentUser().getAvatarUrl(), ivAvatar);
                avatar=UserService.getCurrentUser().getAvatar();
                if(avatar!=null){
                    DebugUtils.printLogE("avatar", avatar.toString());
                }
            }
        }
        // These three views go through onClick(View), while the avatar click is routed by the
        // @OnClick annotation instead.
        btnFinish.setOnClickListener(this);
        btnSmsRetry.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and drops queued ticks so the handler does not update btnSmsRetry
        // after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeMessages(TIMERMSG);
        super.onDestroy();
    }


    public void setHeaderFunction() {
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("");
        header.setMiddleText("个人信息");
        // The header's left button logs the user out rather than just closing this screen.
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                LoginService loginService = new LoginService(CreateUserInfo.this);
                loginService.logOut();
            }
        });
    }

    @OnClick(R.id.ivAvatar)
    public void onAvatarClick(View view) {
        // The album item opens the image selector for one image with no camera tile, and its
        // result comes back under 5002. The camera item calls openCameraImage, and any exception
        // there is treated as a permission problem.
        new ActionSheetDialog(CreateUserInfo.this).builder().setCancelable(true)
                .setCanceledOnTouchOutside(true).addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Gray,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {

                        Intent intent = new Intent(CreateUserInfo.this,
                                MultiImageSelectorActivity.class);
                        // 是否展示摄像头
                        intent.putExtra("show_camera", false);
                        // 最大选择个数
                        intent.putExtra("max_select_count", 1);
                        // 是否为多选还是单选
                        intent.putExtra("select_count_mode", 1);
                        // 5002 is handled in onActivityResult, which crops the picked file.
                        startActivityForResult(intent, 5002);
                    }
                }).addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Gray,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        try {
                            selectPicUtils.openCameraImage(CreateUserInfo.this);
                        } catch (Exception e) {
                            askForTakePhotoPermission();
                        }
                    }
                }).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Only the camera permission request is handled. An empty grantResults, as when the request is
     * interrupted, is treated the same as a denial.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectPicUtils.openCameraImage(this);
            } else {
                ToolKits.toast(CreateUserInfo.this, "请去系统设置-权限管理允许拾课拍照权限");
            }
        }
    }

    /**
     * When the camera permission is missing it is requested, and the answer arrives in
     * onRequestPermissionsResult. When it is already granted the failure had another cause, so
     * only a toast is shown.
     */
    private void askForTakePhotoPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
        } else {
            ToolKits.toast(this, "无法打开相机");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result except a cancel is processed. 5001 and 5002 both feed cropBgImage with a 1:1
        // aspect and a 600x600 output, and the crop then returns as 5003.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 5001:
                    Uri cameraUri = selectPicUtils.imageUriFromCamera;
                    if (cameraUri != null) {
                        //拿到的照片截取
                        selectPicUtils.cropBgImage(CreateUserInfo.this, selectPicUtils.imageUriFromCamera, 1, 1, 600, 600);
                    }
                    break;
                case 5002:
                    if (data != null) {
                        // Only the first path is used, matching the max_select_count of 1
                        // requested above.
                        final ArrayList<String> slectedImagePaths = data.getStringArrayListExtra("select_result");
                        DebugUtils.printLogE("从相册添加" + slectedImagePaths.size());
                        Uri imageUriFromSdcard = Uri.fromFile(new File(slectedImagePaths.get(0)));
                        if (imageUriFromSdcard != null) {
                            selectPicUtils.cropBgImage(CreateUserInfo.this, imageUriFromSdcard, 1, 1, 600, 600);
                        }
                    }
                    break;
                case 5003:
                    if (selectPicUtils.cropImageUri != null) {
                        File avatarCrop = selectPicUtils.createFileFromUri(selectPicUtils.cropImageUri, this);
                        // Shows the uncompressed crop immediately. The upload later uses the
                        // compressed copy.
                        UserService.displayAvatar("file://" + avatarCrop.getAbsolutePath(), ivAvatar);
                        try {
                            //压缩
                            String copressPath = avatarCrop.getAbsolutePath().substring(0, avatarCrop.getAbsolutePath().lastIndexOf("/")) + "/AndroidCompressPhoto.jpg";
                            PhotoUtil.compressImage(avatarCrop.getAbsolutePath(), copressPath);
                            // The file takes the crop's name but the compressed file's content.
                            avatar = AVFile.withAbsoluteLocalPath(avatarCrop.getName(), copressPath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super is not called for back, so the key does not close the screen directly.
        // showExitAlet decides whether to finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitAlet();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private long mExitTime = 0;

    /**
     * A second press within 2000 ms finishes the activity. For example, a press at 0 shows the
     * toast, a press at 1500 ms finishes, and a press at 2500 ms would only show the toast again.
     */
    private void showExitAlet() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast mToast = Toast.makeText(CreateUserInfo.this, "再按一次退出程序",
                    Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.BOTTOM, 0, 150);
            mToast.show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Countdown state: time counts down from 60 once per tick, and getted stays true from a
     * successful code request until the countdown ends, which blocks another request.
     */
    private final int TIMERMSG = 1;
    private int time = 60;
    private Timer timer;

    private boolean getted = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvProtocol:
                Intent intent = new Intent(CreateUserInfo.this, WebViews.class);
                intent.putExtra("url", "http://www.app.example/protocol");
                startActivity(intent);
                break;
            case R.id.btn_sms_retry:
                // While getted is true, presses are ignored. The only format check on the number
                // is a length of exactly 11 characters.
                if (!getted) {
                    phone = etPhone.getText().toString();
                    if (StringUtils.isEmpty(phone) || phone == null) {
                        ToolKits.toast(CreateUserInfo.this, "请填写手机号码");
                        break;
                    }
                    if (phone.length() != 11) {
                        ToolKits.toast(CreateUserInfo.this, R.string.mobile_format);
                        break;
                    }

                    mLoadingDialog.show();

                    UserService.getSmsCode(this, phone, new UserService.GetSmsCodeListener() {
                        @Override
                        public void onSucceed() {
                            mLoadingDialog.dismiss();
                            getted = true;
                            // The task runs at once and then every 1000 ms on the Timer's own
                            // thread, so it posts to the handler instead of touching the button
                            // directly.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = TIMERMSG;
                                    handler.sendMessage(message);
                                }
                            }, 0, 1000);
                        }

                        @Override
                        public void onFail() {
                            mLoadingDialog.dismiss();
                            // Clearing getted on failure lets the user request a code again
                            // straight away.
                            getted = false;
                        }
                    });

                }

                break;
            case R.id.btnFinish:
                // Disabling the button stops a double submit. Every early exit below re-enables it
                // and dismisses the dialog.
                btnFinish.setClickable(false);
                mLoadingDialog.show();

                if (avatar == null) {
                    ToolKits.toast(CreateUserInfo.this, "请上传一个头像");
                    mLoadingDialog.dismiss();
                    btnFinish.setClickable(true);
                    break;
                }

                nickName = etNickname.getText().toString();
                nickName = nickName.trim();
                if (StringUtils.isEmpty(nickName)) {
                    ToolKits.toast(CreateUserInfo.this, "请填写您的姓名");
                    mLoadingDialog.dismiss();
                    btnFinish.setClickable(true);
                    break;
                }
                // The limit counts characters of the trimmed text, so 16 are accepted and 17 are
                // refused.
                if (nickName.length() > 16) {
                    ToolKits.toast(CreateUserInfo.this, "姓名不能超过16个字");
                    mLoadingDialog.dismiss();
                    btnFinish.setClickable(true);
                    break;
                }

                // This checks the number captured by the SMS button, so finish stops here when no
                // code was ever requested.
                if (StringUtils.isEmpty(phone) || phone == null) {
                    ToolKits.toast(CreateUserInfo.this, "请填写手机号码");
                    mLoadingDialog.dismiss();
                    btnFinish.setClickable(true);
                    break;
                }
                final String smsCode = etSmsCode.getText().toString();

                if (StringUtils.isEmpty(smsCode)) {
                    ToolKits.toast(CreateUserInfo.this, R.string.sms_code_empty);
                    mLoadingDialog.dismiss();
                    btnFinish.setClickable(true);
                    break;
                }

                // The steps run strictly in order: the phone and code are saved first, and only on
                // success is the user saved, then HXregister is called, then the user is
                // refreshed, and then comes the login.
                UserService.getSavePhone(this, smsCode, phone, new UserService.OnSavePhoneListener() {
                    @Override
                    public void onSucceed() {
                        // The countdown is no longer needed once the phone is verified.
                        if (timer != null) timer.cancel();

                        user.setObjectId(UserService.getCurrentUserId());
                        user.setIntro("");
                        user.setNotifyPhone(phone);
                        user.setNickname(ToolKits.replaceBlank(nickName));

                        // The avatar is attached only when it differs from the stored one, so an
                        // unchanged avatar is not sent again.
                        if(!avatar.equals(UserService.getCurrentUser().getAvatar())){
                            user.setAvatar(avatar);
                        }

                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e!=null){
                                    ToolKits.toast(CreateUserInfo.this,e.getCode()+e.getMessage());
                                    mLoadingDialog.dismiss();
                                    btnFinish.setClickable(true);
                                }else {
                                    // username is the current user id. nickname is the trimmed
                                    // text, while the saved nickname above also passes through
                                    // replaceBlank.
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put("username",UserService.getCurrentUserId());
                                    params.put("password","YOUR_HX_PASSWORD");
                                    params.put("nickname",nickName);
                                    DebugUtils.printLogE("==register","go to register hx");
                                    AVCloud.callFunctionInBackground("HXregister",params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object o, AVException e) {
                                            if (e == null) {
                                                //注册成功之后更新本地用户信息
                                                UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
                                                    @Override
                                                    public void done(AVObject avObject, AVException e) {
                                                        if (e==null){
                                                            myLoginSevice.loginHuanxin();
                                                            // isInited is saved without a callback, and only
                                                            // after loginHuanxin has been called.
                                                            user.setIsInited(true);
                                                            user.saveInBackground();
                                                        }else {
                                                            DebugUtils.printLogE("==error", "refreshInBackground:" + e.getMessage());
                                                            ToolKits.toast(CreateUserInfo.this,"网络错误");
                                                            mLoadingDialog.dismiss();
                                                            btnFinish.setClickable(true);
                                                        }
                                                    }
                                                });

                                            }else{
                                                DebugUtils.printLogE("==error", "register:" + e.getMessage());
                                                // A 400 error code takes the same refresh-and-login
                                                // path as success. Every other error shows the
                                                // message and re-enables the button.
                                                if(e.getCode()==400){
                                                    //更新当前用户信息
                                                    UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
                                                        @Override
                                                        public void done(AVObject avObject, AVException e) {
                                                            if (e==null){
                                                                myLoginSevice.loginHuanxin();
                                                                user.setIsInited(true);
                                                                user.saveInBackground();
                                                            }else {
                                                                DebugUtils.printLogE("==error", "refreshInBackground:" + e.getMessage());
                                                                ToolKits.toast(CreateUserInfo.this,"网络错误");
                                                                mLoadingDialog.dismiss();
                                                                btnFinish.setClickable(true);
                                                            }
                                                        }
                                                    });
                                                }else{
                                                    ToolKits.toast(CreateUserInfo.this, "注册失败"+e.getMessage());
                                                    mLoadingDialog.dismiss();
                                                    btnFinish.setClickable(true);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }

                    @Override
                    public void onFail() {
                        // A failed phone save only resets the UI, so the user can retry with the
                        // same fields.
                        mLoadingDialog.dismiss();
                        btnFinish.setClickable(true);
                    }
                });
                break;
        }

    }

    /**
     * Created during field initialisation of the activity, so its messages are handled on the
     * thread that built it. Each tick lowers time and updates the label, so the first tick shows
     * 59s. The tick that finds time at 0 cancels the timer, clears getted, restores the label and
     * resets time to 60, about a minute after the code request succeeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMERMSG: {
                    if (time != 0) {
                        time--;
                        btnSmsRetry.setText(time + "s后再次获取");
                    } else if (time == 0) {
                        timer.cancel();
                        getted = false;
                        btnSmsRetry.setText("获取验证码");
                        time = 60;
                    }
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
