/*
 * Shows the signed-in user's header and a localized "language" entry that opens WelcomeActivity
 * when tapped. onCreateView opens the database helper and its handles, inflates the layout, fills
 * the header from the first user row, sets the footer, and wires the click. onDestroy closes the
 * handles opened in onCreateView.
 */
package nic.hp.manavsampada.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class PreferencesFragment extends BaseFragment {

    protected View rootView;
    String headerText;
    String userName;
    String userCode;
    String designation;


    private void loadUserHeader() {
        // "designation" is fetched, but the header uses getCurrentDesignation and never reads this
        // column.
        String[] columns = new String[]{
                "code", "name", "designation"
        };
        Cursor cursor = readableDb.query("user", columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // This layout's header view is R.id.heading, not the R.id.username used on the leave
            // and tour screens.
            TextView headingView = (TextView) rootView.findViewById(R.id.heading);
            this.userName = cursor.getString(cursor.getColumnIndex("name"));
            this.designation = getCurrentDesignation();
            this.userCode = cursor.getString(cursor.getColumnIndex("code"));
            // The name is upper-cased, but designation and code are not: "abc", "Y" and "12"
            // become "ABC-Y-12".
            this.headerText = this.userName.toUpperCase() + "-" + this.designation + "-" + this.userCode;
            headingView.setText(this.headerText);
        }
        cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_preferences, container, false);
        loadUserHeader();


        TextView textView = (TextView) rootView.findViewById(R.id.footer);
        textView.setText(getResourceValue("project_copy_right"));

        TextView changeLanguage = (TextView) rootView.findViewById(R.id.changeLanguage);
        changeLanguage.setText(getResourceValue("language"));

        // getActivity() is read when the tap happens, not when the listener is created.
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                // The value is put as the String "47", not an int, so the receiving activity has
                // to read it as a string extra.
                intent.putExtra("displayPosition", "47");
                getActivity().startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the two handles opened in onCreateView and then their helper, before the base
        // class's onDestroy.
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

}
