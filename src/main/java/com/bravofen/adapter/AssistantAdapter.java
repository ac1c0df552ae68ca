/*
 * Shows a list of users as circular avatars, and tapping one opens UserProfile for that user.
 * getView inflates item_assistant or recycles a row. Each row's ViewHolder loads the avatar
 * through UserService.loadAvatar and is itself the avatar's click listener. The holder keeps the
 * user bound to it last, so a tap opens the profile of the user the row currently shows.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.UserProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AssistantAdapter extends BaseListAdapter<MLUser> {


    final int TYPE_CALL = 0;
    final int TYPE_USER = 1;

    private MLUser curUser = new MLUser();

    private List<MLUser> user;
    private Context context;
    public AssistantAdapter(Context ctx, List<MLUser> datas) {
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
        return datas != null&&datas.size()>0 ? datas.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // A fresh row is inflated and its holder is stored as the tag, while a recycled row reuses
        // the holder from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_assistant, parent,
                    false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.refreshView(datas.get(position), position);
        return convertView;
    }


    public class ViewHolder implements View.OnClickListener {


        CircleImageView imgAvatar;
        /**
         * Replaced on every bind. onClick reads it at click time, so the listener set once in
         * initView still targets the current user.
         */
        MLUser item;

        public ViewHolder(View parent) {
            initView(parent);
        }

        public void initView(View parent) {
            imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);
            // The listener is attached once per row view, not on each bind, because the holder
            // reads item only when clicked.
            imgAvatar.setOnClickListener(this);
        }

        public void refreshView(MLUser item, int position) {
            this.item = item;
            UserService.loadAvatar(imgAvatar, item);
        }

        @Override
        public void onClick(View v) {

            // Dispatches on the clicked view's id, and only imgAvatar registers this holder as its
            // listener.
            switch (v.getId()) {
                case R.id.imgAvatar:
                    context.startActivity(new Intent(context, UserProfile.class).putExtra("userId", item.getObjectId()));
                    break;
            }
        }
    }
}
