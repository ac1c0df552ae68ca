/*
 * Checks caching a lesson's document for offline reading. open() writes a local 20000-byte file,
 * saves a lesson with one chapter whose document section points at it, and taps the lesson's cache
 * button; with download set to 1 it follows on to DownloadActivity. The tests download the file
 * and open it in a pdf reader registered with the package manager, or get an error dialog when
 * there is none. They also delete the file and check that a lesson with download 0 is refused.
 */
package com.bravofen.lessons;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.widget.ExpandableListView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.MLUser;
import com.bravofen.ui.DownloadActivity;
import com.bravofen.ui.LessonActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @After
    public void close() {
        Seed.closeAll();
    }

    /** A lesson whose one document section's file lies on this machine; opens its download screen. */
    private DownloadActivity open(int download) throws IOException {
        MLUser teacher = Seed.user("13800000001", "Teacher", 0);
        Seed.login(Seed.user("13800000002", "Me", 0));
        // The file lives under the app's files dir, and its content only needs a known length.
        File doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "handout.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write(new byte[20000]);
        }
        AVObject lesson = Seed.save("Lesson", "title", "Java", "belongToUser", teacher, "status", 1, "download", download);
        Seed.chapter(lesson, "Chapter one", Seed.save("Section", "name", "Handout", "type", 1,
                "file", new AVFile("handout.pdf", "file://" + doc.getAbsolutePath(), null)));
        LessonActivity a = Seed.openLesson(lesson);
        click(a, R.id.btnCache);
        // When caching is refused no download screen opens, so there is nothing to follow.
        if (download != 1) return null;
        DownloadActivity d = Seed.follow(DownloadActivity.class);
        Seed.services();
        return d;
    }

    /**
     * Lays the expandable list out before reading child 1, the row the tests use for the section.
     */
    private View row(DownloadActivity d, int id) {
        ExpandableListView list = (ExpandableListView) d.findViewById(R.id.listViewChapter);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(1).findViewById(id);
    }

    /** A document reader on the device, for pdf files. */
    private static void installReader() throws Exception {
        // Maps the pdf extension to its mime type so the downloaded file resolves to the reader's
        // filter.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ComponentName reader = new ComponentName("reader.app", "reader.app.View");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("application/pdf");
        // The component has to exist in the package manager before an intent filter can be
        // attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(reader, f);
    }

    @Test
    public void documentIsDownloadedOpenedAndDeleted() throws Exception {
        installReader();
        DownloadActivity d = open(1);
        assertEquals(View.VISIBLE, row(d, R.id.ivDownload).getVisibility());
        row(d, R.id.ivDownload).performClick();
        Robo.clickInDialog("确定");
        Seed.services();
        // The expected path joins the cache dir, the section's object id and .pdf with no
        // separator.
        File local = new File(d.getExternalCacheDir() + AVStore.all("Section").get(0).getObjectId() + ".pdf");
        // Same length as the source file written by open().
        assertEquals(20000, local.length());
        assertEquals(View.VISIBLE, row(d, R.id.ivDelete).getVisibility());

        ((ExpandableListView) d.findViewById(R.id.listViewChapter)).performItemClick(null, 1, 0);
        // Tapping flat position 1, the section row, starts a VIEW intent for the reader.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The reader is handed the downloaded file's path.
        assertEquals(local.getAbsolutePath(), opened.getData().getPath());

        row(d, R.id.ivDelete).performClick();
        idle();
        assertFalse(local.exists());
        // After deletion the row offers the download again.
        assertEquals(View.VISIBLE, row(d, R.id.ivDownload).getVisibility());
    }

    @Test
    public void downloadedDocumentWithNoReaderOffersOne() throws Exception {
        DownloadActivity d = open(1);
        row(d, R.id.ivDownload).performClick();
        Robo.clickInDialog("确定");
        Seed.services();
        ((ExpandableListView) d.findViewById(R.id.listViewChapter)).performItemClick(null, 1, 0);
        // Without a reader, opening shows a dialog instead of starting an activity.
        assertNotNull(Robo.find(Robo.dialog(), "阅读失败"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lessonThatForbidsCachingIsRefused() throws Exception {
        open(0);
        assertEquals("该课程不允许缓存", toast());
        // No screen is started after the refusal.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
