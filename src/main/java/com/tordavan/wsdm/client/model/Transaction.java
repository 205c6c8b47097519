/*
 * Models one work-order transaction of a shift as a persistent object, with nested holders for its
 * data point values, receipts, work codes, laborers and print payloads. For pricing, loadAddonJobs
 * rebuilds the add-on lists, getAllJobDataPoints and getDerivedDataPointValues gather the inputs,
 * the pricing model returns a price that is rounded into charge, and updateWorkCodes rebuilds and
 * saves the work codes. validate runs its checks in a fixed order and leaves the first failure
 * message in the static validationError. Many methods read or extend lists held in static fields
 * of ShiftActivity, so those lists must be loaded before the methods run.
 */
package com.tordavan.wsdm.client.model;

import android.text.TextUtils;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.android.persist.PersistentObject;
import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.persist.DataPointPersister;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.JobPersister;
import com.tordavan.wsdm.client.persist.MapConditionPersister;
import com.tordavan.wsdm.client.persist.TransactionDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionJobDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionReceiptPersister;
import com.tordavan.wsdm.client.persist.TransactionServiceDataPointPersister;
import com.tordavan.wsdm.client.persist.TransactionWorkCodePersister;
import com.tordavan.wsdm.client.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Ordering by compareTo compares service display labels as strings, and building a label can
 * lazily load this transaction's service data points from the shared ShiftActivity list.
 */
public class Transaction extends PersistentObject implements Comparable<Transaction> {

    /**
     * Text values and the two signatures that make up a printed receipt. Apart from the
     * signatures, every field is a preformatted String.
     */
    public static class PrintReceiptData {
        public String transactionId;
        public String numberOfItems;
        public String numberOfCases;
        public String poNumber;
        public String trailerNumber;
        public String truckNumber;
        public String carrier;
        public String doorNumber;
        public String total;
        public String paymentMethod;
        public String fedTaxId;
        public String disclaimer;
        public String service;
        public String workCodes;
        public Signature supervisorSignature;
        public Signature customerSignature;
    }

    /**
     * Short per-transaction summary for printing. crew starts as an empty list, so callers can add
     * names without a null check.
     */
    public static class PrintTransactionSummary {
        public String poNumber;
        public String carrier;
        public String service;
        public String price;
        public String doorNumber;
        public List<String> crew = new ArrayList<>();
    }

    /**
     * Bundles one print request: which printouts are wanted, which signatures must be collected,
     * the receipt and summary payloads, the collected signatures, and the transaction and shift
     * they belong to.
     */
    public static class PrintReceiptCollectionObject {
        public boolean wantReceipt;
        public boolean wantDuplicate;
        public boolean wantSummary;
        public boolean customerSignatureNeeded;
        public boolean supervisorSignatureNeeded;
        public PrintReceiptData printReceiptObject;
        public PrintTransactionSummary printTransactionSummaryObject;
        public Signature customerSignature;
        public Signature supervisorSignature;
        public Transaction desiredTransaction;
        public ShiftSession currentShift;
    }

    /**
     * Codes that validate passes to ShiftActivity.getValidationString to fetch the message text
     * for a failed check. Each constant has a distinct value from 1 to 15.
     */
    public static final int PAYMENT_TYPE_VALIDATION_ERROR = 1;
    public static final int TIME_IN_VALIDATION_ERROR = 2;
    public static final int TIME_OUT_VALIDATION_ERROR = 3;
    public static final int DOWNTIME_START_VALIDATION_ERROR = 4;
    public static final int DOWNTIME_START1_VALIDATION_ERROR = 5;
    public static final int DOWNTIME_END_VALIDATION_ERROR = 6;
    public static final int DOWNTIME_END1_VALIDATION_ERROR = 7;
    public static final int DATAPOINT_REQUIRED_VALIDATION_ERROR = 8;
    public static final int TIME_OUT1_VALIDATION_ERROR = 9;
    public static final int LABORER_VALIDATION_ERROR = 10;
    public static final int RECEIPT_VALIDATION_ERROR = 11;
    public static final int NO_JOB_VALIDATION_ERROR = 12;
    public static final int CHECK_INFO_MISSING_VALIDATION_ERROR = 13;
    public static final int XXXX13_VALIDATION_ERROR = 14;
    public static final int XXXX14_VALIDATION_ERROR = 15;

    /**
     * Static, so one message is shared by every Transaction. validate resets it to "" and then
     * sets it to the first failure it finds, which means it always reflects the most recent
     * validate call on any instance.
     */
    public static String validationError;

    /**
     * Bit masks combined into the int flags field and tested with hasFlag. The first four use the
     * lowest four bits, and Edit and Sync use higher bits, so all six can be set together.
     */
    public static enum Flag {
        Prearranged(0x00000001),
        Prepaid(0x00000002),
        PartiallyComplete(0x00000004),
        DCCheckAuth(0x00000008),
        Edit(0x0800),
        Sync(0x1000);

        private int value;

        private Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Finds the single flag whose mask equals value exactly, using a linear search. Combined
         * masks return null. For example, 3 (Prearranged plus Prepaid) matches no one flag.
         */
        public static Flag valueOf(int value) {
            Flag result = null;
            for (Flag type : Flag.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * One answer to one catalog data point on one transaction. List and pulldown answers are held
     * as an option id, and other answers as a value string (see isValid).
     */
    public static interface DataPoint extends IPersistentObject {
        public int getTransactionId();

        public void setTransactionId(int value);

        public int getDataPointId();

        public void setDataPointId(int value);

        public int getDataPointOptionId();

        public void setDataPointOptionId(int value);

        public String getValue();

        public void setValue(String value);
    }

    /**
     * Shared fields and accessors for the three kinds of transaction data point. The subclasses
     * differ only by type, apart from the job id that JobDataPoint adds.
     */
    public static abstract class TransactionDataPoint extends PersistentObject implements DataPoint {
        public int transactionId;
        public int dataPointId;
        public int dataPointOptionId;
        public String value;

        public static TransactionDataPoint getDataPoint(TransactionDataPointPersister<? extends TransactionDataPoint> persister, Transaction transaction, com.tordavan.wsdm.client.model.DataPoint dataPoint) {
            return persister.getTransactionDataPoint(transaction, dataPoint);
        }

        /**
         * Assigns the four data fields from src. The persistent id is not among them, so the copy
         * stays a separate record until its own id is set. consolidate relies on this and then
         * overwrites transactionId with the receiving transaction's id.
         */
        public void copy(TransactionDataPoint src) {
            this.transactionId = src.transactionId;
            this.dataPointId = src.dataPointId;
            this.dataPointOptionId = src.dataPointOptionId;
            this.value = src.value;
        }

        /**
         * Looks up the catalog entry by dataPointId and judges the answer by its display type. The
         * four list and pulldown types need a non-zero option id, and every other type needs a
         * non-empty value. For example, a FixedPulldown with option id 0 and value "abc" is
         * invalid.
         */
        public boolean isValid(DataPointPersister dataPointPersister) {
            boolean valid = false;

            com.tordavan.wsdm.client.model.DataPoint dataPoint = dataPointPersister.get(dataPointId);
            switch (dataPoint.getDisplayType()) {
                case FixedPreferredList:
                case InsertablePreferredList:
                case FixedPulldown:
                case InsertablePulldown:
                    if (dataPointOptionId != 0) {
                        valid = true;
                    }
                    break;
                default:
                    if (!TextUtils.isEmpty(value)) {
                        valid = true;
                    }
                    break;
            }

            return valid;
        }

        @Override
        public int getTransactionId() {
            return transactionId;
        }

        @Override
        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        @Override
        public int getDataPointId() {
            return dataPointId;
        }

        @Override
        public void setDataPointId(int dataPointId) {
            this.dataPointId = dataPointId;
        }

        @Override
        public int getDataPointOptionId() {
            return dataPointOptionId;
        }

        @Override
        public void setDataPointOptionId(int dataPointOptionId) {
            this.dataPointOptionId = dataPointOptionId;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Service-level answer. The type alone keeps service values apart from job and payment values
     * in lists and persisters.
     */
    public static class ServiceDataPoint extends TransactionDataPoint {
    }

    /**
     * Job-level answer that also records which job it belongs to. copy does not carry jobId, so
     * getAllJobDataPoints sets it explicitly when it duplicates these.
     */
    public static class JobDataPoint extends TransactionDataPoint {
        private int jobId;

        public int getJobId() {
            return jobId;
        }

        public void setJobId(int jobId) {
            this.jobId = jobId;
        }
    }

    public static class PaymentDataPoint extends TransactionDataPoint {
    }

    /**
     * Persistent per-transaction summary row holding a date and an int price.
     */
    public static class Summary extends PersistentObject {
        private int transactionId;
        private Date date;
        private int price;

        public int getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }
    }

    /**
     * Snapshot of a transaction data point stored under a receipt. makeCopy keys it by receiptId
     * and carries over the data point id, option id and value, but not the transaction id.
     */
    public static class ReceiptDataPoint extends PersistentObject {

        public static ReceiptDataPoint makeCopy(int receiptId, TransactionDataPoint tdp) {
            ReceiptDataPoint rdp = new ReceiptDataPoint();
            rdp.receiptId = receiptId;
            rdp.dataPointId = tdp.dataPointId;
            rdp.dataPointOptionId = tdp.dataPointOptionId;
            rdp.value = tdp.value;
            return rdp;
        }

        public int getReceiptId() {
            return receiptId;
        }

        public void setReceiptId(int receiptId) {
            this.receiptId = receiptId;
        }

        public int getDataPointId() {
            return dataPointId;
        }

        public void setDataPointId(int dataPointId) {
            this.dataPointId = dataPointId;
        }

        public int getDataPointOptionId() {
            return dataPointOptionId;
        }

        public void setDataPointOptionId(int dataPointOptionId) {
            this.dataPointOptionId = dataPointOptionId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        private int receiptId;
        private int dataPointId;
        private int dataPointOptionId;
        private String value;

    }

    /**
     * In-memory receipt details. Unlike Receipt, it is not a persistent object and holds the
     * Signature objects themselves rather than their ids.
     */
    public static class ReceiptInfo {
        private Date date;
        private Signature supervisorSignature;
        private Signature witnessSignature;
        private boolean refused;
        private boolean required;

        public Date
        getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public Signature getSupervisorSignature() {
            return supervisorSignature;
        }

        public void setSupervisorSignature(Signature supervisorSignature) {
            this.supervisorSignature = supervisorSignature;
        }

        public Signature getWitnessSignature() {
            return witnessSignature;
        }

        public void setWitnessSignature(Signature witnessSignature) {
            this.witnessSignature = witnessSignature;
        }

        public boolean getRefused() {
            return refused;
        }

        public void setRefused(boolean refused) {
            this.refused = refused;
        }

        public boolean getRequired() {
            return required;
        }

        public void setRequired(boolean value) {
            required = value;
        }
    }

    /**
     * Persisted receipt for a transaction. Signatures are stored as ids, and dataPoints holds the
     * ReceiptDataPoint snapshots taken when the receipt was made.
     */
    public static class Receipt extends PersistentObject {

        private int transactionId;
        private Date date;
        private int price;
        private Service.PaymentType paymentType;
        private int supervisorSignatureId;
        private int witnessSignatureId;
        private boolean refused;
        private String workCodes;
        private String disclaimer;
        private Status status;
        private List<ReceiptDataPoint> dataPoints;

        public int getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public Service.PaymentType getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(Service.PaymentType paymentType) {
            this.paymentType = paymentType;
        }

        public int getSupervisorSignatureId() {
            return supervisorSignatureId;
        }

        public void setSupervisorSignatureId(int supervisorSignatureId) {
            this.supervisorSignatureId = supervisorSignatureId;
        }

        public int getWitnessSignatureId() {
            return witnessSignatureId;
        }

        public void setWitnessSignatureId(int witnessSignatureId) {
            this.witnessSignatureId = witnessSignatureId;
        }

        public boolean isRefused() {
            return refused;
        }

        public void setRefused(boolean refused) {
            this.refused = refused;
        }

        public String getWorkCodes() {
            return workCodes;
        }

        public void setWorkCodes(String value) {
            this.workCodes = value;
        }

        public String getDisclaimer() {
            return disclaimer;
        }

        public void setDisclaimer(String value) {
            this.disclaimer = value;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public List<ReceiptDataPoint> getDataPoints() {
            return dataPoints;
        }

        public void setDataPoints(List<ReceiptDataPoint> dataPoints) {
            this.dataPoints = dataPoints;
        }

        /**
         * Returns the first snapshot with the given catalog data point id, or null if none has it.
         * dataPoints must be non-null, because the loop reads it directly.
         */
        public ReceiptDataPoint findDataPointFromList(int desiredDPid) {
            ReceiptDataPoint rdp = null;
            for (ReceiptDataPoint tdp : this.dataPoints) {
                if (tdp.dataPointId == desiredDPid) {
                    rdp = tdp;
                    break;
                }
            }
            return rdp;
        }

        /**
         * Resolves the catalog id for the PO-number code from ShiftActivity.allDataPointsList,
         * then returns this receipt's value for that id. It returns "" when dataPoints is null or
         * holds no match. The trailer, truck, carrier, cases, items and door getters that follow
         * use the same steps with their own codes.
         */
        public String getPoNumber() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.PONumber.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        public String getTrailerNumber() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.TrailerNumber.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        public String getTruckNumber() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.TruckNumber.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        public String getCarrier() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.Carrier.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        public String getCases() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.Cases.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        public String getItems() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.Items.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        public String getDoor() {
            if (dataPoints != null) {
                com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(ShiftActivity.allDataPointsList, com.tordavan.wsdm.client.model.DataPoint.Code.DoorNumber.getValue());
                ReceiptDataPoint rdp = findDataPointFromList(dp.getId().intValue());
                if (rdp != null)
                    return rdp.getValue();
            }
            return "";
        }

        /**
         * Receipt id as a decimal string, for example 42 gives "42". It needs the receipt to have
         * an id, so it only works on a saved receipt.
         */
        public String getReceiptNumber() {
            return _id.toString();
        }
    }

    /**
     * Work tier code assigned to a transaction. toString returns the bare code, which
     * getWorkCodesString joins with commas.
     */
    public static class WorkCode extends PersistentObject {
        private int transactionId;
        private int workTierId;
        private String code;

        public int getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public int getWorkTierId() {
            return workTierId;
        }

        public void setWorkTierId(int workTierId) {
            this.workTierId = workTierId;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * Crew member on a transaction. validate requires the contributions of all laborers on a
     * transaction to add up to exactly 100 whenever there is at least one laborer.
     */
    public static class Laborer extends PersistentObject {
        private int transactionId;
        private int employeeId;
        private int contribution;
        private int payoutOverride;

        public int getTransactionId() {
            return transactionId;
        }

        public void setTransactionId(int transactionId) {
            this.transactionId = transactionId;
        }

        public int getEmployeeId() {
            return employeeId;
        }

        public void setEmployeeId(int employeeId) {
            this.employeeId = employeeId;
        }

        public int getContribution() {
            return contribution;
        }

        public void setContribution(int contribution) {
            this.contribution = contribution;
        }

        public int getPayoutOverride() {
            return payoutOverride;
        }

        public void setPayoutOverride(int payoutOverride) {
            this.payoutOverride = payoutOverride;
        }
    }

    /**
     * Cached per-transaction lists. Null means not loaded yet: the matching get methods load them
     * lazily, and the getFresh methods always reload.
     */
    public List<JobDataPoint> currentJobDataPoints;
    public List<ServiceDataPoint> currentServiceDataPoints;
    public List<PaymentDataPoint> currentPaymentDataPoints;
    /**
     * Starts empty. validate reloads it from the laborer persister only while it is null or empty.
     */
    public List<Laborer> laborers = new ArrayList<>();
    private List<WorkCode> workCodes = new ArrayList<>();
    /**
     * Replaced with a fresh load from the receipt persister on every validate call.
     */
    public List<Receipt> receipts;
    /**
     * loadAddonJobs fills addonJobs and addonJobLinks in step, so the same index in both refers to
     * the same add-on.
     */
    public List<Job> addonJobs = new ArrayList<>();
    public List<AddonJob> addonJobLinks = new ArrayList<>();
    /**
     * Mapping lists keyed by job. validate asks WorkOrderFragmentController to fill this and
     * serviceDataPointMappings when they are null, then reads the fields directly.
     */
    public Map<Job, List<DataPointMapping>> jobDataPointMappings;
    public List<DataPointMapping> serviceDataPointMappings;

    /**
     * Returns the mappings that apply to the chosen carrier or shipper option and sets each one's
     * conditional requirement. When no mapping applies, it falls back to every mapping with the
     * requirement cleared, but only if no conditions exist at all. If the persister returns no
     * data points, the result is empty.
     */
    public List<DataPointMapping> filterDataPoints(List<DataPointMapping> dataPointMappings, TransactionDataPointPersister<? extends DataPoint> dataPointPersister, MapConditionPersister<? extends DataPointMapping.Condition> dataPointConditionPersister) {
        List<DataPointMapping> result = new ArrayList<>();

        List<? extends DataPoint> dataPoints = dataPointPersister.getTransactionDataPoints(this);
        if (dataPoints != null) {

            List<? extends DataPointMapping.Condition> conditions = dataPointConditionPersister.getConditions();
            if (dataPoints != null) {
                DataPoint selectedCarrier = null;
                DataPoint selectedShipper = null;
                // Finds which stored answers are the carrier and the shipper by the code their
                // mapping carries. If several answers share a code, the last one wins.
                for (DataPoint transactionDataPoint : dataPoints) {

                    int tdpId = transactionDataPoint.getDataPointId();
                    // The lookup returns -1 for ids not in dataPointMappings, so answers outside
                    // this mapping list are ignored.
                    int tdpCodeVal = GetDataPointCodeFromMappingById(tdpId, dataPointMappings);
                    int carrierVal = com.tordavan.wsdm.client.model.DataPoint.Code.Carrier.getValue();
                    int shipperVal = com.tordavan.wsdm.client.model.DataPoint.Code.Shipper.getValue();
                    if (tdpCodeVal > -1) {
                        if (tdpCodeVal == carrierVal){
                            selectedCarrier = transactionDataPoint;
                        }
                        if (tdpCodeVal == shipperVal){
                            selectedShipper = transactionDataPoint;
                        }
                    }
                }
                // Filtering only starts when a carrier or a shipper option has actually been
                // picked, meaning a non-zero option id.
                if (( selectedCarrier != null && selectedCarrier.getDataPointOptionId() != 0) || (selectedShipper != null && selectedShipper.getDataPointOptionId() != 0)) {
                    for (DataPointMapping dataPointMapping : dataPointMappings) {
                        DataPointMapping.ConditionState carrierCondition = DataPointMapping.ConditionState.NotApplicable;
                        if (selectedCarrier != null)
                            carrierCondition = dataPointMapping.applicableToDataPointOption(conditions, selectedCarrier.getDataPointId(), selectedCarrier.getDataPointOptionId());
                        // The carrier condition decides first. If the carrier marks a mapping
                        // Optional and a shipper is set, an applicable shipper condition overrides
                        // the requirement. For example, carrier Optional plus shipper Required
                        // gives required = true. In every case the mapping is kept.
                        if (carrierCondition != DataPointMapping.ConditionState.NotApplicable) {
                            dataPointMapping.setConditionallyRequired(carrierCondition == DataPointMapping.ConditionState.Required);
                            if (carrierCondition == DataPointMapping.ConditionState.Optional  && selectedShipper != null) {
                                DataPointMapping.ConditionState shipperCondition = dataPointMapping.applicableToDataPointOption(conditions, selectedShipper.getDataPointId(), selectedShipper.getDataPointOptionId());
                                if (shipperCondition != DataPointMapping.ConditionState.NotApplicable)
                                {
                                    dataPointMapping.setConditionallyRequired(shipperCondition == DataPointMapping.ConditionState.Required);
                                }
                            }
                            result.add(dataPointMapping);
                            continue;
                        }
                        // Reached only when the carrier condition does not apply. The shipper
                        // condition alone then decides, and a mapping to which neither applies is
                        // left out.
                        DataPointMapping.ConditionState shipperCondition = DataPointMapping.ConditionState.NotApplicable;
                        if (selectedShipper != null)
                            shipperCondition = dataPointMapping.applicableToDataPointOption(conditions, selectedShipper.getDataPointId(), selectedShipper.getDataPointOptionId());
                        if (shipperCondition != DataPointMapping.ConditionState.NotApplicable)
                        {
                            dataPointMapping.setConditionallyRequired(shipperCondition == DataPointMapping.ConditionState.Required);
                            result.add(dataPointMapping);
                        }
                    }
                }
            }
            // Fallback when nothing matched. Every mapping's conditional requirement is cleared,
            // but mappings are added only when the condition list is null or empty. So if
            // conditions exist and none applied, the method returns an empty list.
            if (result.isEmpty()) {
                for (DataPointMapping dataPointMapping : dataPointMappings) {
                    dataPointMapping.setConditionallyRequired(false);
                    if (conditions != null && conditions.size() != 0) {
                        continue;
                    }

                    result.add(dataPointMapping);
                }
            }
        }
        return result;
    }

    /**
     * The last of the transaction's data points whose catalog data point has the given code, or
     * null when none has it.
     */
    private static DataPoint findSelectedByCode(List<? extends DataPoint> transactionDataPoints, com.tordavan.wsdm.client.model.DataPoint.Code code) {
        DataPoint result = null;
        // Catalog entries come from ShiftActivity.allDataPointsList, and answers whose id is not
        // found there are skipped.
        for (DataPoint transactionDataPoint : transactionDataPoints) {
            com.tordavan.wsdm.client.model.DataPoint catalogDataPoint = com.tordavan.wsdm.client.model.DataPoint.findInListById(ShiftActivity.allDataPointsList, transactionDataPoint.getDataPointId());
            if (catalogDataPoint != null && catalogDataPoint.getCode() == code) {
                result = transactionDataPoint;
            }
        }
        return result;
    }

    /**
     * Pricing models with company id below 1 are generic and kept whenever filtering runs.
     * Company-specific models are kept only when a carrier or shipper option is picked and the
     * model's company id equals one of those option ids. With a null data point list, the result
     * is empty.
     */
    public static List<PricingModel> filterPricingModels(List<PricingModel> pricingModels, List<? extends DataPoint> transactionDataPoints) {
        List<PricingModel> result = new ArrayList<PricingModel>();

        if (transactionDataPoints != null) {
            DataPoint selectedCarrier = findSelectedByCode(transactionDataPoints, com.tordavan.wsdm.client.model.DataPoint.Code.Carrier);
            DataPoint selectedShipper = findSelectedByCode(transactionDataPoints, com.tordavan.wsdm.client.model.DataPoint.Code.Shipper);
            if (( selectedCarrier != null && selectedCarrier.getDataPointOptionId() != 0) || (selectedShipper != null && selectedShipper.getDataPointOptionId() != 0)) {
                for (PricingModel model : pricingModels) {
                    // Skips a company-specific model that matches neither pick. For example, with
                    // carrier option 5 and no shipper, models for companies 0 and 5 are kept and
                    // the model for company 8 is dropped.
                    if (model.getCompanyId() >= 1 && (selectedCarrier == null || model.getCompanyId() != selectedCarrier.getDataPointOptionId()) && (selectedShipper == null || model.getCompanyId() != selectedShipper.getDataPointOptionId()))
                        continue;
                    result.add(model);
                }
            } else {
                // Without a picked carrier or shipper, only generic models survive.
                for (PricingModel model : pricingModels) {
                    if (model.getCompanyId() >= 1)
                        continue;
                    result.add(model);
                }
            }
        }

        return result;
    }

    private Date timeIn;
    private Date timeOut;
    private Date downTimeStart;
    private Date downTimeEnd;
    /**
     * Downtime in minutes. getDerivedDataPointValues adds it to the worked span with
     * addMinutesToDate.
     */
    private int downtime;
    private Date dockIn;
    private Date dockOut;
    private Date gateIn;
    private Date gateOut;
    private boolean isComplete;
    /**
     * Bit set of Flag masks, read by hasFlag and extended by setDCCheckAuth.
     */
    private int flags;
    private int originalPercentComplete;
    private int newPercentComplete;
    private String comments;
    private int scheduledTransactionId;
    private int supervisorId;
    private Service service;
    private int serviceId;
    private int serviceVersion;
    private int jobId;
    private int pricingModelId;
    private Service.PaymentType paymentType;
    /**
     * Computed price. setPricingModel rounds it to a whole multiple of 100, and updatePricing
     * zeroes it when the model is dropped.
     */
    private int charge;
    /**
     * Zero means no override. recalculateDisplayedPrice, isOverridden and getPriceLabel all treat
     * a non-zero value as taking precedence over charge.
     */
    private int overrideCharge;
    private String overrideReason;
    private int transactionGroupId;
    private TransactionGroup transactionGroup;
    /**
     * recalculateDisplayedPrice leaves combinedPrice alone whenever this is non-zero.
     */
    private int addedToTransactionId;
    /**
     * Price that getPriceLabel formats. It is set by recalculateDisplayedPrice, forceCombinedPrice
     * or setCombinedPrice.
     */
    private int combinedPrice;
    private int nop;
    public int transactionNop;
    private Employee supervisor;
    private Job job;
    private PricingModel pricingModel;
    private int addonReceiptCount;
    private Status status;
    private int internalStatus;

    /**
     * Returns the live list. updateWorkCodes clears and refills this same object, so held
     * references see each rebuild, while forcePricing swaps in a different list.
     */
    public List<WorkCode> getWorkCodes() {
        return workCodes;
    }

    /**
     * Joins the codes with commas in list order. For example, codes A1 and B2 give "A1,B2", and an
     * empty list gives "".
     */
    public String getWorkCodesString() {
        StringBuilder sb = new StringBuilder();
        for (WorkCode wc : workCodes) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(wc.toString());
        }

        return sb.toString();
    }

    /**
     * Chooses among three paths. With no model, or with Prearranged set, only the work codes are
     * rebuilt and charge is unchanged. With checkCompany, the model is re-priced or dropped
     * depending on the picked carrier and shipper. Otherwise it is simply re-priced. checkCompany
     * needs currentServiceDataPoints to be loaded, because the search iterates it.
     */
    public void updatePricing(boolean checkCompany, List<com.tordavan.wsdm.client.model.DataPoint> dataPoints) {
        TransactionJobDataPointPersister transactionJobDataPointPersister = WSDMClientActivity.getDatabase().getTransactionJobDataPointManager();
        if (pricingModel == null || hasFlag(Flag.Prearranged)) {
            updateWorkCodes(dataPoints, transactionJobDataPointPersister);
        } else {
            if (checkCompany) {
                DataPoint selectedCarrier = findSelectedByCode(this.currentServiceDataPoints, com.tordavan.wsdm.client.model.DataPoint.Code.Carrier);
                DataPoint selectedShipper = findSelectedByCode(this.currentServiceDataPoints, com.tordavan.wsdm.client.model.DataPoint.Code.Shipper);

                int pricingModelCompanyId = pricingModel.getCompanyId();
                // Keeps the model when it is generic, or when either the carrier or the shipper is
                // missing or has the model's company as its option. For example, a company-5 model
                // with carrier option 8 and no shipper is kept, because the shipper is missing.
                if ((pricingModelCompanyId <= 0) || (selectedCarrier == null || selectedCarrier.getDataPointOptionId() == pricingModelCompanyId) || (selectedShipper == null || selectedShipper.getDataPointOptionId() == pricingModelCompanyId)) {
                    setPricingModel(dataPoints, pricingModel);
                } else {
                    // Drops the model, clears the computed charge, and still rebuilds the work
                    // codes without pricing.
                    pricingModel = null;
                    charge = 0;
                    updateWorkCodes(dataPoints, transactionJobDataPointPersister);
                }
            } else {
                setPricingModel(dataPoints, pricingModel);
            }
        }
    }

    /**
     * Computes the charge from the model for the current job. loadAddonJobs has to run first,
     * because getAllJobDataPoints and getJobPricing both read addonJobs. Without a job the charge
     * keeps its previous value, but the work codes are always rebuilt. This overload does not
     * update pricingModelId.
     */
    public void setPricingModel(List<com.tordavan.wsdm.client.model.DataPoint> dataPoints, PricingModel value) {
        pricingModel = value;

        TransactionServiceDataPointPersister serviceDataPointPersister = WSDMClientActivity.getDatabase().getTransactionServiceDataPointManager();
        TransactionJobDataPointPersister jobDataPointPersister = WSDMClientActivity.getDatabase().getTransactionJobDataPointManager();
        DataPointPersister dataPointPersister = WSDMClientActivity.getDatabase().getDataPointManager();
        // Must run before the two calls below, because both read addonJobs.
        this.loadAddonJobs();
        List<JobDataPoint> allJobDataPoints = getAllJobDataPoints();
        double v;
        if (job != null) {
            // Service inputs are the stored service answers plus derived man hours, hours worked
            // and job entries.
            List<? extends DataPoint> serviceDataValues = this.getDerivedDataPointValues(dataPoints, serviceDataPointPersister.getServiceDataPoints(this));
            List<? extends DataPoint> jobDataValues = jobDataPointPersister.getJobDataPoints(this, job);
            v = pricingModel.getJobPricing(job, addonJobs, serviceDataValues, jobDataValues, allJobDataPoints);
            // Rounds to the nearest whole multiple of 100, with halves going up. For example,
            // 12345 becomes 123.45, floor(123.95) = 123, and the charge is 12300, while 12350
            // becomes 123.5, floor(124.0) = 124, and the charge is 12400.
            v = v / 100.0;
            charge = (int) (Math.floor(0.5 + v) * 100.0);
            this.transactionNop = 1;
        }
        updateWorkCodes(dataPoints, jobDataPointPersister);
    }

    /**
     * Same pricing and rounding as the other overload, but the caller supplies the persisters and
     * allJobDataPoints. This overload does not call loadAddonJobs, so it prices with addonJobs as
     * currently held, and it does not set transactionNop.
     */
    public void setPricingModel(PricingModel pm, List<com.tordavan.wsdm.client.model.DataPoint> dataPoints, TransactionServiceDataPointPersister serviceDataPointPersister, TransactionJobDataPointPersister jobDataPointPersister, List<? extends DataPoint> allJobDataPoints) {
        this.pricingModel = pm;
        if (job != null) {
            double v = pricingModel.getJobPricing(job, addonJobs, getDerivedDataPointValues(dataPoints, serviceDataPointPersister.getServiceDataPoints(this)), jobDataPointPersister.getJobDataPoints(this, job), allJobDataPoints);
            v = v / 100.0;
            charge = (int) (Math.floor(0.5 + v) * 100.0);
        }
        updateWorkCodes(dataPoints, jobDataPointPersister);
    }

    /**
     * Precedence is a non-zero override, then charge unless Prepaid is set, then 0. For example,
     * override 0, charge 5000 and Prepaid set give 0. The method does nothing when
     * addedToTransactionId is non-zero.
     */
    public void recalculateDisplayedPrice() {
        if (this.getAddedToTransactionId() == 0) {
            if (this.getOverrideCharge() != 0) {
                this.setCombinedPrice(this.getOverrideCharge());
            } else if (!this.hasFlag(Flag.Prepaid)) {
                this.setCombinedPrice(this.getCharge());
            } else {
                this.setCombinedPrice(0);
            }
        }
    }

    /**
     * Builds a fresh list of pricing inputs in three steps. First come the add-on jobs with their
     * answers, then copies of the main job's answers, and finally valid service answers overwrite
     * any job entry with the same data point id and option id. Reads addonJobs, so loadAddonJobs
     * should run first.
     */
    public List<JobDataPoint> getAllJobDataPoints() {
        Database db = WSDMClientActivity.getDatabase();
        TransactionJobDataPointPersister jobDataPointPersister = db.getTransactionJobDataPointManager();
        TransactionServiceDataPointPersister serviceDataPointPersister = db.getTransactionServiceDataPointManager();
        DataPointPersister dataPointPersister = db.getDataPointManager();

        List<JobDataPoint> result = new ArrayList<JobDataPoint>();
        if (addonJobs != null) {
            for (Job addonJob : addonJobs) {
                // Each add-on job contributes a synthetic entry with value "1" under its
                // Job.DataPoint id, followed by its stored answers. The stored answers are added
                // as returned, so the service override below changes those same objects.
                JobDataPoint dataPoint = new JobDataPoint();
                dataPoint.setDataPointId(new Job.DataPoint(addonJob).getId().intValue());
                dataPoint.setValue("1");
                result.add(dataPoint);
                result.addAll(jobDataPointPersister.getJobDataPoints(this, addonJob));
            }
        }

        if (job != null) {
            for (JobDataPoint jobDataPoint : jobDataPointPersister.getJobDataPoints(this, this.job)) {
                // The main job's answers are copied, keeping id, value and job id, and the option
                // id is left at 0. The service override therefore changes only these copies, not
                // the stored objects.
                JobDataPoint dataPoint = new JobDataPoint();
                dataPoint.setDataPointId(jobDataPoint.getDataPointId());
                dataPoint.setValue(jobDataPoint.getValue());
                dataPoint.setJobId(jobDataPoint.getJobId());
                result.add(dataPoint);
            }
        }

        // A service answer replaces the value of every matching entry, not just the first, and
        // only when isValid accepts it.
        for (ServiceDataPoint serviceDataPoint : serviceDataPointPersister.getServiceDataPoints(this)) {
            for (JobDataPoint jobDataPoint : result) {
                if ((serviceDataPoint.getDataPointId() == jobDataPoint.getDataPointId()) && (serviceDataPoint.getDataPointOptionId() == jobDataPoint.getDataPointOptionId()) && (serviceDataPoint.isValid(dataPointPersister))) {
                    jobDataPoint.setValue(serviceDataPoint.getValue());
                }
            }
        }
        return result;
    }

    /**
     * "Prepaid" wins only when there is no override. Otherwise, the distribution center's
     * HidePrices flag shows "Priced", and if that flag is not set the current combinedPrice is
     * formatted. So recalculateDisplayedPrice should run first if the charge has changed.
     */
    public String getPriceLabel(DistributionCenter distributionCenter) {
        String result;
        if (hasFlag(Flag.Prepaid) && overrideCharge == 0) {
            result = "Prepaid";
        } else if (distributionCenter.hasFlag(DistributionCenter.Flag.HidePrices)) {
            result = "Priced";
        } else {
            result = Utils.formatPrice(combinedPrice, true);
        }
        return result;
    }

    /**
     * Builds "Label:" followed by each display data point, using " " before the first and " - "
     * before the rest. An example is "Unload: 12 - ABC". count grows even when nothing is
     * appended, so an empty first item still makes the next one use " - ". Without a service the
     * result is "".
     */
    public static String getServiceDisplay(Transaction transaction, List<com.tordavan.wsdm.client.model.DataPoint> dataPoints, List<ServiceDataPoint> serviceDataPoints, List<JobDataPoint> jobDataPoints) {
        StringBuilder result = new StringBuilder();
        if (transaction.getService() != null) {
            result.append(transaction.getService().getDisplayLabel());
            result.append(":");
            int count = 0;
            List<com.tordavan.wsdm.client.model.DataPoint> dpdisplayList = transaction.getService().getDataPointDisplayList();
            if (dpdisplayList != null) {
                for (com.tordavan.wsdm.client.model.DataPoint dataPoint : dpdisplayList) {
                    appendDataPointDisplay(transaction, count > 0 ? " - " : " ", result, dataPoint, dataPoints, serviceDataPoints, jobDataPoints);
                    count++;
                }
            }
        }
        return result.toString();
    }

    @Override
    public int compareTo(Transaction t) {
        return this.getServiceDisplayLabel().compareTo(t.getServiceDisplayLabel());
    }

    /**
     * Same format as getServiceDisplay but from this transaction's own state. It lazily loads the
     * service answers and uses ShiftActivity.allDataPointsList as the catalog.
     * currentJobDataPoints is used as it stands, so when it is null, job values do not appear.
     */
    public String getServiceDisplayLabel() {
        if (this.currentServiceDataPoints == null)
            this.setCurrentServiceDataPoints();
        StringBuilder result = new StringBuilder();
        if (service != null) {
            result.append(service.getDisplayLabel());
            result.append(":");
            int count = 0;
            if (service.getDataPointDisplayList() != null) {
                for (com.tordavan.wsdm.client.model.DataPoint dataPoint : service.getDataPointDisplayList()) {
                    appendDataPointDisplay(this, count > 0 ? " - " : " ", result, dataPoint, ShiftActivity.allDataPointsList, this.currentServiceDataPoints, this.currentJobDataPoints);
                    count++;
                }
            }
        }
        return result.toString();
    }

    /**
     * True only when both arguments are non-null and every transaction has at least one receipt
     * and lacks the Edit flag. An empty list gives true. One transaction with zero receipts, or
     * with Edit set, gives false.
     */
    public static boolean isDuplicateReceiptAllowed(List<Transaction> list, TransactionReceiptPersister receiptPersister) {
        boolean result = false;

        if ((list != null) && (receiptPersister != null)) {
            result = true;
            for (Transaction transaction : list) {
                if (receiptPersister.count(transaction) != 0 && !transaction.hasFlag(Flag.Edit)) {
                    continue;
                }

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Needs both amounts positive and different. For example, charge 5000 with override 5000 is
     * not overridden, and charge 0 with override 5000 is not overridden either.
     */
    public boolean isOverridden() {
        return (charge > 0) && (overrideCharge > 0) && (charge != overrideCharge);
    }

    public boolean hasFlag(Flag flag) {
        return ((flags & flag.getValue()) != 0);
    }

    /**
     * Sets the DCCheckAuth bit with OR, leaving the other flags as they were.
     */
    public void setDCCheckAuth() {
        flags |= Flag.DCCheckAuth.getValue();
    }

    public int getTransactionGroupId() {
        return transactionGroupId;
    }

    public void setTransactionGroupId(int transactionGroupId) {
        this.transactionGroupId = transactionGroupId;
    }

    public TransactionGroup getTransactionGroup() {
        return this.transactionGroup;
    }

    /**
     * The id is synced only for a group that has an id. Passing null keeps the old
     * transactionGroupId. setService, setSupervisor, setJob and the single-argument
     * setPricingModel follow the same rule for their ids.
     */
    public void setTransactionGroup(TransactionGroup value) {
        this.transactionGroup = value;
        if (this.transactionGroup != null && this.transactionGroup.getId() != null)
            this.transactionGroupId = this.transactionGroup.getId().intValue();
    }

    public int getScheduledTransactionId() {
        return scheduledTransactionId;
    }

    public void setScheduledTransactionId(int scheduledTransactionId) {
        this.scheduledTransactionId = scheduledTransactionId;
    }

    public int getSupervisorId() {
        return supervisorId;
    }

    public void setSupervisorId(int supervisorId) {
        this.supervisorId = supervisorId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public Service getService() {
        return this.service;
    }

    /**
     * A non-null service must already have an id, since its id and version are copied here.
     */
    public void setService(Service service) {
        this.service = service;
        if (this.service != null) {
            this.serviceId = this.service.getId().intValue();
            this.serviceVersion = this.service.getVersion();
        }
    }

    public int getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(int serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    /**
     * Returns the AddonJob link records, whereas setAddonJobs replaces only the Job list.
     * loadAddonJobs is what rebuilds both together.
     */
    public List<AddonJob> getAddonJobs() {
        return addonJobLinks;
    }

    public void setAddonJobs(List<Job> addonJobs) {
        this.addonJobs = addonJobs;
    }

    public int getPricingModelId() {
        return pricingModelId;
    }

    public void setPricingModelId(int pricingModelId) {
        this.pricingModelId = pricingModelId;
    }

    public Service.PaymentType getPaymentType() {
        return paymentType;
    }

    /**
     * Needs paymentType to be set, because it is dereferenced without a check.
     */
    public int getPaymentTypeInt() {
        return paymentType.getValue();
    }

    public void setPaymentType(Service.PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getOverrideCharge() {
        return overrideCharge;
    }

    public void setOverrideCharge(int value) {
        overrideCharge = value;
    }

    public String getOverrideReason() {
        return overrideReason;
    }

    public void setOverrideReason(String overrideReason) {
        this.overrideReason = overrideReason;
    }

    public Date getTimeIn() {
        return timeIn;
    }

    public void setTimeIn(Date timeIn) {
        this.timeIn = timeIn;
    }

    public Date getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Date timeOut) {
        this.timeOut = timeOut;
    }

    public Date getDownTimeStart() {
        return downTimeStart;
    }

    public void setDownTimeStart(Date downTimeStart) {
        this.downTimeStart = downTimeStart;
    }

    public Date getDownTimeEnd() {
        return downTimeEnd;
    }

    public void setDownTimeEnd(Date downTimeEnd) {
        this.downTimeEnd = downTimeEnd;
    }

    public int getDowntime() {
        return downtime;
    }

    public void setDowntime(int downtime) {
        this.downtime = downtime;
    }

    public Date getDockIn() {
        return dockIn;
    }

    public void setDockIn(Date dockIn) {
        this.dockIn = dockIn;
    }

    public Date getDockOut() {
        return dockOut;
    }

    public void setDockOut(Date dockOut) {
        this.dockOut = dockOut;
    }

    public Date getGateIn() {
        return gateIn;
    }

    public void setGateIn(Date gateIn) {
        this.gateIn = gateIn;
    }

    public Date getGateOut() {
        return gateOut;
    }

    public void setGateOut(Date gateOut) {
        this.gateOut = gateOut;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getOriginalPercentComplete() {
        return originalPercentComplete;
    }

    public void setOriginalPercentComplete(int originalPercentComplete) {
        this.originalPercentComplete = originalPercentComplete;
    }

    public int getNewPercentComplete() {
        return newPercentComplete;
    }

    public void setNewPercentComplete(int newPercentComplete) {
        this.newPercentComplete = newPercentComplete;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getAddedToTransactionId() {
        return addedToTransactionId;
    }

    public void setAddedToTransactionId(int val) {
        this.addedToTransactionId = val;
    }

    public int getCombinedPrice() {
        return combinedPrice;
    }

    public void setCombinedPrice(int combinedPrice) {
        this.combinedPrice = combinedPrice;
    }

    public Employee getSupervisor() {
        return supervisor;
    }

    public void setSupervisor(Employee supervisor) {
        this.supervisor = supervisor;
        if (supervisor != null)
            this.supervisorId = supervisor.getId().intValue();
    }

    /**
     * Persistent id as an int. It needs the transaction to have an id.
     */
    public int getIdByValue() {
        return _id.intValue();
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
        if (job != null)
            this.jobId = job.getId().intValue();
    }

    public PricingModel getPricingModel() {
        return pricingModel;
    }

    /**
     * Only assigns the model and syncs pricingModelId. Unlike the list overloads, it neither
     * prices nor rebuilds work codes.
     */
    public void setPricingModel(PricingModel pricingModel) {
        this.pricingModel = pricingModel;
        if (this.pricingModel != null) {
            this.pricingModelId = this.pricingModel.getId().intValue();
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getInternalStatus() {
        return this.internalStatus;
    }

    public void setInternalStatus(int val) {
        this.internalStatus = val;
    }

    public int getAddonReceiptCount() {
        return addonReceiptCount;
    }

    public void setAddonReceiptCount(int addonReceiptCount) {
        this.addonReceiptCount = addonReceiptCount;
    }

    public List<Laborer> getLaborers() {
        return laborers;
    }

    public void setLaborers(List<Laborer> laborers) {
        this.laborers = laborers;
    }

    /**
     * Returns a new list starting with inputs, followed by derived entries, and inputs itself is
     * left unchanged. The derived entries are added only when the catalog list dataPoints is given
     * and holds the matching codes.
     */
    private List<DataPoint> getDerivedDataPointValues(List<com.tordavan.wsdm.client.model.DataPoint> dataPoints, List<? extends DataPoint> inputs) {
        List<DataPoint> result = new ArrayList<DataPoint>(inputs);

        // Adds derived values: man hours and hours worked from the time span, then the job and its add-on jobs
        if (timeIn != null && timeOut != null && laborers != null && laborers.size() > 0 && dataPoints != null) {
            com.tordavan.wsdm.client.model.DataPoint dataPoint = null;
            for (com.tordavan.wsdm.client.model.DataPoint dp : dataPoints) {
                if (dp.getCode() == com.tordavan.wsdm.client.model.DataPoint.Code.CalculatedManHours) {
                    dataPoint = dp;
                    break;
                }
            }
            if (dataPoint != null) {
                int diff;
                diff = DateUtils.dateDiff(this.timeOut, this.timeIn, 14);

                // The dateDiff result is used as epoch milliseconds, downtime minutes are added,
                // and the hour field is read back from a Calendar.
                Date minDatePlusDownTime = new Date(diff);
                minDatePlusDownTime = DateUtils.addMinutesToDate(minDatePlusDownTime, downtime);
                Calendar cal = Calendar.getInstance();

                cal.setTime(minDatePlusDownTime);

                DataPoint calcManHours = new ServiceDataPoint();
                calcManHours.setDataPointId(dataPoint.getId().intValue());

                // Man hours are the Calendar.HOUR field, which runs from 0 to 11, times the
                // laborer count, written with two decimals. For example, hour 3 with 4 laborers
                // gives "12.00".
                calcManHours.setValue(String.format("%.2f", Double.valueOf(cal.get(Calendar.HOUR) * this.laborers.size())));
                result.add(calcManHours);
            }

            dataPoint = null;
            for (com.tordavan.wsdm.client.model.DataPoint dp : dataPoints) {
                if (dp.getCode() == com.tordavan.wsdm.client.model.DataPoint.Code.HoursWorked) {
                    dataPoint = dp;
                    break;
                }
            }
            if (dataPoint != null) {
                int diff;
                diff = DateUtils.dateDiff(this.timeOut, this.timeIn, 14);

                Date minDatePlusDownTime = new Date(diff);
                minDatePlusDownTime = DateUtils.addMinutesToDate(minDatePlusDownTime, downtime);
                Calendar cal = Calendar.getInstance();

                cal.setTime(minDatePlusDownTime);

                DataPoint workHours = new ServiceDataPoint();
                workHours.setDataPointId(dataPoint.getId().intValue());

                // Hours worked read HOUR_OF_DAY, which runs from 0 to 23, with no laborer factor.
                // For example, hour 3 gives "3.00".
                workHours.setValue(String.format("%.2f", Double.valueOf(cal.get(Calendar.HOUR_OF_DAY))));
                result.add(workHours);
            }
        }
        if (job != null && dataPoints != null) {
            com.tordavan.wsdm.client.model.DataPoint dataPoint = null;

            for (com.tordavan.wsdm.client.model.DataPoint dp : dataPoints) {
                // The first catalog point with the Job code gets the main job, with its id as the
                // option id and its name as the value.
                if (dp.getCode() == com.tordavan.wsdm.client.model.DataPoint.Code.Job) {
                    dataPoint = dp;
                    break;
                }
            }
            if (dataPoint != null) {
                DataPoint jobDataPoint = new JobDataPoint();
                jobDataPoint.setDataPointId(dataPoint.getId().intValue());
                jobDataPoint.setDataPointOptionId(this.job.getId().intValue());
                jobDataPoint.setValue(this.job.getName());
                result.add(jobDataPoint);
            }

            dataPoint = null;
            for (com.tordavan.wsdm.client.model.DataPoint dp : dataPoints) {
                // The first catalog point whose value table id equals this fixed id gets one entry
                // for the main job and then one per add-on job, all under the same data point id.
                if (dp.getValueTableId() == 10000051) {
                    dataPoint = dp;
                    break;
                }
            }

            if (dataPoint != null) {
                DataPoint jobDataPoint = new JobDataPoint();
                jobDataPoint.setDataPointId(dataPoint.getId().intValue());
                jobDataPoint.setDataPointOptionId(this.job.getId().intValue());
                jobDataPoint.setValue(this.job.getName());
                result.add(jobDataPoint);
                if (this.addonJobs != null) {
                    for (Job addonJob : this.addonJobs) {
                        DataPoint addonJobDataPoint = new JobDataPoint();
                        addonJobDataPoint.setDataPointId(dataPoint.getId().intValue());
                        addonJobDataPoint.setDataPointOptionId(addonJob.getId().intValue());
                        addonJobDataPoint.setValue(addonJob.getName());
                        result.add(addonJobDataPoint);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the code value of the first mapping whose data point has this id and a non-null
     * code. A mapping with the id but no code is passed over and the search continues. The method
     * returns -1 when no mapping qualifies.
     */
    public int GetDataPointCodeFromMappingById(int dpDesiredId, List<DataPointMapping> dataPointMappings) {
        int value = -1;
        for (DataPointMapping dpm : dataPointMappings) {
            com.tordavan.wsdm.client.model.DataPoint dp = dpm.getDataPoint();
            long dpid = dp.getId();
            if (dpid == dpDesiredId) {
                com.tordavan.wsdm.client.model.DataPoint.Code dpCode = dp.getCode();
                if (dpCode != null) {
                    value = dpCode.getValue();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Returns the model's aggregate price for allJobs, computed from this transaction's stored
     * service answers and the values of aggregated. The method assigns none of this transaction's
     * fields.
     */
    public int DeterminePriceAndWorkCodes(List<com.tordavan.wsdm.client.model.DataPoint> dataPointLookup, PricingModel model, List<Job> allJobs, Map<Long, JobDataPoint> aggregated, List<WorkCode> workCodes) {
        List<ServiceDataPoint> serviceDataPointList = WSDMClientActivity.getDatabase().getTransactionServiceDataPointManager().getServiceDataPoints(this);
        List<DataPoint> aggregatedList = new ArrayList<>(aggregated.values());

        return (model.getAggregatePricing(allJobs, serviceDataPointList, aggregatedList));
    }

    /**
     * Runs the checks in order and stops at the first failure, setting validationError and
     * returning false. The order is payment type, time in, time out, out-before-in, downtime
     * bounds, job, check details, required service answers, required job answers, laborer shares,
     * and receipts. Along the way it loads payment answers, mappings, laborers and receipts into
     * fields.
     */
    public boolean validate() {
        Database db = WSDMClientActivity.getDatabase();

        boolean valid = false;
        validationError = "";
        if (paymentType == null) {
            validationError = ShiftActivity.getValidationString(PAYMENT_TYPE_VALIDATION_ERROR);
        } else if (timeIn == null) {
            validationError = ShiftActivity.getValidationString(TIME_IN_VALIDATION_ERROR);
        } else if (timeOut == null) {
            validationError = ShiftActivity.getValidationString(TIME_OUT_VALIDATION_ERROR);
        } else if (timeOut.before(timeIn)) {
            validationError = ShiftActivity.getValidationString(TIME_OUT1_VALIDATION_ERROR);
        } else if ((downTimeStart != null) && (downTimeStart.before(timeIn))) {
            validationError = ShiftActivity.getValidationString(DOWNTIME_START_VALIDATION_ERROR);
        } else if ((downTimeEnd != null) && (downTimeEnd.after(timeOut))) {
            validationError = ShiftActivity.getValidationString(DOWNTIME_END_VALIDATION_ERROR);
        } else {
            // From here on, service must be set. Any non-null job list, even an empty one,
            // requires a job.
            List<Job> tjobs = service.getJobs();
            if (tjobs != null && job == null) {
                validationError = ShiftActivity.getValidationString(NO_JOB_VALIDATION_ERROR);
            } else {
                // Check payments need at least one payment answer. When the cache is null it is
                // loaded from the payment persister rather than from the shared ShiftActivity
                // list.
                if (paymentType == Service.PaymentType.Check) {
                    if (currentPaymentDataPoints == null)
                        currentPaymentDataPoints = db.getTransactionPaymentDataPointManager().getDataPoints(this);
                    if (currentPaymentDataPoints == null || currentPaymentDataPoints.size() == 0) {
                        validationError = ShiftActivity.getValidationString(CHECK_INFO_MISSING_VALIDATION_ERROR);
                        return false;
                    }
                }
                if (this.serviceDataPointMappings == null)
                    WorkOrderFragmentController.getInstance().getServiceDataPointMappings(this);
                // A required service mapping fails when currentServiceDataPoints has no answer for
                // it or the answer's value is empty. The message is the data point name followed
                // by the fetched text.
                for (DataPointMapping dpm : this.serviceDataPointMappings) {
                    if (dpm.isRequired()) {
                        int dpid = dpm.getDataPoint().getId().intValue();
                        ServiceDataPoint tsdp = TransactionServiceDataPointPersister.findDataPointFromListByDataPointId(currentServiceDataPoints, dpid);
                        if (tsdp == null || TextUtils.isEmpty(tsdp.getValue())) {
                            String tstr = ShiftActivity.getValidationString(DATAPOINT_REQUIRED_VALIDATION_ERROR);
                            String tname = dpm.getDataPoint().getName();
                            validationError = tname + " " + tstr;
                            transactionNop = 1;
                            return false;
                        }
                    }
                }

                if (this.jobDataPointMappings == null)
                    WorkOrderFragmentController.getInstance().getJobDataPointMappings(this);

                // Without a job the id is 0, so no mapping list is checked unless some job has id
                // 0.
                long otjobid = job != null ? job.getId() : 0;
                // Only the mapping list for this transaction's own job is checked. A required
                // mapping fails unless a matching job data point has a value.
                for (Map.Entry<Job, List<DataPointMapping>> mpe : this.jobDataPointMappings.entrySet()) {
                    Job tjob = mpe.getKey();
                    List<DataPointMapping> dpmList = mpe.getValue();
                    long tjobid = tjob.getId();
                    if (otjobid == tjobid) {
                        this.nop = 3;
                        for (DataPointMapping dpm : dpmList) {
                            boolean dpmFound = false;
                            boolean dpmAnswered = false;
                            com.tordavan.wsdm.client.model.DataPoint desiredDP = dpm.getDataPoint();
                            // Needs currentJobDataPoints loaded. The first answer with the
                            // mapping's id decides, and an empty value counts as unanswered.
                            for (int i = 0; i < currentJobDataPoints.size(); i++) {
                                JobDataPoint jdp = currentJobDataPoints.get(i);
                                long jdpid = jdp.getDataPointId();
                                long ddpid = desiredDP.getId();
                                if (ddpid == jdpid) {
                                    dpmFound = true;
                                    String jdpvalue = jdp.getValue();
                                    if (jdpvalue == null || jdpvalue.length() == 0)
                                        transactionNop = 3;
                                    else {
                                        dpmAnswered = true;
                                    }
                                    break;
                                }
                            }
                            if (dpm.isRequired() && !dpmAnswered) {
                                String tstr = ShiftActivity.getValidationString(DATAPOINT_REQUIRED_VALIDATION_ERROR);
                                String tname = dpm.getDataPoint().getName();
                                validationError = tname + " " + tstr;
                                transactionNop = 1;
                                return false;
                            }
                        }
                    }
                }

                if (laborers == null || laborers.size() == 0) {
                    this.laborers = WSDMClientActivity.getDatabase().getTransactionLaborerManager().getLaborers(this);

                }
                // Contributions must sum to exactly 100. For example, 50 + 30 = 80 fails. With no
                // laborers at all, the check is skipped.
                if (laborers != null && laborers.size() > 0) {
                    int percent = 0;
                    for (Laborer worker : laborers) {
                        int wpercent = worker.getContribution();
                        percent += wpercent;
                    }
                    if (percent != 100) {
                        validationError = ShiftActivity.getValidationString(LABORER_VALIDATION_ERROR);
                        return false;
                    }
                }


                // A receipt is demanded only when none exists and the distribution center requires
                // receipts for this payment type. In the message, %dc is replaced by the center's
                // name and %pt by the payment type's enum name.
                this.receipts = WSDMClientActivity.getDatabase().getTransactionReceiptManager().getReceipts(this);
                int receiptCount = 0;
                if (this.receipts != null)
                    receiptCount = this.receipts.size();
                if (receiptCount == 0) {
                    int pt = paymentType.getValue();
                    DistributionCenter dc = WorkOrderFragmentController.getInstance().getDistributionCenter();

                    boolean requireCashReceipts = dc.hasFlag(DistributionCenter.Flag.RequireCashReceipts);
                    boolean requireCheckReceipts = dc.hasFlag(DistributionCenter.Flag.RequireCheckReceipts);
                    boolean requireCreditCardReceipts = dc.hasFlag(DistributionCenter.Flag.RequireCreditCardReceipts);
                    boolean requireInvoiceReceipts = dc.hasFlag(DistributionCenter.Flag.RequireInvoiceReceipts);
                    if (((paymentType == Service.PaymentType.Cash) && requireCashReceipts) ||
                            ((paymentType == Service.PaymentType.Check) && requireCheckReceipts) ||
                            ((paymentType == Service.PaymentType.CreditCard) && requireCreditCardReceipts) ||
                            ((paymentType == Service.PaymentType.Invoice) && requireInvoiceReceipts)) {
                        validationError = ShiftActivity.getValidationString(RECEIPT_VALIDATION_ERROR);
                        validationError = validationError.replace("%dc", dc.getName()).replace("%pt", paymentType.name());

                        return false;
                    }
                }
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Assigns the model, charge and list directly, with nothing saved and no id synced. The given
     * list object becomes the field, so a later updateWorkCodes clears the caller's list.
     */
    public void forcePricing(PricingModel model, int price, List<Transaction.WorkCode> workCodes) {
        this.pricingModel = model;
        this.charge = price;
        this.workCodes = workCodes;
     }

    /**
     * Sets the displayed price directly, skipping recalculateDisplayedPrice's precedence rules.
     */
    public void forceCombinedPrice(int value) {
        this.combinedPrice = value;
    }

    /**
     * Merges an add-on's service answers into this transaction and saves all of this transaction's
     * answers. Answers whose data point is missing from the catalog, or whose type is neither
     * String nor SingleLineText, are ignored. PO numbers are merged separately at the end. The
     * add-on's own answers are left as they were.
     */
    public void consolidate(Transaction addOn) {
        TransactionServiceDataPointPersister serviceDataPointPersister = WSDMClientActivity.getDatabase().getTransactionServiceDataPointManager();
        int txid = this._id.intValue();

        // Both lists are refreshed from ShiftActivity.allTransactionServiceDataPoints, so the
        // merge starts from the shared cache.
        this.setCurrentServiceDataPoints();
        List<ServiceDataPoint> thisSDPlist = this.currentServiceDataPoints;
        int addonid = addOn.getId().intValue();
        addOn.setCurrentServiceDataPoints();
        List<ServiceDataPoint> addonSDPlist = addOn.currentServiceDataPoints;
        List<com.tordavan.wsdm.client.model.DataPoint> dataPoints = ShiftActivity.allDataPointsList;
        for (ServiceDataPoint addonSDP : addonSDPlist) {
            int dpId = addonSDP.getDataPointId();
            com.tordavan.wsdm.client.model.DataPoint dp = com.tordavan.wsdm.client.model.DataPoint.findInListById(dataPoints, dpId);
            if (dp != null) {
                ServiceDataPoint thisSDP;
                int ponumbervalue = com.tordavan.wsdm.client.model.DataPoint.Code.PONumber.getValue();
                com.tordavan.wsdm.client.model.DataPoint.Code dpCode = dp.getCode();
                if (dpCode != null) {
                    int dpCodeValue = dpCode.getValue();
                    if (dpCodeValue == ponumbervalue) continue;
                }
                // String answers are copied only when this transaction lacks them, and an existing
                // value is kept unchanged.
                if (dp.getDataType() == com.tordavan.wsdm.client.model.DataPoint.DataType.String) {
                    thisSDP = TransactionServiceDataPointPersister.findDataPointFromListByDataPointId(thisSDPlist, addonSDP.getDataPointId());
                    if (thisSDP == null) {
                        thisSDP = new ServiceDataPoint();
                        thisSDP.copy(addonSDP);
                        thisSDP.transactionId = txid;
                        thisSDPlist.add(thisSDP);
                        // New answers are added to this transaction's list and to the shared
                        // cache, so later refreshes see them.
                        ShiftActivity.allTransactionServiceDataPoints.add(thisSDP);
                    }
                } else if (dp.getDisplayType() == com.tordavan.wsdm.client.model.DataPoint.DisplayType.SingleLineText) {
                    thisSDP = TransactionServiceDataPointPersister.findDataPointFromListByDataPointId(thisSDPlist, addonSDP.getDataPointId());
                    if (thisSDP == null) {
                        thisSDP = new ServiceDataPoint();
                        thisSDP.copy(addonSDP);
                        thisSDP.transactionId = txid;
                        thisSDPlist.add(thisSDP);
                        ShiftActivity.allTransactionServiceDataPoints.add(thisSDP);
                    } else {

                        // Both values are parsed as floats and summed. A null value throws
                        // NullPointerException, and non-numeric text throws NumberFormatException.
                        Float addonD = Float.parseFloat(addonSDP.getValue());
                        Float thisD = Float.parseFloat(thisSDP.getValue());
                        Float sum = addonD + thisD;
                        // Non-decimal types keep only the whole part of the sum. For example, "3"
                        // + "4.5" = 7.5 gives "7", while a Decimal type stores "7.5".
                        if (dp.getDataType() != com.tordavan.wsdm.client.model.DataPoint.DataType.Decimal) {
                            int sumInt = sum.intValue();
                            thisSDP.setValue(Integer.toString(sumInt));
                        } else {
                            thisSDP.setValue(sum.toString());
                        }
                    }
                }
            }
        }
        // The catalog must contain a PO-number data point, because its id is read without a null
        // check.
        com.tordavan.wsdm.client.model.DataPoint ponumberDP = com.tordavan.wsdm.client.model.DataPoint.findInListByCode(dataPoints, com.tordavan.wsdm.client.model.DataPoint.Code.PONumber.getValue());
        ServiceDataPoint addonSDP = TransactionServiceDataPointPersister.findDataPointFromListByDataPointId(addonSDPlist, ponumberDP.getId().intValue());
        ServiceDataPoint thisSDP = TransactionServiceDataPointPersister.findDataPointFromListByDataPointId(thisSDPlist, ponumberDP.getId().intValue());
        if (addonSDP != null) {
            if (thisSDP == null) {
                thisSDP = new ServiceDataPoint();
                thisSDP.copy(addonSDP);
                thisSDP.transactionId = txid;
                thisSDPlist.add(thisSDP);
                ShiftActivity.allTransactionServiceDataPoints.add(thisSDP);
            } else {
                String addonSDPpo = addonSDP.getValue();
                String thisSDPpo = thisSDP.getValue();
                // Both POs are kept, joined by a comma. For example, "A100" and "B200" give
                // "A100,B200". A missing PO is copied as a new answer instead.
                thisSDPpo += "," + addonSDPpo;
                thisSDP.setValue(thisSDPpo);
            }
        }
        this.currentServiceDataPoints = thisSDPlist;
        for (ServiceDataPoint point : thisSDPlist) {
            serviceDataPointPersister.save(point);
        }
        this.nop = 3;

    }

    /**
     * Rebuilds and saves the work codes without touching the price.
     */
    public void forceUpdateWorkCodes(List<com.tordavan.wsdm.client.model.DataPoint> dataPoints) {
        TransactionJobDataPointPersister transactionJobDataPointPersister = WSDMClientActivity.getDatabase().getTransactionJobDataPointManager();
        updateWorkCodes(dataPoints, transactionJobDataPointPersister);
    }

    /**
     * Clears the list and rebuilds it: a tier for the main job from its answers plus derived
     * values, then a tier for each add-on link. All saved rows for this transaction id are removed
     * before the new list is saved, so without a job the stored codes end up empty. The
     * transaction must have an id.
     */
    private void updateWorkCodes(List<com.tordavan.wsdm.client.model.DataPoint> dataPoints, TransactionJobDataPointPersister transactionJobDataPointPersister) {
        this.workCodes.clear();
        WorkTier tier;
        if (this.job != null) {
            List<JobDataPoint> tjdplist = transactionJobDataPointPersister.getJobDataPoints(this, job);
            List<DataPoint> tdplist = getDerivedDataPointValues(dataPoints, tjdplist);
            tier = this.job.getWorkTier(tdplist);
            if (tier != null) {
                WorkCode workCode = new WorkCode();

                workCode.setTransactionId(this.getId().intValue());
                workCode.setWorkTierId(tier.getId().intValue());
                workCode.setCode(tier.getCode());

                this.workCodes.add(workCode);
            }
            // Uses addonJobLinks as currently loaded, since this method does not call
            // loadAddonJobs. Each added job is fetched by id from the job persister.
            if (this.addonJobLinks != null) {
                List<DataPoint> ntdplist;
                WorkTier ttier;
                JobPersister jp = WSDMClientActivity.getDatabase().getJobManager();
                List<JobDataPoint> ntjdplist = new ArrayList<>();
                for (AddonJob addon : this.addonJobLinks) {
                    int addedjobid = addon.getAddedJobId();
                    Job addedJob = jp.get(addedjobid);
                    List<? extends DataPoint> addonDataPoints = transactionJobDataPointPersister.getJobDataPoints(this, addedJob);
                    if (addonDataPoints != null) {
                        ntdplist = getDerivedDataPointValues(dataPoints, addonDataPoints);
                        ttier = addedJob.getWorkTier(ntdplist);
                        if (ttier != null) {
                            WorkCode workCode = new WorkCode();

                            workCode.setTransactionId(this.getId().intValue());
                            workCode.setWorkTierId(ttier.getId().intValue());
                            workCode.setCode(ttier.getCode());

                            this.workCodes.add(workCode);
                        }
                    } else {
                        // When the persister returns null for an add-on, an empty list is used, so
                        // the tier is chosen from derived values alone.
                        ntdplist = getDerivedDataPointValues(dataPoints, ntjdplist);
                        ttier = addedJob.getWorkTier(ntdplist);
                        if (ttier != null) {
                            Transaction.WorkCode workCode = new Transaction.WorkCode();

                            workCode.setTransactionId(this.getId().intValue());
                            workCode.setWorkTierId(ttier.getId().intValue());
                            workCode.setCode(ttier.getCode());

                            this.workCodes.add(workCode);
                        }
                    }
                }
            }
        }
        TransactionWorkCodePersister twcp = WSDMClientActivity.getDatabase().getTransactionWorkCodeManager();
        // This work order's rows are removed before the rebuilt list is saved.
        twcp.remove(TransactionWorkCodePersister.COLUMN_TRANSACTION_ID + " = ?", this.getId().toString());
        for (WorkCode wc : this.workCodes) {
            twcp.save(wc);
        }
        this.nop = 34;
    }

    /**
     * Rebuilds addonJobs and addonJobLinks together, index for index. Each add-on defined for jobId
     * is kept only if its added job is among this transaction's job rows. The Job object is taken
     * from ShiftActivity.allJobs. A job id that appears in several rows is added once per row.
     */
    public void loadAddonJobs() {
        Database db = WSDMClientActivity.getDatabase();
        List<TransactionJob> txJobList = db.getTransactionJobPersister().getByTransactionID(this._id);
        List<AddonJob> aojPossibleList = db.getAddonJobManager().getAddonJobs(this.jobId);
        // Fresh lists are created on each call, so references taken earlier keep their old
        // contents.
        this.addonJobs = new ArrayList<>();
        this.addonJobLinks = new ArrayList<>();
        for (AddonJob aoj : aojPossibleList) {
            int addedJobId = aoj.getAddedJobId();
            for (TransactionJob tj : txJobList) {
                int tjId = (int) tj.getJobId();
                if (addedJobId == tjId) {
                    Job taddonJob = Job.getJobFromListById(ShiftActivity.allJobs, tjId);
                    this.addonJobs.add(taddonJob);
                    this.addonJobLinks.add(aoj);
                }
            }
        }
    }

    /**
     * Always reloads. The result comes from getAllJobDataPoints, so it includes the synthetic
     * add-on entries and the service overrides, not only stored rows.
     */
    public List<JobDataPoint> getFreshCurrentJobDataPoints() {
        this.setCurrentJobDataPoints();
        return this.currentJobDataPoints;
    }

    public List<JobDataPoint> getCurrentJobDataPoints() {
        if (this.currentJobDataPoints == null)
            this.setCurrentJobDataPoints();
        return this.currentJobDataPoints;
    }

    public void setCurrentJobDataPoints() {
        this.currentJobDataPoints = this.getAllJobDataPoints();
    }

    public List<ServiceDataPoint> getFreshCurrentServiceDataPoints() {
        this.setCurrentServiceDataPoints();
        return this.currentServiceDataPoints;
    }

    public List<ServiceDataPoint> getCurrentServiceDataPoints() {
        if (this.currentServiceDataPoints == null)
            this.setCurrentServiceDataPoints();
        return this.currentServiceDataPoints;
    }

    /**
     * Filters the shared cache by this transaction's id. The list is new, but its elements are the
     * cached objects, so a value edited here also changes the cache.
     */
    public void setCurrentServiceDataPoints() {
        this.currentServiceDataPoints = getAllServiceDataPointsFromThisTransaction(ShiftActivity.allTransactionServiceDataPoints);

    }

    /**
     * A null source list gives an empty result. The transaction must have an id, since the Long is
     * unboxed for the comparison.
     */
    public List<ServiceDataPoint> getAllServiceDataPointsFromThisTransaction(List<ServiceDataPoint> sdpList) {
        List<ServiceDataPoint> newlist = new ArrayList<>();
        Long id = this.getId();
        if (sdpList != null) {
            for (ServiceDataPoint sdp : sdpList)
                if (sdp.getTransactionId() == id) {
                    newlist.add(sdp);
                }
        }

        return newlist;
    }


    public List<PaymentDataPoint> getCurrentPaymentDataPoints() {
        if (this.currentPaymentDataPoints == null)
            this.setCurrentPaymentDataPoints();
        return this.currentPaymentDataPoints;
    }

    /**
     * Filters ShiftActivity.allTransactionPaymentDataPoints by id, whereas validate loads payment
     * answers from the persister instead.
     */
    public void setCurrentPaymentDataPoints() {
        this.currentPaymentDataPoints = getAllPaymentDataPointsFromThisTransaction(ShiftActivity.allTransactionPaymentDataPoints);

    }

    public List<PaymentDataPoint> getAllPaymentDataPointsFromThisTransaction(List<PaymentDataPoint> sdpList) {
        List<PaymentDataPoint> newlist = new ArrayList<>();
        Long id = this.getId();
        if (sdpList != null) {
            for (PaymentDataPoint sdp : sdpList)
                if (sdp.getTransactionId() == id) {
                    newlist.add(sdp);
                }
        }

        return newlist;
    }

    /**
     * A service answer for the display point wins. When one exists, the prefix is appended even if
     * its value is empty, and line breaks become spaces. Otherwise the display code picks a field,
     * with a null code treated as None and so handled by the default branch.
     */
    private static void appendDataPointDisplay(Transaction transaction, String prefix, StringBuilder stringBuilder, com.tordavan.wsdm.client.model.DataPoint display, List<com.tordavan.wsdm.client.model.DataPoint> dataPoints, List<ServiceDataPoint> serviceDataPoints, List<JobDataPoint> jobDataPoints) {

        ServiceDataPoint serviceDataPoint = null;
        if (serviceDataPoints != null) {
            for (ServiceDataPoint dp : serviceDataPoints) {
                if (dp.getDataPointId() == display.getId()) {
                    serviceDataPoint = dp;
                    break;
                }
            }
            if (serviceDataPoint != null) {
                stringBuilder.append(prefix);
                if (!TextUtils.isEmpty(serviceDataPoint.getValue())) {
                    stringBuilder.append(serviceDataPoint.getValue().replace("\r\n", " ").replace("\n", " "));
                }
                return;
            }
        }

        // The time pattern gives, for example, "2:05PM" for 14:05. The AM/PM text comes from the
        // default locale.
        DateFormat format = new SimpleDateFormat("h:mma");

        switch (display.getCode() != null ? display.getCode() : com.tordavan.wsdm.client.model.DataPoint.Code.None) {
            case StartTime:
                stringBuilder.append(prefix).append(format.format(transaction.getTimeIn()));
                break;
            case EndTime:
                stringBuilder.append(prefix).append(format.format(transaction.getTimeOut()));
                break;
            case Job:
                if (transaction.getJob() != null) {
                    stringBuilder.append(prefix).append(transaction.getJob().getName());
                }
                break;
            case PaymentType:
                if (transaction.getPaymentType() != null) {
                    stringBuilder.append(prefix).append(transaction.getPaymentType());
                }
                break;
            case PricingModel:
                if (transaction.getPricingModel() != null) {
                    stringBuilder.append(prefix).append(transaction.getPricingModel().getName());
                }
                break;
            default:
                // The default branch looks at job answers only when a job is set, and uses the
                // first answer with the display id.
                if (transaction.getJob() != null && jobDataPoints != null) {
                    for (JobDataPoint dp : jobDataPoints) {
                        if (dp.getDataPointId() == display.getId()) {
                            stringBuilder.append(prefix);
                            if (!TextUtils.isEmpty(dp.getValue())) {
                                stringBuilder.append(dp.getValue().replace("\r\n", " ").replace("\n", " "));
                            }
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Keeps transactions from ShiftActivity.allTransactionsList that have a group id above 0, an
     * internalStatus above 1, and a group among the shift's groups. When the shared list is null,
     * the result is empty.
     */
    public static List<Transaction> getAllActiveTransactionsInThisShift(ShiftSession shift) {
        List<Transaction> newlist = new ArrayList<Transaction>();
        if (ShiftActivity.allTransactionsList != null) {
            List<TransactionGroup> tgList = TransactionGroup.getAllTransactionGroupsInShiftFromList(shift);
            for (Transaction tx : ShiftActivity.allTransactionsList) {
                if (tx.transactionGroupId > 0 && tx.internalStatus > 1) {
                    for (TransactionGroup tg : tgList) {
                        if (tg.getId() == tx.transactionGroupId) {
                            newlist.add(tx);
                            break;
                        }
                    }
                }
            }
        }
        return newlist;
    }

    /**
     * Returns the first transaction with the id, or null if none has it.
     */
    public static Transaction findTransactionInListById(List<Transaction> txList, int desiredId) {
        Transaction desiredTransaction = null;

        for (Transaction tx : txList) {
            if (tx._id == desiredId) {
                desiredTransaction = tx;
                break;
            }
        }
        return desiredTransaction;
    }

    /**
     * Matches by id with equals. A transaction without an id matches any other id-less entry, so
     * at most one id-less transaction is added. An id already present leaves the list unchanged.
     */
    public static void addToListIfNotExist(List<Transaction> txList, Transaction desired) {
        Long desiredId = desired._id;

        boolean found = false;
        for (Transaction tx : txList) {
            if (desiredId != null ? desiredId.equals(tx._id) : tx._id == null) {
                found = true;
                break;
            }
        }
        if (!found) {
            txList.add(desired);
        }
    }

}
