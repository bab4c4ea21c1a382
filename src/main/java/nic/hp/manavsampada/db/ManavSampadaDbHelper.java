/*
 * Creates and maintains one local SQLite database of thirty-one tables, nearly all of plain TEXT
 * columns, that other code fills and reads through this helper. The Android framework drives it:
 * onCreate builds the schema on first open. When the stored version differs from DATABASE_VERSION,
 * in either direction, the call passes through onUpgrade back into onCreate, which drops and
 * recreates every table. So any version change discards all stored rows, and no migration carries
 * data across. On every open the rollback journal is then forced and write-ahead logging turned
 * off before the connection is handed out.
 */
package nic.hp.manavsampada.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ManavSampadaDbHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's private databases folder; renaming it leaves the old file behind
     * and starts a fresh, empty database.
     */
    public static final String DATABASE_NAME = "ManavSampada.db";
    /**
     * Compared with the version stored in the database file on open. Raising or lowering it wipes
     * and rebuilds every table, so it must change whenever a CREATE statement below changes, since
     * onCreate alone never runs on an existing file.
     */
    public static final int DATABASE_VERSION = 3;

    // Drop statements run before each table is recreated
    private static final String user_service_DROP = "DROP TABLE IF EXISTS service_data";

    private static final String user_DROP = "DROP TABLE IF EXISTS user";

    private static final String user_last_update = "DROP TABLE IF EXISTS last_update";

    /**
     * Unlike the private drop statements, these six are public, so other classes can empty a
     * single table by running one, after which that table no longer exists until something creates
     * it again.
     */
    public static final String TABLE_TENTATIVE_DROP ="DROP TABLE IF EXISTS tbl_tentativetour";

    public static final String TABLE_PUBLISH_DROP ="DROP TABLE IF EXISTS tbl_publishleaveorders";

    public static final String TABLE_PENDING_DROP ="DROP TABLE IF EXISTS tbl_pendingtask";

    public static final String TABLE_APPROVAL_DROP ="DROP TABLE IF EXISTS tbl_alertapprovals";

    public static final String TABLE_LEAVEBALANCE_DROP ="DROP TABLE IF EXISTS tbl_leavebalance";

    public static final String TABLE_ORDERS_DROP ="DROP TABLE IF EXISTS tbl_orders";

    private static final String BASICINFO_DROP =

            "DROP TABLE IF EXISTS EmpBasInfo";

    private static final String StatesList_DROP ="DROP TABLE IF EXISTS StatesList";

    private static final String leavelist_DROP = "DROP TABLE IF EXISTS leavelist";

    private static final String emp_leave_DROP = "DROP TABLE IF EXISTS EmpLeaveHist";

    private static final String emp_holidays_DROP = "DROP TABLE IF EXISTS EmpHolidays";

    private static final String del_ped_leave_DROP = "DROP TABLE IF EXISTS deletependingleave";

    private static final String lv_cnl_rqt_rprts_DROP = "DROP TABLE IF EXISTS lvcancelrqtrpt";

    private static final String cnl_leave_rqt_DROP = "DROP TABLE IF EXISTS cancelleaverqt";

    private static final String lv_cnl_acpt_apprvd_DROP = "DROP TABLE IF EXISTS AcceptApprocedLeaveCancelRqst";

    private static final String rjct_apprvd_lv_cnl_rqst_DROP = "DROP TABLE IF EXISTS RejectApprovedLeaveCancellationRqst";

    private static final String appl_lv_list_DROP = "DROP TABLE IF EXISTS appliedleavelist";

    private static final String leaverqt_DROP = "DROP TABLE IF EXISTS leaverqt";

    private static final String APR_REJ_LIST_DROP = "DROP TABLE IF EXISTS AppRejList";

    private static final String Lv_app_DROP = "DROP TABLE IF EXISTS LvApp";

    //Tour Management

    private static final String tour_list_DROP = "DROP TABLE IF EXISTS tourlist";
    private static final String depttour_DROP = "DROP TABLE IF EXISTS DepttTour";
    private static final String emertour_DROP = "DROP TABLE IF EXISTS EMERTour";
    private static final String tourstatus_DROP = "DROP TABLE IF EXISTS Tourstatus";
    private static final String tour_rqt_DROP = "DROP TABLE IF EXISTS tourrqt";

    private static final String TourApp_DROP = "DROP TABLE IF EXISTS TrApp";

    //FAQ

    private static final String FAQ_rqt_DROP = "DROP TABLE IF EXISTS FAQrqt";

    //Languages

    private static final String lang_DROP =

            "DROP TABLE IF EXISTS languagerqt";

    /**
     * A null cursor factory selects the default cursors; the file is neither opened nor created
     * here but on the first getReadableDatabase or getWritableDatabase call.
     */
    public ManavSampadaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Every CREATE is preceded by its DROP IF EXISTS because onUpgrade reuses this method on a
        // database whose tables already exist; without the drops the first CREATE would fail with
        // a table-already-exists error. On a brand-new file the drops do nothing.
        database.execSQL(TABLE_TENTATIVE_DROP);
        // AUTOINCREMENT makes id a rowid alias that never reuses a value during the table's life;
        // dropping the table clears its counter, so ids start again at 1 after a version change.
        database.execSQL("CREATE TABLE tbl_tentativetour (id INTEGER primary key autoincrement ,TourID TEXT,TourDetail TEXT )");

        database.execSQL(TABLE_PUBLISH_DROP);
        // Tables declared with no key, like this one, accept identical rows, so inserting the same
        // list twice stores every row twice unless callers delete first.
        database.execSQL("CREATE TABLE tbl_publishleaveorders (DeptId TEXT,StateId TEXT,DocId TEXT,DocName TEXT,empcd TEXT )");

        database.execSQL(TABLE_PENDING_DROP);
        database.execSQL("CREATE TABLE tbl_pendingtask (ServiceName TEXT,CountValue TEXT )");

        database.execSQL(TABLE_APPROVAL_DROP);
        database.execSQL("CREATE TABLE tbl_alertapprovals (StateId TEXT,DeptId TEXT,empcd TEXT,UniqueId TEXT,AlertsString TEXT,AlertsStringLocal TEXT,AlertsDate TEXT )");

        database.execSQL(TABLE_LEAVEBALANCE_DROP);
        database.execSQL("CREATE TABLE tbl_leavebalance (CurrentBalance TEXT,LeaveInProcess TEXT,LeaveTypeId TEXT,LeaveTypeName TEXT,RemainingLeaveBalance TEXT )");

        database.execSQL(TABLE_ORDERS_DROP);
        database.execSQL("CREATE TABLE tbl_orders (DeptId TEXT,StateId TEXT,docType TEXT,docid TEXT,docname TEXT,empcd TEXT )");

        database.execSQL(BASICINFO_DROP);
        database.execSQL("CREATE TABLE EmpBasInfo (DOB TEXT,Designation TEXT,EmployeeName TEXT,PostingOffice TEXT,eHRMSCode TEXT,establishmentOffice TEXT )");

        database.execSQL(StatesList_DROP);
        database.execSQL("CREATE TABLE StatesList (id INTEGER primary key autoincrement ,StateID TEXT,StateName TEXT )");

        database.execSQL(user_DROP);
        database.execSQL("CREATE TABLE user (id INTEGER primary key autoincrement ,code TEXT,name TEXT,department TEXT,designation TEXT,other TEXT,employeeCode TEXT,password TEXT,StateName TEXT )");

        database.execSQL(user_service_DROP);
        database.execSQL("CREATE TABLE service_data (id INTEGER primary key autoincrement ,gname TEXT,gid TEXT,label TEXT,title TEXT,other TEXT )");

        database.execSQL(user_last_update);
        database.execSQL("CREATE TABLE last_update (id INTEGER primary key autoincrement ,last_update TEXT )");

        database.execSQL(leavelist_DROP);
        database.execSQL("CREATE TABLE leavelist (id INTEGER primary key autoincrement ,LeaveTypeID TEXT,LeaveTypeName TEXT )");

        database.execSQL(emp_leave_DROP);
        // LastLeave takes SQLite's CURRENT_DATE when an insert leaves it out, which is the UTC
        // date as YYYY-MM-DD text, so near midnight it can differ from the device's local date.
        database.execSQL("CREATE TABLE EmpLeaveHist (id INTEGER primary key autoincrement ,StateID TEXT,EmpCode TEXT,FromDate TEXT,StartDayHalf TEXT,ToDate TEXT,LeaveTypeID TEXT,Remarks TEXT,AddressDuringLeave TEXT,TotalDays TEXT,LastLeave DATE DEFAULT CURRENT_DATE  )");

        database.execSQL(emp_holidays_DROP);
        database.execSQL("CREATE TABLE EmpHolidays (id INTEGER primary key autoincrement ,TotalHolidays TEXT )");

        database.execSQL(del_ped_leave_DROP);
        database.execSQL("CREATE TABLE deletependingleave (id INTEGER primary key autoincrement ,StateID TEXT,EmpLeaveHistID TEXT,DeptCode TEXT,EmpCode TEXT )");

        database.execSQL(lv_cnl_rqt_rprts_DROP);
        database.execSQL("CREATE TABLE lvcancelrqtrpt (id INTEGER primary key autoincrement ,StateID TEXT,EmpLeaveHistID TEXT,EmpCode TEXT,DeptID TEXT,Remarks TEXT )");

        database.execSQL(cnl_leave_rqt_DROP);
        database.execSQL("CREATE TABLE cancelleaverqt (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,FromDate TEXT,ToDate TEXT,StartDayHalf TEXT,LeaveStatusName TEXT,Remarks TEXT,AppliedOn TEXT,AddressDuringLeave TEXT,IsForwarded TEXT,LeaveTypeName TEXT,EmployeeFullName TEXT,CancellationRequestDate TEXT,VerifiedOn TEXT )");

        database.execSQL(lv_cnl_acpt_apprvd_DROP);
        database.execSQL("CREATE TABLE AcceptApprocedLeaveCancelRqst (id INTEGER primary key autoincrement ,StateCode TEXT,EmpLeaveHistID TEXT,DeptCode TEXT,ReportingOfficerID TEXT,CommentsByReportingOfficer TEXT,Remarks TEXT )");

        database.execSQL(rjct_apprvd_lv_cnl_rqst_DROP);
        database.execSQL("CREATE TABLE RejectApprovedLeaveCancellationRqst (id INTEGER primary key autoincrement ,StateCode TEXT,EmpLeaveHistID TEXT,DeptCode TEXT,ReportingOfficerID TEXT,CommentsByReportingOfficer TEXT,Remarks TEXT )");

        database.execSQL(appl_lv_list_DROP);
        database.execSQL("CREATE TABLE appliedleavelist (id INTEGER primary key autoincrement ,empLeaveHistID TEXT,FromDate TEXT,ToDate TEXT,LeaveStatusName TEXT,LeaveTypeName TEXT,AppliedDate TEXT,Remarks TEXT,RptOfficerName TEXT,CommentsByReportingOfficer TEXT,AddressDuringLeave TEXT,CancelReason_AfterApproval TEXT,RptOffficerRemarks_CancelAfterApproval TEXT,CancelAfterApproval TEXT,CancellationRequestDate TEXT )");

        database.execSQL(leaverqt_DROP);
        database.execSQL("CREATE TABLE leaverqt (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,EmployeeFullName TEXT,FromDate TEXT,ToDate TEXT,LeaveTypeName TEXT,AppliedOn TEXT,StartDayHalf TEXT,Remarks TEXT,AddressDuringLeave TEXT )");

        database.execSQL(APR_REJ_LIST_DROP);
        database.execSQL("CREATE TABLE AppRejList (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,FromDate TEXT,ToDate TEXT,LeaveStatus TEXT,LeaveTypeName TEXT,AppliedOn TEXT,Remarks TEXT,EmployeeFullName TEXT,AddressDuringLeave TEXT,IsForwarded TEXT,StartDayHalf TEXT,VerifiedOn TEXT )");

        database.execSQL(Lv_app_DROP);
        database.execSQL("CREATE TABLE LvApp (id INTEGER primary key autoincrement ,EmpLeaveHistID TEXT,StateID TEXT,VerifiedBy TEXT,CommentsByReportingOfficer TEXT,LeavestatusID TEXT )");

        //Tour Management

        database.execSQL(tour_list_DROP);
        database.execSQL("CREATE TABLE tourlist (UniqueId TEXT,StateID TEXT,EmpCode TEXT,TourID TEXT,TourTitle TEXT,TourDescription TEXT )");

        database.execSQL(depttour_DROP);
        database.execSQL("CREATE TABLE DepttTour (UniqueId TEXT,StateID TEXT,EmpCode TEXT,TourTitle TEXT,Tentative TEXT,TourType TEXT,Image BLOB,Remarks TEXT,TourID TEXT )");

        database.execSQL(emertour_DROP);
        database.execSQL("CREATE TABLE EMERTour (UniqueId TEXT,StateID TEXT,EmpCode TEXT,TourTitle TEXT,Tentative TEXT,TourType TEXT,TourLocation TEXT,TourPurpose TEXT,TourStartDate TEXT,TourEndDate TEXT,IsSelfTour TEXT,Image BLOB,Remarks TEXT,LastTour DATE DEFAULT CURRENT_DATE  )");

        database.execSQL(tourstatus_DROP);
        database.execSQL("CREATE TABLE Tourstatus (id INTEGER primary key autoincrement ,TourId TEXT,TourTitle TEXT,Location TEXT,StartDate TEXT,EndDate TEXT,AppliedDate TEXT,TourAppStatus TEXT )");

        database.execSQL(tour_rqt_DROP);
        // IsSelfTour is declared without a type, so SQLite gives it no affinity and keeps each
        // value in the storage class it was inserted with; a flag written as the text '1' will not
        // match the integer 1 in a WHERE clause.
        database.execSQL("CREATE TABLE tourrqt (id INTEGER primary key autoincrement ,TourApplicationID TEXT,EmployeeName TEXT,StartDate TEXT,EndDate TEXT,TourTitle TEXT,AppliedDate TEXT,IsSelfTour )");

        database.execSQL(TourApp_DROP);
        database.execSQL("CREATE TABLE TrApp (id INTEGER primary key autoincrement ,TourApplicationID TEXT,StateID TEXT,ReportingOfficerID TEXT,Comments TEXT,TourApprovalStatus TEXT )");

        //FAQ

        database.execSQL(FAQ_rqt_DROP);
        database.execSQL("CREATE TABLE FAQrqt (id INTEGER primary key autoincrement ,Question TEXT,Answer TEXT )");

        //Languages
        database.execSQL(lang_DROP);
        // The three-column primary key lets one resource key hold a separate value per state and
        // key group, but a second plain insert of the same StateId, MultipleResourceKey and
        // ResourceKey triple fails with a constraint error, so replacing an entry needs an update
        // or a replace-on-conflict insert.
        database.execSQL("CREATE TABLE languagerqt (StateId TEXT,MultipleResourceKey TEXT,ResourceKey TEXT,ResourceValue TEXT,LocalResourceValue BLOB,Sequence TEXT, PRIMARY KEY ( StateId,MultipleResourceKey,ResourceKey) )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Rebuilds from scratch instead of migrating: with DATABASE_VERSION at 3, a device holding
        // a version 2 file gets the current schema but loses every row, including any saved user
        // row. SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back
        // the whole rebuild and leaves the stored version unchanged.
        onCreate(db);
    }

    /**
     * The override matters because SQLiteOpenHelper's default onDowngrade throws, which would
     * leave the database unopenable after installing a build with a lower version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates all tables, as an upgrade does
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Runs on every open, after any create or version change has finished, so the journal settings
     * apply whether or not the schema was just rebuilt.
     */
    @Override
    public void onOpen(SQLiteDatabase db){
        // Use the rollback journal instead of write-ahead logging
        Cursor cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null);
        cursor.moveToFirst();
        // Closing frees the cursor; the single row naming the resulting mode is not read.
        cursor.close();
        super.onOpen(db);
        // Applied last, so on platforms where write-ahead logging is on by default the connection
        // pool also leaves that mode and keeps to the rollback journal set above.
        db.disableWriteAheadLogging();
    }
}
