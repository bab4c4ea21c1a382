/*
 * Runs a form for applying for an emergency tour: the user picks a national or international title
 * and an actual or tentative type, enters location, purpose, dates and remarks, and takes a camera
 * photo. onCreateView opens the databases, fills labels and wires the listeners. Picking an actual
 * tour starts TentativeTourTask, which hands the tentative-tour service to storeRows with the
 * tbl_tentativetour table, and the spinner is filled from that table so that its positions index
 * the parallel tentativeIds list. Submitting runs validateForm, then SubmitTask posts the form and
 * the Base64 photo through submitTour on a background thread. When the reply message reports
 * success, the same tour is also written to the local EMERTour table and the app returns to
 * WelcomeActivity.
 */
package nic.hp.manavsampada.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nic.hp.manavsampada.R;
import nic.hp.manavsampada.WelcomeActivity;
import nic.hp.manavsampada.db.ManavSampadaDbHelper;
import nic.hp.manavsampada.utils.ConnectionDetector;

import org.json.JSONObject;

public class EmergencyTourFragment extends BaseFragment {

    /**
     * cameraView is the tap target that launches the camera; resultImage holds the scaled photo,
     * and its drawable being non-null is what validateForm treats as "photo taken".
     */
    ImageView cameraView;
    ImageView resultImage;

    RadioGroup titleGroup;
    RadioGroup typeGroup;
    RadioButton nationalButton;
    RadioButton internationalButton;
    RadioButton actualButton;
    RadioButton tentativeButton;

    /**
     * Codes sent to the server: tourTitle is "N" or "I" and tourType is "2" for actual or "1" for
     * tentative, set only by the radio group listeners in onCreateView, so they stay null until a
     * button is checked.
     */
    String tourTitle;
    String tourType;

    protected Spinner tentativeSpinner;
    ArrayAdapter<String> tentativeAdapter;
    String tentativeDetail;
    String selectedTentativeId;
    String[] tentativeItems;

    protected View rootView;

    protected EditText fromDate;
    protected EditText toDate;
    protected EditText location;
    protected EditText purpose;
    protected EditText remarks;

    protected String currentDate;

    protected Button submitButton;

    String headerTitle;
    String userName;
    String userCode;
    String userDesignation;
    /**
     * Last dates chosen in the pickers, in dd-MM-yyyy form; submission reads the EditText contents
     * instead.
     */
    protected String fromDateValue = "";
    protected String toDateValue = "";

    /**
     * Parallel lists filled together by loadTentativeTours, so index i of tentativeDetails (shown
     * in the spinner) and index i of tentativeIds (sent to the server) describe the same tour.
     */
    ArrayList<String> tentativeDetails = new ArrayList<>();
    ArrayList<String> tentativeIds = new ArrayList<>();

    /**
     * Only ever "Y" in this class; sent as IsSelfTour and stored in the local row.
     */
    String selfTour = "Y";

    /**
     * Formats the picked start date as dd-MM-yyyy and also copies it into the end date, so each
     * new start date resets the end date to the same day.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            String yearx = String.valueOf(year);
            // DatePicker months are zero-based, so month index 2 becomes m = 3; month < 9 means m
            // is at most 9 and needs a leading zero, giving "03", while index 9 gives "10"
            // unpadded.
            int m = month + 1;
            String monthx = String.valueOf(m);
            if (month < 9)
                monthx = "0" + monthx;
            String dayx = String.valueOf(dayOfMonth);
            // Days below 10 are padded the same way, so day 5 becomes "05", keeping the value in
            // the two-digit form the toDate click handler later splits on "-".
            if (dayOfMonth < 10)
                dayx = "0" + dayx;
            fromDateValue = dayx + "-" + monthx + "-" + yearx;
            fromDate.setText(fromDateValue);
            toDate.setText(fromDate.getText().toString());
        }
    };

    /**
     * Same dd-MM-yyyy formatting as the start listener, but it writes only the end date and leaves
     * the start date alone.
     */
    private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            String yearx = String.valueOf(year);
            int m = month + 1;
            String monthx = String.valueOf(m);
            if (month < 9)
                monthx = "0" + monthx;
            String dayx = String.valueOf(dayOfMonth);
            if (dayOfMonth < 10)
                dayx = "0" + dayx;
            toDateValue = dayx + "-" + monthx + "-" + yearx;
            toDate.setText(toDateValue);

        }
    };

    /**
     * Fits the bitmap inside a size-by-size square while keeping its aspect ratio: the longer side
     * becomes size and the shorter side is scaled down. A 400x300 image with size 512 has ratio
     * 1.333, so it becomes 512x384; a 300x400 image has ratio 0.75 and becomes 384x512; a square
     * image takes the else branch and becomes 512x512.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float aspectRatio = bitmap.getWidth() /
                (float) bitmap.getHeight();
        int width = size;
        int height = size;
        if (aspectRatio > 1) {
            height = (int) (width / aspectRatio);
        } else {
            width = (int) (height * aspectRatio);
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private void openCamera() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 1564 is what onActivityResult checks before reading the photo, so both
        // places must use the same number.
        startActivityForResult(cameraIntent, 1564);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one message for
     * it; only when every check passes does it return true and submission go ahead.
     */
    private boolean validateForm() {
        boolean valid;

        if (titleGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getActivity(), "Select Tour Title", Toast.LENGTH_LONG).show();
            valid = false;
        } else if (typeGroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getActivity(), "Select Tour Type", Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (actualButton.isChecked() && tentativeSpinner.getCount() == 0) {
            Toast.makeText(getActivity(), "Select Value From Tentative", Toast.LENGTH_LONG).show();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Manav Sampada");
            alertDialogBuilder
                    .setMessage("Select Value From Tentative")
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            valid = false;
        } else if (location.getText().toString().length() == 0) {
            valid = false;
            Toast.makeText(getActivity(), "Enter Location", Toast.LENGTH_SHORT).show();
        } else if (purpose.getText().toString().length() == 0) {
            valid = false;
            Toast.makeText(getActivity(), "Enter Purpose", Toast.LENGTH_SHORT).show();
        } else if (!isValidDate(fromDate.getText().toString())) {
            valid = false;
            Toast.makeText(getActivity(), "Enter Correct Date", Toast.LENGTH_SHORT).show();
        } else if (!isValidDate(toDate.getText().toString())) {
            valid = false;
            Toast.makeText(getActivity(), " Enter Correct Date", Toast.LENGTH_SHORT).show();
        } else if (remarks.getText().toString().length() == 0) {
            valid = false;
            Toast.makeText(getActivity(), "Enter Remarks", Toast.LENGTH_SHORT).show();
        } else if (resultImage.getDrawable() == null) {
            valid = false;
            Toast.makeText(getActivity(), "Click Image/Photo", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Runs on SubmitTask's background thread and returns either the raw response body or a string
     * starting "Error " when any exception occurs. It also sets the inherited responseCode, which
     * SubmitTask checks before parsing the body as JSON.
     */
    private String submitTour(String apiLink) {

        String stateId = getStateName();
        String employeeCode = getEmployeeCode();
        String tourTitle1 = tourTitle;
        String tourType1 = tourType;
        String tourLocation1 = location.getText().toString();
        String tourPurpose1 = purpose.getText().toString();
        String tourFromDate1 = fromDate.getText().toString();
        String tourToDate1 = toDate.getText().toString();
        String remarks1 = remarks.getText().toString();
        String tentative = "";
        // For actual tours the server gets the id at the spinner's selected position, which relies
        // on tentativeIds still being parallel to the spinner's items; tentative tours send an
        // empty string.
        if (actualButton.isChecked()) {
            tentative = tentativeIds.get(tentativeSpinner.getSelectedItemPosition());
        }

        try {
            URL url = new URL(apiLink);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout is 10 seconds and connect timeout 15 seconds, so a stalled server turns
            // into an IOException caught below rather than a hung task.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Re-encodes the displayed, already scaled photo as JPEG at quality 100 and Base64
            // with DEFAULT flags, then sends it as the image parameter with a fixed ".jpg"
            // extension.
            Bitmap bitmap = ((BitmapDrawable) resultImage.getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

            // Uri.Builder is used only to produce a form-encoded query string, which is written as
            // the POST body rather than appended to the URL.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("StateID", stateId)
                    .appendQueryParameter("EmpCode", employeeCode)
                    .appendQueryParameter("TourTitle", tourTitle1)
                    .appendQueryParameter("TourType", tourType1)
                    .appendQueryParameter("Tentative", tentative)
                    .appendQueryParameter("TourLocation", tourLocation1)
                    .appendQueryParameter("TourPurpose", tourPurpose1)
                    .appendQueryParameter("TourStartDate", tourFromDate1)
                    .appendQueryParameter("TourEndDate", tourToDate1)
                    .appendQueryParameter("IsSelfTour", selfTour)
                    .appendQueryParameter("Remarks", remarks1)
                    .appendQueryParameter("AttachmentExt", ".jpg")
                    .appendQueryParameter("image", encodedImage);

            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            // responseCode is read before the body, and getInputStream throws for error statuses,
            // which lands in the IOException branch and returns the "Error " string.
            responseCode = conn.getResponseCode();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            String json = readStream(in);
            return json;

        } catch (MalformedURLException e) {
            return "Error " + e.toString();
        } catch (ProtocolException e1) {
            return "Error " + e1.toString();
        } catch (IOException e2) {
            return "Error " + e2.toString();
        } catch (Exception e3) {
            return "Error " + e3.toString();
        }
    }

    /**
     * Fills the header with NAME-designation-code from the first row of the local user table; if
     * the table is empty the header keeps its layout text and the user fields stay null.
     */
    @SuppressLint("DefaultLocale")
    private void loadUserInfo() {
        String[] projection = {"code", "name", "designation"};
        Cursor cursor = readableDb.query("user", projection, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            TextView headerView = rootView.findViewById(R.id.headerText);
            userName = cursor.getString(cursor.getColumnIndex("name"));
            // The designation comes from getCurrentDesignation rather than from the designation
            // column in the projection.
            userDesignation = getCurrentDesignation();
            userCode = cursor.getString(cursor.getColumnIndex("code"));

            headerTitle = userName.toUpperCase() + "-" + userDesignation + "-" + userCode;
            headerView.setText(headerTitle);
        }

        cursor.close();
    }

    /**
     * Accepts day 1 to 31 and month 1 to 12, each with an optional leading zero, and a year from
     * 1900 to 2099, separated by dashes. It checks format and field ranges only, so day 31 passes
     * for any month.
     */
    private boolean isValidDate(String dateToValidate) {
        String fromDatePattern = "(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d)";
        Pattern pattern = Pattern.compile(fromDatePattern);
        Matcher matcher = pattern.matcher(dateToValidate);
        return matcher.matches();
    }

    /**
     * Takes the thumbnail bitmap from the camera result extras, writes it at full quality to a
     * timestamp-named .jpg in external storage, and shows a copy scaled to at most 512 pixels on
     * its longer side in resultImage. A failed file write is only logged, and the photo is still
     * shown.
     */
    private void saveCapturedImage(Intent data) {
        Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        Bitmap scaledBitmap = scaleBitmap(imageBitmap, 512);

        long timeStamp = System.currentTimeMillis();
        File f = new File(Environment.getExternalStorageDirectory(), timeStamp + ".jpg");
        try {
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bytes.toByteArray());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        resultImage.setImageBitmap(scaledBitmap);
        Bitmap bitmap = ((BitmapDrawable) resultImage.getDrawable()).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    }

    public void loadTentativeSpinner() {
        // Rebuilds the spinner from the current rows of tbl_tentativetour; this refreshes
        // tentativeIds too, so spinner positions and ids stay aligned after each reload.
        tentativeItems = loadTentativeTours();

        tentativeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_layout, tentativeItems);
        tentativeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tentativeAdapter.notifyDataSetChanged();

        tentativeSpinner.setAdapter(tentativeAdapter);
    }

    /**
     * Stores the same fields as submitTour in the local EMERTour table, keyed by the current time
     * in milliseconds. The photo is stored as raw JPEG bytes rather than Base64, and any exception
     * inside the try makes it return false instead of throwing.
     */
    protected boolean saveTourLocally() {
        String stateId = getStateName();
        String employeeCode = getEmployeeCode();
        String tourTitle1 = tourTitle;
        String tourType1 = tourType;
        String tourLocation1 = location.getText().toString();
        String tourPurpose1 = purpose.getText().toString();
        String tourFromDate1 = fromDate.getText().toString();
        String tourToDate1 = toDate.getText().toString();
        String remarks1 = remarks.getText().toString();
        String tentative = "";
        if (actualButton.isChecked()) {
            tentative = tentativeIds.get(tentativeSpinner.getSelectedItemPosition());
        }
        try {
            Bitmap bitmap = ((BitmapDrawable) resultImage.getDrawable()).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            ContentValues values = new ContentValues();
            values.put("UniqueId", System.currentTimeMillis());
            values.put("StateID", stateId);
            values.put("EmpCode", employeeCode);
            values.put("TourTitle", tourTitle1);
            values.put("TourType", tourType1);
            values.put("Tentative", tentative);
            values.put("TourLocation", tourLocation1);
            values.put("TourPurpose", tourPurpose1);
            values.put("TourStartDate", tourFromDate1);
            values.put("TourEndDate", tourToDate1);
            values.put("IsSelfTour", selfTour);
            values.put("Image", b);
            values.put("Remarks", remarks1);

            writableDb.insert("EMERTour", null, values);
            values.clear();

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Clears both parallel lists and refills them from every row of tbl_tentativetour, in cursor
     * order, returning the details as the spinner's item array. An empty table gives an empty
     * array, which validateForm rejects for actual tours.
     */
    public String[] loadTentativeTours() {
        tentativeDetails.clear();
        tentativeIds.clear();

        String tourDetail;
        Cursor c = readableDb.rawQuery("select * from tbl_tentativetour", null);
        if (c.moveToFirst()) {
            do {
                tourDetail = c.getString(c.getColumnIndex("TourDetail"));
                String tourId = c.getString(c.getColumnIndex("TourID"));

                tentativeDetails.add(tourDetail);
                tentativeIds.add(tourId);
            } while (c.moveToNext());
        }
        c.close();
        String[] strArr = new String[tentativeDetails.size()];
        return tentativeDetails.toArray(strArr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled captures and results for other request codes, so resultImage keeps
        // whatever photo it had.
        if (resultCode == Activity.RESULT_OK && requestCode == 1564) {
            saveCapturedImage(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The databases are opened before anything else because loadUserInfo, called just after
        // inflating, queries readableDb.
        connectivity = new ConnectionDetector(getActivity());
        dbHelper = new ManavSampadaDbHelper(getActivity());
        readableDb = dbHelper.getReadableDatabase();
        writableDb = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_emergency, container, false);

        loadUserInfo();

        TextView tourHeader = rootView.findViewById(R.id.headerTexttour);
        // The last-tour line is hidden when getLastTourText returns null or empty, and shown with
        // that text otherwise.
        if (getLastTourText() == null || getLastTourText().isEmpty()) {
            tourHeader.setVisibility(View.GONE);
        } else {
            tourHeader.setVisibility(View.VISIBLE);
            tourHeader.setText(getLastTourText());
        }

        TextView footer = rootView.findViewById(R.id.footer);
        footer.setText(getResourceValue("project_copy_right"));

        TextView tourtitletv = rootView.findViewById(R.id.tourtitletv);
        tourtitletv.setText(getResourceValue("tourtitle"));
        TextView tourtypetv = rootView.findViewById(R.id.tourtypetv);
        tourtypetv.setText(getResourceValue("tourtype"));
        TextView TentativeTv = rootView.findViewById(R.id.TentativeTv);
        TentativeTv.setText(getResourceValue("tentative"));
        TextView CameraTv = rootView.findViewById(R.id.CameraTv);
        CameraTv.setText(getResourceValue("upload"));
        TextView placeFrom = rootView.findViewById(R.id.placeFrom);
        placeFrom.setText(getResourceValue("Tour_Location"));
        location = rootView.findViewById(R.id.EditTextPlacefrom);
        location.setHint(getResourceValue("Tour_Location"));
        TextView tourpurpose = rootView.findViewById(R.id.tourpurpose);
        tourpurpose.setText(getResourceValue("Tour_Purpose"));
        purpose = rootView.findViewById(R.id.EditTexttourpurpose);
        purpose.setHint(getResourceValue("Tour_Purpose"));
        TextView tourFrom = rootView.findViewById(R.id.tourFrom);
        tourFrom.setText(getResourceValue("Tour_Start_Date"));
        TextView tourTo = rootView.findViewById(R.id.tourTo);
        tourTo.setText(getResourceValue("Tour_End_Date"));
        TextView RemarksTv = rootView.findViewById(R.id.RemarksTv);
        RemarksTv.setText(getResourceValue("Remarks"));
        remarks = rootView.findViewById(R.id.EditTextRemarks);
        remarks.setHint(getResourceValue("Remarks"));

        titleGroup = rootView.findViewById(R.id.tourtitleRadioGroup);
        typeGroup = rootView.findViewById(R.id.tourtypeRadioGroup);
        nationalButton = rootView.findViewById(R.id.rbnational);
        internationalButton = rootView.findViewById(R.id.rbinternational);
        actualButton = rootView.findViewById(R.id.rbActual);
        tentativeButton = rootView.findViewById(R.id.rbTentative);
        nationalButton.setText(getResourceValue("national"));
        internationalButton.setText(getResourceValue("international"));
        actualButton.setText(getResourceValue("actual"));
        tentativeButton.setText(getResourceValue("tentative"));

        final LinearLayout tentativeLayout = rootView.findViewById(R.id.Tentativelayout);
        tentativeSpinner = rootView.findViewById(R.id.SpinnerChooseTentative);
        tentativeSpinner.setAdapter(null);
        tentativeLayout.setVisibility(View.GONE);
        // Clearing both groups leaves their checked ids at -1, which validateForm treats as "not
        // selected" until the user picks.
        titleGroup.clearCheck();
        typeGroup.clearCheck();
        titleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Check which radio button was clicked
                if (checkedId == R.id.rbnational) {
                    tourTitle = "N";
                }
                if (checkedId == R.id.rbinternational) {
                    tourTitle = "I";
                }
            }
        });

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Check which radio button was clicked
                if (checkedId == R.id.rbActual) {
                    tourType = "2";
                    tentativeLayout.setVisibility(View.VISIBLE);
                    if (connectivity.isConnected()) {
                        new TentativeTourTask().execute();
                        loadTentativeSpinner();
                    } else {
                        Toast.makeText(getActivity(), "No Internet Connection Found !", Toast.LENGTH_LONG).show();
                    }
                }
                if (checkedId == R.id.rbTentative) {
                    tourType = "1";
                    // Choosing tentative drops the adapter and hides the section, so an earlier
                    // actual selection leaves no stale tour on screen.
                    tentativeSpinner.setAdapter(null);
                    tentativeLayout.setVisibility(View.GONE);
                }
            }
        });
        tentativeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the id and detail at the chosen index; submitTour and saveTourLocally
                // read the spinner position directly instead of these fields.
                selectedTentativeId = tentativeIds.get(position);
                tentativeDetail = tentativeDetails.get(tentativeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitButton = rootView.findViewById(R.id.submitButtonEmer);
        submitButton.setText(getResourceValue("button_apply"));
        fromDate = rootView.findViewById(R.id.EditTextTourfrom);
        toDate = rootView.findViewById(R.id.EditTexttourto);
        location = rootView.findViewById(R.id.EditTextPlacefrom);
        purpose = rootView.findViewById(R.id.EditTexttourpurpose);
        cameraView = rootView.findViewById(R.id.imgViewcamera);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        resultImage = rootView.findViewById(R.id.imgViewresult);

        // Both date fields start as today's date from formatDate(2); the toDate picker depends on
        // the start field holding three dash-separated numbers in day-month-year order.
        currentDate = formatDate(2);
        fromDate.setText(currentDate);

        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-date picker opens on today and its minimum date is now, so past days
                // can't be chosen; the dialog can only be closed by picking or its own buttons,
                // not by tapping outside.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), R.style.AppTheme,
                        fromDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                Date currentDate = cal.getTime();
                long minDate = currentDate.getTime();
                dpd.getDatePicker().setMinDate(minDate);
                dpd.setCancelable(false);
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.setTitle("Select the date");
                dpd.show();
            }
        });

        toDate.setText(currentDate);
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), R.style.AppTheme,
                        toDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                // Splits the start field into day, month and year and moves the calendar there
                // (month minus one, since Calendar months are zero-based), so the end date can't
                // be earlier than the start date. Text not in that form would make parseInt or the
                // array index throw.
                String fromDateValueone = fromDate.getText().toString();
                String fromdateelement[] = fromDateValueone.split("-");
                cal.set(Integer.parseInt(fromdateelement[2]), Integer.parseInt(fromdateelement[1]) - 1, Integer.parseInt(fromdateelement[0]));
                Date startDate = cal.getTime();
                long minDate = startDate.getTime();
                dpd.getDatePicker().setMinDate(minDate);
                dpd.setCancelable(false);
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.setTitle("Select the date");
                dpd.show();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validation runs first so the network is only touched for a complete form;
                // offline submissions show the no-internet dialog and are not saved.
                if (validateForm()) {
                    if (connectivity.isConnected()) {
                        new SubmitTask().execute();
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        readableDb.close();
        writableDb.close();
        dbHelper.close();
        super.onDestroy();
    }

    // fetches the employee's tentative tours, from which an actual tour is chosen
    @SuppressLint("StaticFieldLeak")
    class TentativeTourTask extends AsyncTask<Void, Void, String> {

        /**
         * Builds the service URL from the string resource with StateId and EmpCode appended as a
         * query, and hands it to storeRows with the table tbl_tentativetour and the TourID and
         * TourDetail columns. The returned string is not used; onPostExecute simply reloads the
         * spinner from the table.
         */
        @Override
        protected String doInBackground(Void... params) {
            return storeRows(getResources().getString(R.string.tentativetourlist) + "StateId=" + getStateName()
                    + "&EmpCode=" + getEmployeeCode(), "TentativeTour", "tbl_tentativetour", "TourID", "TourDetail");
        }

        @Override
        protected void onPostExecute(String result) {
            loadTentativeSpinner();
        }
    }

    /**
     * Posts the form in the background behind a progress dialog that is created with the task,
     * shown in onPreExecute and dismissed in onPostExecute. Its result is the server's status
     * string or "false", and lastResult carries the message toasted at the end.
     */
    @SuppressLint("StaticFieldLeak")
    class SubmitTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog p = new ProgressDialog(getActivity());

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                String url = getResources().getString(R.string.saveemertour);
                result = submitTour(url);
                // Only a 200 response is parsed as JSON, taking message into lastResult and status
                // as the task result; any other code sets a generic connection-error message, and
                // a parse or network exception puts the exception text in lastResult.
                if (responseCode == 200) {
                    JSONObject jObject = new JSONObject(result);
                    lastResult = jObject.getString("message");
                    lastStatus = jObject.getString("status");
                    return lastStatus;
                } else {
                    lastResult = getResourceValue("msg_error_service_connection");
                    return "false";
                }
            } catch (Exception e) {
                lastResult = e.toString();
                return "false";
            }
        }

        protected void onPostExecute(String result) {
            p.dismiss();
            Intent in;
            // A success message in the exact wording checked here also saves the tour to EMERTour
            // before opening WelcomeActivity with displayPosition "6". Any other result without
            // "false" in it navigates without saving, and in every case lastResult is shown as a
            // toast.
            if (lastResult.contains("Tour Sucessfully Applied.")) {
                saveTourLocally();
                in = new Intent(getActivity(), WelcomeActivity.class);
                in.putExtra("displayPosition", "6");
                startActivity(in);
            } else if (!result.contains("false")) {
                in = new Intent(getActivity(), WelcomeActivity.class);
                in.putExtra("displayPosition", "6");
                startActivity(in);
            }
            Toast.makeText(getActivity(), lastResult, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            p.setMessage(getResourceValue("please_wait"));
            p.setCanceledOnTouchOutside(false);
            p.show();
        }
    }
}
