/*
 * Binds each Department to an item_department row. The list and name map are the caller's own
 * objects, and the adapter reads and changes them in place. Both click listeners are attached once
 * per ViewHolder in its constructor. They look up the row position at tap time rather than at bind
 * time.
 */
package com.bravofen.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Department;
import com.bravofen.model.message.MsgDepartment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Department rows named from nameMap (objectId to full name, e.g. "A/A1"), else the department's
 * own name. type 0 (ApplyToJoin) and 1 (ProfileEdit) only show the chosen departments; type 2
 * (EditDepartment) adds a delete button that posts the remaining selection as MsgDepartment 1619;
 * type 3 (CompanyContact) posts the tapped department and its position as MsgDepartment 1623.
 */
public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * The caller's list, not a copy: a delete removes from it directly, so the caller sees the
     * shorter list and the 1619 message carries this same list object.
     */
    private final List<Department> departments;
    private final int type;
    private final Map<String, String> nameMap;

    public DepartmentAdapter(Activity activity, List<Department> departments, int type, Map<String, String> nameMap) {
        this.activity = activity;
        this.departments = departments;
        this.type = type;
        this.nameMap = nameMap;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_department, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Department department = departments.get(position);
        // Looked up by objectId; a department with no entry in the map, or a null value, falls
        // back to its own name.
        String name = nameMap.get(department.getObjectId());
        holder.tvName.setText(name != null ? name : department.getName());
        // The delete listener is attached for every type, but only type 2 shows the button, so
        // only that type can trigger a removal.
        holder.tvDelete.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return departments.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvDelete;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvDepartmentName);
            tvDelete = (TextView) itemView.findViewById(R.id.tvDelete);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time because earlier removals shift rows, so the position
                    // captured at bind time could point to the wrong department.
                    int position = getAdapterPosition();
                    // NO_POSITION appears while a pending layout has not yet placed this holder,
                    // for example right after notifyDataSetChanged; the tap is then ignored.
                    if (position == RecyclerView.NO_POSITION) return;
                    departments.remove(position);
                    // Rebinds every row after the removal, e.g. removing index 1 of three
                    // departments leaves two rows, and the old index 2 becomes 1.
                    notifyDataSetChanged();
                    MsgDepartment msgDepartment = new MsgDepartment(1619);
                    msgDepartment.setDepartment(departments);
                    msgDepartment.setDepartmentNameMap(nameMap);
                    EventBus.getDefault().post(msgDepartment);
                }
            });
            // type is final and set before any holder exists, so a whole adapter either has row
            // taps or has none.
            if (type == 3) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        // A fresh one-element list, so whoever receives the 1623 message cannot
                        // change the adapter's list through it.
                        List<Department> selected = new ArrayList<>();
                        selected.add(departments.get(position));
                        MsgDepartment msgDepartment = new MsgDepartment(1623);
                        msgDepartment.setDepartment(selected);
                        msgDepartment.setSelectPosition(position);
                        EventBus.getDefault().post(msgDepartment);
                    }
                });
            }
        }
    }
}
