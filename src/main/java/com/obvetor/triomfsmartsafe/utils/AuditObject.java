/*
 * Holds one audit entry as four strings that are set only in the constructor. AuditAdapter splits
 * the date on " - " and shows all four values as text.
 */
package com.obvetor.triomfsmartsafe.utils;

public class AuditObject {

    String id, date, user_operation, pwd_err;

    public AuditObject(String id, String date, String userOperation, String pwdErr){
        this.id = id;
        this.date = date;
        this.user_operation = userOperation;
        this.pwd_err = pwdErr;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getUserOperation() {
        return user_operation;
    }

    public String getPwdErr() {
        return pwd_err;
    }
}
