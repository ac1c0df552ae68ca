/*
 * Checks the lesson menus that open CourseFolderActivity with a filtered list. The personal menu
 * lists only lessons the user joined and opens LessonActivity from a row. The company menu splits
 * the lessons linked to the company by JoinLesson type, listing type 0 under purchases and type 1
 * under authorisations.
 */
package com.bravofen.lessons;

import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CompanyLesson;
import com.bravofen.ui.CourseFolderActivity;
import com.bravofen.ui.LessonActivity;
import com.bravofen.ui.PersonLesson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourseMenuTest {
    @After
    public void close() {
        Seed.closeAll();
    }

    /**
     * Reads the laid-out child at i rather than a fresh adapter view, so the list must already
     * hold its rows as children.
     */
    private static String row(CourseFolderActivity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.listCourse);
        return ((TextView) list.getChildAt(i).findViewById(R.id.tvFolderName)).getText().toString();
    }

    @Test
    public void personalMenuListsJoinedLessonsAndOpensOne() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser me = Seed.user("13800000002", "Me", 0);
        AVObject lesson = Seed.lesson(teacher, "Java");
        // A second lesson by the same teacher that the user never joins, so the list has to filter
        // by JoinLesson.
        Seed.lesson(teacher, "Not joined");
        Seed.save("JoinLesson", "lesson", lesson, "user", me, "type", 0);
        Seed.login(me);
        PersonLesson menu = Seed.start(PersonLesson.class);
        click(menu, R.id.layoutJoin);
        CourseFolderActivity folder = Seed.follow(CourseFolderActivity.class);
        ListView list = (ListView) folder.findViewById(R.id.listCourse);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Java", row(folder, 0));
        // The row shows the uploader's nickname after 上传：.
        assertEquals("上传：Teacher", ((TextView) list.getChildAt(0).findViewById(R.id.tvNum)).getText().toString());
        list.getChildAt(0).findViewById(R.id.linFolder).performClick();
        assertEquals(LessonActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void companyMenuListsPurchasedLessons() {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        MLUser boss = Seed.user("13800000002", "Boss", 0);
        Company company = Seed.company(boss, "Acme");
        // The purchase menu lists only this type 0 link.
        Seed.save("JoinLesson", "lesson", Seed.lesson(teacher, "Sales"), "company", company, "type", 0);
        // Type 1 shows under the authorisation menu instead.
        Seed.save("JoinLesson", "lesson", Seed.lesson(teacher, "Granted"), "company", company, "type", 1);
        Seed.login(boss);
        CompanyLesson menu = Seed.start(CompanyLesson.class);
        click(menu, R.id.layoutCpmpanyPurchase);
        CourseFolderActivity folder = Seed.follow(CourseFolderActivity.class);
        assertEquals(1, ((ListView) folder.findViewById(R.id.listCourse)).getAdapter().getCount());
        assertEquals("Sales", row(folder, 0));
        // The same menu activity opens a second folder screen.
        click(menu, R.id.layoutCpmpanyAuthorization);
        assertEquals("Granted", row(Seed.follow(CourseFolderActivity.class), 0));
    }
}
