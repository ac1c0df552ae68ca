/*
 * Runs a compose screen that publishes text with up to six images as a circle post, a question on
 * a lesson, or an answer to a question, chosen by the type extra. The starting intent supplies the
 * mode plus lesson, question and user ids; images come from a multi-select gallery or the camera,
 * and a preview screen can remove them. On send, each image is compressed on a chain of background
 * threads and uploaded as an AVFile. The upload callback that brings the uploaded count up to the
 * image count calls the send method for the mode, which saves the model object, notifies other
 * users and finishes. The three image lists are shared state across that chain and must be cleared
 * before each send.
 */
package com.bravofen.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.ImagePublishAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.CustomGridView;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Circle;
import com.bravofen.model.Company;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Question;
import com.bravofen.model.QuestionAnswer;
import com.bravofen.model.message.MsgCircle;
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
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * The layout comes from this annotation, and both the layout and the ViewInject fields are applied
 * by ViewUtils.inject in onCreate, so no view field may be touched before that call.
 */
@ContentView(R.layout.activity_create_circle)
public class CreateCircleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The same keys read the starting intent in getIntentData and the result of
     * SelectLessonActivity in onActivityResult, so changing one affects both paths.
     */
    public static final String INTENT_KEY_ASSISTANT_ID = "assistantId";
    public static final String INTENT_KEY_LESSON_NAME = "name";
    public static final String INTENT_KEY_QUESTION_ID = "questionid";
    public static final String INTENT_KEY_LESSON_ID = "id";
    public static final String INTENT_KEY_USER_ID = "userid";
    public static final String INTENT_KEY_TYPE = "type";

    /**
     * mType picks the header title, whether the lesson selector row appears, and which of
     * sendCircle, sendQuestion or sendAnswer runs once uploads finish; a missing extra defaults to
     * this value.
     */
    public static final int TYPE_CIRCLE = 0;

    public static final int TYPE_QUESTION = 1;

    public static final int TYPE_ANSWER = 2;

    private static final int IMAG_MAX_COUNT = 6; // 最多选择图片的个数
    /**
     * Each startActivityForResult code here is dispatched in onActivityResult; CAMERA_REQUEST_CODE
     * is used only for the runtime permission request, which returns through
     * onRequestPermissionsResult instead.
     */
    private static final int SELECT_IMAG = 0X111;
    private static final int CAMERA_REQUEST_CODE = 1;

    private static final int SELECT_LESSON = 0X222;
    private static final int TAKE_PICTURE = 0X000;
    
    @ViewInject(R.id.etContent)
    private EditText mEtContent;

    @ViewInject(R.id.gridView)
    private CustomGridView mGridView;

    /**
     * The adapter is built on this same list, so every add or remove must be followed by
     * notifyDataSetChanged; its size is the target count the upload chain waits for.
     */
    private ArrayList<String> mImagePaths = new ArrayList<>();
    /**
     * Paths of compressed copies; its size doubles as the index of the next source image zipImage
     * compresses, so it must be cleared before a new send.
     */
    private ArrayList<String> mImageZipPaths = new ArrayList<>();
    /**
     * Uploaded files in completion order; when its size reaches mImagePaths.size(), upImage
     * triggers the send for the current mode.
     */
    private List<AVFile> mImageFiles = new ArrayList<>();

    private ImagePublishAdapter mImagePublishAdapter;

    /**
     * Index of the next image for createImageCirle; reset to zero on every send attempt.
     */
    private int mCurrentImage = 0;
    
    @ViewInject(R.id.header)
    private HeaderLayout mHeaderLayout;
    @ViewInject(R.id.layoutSelectLesson)
    private RelativeLayout mLayoutSelect;
    @ViewInject(R.id.tvLessonName)
    private TextView mTvLessonName;

    @ViewInject(R.id.ivClear)
    private ImageView mIvClear;
    @ViewInject(R.id.tvHint)
    private TextView mTvHint;


    /**
     * getStringExtra returns null when an extra is absent, so getIntentData can replace these
     * empty defaults with null.
     */
    private String mLessonID = "";
    private String mQuestionID = "";
    private String userID = "";
    private int mType;
    private static final int DELETE_IMAGE_REQUEST = 0x233;
    String lessonName = "";
    /**
     * Recipients of the question notification; the intent may replace this list with null, which
     * sendQuestion handles by building a new list.
     */
    ArrayList<String>assistantId = new ArrayList<>();
    /**
     * Set in takePhoto before the camera starts and read when the TAKE_PICTURE result comes back,
     * since the camera writes to this file and returns no path.
     */
    private String mTakePhotoPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first because getIntentData already changes mIvClear and
        // mTvLessonName.
        ViewUtils.inject(this);
        getIntentData();
        initView();
    }

    public void getIntentData(){
        Intent intent = getIntent();
        if (intent!=null){
            mType = intent.getIntExtra(INTENT_KEY_TYPE,TYPE_CIRCLE);
            mQuestionID = intent.getStringExtra(INTENT_KEY_QUESTION_ID);
            mLessonID = intent.getStringExtra(INTENT_KEY_LESSON_ID);
            userID = intent.getStringExtra(INTENT_KEY_USER_ID);
            lessonName = intent.getStringExtra(INTENT_KEY_LESSON_NAME);
            assistantId = intent.getStringArrayListExtra(INTENT_KEY_ASSISTANT_ID);
            DebugUtils.printLogE("assistantId："+assistantId);
            // A lesson preset by the caller shows the clear icon and the lesson name; initView
            // hides the whole selector row in this case, so the user cannot change it.
            if (!StringUtils.isEmpty(mLessonID)){
                mIvClear.setVisibility(View.VISIBLE);
                mTvLessonName.setText(String.format("# 关联课程：%s",intent.getStringExtra(INTENT_KEY_LESSON_NAME)));

            }
        }
    }
    private void initView() {
        switch (mType){
            case TYPE_CIRCLE:
                mHeaderLayout.setMiddleText("发动态");
                break;
            case TYPE_QUESTION:
                mHeaderLayout.setMiddleText("提问题");
                break;
            case TYPE_ANSWER:
                mHeaderLayout.setMiddleText("我来回答");
                break;
        }


        // The right header button rejects content that is blank after trimming, then resets the
        // upload counters and lists so a retry after a failed upload starts over rather than
        // appending to the old results.
        mHeaderLayout.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
            @Override
            public void onClick() {
                if (StringUtils.isEmpty(mEtContent.getText().toString().trim())){
                    ToolKits.toast(CreateCircleActivity.this,"请输入内容");
                    return;
                }
                mCurrentImage = 0;
                mImageFiles.clear();
                mImageZipPaths.clear();
                createCircle();
            }
        });

        mHeaderLayout.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });


        // The lesson selector only works in circle mode with no preset lesson; in every other case
        // the row is hidden and its listeners are never attached.
        if (mType != TYPE_CIRCLE || !StringUtils.isEmpty(mLessonID)){
            mLayoutSelect.setVisibility(View.GONE);
        }else{
            mLayoutSelect.setOnClickListener(this);
            mIvClear.setOnClickListener(this);
        }
        // The adapter receives the live path list and the cap of six, which it uses to decide
        // whether an add cell is shown.
        mImagePublishAdapter = new ImagePublishAdapter(this, mImagePaths, IMAG_MAX_COUNT);
        mGridView.setAdapter(mImagePublishAdapter);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        //图片点击事件
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter item is a Boolean, true for the add cell; for the other cells the
                // position is used directly as an index into mImagePaths, so image cells occupy
                // positions 0 to size minus 1.
                boolean isAdd = (boolean) mImagePublishAdapter.getItem(position);
                if(isAdd){
                    DebugUtils.printLogE("添加照片---------");
                    addImage();
                }else{
                    DebugUtils.printLogE("删除照片---------");
                    // The preview returns the same imagePath on RESULT_OK, which onActivityResult
                    // hands to removeImage.
                    Intent intent = new Intent(CreateCircleActivity.this,PreviewActivity.class);
                    intent.putExtra("imagePath",mImagePaths.get(position));
                    startActivityForResult(intent, DELETE_IMAGE_REQUEST);
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutSelectLesson:
                DebugUtils.showToastShortTest(this,"跳到选择课程");
                startActivityForResult(new Intent(this,SelectLessonActivity.class),SELECT_LESSON);
                break;
            case R.id.ivClear:
                // An empty id makes sendCircle skip the lesson link, and the label, hint and clear
                // icon return to their unselected state.
                mLessonID = "";
                mTvLessonName.setText("# 关联课程");
                mTvHint.setVisibility(View.VISIBLE);
                mIvClear.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * 添加图片
     */
    private void addImage() {

        // An action sheet offers the gallery selector or the camera; each option starts an
        // activity whose result is handled in onActivityResult.
        new ActionSheetDialog(CreateCircleActivity.this)
                .builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent(CreateCircleActivity.this, MultiImageSelectorActivity.class);
                        intent.putExtra("show_camera", false);
                        // Only the remaining slots are requested; with 2 images already chosen the
                        // selector allows 6 - 2 = 4 more.
                        intent.putExtra("max_select_count", IMAG_MAX_COUNT - mImagePaths.size());
                        intent.putExtra("select_count_mode", 1);
                        startActivityForResult(intent, SELECT_IMAG);
                    }
                })
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // An exception from takePhoto leads to a camera permission request when
                        // CAMERA is not granted, otherwise to a message. If the request is
                        // granted, doNext calls takePhoto again.
                        try {
                            takePhoto();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (ContextCompat.checkSelfPermission(CreateCircleActivity.this,
                                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                ToolKits.toast(CreateCircleActivity.this, "无法打开相机");
                            } else {
                                askForTakePhotoPermission();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * 删除图片
     */
    private void removeImage(String imagePath) {
        // Removes by value, so only the first entry equal to the returned path is dropped.
        mImagePaths.remove(imagePath);
        mImagePublishAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);

    }

    /**
     * Only the camera request code is handled; an empty grantResults array, as when the request is
     * interrupted, is treated as a denial and shows the toast.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                //没有获得授权
                ToolKits.toast(this, "请去系统设置允许拾课拍照权限");
            }
        }
    }

    /**
     * The request is sent only while CAMERA is still not granted; if it is already granted,
     * nothing happens.
     */
    private void askForTakePhotoPermission() {
        if (ContextCompat.checkSelfPermission(CreateCircleActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CreateCircleActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
        }
    }

    //拍照
    public void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置调用相机拍照后照片的储存路径
        final File cacheFile = new File(Environment.getExternalStorageDirectory() + "/shikework/",
                String.valueOf(System.currentTimeMillis()) + ".jpg");

        // A new path only needs its parent folder created; an existing file with the same name is
        // deleted so the camera writes a new one.
        if (!cacheFile.exists()) {
            final File parent = cacheFile.getParentFile();
            parent.mkdirs();
        } else {
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
        // The path is stored before the camera starts because the result intent carries no path
        // back.
        mTakePhotoPath = cacheFile.getPath();
        Uri cacheUri = selectPicUtils.cameraUri(this, cacheFile);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cacheUri);

        // Exceptions raised here reach the try block in addImage when the sheet starts the camera,
        // but not when doNext calls this method after a permission grant.
        startActivityForResult(openCameraIntent, TAKE_PICTURE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelling any of the child screens leaves the images and
        // the lesson choice unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    // A photo is added only while fewer than six images are chosen; at six the
                    // captured file is ignored.
                    if (mImagePaths.size() < IMAG_MAX_COUNT && !TextUtils.isEmpty(mTakePhotoPath)) {
                        DebugUtils.printLogE("从拍照添加一个照片");
                        mImagePaths.add(mTakePhotoPath);
                        mImagePublishAdapter.notifyDataSetChanged();
                    }
                    break;
                case SELECT_IMAG:
                    // The selector was limited to the free slots when it was launched, so the
                    // whole returned list is added without another count check.
                    if (mImagePaths.size() < IMAG_MAX_COUNT) {
                        ArrayList<String> path = data.getStringArrayListExtra("select_result");
                        DebugUtils.printLogE("从相册添加" + path.size());
                        mImagePaths.addAll(path);
                        mImagePublishAdapter.notifyDataSetChanged();
                    }
                    break;
                case SELECT_LESSON:
                    // The selected lesson name, lesson id and user id replace the current values
                    // and are read later by the send methods.
                    lessonName = data.getStringExtra(CreateCircleActivity.INTENT_KEY_LESSON_NAME);
                    mLessonID = data.getStringExtra(CreateCircleActivity.INTENT_KEY_LESSON_ID);
                    userID = data.getStringExtra(CreateCircleActivity.INTENT_KEY_USER_ID);
                    mTvLessonName.setText(String.format("# 关联课程：%s", lessonName));
                    mTvHint.setVisibility(View.GONE);
                    mIvClear.setVisibility(View.VISIBLE);
                    break;
                case DELETE_IMAGE_REQUEST:
                    String imagePath = data.getStringExtra("imagePath");
                    DebugUtils.printLogE(imagePath);
                    removeImage(imagePath);
                    break;
            }
        }
    }



    private void createCircle() {
        // Pressing back on the loading dialog dismisses it and finishes the activity, and returns
        // true to consume the key; uploads already started keep running.
        showLoadingDialog("正在发送", false, new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int i,
                                 KeyEvent keyEvent) {
                boolean flag = false;
                if (i == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    CreateCircleActivity.this.finish();
                    flag = true;
                }
                return flag;
            }
        });
        // With images, sending is deferred to the upload callback in upImage; without images the
        // send for the mode runs at once.
        if (mImagePaths.size() > 0) {
            zipImage();
        } else {
            switch (mType){
                case TYPE_CIRCLE:
                    sendCircle();

                    break;
                case TYPE_QUESTION:
                    sendQuestion();
                    break;
                case TYPE_ANSWER:
                    sendAnswer();
                    break;
            }
        }
    }

    /**
     * Each call compresses the source image at index mImageZipPaths.size(), records the copy,
     * starts its upload, and then calls itself from the worker thread, starting a new thread each
     * time. For 3 images, indices 0, 1 and 2 are compressed in order while the earlier uploads run
     * alongside; the chain stops when the two sizes are equal.
     */
    private void zipImage() {
        if(mImageZipPaths.size() < mImagePaths.size()){//压缩图片
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Compressed copies go to the app's internal files folder under a millisecond
                    // timestamp name; upImage deletes each one after a successful upload.
                    File cacheFile = new File(getFilesDir(), String.valueOf(System.currentTimeMillis())+".jpg");

                    PhotoUtil.compressCircleImage(mImagePaths.get(mImageZipPaths.size()), cacheFile.getPath());

                    mImageZipPaths.add(cacheFile.getPath());
                    DebugUtils.printLogE("压缩成功");
                    upImage(cacheFile.getPath());

                    zipImage();//递归压缩图片
                }
            }).start();
        }
    }

    /**
     * Runs on a zipImage worker thread, which is why the missing-file toast is posted with
     * runOnUiThread. Decoding the bitmap provides width and height metadata for the AVFile before
     * saveInBackground starts.
     */
    private void upImage(String path) {
        final File file = new File(path);
        if (file.exists()) {
            DebugUtils.printLogE("有图片: " + file.getAbsolutePath());
            try {
                final AVFile avFile = AVFile.withFile(file.getName(), file);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                avFile.addMetaData("width",bitmap.getWidth());
                avFile.addMetaData("height",bitmap.getHeight());
                avFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e==null){
                            // Uploads can finish in any order, so mImageFiles follows completion
                            // order, not the order of mImagePaths.
                            mImageFiles.add(avFile);
                            file.delete();
                            // The send runs in the callback that brings the uploaded count up to
                            // the number of chosen images; for 3 images it happens when the third
                            // upload completes.
                            if (mImageFiles.size() >= mImagePaths.size()){
                                switch (mType){
                                    case TYPE_CIRCLE:
                                        sendCircle();
                                        break;
                                    case TYPE_QUESTION:
                                        sendQuestion();
                                        break;
                                    case TYPE_ANSWER:
                                        sendAnswer();
                                        break;
                                }
                            }
                        }else{
                            // A failed upload only closes the loading dialog; the other uploads
                            // carry on, and because this one never joins mImageFiles the count
                            // check above cannot pass.
                            cancelLoading();
                            DebugUtils.printLogE("图片上传失败，请重试");
                        }

                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                DebugUtils.printLogE("无法访问图片");
                cancelLoading();
            }

        } else {
            DebugUtils.printLogE("访问图片失败");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToolKits.toast(CreateCircleActivity.this,"无法访问图片，请检查手机权限");
                }
            });

            cancelLoading();
        }
    }

    /**
     * Builds a Circle with an id-only user pointer, an optional lesson link, and a company link
     * when a company is cached, using the id from the current user's own company.
     */
    private void sendCircle() {
        DebugUtils.printLogE("图片上传完毕，发表动态");
        final Circle circle = new Circle();
        circle.setContent(mEtContent.getText().toString());
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        circle.setUser(user);
        if (!StringUtils.isEmpty(mLessonID)) {
            Lesson lesson = new Lesson();
            lesson.setObjectId(mLessonID);
            lesson.setTitle(lessonName);
            circle.setBelongToLesson(lesson);
        }
        if (MLCache.getMyCompany() != null) {
            Company company = new Company();
            company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
            circle.setBelongToCompany(company);
        }

        circle.setImage(mImageFiles);
        circle.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                cancelLoading();
                if (e == null) {
                    // After a successful save the activity sends a channel push naming the current
                    // user, posts a MsgCircle event with code 0x137 on EventBus and finishes.
                    MolianContactManager.getInstance().onChannelPush(UserService.getCurrentUserId(),
                            UserService.getCurrentUser().getNickname() + "发表了动态");
                    // The posted circle carries the full current user object instead of the
                    // id-only pointer it was saved with.
                    circle.setUser(UserService.getCurrentUser());
                    EventBus.getDefault().post(new MsgCircle(circle, 0x137));
                    ToolKits.toast(CreateCircleActivity.this, "发表成功");
                    finish();
                } else {
                    DebugUtils.showToastShort(CreateCircleActivity.this, "发表动态失败,请重试");
                }
            }
        });
    }

    /**
     * The lesson link is always set here, even when mLessonID is empty; the question type becomes
     * 1 for a lecturer and 0 otherwise.
     */
    private void sendQuestion(){
        DebugUtils.printLogE("图片上传完毕，发表提问");
        final Question question = new Question();
        question.setContent(mEtContent.getText().toString());
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        question.setUser(user);

        Lesson lesson = new Lesson();
        lesson.setObjectId(mLessonID);
        question.setBelongToLesson(lesson);

        question.setImages(mImageFiles);
        if (UserService.getCurrentUser().getIsLecturer() == 1){
            question.setType(1);
        }else{
            question.setType(0);
        }
        question.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                cancelLoading();
                if (e == null){
                    // The recipient list is the assistants from the intent plus userID; for
                    // ["a","b"] with userID "b" the list stays at two entries because of the
                    // contains check.
                    if (assistantId == null){
                        assistantId = new ArrayList<String>();
                    }
                    if (!assistantId.contains(userID)){
                        assistantId.add(userID);
                    }
                    DebugUtils.printLogE("assistantId:"+assistantId);
                    DebugUtils.printLogE("assistantId:user:"+userID);
                    String msg = UserService.getCurrentUser().getNickname() + "在你的课程“" +lessonName + "“提问";
                    String content = mEtContent.getText().toString();
                    // The notification carries the new question's objectId, which is filled in
                    // only once the save has succeeded.
                    sendJumpMsg(assistantId, msg, content, "question", question.getObjectId());
                    ToolKits.toast(CreateCircleActivity.this, "发表成功");
                    EventBus.getDefault().post(question);
                    finish();
                }else{
                    DebugUtils.showToastShort(CreateCircleActivity.this, "发表动态失败,请重试");
                }
            }
        });
    }
    //发送带跳转信息的消息
    private void sendJumpMsg(ArrayList<String> assistant, String msg, String content, String action, String questionId) {
        DebugUtils.printLogE("assistant:"+assistant);
        Map<String, Object> params = new HashMap<>();
        params.put("touserId", assistant);
        params.put("from", "new_msg_notify");
        params.put("msg", msg);
        Map<String, Object> ext = new HashMap<>();
        ext.put("content", content);
        ext.put("action", action);
        ext.put("questionId", questionId);
        params.put("ext",ext);
        DebugUtils.printLogE("params:"+params.toString());

        AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, AVException e) {
                if (e ==null) {
                    DebugUtils.printLogE("sendSysMsg succeed ");
                } else {
                    DebugUtils.printLogE("sendSysMsg error " + e.getMessage());
                }
            }
        });

    }
    /**
     * Links the answer to an id-only Question built from mQuestionID; the type becomes 1 for a
     * lecturer and 0 otherwise, as in sendQuestion.
     */
    private void sendAnswer(){
        DebugUtils.printLogE("图片上传完毕，发表解答");
        final QuestionAnswer questionAnswer = new QuestionAnswer();
        questionAnswer.setContent(mEtContent.getText().toString());
        MLUser user = new MLUser();
        user.setObjectId(UserService.getCurrentUserId());
        questionAnswer.setUser(user);
        final Question question = new Question();
        question.setObjectId(mQuestionID);
        questionAnswer.setBelongToQuestion(question);

        questionAnswer.setImages(mImageFiles);
        if (UserService.getCurrentUser().getIsLecturer() == 1){
            questionAnswer.setType(1);
        }else{
            questionAnswer.setType(0);
        }
        questionAnswer.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                cancelLoading();
                if (e == null){


                    // userID is notified only when it differs from the current user, so replying
                    // to one's own question sends nothing.
                    if (!userID.equals(UserService.getCurrentUserId())){
                        String msg = UserService.getCurrentUser().getNickname() +"在课程“" +lessonName + "“中回答了你的提问";
                        String content = mEtContent.getText().toString();
                        ArrayList<String> assistant = new ArrayList<>();
                        assistant.add(userID);
                        sendJumpMsg(assistant, msg, content, "answer", questionAnswer.getBelongToQuestion().getObjectId());
                    }


                    ToolKits.toast(CreateCircleActivity.this, "回复成功");
                    // The answer count is raised with an increment operation on the id-only
                    // question and saved without a callback, so its result is not checked before
                    // finish.
                    question.increment("answerCount");
                    question.saveInBackground();
                    EventBus.getDefault().post(questionAnswer);
                    finish();
                }else{
                    DebugUtils.showToastShort(CreateCircleActivity.this, "发表动态失败,请重试");
                }
            }
        });
    }


    /**
     * Uploads the original files one at a time: each successful save adds the file, advances
     * mCurrentImage and calls this method again from the callback. Once the index passes the last
     * image, it saves a Circle that always carries a lesson link and finishes without any
     * notification or event.
     */
    private void createImageCirle() {
        try {
            if (mCurrentImage < mImagePaths.size()) {
                String path = mImagePaths.get(mCurrentImage);
                File file = new File(path);
                if (file.exists()) {
                    DebugUtils.printLogE("有图片: " + file.getAbsolutePath());
                    final AVFile avFile = AVFile.withFile(file.getName(), file);
                    avFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                DebugUtils.printLogE("上传成功，递归调用传下一张");
                                mImageFiles.add(avFile);
                                ++mCurrentImage;
                                createImageCirle();
                            } else {
                                cancelLoading();
                                DebugUtils.showToastShort(CreateCircleActivity.this, "图片上传失败，请重试");

                            }
                        }
                    });
                }

            } else {
                DebugUtils.printLogE("图片上传完毕，发表动态");
                Circle circle = new Circle();
                circle.setContent(mEtContent.getText().toString());
                MLUser user = new MLUser();
                user.setObjectId(UserService.getCurrentUserId());
                circle.setUser(user);
                Lesson lesson = new Lesson();
                lesson.setObjectId(mLessonID);
                circle.setBelongToLesson(lesson);

                circle.setImage(mImageFiles);
                circle.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        cancelLoading();
                        if (e == null) {
                            finish();
                        } else {
                            DebugUtils.showToastShort(CreateCircleActivity.this, "发表动态失败,请重试");
                        }
                    }
                });
            }
        } catch (FileNotFoundException e) {
            // An unreadable file ends the chain by closing the loading dialog, leaving the
            // activity open.
            cancelLoading();
            e.printStackTrace();
        }
    }
}
