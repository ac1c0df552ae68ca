/*
 * Shows one slice of a pie chart as a titled list of users, in one of two modes chosen by the
 * factory that built it. One newInstance stores a PiechartData and a total count, the other a pass
 * flag and a list of ExamRecord, both in the arguments bundle. onCreateView binds the header text,
 * icon, remind button and RecyclerView; onActivityCreated then reads the arguments and fills those
 * views through setSignData or setExamData, so the views must exist before the data is applied.
 * The remind button posts an EventBus message instead of acting itself.
 */
package com.bravofen.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.adapter.PiechartUserRVAdapter;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.PiechartData;
import com.bravofen.model.message.MsgPiechart;
import com.bravofen.util.DebugUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PiechartUserListFragment extends Fragment implements View.OnClickListener {

    private PiechartData piechartData;
    private boolean isPass;
    private ArrayList<ExamRecord> records = new ArrayList<>();
    private RecyclerView rvUser;
    private TextView tvTag;
    private ImageView ivTag;
    private int count;
    private Button btnRemindAll;


    /**
     * Sign-in mode: count is the total shown as the denominator, so data whose getCount() is 3
     * with count 10 gives a header ending in (3/10).
     */
    public static PiechartUserListFragment newInstance(PiechartData piechartData, int count) {
        PiechartUserListFragment piechartBottomFragment = new PiechartUserListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", piechartData);
        bundle.putInt("count", count);
        piechartBottomFragment.setArguments(bundle);
        return piechartBottomFragment;
    }

    /**
     * Exam mode stores no "data" key, and getIntentData relies on that absence to choose this
     * mode.
     */
    public static PiechartUserListFragment newInstance(boolean isPass, ArrayList<ExamRecord> records) {
        PiechartUserListFragment piechartBottomFragment = new PiechartUserListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPass", isPass);
        bundle.putParcelableArrayList("records", records);
        piechartBottomFragment.setArguments(bundle);
        return piechartBottomFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_piechart, null);

        // Views are looked up here, before getIntentData runs in onActivityCreated, because the
        // set methods write straight into these fields.
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getIntentData();
    }


    private void initView(View view) {
        tvTag = (TextView) view.findViewById(R.id.tvTag);
        ivTag = (ImageView) view.findViewById(R.id.ivTag);
        btnRemindAll = (Button) view.findViewById(R.id.btnRemind);
        rvUser = (RecyclerView) view.findViewById(R.id.rvUser);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        rvUser.setLayoutManager(linearLayoutManager);

        btnRemindAll.setOnClickListener(this);


    }

    private void getIntentData() {
        Bundle arguments = getArguments();
        piechartData = arguments.getParcelable("data");
        // A non-null "data" parcel selects sign-in mode; otherwise the exam keys are read, so a
        // bundle from the exam factory never reaches setSignData.
        if (piechartData != null) {
            count = arguments.getInt("count");
            setSignData();

        } else {
            isPass = arguments.getBoolean("isPass");
            // Replaces the initial empty list with the bundle's list, which setExamData then sizes
            // and hands to the adapter.
            records = arguments.getParcelableArrayList("records");
            setExamData();

        }
    }

    private void setExamData() {
        if (isPass) {
            // The header carries the record count, e.g. four passing records give the pass label
            // followed by 4 in parentheses.
            tvTag.setText(String.format("通过考试（%d）", records.size()));
            ivTag.setImageResource(R.drawable.shape_finish_w16_h16);
        } else {
            tvTag.setText(String.format("未通过考试（%d）", records.size()));
            ivTag.setImageResource(R.drawable.shape_nosingin_w16_h16);

        }
        PiechartUserRVAdapter piechartUserRVAdapter = new PiechartUserRVAdapter(records);
        rvUser.setAdapter(piechartUserRVAdapter);
        // With the button gone in exam mode, onClick, which reads piechartData, is not reached
        // while piechartData is null.
        btnRemindAll.setVisibility(View.GONE);
    }

    private void setSignData() {
        // Types 1, 2 and 3 choose the label and icon; only type 1 leaves the remind button
        // visible, and any other type keeps the laid-out header and icon but still fills the list
        // below.
        switch (piechartData.getType()) {
            case 1:
                tvTag.setText(String.format("未签到 (%d/%d)", piechartData.getCount(), count));
                ivTag.setImageResource(R.drawable.shape_nosingin_w16_h16);
                break;
            case 2:
                tvTag.setText(String.format("进行中 (%d/%d)", piechartData.getCount(), count));
                ivTag.setImageResource(R.drawable.shape_ongoing_w16_h16);
                btnRemindAll.setVisibility(View.GONE);
                break;
            case 3:
                ivTag.setImageResource(R.drawable.shape_finish_w16_h16);
                tvTag.setText(String.format("已完成 (%d/%d)", piechartData.getCount(), count));
                btnRemindAll.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // In this mode the adapter is built from the PiechartData itself, not from the records
        // list.
        PiechartUserRVAdapter piechartUserRVAdapter = new PiechartUserRVAdapter(piechartData);
        rvUser.setAdapter(piechartUserRVAdapter);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRemind:
                // A slice with zero or fewer users only shows a toast; otherwise a MsgPiechart
                // with code 292 is posted on the default EventBus for any registered subscriber.
                if (piechartData.getCount() <= 0) {
                    DebugUtils.showToastShort(getActivity(), "没有用户，无法提醒");
                } else {
                    EventBus.getDefault().post(new MsgPiechart(292));
                }
                break;
            default:
                break;
        }
    }
}
