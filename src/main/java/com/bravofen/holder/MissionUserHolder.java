/*
 * Binds a user row used by several mission lists. Each setData overload handles one source: a join
 * record, a bare user, or a lesson sign record. Rows with a known user go through setUser for the
 * avatar, nickname and departments, and through goUserProfile, which opens UserProfile with the
 * user's objectId. A join record without a linked user gets a letter avatar, and a click looks the
 * user up by phone through AdminService first. For members who have not joined, the join label
 * also works as a reminder button that posts an admin message with their phone.
 */
package com.bravofen.holder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bravofen.R;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgAdmin;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.service.UserService;
import com.bravofen.ui.UserProfile;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MissionUserHolder extends RecyclerView.ViewHolder {
    private CircleImageView ivAvatar;
    private ImageView ivTextAvatar;
    private TextView tvName;
    private TextView tvDepartment;
    private TextView tvJoin;

    /**
     * Inflates item_mission_user without attaching it to the parent, as RecyclerView needs for
     * item views.
     */
    public MissionUserHolder(LayoutInflater inflater, ViewGroup parent) {
        this(inflater.inflate(R.layout.item_mission_user, parent, false));
    }

    public MissionUserHolder(View view) {
        super(view);
        ivAvatar = (CircleImageView) view.findViewById(R.id.ivAvatar);
        ivTextAvatar = (ImageView) view.findViewById(R.id.ivTextAvatar);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvDepartment = (TextView) view.findViewById(R.id.tvDepartment);
        tvJoin = (TextView) view.findViewById(R.id.tvJoin);

    }

    public TextView getTvName() {
        return tvName;
    }

    public CircleImageView getIvAvatar() {
        return ivAvatar;
    }

    public TextView getTvDepartment() {
        return tvDepartment;
    }

    public TextView getTvJoin() {
        return tvJoin;
    }

    public void setData(final MissionJoinRecord missionJoinRecord) {
        // The label, its selected state and its listener are set in both branches, so a recycled
        // holder doesn't keep the previous row's click behaviour.
        tvJoin.setVisibility(View.VISIBLE);
        if (missionJoinRecord.getIsJoin() == 1) {
            getTvJoin().setText("已参加");
            getTvJoin().setSelected(false);
            tvJoin.setOnClickListener(null);
            tvJoin.setClickable(false);
        } else {
            getTvJoin().setText("未参加");
            getTvJoin().setSelected(true);
            tvJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A reminder needs a phone number. Message code 1619 carries it as a one-item
                    // list on a plain, non-sticky post.
                    if (!StringUtils.isEmpty(missionJoinRecord.getPhone())) {
                        DebugUtils.printLogE("发送提醒");
                        MsgAdmin msgAdmin = new MsgAdmin(1619);
                        msgAdmin.setPhones(Arrays.asList(missionJoinRecord.getPhone()));
                        EventBus.getDefault().post(msgAdmin);
                    } else {
                        DebugUtils.printLogE("参加手机号为null");
                    }
                }
            });

        }
        final MLUser user = missionJoinRecord.getUser();
        String name = missionJoinRecord.getJoinName();
        // With no linked user, the first character of the join name is drawn on a red round
        // drawable, so a name "Lin" shows "L". With an empty name no drawable is set.
        if (user == null) {
            ivAvatar.setVisibility(View.GONE);
            ivTextAvatar.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(name)) {
                String TempName = name.substring(0, 1);
                ivTextAvatar.setImageDrawable(TextDrawable.builder()
                        .buildRound(TempName, itemView.getContext().getResources().getColor(R.color.colorRed)));
            }
            tvDepartment.setVisibility(View.GONE);
        } else {
            setUser(user);
        }

        // The join name is written after setUser, so it replaces the nickname that setUser put
        // into tvName.
        getTvName().setText(name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is captured at bind time. The phone lookup result is cast to MLUser and
                // opens the same UserProfile screen that goUserProfile does.
                if (user == null) {
                    // 没有关联用户时按参加记录的手机号查找
                    AdminService.getUserByPhone(missionJoinRecord.getPhone(), new BaseService.ServiceListener() {
                        @Override
                        public void onSucceed(Object objects) {
                            MLUser mlUser = (MLUser) objects;
                            Intent intent=new Intent(itemView.getContext(), UserProfile.class);
                            intent.putExtra("userId", mlUser.getObjectId());
                            itemView.getContext().startActivity(intent);
                        }

                        @Override
                        public void onFail(String msg) {
                            DebugUtils.showToastShort(itemView.getContext(), "查询失败" + msg);
                        }
                    });
                } else {
                    goUserProfile(user);
                }
            }
        });

    }

    /**
     * The type argument is not read. This overload neither changes the join label nor resets its
     * listener.
     */
    public void setData(int type, final MLUser mlUser) {
        setUser(mlUser);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUserProfile(mlUser);
            }
        });
    }

    /**
     * Departments are appended after the text is cleared, each followed by a space, so departments
     * A and B give "A B ". With no departments the line is hidden.
     */
    private void setUser(MLUser user) {
        ivAvatar.setVisibility(View.VISIBLE);
        ivTextAvatar.setVisibility(View.GONE);
        tvName.setText(user.getNickname());
        UserService.loadAvatar(ivAvatar, user);
        tvDepartment.setText("");
        tvDepartment.setVisibility(View.VISIBLE);
        List<Department> belongToDepartment = user.getBelongToDepartment();
        if (belongToDepartment != null && belongToDepartment.size() > 0) {
            for (Department department : belongToDepartment) {
                tvDepartment.append(department.getName() + " ");
            }
        } else {
            DebugUtils.printLogE(user.getNickname() + " " + user.getObjectId());
            tvDepartment.setVisibility(View.GONE);
        }
    }

    public void setData(MissionLessonSign missionLessonSign) {
        final MLUser user = missionLessonSign.getUser();
        tvJoin.setVisibility(View.VISIBLE);
        // The join label is reused to show the sign-in time followed by the signed-in word.
        tvJoin.setText(ToolKits.showTime(missionLessonSign.getCreatedAt()) + "签到");
        setUser(user);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUserProfile(user);
            }
        });
    }


    private void goUserProfile(MLUser user) {
        itemView.getContext().startActivity(new Intent(itemView.getContext(), UserProfile.class).putExtra("userId", user.getObjectId()));
    }

}
