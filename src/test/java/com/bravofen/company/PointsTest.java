/*
 * Checks a member's company points screen: the points shown, the list of rewards and exchanging
 * one. The member has 50 points and the rewards cost 30 and 80. The dearer one must be refused,
 * and the cheaper one must make one CompanyPriceApply record owned by the member. A repeat request
 * is refused, and the record link opens IncomeRecord.
 */
package com.bravofen.company;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.CompanyPrice;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CompanyScoreActivity;
import com.bravofen.ui.IncomeRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: company points, the rewards and exchanging one. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * Saves a reward of the given company costing points, with number 5 and status 1; info is the
     * name followed by 一份.
     */
    private static void reward(Company c, String name, int points) {
        CompanyPrice p = new CompanyPrice();
        p.put("name", name);
        p.put("info", name + "一份");
        p.put("companyPoint", points);
        p.put("number", 5);
        p.put(CompanyPrice.STATUS, 1);
        p.put(CompanyPrice.BELONG_TO_COMPANY, c);
        AVStore.save(p);
    }

    @Test
    public void pointsRewardsAndExchange() {
        Company c = Seed.company(Seed.user("13800000001", "老板"), "星河服装", 100001);
        MLUser me = Seed.user("13800000003", "小王");
        me.put(MLUser.COMPANY_SCORE, 50);
        Seed.join(me, c, 0);
        reward(c, "保温杯", 30);
        reward(c, "背包", 80);
        Seed.login(me);
        CompanyScoreActivity score = start(CompanyScoreActivity.class);
        assertEquals("50", ((TextView) score.findViewById(R.id.tvScore)).getText().toString());
        RecyclerView rewards = (RecyclerView) score.findViewById(R.id.recycleView);
        assertEquals(2, rewards.getAdapter().getItemCount());
        // Lays the list out so its rows exist as children for Seed.row to search.
        Seed.tall(rewards);
        View cup = Seed.row(rewards, "保温杯");
        // 80 points is more than the 50 held, so no application is saved.
        Seed.row(rewards, "背包").findViewById(R.id.btnExchange).performClick();
        idle();
        assertEquals(0, AVStore.all("CompanyPriceApply").size());

        // The cup row found before the first click is reused; 30 is within 50, so this request
        // succeeds.
        cup.findViewById(R.id.btnExchange).performClick();
        idle();
        assertEquals("申请成功", toast());
        List<AVObject> applies = AVStore.all("CompanyPriceApply");
        assertEquals(1, applies.size());
        assertEquals(me.getObjectId(), applies.get(0).getAVObject("user").getObjectId());
        // A second request for the same reward is refused and adds no record.
        cup.findViewById(R.id.btnExchange).performClick();
        idle();
        assertEquals("你已经申请过了，请耐心等候", toast());
        assertEquals(1, AVStore.all("CompanyPriceApply").size());

        click(score, R.id.tvScoreRecored);
        Intent records = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IncomeRecord.class.getName(), records.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails this check.
        assertEquals(2, records.getIntExtra("type", 0));
    }

}
