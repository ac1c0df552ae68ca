/*
 * Lists selected MLUser entries, each row showing the notify phone and the nickname in
 * parentheses, with a delete button. Delete removes the row's user from the static
 * JoinLessonSelect.selectedUser and then calls JoinLessonSelect.notifcationChange. Row views are
 * reused through a tagged holder.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.JoinLessonSelect;

import java.util.List;

public class LessonUserAdapter extends BaseListAdapter<MLUser> {
    public LessonUserAdapter(Context ctx) {
        super(ctx);
    }

    public LessonUserAdapter(Context ctx, List<MLUser> datas) {
        super(ctx, datas);
    }

    public LessonUserAdapter(Context ctx, List<MLUser> datas, int oldCountStart) {
        super(ctx, datas);
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows.
        return datas != null && datas.size() > 0 ? datas.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        ViewHolder viewHolder;
        // A new row is inflated only when there is no view to recycle.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lesson_user, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(datas.get(position), position);
        return convertView;

    }
    public class ViewHolder implements View.OnClickListener {
        public MLUser item;

        public View parent;
        TextView tvPhoneNum;
        TextView tvNick;
        TextView btnDelete;


        public ViewHolder(View parent) {
            this.parent = parent;
            initView(parent);
        }

        public void initView(View parent) {
            tvPhoneNum = (TextView) parent.findViewById(R.id.tvPhoneNum);
            tvNick = (TextView) parent.findViewById(R.id.tvNick);
            btnDelete = (TextView)parent.findViewById(R.id.btnDelete);

            btnDelete.setOnClickListener(this);
        }

        public void refreshView(MLUser item, int position) {

            this.item = item;

            // A null entry leaves whatever text the recycled row already showed.
            if (item != null){
                tvPhoneNum.setText(item.getNotifyPhone());
                // The nickname is wrapped in ASCII parentheses, e.g. "(Amy)".
                tvNick.setText("(" + item.getNickname() + ")");
            }

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btnDelete:
                    // Removes by MLUser equality from the static selection list, then asks
                    // JoinLessonSelect to refresh.
                    JoinLessonSelect.selectedUser.remove(item);
                    JoinLessonSelect.notifcationChange();
                    break;
            }
        }

    }
}
