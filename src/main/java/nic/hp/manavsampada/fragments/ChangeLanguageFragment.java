/*
 * Lets the user switch the app between the two entries of the language_drop_down resource list and
 * stores the choice through setLanguage. onCreateView opens the databases, fills the header and
 * footer, loads the spinner and preselects the current language. The submit button then saves the
 * selected position as language 0 or 1 and restarts WelcomeActivity at position 10. onDestroy
 * closes the database handles that onCreateView opened.
 */
package nic.hp.manavsampada.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.network.ConnectionDetector;

public class ChangeLanguageFragment extends BaseFragment {

	protected View rootView;
	protected Spinner languageSpinner;
	String name,designation,employeeCode,displayText;
	
	/**
	 * Spinner labels come from the language_drop_down resource values; the code below treats
	 * position 0 as language 0 and position 1 as language 1.
	 */
	private void populateLanguageSpinner() {
		ArrayAdapter<String> ad = new ArrayAdapter<String>(
				getActivity(),
				 android.R.layout.simple_spinner_item,
				getResourceValues("language_drop_down"));

		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(ad);
	}
	/**
	 * Uses the first user row and upper-cases the name, so name x, designation Clerk and code 101
	 * give X-Clerk-101. Designation comes from getCurrentDesignation, not from the table.
	 */
	private void showUserHeader() {
		String[] fieldNames = new String[] { "name","StateName", "employeeCode" };
		
		Cursor cursor = readableDb.query("user", fieldNames, null, null,
				null, null, null);
		if(cursor.moveToFirst()){
			  TextView userNameTextView=(TextView)rootView.findViewById(R.id.headerTextlang);
			  employeeCode=cursor.getString(cursor.getColumnIndex("employeeCode"));
				designation=getCurrentDesignation();
				
				name=cursor.getString(cursor.getColumnIndex("name"));
				  displayText=(name).toUpperCase()+"-"+designation+"-"+employeeCode;
				  userNameTextView.setText(displayText);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		connectivity = new ConnectionDetector(getActivity());
		dbHelper = new ManavSampadaDbHelper(getActivity());
		readableDb = dbHelper.getReadableDatabase();
		writableDb = dbHelper.getWritableDatabase();
		rootView = inflater.inflate(R.layout.fragment_change_language,
				container, false);
		showUserHeader();
		TextView footerTextView = (TextView)rootView.findViewById(R.id.footer);
		footerTextView.setText(getResourceValue("project_copy_right"));
        languageSpinner = (Spinner) rootView
				.findViewById(R.id.SpinnerChangeLanguage);
		// The adapter must be set before setSelection, which picks an index among the adapter's
		// items.
		populateLanguageSpinner();
		
		// Stored language 0 selects the first entry; any other stored value selects the second.
		if(getLanguage()==0)
			languageSpinner.setSelection(0);
		else
			languageSpinner.setSelection(1);

		Button btn_submit = (Button) rootView.findViewById(R.id.btn_submit);
		btn_submit.setText(getResourceValue("update"));
		btn_submit.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// Position 0 stores 0 and every other position stores 1, so 0 and 1 are the only
				// values ever saved.
				int lang=0;
                if(languageSpinner.getSelectedItemPosition() == 0)
                	lang=0;
                else
                	lang=1;
                	
                setLanguage(lang);
                languageSpinner.setSelection(lang);
				
				// setLanguage runs before WelcomeActivity starts, so any screen it opens that
				// reads the language sees the new value.
				Intent i = new Intent(getActivity(),
						WelcomeActivity.class);
				i.putExtra("displayPosition", "10"); 
				getActivity().startActivity(i);
			
			}

		});
		
		((TextView) rootView.findViewById(R.id.changeLanguageTV)).setText(getResourceValue("language"));
		
		return rootView;
	}
	/**
	 * Closes both handles and the helper opened in onCreateView before the fragment is torn down.
	 */
	@Override
	public void onDestroy() { 
		readableDb.close();
		writableDb.close();
		dbHelper.close();
		super.onDestroy();

	}


}
