/*
 * Hosts the app's navigation drawer and swaps the main content area among fragments chosen by an
 * integer position. onCreate builds 19 drawer rows from a string list and an icon array, sets up
 * the drawer toggle and action bar, and shows the position given in the "displayPosition" extra,
 * or 0 if there is none. Both that launch path and drawer clicks go through displayFragment, which
 * maps a position to a new fragment, puts it in frame_container, marks the row checked and closes
 * the drawer. Positions 0 to 18 match drawer rows, while 41 to 55 open screens that have no drawer
 * entry. The action bar has a refresh action, and BACK must be pressed twice within two seconds to
 * leave.
 */
package nic.hp.manavsampada;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;

import nic.hp.manavsampada.adapters.DrawerListAdapter;
import nic.hp.manavsampada.db.ListItem;
import nic.hp.manavsampada.fragments.AlertApprovalFragment;
import nic.hp.manavsampada.fragments.CancelLeaveApproveFragment;
import nic.hp.manavsampada.fragments.CancelLeaveFragment;
import nic.hp.manavsampada.fragments.CancelLeaveListFragment;
import nic.hp.manavsampada.fragments.CancelLeaveRejectFragment;
import nic.hp.manavsampada.fragments.CancelLeaveRequestsFragment;
import nic.hp.manavsampada.fragments.ChangeLanguageFragment;
import nic.hp.manavsampada.fragments.DeleteLeaveFragment;
import nic.hp.manavsampada.fragments.EmergencyTourFragment;
import nic.hp.manavsampada.fragments.FaqFragment;
import nic.hp.manavsampada.fragments.HelpFragment;
import nic.hp.manavsampada.fragments.LeaveApplyFragment;
import nic.hp.manavsampada.fragments.LeaveApproveFragment;
import nic.hp.manavsampada.fragments.LeaveBalanceFragment;
import nic.hp.manavsampada.fragments.LeaveDetailFragment;
import nic.hp.manavsampada.fragments.LeaveDetailFragment2;
import nic.hp.manavsampada.fragments.LeaveRequestFragment;
import nic.hp.manavsampada.fragments.OrdersFragment;
import nic.hp.manavsampada.fragments.PendingLeaveDetailFragment;
import nic.hp.manavsampada.fragments.PendingTaskFragment;
import nic.hp.manavsampada.fragments.PendingTourDetailFragment;
import nic.hp.manavsampada.fragments.PreferencesFragment;
import nic.hp.manavsampada.fragments.PublishedOrdersFragment;
import nic.hp.manavsampada.fragments.ReportFragment;
import nic.hp.manavsampada.fragments.ResetFragment;
import nic.hp.manavsampada.fragments.StatusFragment;
import nic.hp.manavsampada.fragments.SyncFragment;
import nic.hp.manavsampada.fragments.TourApproveFragment;
import nic.hp.manavsampada.fragments.TourDetailFragment;
import nic.hp.manavsampada.fragments.TourDetailFragment2;
import nic.hp.manavsampada.fragments.UpdateContactFragment;
import nic.hp.manavsampada.fragments.WelcomeFragment;

/**
 * The inherited fields drawer, listView, items, navMenuTitles, navMenuIcons, drawerAdapter and
 * drawerToggle are assigned in onCreate and read by the later callbacks, so those callbacks depend
 * on onCreate having run first.
 */
public class WelcomeActivity extends HomeActivity {

    /**
     * Defaults to 0, which shows WelcomeFragment; only a "displayPosition" extra holding a number
     * replaces it.
     */
    private int selectedPosition = 0;
    /**
     * Stays true for the 2000 ms after a first BACK press; a second press inside that window
     * leaves the activity.
     */
    boolean backPressedOnce = false;
    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast and sets the flag; a press at 1.5 s reaches
        // super and exits; a press at 2.5 s finds the flag cleared and only shows the toast again.
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.backPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit",
                Toast.LENGTH_SHORT).show();

        // A Handler built without arguments uses the current thread's looper, here the main
        // thread, so the flag is reset on the same thread that reads it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
         // Lets the toggle reload its drawer indicator for the new configuration, for example
         // after a rotation.
         drawerToggle.onConfigurationChanged(newConfig);
    }

    // load slide menu items
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Bundle bundle;
        bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getString("displayPosition") != null) {
                // The extra is read as a String, so a value such as "43" opens
                // LeaveApproveFragment; a non-numeric string makes Integer.parseInt throw
                // NumberFormatException.
                selectedPosition = Integer.parseInt(bundle.getString("displayPosition"));
            }
        }
        // Rows 0 to 18 are read by fixed index below, so both the title array and the icon array
        // need at least 19 entries.
        navMenuTitles = getMultipleResourceValues("nav_drawer_items");
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        drawer = findViewById(R.id.drawer_layout);
        listView = findViewById(R.id.list_slidermenu);

        items = new ArrayList<>();

        // getResourceId returns -1 when the icon array has no resource at that index, so that row
        // gets -1 as its icon id.
        items.add(new ListItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        items.add(new ListItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        items.add(new ListItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        items.add(new ListItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        items.add(new ListItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        items.add(new ListItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        items.add(new ListItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));
        items.add(new ListItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1)));
        items.add(new ListItem(navMenuTitles[8], navMenuIcons.getResourceId(8, -1)));
        items.add(new ListItem(navMenuTitles[9], navMenuIcons.getResourceId(9, -1)));
        items.add(new ListItem(navMenuTitles[10], navMenuIcons.getResourceId(10, -1)));
        items.add(new ListItem(navMenuTitles[11], navMenuIcons.getResourceId(11, -1)));
        items.add(new ListItem(navMenuTitles[12], navMenuIcons.getResourceId(12, -1)));
        items.add(new ListItem(navMenuTitles[13], navMenuIcons.getResourceId(13, -1)));
        items.add(new ListItem(navMenuTitles[14], navMenuIcons.getResourceId(14, -1)));
        items.add(new ListItem(navMenuTitles[15], navMenuIcons.getResourceId(15, -1)));
        items.add(new ListItem(navMenuTitles[16], navMenuIcons.getResourceId(16, -1)));
        items.add(new ListItem(navMenuTitles[17], navMenuIcons.getResourceId(17, -1)));
        items.add(new ListItem(navMenuTitles[18], navMenuIcons.getResourceId(18, -1)));

        // The TypedArray cannot be used after recycle, so every icon id has to be read before this
        // call.
        navMenuIcons.recycle();
        listView.setOnItemClickListener(new ItemClickListener());
        drawerAdapter = new DrawerListAdapter(getApplicationContext(),
                items);
        listView.setAdapter(drawerAdapter);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        // A color resource id is passed where a drawable is expected, and the ResourceType lint
        // check is suppressed on onCreate to allow this.
        getActionBar().setIcon(R.color.transparent);
        Drawable d=getResources().getDrawable(R.drawable.ic_launcher_asd);
        getActionBar().setBackgroundDrawable(d);

        // Both string ids give the accessibility descriptions for opening and closing the drawer.
        // R.drawable.ic_drawer is the indicator image drawn on the home button.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_drawer,R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Hides the soft keyboard when the drawer closes, but only if some view has focus,
                // because a window token is needed. HIDE_NOT_ALWAYS leaves a keyboard that was
                // shown with SHOW_FORCED open.
                InputMethodManager imm = (
                        InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Same keyboard hiding as on close, so a field under the drawer does not keep the
                // keyboard up while the menu is shown.
                InputMethodManager imm = (
                        InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

        };
        // Registers the toggle so that open and close events update the indicator and run the two
        // overrides above.
        drawer.setDrawerListener(drawerToggle);

        // When the activity is recreated, the FragmentManager restores the fragment already in the
        // container, and replacing it here would throw away that restored screen.
        if (savedInstanceState == null) {
            // on first launch display the selected nav item
            displayFragment(selectedPosition);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // Index 0 assumes R.menu.home defines at least one item. The code-set title overrides
        // whatever title the menu resource gives that item.
        menu.getItem(0).setTitle("Refresh");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home button by opening or closing the drawer. Once it returns
        // true, the switch is skipped.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // The refresh task starts only when networkChecker reports a connection; otherwise
                // the user sees the no-internet dialog and no task runs.
                if (networkChecker.isConnected()) {
                    new ServiceRefreshTask().execute();
                } else {
                    showNoInternetDialog();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The clicked row's position passes straight to displayFragment, so row n shows the fragment
     * for case n, which ties the order of nav_drawer_items to the switch cases 0 to 18.
     */
    protected class ItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            displayFragment(position);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the restore that onCreate starts, so the indicator matches whether the drawer
        // came back open or closed.
        drawerToggle.syncState();
    }

    /**
     * Ignores every title it receives, so setTitle calls do not change the action bar, whose title
     * display is also turned off in onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the refresh action while the drawer covers the content, and shows it again when
        // the menu is next prepared with the drawer closed.
        boolean visible = drawer.isDrawerOpen(listView);
        menu.findItem(R.id.action_refresh).setVisible(!visible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each call builds a new fragment instance, so a screen opened again starts with fresh state
     * instead of reusing the earlier one.
     */
    protected void displayFragment(int displayPosition) {
        Fragment fragment = null;
        // The Bundle stays empty, but attaching it means the new fragment's getArguments() returns
        // a Bundle rather than null.
        Bundle args = new Bundle();
        switch (displayPosition) {
            case 0:
                fragment = new WelcomeFragment();
                break;
            case 1:
                fragment = new LeaveApplyFragment();
                break;
            case 2:
                fragment = new LeaveDetailFragment2();
                break;
            case 3:
                fragment = new LeaveRequestFragment();
                break;
            case 4:
                fragment = new CancelLeaveListFragment();
                break;
            case 5:
                fragment = new ReportFragment();
                break;
            case 6:
                fragment = new EmergencyTourFragment();
                break;
            case 7:
               fragment = new TourDetailFragment();
                break;
            case 8:
                fragment = new TourDetailFragment2();
                break;
            case 9:
                fragment = new PreferencesFragment();
                break;
            case 10:
                fragment = new FaqFragment();
                break;
            case 11:
                fragment = new OrdersFragment();
                break;
            case 12:
                fragment = new LeaveBalanceFragment();
                break;
            case 13:
                fragment = new UpdateContactFragment();
                break;
            case 14:
                fragment = new PendingTaskFragment();
                break;
            case 15:
                fragment = new AlertApprovalFragment();
                break;
            case 16:
                fragment = new PublishedOrdersFragment();
                break;
            case 17:
                fragment = new ResetFragment();
                break;
            case 18:
                fragment = new SyncFragment();
                break;
            // Positions 41 to 55 can be reached here only through the "displayPosition" extra,
            // since the drawer list has only rows 0 to 18. Positions 50 and 52 have no case.
            case 41:
                fragment = new PendingLeaveDetailFragment();
                break;
            case 42:
                fragment = new StatusFragment();
                break;
            case 43:
                fragment = new LeaveApproveFragment();
                break;
            case 44:
                fragment = new PendingTourDetailFragment();
                break;
            case 45:
                fragment = new TourApproveFragment();
                break;
            case 46:
                fragment = new LeaveDetailFragment();
                break;
            case 47:
                fragment = new ChangeLanguageFragment();
                break;
            case 48:
                fragment = new DeleteLeaveFragment();
                break;
            case 49:
                fragment = new CancelLeaveFragment();
                break;
            case 51:
                fragment = new CancelLeaveRequestsFragment();
                break;
            case 53:
                fragment = new CancelLeaveApproveFragment();
                break;
            case 54:
                fragment = new CancelLeaveRejectFragment();
                break;
            case 55:
                fragment = new HelpFragment();
                break;


        }

        // Binds the same drawerAdapter to the list again, so its rows are redrawn before the
        // checked state is set below.
        listView.setAdapter(drawerAdapter);
        FragmentManager fragmentManager = getFragmentManager();
        // Arguments must be set before the transaction attaches the fragment, which is why this
        // comes before the commit.
        fragment.setArguments(args);
        // replace removes whatever fragment was in frame_container. Because the transaction is not
        // added to the back stack, BACK goes to onBackPressed's double-press exit instead of the
        // previous screen.
        fragmentManager.beginTransaction()
                .replace(R.id.frame_container, fragment).commit();
        // Highlights the row for the shown screen and scrolls it into view. For positions 41 to 55
        // there is no row with that index among the 19 entries.
        listView.setItemChecked(displayPosition, true);
        listView.setSelection(displayPosition);
        // Closes the drawer after every switch, including the first display from onCreate, so the
        // new screen is visible straight away.
        drawer.closeDrawer(listView);

    }


}
