/*
 * Runs the create-company screen: the user types a company name, picks an industry from a wheel
 * dialog and a service length from an action sheet, then submits. The picks are kept in the
 * `industry` and `serverMonth` fields, and the submit branch of `onClick` reads them. Submitting
 * calls `WebDataService.createCompany`. On success it looks up the Company whose founder is the
 * current user, caches it and publishes it on `MLApplication`, then opens `MyCompany`. It also
 * refreshes the user and broadcasts `action_refresh_company` once that refresh succeeds.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.RefreshCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.custom.CompanyServerItemView;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyAlertDialog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.object.RawCreateCompany;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.GsonUtil;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;
import com.bravofen.util.wheelcity.WheelView;
import com.bravofen.util.wheelcity.adapters.ArrayWheelAdapter;

import java.util.List;

import org.json.JSONObject;

@ContentView(R.layout.activity_create_company)
public class CreateCompany extends Activity implements View.OnClickListener{
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.btn_create_company)
    private Button btnSubmit;
    @ViewInject(R.id.etCompanyname)
    private EditText etCompanyname;
    @ViewInject(R.id.etManager)
    private TextView etManager;
    @ViewInject(R.id.linIndustry)
    private LinearLayout linIndustry;
    @ViewInject(R.id.linServer)
    private RelativeLayout linServer;
    @ViewInject(R.id.etIndustry)
    private TextView etIndustry;
    @ViewInject(R.id.tvServer)
    private TextView tvServer;

    /**
     * Read from the name box at submit time and trimmed before it is validated and sent.
     */
    private String companyName;
    /**
     * Stays null until the industry dialog is confirmed, so the submit check rejects a form whose
     * industry was never chosen.
     */
    private String industry;
    /**
     * Set from the create response in `createCompanySucceed` and passed on to `Invitation` under
     * the extra key `comId`.
     */
    private String comId;

    /**
     * Number of months sent with the create request. It starts at 3, to match the first sheet
     * item, and each sheet item overwrites it (3, 12, 24 or 36).
     */
    private int serverMonth=3;
    private LoadingDailog mLoadingDialog;

    /**
     * Labels shown on the industry wheel. The wheel's current index is used directly as an index
     * into this array, so the wheel's order is this array's order.
     */
    private String[] style = {"服装行业","化妆品行业","鞋帽行业","其他行业"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any injected field is touched below.
        ViewUtils.inject(this);

        // Created once and shown just before the create request. Both the request's error callback
        // and the follow-up query's callback dismiss it.
        mLoadingDialog = ToolKits.createLoadingDialog(this, "注册中...");
        mLoadingDialog.setText("正在创建");

        // Looks up the same view id that `@ViewInject` already filled, so this call only re-reads
        // the header view.
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("完成");
        // Hides the right-hand text that was just set, which leaves the back arrow and the title.
        header.setRightContentShow(View.GONE);
        header.setMiddleText("创建企业");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // Display only; the submit branch never reads this view.
        etManager.setText(""+UserService.getCurrentUser().getNotifyPhone());

        //行业点击
        linIndustry.setOnClickListener(this);
        // Both rows and the submit button go to this activity's `onClick`, which branches on the
        // view id.
        linServer.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * Builds a `RawCreateCompany` from the JSON text via `GsonUtil` and keeps the company id. It
     * then swaps the submit button's listener, so further taps open `Invitation` with that id
     * instead of sending another create request.
     */
    private void createCompanySucceed(JSONObject obj) {
        header.setMiddleText("创建成功");
        RawCreateCompany rawData= GsonUtil.createCompanyJsonToRawData(obj.toString());
        comId=rawData.getCompany().getCompanyId();
        btnSubmit.setText("邀请员工");
        btnSubmit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent=new Intent(CreateCompany.this,Invitation.class);
                                        intent.putExtra("comId",comId);
                                        startActivity(intent);
                                    }
                                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linIndustry:
                // The shared wheel layout holds three wheels; only `wheelcity_city` is used here
                // and the other two are hidden.
                View belongView = LayoutInflater.from(this).inflate(R.layout.wheelcity_cities_layout,null);
                final WheelView belongWheel = (WheelView) belongView.findViewById( R.id.wheelcity_city );
                final WheelView wheelcity_country = (WheelView) belongView.findViewById( R.id.wheelcity_country );
                final WheelView wheelcity_ccity = (WheelView) belongView.findViewById( R.id.wheelcity_ccity );
                wheelcity_ccity.setVisibility(View.GONE);
                wheelcity_country.setVisibility(View.GONE);
                ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, style);
                adapter.setTextSize(18);
                belongWheel.setViewAdapter(adapter);
                // Preselects the first label so that confirming without scrolling picks
                // `style[0]`.
                belongWheel.setCurrentItem(0);

                // The cancel listener does nothing, so cancelling leaves `industry` and its label
                // as they were.
                MyAlertDialog dialog = new MyAlertDialog(this).builder().setTitle("行业选择").setView(belongView).setNegativeButton("取消",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                dialog.setPositiveButton("确定",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Maps the wheel position to a label, e.g. position 2 gives
                                // `style[2]`, the third label. It also switches the text to the
                                // normal colour.
                                industry=style[belongWheel.getCurrentItem()];
                                etIndustry.setText(industry);
                                etIndustry.setTextColor(CreateCompany.this.getResources().getColor(R.color.text_666));
                            }
                        }
                );
                dialog.show();
                break;
            case R.id.linServer:
                // Resets to three months whenever the sheet opens, before any item is tapped; a
                // tap then overwrites both this value and the `tvServer` label.
                serverMonth=3;
                ActionSheetDialog actionSheetDialog = new ActionSheetDialog(this);
                actionSheetDialog.builder().setTitle("拾课企业服务").setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("三个月", "¥99", 0, false, new CompanyServerItemView.CompanyServerItemClickListener() {
                            @Override
                            public void onClick(int whitch) {
                                serverMonth=3;
                                tvServer.setText("三个月99元");
                            }
                        })
                        .addSheetItem("一年", "¥2999", View.GONE, false, new CompanyServerItemView.CompanyServerItemClickListener() {
                            @Override
                            public void onClick(int whitch) {
                                serverMonth=12;
                                tvServer.setText("一年2999元");
                            }
                        })
                        .addSheetItem("二年", "¥4999", View.GONE, false, new CompanyServerItemView.CompanyServerItemClickListener() {
                            @Override
                            public void onClick(int whitch) {
                                serverMonth=24;
                                tvServer.setText("二年4999元");
                            }
                        })
                        .addSheetItem("三年", "¥6999", View.GONE, false, new CompanyServerItemView.CompanyServerItemClickListener() {
                            @Override
                            public void onClick(int whitch) {
                                serverMonth=36;
                                tvServer.setText("三年6999元");
                            }
                        }).showCompanyServerItem(false);
                break;
            case R.id.btn_create_company:
                // Trimming makes a name of only spaces count as empty in the check below.
                companyName = etCompanyname.getText().toString();
                companyName = companyName.trim();
                // Checks run in order (both fields present, name at most 16 characters, positive
                // month count); the first failure shows a toast and `break` leaves the switch
                // without sending anything. For example, a 17-character name stops at the second
                // check.
                if (StringUtils.isEmpty(companyName) || StringUtils.isEmpty(industry)) {
                    ToolKits.toast(this, "请完善您的企业信息");
                    break;
                }
                if (companyName.length()>16) {
                    ToolKits.toast(this, "企业名称不能超过16个字");
                    break;
                }
                if (serverMonth<=0) {
                    ToolKits.toast(this,"请选择企业服务时长");
                    break;
                }
                // Shown before the request; every callback path below dismisses it.
                mLoadingDialog.show();

                ToolKits.toast(this,"industry:"+industry);
                // Sends the trimmed name, the chosen industry label, the current user id and the
                // month count.
                WebDataService.createCompany(companyName,industry,UserService.getCurrentUserId(),serverMonth,new JsonCallBack() {
                    @Override
                    public void success(JSONObject obj) {
                        // Refresh with no callback: the result is neither waited for nor checked.
                        UserService.getCurrentUser().refreshInBackground(null);
                        // A user object holding only the object id is enough to act as the founder
                        // pointer in the query match.
                        MLUser mlUser = new MLUser();
                        mlUser.setObjectId(UserService.getCurrentUserId());

                        // Finds companies whose founder is the current user; `include` also
                        // fetches the full founder object with each result.
                        AVQuery<Company> query = new AVQuery<Company>("Company");
                        query.include("founder");
                        query.whereEqualTo("founder", mlUser);
                        query.findInBackground(new FindCallback<Company>() {
                            public void done(List<Company> avObjects, AVException avException) {
                                // Dismissed before any branch, so the dialog closes whether the
                                // lookup succeeds, fails or returns nothing.
                                mLoadingDialog.dismiss();
                                if (avException == null) {
                                    // With several matches only the first in the returned order is
                                    // used. With none, nothing more happens and the screen stays
                                    // open.
                                    if (avObjects.size()>0) {
                                        // Cached and set on `MLApplication.company` before
                                        // `MyCompany` starts, so the next screen can read it.
                                        MLCache.saveCompany(avObjects.get(0));
                                        MLApplication.company=avObjects.get(0);

                                        DebugUtils.printLogE("==company", MLApplication.company.toString() + " ");
                                        Intent intent=new Intent(CreateCompany.this,MyCompany.class);
                                        startActivity(intent);

                                        // A second refresh, this time with a callback. Only when
                                        // it succeeds is the `action_refresh_company` broadcast
                                        // sent to any registered receivers.
                                        UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
                                            @Override
                                            public void done(AVObject mlUser, AVException e) {
                                                if (e==null) {
                                                    Intent intent = new Intent();
                                                    intent.setAction("action_refresh_company");
                                                    sendBroadcast(intent);
                                                }
                                            }
                                        });

                                        // Closes this screen right after starting `MyCompany`, so
                                        // Back does not return to the form.
                                        finish();
                                    }

                                } else {
                                    // Reached when the company was created but the lookup failed.
                                    // The user only gets a toast; the lookup is not retried.
                                    Log.e("==error", "can not get company:" + avException.getCode() + avException.getMessage());
                                    ToolKits.toast(CreateCompany.this, "企业已创建，获取企业信息失败，请检查网络");
                                    avException.printStackTrace();
                                }
                            }
                        });

                    }

                    @Override
                    public void error(WebDataException error) {
                        // Failure of the create request itself; the form stays filled so the user
                        // can submit again.
                        mLoadingDialog.dismiss();
                        Log.e("==error==",error.getMessage());
                        ToolKits.toast(CreateCompany.this,"创建失败，请检查网络或者余额不足");
                    }
                });
                break;
            default:
                break;
        }
    }
}
