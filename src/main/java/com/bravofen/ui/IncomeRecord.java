/*
 * Shows one of four kinds of the current user's records in a pull-to-refresh list, newest first,
 * with the kind picked by the intent extra "type" (0 to 3). Each of the four fetch methods queries
 * its own backend class 30 rows at a time and writes into the same shared state: incomeRecords,
 * which the adapter displays, plus mCurrentPage and isNext. Loading starts in onCreate and again
 * on the first layout. Pull-to-refresh reloads page 0, and scrolling to the bottom calls
 * loadNextPage, which asks the matching fetch method for the page after mCurrentPage.
 */
package com.bravofen.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.IncomeRecordsAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.MyColorSwipeRefreshLayout;
import com.bravofen.model.BalanceIncomeRecord;
import com.bravofen.model.CompanyPointRecord;
import com.bravofen.model.CompanyPriceApply;
import com.bravofen.model.GoldIncomeRecord;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_income_record)
public class IncomeRecord extends BaseActivity {

    private Context ctx;

    /**
     * Used as the query limit, as the skip step, and as the full-page size that decides whether
     * another page may exist.
     */
    public static final int PAGE_SIZE = 30;


    /**
     * Backing list handed to the adapter; a page-0 result replaces its contents and any later page
     * is appended.
     */
    private ArrayList<AVObject> incomeRecords = new ArrayList<AVObject>();
    private IncomeRecordsAdapter incomeListAdapter;

    @ViewInject(R.id.srl)
    private
    MyColorSwipeRefreshLayout mRefreshLayout;

    @ViewInject(R.id.mainHeader)
    private
    HeaderLayout header;

    @ViewInject(R.id.layoutNull)
    private
    LinearLayout layoutNull;

    @ViewInject(R.id.recycleView)
    private
    RecyclerView recycleView;

    /**
     * Index of the last page loaded successfully; loadNextPage requests this plus one, and the
     * value is only updated in a success callback.
     */
    private int mCurrentPage;

    /**
     * Gate for infinite scroll: true means the last result was a full page, so another request is
     * allowed.
     */
    private boolean isNext = true;

    /**
     * These four constants are the switch labels used throughout, and they match the raw 0 to 3
     * cases in setHeaderFunction.
     */
    private final int balanceIncome = 0;

    private final int goldIncome = 1;

    private final int scoreIncome = 2;

    private final int exchangeRecord = 3;

    /**
     * Read from the intent in onCreate, defaulting to 0, so a missing extra shows balance records.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        ctx = this;
        type = getIntent().getIntExtra("type", 0);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(IncomeRecord.this);
        recycleView.setLayoutManager(linearLayoutManager);
        // The adapter gets the type as well as the list, so it can render the row objects from
        // whichever backend class was queried.
        incomeListAdapter = new IncomeRecordsAdapter(IncomeRecord.this, incomeRecords, type);
        recycleView.setAdapter(incomeListAdapter);

        // A type outside 0 to 3 matches no case, so nothing is loaded and the list stays empty.
        switch (type) {
            case balanceIncome:
                getBalanceRecordList(0);
                break;
            case goldIncome:
                getGoldRecordList(0);
                break;
            case scoreIncome:
                getScoreRecordList(0);
                break;
            case exchangeRecord:
                getExchangeRecordList(0);
                break;
        }

        // A refresh always restarts from page 0, and the callback then clears the old rows before
        // adding the new ones.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                switch (type) {
                    case balanceIncome:
                        getBalanceRecordList(0);
                        break;
                    case goldIncome:
                        getGoldRecordList(0);
                        break;
                    case scoreIncome:
                        getScoreRecordList(0);
                        break;
                    case exchangeRecord:
                        getExchangeRecordList(0);
                        break;
                }

            }
        });
        mRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this block run on the first layout pass only;
                // after that, relayouts do not trigger reloads.
                mRefreshLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mRefreshLayout.setRefreshing(true);

                switch (type) {
                    case balanceIncome:
                        getBalanceRecordList(0);
                        break;
                    case goldIncome:
                        getGoldRecordList(0);
                        break;
                    case scoreIncome:
                        getScoreRecordList(0);
                        break;
                    case exchangeRecord:
                        getExchangeRecordList(0);
                        break;
                }

            }
        });
        recycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updated on every scroll event so the idle check below can tell whether the last row
            // is on screen.
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // With 30 rows loaded, the last position is 29, so 29 + 1 == 30 and the next page
                // is requested once scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == incomeListAdapter.getItemCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        setHeaderFunction();
    }

    public void setHeaderFunction() {
        header = (HeaderLayout) findViewById(R.id.mainHeader);
        header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
        header.setRightText("");
        switch(type){
            case 0:
                header.setMiddleText("收支明细");
                break;
            case 1:
                header.setMiddleText("金币记录");
                break;
            case 2:
                header.setMiddleText("积分记录");
                break;
            case 3:
                header.setMiddleText("兑换记录");
                break;
        }
        header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    private void loadNextPage() {
        if (!isNext) {
            // The "no more data" toast only appears once more than one page's worth of rows is
            // present, so a short list of 12 ends silently.
            if(incomeRecords.size()>PAGE_SIZE&&ToolKits.isAllowClick())DebugUtils.showToastShort(IncomeRecord.this, getResources().getString(R.string.not_more_data));
        } else {
            // Closing the gate before sending stops more idle-at-bottom events from sending
            // duplicate requests while this one is pending; the callback opens it again.
            isNext = false;
            mRefreshLayout.setRefreshing(true);
            switch (type) {
                case balanceIncome:
                    getBalanceRecordList(mCurrentPage + 1);
                    break;
                case goldIncome:
                    getGoldRecordList(mCurrentPage + 1);
                    break;
                case scoreIncome:
                    getScoreRecordList(mCurrentPage + 1);
                    break;
                case exchangeRecord:
                    getExchangeRecordList(mCurrentPage + 1);
                    break;
            }

        }
    }

    /**
     * Fetches one page of BalanceIncomeRecord rows for the current user and merges them into
     * incomeRecords, updating the placeholder, paging flag and page index.
     */
    private void getBalanceRecordList(final int page) {

        AVQuery<BalanceIncomeRecord> querys = new AVQuery<BalanceIncomeRecord>("BalanceIncomeRecord");
        // An MLUser with only its object id set serves as a pointer value, so the query can match
        // the "user" field without first loading the user.
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        querys.whereEqualTo("user", mlUser);
        querys.orderByDescending("createdAt");
        // Page 2 skips 2 * 30 = 60 rows and returns rows 61 to 90 in descending createdAt order.
        querys.setSkip(page * PAGE_SIZE);
        querys.limit(PAGE_SIZE);
        querys.findInBackground(new FindCallback<BalanceIncomeRecord>() {
            @Override
            public void done(List<BalanceIncomeRecord> Records, AVException e) {
                mRefreshLayout.setRefreshing(false);
                if (e == null) {
                    DebugUtils.printLogE("size:" + Records.size());
                    // The empty placeholder only shows when page 0 comes back empty; an empty
                    // later page just hides it.
                    if (Records.size() == 0 && page == 0) {
                        layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        layoutNull.setVisibility(View.GONE);
                    }
                    // A full page of 30 keeps paging open; 12 rows closes it. If the total is an
                    // exact multiple, such as 60, the request for page 2 returns 0 rows and then
                    // closes it.
                    if (Records.size() < PAGE_SIZE)
                        isNext = false;
                    else
                        isNext = true;
                    // The clear happens only after a successful page-0 result, so a failed refresh
                    // leaves the rows already on screen.
                    if (page == 0)
                        incomeRecords.clear();

                    mCurrentPage = page;
                    incomeRecords.addAll(Records);
                    incomeListAdapter.notifyDataSetChanged();
                } else {
                    // On failure the list and mCurrentPage are left as they were; a failed later
                    // page reopens paging so the next request can be sent again.
                    if (page > 0)
                        isNext = true;
                    DebugUtils.showToastShort(IncomeRecord.this, "网络异常");
                }
            }
        });

    }

    /**
     * Same flow as getBalanceRecordList, applied to GoldIncomeRecord rows.
     */
    private void getGoldRecordList(final int page) {

        AVQuery<GoldIncomeRecord> querys = new AVQuery<GoldIncomeRecord>("GoldIncomeRecord");
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        querys.whereEqualTo("user", mlUser);
        querys.orderByDescending("createdAt");
        querys.setSkip(page * PAGE_SIZE);
        querys.limit(PAGE_SIZE);
        querys.findInBackground(new FindCallback<GoldIncomeRecord>() {
            @Override
            public void done(List<GoldIncomeRecord> Records, AVException e) {
                mRefreshLayout.setRefreshing(false);
                if (e == null) {
                    DebugUtils.printLogE("size:" + Records.size());
                    if (Records.size() == 0 && page == 0) {
                        layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        layoutNull.setVisibility(View.GONE);
                    }
                    if (Records.size() < PAGE_SIZE)
                        isNext = false;
                    else
                        isNext = true;
                    if (page == 0)
                        incomeRecords.clear();

                    mCurrentPage = page;
                    incomeRecords.addAll(Records);
                    incomeListAdapter.notifyDataSetChanged();
                } else {
                    // As with balance records, only a failed later page reopens the gate; a failed
                    // page 0 leaves isNext unchanged.
                    if (page > 0)
                        isNext = true;
                    DebugUtils.showToastShort(IncomeRecord.this, "网络异常");
                }
            }
        });

    }

    /**
     * Same flow as getBalanceRecordList, applied to CompanyPointRecord rows.
     */
    private void getScoreRecordList(final int page) {

        AVQuery<CompanyPointRecord> querys = new AVQuery<CompanyPointRecord>("CompanyPointRecord");
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        querys.whereEqualTo("user", mlUser);
        querys.orderByDescending("createdAt");
        querys.setSkip(page * PAGE_SIZE);
        querys.limit(PAGE_SIZE);
        querys.findInBackground(new FindCallback<CompanyPointRecord>() {
            @Override
            public void done(List<CompanyPointRecord> Records, AVException e) {
                mRefreshLayout.setRefreshing(false);
                if (e == null) {
                    DebugUtils.printLogE("size:" + Records.size());
                    if (Records.size() == 0 && page == 0) {
                        layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        layoutNull.setVisibility(View.GONE);
                    }
                    if (Records.size() < PAGE_SIZE)
                        isNext = false;
                    else
                        isNext = true;
                    if (page == 0)
                        incomeRecords.clear();

                    mCurrentPage = page;
                    incomeRecords.addAll(Records);
                    incomeListAdapter.notifyDataSetChanged();
                } else {
                    if (page > 0)
                        isNext = true;
                    DebugUtils.showToastShort(IncomeRecord.this, "网络异常");
                }
            }
        });

    }

    /**
     * Same flow as getBalanceRecordList, applied to CompanyPriceApply rows, except that it writes
     * no size log.
     */
    private void getExchangeRecordList(final int page) {

        AVQuery<CompanyPriceApply> querys = new AVQuery<CompanyPriceApply>("CompanyPriceApply");
        MLUser mlUser = new MLUser();
        mlUser.setObjectId(UserService.getCurrentUserId());
        querys.whereEqualTo("user", mlUser);
        querys.orderByDescending("createdAt");
        // Asks the server to embed the object referenced by this field in each result, so the
        // adapter can read it without a second fetch.
        querys.include(CompanyPriceApply.APPLY_PRICE);
        querys.setSkip(page * PAGE_SIZE);
        querys.limit(PAGE_SIZE);
        querys.findInBackground(new FindCallback<CompanyPriceApply>() {
            @Override
            public void done(List<CompanyPriceApply> Records, AVException e) {
                mRefreshLayout.setRefreshing(false);
                if (e == null) {
                    if (Records.size() == 0 && page == 0) {
                        layoutNull.setVisibility(View.VISIBLE);
                    } else {
                        layoutNull.setVisibility(View.GONE);
                    }
                    if (Records.size() < PAGE_SIZE)
                        isNext = false;
                    else
                        isNext = true;
                    if (page == 0)
                        incomeRecords.clear();

                    mCurrentPage = page;
                    incomeRecords.addAll(Records);
                    incomeListAdapter.notifyDataSetChanged();
                } else {
                    if (page > 0)
                        isNext = true;
                    DebugUtils.showToastShort(IncomeRecord.this, "网络异常");
                }
            }
        });

    }

    /**
     * Nothing extra is saved; on recreation onCreate reads the type from the intent again and
     * reloads from page 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
