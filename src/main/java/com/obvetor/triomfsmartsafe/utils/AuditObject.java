package com.obvetor.triomfsmartsafe.utils;

public class AuditObject {

    String id, date, user_operation, pwd_err;

    /**
     * date is expected as day and time joined by " - ", which AuditAdapter splits apart.
     */
    public AuditObject(String id, String date, String up, String pwderr){
        this.id = id;
        this.date = date;
        this.user_operation = up;
        this.pwd_err = pwderr;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getUserOoperation() {
        return user_operation;
    }

    public String getPwdErr() {
        return pwd_err;
    }
}
