/*
 * Adapter for Lesson rows, built on BaseListAdapter's datas, inflater and ctx, with row views
 * reused through a tagged holder. Each row shows a cover image or a default picture, the owner's
 * avatar, name, role label and join count when the owner has a nickname, and the first price.
 * Tapping a row posts a sticky MsgSendLesson with the lesson id, then starts LessonActivity.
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
import com.bravofen.model.Article;
import com.bravofen.model.Lesson;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.service.UserService;
import com.bravofen.ui.LessonActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LessonAdapter extends BaseListAdapter<Lesson> {
    public LessonAdapter(Context ctx) {
        super(ctx);
    }

    public LessonAdapter(Context ctx, List<Lesson> datas) {
        super(ctx, datas);
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows.
        return datas != null && datas.size() > 0 ? datas.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no view to recycle; otherwise the holder stored
        // in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lesson, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(datas.get(position), position);
        return convertView;

    }
    public class ViewHolder implements View.OnClickListener {
        public Lesson item;
        public Article article;

        public View parent;
        public LinearLayout linFolder;
        public ImageView imgView;
        CircleImageView imgAvatar;
        TextView tvTitle;
        TextView tvRead;
        TextView tvUserName;

        TextView tvMoney;
        TextView tvUserType;


        public ViewHolder(View parent) {
            this.parent = parent;
            initView(parent);
        }

        public void initView(View parent) {
            linFolder = (LinearLayout) parent.findViewById(R.id.linFolder);
            imgView = (ImageView) parent.findViewById(R.id.img);
            imgAvatar = (CircleImageView) parent.findViewById(R.id.imgAvatar);
            tvTitle = (TextView) parent.findViewById(R.id.tvTitle);
            tvRead = (TextView) parent.findViewById(R.id.tvRead);
            tvUserName = (TextView) parent.findViewById(R.id.tvUserName);
            tvUserType = (TextView) parent.findViewById(R.id.tvUserType);
            tvMoney = (TextView) parent.findViewById(R.id.tvMoney);

            linFolder.setOnClickListener(this);

        }

        public void refreshView(Lesson item, int position) {

            this.item = item;

            final String img = item.getImgUrl();
            // A null or empty image URL shows the bundled default folder picture instead.
            if (img == null || img.equals("")) {
                UserService.displaySplashImage(R.drawable.ic_folder_defalut, imgView);
            } else {
                UserService.displayBigImage(img, imgView);
            }

            // The owner block appears only when an owner with a nickname is present; otherwise the
            // name and role label are hidden.
            if (item.getBelongToUser() != null && item.getBelongToUser().getNickname() != null) {
                UserService.loadAvatar(imgAvatar, item.getBelongToUser());
                tvUserName.setText(item.getBelongToUser().getNickname());
                tvUserType.setText("（讲师）");
                tvRead.setText("参加 " + item.getReadCount());

                tvUserName.setVisibility(View.VISIBLE);
                tvUserType.setVisibility(View.VISIBLE);
            } else {
                tvUserName.setVisibility(View.GONE);
                tvUserType.setVisibility(View.GONE);
            }
            // Defaults to "¥0"; only the first price is shown, e.g. prices [99, 199] give "¥99".
            String personPrice = "¥0";
            if (item.getPrices() != null && !item.getPrices().isEmpty()){
                personPrice = "¥" + item.getPrices().get(0);
            }
            tvMoney.setText(personPrice);
            tvTitle.setText(item.getTitle());
        }

        @Override
        public void onClick(View v) {
            // linFolder is the only view with this listener attached.
            if (v.equals(linFolder)) {

                MsgSendLesson msgMissionLesson = new MsgSendLesson(102);
                msgMissionLesson.setLessonId(item.getObjectId());
                // Posted sticky before the activity starts, so the event stays on the default
                // EventBus for subscribers that register later.
                EventBus.getDefault().postSticky(msgMissionLesson);
                Intent intent = new Intent(ctx, LessonActivity.class);
                ctx.startActivity(intent);
            }
        }

    }
}
