/*
 * Lists the downloaded video sections and plays one when it is tapped. onCreate fetches up to 1000
 * Section records in the background. It keeps those of type 0 whose file exists on this device and
 * shows their names. A tap hands that section's local file to whichever video player the system
 * picks.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * 已缓存视频: the video sections whose file is on this device; a tap plays the local file.
 */
@ContentView(R.layout.activity_download_letv)
public class DownloadLetvActivity extends BaseActivity {
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.list)
	private ListView list;
	@ViewInject(R.id.tvNull)
	private TextView tvNull;
	/**
	 * Filled in the same order as names, so a list position indexes this list directly.
	 */
	private List<Section> videos = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("");
		header.setMiddleText("已缓存视频");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(videos.get(position).getLocalFile(DownloadLetvActivity.this)), "video/*");
				startActivity(intent);
			}
		});
		AVQuery<Section> query = new AVQuery<>("Section");
		// All sections are fetched and filtered on the device, so sections beyond the first 1000
		// are never checked.
		query.limit(1000);
		query.findInBackground(new FindCallback<Section>() {
			@Override
			public void done(List<Section> sections, AVException e) {
				List<String> names = new ArrayList<>();
				if (e == null) {
					for (Section section : sections) {
						// Both the type check and the local-file check must pass; a section whose
						// file was deleted drops out of the list.
						if (section.getType() == 0 && section.checkFileExist(DownloadLetvActivity.this)) {
							videos.add(section);
							names.add(section.getName());
						}
					}
				} else {
					showNetExceptionToast();
				}
				// The adapter is set even after an error, with an empty list, so tvNull then
				// shows.
				list.setAdapter(new ArrayAdapter<>(DownloadLetvActivity.this, android.R.layout.simple_list_item_1, names));
				tvNull.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
