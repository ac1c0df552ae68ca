/*
 * Robolectric tests of the wallet, its income record lists and recharge, for a user stored with
 * balance 12.5 and gold 30 plus one balance record and one gold record. They check how amounts are
 * shown. They also check that a recharge without a completed payment is refused and leaves the
 * stored balance as it was.
 */
package com.bravofen.settings;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.IncomeRecord;
import com.bravofen.ui.Recharge;
import com.bravofen.ui.Wallet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.text;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private MLUser me;

    @Before
    public void setUp() {
        me = Seed.user("13800000001", "小王", null);
        me.setBalance(12.5);
        me.setGold(30);
        // Saved after the setters so the stored row holds the balance and gold.
        AVStore.save(me);
        record("BalanceIncomeRecord", "price", 12.5, "课程收益");
        record("GoldIncomeRecord", "gold", 30, "每日签到");
        Seed.login(me);
    }

    /**
     * Stores one row of class cls holding value under key, a content text and a pointer to me.
     */
    private void record(String cls, String key, Object value, String content) {
        AVObject r = new AVObject(cls);
        r.put(key, value);
        r.put("content", content);
        r.put("user", me);
        AVStore.save(r);
    }

    @Test
    public void walletShowsBalanceAndGold() {
        Wallet w = start(Wallet.class);
        assertEquals("12.5元", text(w, R.id.tvMyMoney));
        assertEquals("30", text(w, R.id.tvGold));
    }

    @Test
    public void recordsListBalanceAndGold() {
        Wallet w = start(Wallet.class);
        click(w, R.id.imgBalanceRecord);
        IncomeRecord balance = follow(IncomeRecord.class);
        // Income is shown with a plus sign and a unit: 元 for balance, 金币 for gold.
        assertEquals("+12.5元", rowText(balance, R.id.tvPrice));
        assertEquals("课程收益", rowText(balance, R.id.tvRechargeNum));
        // Both record screens are opened from the same wallet activity.
        click(w, R.id.imgGoldRecord);
        IncomeRecord gold = follow(IncomeRecord.class);
        assertEquals("+30金币", rowText(gold, R.id.tvPrice));
        assertEquals("每日签到", rowText(gold, R.id.tvRechargeNum));
    }

    @Test
    public void rechargeIsRefusedAsUnpaidAndBalanceStays() {
        Wallet w = start(Wallet.class);
        click(w, R.id.tvRecharge);
        Recharge r = follow(Recharge.class);
        click(r, R.id.btnPay);
        // Paying with no amount chosen is refused first.
        assertEquals("请选择充值金额", toast());
        ((android.widget.RadioButton) ((android.widget.RadioGroup) r.findViewById(R.id.rgAmount)).getChildAt(1)).setChecked(true);
        click(r, R.id.btnPay);
        assertEquals("支付未完成：支付服务暂不可用", toast());
        assertFalse(r.isFinishing());
        // The balance must still be exactly 12.5 (delta 0).
        assertEquals(12.5, AVStore.<MLUser>get("_User", me.getObjectId()).getBalance(), 0);
    }

    private static String rowText(IncomeRecord a, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycleView);
        // Measure and layout create the rows, so child 0 is the first record.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return ((TextView) rv.getChildAt(0).findViewById(id)).getText().toString();
    }
}
