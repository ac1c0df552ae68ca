/*
 * Tests the guide overlay on the main screen for a first start. A new user logs in, and tvGuide
 * shows the task guide, then the main guide, then hides, after which both MLContext guide flags
 * read false. From the Me tab, the guide entry in SelfFragment shows the main guide again until it
 * is tapped away.
 */
package com.bravofen.main;

import android.view.View;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLContext;
import com.bravofen.fragment.SelfFragment;
import com.bravofen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void firstStartShowsTheGuidesOnceAndTheMeTabReplaysThem() {
        Seed.user("13800000001", "Tom", null, 0);
        MainActivity main = Seed.login("13800000001");
        TextView guide = (TextView) main.findViewById(R.id.tvGuide);
        // The task guide comes first, and a tap on the overlay moves it on to the main guide.
        assertEquals(main.getString(R.string.guide_task), guide.getText().toString());
        click(main, R.id.tvGuide);
        assertEquals(main.getString(R.string.guide_main), guide.getText().toString());
        click(main, R.id.tvGuide);
        assertEquals(View.GONE, guide.getVisibility());
        // Both flags read false once the two guides have been tapped through.
        assertFalse(MLContext.getIsTaskGuide());
        assertFalse(MLContext.getIsMainGuide());

        click(main, R.id.tabSelf);
        // The guide entry lives in SelfFragment's view, which only exists after the tabSelf tab is
        // selected.
        Seed.fragment(main, SelfFragment.class).getView().findViewById(R.id.relGuide).performClick();
        idle();
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Replaying shows only the main guide, not the task guide, and one tap hides it again.
        assertEquals(main.getString(R.string.guide_main), guide.getText().toString());
        click(main, R.id.tvGuide);
        assertEquals(View.GONE, guide.getVisibility());
    }
}
