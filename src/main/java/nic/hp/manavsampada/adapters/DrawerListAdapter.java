/*
 * Binds a list of ListItem entries to drawer rows, one row per entry in list order. Each row shows
 * the entry's icon, its label and, for selected entries only, a counter.
 */
package nic.hp.manavsampada.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.db.ListItem;

public class DrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ListItem> items;

    public DrawerListAdapter(Context context, ArrayList<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an entry's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses the row view the list recycles, so layout inflation only happens for new rows.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

        imgIcon.setImageResource(items.get(position).getPosition());
        txtTitle.setText(items.get(position).getLabel());

        // The counter is filled only for selected entries; for the rest it is set to GONE, so it
        // takes no room in the row.
        if(items.get(position).isSelected())
            txtCount.setText(items.get(position).getCount());
        else
            txtCount.setVisibility(View.GONE);

        return convertView;
    }
}
