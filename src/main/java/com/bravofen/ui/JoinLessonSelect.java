/*
 * Lets the user pay to join a lesson, either personally (type 0, one price per selected user) or
 * for the company (type 1, one flat price), optionally spending gold for a discount. initView
 * reads the price, ids and type from the Intent. notifcationChange then recomputes the usable
 * gold, the discount and finalPrice into static fields and views. The selected-user list, adapter
 * and price views are static and public, so other classes can change selectedUser and call
 * notifcationChange; onDestroy resets all of this shared state. The pay button passes finalPrice
 * and gold to LessonService.modifyBalance and closes the screen on success.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.adapter.LessonUserAdapter;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.service.LessonService;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_join_lesson_select)
public class JoinLessonSelect extends BaseActivity implements View.OnClickListener{
  @ViewInject(R.id.rlGoldUseRule) private RelativeLayout rlGoldUseRule;
  @ViewInject(R.id.imgQuestion) private ImageView imgQuestion;
  @ViewInject(R.id.linPay) private LinearLayout  linPay;
  @ViewInject(R.id.listviewUser) private ListView listviewUser;
  @ViewInject(R.id.tvAddUser) private TextView tvAddUser;
  /**
   * Static so that notifcationChange, itself static, can update it; onDestroy sets it back to
   * null.
   */
  @ViewInject(R.id.tvMoney) public static TextView tvMoney;
  @ViewInject(R.id.tvUsageWay) private TextView tvUsageWay;
  @ViewInject(R.id.tvUsage) private TextView tvUsage;

  @ViewInject(R.id.mainHeader)  private HeaderLayout header;
  public  static  LessonUserAdapter lessonUserAdapter;
  /**
   * Shared across instances; cleared in initView and onDestroy so a new screen never starts with
   * users from an earlier one.
   */
  public  static  List<MLUser> selectedUser = new ArrayList<MLUser>();
  @ViewInject(R.id.tvGold) private  static TextView tvGold;
  @ViewInject(R.id.tvGoldReduce) private  static TextView tvGoldReduce;
  @ViewInject(R.id.btnIsUserGold) private static ToggleButton btnIsUserGold;
  /**
   * price is a whole number from the Intent, gold is the gold applied to this purchase, finalPrice
   * is what gets charged, and type -1 means neither mode.
   */
  private  static  int price=0;
  private  static  int gold=0;
  private  static  double finalPrice=0d;
  private  static  int type=-1;

  private  String aboutUserId=""; //被参与人Id
  private  String lessonId=""; //课程id
  private String lessonName="";//课程name
  private String companyId=""; //公司id
  private LoadingDailog loadingDailog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewUtils.inject(this);
    initView();
  }

  private void initView() {
    loadingDailog = ToolKits.createLoadingDialog(this, "请稍等");
    // Integer.valueOf throws NumberFormatException if the extra is missing or not an integer, so
    // callers must pass the price as a numeric string.
    price = Integer.valueOf(getIntent().getStringExtra("price"));
    finalPrice = price;
    aboutUserId = this.getIntent().getStringExtra("aboutUserId");
    lessonId = this.getIntent().getStringExtra("lessonId");
    lessonName = this.getIntent().getStringExtra("lessonName");
    companyId =this.getIntent().getStringExtra("companyId");
    type = this.getIntent().getIntExtra("type", -1);//0个人1公司

    header = (HeaderLayout) findViewById(R.id.mainHeader);
    header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
    header.setRightContentShow(View.GONE);

    tvGold.setText("0金币");
    tvGoldReduce.setText("-0元");
    imgQuestion.setOnClickListener(this);
    rlGoldUseRule.setOnClickListener(this);
    //设置使用人数
    selectedUser.clear();

    // The adapter wraps the same static list, so users added from elsewhere appear once
    // notifcationChange calls notifyDataSetChanged.
    lessonUserAdapter = new LessonUserAdapter(this,selectedUser);
    listviewUser.setAdapter(lessonUserAdapter);

    tvAddUser.setOnClickListener(this);
    linPay.setOnClickListener(this);
    // Toggling gold use recomputes the discount and total at once.
    btnIsUserGold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        JoinLessonSelect.notifcationChange();
      }
    });
    if(type  == 0) {
      header.setMiddleText("个人参加");
      tvUsageWay.setText("个人参加");
      // In personal mode the current user is preselected, so the starting total is one price.
      selectedUser.add(UserService.getCurrentUser());
      notifcationChange();
      tvUsage.setText("参加者："+UserService.getCurrentUser().getNickname());
    }
    else if( type == 1){
      header.setMiddleText("企业参加");
      tvUsageWay.setText("企业参加");
      tvUsage.setText("参加者："+MLCache.getMyCompany().getCompanyName());
      // In company mode selectedUser stays empty here, since the price does not depend on it.
      notifcationChange();
    }

    header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
      @Override
      public void onClick() {
        finish();
      }
    });

  }


  @Override
  protected void onResume() {
    super.onResume();
  }


  public static void notifcationChange(){
    // Needs lessonUserAdapter and the static views set, so it must run after initView and before
    // onDestroy nulls them.
    lessonUserAdapter.notifyDataSetChanged();
    //计算金币
    int discountMaxGold =0;
    // The cap is price × users × 20 gold (type 0) or price × 20 (type 1); at 200 gold per unit of
    // money this limits the discount to a tenth of the total, and any other type gets a cap of 0.
    if(type == 0) {
      discountMaxGold = price * selectedUser.size() * 200 / 10;
    }else if(type == 1){
      discountMaxGold = price * 200 / 10;
    }

    // A balance above 100 is rounded down to a multiple of 100 and then capped, with the cap also
    // rounded down to hundreds. Example: price 30, two users, balance 1575 gives a cap of
    // 30×2×200/10 = 1200, so gold goes 1500 → 1200. A balance of 100 or less gives 0.
    if(UserService.getCurrentUser().getGold()> 100){
      gold = UserService.getCurrentUser().getGold() / 100 * 100;
      if(gold>discountMaxGold){
        gold = discountMaxGold/100*100;
      }
    }else{
      gold = 0;
    }
    // Shows the usable gold even when the toggle is off; the else branch below only zeroes the
    // field.
    tvGold.setText(gold+"金币");

    if (btnIsUserGold.isChecked()) {
      // 200 gold make one unit of money: with gold 1200 this reads -6, and finalPrice is 60 − 6 =
      // 54.
      tvGoldReduce.setText("-" + (ToolKits.doubleTrans(gold/200.0d)) + "元");
      if (type == 0) {
        finalPrice = price * selectedUser.size() - (gold  / 200.0d);
      } else if (type == 1) {
        finalPrice = price - (gold / 200.0d);
      }
      tvMoney.setText("¥" + (ToolKits.doubleTrans(finalPrice)));

    } else {
      // Zeroed so modifyBalance is told no gold is spent when the toggle is off.
      gold =0;
      tvGoldReduce.setText("-0元");
      if(type == 0) {
        tvMoney.setText("¥" + (price * selectedUser.size()));
        finalPrice = price * selectedUser.size();
      }else{
        // Any type other than 0 is charged the flat price here.
        tvMoney.setText("¥" + (price));
        finalPrice = price;
      }
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Static values outlive the activity; resetting them and dropping the view and adapter
    // references keeps the next instance from starting with this one's totals.
    price=0;gold=0; type=-1;finalPrice=0d;selectedUser.clear();
    lessonUserAdapter=null;tvMoney=null;tvGold=null;tvGoldReduce=null;btnIsUserGold=null;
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
    switch (v.getId()){
      case R.id.linPay:
        // finalPrice is 0 when no user is selected in personal mode or the price is 0; the gold
        // discount alone cannot reach 0 because it is capped at a tenth.
        if(finalPrice == 0){
          ToolKits.toast(this, "还没选择课程使用人");
        }
        else{
          if(type == 0){
            // Personal mode passes the current user id twice and an empty company id.
            LessonService.modifyBalance(
                    this, UserService.getCurrentUserId(), type, UserService.getCurrentUserId(),
                    aboutUserId, lessonId, "", finalPrice, gold, companyId, lessonName, lessonListener);
          }else if(type == 1){
            // Company mode passes an empty user id and the cached company's objectId; companyId
            // from the Intent fills its own slot in both calls.
            LessonService.modifyBalance(
                    this, UserService.getCurrentUserId(), type, "",
                    aboutUserId, lessonId, MLCache.getMyCompany().getObjectId(), finalPrice, gold, companyId, lessonName, lessonListener);
          }
        }
        break;
      case R.id.rlGoldUseRule:
        // Tapping the rule panel hides it; the question icon shows it again.
        if(rlGoldUseRule.getVisibility() == View.VISIBLE){
          rlGoldUseRule.setVisibility(View.GONE);
        }
        break;
      case R.id.imgQuestion:
        rlGoldUseRule.setVisibility(View.VISIBLE);
        break;
      case R.id.tvAddUser:
        Intent intentAddUser = new Intent(this, AddJoiner.class);
        startActivity(intentAddUser);
        break;
      default:
        break;
    }
  }

  /**
   * On success the screen closes and onDestroy then resets the static state; a failure leaves the
   * screen open with nothing changed.
   */
  private LessonService.LessonListener lessonListener = new LessonService.LessonListener() {

    @Override
    public void onSucceed(Object result) {
      finish();
    }
    @Override
    public void onFail() {}
  };

}
