/*
 * Shows chat groups as a selectable list for choosing push targets, with the selection kept in the
 * shared static PushActivity.selectGroups collection rather than in the adapter. Rows are recycled
 * through a ViewHolder stored as the view's tag, and refreshView rebinds the name, the fixed group
 * icon, the tick state and new click listeners each time a row is shown. Tapping a row adds the
 * group to the shared selection or removes it, and flips the tick view. Tapping the icon opens
 * GroupDetailsActivity for that group.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMGroup;
import com.bravofen.R;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.ease.ui.GroupDetailsActivity;
import com.bravofen.service.UserService;
import com.bravofen.ui.PushActivity;
import com.bravofen.util.ToolKits;

import java.util.List;

public class ChooseGroupPushAdapter extends BaseListAdapter<EMGroup> {
	
	private Context context;
	public ChooseGroupPushAdapter(Context ctx) {
		super(ctx);
		this.context = ctx;
	}
	public ChooseGroupPushAdapter(Context ctx, List<EMGroup> datas) {
		super(ctx, datas);
		this.context = ctx;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getCount() {
		// Null and empty lists both give 0, so getView is never asked for a row when datas is
		// null.
		return (datas != null && datas.size() > 0) ? datas.size() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_user_select, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every bind goes through refreshView, so a recycled row never keeps the previous group's
		// text, tick or listeners.
		viewHolder.refreshView(datas.get(position), position);

		return convertView;
	}

	/**
	 * Created once per inflated row and reused. The group field is replaced on each refresh, so
	 * the listeners made in refreshView always act on the group currently shown.
	 */
	public class ViewHolder {
		EMGroup group;
		TextView tvuserName;
		TextView checkBox;
		TextView tvUserMood;
		ImageView imgAvatar;
		LinearLayout linSelect;

		private View parent;
		public LoadingDailog loading;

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
			// Each holder builds its own loading dialog, and the text set right after replaces the
			// one given at creation.
			loading = ToolKits.createLoadingDialog(ctx, "提交中..");
			loading.setText("加载中");
		}

		public void refreshView(final EMGroup item, final int position) {
			this.group = item;
			UserService.displayRoundDrawableAvatar(R.drawable.ease_group_icon,  imgAvatar);
			tvuserName.setText(group.getGroupName());
			tvUserMood.setVisibility(View.GONE);
			// The tick is recomputed from the shared selection on every bind, not stored per row.
			// A scrolled-back row shows the right state because contains() relies on EMGroup
			// equality.
			checkBox.setSelected(PushActivity.selectGroups != null && PushActivity.selectGroups.contains(group));
			//实现点击显示监听事件
			linSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//如果选择列表里面含有，再点击的话，删除它
					if(PushActivity.selectGroups!=null&&PushActivity.selectGroups.contains(group)){
						PushActivity.selectGroups.remove(group);
						checkBox.setSelected(false);
					}else{
						PushActivity.selectGroups.add(group);
						checkBox.setSelected(true);
					}
				}
			});
			imgAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The details screen receives only the group id, under the key "groupId".
					Intent intent = new Intent(ctx,GroupDetailsActivity.class);
					intent.putExtra("groupId", group.getGroupId());
					ctx.startActivity(intent);
				}
			});
		}

	}
}
