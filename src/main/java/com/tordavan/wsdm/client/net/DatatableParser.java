/*
 * Loads a server payload of named data tables into the local database inside a single transaction.
 * parseDatatablesToDB walks the payload's "datatables" array in order and reads the "add" rows of
 * each table it knows. Each row becomes a model object built from whichever keys are present, and
 * that object is passed to the matching manager obtained from the Database. Link tables are first
 * grouped by their owning id and then saved with one mapping call per id. A failed save, malformed
 * JSON or an unparsable timestamp rolls the whole transaction back. Otherwise the pricing models
 * collected along the way are linked in memory to their policies, and the transaction is
 * committed.
 */
package com.tordavan.wsdm.client.net;

import android.util.Log;

import com.tordavan.wsdm.client.model.AddonJob;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Dock;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.JobDataPoint;
import com.tordavan.wsdm.client.model.PaymentTypeDataPoint;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.SatisfactionSurvey;
import com.tordavan.wsdm.client.model.SatisfactionSurveyAnswer;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ServiceDataPoint;
import com.tordavan.wsdm.client.model.Shift;
import com.tordavan.wsdm.client.model.ShiftComment;
import com.tordavan.wsdm.client.model.Status;
import com.tordavan.wsdm.client.model.Timecard;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.model.TransactionJob;
import com.tordavan.wsdm.client.model.WorkTier;
import com.tordavan.wsdm.client.persist.Database;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state apart from the public nop marker: the row lists and the success flag are
 * locals, so one instance can process several payloads one after another. Each call opens and ends
 * its own transaction on db.
 */
public class DatatableParser {

    /**
     * Keys for a table's row arrays. Only ADD is read anywhere below, so rows sent under the
     * update or delete keys are never looked at.
     */
    private static final String ADD = "add";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";

    /**
     * Top-level payload key. Its value must be a JSON array, otherwise getJSONArray throws
     * JSONException and the catch at the end of the method rolls back.
     */
    private static final String DATATABLES = "datatables";

    /**
     * Key inside each table object that names the table. The constants below are matched exactly
     * by a String switch, so spelling and case must agree with the server. A name that is not
     * listed here is skipped without any error.
     */
    private static final String TABLENAME = "tablename";
    /**
     * Server-side table names. Several differ from the model they fill: AvailableShift fills
     * Shift, Comments fills ShiftComment, TimeCard fills Timecard, TxGroup fills TransactionGroup
     * and TxInfo fills Transaction.
     */
    private static final String DISTRIBUTION_CENTER = "DistributionCenter";
    private static final String AVAILABLE_SHIFT = "AvailableShift";
    private static final String EMPLOYEE = "Employee";
    private static final String SHIFT_SUPERVISOR = "ShiftSupervisor";
    private static final String DOCK = "Dock";
    private static final String DOCK_DOOR = "DockDoor";
    private static final String SATISFACTION_SURVEY = "SatisfactionSurvey";
    private static final String SATISFACTION_SURVEY_ANSWER = "SatisfactionSurveyAnswer";
    private static final String DATA_POINT = "DataPoint";
    private static final String DATA_POINT_OPTION = "DataPointOption";
    private static final String SERVICE = "Service";
    private static final String SERVICE_DATA_POINT = "ServiceDataPoint";
    private static final String SERVICE_DATA_POINT_CONDITION = "ServiceDataPointCondition";
    private static final String JOB = "Job";
    private static final String ADDON_JOB = "AddonJob";
    private static final String SERVICE_JOB = "ServiceJob";
    private static final String JOB_DATA_POINT = "JobDataPoint";
    private static final String WORK_TIER = "WorkTier";
    private static final String WORK_TIER_UNIT = "WorkTierUnit";
    private static final String PAYMENT_TYPE_DATA_POINT = "PaymentTypeDataPoint";
    private static final String SERVICE_PAYMENT_TYPE = "ServicePaymentType";
    private static final String SERVICE_PRICING_MODEL = "ServicePricingModel";
    private static final String PRICING_MODEL = "PricingModel";
    private static final String PRICING_MODEL_POLICY = "PricingModelPolicy";
    private static final String PRICE_POLICY = "PricePolicy";
    private static final String PRICE_TIER = "PriceTier";
    private static final String PRICE_TIER_ARG = "PriceTierArg";
    private static final String PRICE_TIER_UNIT = "PriceTierUnit";
    private static final String COMMENTS = "Comments";
    /**
     * The capital C matters. The switch matches only the exact string "TimeCard", not "Timecard".
     */
    private static final String TIMECARD = "TimeCard";
    /**
     * The transaction tables use the server's Tx prefix. TxGroup, TxInfo, TxJob and the three
     * Tx...DataPoint tables feed TransactionGroup, Transaction, TransactionJob and Transaction's
     * nested data point types.
     */
    private static final String TRANSACTION_GROUP = "TxGroup";
    private static final String TRANSACTION = "TxInfo";
    private static final String TRANSACTION_JOB_DATA_POINT = "TxJobDataPoint";
    private static final String TRANSACTION_JOB = "TxJob";
    private static final String TRANSACTION_SERVICE_DATA_POINT = "TxServiceDataPoint";
    private static final String TRANSACTION_PAYMENT_DATA_POINT = "TxPaymentDataPoint";

    /**
     * Pattern for the TimeIn and TimeOut strings: year-month-day, a space, 24-hour
     * hours:minutes:seconds, then a fraction after a dot. No time zone is set, so parsed times use
     * the device's default zone. A string that does not match makes parse throw ParseException,
     * and that rolls back the entire load.
     */
    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

    /**
     * Supplies startTransaction/endTransaction and one manager or mapper per table. Every save in
     * a call goes through this object, inside the transaction that call opened.
     */
    private Database db;

    /**
     * db must be non-null, because parseDatatablesToDB dereferences it right away with
     * startTransaction.
     */
    public DatatableParser(Database db) {
        this.db = db;
    }

    /**
     * Public progress marker that parseDatatablesToDB writes. It is set to 31 if the pricing-link
     * pass throws, and to 7 once the table loop and link pass are done, just before the commit. A
     * run that fails during the table loop leaves it at its earlier value, which starts at 3.
     */
    public int nop = 3;

    /**
     * Returns true only after every known table in the payload has been read, each row saved with
     * a true result, and the transaction committed with endTransaction(true). It returns false
     * after a logged JSON, date or save failure, and in that case endTransaction(false) has
     * already run. The argument must hold a "datatables" array of objects. Each object needs a
     * "tablename" string and, for every handled table except DockDoor and
     * ServiceDataPointCondition, an "add" array of row objects.
     */
    public boolean parseDatatablesToDB(JSONObject serverData) {
        // Starts true and is cleared by the first save that returns false. That case then breaks
        // out of its row loop, and the check after the switch turns the cleared flag into an
        // exception, so no later table is touched.
        boolean success = true;

        try {
            // Opened before anything is read, so every save below belongs to one unit. Each catch
            // ends it with false; the normal path ends it with true.
            db.startTransaction();

            // If datatables is missing or is not an array, JSONException is thrown here before any
            // save. The catch then rolls back the empty transaction.
            JSONArray datatables = serverData.getJSONArray(DATATABLES);

            // These three lists collect pricing rows across separate table entries during the
            // loop. They are declared outside the loop because the link pass after it needs
            // PricingModel, PricingModelPolicy and PricePolicy rows together, and the server sends
            // them as three different tables.
            List<PricingModel.PricingModelPolicy> pricingModelPolicies = new ArrayList<>();
            List<PricingModel.PricePolicy> pricePolicies = new ArrayList<>();
            List<PricingModel> pricingModels = new ArrayList<>();


            // Tables are processed strictly in the order the array gives them, with no sorting. A
            // row that refers to another table's id is therefore saved before or after that table,
            // exactly as the server listed them.
            for (int i = 0; i < datatables.length(); i++) {
                JSONObject datatable = datatables.getJSONObject(i);

                // If the tablename key is missing, JSONException is thrown and the whole load
                // rolls back, including tables already saved in this call.
                String tablename = datatable.getString(TABLENAME);

                // There is no default branch. An unrecognised name leaves success true and the
                // loop simply moves on to the next table. Every handled case follows the same
                // pattern: read the add array, build one object per row, save it, and on a false
                // save set success to false and break out of the row loop.
                switch (tablename) {
                    case DISTRIBUTION_CENTER:
                        // getJSONArray(ADD) throws if this table object has no add key. An empty
                        // add array saves nothing and leaves success true.
                        JSONArray distributionCenters = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < distributionCenters.length(); ii++) {
                            JSONObject distributionCenterJSON = distributionCenters.getJSONObject(ii);

                            DistributionCenter distributionCenter = new DistributionCenter();
                            // Each field is copied only when its key is present, so an absent key
                            // leaves whatever default the new model object has. getLong, getInt
                            // and getString throw JSONException when the value exists but cannot
                            // be converted, and that aborts the load.
                            if (distributionCenterJSON.has("DistributionCenterID"))
                                distributionCenter.setId
                                        (distributionCenterJSON.getLong("DistributionCenterID"));

                            if (distributionCenterJSON.has("Name"))
                                distributionCenter.setName
                                        (distributionCenterJSON.getString("Name"));

                            if (distributionCenterJSON.has("ReceiptDisclaimer"))
                                distributionCenter.setReceiptDisclaimer(distributionCenterJSON.
                                        getString("ReceiptDisclaimer"));

                            // CompanyID and FedTaxID are stored on the distribution center itself,
                            // as company id and company tax id; no separate company table is read
                            // here.
                            if (distributionCenterJSON.has("CompanyID"))
                                distributionCenter.setCompanyId
                                        (distributionCenterJSON.getInt("CompanyID"));

                            if (distributionCenterJSON.has("CompanyName"))
                                distributionCenter.setCompanyName
                                        (distributionCenterJSON.getString("CompanyName"));

                            if (distributionCenterJSON.has("FedTaxID"))
                                distributionCenter.setCompanyTaxId
                                        (distributionCenterJSON.getString("FedTaxID"));

                            // The threshold, schedule and timesheet settings are copied as ints
                            // without any range check, so zero or negative values are stored as
                            // received.
                            if (distributionCenterJSON.has("YardRefuelThreshold"))
                                distributionCenter.setYardRefuelThreshold(distributionCenterJSON.
                                        getInt("YardRefuelThreshold"));

                            if (distributionCenterJSON.has("Flags"))
                                distributionCenter.setFlags(distributionCenterJSON.getInt("Flags"));

                            if (distributionCenterJSON.has("ScheduleDaysOut"))
                                distributionCenter.setScheduleDaysOut
                                        (distributionCenterJSON.getInt("ScheduleDaysOut"));

                            if (distributionCenterJSON.has("ScheduleWindowSize"))
                                distributionCenter.setScheduleWindowSize
                                        (distributionCenterJSON.getInt("ScheduleWindowSize"));

                            if (distributionCenterJSON.has("MaxTimesheetEntries"))
                                distributionCenter.setMaxTimesheetEntries(distributionCenterJSON.
                                        getInt("MaxTimesheetEntries"));

                            // On a false save, success is cleared and break leaves only the row
                            // loop. The case's own break then leaves the switch, and the success
                            // check after the switch throws. Rows already saved from this table
                            // are undone by the rollback.
                            if (!db.getDistributionCenterManager().save(distributionCenter)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case AVAILABLE_SHIFT:
                        JSONArray availableShifts = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < availableShifts.length(); ii++) {
                            JSONObject availableShiftJSON = availableShifts.getJSONObject(ii);

                            // Built field by field like the other tables. The id comes from
                            // AvailableShiftID, which is also the key Employee and ShiftSupervisor
                            // rows use to name a shift.
                            Shift shift = new Shift();
                            if (availableShiftJSON.has("AvailableShiftID"))
                                shift.setId(availableShiftJSON.getLong("AvailableShiftID"));

                            if (availableShiftJSON.has("Name"))
                                shift.setName(availableShiftJSON.getString("Name"));

                            // StartTimeOfDay is read as a boolean, not as a time. A numeric value
                            // under this key makes getBoolean throw JSONException.
                            if (availableShiftJSON.has("StartTimeOfDay"))
                                shift.setStartTimeOfDay(availableShiftJSON.getBoolean("StartTimeOfDay"));

                            // Start and end hour and minute are copied separately, with no check
                            // that the end comes after the start or that the values fall within a
                            // day.
                            if (availableShiftJSON.has("StartHour"))
                                shift.setStartHour(availableShiftJSON.getInt("StartHour"));

                            if (availableShiftJSON.has("StartMinute"))
                                shift.setStartMinute(availableShiftJSON.getInt("StartMinute"));

                            if (availableShiftJSON.has("EndHour"))
                                shift.setEndHour(availableShiftJSON.getInt("EndHour"));

                            if (availableShiftJSON.has("EndMinute"))
                                shift.setEndMinute(availableShiftJSON.getInt("EndMinute"));

                            // Read with getLong, as Employee flags are. Most other tables read
                            // Flags with getInt.
                            if (availableShiftJSON.has("Flags"))
                                shift.setFlags(availableShiftJSON.getLong("Flags"));

                            if (!db.getShiftManager().save(shift)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case EMPLOYEE:
                        JSONArray employees = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < employees.length(); ii++) {
                            JSONObject employeeJSON = employees.getJSONObject(ii);

                            // Identity, login and flag fields are copied as given. Employee type
                            // and the shift id are ints, while the employee's own id is a long.
                            Employee employee = new Employee();
                            if (employeeJSON.has("EmployeeID"))
                                employee.setId(employeeJSON.getLong("EmployeeID"));

                            if (employeeJSON.has("Type"))
                                employee.setType(employeeJSON.getInt("Type"));

                            if (employeeJSON.has("AvailableShiftID"))
                                employee.setAvailableShiftId(employeeJSON.getInt("AvailableShiftID"));

                            if (employeeJSON.has("FirstName"))
                                employee.setFirstName(employeeJSON.getString("FirstName"));

                            if (employeeJSON.has("MiddleName"))
                                employee.setMiddleName(employeeJSON.getString("MiddleName"));

                            if (employeeJSON.has("LastName"))
                                employee.setLastName(employeeJSON.getString("LastName"));

                            if (employeeJSON.has("Suffix"))
                                employee.setNameSuffix(employeeJSON.getString("Suffix"));

                            if (employeeJSON.has("EmployeeNumber"))
                                employee.setEmployeeNumber(employeeJSON.getString("EmployeeNumber"));

                            if (employeeJSON.has("Username"))
                                employee.setUsername(employeeJSON.getString("Username"));

                            if (employeeJSON.has("Password"))
                                employee.setPassword(employeeJSON.getString("Password"));

                            // Flags are read with getLong, the same as for shifts.
                            if (employeeJSON.has("Flags"))
                                employee.setFlags(employeeJSON.getLong("Flags"));

                            // Same failure handling as every other row table: on false, break out
                            // of the row loop, and the check after the switch throws.
                            if (!db.getEmployeeManager().save(employee)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SHIFT_SUPERVISOR:
                        JSONArray shiftSupervisors = datatable.getJSONArray(ADD);
                        // Groups supervisor employee ids by shift id so that each shift gets one
                        // map call with its full list. For example, rows (shift 4, employee 10),
                        // (4, 11) and (5, 10) produce {4: [10, 11], 5: [10]}, which means two map
                        // calls.
                        Map<Integer, List<Integer>> shiftSupervisorMap =
                                new HashMap<Integer, List<Integer>>();

                        for (int ii = 0; ii < shiftSupervisors.length(); ii++) {
                            JSONObject shiftSupervisorJSON = shiftSupervisors.getJSONObject(ii);

                            // A row missing either id is dropped silently instead of failing the
                            // table.
                            if (shiftSupervisorJSON.has("AvailableShiftID") &&
                                    shiftSupervisorJSON.has("EmployeeID")) {
                                Integer availableShiftId = shiftSupervisorJSON.getInt("AvailableShiftID");

                                // The first row for a shift creates its list and later rows append
                                // to it. A repeated pair therefore shows up twice in that shift's
                                // list.
                                if (shiftSupervisorMap.get(availableShiftId) == null)
                                    shiftSupervisorMap.put(availableShiftId, new ArrayList<Integer>());

                                shiftSupervisorMap.get(availableShiftId).add
                                        (shiftSupervisorJSON.getInt("EmployeeID"));
                            }
                        }

                        // HashMap key order is unspecified, so shifts are mapped in no particular
                        // order. A false return breaks this loop (the braceless for is the break
                        // target), and the check after the switch then aborts the load.
                        for (Integer shiftId : shiftSupervisorMap.keySet())
                            if (!db.getShiftSupervisorManager().map
                                    (shiftId, shiftSupervisorMap.get(shiftId))) {
                                success = false;
                                break;
                            }
                        break;

                    case DOCK:
                        JSONArray docks = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < docks.length(); ii++) {
                            JSONObject dockJSON = docks.getJSONObject(ii);

                            // Only the id and name are read for a dock.
                            Dock dock = new Dock();
                            if (dockJSON.has("DockID"))
                                dock.setId(dockJSON.getLong("DockID"));

                            if (dockJSON.has("Name"))
                                dock.setName(dockJSON.getString("Name"));

                            if (!db.getDockManager().save(dock)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    // Door rows are recognised but nothing is read or saved, and this table
                    // doesn't even need an add key.
                    case DOCK_DOOR:
                        break;

                    case SATISFACTION_SURVEY:
                        JSONArray satisfactionSurveys = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < satisfactionSurveys.length(); ii++) {
                            JSONObject satisfactionSurveyJSON = satisfactionSurveys.getJSONObject(ii);

                            // The survey tables use snake_case keys. The question's int id is set
                            // with setQuestionId, not setId.
                            SatisfactionSurvey satisfactionSurvey = new SatisfactionSurvey();
                            if (satisfactionSurveyJSON.has("question_id"))
                                satisfactionSurvey.setQuestionId
                                        (satisfactionSurveyJSON.getInt("question_id"));

                            if (satisfactionSurveyJSON.has("is_multiple_choice"))
                                satisfactionSurvey.setIsMultipleChoice
                                        (satisfactionSurveyJSON.getBoolean("is_multiple_choice"));


                            if (satisfactionSurveyJSON.has("question_text"))
                                satisfactionSurvey.setQuestionText
                                        (satisfactionSurveyJSON.getString("question_text"));

                            if (!db.getSatisfactionSurveyManager().save(satisfactionSurvey)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SATISFACTION_SURVEY_ANSWER:
                        JSONArray satisfactionSurveyAnswers = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < satisfactionSurveyAnswers.length(); ii++) {
                            JSONObject satisfactionSurveyAnswerJSON = satisfactionSurveyAnswers.getJSONObject(ii);

                            // Each answer holds its own answer_id plus the question_id key that
                            // the survey table also uses, and the answer text.
                            SatisfactionSurveyAnswer satisfactionSurveyAnswer = new SatisfactionSurveyAnswer();
                            if (satisfactionSurveyAnswerJSON.has("answer_id"))
                                satisfactionSurveyAnswer.setAnswerId
                                        (satisfactionSurveyAnswerJSON.getInt("answer_id"));

                            if (satisfactionSurveyAnswerJSON.has("question_id"))
                                satisfactionSurveyAnswer.setQuestionId
                                        (satisfactionSurveyAnswerJSON.getInt("question_id"));


                            if (satisfactionSurveyAnswerJSON.has("answer"))
                                satisfactionSurveyAnswer.setAnswer
                                        (satisfactionSurveyAnswerJSON.getString("answer"));

                            if (!db.getSatisfactionSurveyAnswerManager().save(satisfactionSurveyAnswer)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case DATA_POINT:
                        JSONArray dataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < dataPoints.length(); ii++) {
                            // Code, DataType and DisplayType arrive as ints and are turned into
                            // enum values by each enum's static valueOf(int). getInt throws first
                            // if the value is not numeric.
                            DataPoint dataPoint = new DataPoint();
                            JSONObject dataPointJSON = dataPoints.getJSONObject(ii);

                            if (dataPointJSON.has("DataPointID"))
                                dataPoint.setId(dataPointJSON.getLong("DataPointID"));

                            if (dataPointJSON.has("Code"))
                                dataPoint.setCode(DataPoint.Code.valueOf(dataPointJSON.getInt("Code")));

                            if (dataPointJSON.has("Name"))
                                dataPoint.setName(dataPointJSON.getString("Name"));

                            if (dataPointJSON.has("DataType"))
                                dataPoint.setDataType(DataPoint.DataType.
                                        valueOf(dataPointJSON.getInt("DataType")));

                            if (dataPointJSON.has("DisplayType"))
                                dataPoint.setDisplayType(DataPoint.DisplayType.
                                        valueOf(dataPointJSON.getInt("DisplayType")));

                            // ValueTableID is copied as an int with no lookup; the row is saved
                            // whether or not any table with that id exists.
                            if (dataPointJSON.has("ValueTableID"))
                                dataPoint.setValueTableId(dataPointJSON.getInt("ValueTableID"));

                            if (!db.getDataPointManager().save(dataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case DATA_POINT_OPTION:
                        JSONArray dataPointOptions = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < dataPointOptions.length(); ii++) {
                            // Options refer to their data point through DataPointID. Frequent is
                            // read as a boolean, so a numeric value throws JSONException.
                            DataPoint.Option dataPointOption = new DataPoint.Option();
                            JSONObject dataPointOptionJSON = dataPointOptions.getJSONObject(ii);

                            if (dataPointOptionJSON.has("DataPointOptionID"))
                                dataPointOption.setId(dataPointOptionJSON.getLong("DataPointOptionID"));

                            if (dataPointOptionJSON.has("DataPointID"))
                                dataPointOption.setDataPointId(dataPointOptionJSON.getInt("DataPointID"));

                            if (dataPointOptionJSON.has("Value"))
                                dataPointOption.setValue(dataPointOptionJSON.getString("Value"));

                            if (dataPointOptionJSON.has("Frequent"))
                                dataPointOption.setFrequent(dataPointOptionJSON.getBoolean("Frequent"));

                            if (!db.getDataPointOptionManager().save(dataPointOption)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SERVICE:
                        JSONArray services = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < services.length(); ii++) {
                            JSONObject serviceJSON = services.getJSONObject(ii);

                            Service service = new Service();
                            if (serviceJSON.has("ServiceID"))
                                service.setId(serviceJSON.getLong("ServiceID"));

                            // The service's Version is stored with it. Transactions below carry
                            // their own ServiceVersion field, which is read separately.
                            if (serviceJSON.has("Version"))
                                service.setVersion(serviceJSON.getInt("Version"));

                            // Code and Type are converted from ints by Service.Code.valueOf and
                            // Service.Type.valueOf, in the same way DataPoint converts its enums.
                            if (serviceJSON.has("Code"))
                                service.setCode(Service.Code.valueOf(serviceJSON.getInt("Code")));

                            if (serviceJSON.has("Name"))
                                service.setName(serviceJSON.getString("Name"));

                            if (serviceJSON.has("Description"))
                                service.setDescription(serviceJSON.getString("Description"));

                            if (serviceJSON.has("Type"))
                                service.setType(Service.Type.valueOf(serviceJSON.getInt("Type")));

                            // The whole Flags integer is stored as the service's flags.
                            if (serviceJSON.has("Flags"))
                                service.setFlags(serviceJSON.getInt("Flags"));

                            if (serviceJSON.has("DisplayLabel"))
                                service.setDisplayLabel(serviceJSON.getString("DisplayLabel"));

                            // Display1 to Display3 and SortDataPointID are plain ints copied
                            // without checking them against saved data points.
                            if (serviceJSON.has("Display1"))
                                service.setDisplay1(serviceJSON.getInt("Display1"));

                            if (serviceJSON.has("Display2"))
                                service.setDisplay2(serviceJSON.getInt("Display2"));

                            if (serviceJSON.has("Display3"))
                                service.setDisplay3(serviceJSON.getInt("Display3"));

                            if (serviceJSON.has("SortDataPointID"))
                                service.setSortDataPointId(serviceJSON.getInt("SortDataPointID"));

                            if (!db.getServiceManager().save(service)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SERVICE_DATA_POINT:
                        JSONArray serviceDataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < serviceDataPoints.length(); ii++) {
                            JSONObject serviceDataPointJSON = serviceDataPoints.getJSONObject(ii);

                            // The mapping row's DataPointMappingID becomes the object's id, and
                            // ServiceID goes to setModelObjectId. JobDataPoint rows below have the
                            // same shape, with JobID as the model object id.
                            ServiceDataPoint serviceDataPoint = new ServiceDataPoint();
                            if (serviceDataPointJSON.has("DataPointMappingID"))
                                serviceDataPoint.setId
                                        (serviceDataPointJSON.getLong("DataPointMappingID"));

                            if (serviceDataPointJSON.has("ServiceID"))
                                serviceDataPoint.setModelObjectId
                                        (serviceDataPointJSON.getInt("ServiceID"));

                            if (serviceDataPointJSON.has("DataPointID"))
                                serviceDataPoint.setDataPointId
                                        (serviceDataPointJSON.getInt("DataPointID"));

                            if (serviceDataPointJSON.has("Flags"))
                                serviceDataPoint.setFlags
                                        (serviceDataPointJSON.getInt("Flags"));

                            if (!db.getServiceDataPointManager().save(serviceDataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    // Condition rows are recognised and ignored; no add array is read for this
                    // table.
                    case SERVICE_DATA_POINT_CONDITION:
                        break;

                    case JOB:
                        JSONArray jobs = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < jobs.length(); ii++) {
                            JSONObject jobJSON = jobs.getJSONObject(ii);

                            // Jobs carry an id, name, description and int type, and nothing else
                            // is read.
                            Job job = new Job();
                            if (jobJSON.has("JobID"))
                                job.setId(jobJSON.getLong("JobID"));

                            if (jobJSON.has("Name"))
                                job.setName(jobJSON.getString("Name"));

                            if (jobJSON.has("Description"))
                                job.setDescription(jobJSON.getString("Description"));

                            if (jobJSON.has("Type"))
                                job.setType(jobJSON.getInt("Type"));

                            if (!db.getJobManager().save(job)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case ADDON_JOB:
                        JSONArray addonJobs = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < addonJobs.length(); ii++) {
                            JSONObject addonJobJSON = addonJobs.getJSONObject(ii);

                            // Addon rows have no id of their own. They pair AddToJobID with
                            // AddedJobID and add flags and a data point id.
                            AddonJob addonJob = new AddonJob();
                            if (addonJobJSON.has("AddToJobID"))
                                addonJob.setAddToJobId(addonJobJSON.getInt("AddToJobID"));

                            if (addonJobJSON.has("AddedJobID"))
                                addonJob.setAddedJobId(addonJobJSON.getInt("AddedJobID"));

                            if (addonJobJSON.has("Flags"))
                                addonJob.setFlags(addonJobJSON.getInt("Flags"));

                            if (addonJobJSON.has("DataPointID"))
                                addonJob.setDataPointId(addonJobJSON.getInt("DataPointID"));

                            if (!db.getAddonJobManager().save(addonJob)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SERVICE_JOB:
                        JSONArray serviceJobs = datatable.getJSONArray(ADD);
                        // Grouped the same way as ShiftSupervisor, but keyed by ServiceID with
                        // lists of JobID. Each service is saved with one map call on the
                        // service-job mapping manager, and rows missing either id are skipped.
                        Map<Integer, List<Integer>> serviceJobMap =
                                new HashMap<Integer, List<Integer>>();

                        for (int ii = 0; ii < serviceJobs.length(); ii++) {
                            JSONObject serviceJobJSON = serviceJobs.getJSONObject(ii);

                            if (serviceJobJSON.has("ServiceID") && serviceJobJSON.has("JobID")) {
                                Integer serviceId = serviceJobJSON.getInt("ServiceID");

                                if (serviceJobMap.get(serviceId) == null)
                                    serviceJobMap.put(serviceId, new ArrayList<Integer>());

                                serviceJobMap.get(serviceId).add(serviceJobJSON.getInt("JobID"));
                            }
                        }

                        for (Integer serviceId : serviceJobMap.keySet())
                            if (!db.getServiceJobMappingManager().map
                                    (serviceId, serviceJobMap.get(serviceId))) {
                                success = false;
                                break;
                            }
                        break;

                    case JOB_DATA_POINT:
                        JSONArray jobDataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < jobDataPoints.length(); ii++) {
                            JSONObject jobDataPointJSON = jobDataPoints.getJSONObject(ii);

                            // Same layout as ServiceDataPoint: the mapping id becomes the object
                            // id and JobID becomes the model object id.
                            JobDataPoint jobDataPoint = new JobDataPoint();
                            if (jobDataPointJSON.has("DataPointMappingID"))
                                jobDataPoint.setId(jobDataPointJSON.getLong("DataPointMappingID"));

                            if (jobDataPointJSON.has("JobID"))
                                jobDataPoint.setModelObjectId(jobDataPointJSON.getInt("JobID"));

                            if (jobDataPointJSON.has("DataPointID"))
                                jobDataPoint.setDataPointId(jobDataPointJSON.getInt("DataPointID"));

                            if (jobDataPointJSON.has("Flags"))
                                jobDataPoint.setFlags(jobDataPointJSON.getInt("Flags"));

                            if (!db.getJobDataPointManager().save(jobDataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case WORK_TIER:
                        JSONArray workTiers = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < workTiers.length(); ii++) {
                            JSONObject workTierJSON = workTiers.getJSONObject(ii);

                            // Here Code is read as a string and stored directly. The Code keys of
                            // DataPoint and Service are ints converted to enums instead.
                            WorkTier workTier = new WorkTier();
                            if (workTierJSON.has("WorkTierID"))
                                workTier.setId(workTierJSON.getLong("WorkTierID"));

                            if (workTierJSON.has("JobID"))
                                workTier.setJobId(workTierJSON.getInt("JobID"));

                            if (workTierJSON.has("Code"))
                                workTier.setCode(workTierJSON.getString("Code"));

                            if (!db.getWorkTierManager().save(workTier)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case WORK_TIER_UNIT:
                        JSONArray workTierUnits = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < workTierUnits.length(); ii++) {
                            JSONObject workTierUnitJSON = workTierUnits.getJSONObject(ii);

                            // StartUnit and EndUnit are copied without checking their order, so a
                            // unit range is stored exactly as the server sent it.
                            WorkTier.Unit workTierUnit = new WorkTier.Unit();
                            if (workTierUnitJSON.has("WorkTierUnitID"))
                                workTierUnit.setId(workTierUnitJSON.getLong("WorkTierUnitID"));

                            if (workTierUnitJSON.has("WorkTierID"))
                                workTierUnit.setWorkTierId(workTierUnitJSON.getInt("WorkTierID"));

                            if (workTierUnitJSON.has("DataPointID"))
                                workTierUnit.setDataPointId(workTierUnitJSON.getInt("DataPointID"));

                            if (workTierUnitJSON.has("StartUnit"))
                                workTierUnit.setStartUnit(workTierUnitJSON.getInt("StartUnit"));

                            if (workTierUnitJSON.has("EndUnit"))
                                workTierUnit.setEndUnit(workTierUnitJSON.getInt("EndUnit"));

                            if (!db.getWorkTierUnitManager().save(workTierUnit)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SERVICE_PAYMENT_TYPE:
                        JSONArray servicePaymentTypes = datatable.getJSONArray(ADD);
                        // Grouped like the other link tables, except that each PaymentTypeID is
                        // converted to Service.PaymentType before it is added to the list. Each
                        // service's list is saved with saveServicePaymentTypes.
                        Map<Integer, List<Service.PaymentType>> servicePaymentTypeMap =
                                new HashMap<Integer, List<Service.PaymentType>>();

                        for (int ii = 0; ii < servicePaymentTypes.length(); ii++) {
                            JSONObject servicePaymentTypeJSON = servicePaymentTypes.getJSONObject(ii);

                            if (servicePaymentTypeJSON.has("ServiceID") &&
                                    servicePaymentTypeJSON.has("PaymentTypeID")) {
                                Integer serviceId = servicePaymentTypeJSON.getInt("ServiceID");

                                if (servicePaymentTypeMap.get(serviceId) == null)
                                    servicePaymentTypeMap.put(serviceId, new ArrayList<Service.PaymentType>());

                                servicePaymentTypeMap.get(serviceId).add(Service.PaymentType.
                                        valueOf(servicePaymentTypeJSON.getInt("PaymentTypeID")));
                            }
                        }

                        for (Integer serviceId : servicePaymentTypeMap.keySet())
                            if (!db.getServicePaymentTypeMapper().saveServicePaymentTypes
                                    (serviceId, servicePaymentTypeMap.get(serviceId))) {
                                success = false;
                                break;
                            }
                        break;

                    case PAYMENT_TYPE_DATA_POINT:
                        JSONArray paymentTypeDataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < paymentTypeDataPoints.length(); ii++) {
                            JSONObject paymentTypeDataPointJSON = paymentTypeDataPoints.getJSONObject(ii);

                            // PaymentTypeID is converted to the same Service.PaymentType enum used
                            // by the service-payment grouping. The id comes from
                            // DataPointMappingID, and the order of these setters does not matter.
                            PaymentTypeDataPoint paymentTypeDataPoint = new PaymentTypeDataPoint();
                            if (paymentTypeDataPointJSON.has("DataPointID"))
                                paymentTypeDataPoint.setDataPointId
                                        (paymentTypeDataPointJSON.getInt("DataPointID"));

                            if (paymentTypeDataPointJSON.has("Flags"))
                                paymentTypeDataPoint.setFlags
                                        (paymentTypeDataPointJSON.getInt("Flags"));

                            if (paymentTypeDataPointJSON.has("PaymentTypeID"))
                                paymentTypeDataPoint.setPaymentType(Service.PaymentType.
                                        valueOf(paymentTypeDataPointJSON.getInt("PaymentTypeID")));

                            if (paymentTypeDataPointJSON.has("DataPointMappingID"))
                                paymentTypeDataPoint.setId(paymentTypeDataPointJSON.
                                        getLong("DataPointMappingID"));

                            if (!db.getPaymentTypeDataPointManager().save(paymentTypeDataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case SERVICE_PRICING_MODEL:
                        JSONArray servicePricingModels = datatable.getJSONArray(ADD);
                        // Another grouped link table, keyed by ServiceID with lists of
                        // PricingModelID. Each service's list goes to the pricing-model mapping
                        // manager in one call.
                        Map<Integer, List<Integer>> servicePricingModelMap =
                                new HashMap<Integer, List<Integer>>();

                        for (int ii = 0; ii < servicePricingModels.length(); ii++) {
                            JSONObject servicePricingModelJSON = servicePricingModels.getJSONObject(ii);

                            if (servicePricingModelJSON.has("ServiceID") &&
                                    servicePricingModelJSON.has("PricingModelID")) {
                                Integer serviceId = servicePricingModelJSON.getInt("ServiceID");

                                if (servicePricingModelMap.get(serviceId) == null)
                                    servicePricingModelMap.put(serviceId, new ArrayList<Integer>());

                                servicePricingModelMap.get(serviceId).add
                                        (servicePricingModelJSON.getInt("PricingModelID"));
                            }
                        }

                        for (Integer serviceId : servicePricingModelMap.keySet()) {
                            if (!db.getServicePricingModelMappingManager().
                                    map(serviceId, servicePricingModelMap.get(serviceId))) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case PRICING_MODEL:
                        JSONArray pricingModelsJSON = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < pricingModelsJSON.length(); ii++) {
                            JSONObject pricingModelJSON = pricingModelsJSON.getJSONObject(ii);

                            // Each model built here is also kept in pricingModels so the link pass
                            // after the loop can attach its policies.
                            PricingModel pricingModel = new PricingModel();
                            if (pricingModelJSON.has("PricingModelID"))
                                pricingModel.setId(pricingModelJSON.getLong("PricingModelID"));

                            if (pricingModelJSON.has("Name"))
                                pricingModel.setName(pricingModelJSON.getString("Name"));

                            if (pricingModelJSON.has("Flags"))
                                pricingModel.setFlags(pricingModelJSON.getInt("Flags"));

                            if (pricingModelJSON.has("OverrideLimit"))
                                pricingModel.setOverrideLimit(pricingModelJSON.getInt("OverrideLimit"));

                            if (pricingModelJSON.has("MaxPrice"))
                                pricingModel.setMaxPrice(pricingModelJSON.getInt("MaxPrice"));

                            if (pricingModelJSON.has("CompanyID"))
                                pricingModel.setCompanyId(pricingModelJSON.getInt("CompanyID"));

                            // The model joins the list before save. If that save fails, the method
                            // throws before the link pass, so a failed model never gets linked.
                            pricingModels.add(pricingModel);

                            if (!db.getPricingModelManager().save(pricingModel)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case PRICING_MODEL_POLICY:
                        JSONArray pricingModelPoliciesJSON = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < pricingModelPoliciesJSON.length(); ii++) {
                            JSONObject pricingModelPolicyJSON = pricingModelPoliciesJSON.getJSONObject(ii);

                            // Only PricingModelID and PricePolicyID are read from a policy link
                            // row, and both ints are kept for the link pass.
                            PricingModel.PricingModelPolicy pricingModelPolicy =
                                    new PricingModel.PricingModelPolicy();

                            if (pricingModelPolicyJSON.has("PricingModelID"))
                                pricingModelPolicy.setPricingModelId(pricingModelPolicyJSON.getInt("PricingModelID"));

                            if (pricingModelPolicyJSON.has("PricePolicyID"))
                                pricingModelPolicy.setPricePolicyId(pricingModelPolicyJSON.getInt("PricePolicyID"));

                            // Kept alongside the save so the link pass can match this row's
                            // PricingModelID against the collected models.
                            pricingModelPolicies.add(pricingModelPolicy);

                            if (!db.getPricingModelPolicyManager().save(pricingModelPolicy)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case PRICE_POLICY:
                        JSONArray pricePoliciesJSON = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < pricePoliciesJSON.length(); ii++) {
                            JSONObject pricePolicyJSON = pricePoliciesJSON.getJSONObject(ii);

                            // Price policies are saved and also kept in pricePolicies, from which
                            // the link pass picks the ones whose getPricePolicyId matches a link
                            // row.
                            PricingModel.PricePolicy pricePolicy = new PricingModel.PricePolicy();
                            if (pricePolicyJSON.has("PricePolicyID"))
                                pricePolicy.setId(pricePolicyJSON.getLong("PricePolicyID"));

                            if (pricePolicyJSON.has("ServiceID"))
                                pricePolicy.setServiceId(pricePolicyJSON.getInt("ServiceID"));

                            if (pricePolicyJSON.has("JobID"))
                                pricePolicy.setJobId(pricePolicyJSON.getInt("JobID"));

                            pricePolicies.add(pricePolicy);

                            if (!db.getPricePolicyManager().save(pricePolicy)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case PRICE_TIER:
                        JSONArray priceTiersJSON = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < priceTiersJSON.length(); ii++) {
                            JSONObject priceTierJSON = priceTiersJSON.getJSONObject(ii);

                            // Prices are read as ints and stored as given, with no scaling.
                            // WorkTierID points at a WorkTier id read as a long in its own table.
                            PricingModel.Tier priceTier = new PricingModel.Tier();
                            if (priceTierJSON.has("PriceTierID"))
                                priceTier.setId(priceTierJSON.getLong("PriceTierID"));

                            if (priceTierJSON.has("PricePolicyID"))
                                priceTier.setPricePolicyId(priceTierJSON.getInt("PricePolicyID"));

                            if (priceTierJSON.has("BasePrice"))
                                priceTier.setBasePrice(priceTierJSON.getInt("BasePrice"));

                            if (priceTierJSON.has("MaxPrice"))
                                priceTier.setMaxPrice(priceTierJSON.getInt("MaxPrice"));

                            if (priceTierJSON.has("WorkTierID"))
                                priceTier.setWorkTierId(priceTierJSON.getInt("WorkTierID"));

                            if (!db.getPriceTierManager().save(priceTier)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case PRICE_TIER_ARG:
                        JSONArray priceTierArgsJSON = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < priceTierArgsJSON.length(); ii++) {
                            JSONObject priceTierArgJSON = priceTierArgsJSON.getJSONObject(ii);

                            // NumUnits is stored through setUnitCount, and Rate is copied as an
                            // int.
                            PricingModel.TierArg priceTierArg = new PricingModel.TierArg();
                            if (priceTierArgJSON.has("DataPointID"))
                                priceTierArg.setDataPointId(priceTierArgJSON.getInt("DataPointID"));

                            if (priceTierArgJSON.has("PriceTierID"))
                                priceTierArg.setPriceTierId(priceTierArgJSON.getInt("PriceTierID"));

                            if (priceTierArgJSON.has("Rate"))
                                priceTierArg.setRate(priceTierArgJSON.getInt("Rate"));

                            if (priceTierArgJSON.has("NumUnits"))
                                priceTierArg.setUnitCount(priceTierArgJSON.getInt("NumUnits"));

                            if (!db.getPriceTierArgManager().save(priceTierArg)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case PRICE_TIER_UNIT:
                        JSONArray priceTierUnitsJSON = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < priceTierUnitsJSON.length(); ii++) {
                            JSONObject priceTierUnitJSON = priceTierUnitsJSON.getJSONObject(ii);

                            // The same unit range fields as WorkTier.Unit, plus the price tier the
                            // range belongs to.
                            PricingModel.TierUnit priceTierUnit = new PricingModel.TierUnit();
                            if (priceTierUnitJSON.has("DataPointID"))
                                priceTierUnit.setDataPointId(priceTierUnitJSON.getInt("DataPointID"));

                            if (priceTierUnitJSON.has("PriceTierUnitID"))
                                priceTierUnit.setId(priceTierUnitJSON.getLong("PriceTierUnitID"));

                            if (priceTierUnitJSON.has("PriceTierID"))
                                priceTierUnit.setPriceTierId(priceTierUnitJSON.getInt("PriceTierID"));

                            if (priceTierUnitJSON.has("StartUnit"))
                                priceTierUnit.setStartUnit(priceTierUnitJSON.getInt("StartUnit"));

                            if (priceTierUnitJSON.has("EndUnit"))
                                priceTierUnit.setEndUnit(priceTierUnitJSON.getInt("EndUnit"));

                            if (!db.getPriceTierUnitManager().save(priceTierUnit)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case COMMENTS:
                        JSONArray comments = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < comments.length(); ii++) {
                            JSONObject commentJSON = comments.getJSONObject(ii);

                            // Comments are attached to a shift session through ShiftSessionID.
                            // TypeID is converted with ShiftComment.CommentType.valueOf.
                            ShiftComment shiftComment = new ShiftComment();
                            if (commentJSON.has("ShiftSessionID"))
                                shiftComment.setShiftSessionId(commentJSON.getInt("ShiftSessionID"));

                            if (commentJSON.has("TypeID"))
                                shiftComment.setTypeId(ShiftComment.CommentType.valueOf
                                        (commentJSON.getInt("TypeID")));

                            if (commentJSON.has("Comment"))
                                shiftComment.setComment(commentJSON.getString("Comment"));

                            if (!db.getShiftCommentManager().save(shiftComment)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case TIMECARD:
                        JSONArray timecards = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < timecards.length(); ii++) {
                            JSONObject timecardJSON = timecards.getJSONObject(ii);

                            // The timecard's id is set from EmployeeID; there is no separate
                            // timecard id key.
                            Timecard timecard = new Timecard();
                            if (timecardJSON.has("EmployeeID"))
                                timecard.setId(timecardJSON.getLong("EmployeeID"));

                            if (timecardJSON.has("Hourly"))
                                timecard.setHourly(timecardJSON.getBoolean("Hourly"));

                            if (timecardJSON.has("Comments"))
                                timecard.setComments(timecardJSON.getString("Comments"));

                            if (timecardJSON.has("IncentiveWeight"))
                                timecard.setIncentiveWeight(timecardJSON.getInt("IncentiveWeight"));

                            if (!db.getTimecardManager().save(timecard)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case TRANSACTION_GROUP:
                        JSONArray transactionGroups = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < transactionGroups.length(); ii++) {
                            JSONObject transactionGroupJSON = transactionGroups.getJSONObject(ii);

                            // StatusID is converted with Status.valueOf. The four group flags are
                            // read as booleans, so numeric values throw JSONException.
                            TransactionGroup transactionGroup = new TransactionGroup();
                            if (transactionGroupJSON.has("TxGroupID"))
                                transactionGroup.setId(transactionGroupJSON.getLong("TxGroupID"));

                            if (transactionGroupJSON.has("StatusID"))
                                transactionGroup.setStatus(Status.valueOf(transactionGroupJSON.getInt("StatusID")));

                            if (transactionGroupJSON.has("Completed"))
                                transactionGroup.setComplete(transactionGroupJSON.getBoolean("Completed"));

                            if (transactionGroupJSON.has("GroupPayout"))
                                transactionGroup.setGroupPayout(transactionGroupJSON.getBoolean("GroupPayout"));

                            if (transactionGroupJSON.has("GroupPricing"))
                                transactionGroup.setGroupPricing(transactionGroupJSON.getBoolean("GroupPricing"));

                            if (transactionGroupJSON.has("GroupRent"))
                                transactionGroup.setGroupRent(transactionGroupJSON.getBoolean("GroupRent"));

                            if (!db.getTransactionGroupManager().save(transactionGroup)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case TRANSACTION:
                        JSONArray transactions = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < transactions.length(); ii++) {
                            JSONObject transactionJSON = transactions.getJSONObject(ii);

                            // Nearly all of the transaction's stored fields come from the payload,
                            // and each one is copied only when its key is present. Money and
                            // percent fields are ints copied without range checks.
                            Transaction transaction = new Transaction();
                            if (transactionJSON.has("TxInfoID"))
                                transaction.setId(transactionJSON.getLong("TxInfoID"));

                            if (transactionJSON.has("TxGroupID"))
                                transaction.setTransactionGroupId(transactionJSON.getInt("TxGroupID"));

                            if (transactionJSON.has("StatusID"))
                                transaction.setStatus(Status.valueOf(transactionJSON.getInt("StatusID")));

                            if (transactionJSON.has("ScheduledTxInfoID"))
                                transaction.setScheduledTransactionId
                                        (transactionJSON.getInt("ScheduledTxInfoID"));

                            if (transactionJSON.has("SupervisorID"))
                                transaction.setSupervisorId(transactionJSON.getInt("SupervisorID"));

                            if (transactionJSON.has("ServiceID"))
                                transaction.setServiceId(transactionJSON.getInt("ServiceID"));

                            if (transactionJSON.has("ServiceVersion"))
                                transaction.setServiceVersion(transactionJSON.getInt("ServiceVersion"));

                            if (transactionJSON.has("JobID"))
                                transaction.setJobId(transactionJSON.getInt("JobID"));

                            if (transactionJSON.has("Charge"))
                                transaction.setCharge(transactionJSON.getInt("Charge"));

                            if (transactionJSON.has("OverrideCharge"))
                                transaction.setOverrideCharge(transactionJSON.getInt("OverrideCharge"));

                            // Parsed with the shared DATE_TIME_FORMAT. A ParseException jumps
                            // straight to the method's catch and rolls back everything saved in
                            // this call, including earlier tables.
                            if (transactionJSON.has("TimeIn"))
                                transaction.setTimeIn(DATE_TIME_FORMAT.parse
                                        (transactionJSON.getString("TimeIn")));

                            if (transactionJSON.has("TimeOut"))
                                transaction.setTimeOut(DATE_TIME_FORMAT.parse
                                        (transactionJSON.getString("TimeOut")));

                            if (transactionJSON.has("DownTime"))
                                transaction.setDowntime(transactionJSON.getInt("DownTime"));

                            if (transactionJSON.has("Completed"))
                                transaction.setComplete(transactionJSON.getBoolean("Completed"));

                            if (transactionJSON.has("Flags"))
                                transaction.setFlags(transactionJSON.getInt("Flags"));

                            // The original and new percent-complete values are stored as received,
                            // with no check that they fall between 0 and 100.
                            if (transactionJSON.has("OrigPercentComplete"))
                                transaction.setOriginalPercentComplete
                                        (transactionJSON.getInt("OrigPercentComplete"));

                            if (transactionJSON.has("NewPercentComplete"))
                                transaction.setNewPercentComplete
                                        (transactionJSON.getInt("NewPercentComplete"));

                            if (transactionJSON.has("NumAddonReceipts"))
                                transaction.setAddonReceiptCount
                                        (transactionJSON.getInt("NumAddonReceipts"));

                            if (transactionJSON.has("CombinedPrice"))
                                transaction.setCombinedPrice(transactionJSON.getInt("CombinedPrice"));

                            // Every transaction loaded here is given internal status 1, whatever
                            // the payload contains; no JSON key feeds this field.
                            transaction.setInternalStatus(1);

                            if (!db.getTransactionManager().save(transaction)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case TRANSACTION_JOB:
                        JSONArray txjobs = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < txjobs.length(); ii++) {
                            JSONObject txjobJSON = txjobs.getJSONObject(ii);

                            // A new object is built for every row, including rows that the check
                            // below skips.
                            TransactionJob txjob = new TransactionJob();

                            // Unlike most row tables, a row is saved only when both ids are
                            // present; rows missing one are skipped. The ids are read as Long
                            // rather than int.
                            if (txjobJSON.has("TxInfoID") && txjobJSON.has("JobID"))
                            {
                                Long txId = txjobJSON.getLong("TxInfoID");
                                Long jobId = txjobJSON.getLong("JobID");

                                txjob.setTransactionId(txId);
                                txjob.setJobId(jobId);

                                // This break sits inside the if, but it still exits the for loop,
                                // because an if is not a break target.
                                if (!db.getTransactionJobPersister().save(txjob)) {
                                    success = false;
                                    break;
                                }
                            }
                        }
                        break;

                    case TRANSACTION_JOB_DATA_POINT:
                        JSONArray transactionJobDataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < transactionJobDataPoints.length(); ii++) {
                            JSONObject jobDataPointJSON = transactionJobDataPoints.getJSONObject(ii);

                            // Values stay as the raw JSON string for every data point type; no
                            // conversion by DataType happens here.
                            Transaction.JobDataPoint jobDataPoint = new Transaction.JobDataPoint();
                            if (jobDataPointJSON.has("TxInfoID"))
                                jobDataPoint.setTransactionId(jobDataPointJSON.getInt("TxInfoID"));

                            if (jobDataPointJSON.has("DataPointID"))
                                jobDataPoint.setDataPointId(jobDataPointJSON.getInt("DataPointID"));

                            if (jobDataPointJSON.has("JobID"))
                                jobDataPoint.setJobId(jobDataPointJSON.getInt("JobID"));

                            if (jobDataPointJSON.has("Value"))
                                jobDataPoint.setValue(jobDataPointJSON.getString("Value"));

                            if (!db.getTransactionJobDataPointManager().save(jobDataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case TRANSACTION_SERVICE_DATA_POINT:
                        JSONArray transactionServiceDataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < transactionServiceDataPoints.length(); ii++) {
                            JSONObject serviceDataPointJSON =
                                    transactionServiceDataPoints.getJSONObject(ii);

                            // Same shape as the job data points minus the job id: the transaction
                            // id, the data point id and the raw string value.
                            Transaction.ServiceDataPoint serviceDataPoint =
                                    new Transaction.ServiceDataPoint();

                            if (serviceDataPointJSON.has("TxInfoID"))
                                serviceDataPoint.setTransactionId
                                        (serviceDataPointJSON.getInt("TxInfoID"));

                            if (serviceDataPointJSON.has("DataPointID"))
                                serviceDataPoint.setDataPointId
                                        (serviceDataPointJSON.getInt("DataPointID"));

                            if (serviceDataPointJSON.has("Value"))
                                serviceDataPoint.setValue(serviceDataPointJSON.getString("Value"));

                            if (!db.getTransactionServiceDataPointManager().save(serviceDataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;

                    case TRANSACTION_PAYMENT_DATA_POINT:
                        JSONArray transactionPaymentDataPoints = datatable.getJSONArray(ADD);

                        for (int ii = 0; ii < transactionPaymentDataPoints.length(); ii++) {
                            JSONObject transactionPaymentDataPointJSON =
                                    transactionPaymentDataPoints.getJSONObject(ii);

                            // Payment data points are keyed the same way, by transaction id and
                            // data point id, and keep the raw string value.
                            Transaction.PaymentDataPoint paymentDataPoint =
                                    new Transaction.PaymentDataPoint();

                            if (transactionPaymentDataPointJSON.has("TxInfoID"))
                                paymentDataPoint.setTransactionId
                                        (transactionPaymentDataPointJSON.getInt("TxInfoID"));

                            if (transactionPaymentDataPointJSON.has("DataPointID"))
                                paymentDataPoint.setDataPointId
                                        (transactionPaymentDataPointJSON.getInt("DataPointID"));

                            if (transactionPaymentDataPointJSON.has("Value"))
                                paymentDataPoint.setValue
                                        (transactionPaymentDataPointJSON.getString("Value"));

                            if (!db.getTransactionPaymentDataPointManager().save(paymentDataPoint)) {
                                success = false;
                                break;
                            }
                        }
                        break;
                }

                // Turns a failed save into an exception. Control jumps to the
                // DatatableParserException catch, which skips the remaining tables and the link
                // pass and rolls back.
                if (!success) {
                    throw new DatatableParserException("Failed to parse table: " + tablename);
                }
            }

            // Attach each pricing model's policies and price policies that aren't already linked
            try {
                // A nested scan over every collected model and policy row. A policy row whose
                // PricingModelID equals the model's id is attached unless a policy with the same
                // getId is already linked. When it is attached, every price policy whose
                // getPricePolicyId equals the row's PricePolicyID is attached too. Example: model
                // 2 with rows (2, 8) and (3, 9), and price policies with ids 8 and 9. Only the
                // first row matches, so only the price policy with id 8 is added. The work grows
                // with models × rows × price policies.
                for(PricingModel pm:pricingModels)
                {
                    // The model id is a long and the row's PricingModelID is an int. The == below
                    // widens the int, so the two compare numerically.
                    long id = pm.getId();
                    for(PricingModel.PricingModelPolicy pmp:pricingModelPolicies)
                    {
                        long pid = pmp.getId();
                        // pmid and ppid are the two foreign ids read from the PricingModelPolicy
                        // row in the table loop.
                        int pmid = pmp.getPricingModelId();
                        int ppid = pmp.getPricePolicyId();

                        if(pmid==id) {
                            boolean exists = false;
                            // The scan keeps going after a match; exists only records whether any
                            // match was seen.
                            for (PricingModel.PricingModelPolicy linkedPolicy : pm.getPricingModelPolicies()) {
                                long linkedPolicyId = linkedPolicy.getId();
                                if (linkedPolicyId == pid) {
                                    exists = true;
                                }
                            }
                            // Price policies are added only together with a newly attached model
                            // policy. A row that is already linked therefore adds no price
                            // policies a second time.
                            if (!exists) {
                                pm.addPricingModelPolicy(pmp);
                                // Every matching entry is added, so two price policy rows with the
                                // same PricePolicyID both get attached to the model.
                                for (PricingModel.PricePolicy pp : pricePolicies) {
                                    long tppid = pp.getPricePolicyId();
                                    if (tppid == ppid) {
                                        pm.addPricePolicy(pp);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                // Any exception from the link pass is caught here and does not stop the commit
                // below; the transaction still ends with true.
                nop = 31;
            }

            // Reached whenever the table loop finished, whether or not the link pass threw, so it
            // overwrites the 31 from the catch above.
            nop = 7;

            // Commits every save from the loop. It is reached only while success is still true,
            // because a failed save has already thrown.
            db.endTransaction(true);
        } catch (JSONException je) {
            // Covers missing keys, wrong value types and non-object array entries anywhere in the
            // payload. The load is rolled back as a whole, so earlier tables are not kept either.
            Log.e(this.getClass().getName(), "Error encountered while parsing datatables JSON.", je);
            success = false;
            db.endTransaction(false);
        } catch (DatatableParserException dpe) {
            // Raised only by the success check after a manager returned false. The tablename in
            // the message names the table whose save failed.
            Log.e(this.getClass().getName(), "DatatableParserException.", dpe);
            success = false;
            db.endTransaction(false);
        } catch (ParseException pe) {
            // Raised only by the TimeIn or TimeOut parse in the TxInfo table. As with the other
            // failures, everything saved in this call is rolled back.
            Log.e(this.getClass().getName(), "Error encountered while parsing a date value in JSON.", pe);
            success = false;
            db.endTransaction(false);
        }

        // False from any of the three catches; true only after the commit.
        return success;
    }
}
