/*
 * Shows one row per leave type with its name, current balance, remaining balance and leave in
 * process, each taken from its own list at the row's position. leaveInProcess is the backing list
 * given to the super class, so its size fixes the row count and the other three lists must be at
 * least as long. No labels are looked up and no language preference is read; an empty value simply
 * hides its view.
 */
package nic.hp.manavsampada.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;

public class LeaveBalanceAdapter extends ArrayAdapter<String>
{
    private final Activity activity;
    private List<String> leaveTypeNames;
    private List<String> currentBalances;
    private List<String> remainingBalances;
    private List<String> leaveInProcess;
    /**
     * Created on the first getView call; the database handles it opens are not kept in a field.
     */
    protected ManavSampadaDbHelper dbHelper;

    public LeaveBalanceAdapter(Activity context, List<String> leaveTypeNames,List<String> currentBalances,
                              List<String> remainingBalances, List<String> leaveInProcess)
    {
        // getCount comes from the size of leaveInProcess.
        super(context, R.layout.leavebalancestatus, leaveInProcess);
        this.activity = context;
        this.leaveTypeNames = leaveTypeNames;
        this.currentBalances = currentBalances;
        this.remainingBalances = remainingBalances;
        this.leaveInProcess = leaveInProcess;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated for every position without attaching to the parent.
        View rowView = inflater.inflate(R.layout.leavebalancestatus, null, false);
        if (dbHelper == null) {
            dbHelper = new ManavSampadaDbHelper(activity);
            dbHelper.getReadableDatabase();
            dbHelper.getWritableDatabase();
        }

        TextView leaveType = (TextView) rowView.findViewById(R.id.LeaveTypeName);
        // Only the value views are toggled; an empty string hides the view with GONE, and entries
        // must be non-null for the length check.
        if (leaveTypeNames.get(position).length() > 0 )
        {
            leaveType.setText(leaveTypeNames.get(position));
            leaveType.setVisibility(View.VISIBLE);
        }
        else
        {
            leaveType.setVisibility(View.GONE);
        }

        // Current balance text, hidden when empty.
        TextView currBalance = (TextView) rowView.findViewById(R.id.CurrentBalance);
        if (currentBalances.get(position).length() > 0 )
        {
            currBalance.setText(currentBalances.get(position));
            currBalance.setVisibility(View.VISIBLE);
        }
        else
        {
            currBalance.setVisibility(View.GONE);
        }

        TextView remainingBalance = (TextView) rowView.findViewById(R.id.RemainingLeaveBalance);
        // Remaining balance text, hidden when empty.
        if (remainingBalances.get(position).length() > 0 )
        {
            remainingBalance.setText(remainingBalances.get(position));
            remainingBalance.setVisibility(View.VISIBLE);
        }
        else
        {
            remainingBalance.setVisibility(View.GONE);
        }

        TextView lip = (TextView) rowView.findViewById(R.id.LeaveInProcess);
        // Leave in process, the same list that sets the row count.
        if (leaveInProcess.get(position).length() > 0 )
        {
            lip.setText(leaveInProcess.get(position));
            lip.setVisibility(View.VISIBLE);
        }
        else
        {
            lip.setVisibility(View.GONE);
        }
        // The row is returned fully built; no state is kept between calls.
        return rowView;
    }
}
