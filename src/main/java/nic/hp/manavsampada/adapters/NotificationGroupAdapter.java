/*
 * Feeds an ExpandableListView from a SparseArray of StatusSection groups. Each group shows its
 * title in a checkable header, and each child is one String from the group's entries, shown as a
 * text row. Group positions are looked up directly as SparseArray keys, so the adapter expects
 * keys 0 through size minus one. onGroupExpanded collapses the previously expanded group through
 * the held list view and records the new one in selectedGroup, so at most one group stays open.
 */
package nic.hp.manavsampada.adapters;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import nic.hp.manavsampada.R;

public class NotificationGroupAdapter extends BaseExpandableListAdapter {

    private final SparseArray<StatusSection> groups;
    public LayoutInflater inflater;

    public ExpandableListView listView;


    /**
     * Stays -1 until a group is first expanded.
     */
    public int selectedGroup = -1;


    public NotificationGroupAdapter(Activity act, SparseArray<StatusSection> groups, ExpandableListView eLV) {
        this.groups = groups;
        inflater = act.getLayoutInflater();
        this.listView = eLV;
    }



    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).entries.get(childPosition);
    }



    public long getChildId(int groupPosition, int childPosition) {
        // Every child reports id 0; hasStableIds returns false, so the list does not rely on these
        // ids.
        return 0;
    }


    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Entries are cast to String, so each group's entries must hold strings.
        String notification = (String) getChild(groupPosition, childPosition);


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_details2, null);
        }


        TextView notificationTV = (TextView) convertView.findViewById(R.id.notification);
        notificationTV.setText(notification);

        return convertView;
    }



    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).entries.size();
    }



    public Object getGroup(int groupPosition) {

        return groups.get(groupPosition);
    }



    public int getGroupCount() {
        return groups.size();
    }



    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }



    public void onGroupExpanded(int groupPosition) {

        // only one group stays expanded at a time
        if (groupPosition != selectedGroup)
            listView.collapseGroup(selectedGroup);

        super.onGroupExpanded(groupPosition);
        // Recorded after the super call so the next expansion knows which group to collapse.
        selectedGroup = groupPosition;
    }



    public long getGroupId(int groupPosition) {
        return 0;
    }



    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listrow_group, null);
        }
        // The root of listrow_group is cast to CheckedTextView, and its checked state mirrors
        // whether the group is expanded.
        StatusSection group = (StatusSection) getGroup(groupPosition);
        ((CheckedTextView) convertView).setText(group.title);
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }



    public boolean hasStableIds() {
        return false;
    }



    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows never report as selectable.
        return false;
    }

}
