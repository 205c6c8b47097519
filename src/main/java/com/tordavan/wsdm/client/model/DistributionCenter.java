/*
 * Holds the settings of one distribution center as a persistable record: a feature bitmask,
 * schedule and timesheet limits, company details for receipts, its docks and extra receipt codes.
 * Flag gives each feature a bit. hasFlag tests one of those bits against the stored flags value,
 * so callers read features through the enum rather than through raw numbers. Service and
 * ServiceTimePeriod are nested persistable records for logged work. Each Service holds a list of
 * time periods, and each period carries a distributionCenterServiceId.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DistributionCenter extends PersistentObject {
    /**
     * Each of the 24 constants is a distinct single bit, doubling from 0x0001 up to 0x800000. Any
     * set of features therefore packs into one number, and the order of the constants has no
     * effect on the stored value.
     */
    public static enum Flag {
        CheckAuth(0x0001),
        UseSchedule(0x0002),
        CanDuplicateReceipts(0x0004),
        DuplicateShowPrice(0x0008),
        RequireCashReceipts(0x0010),
        RequireCheckReceipts(0x0020),
        RequireInvoiceReceipts(0x0040),
        ValidateSignatureLevel1(0x0080),
        AllowPartialTransactions(0x0100),
        BypassWorklogTimesheetV10N(0x0200),
        BypassPerUnitTimesheetV10N(0x0400),
        BypassPerUnitOverlapV10N(0x0800),
        AllowPhotos(0x1000),
        UseSeparateSummary(0x2000),
        HidePrices(0x4000),
        UseTeamPay(0x8000),
        HideTeamPayWeightEditor(0x10000),
        DataEntryMode(0x20000),
        AutoCompleteTimesheet(0x40000),
        UsePayoutSchedule(0x80000),
        CalculatePayout(0x100000),
        CaptureSignatures(0x200000),
        ShowSurvey(0x400000),
        RequireCreditCardReceipts(0x800000);
        
        private int value;
        private Flag(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Searches linearly for the constant whose bit equals v exactly. A combined mask such as
         * 0x0003, or zero, matches no constant and returns null. This int overload sits beside the
         * enum's built-in valueOf(String).
         */
        public static Flag valueOf(int v) {
            Flag ret = null;
            for (Flag type : values()) {
              if (type.getValue() == v) {
                ret = type;
                break;
              }
            }
            return ret;
          }
}
    /**
     * Persistable record of one service entry. It carries employee, shift session, service,
     * service version, job and unit data point ids, plus a wage, free-text unit value and
     * comments, and its time periods.
     */
    public static class Service extends PersistentObject {
        private int employeeId;
        private int shiftSessionId;
        private int serviceId;
        private int serviceVersion;
        private int jobId;
        private int unitDataPointId;
        private String unitValue;
        private String comments;
        private int wage;
        private List<ServiceTimePeriod> timePeriods;

        public int getShiftSessionId() {
            return shiftSessionId;
        }

        public void setShiftSessionId(int id) {
            this.shiftSessionId = id;
        }

        public int getServiceId() {
            return serviceId;
        }

        public void setServiceId(int serviceId) {
            this.serviceId = serviceId;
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

        public int getEmployeeId() {
            return employeeId;
        }

        public void setEmployeeId(int employeeId) {
            this.employeeId = employeeId;
        }

        public int getUnitDataPointId() {
            return unitDataPointId;
        }

        public void setUnitDataPointId(int unitDataPointId) {
            this.unitDataPointId = unitDataPointId;
        }

        public String getUnitValue() {
            return unitValue;
        }

        public void setUnitValue(String unitValue) {
            this.unitValue = unitValue;
        }

        public int getWage() {
            return wage;
        }

        public void setWage(int wage) {
            this.wage = wage;
        }

        public String getComments() {
            return comments;
        }

        public void setComments(String comments) {
            this.comments = comments;
        }

        /**
         * On the first call with a null field, creates and stores an empty list. Callers can then
         * add to the returned list without a null check, and the additions stay with this object.
         */
        public List<ServiceTimePeriod> getTimePeriods() {
            if(timePeriods == null) {
                timePeriods = new ArrayList<ServiceTimePeriod>();
            }
            return timePeriods;
        }

        /**
         * Passing null leaves the field null until getTimePeriods next replaces it with an empty
         * list.
         */
        public void setTimePeriods(List<ServiceTimePeriod> timePeriods) {
            if(this.timePeriods == null) {
                this.timePeriods = new ArrayList<ServiceTimePeriod>();
            }
            this.timePeriods = timePeriods;
        }
    }

    /**
     * One time-in and time-out span. Both dates start null and are stored as given, so no order
     * between them is enforced here.
     */
    public static class ServiceTimePeriod extends PersistentObject {
        private int distributionCenterServiceId;
        private Date timeIn;
        private Date timeOut;

        public int getDistributionCenterServiceId() {
            return distributionCenterServiceId;
        }

        public void setDistributionCenterServiceId(int distributionCenterServiceId) {
            this.distributionCenterServiceId = distributionCenterServiceId;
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
    }

    private int yardRefuelThreshold;
    /**
     * Bitmask of Flag values. It is a long while each Flag value is an int, and this class reads
     * it only through hasFlag and getFlags.
     */
    private long flags;
    private String name;
    private String receiptDisclaimer;
    private int scheduleDaysOut;
    private int scheduleWindowSize;
    private int maxTimesheetEntries;
    private List<Dock> docks;

    private int companyId;
    private String companyName;
    private String companyPhone;
    private String companyTaxId;
    
    private List<String> additionalReceiptCodes;
    
    /**
     * The int bit is widened to long before the AND. For example, flags 0x0005 gives true for
     * CheckAuth (0x0001) and CanDuplicateReceipts (0x0004), but 0x0005 & 0x0002 = 0, so
     * UseSchedule is false. Bits above those Flag defines are kept by setFlags but never tested
     * here.
     */
    public boolean hasFlag(Flag flag) {
        boolean ret = (this.flags & flag.getValue()) != 0;

        return (ret);
    }    
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getReceiptDisclaimer() {
        return receiptDisclaimer;
    }

    public void setReceiptDisclaimer(String disclaimer) {
        this.receiptDisclaimer = disclaimer;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    public String getCompanyTaxId() {
        return companyTaxId;
    }

    public void setCompanyTaxId(String companyTaxId) {
        this.companyTaxId = companyTaxId;
    }

    public int getYardRefuelThreshold() {
        return this.yardRefuelThreshold;
    }

    public void setYardRefuelThreshold(int addedFuel) {
        this.yardRefuelThreshold = addedFuel;
    }

    public long getFlags() {
        return this.flags;
    }

    public void setFlags(long Flags) {
        this.flags = Flags;
    }

    public int getScheduleDaysOut() {
        return this.scheduleDaysOut;
    }

    public void setScheduleDaysOut(int scheduleDaysOut) {
        this.scheduleDaysOut = scheduleDaysOut;
    }

    public int getScheduleWindowSize() {
        return this.scheduleWindowSize;
    }

    public void setScheduleWindowSize(int scheduleWindowSize) {
        this.scheduleWindowSize = scheduleWindowSize;
    }

    public int getMaxTimesheetEntries() {
        return this.maxTimesheetEntries;
    }

    public void setMaxTimesheetEntries(int maxTimesheetEntries) {
        this.maxTimesheetEntries = maxTimesheetEntries;
    }

    /**
     * Returns the stored list itself, which stays null until setDocks is called. Nothing here
     * creates it lazily, unlike Service.getTimePeriods.
     */
    public List<Dock> getDocks() {
        return this.docks;
    }

    public void setDocks(List<Dock> docks) {
        this.docks = docks;
    }

	public List getAdditionalReceiptCodes() {
		return additionalReceiptCodes;
	}

	public void setAdditionalReceiptCodes(List additionalReceiptCodes) {
		this.additionalReceiptCodes = additionalReceiptCodes;
	}
}
