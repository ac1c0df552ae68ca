/*
 * Binds MLUser items to rows inflated from the layout resource passed to the constructor. Each row
 * shows the user's nickname and an avatar loaded through UserService.displayAvatar. Recycled rows
 * are rebound in full, so no stale data remains.
 */
package com.bravofen.ease.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;

import java.util.List;

/**
 * Contact rows (avatar and nickname) in the given row layout.
 */
public class EaseContactAdapter extends ArrayAdapter<MLUser> {

	private int res;

	public EaseContactAdapter(Context context, int resource, List<MLUser> objects) {
		super(context, resource, objects);
		res = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(res, parent, false);
		}
		// Both views are set on every call because a reused row still holds the previous user's
		// data.
		MLUser user = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(user.getNickname());
		UserService.displayAvatar(user.getSubAvatar(), (ImageView) convertView.findViewById(R.id.avatar));
		return convertView;
	}
}
