/*
 * Shows a swipeable welcome guide made of four fragment pages. onCreate fills the fragment list in
 * display order and hands it to a FragmentPagerAdapter whose page count and pages come straight
 * from that list, so adding a page needs only another add call.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.bravofen.R;
import com.bravofen.fragment.Guide1;
import com.bravofen.fragment.Guide2;
import com.bravofen.fragment.Guide3;
import com.bravofen.fragment.Guide4;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Page fragments in display order; each list index equals its ViewPager position.
     */
    private List<Fragment> mFragment = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mFragment.add(new Guide1());
        mFragment.add(new Guide2());
        mFragment.add(new Guide3());
        mFragment.add(new Guide4());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        FragmentManager fm = getSupportFragmentManager();
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(fm) {
            @Override
            public int getCount() {
                return mFragment.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragment.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Pages have no titles, so every position returns an empty string.
                return "";
            }
        };
        viewPager.setAdapter(adapter);

    }
}
