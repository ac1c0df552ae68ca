/*
 * Checks the option buttons of the subject screen: ten options, each with a letter and a text, act
 * as a single choice, and tapping a checked option unchecks it.
 */
package com.bravofen.rest;

import android.widget.LinearLayout;

import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.custom.SubjectRadioButton;
import com.bravofen.ui.SubjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubjectTest {

    @Test
    public void choosingAnOptionUnchecksTheOthersAndTappingAgainClearsIt() {
        LinearLayout options = (LinearLayout) start(SubjectActivity.class).findViewById(R.id.layoutSubject);
        assertEquals(10, options.getChildCount());
        // Options at index 1 and 2; the one at index 1 carries the letter B.
        SubjectRadioButton b = (SubjectRadioButton) options.getChildAt(1), c = (SubjectRadioButton) options.getChildAt(2);
        assertNotNull(Robo.find(b, "B"));
        assertNotNull(Robo.find(b, "选项1"));
        // The click goes to each option's first child view, not to the option itself.
        b.getChildAt(0).performClick();
        assertTrue(b.isChecked());
        // Checking C must uncheck B.
        c.getChildAt(0).performClick();
        assertTrue(c.isChecked());
        assertFalse(b.isChecked());
        // A second tap on the checked option clears it, leaving no option checked.
        c.getChildAt(0).performClick();
        assertFalse(c.isChecked());
    }
}
