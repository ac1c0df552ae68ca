// Replacement for multi_image_selector's picker: lists the device's images (MediaStore), lets the user tick
// up to max_select_count (select_count_mode 0 = one tap returns) and returns their paths in "select_result".
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Queries MediaStore image paths newest first, keeps those whose files exist, and shows their file
 * names in a plain checkable list. With select_count_mode 1 a tick beyond max is undone; any other
 * mode returns on the first tap. finishWith() returns the ticked paths under select_result.
 */
public class MultiImageSelectorActivity extends Activity {
    private final ArrayList<String> paths = new ArrayList<>();
    private ListView list;
    private TextView count;
    private Button done;
    private int max;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        max = getIntent().getIntExtra("max_select_count", 9);
        final boolean multi = getIntent().getIntExtra("select_count_mode", 1) == 1;
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            while (c.moveToNext()) {
                String p = c.getString(0);
                if (p != null && new File(p).exists()) paths.add(p);
            }
            c.close();
        }
        ArrayList<String> names = new ArrayList<>();
        for (String p : paths) names.add(new File(p).getName());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        count = new TextView(this);
        count.setPadding(24, 24, 24, 24);
        list = new ListView(this);
        list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, names));
        done = new Button(this);
        done.setText("完成");
        root.addView(count);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(done);
        setContentView(root);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!multi) finishWith();
                else if (chosen().size() > max) list.setItemChecked(position, false);
                showCount();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith();
            }
        });
        showCount();
    }

    private ArrayList<String> chosen() {
        ArrayList<String> r = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; checked != null && i < paths.size(); i++) if (checked.get(i)) r.add(paths.get(i));
        return r;
    }

    private void showCount() {
        int n = chosen().size();
        count.setText(paths.isEmpty() ? "没有图片" : "已选 " + n + "/" + max);
        done.setEnabled(n > 0);
    }

    private void finishWith() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen()));
        finish();
    }
}
