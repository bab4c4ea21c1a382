/*
 * Stand-in for the state's e-HRMS and e-Salary web services that the Manav Sampada app talks to,
 * used by tests and for local runs only. This file holds the in-memory state of one server
 * instance (loaded from stubs/ehrms-data.json) and answers every endpoint; EhrmsServer does the HTTP.
 */
package ehrms;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EhrmsStore {
    private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("d-M-uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter DASH = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** One HTTP answer. */
    record Reply(int code, String type, byte[] body) {
        static Reply json(JSONObject o) {
            return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        static Reply notFound() {
            return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Request parameters, names matched case-insensitively, values trimmed, "" when missing. */
    record Params(Map<String, String> map) {
        String get(String name) {
            String v = map.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v.trim();
        }
    }

    static final class Emp {
        String state, code, password, name, deptId, deptName, designation, salaryCode, officer, email, mobile, dob, posting,
                establishment, prePhone = "", permPhone = "";
        final Map<String, Double> entitled = new LinkedHashMap<>();
        final List<String[]> book = new ArrayList<>(), orders = new ArrayList<>();
    }

    static final class Leave {
        String id, type, half, remarks, address, status = "Pending", comments = "", cancel = "", cancelReason = "", cancelRemarks = "";
        Emp emp, officer;
        LocalDate from, to, applied, decided, cancelAsked;
        double days;
    }

    static final class Tour {
        String id, title, type, tentative, location, purpose, self, remarks, status = "Pending", comments = "";
        Emp emp, officer;
        LocalDate start, end, applied, decided;
    }

    private final Map<String, String> states = new LinkedHashMap<>();
    private final Map<String, String[]> groups = new LinkedHashMap<>(), leaveTypes = new LinkedHashMap<>();
    private final List<Emp> emps = new ArrayList<>();
    private final Map<String, List<LocalDate>> holidays = new LinkedHashMap<>();
    private final JSONObject data;
    private final List<Leave> leaves = new ArrayList<>();
    private final List<Tour> tours = new ArrayList<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<String[]> leaveOrders = new ArrayList<>(); // docId, leaveId, docName
    private int nextLeave = 1001, nextTour = 5001, nextDoc = 9001, nextAlert = 1;

    EhrmsStore(String json) throws JSONException {
        data = new JSONObject(json);
        for (JSONArray a : rows(data.getJSONArray("states"))) states.put(a.getString(0), a.getString(1));
        JSONObject g = data.getJSONObject("bookGroups");
        for (Iterator<String> it = g.keys(); it.hasNext(); ) {
            String k = it.next();
            groups.put(k, strings(g.getJSONArray(k)));
        }
        for (JSONArray a : rows(data.getJSONArray("leaveTypes"))) leaveTypes.put(a.getString(0), strings(a));
        JSONObject h = data.getJSONObject("holidays");
        for (Iterator<String> it = h.keys(); it.hasNext(); ) {
            String k = it.next();
            List<LocalDate> days = new ArrayList<>();
            for (JSONArray a : rows(h.getJSONArray(k))) days.add(LocalDate.parse(a.getString(0), IN));
            holidays.put(k, days);
        }
        JSONArray es = data.getJSONArray("employees");
        for (int i = 0; i < es.length(); i++) {
            JSONObject o = es.getJSONObject(i);
            Emp e = new Emp();
            e.state = o.getString("state"); e.code = o.getString("code"); e.password = o.getString("password");
            e.name = o.getString("name"); e.deptId = o.getString("deptId"); e.deptName = o.getString("deptName");
            e.designation = o.getString("designation"); e.salaryCode = o.getString("salaryCode"); e.officer = o.getString("officer");
            e.email = o.getString("email"); e.mobile = o.getString("mobile"); e.dob = o.getString("dob");
            e.posting = o.getString("posting"); e.establishment = o.getString("establishment");
            JSONObject l = o.getJSONObject("leave");
            for (Iterator<String> it = l.keys(); it.hasNext(); ) {
                String k = it.next();
                e.entitled.put(k, l.getDouble(k));
            }
            for (JSONArray a : rows(o.getJSONArray("book"))) e.book.add(strings(a));
            for (JSONArray a : rows(o.getJSONArray("orders"))) e.orders.add(strings(a));
            emps.add(e);
        }
    }

    synchronized Reply handle(String path, Params p, byte[] body) throws Exception {
        return switch (path) {
            case "weburlstate" -> states();
            case "webUrlservicebook" -> login(p);
            case "esalaryhp" -> salary(body);
            case "languageUrl" -> language(p);
            case "EmpBasicInfo" -> basicInfo(p);
            case "GetEmpPhoto" -> photo(p);
            case "leavetypelist" -> leaveTypeList(p);
            case "Holidaycount" -> holidayCount(p);
            case "LeaveBalance" -> balance(p);
            case "addleaveurl" -> applyLeave(p);
            case "leavedetail" -> leaveDetail(p);
            case "webdeleteleaveurl" -> deleteLeave(p);
            case "cancelleaverqsttorpt" -> askCancel(p);
            case "leaverequest" -> leaveRequests(p);
            case "LeaveApprove" -> decideLeave(p);
            case "CancelLeavelistToApprove" -> cancelRequests(p);
            case "approveleaveurl" -> decideCancel(p, true);
            case "canleaverejurl" -> decideCancel(p, false);
            case "ApproveRejectleaverlist" -> report(p);
            case "PublishLeaveOrders" -> publishedOrders(p);
            case "viewpdf" -> viewPdf(p);
            case "saveemertour" -> applyTour(p);
            case "tourrequest" -> tourRequests(p);
            case "TourApprove" -> decideTour(p);
            case "tentativetourlist" -> tentativeTours(p);
            case "tourstatus" -> tourStatus(p);
            case "FAQUrl" -> faqs();
            case "UpdateEmpContact" -> updateContact(p);
            default -> Reply.notFound();
        };
    }

    // ---- sign-in, e-service book, language, basic information, salary ----

    private Reply states() {
        JSONArray a = new JSONArray();
        states.forEach((id, name) -> a.put(obj("StateID", id, "StateName", name)));
        return json("StatesList", a);
    }

    private Reply login(Params p) {
        Emp e = emp(p.get("StateId"), p.get("empcd"));
        if (e == null || !e.password.equals(p.get("PwdTemp")))
            return Reply.json(obj("messages", arr(obj("estatus", "0", "messages", "Invalid Employee Code or Password")),
                    "records", new JSONArray(), "user", new JSONArray()));
        return Reply.json(obj("messages", arr(obj("estatus", "1", "messages", "Successfully fetch data")), "records", book(e),
                "user", arr(obj("empcd", e.code, "empname", e.name, "deptid", e.deptId, "esalarycd", e.salaryCode, "deptname", e.deptName))));
    }

    /** Service-book rows in English (other "0") and Hindi (other "1"); contact rows come from the employee's current details. */
    private JSONArray book(Emp e) {
        List<String[]> rows = new ArrayList<>(e.book);
        rows.add(new String[]{"1", "Email", "ई-मेल", e.email});
        rows.add(new String[]{"1", "Mobile No.", "मोबाइल नंबर", e.mobile});
        if (!e.prePhone.isEmpty()) rows.add(new String[]{"1", "Phone (Present)", "फ़ोन (वर्तमान)", e.prePhone});
        if (!e.permPhone.isEmpty()) rows.add(new String[]{"1", "Phone (Permanent)", "फ़ोन (स्थायी)", e.permPhone});
        rows.sort((x, y) -> x[0].compareTo(y[0]));
        JSONArray a = new JSONArray();
        for (int lang = 0; lang < 2; lang++)
            for (String[] r : rows) {
                String[] g = groups.getOrDefault(r[0], new String[]{r[0], r[0]});
                a.put(obj("gname", g[lang], "gid", r[0], "label", r[1 + lang], "title", lang == 1 && r.length > 4 ? r[4] : r[3],
                        "other", String.valueOf(lang)));
            }
        return a;
    }

    private Reply language(Params p) throws JSONException {
        String state = p.get("StateId");
        JSONArray a = new JSONArray();
        if (states.containsKey(state)) {
            JSONObject labels = data.getJSONObject("labels");
            for (Iterator<String> it = labels.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONArray v = labels.getJSONArray(k);
                a.put(obj("StateId", state, "MultipleResourceKey", "", "ResourceKey", k, "ResourceValue", v.getString(0),
                        "LocalResourceValue", v.getString(1), "Sequence", "1"));
            }
            for (String list : new String[]{"navDrawer", "languages"}) {
                List<JSONArray> items = rows(data.getJSONArray(list));
                for (int i = 0; i < items.size(); i++)
                    a.put(obj("StateId", state, "MultipleResourceKey", list.equals("navDrawer") ? "nav_drawer_items" : "language_drop_down",
                            "ResourceKey", items.get(i).getString(0), "ResourceValue", items.get(i).getString(1),
                            "LocalResourceValue", items.get(i).getString(2), "Sequence", String.valueOf(i + 1)));
            }
        }
        return json("languagerqt", a);
    }

    private Reply basicInfo(Params p) {
        Emp e = emp(p.get("StateId"), p.get("Empcd"));
        JSONArray info = new JSONArray(), orders = new JSONArray(), tasks = new JSONArray(), alertRows = new JSONArray();
        if (e != null && (p.get("Deptid").isEmpty() || p.get("Deptid").equals(e.deptId))) {
            info.put(obj("DOB", e.dob, "Designation", e.designation, "EmployeeName", e.name, "PostingOffice", e.posting,
                    "eHRMSCode", e.code, "establishmentOffice", e.establishment));
            for (String[] o : e.orders)
                orders.put(obj("DeptId", e.deptId, "docid", o[0], "docname", o[1], "docType", o[2], "empcd", e.code, "StateId", e.state));
            task(tasks, "Leave Requests", count(leaves, l -> l.officer == e && l.status.equals("Pending")));
            task(tasks, "Leave Cancellation Requests", count(leaves, l -> l.officer == e && l.cancel.equals("Y")));
            task(tasks, "Tour Requests", count(tours, t -> t.officer == e && t.status.equals("Pending")));
            task(tasks, "My Pending Leave Applications", count(leaves, l -> l.emp == e && l.status.equals("Pending")));
            task(tasks, "My Pending Tour Applications", count(tours, t -> t.emp == e && t.status.equals("Pending")));
            for (JSONObject al : alerts) if (al.optString("empcd").equals(e.code) && al.optString("StateId").equals(e.state)) alertRows.put(al);
        }
        return Reply.json(obj("EmpBasInfo", info, "EmpOrders", orders, "PendingTask", tasks, "AlertApproval", alertRows));
    }

    private static void task(JSONArray tasks, String name, int n) {
        if (n > 0) tasks.put(obj("ServiceName", name, "CountValue", String.valueOf(n)));
    }

    private Reply salary(byte[] body) throws JSONException {
        String[] f;
        try {
            String parameter = new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8)).getString("Parameter");
            f = EhrmsServer.decryptSalaryParameter(parameter).split("\\|", -1);
        } catch (Exception ex) {
            return salaryError("Invalid request parameter");
        }
        if (f.length < 5 || !f[4].trim().matches("\\d{4}")) return salaryError("Invalid request parameter");
        Emp e = null;
        for (Emp x : emps) if (!x.salaryCode.equals("null") && x.salaryCode.equalsIgnoreCase(f[2].trim())) e = x;
        JSONObject salary = data.getJSONObject("salary");
        if (e == null || !salary.has(e.salaryCode)) return salaryError("No salary record found for this salary code");
        if (!e.name.regionMatches(true, 0, f[3].trim(), 0, 3) || f[3].trim().length() != 3)
            return salaryError("Salary code does not match the employee name");
        String month = LocalDate.now().minusDays(84).minusMonths(1).getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        JSONArray rows = new JSONArray();
        for (JSONArray h : rows(salary.getJSONArray(e.salaryCode)))
            rows.put(obj("current_month", month, "header_desc", h.getString(0), "amount", h.getString(1)));
        return Reply.json(obj("message", obj("status", "true", "messages", "Salary details for " + month + " (" + f[4].trim() + ")"), "user", rows));
    }

    private static Reply salaryError(String msg) {
        return Reply.json(obj("message", obj("status", "false", "messages", msg), "user", new JSONArray()));
    }

    private Reply photo(Params p) {
        Emp e = emp(p.get("StateId"), p.get("EmpCode"));
        return e == null ? Reply.notFound() : new Reply(200, "image/png", EhrmsServer.avatarPng(e.code));
    }

    private Reply faqs() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONArray f : rows(data.getJSONArray("faqs"))) a.put(obj("Question", f.getString(0), "Answer", f.getString(1)));
        return json("FAQrqt", a);
    }

    private Reply updateContact(Params p) {
        Emp e = emp(p.get("StateID"), p.get("empcd"));
        String mail = p.get("EmaiId"), mobile = p.get("premobile"), pre = p.get("prephone"), perm = p.get("permphone");
        String error = e == null || !e.deptId.equals(p.get("deptid")) ? "Invalid Employee Code"
                : !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Invalid e-mail address"
                : !mobile.matches("\\d{10}") ? "Mobile number must have 10 digits"
                : !(pre + perm).matches("[0-9 +-]{0,30}") ? "Invalid phone number" : null;
        if (error != null) return status("message", false, error);
        e.email = mail; e.mobile = mobile; e.prePhone = pre; e.permPhone = perm;
        return status("message", true, "Contact Details SuccessFully Updated");
    }

    // ---- leave ----

    private Reply leaveTypeList(Params p) {
        JSONArray a = new JSONArray();
        if (states.containsKey(p.get("StateId")))
            leaveTypes.forEach((id, t) -> a.put(obj("LeaveTypeID", id, "LeaveTypeName", t[1])));
        return json("leavelist", a);
    }

    private Reply holidayCount(Params p) {
        LocalDate from = date(p.get("startDate")), to = date(p.get("endDate"));
        List<LocalDate> days = holidays.get(p.get("stateCode"));
        if (from == null || to == null || to.isBefore(from) || days == null)
            return Reply.json(obj("EmpHolidays", new JSONArray(), "message", obj("message", "Invalid state or date range", "status", "false")));
        int n = count(days, d -> !d.isBefore(from) && !d.isAfter(to));
        return json("EmpHolidays", arr(obj("TotalHolidays", String.valueOf(n))));
    }

    private Reply balance(Params p) {
        Emp e = emp(p.get("StateId"), p.get("Empcd"));
        JSONArray a = new JSONArray();
        if (e != null && (p.get("Deptid").isEmpty() || p.get("Deptid").equals(e.deptId)))
            for (String id : leaveTypes.keySet()) {
                double current = e.entitled.getOrDefault(id, 0.0) - days(e, id, "Approved"), pending = days(e, id, "Pending");
                a.put(obj("CurrentBalance", num(current), "LeaveInProcess", num(pending), "LeaveTypeId", id,
                        "LeaveTypeName", leaveTypes.get(id)[1], "RemainingLeaveBalance", num(current - pending)));
            }
        return json("LeaveBalanceStatus", a);
    }

    private double days(Emp e, String type, String status) {
        double sum = 0;
        for (Leave l : leaves) if (l.emp == e && l.type.equals(type) && l.status.equals(status)) sum += l.days;
        return sum;
    }

    private Reply applyLeave(Params p) {
        Emp e = emp(p.get("StateID"), p.get("EmpCode"));
        LocalDate from = date(p.get("FromDate")), to = date(p.get("ToDate"));
        String type = p.get("LeaveTypeID"), half = p.get("StartDayHalf").isEmpty() ? "N" : p.get("StartDayHalf").toUpperCase(Locale.ROOT);
        double days;
        try {
            days = Double.parseDouble(p.get("TotalDays"));
        } catch (NumberFormatException ex) {
            days = -1;
        }
        String error = null;
        if (e == null) error = "Invalid Employee Code";
        else if (emp(e.state, e.officer) == null) error = "No Reporting Officer is mapped to you. Leave cannot be applied.";
        else if (from == null || to == null) error = "Invalid From Date or To Date";
        else if (to.isBefore(from)) error = "To Date cannot be before From Date";
        else if (!leaveTypes.containsKey(type)) error = "Invalid Leave Type";
        else if (!half.equals("Y") && !half.equals("N")) error = "Invalid Start Day Half";
        else if (!(days > 0) || days * 2 != Math.floor(days * 2) || days > to.toEpochDay() - from.toEpochDay() + 1) error = "Invalid number of days";
        else if (p.get("Remarks").isEmpty()) error = "Enter Reason";
        else if (p.get("AddressDuringLeave").isEmpty()) error = "Enter Address During Leave";
        else if (count(leaves, l -> l.emp == e && (l.status.equals("Pending") || l.status.equals("Approved"))
                && !l.from.isAfter(to) && !l.to.isBefore(from)) > 0) error = "Leave already applied for these dates";
        else {
            double left = e.entitled.getOrDefault(type, 0.0) - days(e, type, "Approved") - days(e, type, "Pending");
            if (days > left) error = "Insufficient " + leaveTypes.get(type)[1] + " balance. Available: " + num(left);
        }
        if (error != null) return status("message", false, error);
        Leave l = new Leave();
        l.id = String.valueOf(nextLeave++); l.emp = e; l.officer = emp(e.state, e.officer); l.type = type; l.half = half;
        l.from = from; l.to = to; l.days = days; l.remarks = p.get("Remarks"); l.address = p.get("AddressDuringLeave"); l.applied = LocalDate.now();
        leaves.add(l);
        return Reply.json(obj("message", obj("message", "Leave Sucessfully Applied.", "status", "true"),
                "EmpLeaveHist", arr(obj("StateID", e.state, "EmpCode", e.code, "FromDate", from.format(DASH), "StartDayHalf", half,
                        "ToDate", to.format(DASH), "LeaveTypeID", type, "Remarks", l.remarks, "AddressDuringLeave", l.address,
                        "TotalDays", num(days)))));
    }

    private Reply leaveDetail(Params p) {
        Emp e = emp(p.get("StateId"), p.get("EmpCode"));
        JSONArray a = new JSONArray();
        for (Leave l : leaves)
            if (l.emp == e)
                a.put(obj("empLeaveHistID", l.id, "FromDate", sl(l.from), "ToDate", sl(l.to), "LeaveStatusName", l.status,
                        "LeaveTypeName", leaveTypes.get(l.type)[1], "AppliedDate", sl(l.applied), "Remarks", l.remarks,
                        "RptOfficerName", l.officer.name, "CommentsByReportingOfficer", l.comments, "AddressDuringLeave", l.address,
                        "CancelReason_AfterApproval", l.cancelReason, "RptOffficerRemarks_CancelAfterApproval", l.cancelRemarks,
                        "CancelAfterApproval", l.cancel, "CancellationRequestDate", sl(l.cancelAsked)));
        return json("leavedt", a);
    }

    private Reply deleteLeave(Params p) {
        Emp e = emp(p.get("StateID"), p.get("EmpCode"));
        Leave l = leave(p.get("EmpLeaveHistID"));
        if (e == null || l == null || l.emp != e) return status("deletependingleave", false, "Leave application not found");
        if (!l.status.equals("Pending")) return status("deletependingleave", false, "Only a pending leave can be deleted");
        leaves.remove(l);
        return status("deletependingleave", true, "Leave Deleted Successfully.");
    }

    private Reply askCancel(Params p) {
        Emp e = emp(p.get("StateID"), p.get("EmpCode"));
        Leave l = leave(p.get("EmpLeaveHistID"));
        if (e == null || l == null || l.emp != e) return status("lvcancelrqtrpt", false, "Leave application not found");
        if (!l.status.equals("Approved") || !l.cancel.equals("N"))
            return status("lvcancelrqtrpt", false, "Cancellation can be requested only once, for an approved leave");
        if (p.get("Remarks").isEmpty()) return status("lvcancelrqtrpt", false, "Enter Reason");
        l.cancel = "Y"; l.cancelReason = p.get("Remarks"); l.cancelAsked = LocalDate.now();
        return status("lvcancelrqtrpt", true, "Leave Cancellation Request Sent Successfully.");
    }

    private Reply leaveRequests(Params p) {
        Emp o = emp(p.get("StateId"), p.get("EmpCode"));
        JSONArray a = new JSONArray();
        for (Leave l : leaves)
            if (l.officer == o && o != null && l.status.equals("Pending"))
                a.put(obj("EmpLeaveHistID", l.id, "EmployeeFullName", l.emp.name, "FromDate", sl(l.from), "ToDate", sl(l.to),
                        "LeaveTypeName", leaveTypes.get(l.type)[1], "AppliedOn", sl(l.applied), "StartDayHalf", l.half,
                        "Remarks", l.remarks, "AddressDuringLeave", l.address));
        return json("leaverqt", a);
    }

    private Reply decideLeave(Params p) {
        Emp o = emp(p.get("StateID"), p.get("VerifiedBy"));
        Leave l = leave(p.get("EmpLeaveHistID"));
        String s = p.get("LeavestatusID");
        if (o == null || l == null || l.officer != o) return status("LvApp", false, "Leave application not found");
        if (!l.status.equals("Pending")) return status("LvApp", false, "This leave has already been " + l.status);
        if (!s.equals("2") && !s.equals("3")) return status("LvApp", false, "Invalid leave status");
        l.status = s.equals("2") ? "Approved" : "Cancelled";
        l.cancel = s.equals("2") ? "N" : "";
        l.comments = p.get("CommentsByReportingOfficer"); l.decided = LocalDate.now();
        String what = leaveTypes.get(l.type)[1] + " from " + sl(l.from) + " to " + sl(l.to);
        String hi = "आपका " + leaveTypes.get(l.type)[2] + " " + sl(l.from) + " से " + sl(l.to) + " तक ";
        if (s.equals("2")) {
            leaveOrders.add(new String[]{String.valueOf(nextDoc++), l.id, "Leave Order: " + what});
            alert(l.emp, "Your " + what + " has been Approved", hi + "स्वीकृत कर दिया गया है");
        } else alert(l.emp, "Your " + what + " has been Rejected", hi + "अस्वीकृत कर दिया गया है");
        return status("LvApp", true, s.equals("2") ? "Leave Approved Successfully." : "Leave Rejected Successfully.");
    }

    private Reply cancelRequests(Params p) {
        Emp o = emp(p.get("StateID"), p.get("ReportingOfficerID"));
        JSONArray a = new JSONArray();
        for (Leave l : leaves)
            if (l.officer == o && o != null && l.cancel.equals("Y"))
                a.put(obj("EmployeeFullName", l.emp.name, "AppliedOn", sl(l.applied), "LeaveTypeName", leaveTypes.get(l.type)[1],
                        "FromDate", sl(l.from), "ToDate", sl(l.to), "StartDayHalf", l.half, "LeaveStatusName", l.status,
                        "CancellationRequestDate", sl(l.cancelAsked), "VerifiedOn", sl(l.decided), "Remarks", l.cancelReason,
                        "AddressDuringLeave", l.address, "IsForwarded", "N", "EmpLeaveHistID", l.id));
        return json("cancelleaverqt", a);
    }

    private Reply decideCancel(Params p, boolean accept) {
        String key = accept ? "AcceptApprocedLeaveCancelRqst" : "RejectApprovedLeaveCancellationRqst";
        Emp o = emp(p.get("StateCode"), p.get("ReportingOfficerID"));
        Leave l = leave(p.get("EmpLeaveHistID"));
        if (o == null || l == null || l.officer != o) return status(key, false, "Leave application not found");
        if (!l.cancel.equals("Y")) return status(key, false, "No cancellation request is pending for this leave");
        l.cancel = accept ? "A" : "R";
        if (accept) l.status = "Cancelled";
        l.cancelRemarks = p.get("Remarks");
        String word = accept ? "Approved" : "Rejected";
        alert(l.emp, "Your request to cancel the " + leaveTypes.get(l.type)[1] + " from " + sl(l.from) + " to " + sl(l.to) + " has been " + word,
                leaveTypes.get(l.type)[2] + " " + sl(l.from) + " से " + sl(l.to) + " तक के निरस्तीकरण का आपका अनुरोध "
                        + (accept ? "स्वीकृत" : "अस्वीकृत") + " कर दिया गया है");
        return status(key, true, "Leave Cancellation Request " + word + " Successfully.");
    }

    /** Leaves this officer approved or rejected, by the date of the decision. */
    private Reply report(Params p) {
        Emp o = emp(p.get("StateID"), p.get("EmpCode"));
        LocalDate from = date(p.get("FromDate")), to = date(p.get("ToDate"));
        JSONArray a = new JSONArray();
        if (o != null && from != null && to != null)
            for (Leave l : leaves)
                if (l.officer == o && l.decided != null && !l.decided.isBefore(from) && !l.decided.isAfter(to))
                    a.put(obj("EmpLeaveHistID", l.id, "FromDate", sl(l.from), "ToDate", sl(l.to), "LeaveStatus", l.status,
                            "LeaveTypeName", leaveTypes.get(l.type)[1], "AppliedOn", sl(l.applied), "Remarks", l.remarks,
                            "EmployeeFullName", l.emp.name, "AddressDuringLeave", l.address, "IsForwarded", "N",
                            "StartDayHalf", l.half, "VerifiedOn", sl(l.decided)));
        return json("approverejectlt", a);
    }

    private Reply publishedOrders(Params p) {
        Emp e = emp(p.get("StateId"), p.get("Empcd"));
        JSONArray a = new JSONArray();
        for (String[] d : leaveOrders)
            if (leave(d[1]).emp == e)
                a.put(obj("DeptId", e.deptId, "DocId", d[0], "DocName", d[2], "empcd", e.code, "StateId", e.state));
        return json("PublishLeaveOrdersStatus", a);
    }

    private Reply viewPdf(Params p) {
        Emp e = emp(p.get("StateID"), p.get("empcd"));
        String doc = p.get("DocId"), type = p.get("docType");
        if (e == null) return Reply.notFound();
        String gov = "Government of " + states.get(e.state);
        if (type.isEmpty() || type.equals("1"))
            for (String[] d : leaveOrders) {
                Leave l = leave(d[1]);
                if (d[0].equals(doc) && l.emp == e)
                    return pdf(gov, e.deptName, "OFFICE ORDER No. " + d[0] + " dated " + l.decided.format(DASH), d[2],
                            "Leave of " + num(l.days) + " day(s) from " + sl(l.from) + " to " + sl(l.to) + " is sanctioned to "
                                    + e.name + ", " + e.designation + ", " + e.posting + " (e-HRMS code " + e.code + ").",
                            "Reason: " + l.remarks, "Address during leave: " + l.address, "Remarks: " + l.comments,
                            "Sanctioned by " + l.officer.name + ", " + l.officer.designation + ".");
            }
        for (String[] o : e.orders)
            if (o[0].equals(doc) && (type.isEmpty() || type.equals(o[2])))
                return pdf(gov, e.deptName, "ORDER No. " + o[0] + " dated " + o[3], o[1], o[4],
                        "Employee: " + e.name + " (" + e.code + "), " + e.designation + ".");
        return Reply.notFound();
    }

    private static Reply pdf(String... lines) {
        return new Reply(200, "application/pdf", EhrmsServer.pdf(List.of(lines)));
    }

    // ---- tours ----

    private Reply applyTour(Params p) {
        Emp e = emp(p.get("StateID"), p.get("EmpCode"));
        LocalDate start = date(p.get("TourStartDate")), end = date(p.get("TourEndDate"));
        String type = p.get("TourType"), tentative = p.get("Tentative");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(p.get("image"));
        } catch (IllegalArgumentException ex) {
            image = new byte[0];
        }
        Tour planned = tour(tentative);
        String error = e == null ? "Invalid Employee Code"
                : emp(e.state, e.officer) == null ? "No Reporting Officer is mapped to you. Tour cannot be applied."
                : !p.get("TourTitle").matches("[NI]") ? "Choose National or International"
                : !type.matches("[12]") ? "Choose Tentative or Actual"
                : type.equals("2") && (planned == null || planned.emp != e || !planned.type.equals("1") || planned.status.equals("Cancelled"))
                        ? "Choose one of your tentative tours"
                : p.get("TourLocation").isEmpty() ? "Enter Tour Location"
                : p.get("TourPurpose").isEmpty() ? "Enter Tour Purpose"
                : start == null || end == null ? "Invalid Tour Start Date or End Date"
                : end.isBefore(start) ? "Tour End Date cannot be before Start Date"
                : p.get("Remarks").isEmpty() ? "Enter Remarks"
                : image.length == 0 ? "Attach a photo of the tour programme" : null;
        if (error != null) return Reply.json(obj("message", error, "status", "false"));
        Tour t = new Tour();
        t.id = String.valueOf(nextTour++); t.emp = e; t.officer = emp(e.state, e.officer); t.title = p.get("TourTitle"); t.type = type;
        t.tentative = type.equals("2") ? tentative : ""; t.location = p.get("TourLocation"); t.purpose = p.get("TourPurpose");
        t.start = start; t.end = end; t.self = p.get("IsSelfTour").isEmpty() ? "Y" : p.get("IsSelfTour"); t.remarks = p.get("Remarks");
        t.applied = LocalDate.now();
        tours.add(t);
        return Reply.json(obj("message", "Tour Sucessfully Applied.", "status", "true"));
    }

    private Reply tourRequests(Params p) {
        Emp o = emp(p.get("StateId"), p.get("ReportingOfficerID"));
        JSONArray a = new JSONArray();
        for (Tour t : tours)
            if (o != null && t.officer == o && t.status.equals("Pending"))
                a.put(obj("TourApplicationID", t.id, "EmployeeName", t.emp.name, "StartDate", t.start.format(DASH),
                        "EndDate", t.end.format(DASH), "TourTitle", title(t), "AppliedDate", t.applied.format(DASH), "IsSelfTour", t.self));
        return json("tourrqt", a);
    }

    private Reply decideTour(Params p) {
        Emp o = emp(p.get("StateID"), p.get("ReportingOfficerID"));
        Tour t = tour(p.get("TourApplicationID"));
        String s = p.get("TourApprovalStatus").toUpperCase(Locale.ROOT);
        if (o == null || t == null || t.officer != o) return status("TrApp", false, "Tour application not found");
        if (!t.status.equals("Pending")) return status("TrApp", false, "This tour has already been " + t.status);
        if (!s.equals("A") && !s.equals("C")) return status("TrApp", false, "Invalid tour approval status");
        t.status = s.equals("A") ? "Approved" : "Cancelled";
        t.comments = p.get("Comments"); t.decided = LocalDate.now();
        alert(t.emp, "Your tour to " + t.location + " from " + t.start.format(DASH) + " to " + t.end.format(DASH) + " has been " + t.status,
                t.location + " के लिए " + t.start.format(DASH) + " से " + t.end.format(DASH) + " तक का आपका दौरा "
                        + (s.equals("A") ? "स्वीकृत" : "निरस्त") + " कर दिया गया है");
        return status("TrApp", true, s.equals("A") ? "Tour Approved Successfully." : "Tour Rejected Successfully.");
    }

    /** The employee's tentative tours (not rejected), for the Actual tour's tentative spinner. */
    private Reply tentativeTours(Params p) {
        Emp e = emp(p.get("StateId"), p.get("EmpCode"));
        JSONArray a = new JSONArray();
        for (Tour t : tours)
            if (e != null && t.emp == e && t.type.equals("1") && !t.status.equals("Cancelled"))
                a.put(obj("TourID", t.id, "TourDetail", t.location + " (" + t.start.format(DASH) + " to " + t.end.format(DASH) + ")"));
        return json("TentativeTour", a);
    }

    private Reply tourStatus(Params p) {
        Emp e = emp(p.get("StateId"), p.get("EmpCode"));
        JSONArray a = new JSONArray();
        for (Tour t : tours)
            if (e != null && t.emp == e)
                a.put(obj("TourId", t.id, "TourTitle", title(t), "Location", t.location, "StartDate", t.start.format(DASH),
                        "EndDate", t.end.format(DASH), "AppliedDate", t.applied.format(DASH), "TourAppStatus", t.status));
        return json("Tourstatus", a);
    }

    private static String title(Tour t) {
        return (t.title.equals("I") ? "International" : "National") + (t.type.equals("1") ? " (Tentative)" : " (Actual)");
    }

    // ---- helpers ----

    private Emp emp(String state, String code) {
        for (Emp e : emps) if (e.state.equals(state) && e.code.equalsIgnoreCase(code)) return e;
        return null;
    }

    private Leave leave(String id) {
        for (Leave l : leaves) if (l.id.equals(id)) return l;
        return null;
    }

    private Tour tour(String id) {
        for (Tour t : tours) if (t.id.equals(id)) return t;
        return null;
    }

    private void alert(Emp e, String en, String hi) {
        alerts.add(obj("StateId", e.state, "DeptId", e.deptId, "empcd", e.code, "UniqueId", String.valueOf(nextAlert++),
                "AlertsString", en, "AlertsStringLocal", hi, "AlertsDate", LocalDate.now().format(DASH)));
    }

    private static <T> int count(List<T> list, Predicate<T> test) {
        return (int) list.stream().filter(test).count();
    }

    static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.trim(), IN);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String sl(LocalDate d) {
        return d == null ? "" : d.format(SLASH);
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static Reply status(String key, boolean ok, String message) {
        return Reply.json(obj(key, obj("message", message, "status", ok ? "true" : "false")));
    }

    private static Reply json(String key, JSONArray rows) {
        return Reply.json(obj(key, rows));
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return o;
    }

    private static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }

    private static List<JSONArray> rows(JSONArray a) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONArray(i));
        return list;
    }

    private static String[] strings(JSONArray a) throws JSONException {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
        return s;
    }
}
