/*
 * Lets the user wipe the app's locally stored data after a confirmation dialog. When the view is
 * created, it opens the database helper and fills the read and write handles inherited from
 * BaseFragment, then shows the dialog. Confirming drops and recreates each local table, which
 * leaves them all empty, and then opens MainActivity. Declining leaves the database untouched and
 * opens WelcomeActivity. The write handle must be set in onCreateView before a button is tapped,
 * because the confirm handler uses it directly.
 */
package nic.hp.manavsampada.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nic.hp.manavsampada.MainActivity;
import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

public class ResetFragment extends BaseFragment {
    protected View rootView;
    /**
     * Builds the dialog on the host activity and takes its title, message and button labels from
     * getResourceValue by key. Both buttons end by starting another activity, so neither choice
     * leaves the user on this fragment.
     */
    public void showResetDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getResourceValue("reset"))
                .setMessage(getResourceValue("are_you_sure"))
                .setIcon(R.mipmap.ic_logout)
                .setPositiveButton(getResourceValue("reset_yes"), new DialogInterface.OnClickListener() {
                    // Each table gets a DROP TABLE IF EXISTS followed by a CREATE TABLE. The DROP
                    // makes the CREATE succeed whether or not the table already exists, and the
                    // table ends up present but with no rows. The statements run one at a time
                    // outside any transaction. If one throws, the tables before it have already
                    // been reset and the ones after it keep their data.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        writableDb.execSQL("DROP TABLE IF EXISTS tbl_alertapprovals");
                        writableDb.execSQL("CREATE TABLE tbl_alertapprovals (StateId TEXT,DeptId TEXT,empcd TEXT,UniqueId TEXT,AlertsString TEXT,AlertsStringLocal TEXT,AlertsDate TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS tbl_pendingtask");
                        writableDb.execSQL("CREATE TABLE tbl_pendingtask (ServiceName TEXT,CountValue TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS tbl_leavebalance");
                        writableDb.execSQL("CREATE TABLE tbl_leavebalance (CurrentBalance TEXT,LeaveInProcess TEXT,LeaveTypeId TEXT,LeaveTypeName TEXT,RemainingLeaveBalance TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS tbl_orders");
                        writableDb.execSQL("CREATE TABLE tbl_orders (DeptId TEXT,StateId TEXT,docType TEXT,docid TEXT,docname TEXT,empcd TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS EmpBasInfo");
                        writableDb.execSQL("CREATE TABLE EmpBasInfo (DOB TEXT,Designation TEXT,EmployeeName TEXT,PostingOffice TEXT,eHRMSCode TEXT,establishmentOffice TEXT )");

                        // Rebuilding the user table removes every stored user row, including the
                        // employee code and password columns. Its autoincrement id starts over on
                        // the next insert.
                        writableDb.execSQL("DROP TABLE IF EXISTS user");
                        writableDb.execSQL("CREATE TABLE user (id INTEGER primary key autoincrement ,code TEXT,name TEXT,department TEXT,designation TEXT,other TEXT,employeeCode TEXT,password TEXT,StateName TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS service_data");
                        writableDb.execSQL("CREATE TABLE service_data (id INTEGER primary key autoincrement ,gname TEXT,gid TEXT,label TEXT,title TEXT,other TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS last_update");
                        writableDb.execSQL("CREATE TABLE last_update (id INTEGER primary key autoincrement ,last_update TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS leavelist");
                        writableDb.execSQL("CREATE TABLE leavelist (id INTEGER primary key autoincrement ,LeaveTypeID TEXT,LeaveTypeName TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS EmpLeaveHist");
                        // LastLeave defaults to CURRENT_DATE, so SQLite fills in today's UTC date
                        // as YYYY-MM-DD for any insert that leaves the column out.
                        writableDb.execSQL("CREATE TABLE EmpLeaveHist (id INTEGER primary key autoincrement ,StateID TEXT,EmpCode TEXT,FromDate TEXT,StartDayHalf TEXT,ToDate TEXT,LeaveTypeID TEXT,Remarks TEXT,AddressDuringLeave TEXT,TotalDays TEXT,LastLeave DATE DEFAULT CURRENT_DATE  )");

                        writableDb.execSQL("DROP TABLE IF EXISTS EmpHolidays");
                        writableDb.execSQL("CREATE TABLE EmpHolidays (id INTEGER primary key autoincrement ,TotalHolidays TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS deletependingleave");
                        writableDb.execSQL("CREATE TABLE deletependingleave (id INTEGER primary key autoincrement ,StateID TEXT,EmpLeaveHistID TEXT,DeptCode TEXT,EmpCode TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS lvcancelrqtrpt");
                        writableDb.execSQL("CREATE TABLE lvcancelrqtrpt (id INTEGER primary key autoincrement ,StateID TEXT,EmpLeaveHistID TEXT,EmpCode TEXT,DeptID TEXT,Remarks TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS cancelleaverqt");
                        writableDb.execSQL("CREATE TABLE cancelleaverqt (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,FromDate TEXT,ToDate TEXT,StartDayHalf TEXT,LeaveStatusName TEXT,Remarks TEXT,AppliedOn TEXT,AddressDuringLeave TEXT,IsForwarded TEXT,LeaveTypeName TEXT,EmployeeFullName TEXT,CancellationRequestDate TEXT,VerifiedOn TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS AcceptApprocedLeaveCancelRqst");
                        writableDb.execSQL("CREATE TABLE AcceptApprocedLeaveCancelRqst (id INTEGER primary key autoincrement ,StateCode TEXT,EmpLeaveHistID TEXT,DeptCode TEXT,ReportingOfficerID TEXT,CommentsByReportingOfficer TEXT,Remarks TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS RejectApprovedLeaveCancellationRqst");
                        writableDb.execSQL("CREATE TABLE RejectApprovedLeaveCancellationRqst (id INTEGER primary key autoincrement ,StateCode TEXT,EmpLeaveHistID TEXT,DeptCode TEXT,ReportingOfficerID TEXT,CommentsByReportingOfficer TEXT,Remarks TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS appliedleavelist");
                        writableDb.execSQL("CREATE TABLE appliedleavelist (id INTEGER primary key autoincrement ,empLeaveHistID TEXT,FromDate TEXT,ToDate TEXT,LeaveStatusName TEXT,LeaveTypeName TEXT,AppliedDate TEXT,Remarks TEXT,RptOfficerName TEXT,CommentsByReportingOfficer TEXT,AddressDuringLeave TEXT,CancelReason_AfterApproval TEXT,RptOffficerRemarks_CancelAfterApproval TEXT,CancelAfterApproval TEXT,CancellationRequestDate TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS leaverqt");
                        writableDb.execSQL("CREATE TABLE leaverqt (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,EmployeeFullName TEXT,FromDate TEXT,ToDate TEXT,LeaveTypeName TEXT,AppliedOn TEXT,StartDayHalf TEXT,Remarks TEXT,AddressDuringLeave TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS AppRejList");
                        writableDb.execSQL("CREATE TABLE AppRejList (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,FromDate TEXT,ToDate TEXT,LeaveStatus TEXT,LeaveTypeName TEXT,AppliedOn TEXT,Remarks TEXT,EmployeeFullName TEXT,AddressDuringLeave TEXT,IsForwarded TEXT,StartDayHalf TEXT,VerifiedOn TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS LvApp");
                        writableDb.execSQL("CREATE TABLE LvApp (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,StateID TEXT,VerifiedBy TEXT,CommentsByReportingOfficer TEXT,LeavestatusID TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS StatesList");
                        writableDb.execSQL("CREATE TABLE StatesList (id INTEGER primary key autoincrement ,StateID TEXT,StateName TEXT )");

                        // LvApp is reset a second time here. The DROP removes the table made a few
                        // statements earlier, so the result is the same empty table with the same
                        // columns.
                        writableDb.execSQL("DROP TABLE IF EXISTS LvApp");
                        writableDb.execSQL("CREATE TABLE LvApp (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,StateID TEXT,VerifiedBy TEXT,CommentsByReportingOfficer TEXT,LeavestatusID TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS tourlist");
                        writableDb.execSQL("CREATE TABLE tourlist (UniqueId TEXT,StateID TEXT,EmpCode TEXT,TourID TEXT,TourTitle TEXT,TourDescription TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS DepttTour");
                        // Image is declared BLOB, so inserts can store raw image bytes next to the
                        // text fields of a department tour.
                        writableDb.execSQL("CREATE TABLE DepttTour (UniqueId TEXT,StateID TEXT,EmpCode TEXT,TourTitle TEXT,Tentative TEXT,TourType TEXT,Image BLOB,Remarks TEXT,TourID TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS EMERTour");
                        // As with EmpLeaveHist, LastTour gets today's UTC date when an insert
                        // omits it.
                        writableDb.execSQL("CREATE TABLE EMERTour (UniqueId TEXT,StateID TEXT,EmpCode TEXT,TourTitle TEXT,Tentative TEXT,TourType TEXT,TourLocation TEXT,TourPurpose TEXT,TourStartDate TEXT,TourEndDate TEXT,IsSelfTour TEXT,Image BLOB,Remarks TEXT,LastTour DATE DEFAULT CURRENT_DATE  )");

                        writableDb.execSQL("DROP TABLE IF EXISTS Tourstatus");
                        writableDb.execSQL("CREATE TABLE Tourstatus (id INTEGER primary key autoincrement ,TourId TEXT,TourTitle TEXT,Location TEXT,StartDate TEXT,EndDate TEXT,AppliedDate TEXT,TourAppStatus TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS tourrqt");
                        // IsSelfTour has no declared type, which SQLite allows. It stores whatever
                        // value is inserted without converting it.
                        writableDb.execSQL("CREATE TABLE tourrqt (id INTEGER primary key autoincrement ,TourApplicationID TEXT,EmployeeName TEXT,StartDate TEXT,EndDate TEXT,TourTitle TEXT,AppliedDate TEXT,IsSelfTour )");

                        writableDb.execSQL("DROP TABLE IF EXISTS TrApp");
                        writableDb.execSQL("CREATE TABLE TrApp (id INTEGER primary key autoincrement ,TourApplicationID TEXT,StateID TEXT,ReportingOfficerID TEXT,Comments TEXT,TourApprovalStatus TEXT )");

                        writableDb.execSQL("DROP TABLE IF EXISTS languagerqt");
                        // The composite primary key allows only one row per StateId,
                        // MultipleResourceKey and ResourceKey triple. A second insert with the
                        // same three values fails unless it uses a conflict clause such as
                        // REPLACE.
                        writableDb.execSQL("CREATE TABLE languagerqt (StateId TEXT,MultipleResourceKey TEXT,ResourceKey TEXT,ResourceValue TEXT,LocalResourceValue BLOB,Sequence TEXT, PRIMARY KEY ( StateId,MultipleResourceKey,ResourceKey) )");

                        // Runs only after every table statement above has succeeded. The extra is
                        // passed as the String "1", not as an int, so the receiving activity has
                        // to read it with getStringExtra.
                        Intent resetIntent=new Intent(getActivity(),MainActivity.class);
                        resetIntent.putExtra("displayPosition","1");
                        startActivity(resetIntent);
                    }
                })
                .setNegativeButton(getResourceValue("reset_no"), new DialogInterface.OnClickListener() {
                    // Cancelling skips all the SQL, so the stored data stays as it was, and the
                    // user is sent to WelcomeActivity instead of MainActivity.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent resetIntent=new Intent(getActivity(),WelcomeActivity.class);
                        startActivity(resetIntent);
                    }
                })
                .show();
    }
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        // The confirm handler runs every DROP and CREATE through this handle.
        writableDb=dbHelper.getWritableDatabase();
        showResetDialog();
        return rootView;
    }
}
