/*
 * Shows the current user's company profile and lets the founder edit its name, industry,
 * introduction and avatar, while the contact list, service renewal and, for anyone but the
 * founder, leaving the company are wired up too. Company data comes from the cached copy when one
 * exists, otherwise from a server query, and pull to refresh reruns that query. Each field edit
 * saves a Company object carrying only the object id and the changed field, then patches the
 * cached copy on success. Three copies of the company are kept in step: the company field, MLCache
 * and MLApplication.company. A new avatar passes through an album or camera result, then a crop
 * result, then compression and upload, and the camera permission is asked for when opening the
 * camera throws.
 */
package com.bravofen.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.CompanyServerItemView;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.ease.ui.EditGroupNameActivity;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.PhotoUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;
import com.bravofen.util.selectPicUtils;
import com.bravofen.util.wheelcity.WheelView;
import com.bravofen.util.wheelcity.adapters.ArrayWheelAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 公司详情
 */
@ContentView(R.layout.activity_my_company)
public class MyCompany extends BaseActivity implements View.OnClickListener {

    /**
     * Filled by ViewUtils.inject in onCreate and then looked up again by id there before init is
     * called on it.
     */
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    /**
     * This view and tvCompanyName both show the company name, so every name update in this class
     * writes to both of them.
     */
    @ViewInject(R.id.tvCompanyname)
    private TextView tvCompanyname;
    @ViewInject(R.id.tvCompanyId)
    private TextView tvCompanyId;
    @ViewInject(R.id.tvTime)
    private TextView tvTime;
    @ViewInject(R.id.linComServer)
    private LinearLayout linComServer;   //服务期的父容器
    @ViewInject(R.id.relQuit)
    private RelativeLayout relQuit;     //离职
    @ViewInject(R.id.linGroupInfo)
    private LinearLayout linGroupInfo; //群聊简介
    @ViewInject(R.id.tvGroupInfo)
    private TextView tvGroupInfo;
    @ViewInject(R.id.linCompanyName)
    private LinearLayout linCompanyName; //公司名称
    @ViewInject(R.id.tvCompanyName)
    private TextView tvCompanyName;
    @ViewInject(R.id.linIndustry)
    private LinearLayout linIndustry;
    @ViewInject(R.id.tvIndustry)
    private TextView tvIndustry;
    @ViewInject(R.id.imgCompany)
    private ImageView imgCompany;
    @ViewInject(R.id.linContact)
    private LinearLayout linContact;
    @ViewInject(R.id.tvTimeContinue)
    private TextView tvTimeContinue;  //公司服务期限
    @ViewInject(R.id.imgInfo)
    private ImageView imgInfo;   //简介后面的箭头
    @ViewInject(R.id.imgIndustryLeft)
    private ImageView imgIndustryLeft;
    @ViewInject(R.id.tvComNum)
    private TextView tvComNum;

    /**
     * Company shown on screen. It is set from MLCache in onCreate or from each successful query in
     * initCompany, and initView reads it.
     */
    private Company company;
    /**
     * Industry choices for the wheel. The text of the chosen entry is saved to the server, not its
     * index.
     */
    private String[] style = new String[]{"服装行业", "化妆品行业", "鞋帽行业", "其他行业"};
    /**
     * The industry dialog sets industry before saving, so the save callback can show and cache the
     * same value.
     */
    private String industry, companyName;  // 行业
    /**
     * Renewal choice in months (12, 24 or 36), paired with price. Both are zeroed each time the
     * renewal sheet opens, so zero months means nothing has been picked yet.
     */
    private int serverMonth = 0;
    private int price = 0;//服务需要的金额

    /**
     * Request codes for EditGroupNameActivity results. CAMERA_REQUEST_CODE has the same value 1,
     * but it is only used for the permission request, which returns through
     * onRequestPermissionsResult and not onActivityResult, so the two never meet.
     */
    private static final int REQUEST_CODE_EDIT_GROUP_INFO = 1;
    private static final int REQUEST_CODE_EDIT_GROUP_NAME = 2;

    /**
     * Assigned in initView, so it is still null while the first initCompany query runs on a screen
     * with no cached company.
     */
    private MyColorSwipeRefreshLayout swl;
    /**
     * loading covers field edits and the avatar upload. mLoadingDialog covers the company query,
     * leaving and renewing.
     */
    private LoadingDailog loading;
    private LoadingDailog mLoadingDialog;
    /**
     * The avatar file being uploaded. It is held in a field so the save callback can copy it into
     * the cached company.
     */
    private AVFile avatar;
    private static final int CAMERA_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields. Every view access below depends on this running first.
        ViewUtils.inject(this);
        // The text set next replaces the one given at creation. The quit and renewal flows later
        // replace it again with their own text.
        mLoadingDialog = ToolKits.createLoadingDialog(this, "注册中...");
        mLoadingDialog.setText("正在创建");
        loading = ToolKits.createLoadingDialog(this, "提交中..");
        loading.setText("请稍等");

        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("");
        header.setMiddleText("");
        header.setRightContentShow(View.GONE);
        header.setRelBgAlpha();
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // A cached company is shown at once with no query. Only a missing cache starts the network
        // load, and later updates come from pull to refresh.
        if (MLCache.getMyCompany() != null) {
            company = MLCache.getMyCompany();
            initView();
        } else {
            initCompany();
        }
    }

    //刷新属性
    private void initView() {
        // A null company only shows a toast. The shared listeners and the refresh setup below are
        // still attached.
        if (company != null) {
            if (!StringUtils.isEmpty(company.getCompanyName())) {
                tvCompanyname.setText(company.getCompanyName());
                tvCompanyName.setText(company.getCompanyName());
            }
            if (company.getComId() != 0) {
                tvCompanyId.setText(String.valueOf(company.getComId()));  //公司id
            }
            if (!StringUtils.isEmpty(company.getIndustry())) {
                tvIndustry.setText(company.getIndustry());
            }
            // The founder check needs getFounder() to be non-null. The query in initCompany
            // includes the founder pointer for this reason.
            if (company.getFounder().getObjectId().equals(UserService.getCurrentUserId())) {
                relQuit.setVisibility(View.GONE);
            } else {
                relQuit.setVisibility(View.VISIBLE);
            }
            // The expiry date is read from MLApplication.company, not from the company field. The
            // yyyy年MM月dd日 pattern pads month and day to two digits before 到期 is appended.
            if (MLApplication.company.getServerTime() != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");  // 转换日期格式
                String date = format.format(MLApplication.company.getServerTime());
                tvTime.setText(date + "到期");
            } else {
                tvTime.setText("");
            }
            if (!StringUtils.isEmpty(company.getInfo())) {
                tvGroupInfo.setText(company.getInfo());
            }
            if (!StringUtils.isEmpty(company.getAvatarUrl())) {
                UserService.displayAvatar(company.getAvatarUrl(), imgCompany);
            }
            // The staff count is always shown, including zero. For example, 12 is shown as 12人.
            tvComNum.setText(String.valueOf(company.getStaffCount()) + "人");  //企业人数
            //是否是老板
            if (company.getFounder().getObjectId().equals(UserService.getCurrentUserId())) {
                linCompanyName.setVisibility(View.VISIBLE);
                linCompanyName.setVisibility(View.VISIBLE);
                linComServer.setVisibility(View.VISIBLE);  //显示服务期
                linCompanyName.setOnClickListener(this);
                linIndustry.setOnClickListener(this);
                linGroupInfo.setOnClickListener(this);
                imgCompany.setOnClickListener(this);
            } else {
                linCompanyName.setVisibility(View.GONE);
                linComServer.setVisibility(View.GONE);
                imgInfo.setVisibility(View.GONE);
                imgIndustryLeft.setVisibility(View.GONE);
                // Other members still see a non-empty introduction as read-only text. An empty one
                // hides the whole row.
                if (StringUtils.isEmpty(company.getInfo())) {
                    linGroupInfo.setVisibility(View.GONE);
                }
            }
        } else {
            ToolKits.toast(this, "企业为空");
        }
        // These three listeners are set for every user on every call. relQuit is hidden for the
        // founder, so only other members can reach the quit flow.
        linContact.setOnClickListener(this);
        relQuit.setOnClickListener(this);
        tvTimeContinue.setOnClickListener(this);

        // Looked up here rather than in onCreate. The listener reruns initCompany, whose callback
        // ends the refreshing state.
        swl = (MyColorSwipeRefreshLayout) findViewById(R.id.swl);
        swl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initCompany();
            }
        });
    }

    //加载最新Company
    private void initCompany() {
        // Does nothing when the current user has no company, so the screen keeps its unfilled
        // layout and no dialog is shown.
        if (UserService.getCurrentUser().getCompany() != null) {
            mLoadingDialog.show();
            AVQuery<Company> query = new AVQuery<>("Company");
            // Includes the founder so initView can compare the founder's object id with the
            // current user's id.
            query.include("founder");
            query.getInBackground(UserService.getCurrentUser().getCompany().getObjectId(), new GetCallback<Company>() {
                public void done(Company company, AVException e) {
                    mLoadingDialog.dismiss();
                    // swl can still be null on the first load, because only initView assigns it.
                    if (swl != null) swl.setRefreshing(false);
                    if (e == null) {
                        // A null company with no error leaves the screen and all three copies as
                        // they were.
                        if (company != null) {
                            // Writes the fresh object to the application copy, the cache and the
                            // field before redrawing, so all three match.
                            MLApplication.company = company;
                            MLCache.saveCompany(company);
                            MyCompany.this.company = company;
                            initView();
                        }
                    } else {
                        ToolKits.toast(MyCompany.this, "网络错误");
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except RESULT_CANCELED is handled. The two edit cases read their string from
        // data without checking it for null first.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_GROUP_INFO: { //更改群简介
                    final String returnDatas = data.getStringExtra("data");
                    loading.show();
                    //更新到数据库
                    final Company company = new Company();
                    company.setObjectId(MLCache.getMyCompany().getObjectId());
                    company.setInfo(returnDatas);
                    company.setFetchWhenSave(true);
                    company.saveInBackground(new SaveCallback() {
                        public void done(AVException e) {
                            loading.dismiss();
                            if (e == null) {
                                tvGroupInfo.setText(returnDatas);
                                ToolKits.toast(MyCompany.this, "修改成功");
                                // The cached copy is patched and saved again rather than
                                // refetched. An empty introduction is accepted here, unlike an
                                // empty name.
                                Company temp = MLCache.getMyCompany();
                                temp.setInfo(returnDatas);
                                MLCache.saveCompany(temp);
                            } else {
                                ToolKits.toast(MyCompany.this, "网络错误");
                            }
                        }
                    });
                    break;
                }
                case REQUEST_CODE_EDIT_GROUP_NAME: //更改群名称
                    final String returnData = data.getStringExtra("data");
                    // An empty new name is dropped silently, with no dialog and no message.
                    if (!TextUtils.isEmpty(returnData)) {
                        loading.show();
                        // changeGroupName is a blocking Hyphenate call that can throw
                        // HyphenateException. It runs on a worker thread, and each screen update
                        // goes back through runOnUiThread.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    //更改群组表中的name
                                    EMClient.getInstance().groupManager().changeGroupName(MLCache.getMyCompany().getGroupId(), returnData);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            tvCompanyname.setText(returnData);
                                            tvCompanyName.setText(returnData);
                                            loading.dismiss();
                                            Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // Called from the worker thread, after the UI update has been
                                    // posted but before the Company record is saved.
                                    MainActivity.getInstance().refreshUIWithMessage();
                                    //更改Company表中的 name
                                    final Company company = new Company();
                                    company.setObjectId(MLCache.getMyCompany().getObjectId());
                                    company.setCompanyName(returnData);
                                    company.setFetchWhenSave(true);
                                    company.saveInBackground(new SaveCallback() {
                                        public void done(AVException e) {
                                            if (e == null) {
                                                Company temp = MLCache.getMyCompany();
                                                temp.setCompanyName(returnData);
                                                MLCache.saveCompany(temp);
                                            } else {
                                                ToolKits.toast(MyCompany.this, "网络错误");
                                            }
                                        }
                                    });
                                } catch (HyphenateException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            loading.dismiss();
                                            Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                    break;

                case 5001:// 调用相机拍照
                    // Reads the URI left in selectPicUtils.imageUriFromCamera. It is cropped with
                    // the same arguments as the album path, so both sources produce the same kind
                    // of crop.
                    Uri url = selectPicUtils.imageUriFromCamera;
                    if (url != null) {
                        selectPicUtils.cropBgImage(MyCompany.this, selectPicUtils.imageUriFromCamera, 1, 1, 600, 600);
                    }
                    break;
                case 5002:// 调用相册
                    if (data != null) {
                        // The selector was opened with max_select_count 1, so only the first path
                        // is used.
                        ArrayList<String> path = data.getStringArrayListExtra("select_result");
                        DebugUtils.printLogE("从相册添加" + path.size());
                        Uri uri = Uri.fromFile(new File(path.get(0)));
                        if (uri != null) {
                            selectPicUtils.cropBgImage(MyCompany.this, uri, 1, 1, 600, 600);
                        }
                    }
                    break;
                case 5003: //剪切回来
                    // Handles the result of either crop. The cropped file is previewed before the
                    // upload starts, so the new picture stays on screen whatever the save returns.
                    if (selectPicUtils.cropImageUri != null) {
                        File avatarCrop = selectPicUtils.createFileFromUri(selectPicUtils.cropImageUri, MyCompany.this);
                        UserService.displayAvatar("file://" + avatarCrop.getAbsolutePath(), imgCompany);
                        try {
                            // The compressed copy goes in the crop file's directory under one
                            // fixed name. For example, /x/y/crop.jpg gives
                            // /x/y/AndroidCompressPhoto.jpg. The AVFile keeps the crop file's name
                            // but reads the compressed bytes.
                            String copressPath = avatarCrop.getAbsolutePath().substring(0, avatarCrop.getAbsolutePath().lastIndexOf("/")) + "/AndroidCompressPhoto.jpg";
                            PhotoUtil.compressImage(avatarCrop.getAbsolutePath(), copressPath);
                            avatar = AVFile.withAbsoluteLocalPath(avatarCrop.getName(), copressPath);

                            loading.show();
                            // Like the other edits, only the object id and the avatar are set, so
                            // only the avatar is sent.
                            final com.bravofen.model.Company company = new com.bravofen.model.Company();
                            company.setObjectId(MLCache.getMyCompany().getObjectId());
                            company.setAvatar(avatar);
                            company.setFetchWhenSave(true);
                            company.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (loading.isShowing()) loading.dismiss();
                                    if (e == null) {
                                        Company temp = MLCache.getMyCompany();
                                        temp.setAvatar(avatar);
                                        MLCache.saveCompany(temp);
                                        ToolKits.toast(MyCompany.this, "上传成功");
                                    } else {
                                        ToolKits.toast(MyCompany.this, "网络错误");
                                    }
                                }
                            });
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both state callbacks only call super. No field of this screen is stored, so after recreation
     * onCreate rebuilds everything from the cache or a new query.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linIndustry:  //选择行业
                // Reuses the three-wheel city picker layout with two wheels hidden, which leaves
                // one wheel over the industry list.
                View belongView = LayoutInflater.from(MyCompany.this).inflate(R.layout.wheelcity_cities_layout, null);
                final WheelView belongWheel = (WheelView) belongView.findViewById(R.id.wheelcity_city);
                WheelView wheelcity_country = (WheelView) belongView.findViewById(R.id.wheelcity_country);
                WheelView wheelcity_ccity = (WheelView) belongView.findViewById(R.id.wheelcity_ccity);
                wheelcity_ccity.setVisibility(View.GONE);
                wheelcity_country.setVisibility(View.GONE);
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(this, style);
                adapter.setTextSize(18);
                belongWheel.setViewAdapter(adapter);
                // Starts on the first entry, so confirming without scrolling picks 服装行业.
                belongWheel.setCurrentItem(0);

                // The negative button has an empty handler, so cancelling just closes the dialog
                // without saving.
                MyAlertDialog dialog = new MyAlertDialog(this).builder().setTitle("行业选择").setView(belongView)
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loading.show();
                        // The index is read when the user confirms. For example, index 2 gives
                        // 鞋帽行业, which is kept in the field for the save callback.
                        industry = style[belongWheel.getCurrentItem()];
                        //更新到数据库
                        final Company company = new Company();
                        company.setObjectId(MLCache.getMyCompany().getObjectId());
                        company.setIndustry(industry);
                        company.setFetchWhenSave(true);
                        // On success, the label, the field and the cached copy all get the same
                        // value. On failure only a toast is shown and the old label stays.
                        company.saveInBackground(new SaveCallback() {
                            public void done(AVException e) {
                                loading.dismiss();
                                if (e == null) {
                                    ToolKits.toast(MyCompany.this, "修改成功");
                                    tvIndustry.setText(industry);
                                    Company temp = MLCache.getMyCompany();
                                    temp.setIndustry(industry);
                                    MLCache.saveCompany(temp);
                                } else {
                                    ToolKits.toast(MyCompany.this, "网络错误");
                                }
                            }
                        });
                    }
                });
                dialog.show();
                break;

            case R.id.imgCompany:  //企业头像
                // Album picks return as 5002. The camera path returns as 5001 and, after cropping,
                // both paths return as 5003.
                new ActionSheetDialog(MyCompany.this).builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("从相册选择", ActionSheetDialog.SheetItemColor.Gray,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent(MyCompany.this, MultiImageSelectorActivity.class);
                                        intent.putExtra("show_camera", false);
                                        intent.putExtra("max_select_count", 1);
                                        intent.putExtra("select_count_mode", 1);
                                        // The album selector hides its own camera tile and allows
                                        // a single image, which matches the result handler reading
                                        // only the first path.
                                        startActivityForResult(intent, 5002);
                                    }
                                })
                        .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Gray,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // A throw from openCameraImage asks for the camera
                                        // permission when it is missing. Once it is granted,
                                        // doNext opens the camera.
                                        try {
                                            selectPicUtils.openCameraImage(MyCompany.this);
                                        } catch (Exception e) {
                                            askForTakePhotoPermission();
                                        }
                                    }
                                }).show();
                break;

            //公司名称
            case R.id.linCompanyName:
                // Opens the shared edit screen with the current cached name. Its result comes back
                // under REQUEST_CODE_EDIT_GROUP_NAME.
                startActivityForResult(new Intent(this, EditGroupNameActivity.class).putExtra("data", MLCache.getMyCompany().getCompanyName()), REQUEST_CODE_EDIT_GROUP_NAME);
                break;

            //群聊简介
            case R.id.linGroupInfo:
                // Same edit screen, retitled for the introduction and prefilled with the cached
                // text.
                startActivityForResult(new Intent(this, EditGroupNameActivity.class).putExtra("title", "修改简介").putExtra("data", MLCache.getMyCompany().getInfo()), REQUEST_CODE_EDIT_GROUP_INFO);
                break;

            //通讯录
            case R.id.linContact:
                // Opened without waiting for a result, so nothing here is refreshed when it
                // closes.
                Intent intentContact = new Intent(this, CompanyContact.class);
                startActivity(intentContact);
                break;

            //离职
            case R.id.relQuit:
                // The loading dialog is shown before the confirmation and stays up for the whole
                // flow. Cancel, a failed removal or the final notice callback is what hides it.
                mLoadingDialog.setText("请稍等");
                mLoadingDialog.show();

                MyAlertDialog dialogQuit = new MyAlertDialog(this).builder().setMsg("是否离职？").setTitle("提示")
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mLoadingDialog.dismiss();
                            }
                        });
                dialogQuit.setPositiveButton("确定", new android.view.View.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(View v) {
                        // Founder id, company name and group id are read from the cache when the
                        // user confirms, and are then used inside the later callbacks.
                        final String bossId = MLCache.getMyCompany().getFounder().getObjectId();
                        final String companyName = MLCache.getMyCompany().getCompanyName();
                        String groupId = MLCache.getMyCompany().getGroupId();
                        // Tells the chat group first, while still a member of it, then asks the
                        // server to remove the member. Local company state is then cleared
                        // whatever the notice to the current user returns, so only a failed
                        // removal leaves this screen and the cache as they were.
                        MolianContactManager.getInstance().onExitGroupMember(groupId, UserService.getCurrentUser().getNickname(), "", true);
                        WebDataService.deleteCompanyMember(UserService.getCurrentUserId(), new JsonCallBack() {
                            @Override
                            public void success(JSONObject response) {
                                //老板
                                Map<String, Object> notify = new HashMap<>();
                                // Notice to the founder. Its result is ignored, and the flow does
                                // not wait for it.
                                notify.put("touserId", bossId);
                                notify.put("from", "new_msg_notify");
                                notify.put("msg", "企业员工" + UserService.getCurrentUser().getNickname() + "已选择从企业中离职，请注意查看");//消息内容
                                AVCloud.callFunctionInBackground("sendSysMsg", notify, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object arg0, AVException e) {
                                    }
                                });

                                //本人
                                Map<String, Object> params = new HashMap<>();
                                params.put("touserId", UserService.getCurrentUserId());
                                params.put("from", "new_msg_notify");
                                params.put("msg", "你选择从" + companyName + "企业中离职，所有该企业的服务将不能使用");//消息内容
                                AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object arg0, AVException e) {
                                        mLoadingDialog.dismiss();
                                        if (e == null) {
                                            ToolKits.toast(MyCompany.this, "你已离职");
                                        } else {
                                            ToolKits.toast(MyCompany.this, "网络错误，请重启应用");
                                        }
                                        // Clears all three company copies, then posts a MsgCompany
                                        // on EventBus so subscribers elsewhere can react before
                                        // this screen closes.
                                        MLCache.saveCompany(null);
                                        UserService.getCurrentUser().setCompany(null);
                                        MLApplication.company = null;
                                        DebugUtils.printLogE("getCompany", "company:" + MLCache.getMyCompany());
                                        MsgCompany msgCompany = new MsgCompany(295);
                                        EventBus.getDefault().post(msgCompany);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void error(WebDataException e) {
                                // A failed removal keeps the cache and the screen unchanged. The
                                // server's message is appended to the toast.
                                mLoadingDialog.dismiss();
                                ToolKits.toast(MyCompany.this, "离职失败，请检查网络" + e.getMessage());
                            }
                        });
                    }
                });
                dialogQuit.show();
                break;

            //续费
            case R.id.tvTimeContinue:
                // Zeroing both values means a pick from an earlier sheet never carries over. Until
                // an item is tapped, the pay check below stops with a prompt.
                serverMonth = 0;
                price = 0;
                final ActionSheetDialog actionSheetDialog = new ActionSheetDialog(MyCompany.this);
                actionSheetDialog.builder().setTitle("拾课企业服务").setCancelable(true).setCanceledOnTouchOutside(true)
                        .addSheetItem("一年", "¥2999", 8, true, new CompanyServerItemView.CompanyServerItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                price = 2999;
                                serverMonth = 12;
                            }
                        }).addSheetItem("二年", "¥4999", 8, true, new CompanyServerItemView.CompanyServerItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        price = 4999;
                        serverMonth = 24;
                    }
                }).addSheetItem("三年", "¥6999", 8, true, new CompanyServerItemView.CompanyServerItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        price = 6999;
                        serverMonth = 36;
                    }
                }).showCompanyServerItem(true);
                actionSheetDialog.setOnClickPayListener(new ActionSheetDialog.OnClickPayListener() {
                    @Override
                    public void onClick() {
                        if (serverMonth == 0) {
                            ToolKits.toast(MyCompany.this, "请选择企业服务期限");
                        } else if (UserService.getCurrentUser().getBalance() < price) {
                            ToolKits.toast(MyCompany.this, "余额不足，请充值");
                        } else {
                            mLoadingDialog.setText("请稍等");
                            mLoadingDialog.show();
                            Log.e("==addTime", "userId:" + UserService.getCurrentUserId() + " serverMonth:" + serverMonth);
                            // Only the user id and the months are sent. The price is used just for
                            // the local balance check above.
                            WebDataService.addTime(UserService.getCurrentUserId(), serverMonth, new JsonCallBack() {
                                @Override
                                public void success(JSONObject response) {
                                    // Refetches the Company to read its new service time. This
                                    // query has no founder include. It updates the cache and the
                                    // application copy but not the company field, and only the
                                    // expiry text is redrawn.
                                    AVQuery<Company> companyAVQuery = new AVQuery<>("Company");
                                    companyAVQuery.getInBackground(MLCache.getMyCompany().getObjectId(), new GetCallback<Company>() {
                                        @Override
                                        public void done(Company company, AVException e) {
                                            mLoadingDialog.dismiss();
                                            if (e == null) {
                                                MLApplication.company = company;
                                                MLCache.saveCompany(company);
                                                ToolKits.toast(MyCompany.this, "已续时");
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");  // 转换日期格式
                                                String date = format.format(MLApplication.company.getServerTime());
                                                tvTime.setText(date + "到期");
                                            } else {
                                                ToolKits.toast(MyCompany.this, "网络错误");
                                            }
                                        }
                                    });

                                }

                                @Override
                                public void error(WebDataException e) {
                                    mLoadingDialog.dismiss();
                                    ToolKits.toast(MyCompany.this, "网络错误");
                                    Log.e("==error", e.getMessage() + "");
                                }
                            });
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * 权限检查回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Opens the camera only for CAMERA_REQUEST_CODE when the first result is granted. An empty
     * result array, which Android returns when the request is interrupted, is treated as a denial.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectPicUtils.openCameraImage(this);
            } else {
                ToolKits.toast(this, "请去系统设置-权限管理允许拾课拍照权限");
            }
        }
    }

    /**
     * Asks only when the permission is missing. If it is already granted, opening the camera
     * failed for another reason, so a toast reports it instead of asking again.
     */
    private void askForTakePhotoPermission() {
        //先判断有没有权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
        } else {
            ToolKits.toast(this, "无法打开相机");
        }
    }
}
