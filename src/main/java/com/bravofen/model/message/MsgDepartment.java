/*
 * Carries an action code fixed at construction plus optional department data filled in by setters:
 * a department list, a full department list, a name map, a company-chosen flag and a selected
 * position.
 */
package com.bravofen.model.message;

import com.bravofen.model.Department;

import java.util.List;
import java.util.Map;

public class MsgDepartment {

    private int action;
    /**
     * Either list stays null if its setter is never called.
     */
    private List<Department> department;
    private List<Department> allDepartment;
    private Map<String, String> departmentNameMap;
    /**
     * Defaults to false, and selectPosition to 0, when the setters are not called, so a reader
     * cannot tell an unset value from a real one.
     */
    private boolean isChoosedCompany;
    private int selectPosition;

    public MsgDepartment(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public List<Department> getDepartment() {
        return department;
    }

    public void setDepartment(List<Department> department) {
        this.department = department;
    }

    public List<Department> getAllDepartment() {
        return allDepartment;
    }

    public void setAllDepartment(List<Department> allDepartment) {
        this.allDepartment = allDepartment;
    }

    public Map<String, String> getDepartmentNameMap() {
        return departmentNameMap;
    }

    public void setDepartmentNameMap(Map<String, String> departmentNameMap) {
        this.departmentNameMap = departmentNameMap;
    }

    public boolean getIsChoosedCompany() {
        return isChoosedCompany;
    }

    public void setIsChoosedCompany(boolean isChoosedCompany) {
        this.isChoosedCompany = isChoosedCompany;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
    }
}
