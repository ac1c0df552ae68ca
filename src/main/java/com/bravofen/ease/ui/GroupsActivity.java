/*
 * Lists the groups the user has joined and opens a group's chat on tap. Each onResume starts a
 * background thread that fetches the joined groups from the chat server. On success it swaps the
 * results into the adapter's list on the UI thread. On failure it shows a toast and leaves the
 * current list unchanged.
 */
package com.bravofen.ease.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.ease.adapter.GroupWithoutQueryAdapter;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊列表: the joined groups, loaded from the chat server; a tap opens the group's chat.
 */
public class GroupsActivity extends BaseActivity {

	/**
	 * Shared with the adapter; it is replaced in place on the UI thread, so the adapter always
	 * reads the same list object.
	 */
	private List<EMGroup> groups = new ArrayList<EMGroup>();
	private GroupWithoutQueryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ease_groups);
		HeaderLayout header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setMiddleText(getString(R.string.ease_groups));
		header.setRightText("");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.list);
		adapter = new GroupWithoutQueryAdapter(this, R.layout.row_chat_history, groups);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// chatType 2 makes ChatActivity treat userId as a group id.
				startActivity(new Intent(GroupsActivity.this, ChatActivity.class).putExtra("chatType", 2)
						.putExtra("userId", adapter.getItem(position).getGroupId()));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The server call runs on its own thread so it does not block the UI. A new thread starts
		// on every resume, so returning to this screen fetches again.
		new Thread(new Runnable() {
			public void run() {
				try {
					final List<EMGroup> joined = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
					runOnUiThread(new Runnable() {
						public void run() {
							// Clear then addAll replaces the contents, which keeps groups from
							// appearing twice across repeated resumes.
							groups.clear();
							groups.addAll(joined);
							adapter.notifyDataSetChanged();
						}
					});
				} catch (HyphenateException e) {
					// On failure the list keeps its previous contents; the message is shown
					// through runOnUiThread because this code runs on the worker thread.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							ToolKits.toast(GroupsActivity.this, getString(R.string.Failed_to_get_group_chat_information));
						}
					});
				}
			}
		}).start();
	}
}
