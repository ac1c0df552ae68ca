/*
 * Lets the current user grant their published lessons to another user, or to that user's company,
 * and pay for the grant through the "authorizeLesson" cloud function. Loading is a chain of
 * background callbacks. onCreate fetches the granter's lessons, getUserAvailableLesson drops the
 * ones the target already has, and queryCompanyLesson, which runs only when a company id was
 * passed, builds the company list and loads the company. isCanPay turns true only at the end of
 * that chain. Row clicks edit the shared selection lists, setPrice turns them into the shown total
 * and a per-lesson price list, and the pay button passes both to modifyBalance.
 */
package com.bravofen.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.BaseListAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Article;
import com.bravofen.model.Company;
import com.bravofen.model.JoinLesson;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.service.WebDataService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_authorization)
public class Authorization extends BaseActivity implements View.OnClickListener {
    /**
     * Target user and target company object ids, read from the launching intent; comId may be
     * empty when the target has no company.
     */
    private String comId, userId;
    /**
     * Static so setPrice can write the total. onDestroy clears it so the static field does not
     * keep the view alive after the screen closes.
     */
    @ViewInject(R.id.tvMoney)
    public static TextView tvMoney;

    private LoadingDailog mLoadingDialog;
    @ViewInject(R.id.mainHeader)
    private HeaderLayout header;
    @ViewInject(R.id.listviewPersonLesson)
    private ListView listviewPersonLesson;
    /**
     * One adapter serves both tabs; onClick swaps its data between personLessonList and
     * companyLessonList.
     */
    private AuthorizationAdapter personLessonAdapter;

    @ViewInject(R.id.linCompany)
    private LinearLayout linCompany;
    @ViewInject(R.id.tvCompany)
    private TextView tvCompany;
    @ViewInject(R.id.tvCompanyTips)
    private TextView tvCompanyTips;

    @ViewInject(R.id.linMoney)
    private LinearLayout linMoney;

    @ViewInject(R.id.linPerson)
    private LinearLayout linPerson;
    @ViewInject(R.id.tvPerson)
    private TextView tvPerson;
    @ViewInject(R.id.tvPersonTips)
    private TextView tvPersonTips;

    @ViewInject(R.id.linPay)
    private LinearLayout linPay;

    @ViewInject(R.id.layoutNull)
    private LinearLayout layoutNull;

    @ViewInject(R.id.rlGoldUseRule)
    private RelativeLayout rlGoldUseRule;

    /**
     * Every published lesson the current user may grant, in creation order. It is the source that
     * both tab lists are filtered from.
     */
    private ArrayList<Lesson> myLessonList = new ArrayList<Lesson>();
    /**
     * Lessons from myLessonList that the target user does not yet hold personally. It starts as a
     * full copy and is then filtered.
     */
    private ArrayList<Lesson> personLessonList = new ArrayList<Lesson>();
    /**
     * Lessons from myLessonList that the target company does not yet hold. It is filled only once
     * the company has loaded.
     */
    private ArrayList<Lesson> companyLessonList = new ArrayList<Lesson>();

    /**
     * Lessons already joined by the target user (JoinLesson with no company) and by the target
     * company. They are used only to filter the two tab lists.
     */
    private ArrayList<Lesson> personExitlessonList = new ArrayList<Lesson>();
    private ArrayList<Lesson> companyExitlessonList = new ArrayList<Lesson>();
    /**
     * Current selection, kept as lesson objects and as object ids in the same click order; the row
     * adapter updates both together. The id list is what gets sent to the server.
     */
    private ArrayList<Lesson> selectedLessonList = new ArrayList<Lesson>();
    private ArrayList<String> selectedLessonIdList = new ArrayList<String>();
    /**
     * Per-lesson charge for each selected lesson (list price × 0.025), in the same order as
     * selectedLessonIdList. It is rebuilt by every setPrice call.
     */
    private ArrayList<Double> priceList = new ArrayList<>();
    private double price = 0;
    /**
     * Target company, set by queryCompanyLesson. setPrice needs it for grade pricing, and the
     * company grant needs it to notify the admins.
     */
    private Company userCompany;

    /**
     * True while the personal tab is active. It picks the price tier in setPrice and the grant
     * type sent by the pay button.
     */
    private boolean isPersonal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        userId = getIntent().getStringExtra("userId");
        comId = getIntent().getStringExtra("comId");
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setMiddleText("课程授权");
        header.setRightText("");
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {

            @Override
            public void onClick() {
                finish();
            }
        });
        // The adapter is bound to personLessonList before it is filled; the load callbacks fill
        // that list and call notifyDataSetChanged.
        personLessonAdapter = new AuthorizationAdapter(this, personLessonList);
        listviewPersonLesson.setAdapter(personLessonAdapter);

        // Starts in personal mode, matching isPersonal's initial value. The same styling is
        // repeated in onClick when the tabs switch.
        linPerson.setSelected(true);
        tvPerson.setTextColor(getResources().getColor(R.color.white));
        tvPersonTips.setTextColor(getResources().getColor(R.color.white));
        linCompany.setSelected(false);
        tvCompany.setTextColor(getResources().getColor(R.color.text_999));
        tvCompanyTips.setTextColor(getResources().getColor(R.color.text_999));

        linCompany.setOnClickListener(this);
        linPay.setOnClickListener(this);
        linMoney.setOnClickListener(this);
        linPerson.setOnClickListener(this);
        rlGoldUseRule.setOnClickListener(this);

        mLoadingDialog = ToolKits.createLoadingDialog(this, "注册中...");
        mLoadingDialog.setText("获取中 ");
        mLoadingDialog.show();

        // First query: published lessons (status 1) that belong to the current user and have no
        // company set.
        AVQuery<Lesson> query = new AVQuery<Lesson>("Lesson");
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        query.whereEqualTo(Lesson.BELONG_TO_USER, mlUser);
        query.whereEqualTo(Lesson.BELONG_TO_COMPANY, null);
        query.whereEqualTo(Lesson.STATUS, 1);
        query.orderByAscending("createdAt");
        List<AVQuery<Lesson>> queries = new ArrayList<AVQuery<Lesson>>();
        queries.add(query);
        // Company admins may also grant their company's published lessons, so a second query for
        // MLCache.getMyCompany() is OR-ed in.
        if (UserService.getCurrentUser().getIsAdmin() == 1) {
            AVQuery<Lesson> avQuery = new AVQuery<Lesson>("Lesson");
            avQuery.whereEqualTo(Lesson.BELONG_TO_COMPANY, MLCache.getMyCompany());
            avQuery.whereEqualTo(Lesson.STATUS, 1);
            avQuery.orderByAscending("createdAt");
            queries.add(avQuery);
        }
        // The OR of one or two sub-queries; the combined result is sorted by creation time.
        AVQuery<Lesson> mainQuery = AVQuery.or(queries);
        mainQuery.orderByAscending("createdAt");
        mainQuery.findInBackground(new FindCallback<Lesson>() {
            @Override
            public void done(List<Lesson> list, AVException e) {
                if (e == null) {
                    // The same result objects go into both lists. This lets the filtering in
                    // getUserAvailableLesson remove entries from personLessonList while looping
                    // over myLessonList.
                    if (list.size() > 0) {
                        myLessonList.addAll(list);
                        personLessonList.addAll(list);
                        getUserAvailableLesson();
                    } else {
                        mLoadingDialog.dismiss();
                        ToolKits.toast(Authorization.this, "没有可以授权的视频");
                        layoutNull.setVisibility(View.VISIBLE);
                        listviewPersonLesson.setVisibility(View.GONE);
                    }
                } else {
                    mLoadingDialog.dismiss();
                    ToolKits.toast(Authorization.this, "网络错误 ");
                }
            }
        });

    }

    /**
     * Second load step: finds what the target already holds, filters the personal list, then
     * continues to the company step or finishes loading.
     */
    private void getUserAvailableLesson() {
        AVQuery<JoinLesson> userJoinQuery = new AVQuery<JoinLesson>("JoinLesson");
        MLUser user = new MLUser();
        user.setObjectId(userId);
        // Matches JoinLesson rows for the target user; when comId is present, rows for the target
        // company are OR-ed in.
        userJoinQuery.whereEqualTo("user", user);
        List<AVQuery<JoinLesson>> joinQuery = new ArrayList<>();
        joinQuery.add(userJoinQuery);
        if (!StringUtils.isEmpty(comId)) {
            AVQuery<JoinLesson> companyJoinQuery = new AVQuery<JoinLesson>("JoinLesson");
            Company company = new Company();
            company.setObjectId(comId);
            companyJoinQuery.whereEqualTo("company", company);
            joinQuery.add(companyJoinQuery);
        }
        AVQuery<JoinLesson> mainQuery = AVQuery.or(joinQuery);
        mainQuery.findInBackground(new FindCallback<JoinLesson>() {
            @Override
            public void done(List<JoinLesson> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        for (JoinLesson joinLesson : list) {
                            // A row with no company counts as a personal join and one with a
                            // company as a company join. For example, two rows, one with a company
                            // and one without, put one lesson in each exclusion list.
                            if (joinLesson.getCompany() == null) {
                                personExitlessonList.add(joinLesson.getLesson());
                            } else {
                                companyExitlessonList.add(joinLesson.getLesson());
                            }
                        }
                        if (personExitlessonList != null && personExitlessonList.size() > 0) {
                            // Matches by objectId, because the joined lessons are separate objects
                            // from the query results. Removal uses the instance from myLessonList,
                            // which personLessonList also holds. break stops after the first
                            // match, since one match is enough to drop the lesson.
                            for (Lesson lesson : myLessonList) {
                                for (Lesson exitLesson : personExitlessonList) {
                                    if (exitLesson.getObjectId().equals(lesson.getObjectId())) {
                                        personLessonList.remove(lesson);
                                        break;
                                    }
                                }

                            }
                        }
                        // Recomputes the total, which is still zero here because nothing is
                        // selected yet, then shows the filtered personal list.
                        setPrice();
                        personLessonAdapter.setDatas(personLessonList);
                        personLessonAdapter.notifyDataSetChanged();
                        // With a company id the chain continues and isCanPay waits for the company
                        // fetch; without one, loading ends here.
                        if (!StringUtils.isEmpty(comId)) {
                            queryCompanyLesson();
                        } else {
                            mLoadingDialog.dismiss();
                            isCanPay = true;
                        }
                    } else {
                        // No joins at all: the personal list stays unfiltered and the rest of the
                        // steps match the branch above.
                        DebugUtils.printLogE("此人没有参加过课程");
                        setPrice();
                        personLessonAdapter.setDatas(personLessonList);
                        personLessonAdapter.notifyDataSetChanged();
                        if (!StringUtils.isEmpty(comId)) {
                            queryCompanyLesson();
                        } else {
                            mLoadingDialog.dismiss();
                            isCanPay = true;
                        }
                    }
                } else {
                    mLoadingDialog.dismiss();
                    ToolKits.toast(Authorization.this, "网络错误");
                }
            }
        });
    }

    /**
     * Pay guard. It becomes true only when the last load step succeeds, so a failed or
     * still-running load blocks the pay button.
     */
    boolean isCanPay = false;

    /**
     * Last load step: fetches the target company by comId, then builds companyLessonList as
     * myLessonList minus companyExitlessonList. The adapter is not refreshed here; the company
     * list appears when the company tab is tapped.
     */
    private void queryCompanyLesson() {
        AVQuery<Company> companyAVQuery = new AVQuery<Company>("Company");
        companyAVQuery.getInBackground(comId, new GetCallback<Company>() {
            @Override
            public void done(Company company, AVException e) {
                if (e == null) {
                    userCompany = company;
                    mLoadingDialog.dismiss();
                    // Starts as a full copy so lessons can be removed by the same objectId match
                    // used for the personal list.
                    companyLessonList.addAll(myLessonList);
                    if (companyExitlessonList != null && companyExitlessonList.size() > 0) {
                        for (Lesson lesson : myLessonList) {
                            for (Lesson exitLesson : companyExitlessonList) {
                                if (exitLesson.getObjectId().equals(lesson.getObjectId())) {
                                    companyLessonList.remove(lesson);
                                    break;
                                }
                            }
                        }
                    }
                    isCanPay = true;
                } else {
                    mLoadingDialog.dismiss();
                    ToolKits.toast(Authorization.this, "网络错误 " + e.getMessage());
                }
            }
        });
    }

    /**
     * Rebuilds price and priceList from scratch for the current selection and mode, so repeated
     * calls after any toggle or tab switch never add up twice.
     */
    private void setPrice() {
        price = 0;
        priceList.clear();
        if (selectedLessonList != null && selectedLessonList.size() > 0) {
            for (int i = 0; i < selectedLessonList.size(); i++) {
                final Lesson lesson = selectedLessonList.get(i);
                // Personal grants use price tier 0. For example, selecting lessons priced "100"
                // and "200" gives price 300 and priceList [2.5, 5.0], and the label shows 300 ×
                // 0.025 = 7.5.
                if (isPersonal) {
                    // Each prices entry must be a String that parses as an integer for the total;
                    // Integer.valueOf throws on anything else, such as "9.9".
                    price += Integer.valueOf((String) lesson.getPrices().get(0));
                    priceList.add(Double.valueOf(Double.valueOf((String) lesson.getPrices().get(0)) * 0.025));
                } else {
                    // Company grants use the tier at index getStaffCountGrade(). Only grades 1 to
                    // 4 count; a grade of 0 or 5 and above, or a missing company, adds nothing to
                    // the total or to priceList.
                    if (userCompany != null) {
                        int grade = userCompany.getStaffCountGrade();
                        if (grade > 0 && grade < 5) {
                            price += Integer.valueOf((String) lesson.getPrices().get(grade));
                            priceList.add(Double.valueOf(Double.valueOf((String) lesson.getPrices().get(grade)) * 0.025));
                        }
                    }
                }

            }
        }
        Log.e("==price",priceList+" ");
        // The label shows the summed list prices scaled by 0.025, which equals the sum of the
        // priceList entries.
        tvMoney.setText("¥" + ToolKits.doubleTrans(price * 0.025));
    }


    @Override
    protected void onDestroy() {
        tvMoney = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles both tabs, the pay button and the rule overlay that shows the price-to-charge rule.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linPerson:
                // Switching tabs clears the selection, because the tab lists differ and each mode
                // uses a different price tier. setPrice then resets the label to zero.
                isPersonal = true;
                linPerson.setSelected(true);
                tvPerson.setTextColor(getResources().getColor(R.color.white));
                tvPersonTips.setTextColor(getResources().getColor(R.color.white));
                linCompany.setSelected(false);
                tvCompany.setTextColor(getResources().getColor(R.color.text_999));
                tvCompanyTips.setTextColor(getResources().getColor(R.color.text_999));
                personLessonAdapter.setDatas(personLessonList);
                listviewPersonLesson.setAdapter(personLessonAdapter);
                personLessonAdapter.notifyDataSetChanged();
                selectedLessonList.clear();
                selectedLessonIdList.clear();
                setPrice();
                break;
            case R.id.linCompany:
                // Reads comId from the intent again. An empty id means the target has no company,
                // so the company tab stays unselected.
                if (StringUtils.isEmpty(getIntent().getStringExtra("comId"))) {
                    ToolKits.toast(this, "Ta还没有企业哦");
                } else {
                    isPersonal = false;
                    linPerson.setSelected(false);
                    tvPerson.setTextColor(getResources().getColor(R.color.text_999));
                    tvPersonTips.setTextColor(getResources().getColor(R.color.text_999));
                    linCompany.setSelected(true);
                    tvCompany.setTextColor(getResources().getColor(R.color.white));
                    tvCompanyTips.setTextColor(getResources().getColor(R.color.white));
                    personLessonAdapter.setDatas(companyLessonList);
                    listviewPersonLesson.setAdapter(personLessonAdapter);
                    personLessonAdapter.notifyDataSetChanged();
                    selectedLessonList.clear();
                    selectedLessonIdList.clear();
                    setPrice();
                }

                break;
            // Opens the rule overlay; tapping the overlay itself (rlGoldUseRule case) hides it
            // again.
            case R.id.linMoney:
                rlGoldUseRule.setVisibility(View.VISIBLE);
                break;
            case R.id.linPay:
                // Paying needs both a finished load (isCanPay) and at least one selected lesson.
                if (isCanPay) {
                    if ((selectedLessonList != null) && selectedLessonList.size() > 0) {
                        if (isPersonal) {
                            // Type 0 grants to the target user, with an empty company id. Type 1
                            // grants to comId, with an empty user id. Both send the selected ids
                            // and the matching priceList.
                            modifyBalance(UserService.getCurrentUserId(), 0, userId, selectedLessonIdList, "", priceList);
                        } else {
                            modifyBalance(UserService.getCurrentUserId(), 1, "", selectedLessonIdList, comId, priceList);
                        }
                    } else {
                        ToolKits.toast(this, "还没选择课程");
                    }
                } else {
                    ToolKits.toast(this, "你不能授权");
                }

                break;
            case R.id.rlGoldUseRule:
                if (rlGoldUseRule.getVisibility() == View.VISIBLE) {
                    rlGoldUseRule.setVisibility(View.GONE);
                }
                break;
        }
    }


    /**
     * Calls "authorizeLesson" with the grant details. On success it sends notices and closes the
     * screen; on failure it shows a toast by error code. The price parameter is the per-lesson
     * list and hides the price field inside this method.
     */
    public void modifyBalance(String curuserId, int type, String forUserId, List<String> lessonId, String forCompanyId, List<Double> price) {
        Log.e("==modifyBalance", "userId:" + curuserId + " type:" + type + " forUserId:" + forUserId
                + " lessonId:" + lessonId + " forCompanyId:" + forCompanyId+" price:"+price);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", curuserId);
        params.put("type", type);
        params.put("lessonId", lessonId);
        params.put("forUserId", forUserId);
        params.put("forCompanyId", forCompanyId);
        params.put("price", price);
        mLoadingDialog.show();
        AVCloud.callFunctionInBackground("authorizeLesson", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, AVException exception) {
                // The dialog is dismissed before either branch, so every outcome hides it.
                mLoadingDialog.dismiss();
                if (exception == null) {
                    // Builds the lesson titles for the messages, each in quote marks and joined by
                    // "、". For example, titles A and B give “A“、“B“.
                    String lessons = "";
                    for (Lesson lesson : selectedLessonList) {
                        if (StringUtils.isEmpty(lessons)) {
                            lessons = "“" + lesson.getTitle() + "“";
                        } else {
                            lessons = lessons + "、“" + lesson.getTitle() + "“";
                        }

                    }
                    String forWho = "";
                    // A type 0 message has no suffix. Type 1 first notifies the company admins,
                    // then adds the "to your company" wording to the messages below.
                    if (type == 0) {
                        forWho = "";
                    } else if (type == 1) {
                        String msg = "" + UserService.getCurrentUser().getNickname() + "授权了" + lessonId.size() + "个课程给你的企业，课程：" + lessons + "，请注意查看";
                        // userCompany is set by this point for type 1. The company tab is only
                        // reachable when comId is present, and in that case isCanPay becomes true
                        // only after queryCompanyLesson has stored the company.
                        WebDataService.notifyAdmin(msg, userCompany.getObjectId(), "new_msg_notify", new JsonCallBack() {
                            @Override
                            public void success(JSONObject response) {
                                try {
                                    // A notify response with "code" 0 counts as sent. Either way
                                    // only a log line is written, and the grant result does not
                                    // depend on it.
                                    if (response.getInt("code") == 0) {
                                        DebugUtils.printLogE("发送管理员消息成功");
                                    } else {
                                        DebugUtils.printLogE("发送管理员消息失败");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    DebugUtils.printLogE("发送管理员消息失败:" + e.getMessage());
                                }
                            }

                            @Override
                            public void error(WebDataException e) {

                            }
                        });
                        forWho = "的企业";
                    }
                    // The system message always goes to the target user (userId), including for
                    // company grants. Its failure only shows a network toast and does not undo the
                    // grant.
                    Map<String, Object> params = new HashMap<>();
                    params.put("touserId", userId);
                    params.put("from", curuserId);
                    params.put("msg", "我授权了" + lessonId.size() + "个课程给你" + forWho + "，课程：" + lessons);
                    AVCloud.callFunctionInBackground("sendSysMsg", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object data, AVException e) {
                            if (e != null) {
                                ToolKits.toast(Authorization.this, "网络错误，请检查网络");
                            }
                        }
                    });
                    // Adds a local notice to the conversation with the target user, then reports
                    // success and closes the screen without waiting for the message call above.
                    MolianContactManager.getInstance().saveGrayMsg(userId, "你授权了" + lessonId.size() + "个课程给对方" + forWho + "，课程：" + lessons);
                    ToolKits.toast(Authorization.this, "授权成功");
                    finish();
                } else {
                    // AVException codes 124 and 100 get the network toast directly. Any other
                    // error is expected to carry a JSON message with its own "code" field.
                    if (exception.getCode() == 124 || exception.getCode() == 100) {
                        ToolKits.toast(Authorization.this, "请检查网络");
                    } else {
                        try {
                            String jsonStr = exception.getMessage();
                            // Server codes 1010 and 1011 map to two different "not enough funds"
                            // toasts, 202 to the network toast, and any other code to a toast
                            // showing the code and raw text. If the message is not JSON, a generic
                            // failure toast is shown.
                            int code = new JSONObject(jsonStr).getInt("code");
                            if (code == 1010) {
                                ToolKits.toast(Authorization.this, "余额不足");
                            } else if (code == 1011) {
                                ToolKits.toast(Authorization.this, "金币不足");
                            }else if (code == 202) {
                                ToolKits.toast(Authorization.this, "请检查网络");
                            } else {
                                ToolKits.toast(Authorization.this, "请检查网络,code:" + code + ":" + jsonStr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToolKits.toast(Authorization.this, "授权失败");
                        }
                    }

                }
            }
        });
    }


    /**
     * Shows lessons as rows of the shared item_folder layout with a selection toggle; clicking a
     * row edits the activity's selection lists.
     */
    private class AuthorizationAdapter extends BaseListAdapter<Lesson> {

        public AuthorizationAdapter(Context ctx) {
            super(ctx);
        }

        public AuthorizationAdapter(Context ctx, List<Lesson> datas) {
            super(ctx, datas);
        }

        @Override
        public int getCount() {
            // A null or empty data list counts as zero rows, so getView is never asked for a row
            // that does not exist.
            return datas != null && datas.size() > 0 ? datas.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled: the ViewHolder is created once per inflated view, stored as its
            // tag, and reused for later positions.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_folder, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.refreshView(datas.get(position), position);
            return convertView;
        }


        /**
         * Holds one row's views and the lesson it currently shows. Only linFolder gets this click
         * listener.
         */
        public class ViewHolder implements View.OnClickListener {

            public View parent;
            public LinearLayout linFolder;
            public ImageView imgView;
            TextView tvFolderName;
            TextView tvNum;
            TextView btnSelect;
            TextView tvStatus, btnAssistant, btnPublish;
            TextView tvAssistant;
            public Lesson item;
            public Article article;
            public List<MLUser> assistantList = new ArrayList<>();

            public ViewHolder(View parent) {
                this.parent = parent;
                initView(this.parent);
            }

            public void initView(View parent) {
                linFolder = (LinearLayout) parent.findViewById(R.id.linFolder);
                imgView = (ImageView) parent.findViewById(R.id.img);
                tvFolderName = (TextView) parent.findViewById(R.id.tvFolderName);
                tvNum = (TextView) parent.findViewById(R.id.tvNum);
                btnSelect = (TextView) parent.findViewById(R.id.tvSelect);
                tvStatus = (TextView) parent.findViewById(R.id.tvStatus);
                btnAssistant = (TextView) parent.findViewById(R.id.btnAssistant);
                btnPublish = (TextView) parent.findViewById(R.id.btnPublish);
                tvAssistant = (TextView) parent.findViewById(R.id.tvAssistant);
                linFolder.setOnClickListener(this);

            }

            public void refreshView(Lesson item, final int position) {
                this.item = item;
                btnSelect.setVisibility(View.VISIBLE);
                // Selection state comes from the shared id list, not from the view, so a recycled
                // row shows the state of the lesson it now displays.
                btnSelect.setSelected(selectedLessonIdList != null && selectedLessonIdList.contains(item.getObjectId()));
                // 设置封面图片
                String img = item.getImgUrl();
                if (img != null && !img.equals("")) {
                    UserService.displayBigImage(img, imgView);
                } else {
                    UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
                }

                // 设置发布状态
                tvStatus.setText("已发布");
                // Always shows the published label and hides the assistant, count and publish
                // controls of the shared layout, since only published lessons are loaded.
                tvStatus.setVisibility(View.VISIBLE);
                tvAssistant.setVisibility(View.GONE);
                btnAssistant.setVisibility(View.GONE);
                tvNum.setVisibility(View.GONE);
                // 设置文件夹名字
                tvFolderName.setText(item.getTitle());
                btnPublish.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view) {
                if (view.equals(linFolder)) {
                    // The toggle edits both selection lists in step, so ids and lessons stay in
                    // the same order that setPrice and the pay call rely on.
                    if (btnSelect.isSelected()) {
                        btnSelect.setSelected(false);
                        selectedLessonList.remove(item);
                        selectedLessonIdList.remove(item.getObjectId());
                    } else {
                        btnSelect.setSelected(true);
                        if (selectedLessonList == null) {
                            selectedLessonList = new ArrayList<Lesson>();
                        }
                        selectedLessonList.add(item);
                        if (selectedLessonIdList == null) {
                            selectedLessonIdList = new ArrayList<String>();
                        }
                        selectedLessonIdList.add(item.getObjectId());
                    }

                }
                // Recomputes the total after each toggle so the label and priceList always match
                // the current selection.
                setPrice();
            }

        }

    }

}
