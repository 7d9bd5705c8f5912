package com.mellevel.kiosk.model;

/** The employee an attendance was recorded for. */
public class AttendanceModel {
    private String employeeId;
    private String employeeName;

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }
}
