/*
 * Shows a list of users, each row with avatar, nickname and intro, and lets a tap on the row
 * toggle that user in the shared static collection JoinLessonSelect.selectedUser. getView inflates
 * or recycles a row and hands the user to its ViewHolder, which binds the data and installs the
 * click listeners. Selection lives in that shared collection and not in the adapter, so each
 * toggle calls JoinLessonSelect.notifcationChange and refreshes both AddJoiner.companyAdapter and
 * AddJoiner.followerAdapter, which must already be set when a row is tapped. Tapping the avatar
 * opens UserProfile with the user's objectId.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.AddJoiner;
import com.bravofen.ui.JoinLessonSelect;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.ToolKits;

import java.util.List;

public class AddJoinerAdapter extends BaseListAdapter<MLUser> {

	private Context context;

	public AddJoinerAdapter(Context ctx) {
		super(ctx);
		this.context = ctx;
	}

	public AddJoinerAdapter(Context ctx, List<MLUser> datas) {
		super(ctx, datas);
		this.context = ctx;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getCount() {

		// A null list and an empty list both give 0 rows.
		return datas != null && datas.size() > 0 ? datas.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A fresh row is inflated and its holder is stored as the tag, while a recycled row takes
		// its holder back from the tag, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_user_select, parent,
					false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.refreshView(datas.get(position), position);
		return convertView;
	}

	public class ViewHolder {

		private View parent;
		LinearLayout linSelect;
		ImageView imgAvatar;
		TextView tvuserName, tvUserMood;

		TextView checkBox;

		public LoadingDailog loading;

		MLUser mlUser;

		public ViewHolder(View parent) {
			this.parent = parent;
			initView(parent);
		}

		public void initView(View parent) {
			linSelect = (LinearLayout) parent.findViewById(R.id.linSelect);
			imgAvatar = (ImageView) parent.findViewById(R.id.imgAvatar);
			tvuserName = (TextView) parent.findViewById(R.id.tvuserName);
			checkBox = (TextView) parent.findViewById(R.id.checkBox);
			tvUserMood = (TextView) parent.findViewById(R.id.tvUserMood);

			// Each holder builds its own loading dialog from the adapter's inherited ctx, and
			// setText replaces the text passed at creation.
			loading = ToolKits.createLoadingDialog(AddJoinerAdapter.this.ctx,
					"提交中..");
			loading.setText("加载中");

		}

		public void refreshView(MLUser item, int position) {
			// The listeners read mlUser when clicked, so after a row is recycled they act on the
			// user bound last, not on the user the row was created for.
			mlUser = item;
			String suburl = mlUser.getSubAvatar();
			String avatar = "";
			// The sub-avatar is used unless it is null, empty or the literal text "null". For
			// example, a subAvatar of "null" with an avatarUrl set loads the avatarUrl.
			if (suburl == null || suburl.equals("") || suburl.equals("null"))
				avatar = mlUser.getAvatarUrl();
			else
				avatar = mlUser.getSubAvatar();

			// With no usable URL the default img_avatar drawable is shown, and the URL is stored
			// as the image view's tag only when one is loaded.
			if (avatar != null && !avatar.equals("")) {
				UserService.displayAvatar(avatar, imgAvatar);
				imgAvatar.setTag(avatar);
			} else {
				UserService.displayRoundDrawableAvatar(R.drawable.img_avatar,
						imgAvatar);
			}
			tvuserName.setText(mlUser.getNickname());
			tvUserMood.setText(mlUser.getIntro());
			linSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A user already in the shared selection is removed and unchecked. Any other
					// user is added and checked.
					if (JoinLessonSelect.selectedUser != null
							&& JoinLessonSelect.selectedUser.contains(mlUser)) {
						JoinLessonSelect.selectedUser.remove(mlUser);
						checkBox.setSelected(false);
					} else {
						JoinLessonSelect.selectedUser.add(mlUser);
						checkBox.setSelected(true);
					}
					// Both AddJoiner lists are refreshed so that a user who appears in both shows
					// the same check state in each.
					JoinLessonSelect.notifcationChange();
					AddJoiner.companyAdapter.notifyDataSetChanged();
					AddJoiner.followerAdapter.notifyDataSetChanged();
				}
			});
			imgAvatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddJoinerAdapter.this.ctx,
							UserProfile.class);
					intent.putExtra("userId", mlUser.getObjectId());
					AddJoinerAdapter.this.ctx.startActivity(intent);
				}
			});
			// The check state is rebuilt from the shared selection on every bind, because a
			// recycled row still carries the previous user's state.
			if (JoinLessonSelect.selectedUser != null
					&& JoinLessonSelect.selectedUser.contains(mlUser)) {
				checkBox.setSelected(true);
			} else {
				checkBox.setSelected(false);
			}
		}

	}
}
