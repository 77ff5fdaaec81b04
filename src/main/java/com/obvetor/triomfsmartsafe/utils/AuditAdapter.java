/*
 * Supplies a list widget with one row per AuditObject, in list order. getCount sets how many rows
 * are asked for, and getView fills each row's five text fields from the record at that position.
 * The constructor keeps a reference to the caller's list rather than a copy, so later edits to
 * that list change what later getView calls read.
 */
package com.obvetor.triomfsmartsafe.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvetor.triomfsmartsafe.R;

import java.util.ArrayList;

public class AuditAdapter extends BaseAdapter {

    /**
     * Built once from this adapter's context.
     */
    private LayoutInflater inflater = null;
    Context context;
    ArrayList<AuditObject> auditListClean = new ArrayList<AuditObject>();

    public AuditAdapter(Context ctx, ArrayList<AuditObject> data){
        auditListClean = data;
        context = ctx;
    }


    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the record; getView reads each record straight from the
        // list by position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return auditListClean.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi=convertView;
        // Created on the first getView call, from the context that the constructor always sets.
        if(inflater==null)
            inflater = LayoutInflater.from(context);
        // Only a null convertView causes an inflation; a recycled row is refilled in place by the
        // lines below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.custom_audit_list_item, null);

        TextView date = (TextView) vi.findViewById(R.id.date);
        TextView hour = (TextView) vi.findViewById(R.id.hour);
        TextView pwd_err = (TextView) vi.findViewById(R.id.pwd_err);
        TextView user_op = (TextView) vi.findViewById(R.id.user_op);
        TextView user_id = (TextView) vi.findViewById(R.id.user_id);

        final AuditObject obj = auditListClean.get(position);

        // The stored date holds day and time separated by " - "
        date.setText(obj.getDate().split(" - ")[0]);
        // A date without the separator splits into one piece, so index 1 throws
        // ArrayIndexOutOfBoundsException.
        hour.setText(obj.getDate().split(" - ")[1]);
        pwd_err.setText("PWD. ERR: "+obj.pwd_err);
        user_op.setText(obj.getUserOperation());
        user_id.setText(obj.getId());

        return vi;
    }
}
