/*
 * Tests uploading a recorded video from the recordings list. upload logs in, writes the given
 * bytes to class.mp4 under the public DCIM/Camera directory, and opens MediaRecorderListActivity.
 * It delivers the started services, taps the first row's upload button, picks the dialog item and
 * delivers services again. button polls until the row's button shows the expected text. The tests
 * then inspect the avfiles directory under the app's files directory.
 */
package com.bravofen.lessons;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.ui.MediaRecorderListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @After
    public void close() {
        Seed.closeAll();
    }

    /** A video recorded on the device, the list of recorded videos, and its upload button tapped. */
    private MediaRecorderListActivity upload(byte[] video) throws IOException {
        Seed.login(Seed.user("13800000001", "Me", 0));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The result of mkdirs is not checked; the directory may already exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "class.mp4"))) {
            out.write(video);
        }
        MediaRecorderListActivity a = Seed.start(MediaRecorderListActivity.class);
        // Delivers any services started while the screen was created, before the first row is
        // read.
        Seed.services();
        assertEquals("class", ((TextView) row(a, R.id.tvTitle)).getText().toString());
        row(a, R.id.btnUpload).performClick();
        Robo.clickInDialog("上传到企业素材库");
        // Delivers the services started by the dialog choice.
        Seed.services();
        return a;
    }

    private android.view.View row(MediaRecorderListActivity a, int id) {
        // Measures and lays out the list on every call so its first row exists, then finds the
        // view by id within that row.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycleView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0).findViewById(id);
    }

    private String button(MediaRecorderListActivity a, String expected) {
        // Idles up to 30 times until the button shows the expected text, and returns the last text
        // either way, so a timeout shows up as an assertion with the actual text.
        for (int i = 0; i < 30 && !expected.equals(((TextView) row(a, R.id.btnUpload)).getText().toString()); i++) idle();
        return ((TextView) row(a, R.id.btnUpload)).getText().toString();
    }

    @Test
    public void recordedVideoIsUploaded() throws IOException {
        // 50000 bytes of value 7 give non-empty content whose exact bytes must reappear in the
        // stored file.
        byte[] video = new byte[50000];
        Arrays.fill(video, (byte) 7);
        MediaRecorderListActivity a = upload(video);
        assertEquals("已上传", button(a, "已上传"));
        File[] stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "avfiles").listFiles();
        assertEquals(1, stored.length);
        // The stored name may carry a prefix before its first underscore; the part after it must
        // be the original name, so "x_class.mp4" gives "class.mp4".
        assertEquals("class.mp4", stored[0].getName().substring(stored[0].getName().indexOf('_') + 1));
        assertArrayEquals(video, java.nio.file.Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void emptyVideoIsRefused() throws IOException {
        // A zero-length file must reset the button, raise the error toast, and leave avfiles
        // uncreated, so listFiles returns null.
        MediaRecorderListActivity a = upload(new byte[0]);
        assertEquals("上传", button(a, "上传"));
        assertTrue(ShadowToast.showedToast("上传失败：file size is zero"));
        assertNull(new File(RuntimeEnvironment.getApplication().getFilesDir(), "avfiles").listFiles());
    }
}
