/*
 * Shows a list of users, each row with an avatar, nickname and intro, on top of BaseListAdapter,
 * which supplies datas, inflater and ctx. getView reuses rows by keeping a ViewHolder in the row's
 * tag, and refreshView rebinds that holder for each position. When the adapter is built as a
 * search list, users from the current user's company are shown with their real name after the
 * nickname.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.base.MLCache;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OnLineLoverAdapter extends BaseListAdapter<MLUser> {
	/**
	 * Set only by the three-argument constructor and false otherwise. It turns on the real-name
	 * display in refreshView.
	 */
	boolean isSearch =false;
	final int TYPE_CALL = 0;
	final int TYPE_USER = 1;
	private Context context;
	private MLUser curUser = new MLUser();
	private int i=0;

	public OnLineLoverAdapter(Context ctx) {
		super(ctx);
		context = ctx;
	}

	public OnLineLoverAdapter(Context ctx, List<MLUser> datas) {
		super(ctx, datas);
		context = ctx;
	}

	public OnLineLoverAdapter(Context ctx, List<MLUser> datas,boolean _isSearch) {
		super(ctx, datas);
		context = ctx;
		isSearch = _isSearch;
	}

	@Override
	public int getViewTypeCount() {
		// All rows share one layout.
		return 1;
	}
	private List<MLUser> user;
	private ArrayList<String> userLikeID =new ArrayList<String>();
	@Override
	public int getCount() {
		// Null and empty lists both give zero rows.
		if (datas != null && datas.size() > 0) {
			return datas.size();
		} else {
			return 0;
		}

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// On first use the row is inflated and its holder is stored in the tag. Recycled rows
		// fetch the holder back from the tag, so the findViewById lookups run once per row view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_online_container,
					parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.refreshView(datas.get(position), position);
		return convertView;
	}

	public class ViewHolder {
		CircleImageView imgAvatar;
		MLUser item;
		private View parent;
		public LoadingDailog loading;
		private String articleId;

		TextView tvuserName;
		TextView tvUserMood;

		private int likeCount = 0;

		public ViewHolder(View parent) {
			this.parent = parent;
			initView(parent);
		}

		public void initView(View parent) {

			imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);
			tvuserName = (TextView) parent.findViewById(R.id.tvuserName);
			tvUserMood = (TextView) parent.findViewById(R.id.tvUserMood);

			// Each holder creates its own loading dialog and then replaces the dialog's text.
			loading = ToolKits.createLoadingDialog(ctx, "提交中..");
			loading.setText("加载中");

		}

		public void refreshView(MLUser item, int i) {
			this.item = item;
			MLCache.getAvatarById(item.getObjectId());
			UserService.loadAvatar(imgAvatar, item);
			tvuserName.setText(item.getNickname());
			// Search results from the same company also show the real name
			if(isSearch==true&&MLCache.getMyCompany()!=null&&item.getCompany()!=null&&item.getCompany().getObjectId().equals(
					MLCache.getMyCompany().getObjectId())){
				// Shown only when both the user's company and the current company are non-null and
				// their object ids are equal. The real name is wrapped in full-width parentheses.
				tvuserName.setText(item.getNickname()+"（"+item.getRealName()+"）");
			}
			// Visibility is set in both branches because a recycled row may come from a user whose
			// intro state differs.
			if (StringUtils.isEmpty(item.getIntro())) {
				tvUserMood.setVisibility(View.GONE);
			} else {
				tvUserMood.setVisibility(View.VISIBLE);
				tvUserMood.setText(item.getIntro());

			}

		}

	}

}
