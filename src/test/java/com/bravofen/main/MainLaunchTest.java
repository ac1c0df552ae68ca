package com.bravofen.main;

import com.bravofen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {
    @Test
    public void loginOpensMain() {
        Seed.user("13800000001", "Tom", null, 0);
        MainActivity m = Seed.login("13800000001");
    }
}
