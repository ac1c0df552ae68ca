/*
 * Shows departments as a tickable list, taking each row's name from departmentNameMap by the
 * department's objectId. The selection list and the name map are the caller's own objects, not
 * copies. Tapping a row adds or removes its department in that list, flips the tick, and posts a
 * MsgDepartment on the default EventBus carrying the whole selection and the name map. Each bind
 * sets the tick from membership in the selection, so the tick and the list stay in step.
 */
package com.bravofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.model.Department;
import com.bravofen.model.message.MsgDepartment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DepartmentChooseAdapter extends BaseAdapter {


    private Context context;
    private List<Department> departmentList;
    /**
     * Shared with the caller: every toggle edits the caller's list directly.
     */
    private List<Department> choosedDepartmentList = new ArrayList<>();
    private Map<String, String> departmentNameMap = new HashMap<>();

    private int position;


    public DepartmentChooseAdapter(Context ctx, List<Department> datas, List<Department> choosedDepartmentList, Map<String, String> departmentNameMap) {
        this.context = ctx;
        this.departmentList = new ArrayList<>();
        this.departmentList = datas;

        this.choosedDepartmentList = choosedDepartmentList;
        this.departmentNameMap = departmentNameMap;

    }

    @Override
    public int getCount() {
        return departmentList.size();

    }

    @Override
    public Object getItem(int position) {
        return departmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_department, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.refreshView(departmentList, position);

        return convertView;
    }


    public class ViewHolder {


        TextView iconChoose;
        TextView tvName;
        Department department;
        LinearLayout linDepartment;


        private ViewHolder(View parent) {

            initView(parent);
        }

        public void initView(final View parent) {

            tvName = (TextView) parent.findViewById(R.id.tvDepartmentName);
            iconChoose = (TextView) parent.findViewById(R.id.iconChoose);
            linDepartment = (LinearLayout) parent.findViewById(R.id.linDepartment);
            // Each row view gets one listener, set here. It acts on the department that
            // refreshView last set, so a recycled row toggles the department it currently shows.
            linDepartment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iconChoose.isSelected()) {
                        iconChoose.setSelected(false);

                        choosedDepartmentList.remove(department);
                    } else {
                        iconChoose.setSelected(true);
                        choosedDepartmentList.add(department);
                    }
                    // Each toggle posts the whole current selection and the name map, not just the
                    // department that changed.
                    MsgDepartment msgDepartment = new MsgDepartment(1619);
                    msgDepartment.setDepartment(choosedDepartmentList);
                    msgDepartment.setDepartmentNameMap(departmentNameMap);
                    EventBus.getDefault().post(msgDepartment);
                }
            });
        }


        public void refreshView(List<Department> item, final int position) {
            department = item.get(position);
            // The name is looked up by objectId. A department missing from the map shows empty
            // text.
            tvName.setText(departmentNameMap.get(item.get(position).getObjectId()));
            // The tick is recomputed from the shared list on every bind, so a recycled row doesn't
            // keep another department's state.
            if (choosedDepartmentList.contains(department)) {
                iconChoose.setSelected(true);
            } else {
                iconChoose.setSelected(false);
            }


        }


    }


}
