package com.bravofen.circle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravofen.Robo;
import com.bravofen.ui.CircleListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleScratch {
    int shot;

    @Test
    public void run() throws Exception {
        com.bravofen.model.MLUser me = Data.me();
        java.io.File dir = RuntimeEnvironment.getApplication().getCacheDir();
        com.avos.avoscloud.AVFile f1 = com.avos.avoscloud.AVFile.withFile("a.png", new java.io.File(Data.image(dir, "a.png", 200, 150)));
        com.avos.avoscloud.AVFile f2 = com.avos.avoscloud.AVFile.withFile("b.png", new java.io.File(Data.image(dir, "b.png", 100, 250)));
        f1.saveInBackground(null); f2.saveInBackground(null);
        Data.save(new com.bravofen.model.Circle(), "user", me, "content", "two images", "images", java.util.Arrays.asList(f1, f2));
        Data.save(new com.bravofen.model.Circle(), "user", me, "content", "one image", "images", java.util.Arrays.asList(f1));
        Activity a = Robo.start(CircleListActivity.class);
        print(a);
        android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) a.findViewById(com.bravofen.R.id.rv);
        View row = rv.getChildAt(1);
        row.findViewById(com.bravofen.R.id.ivImage).performClick();
        Robo.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("next " + next);
        print(Robo.start(com.bravofen.ui.PhotoActivity.class, next));
        rv.getChildAt(0).findViewById(com.bravofen.R.id.layoutRight).performClick();
        Robo.idle();
        Activity c = Robo.follow(com.bravofen.ui.CircleCommentActivity.class);
        print(c);
        Robo.type(c, com.bravofen.R.id.etContent, "nice");
        Robo.click(c, com.bravofen.R.id.tvSend);
        print(c);
    }

    void print(Activity a) throws Exception {
        System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println(sb);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File("/tmp/circle/shots/" + (++shot) + "-" + a.getClass().getSimpleName() + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append("   [").append(t).append("]\n");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
