/*
 * Describes a configurable data field: a name, display type, data type, code, value table id and
 * an optional list of choices, plus lookups over such fields. getDataPoint walks the mappings
 * attached to a service, job and payment type through the Database managers and returns the first
 * data point carrying the requested code. It records in a static flag whether a searched source
 * had no mappings at all. The nested enums convert between stored integers and constants, and
 * Option holds one choice that sorts by its text.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.wsdm.client.ShiftNavigationActivity;
import com.tordavan.wsdm.client.persist.Database;

import java.util.ArrayList;
import java.util.List;

public class DataPoint extends PersistentObject {
	
	private String name;

	private DisplayType displayType;
	
	private DataType dataType;

	private Code code;
	
	private int valueTableId;
	
	private List<Option> options;
	
	/**
	 * Static, so it is shared by all callers and reflects only the most recent getDataPoint call.
	 */
	private static boolean missingMappings;
	
	/** Load the data point with the given code mapped to a service, job or payment type.
	 * Each mapping source is checked in that order; missingMappings is set when a source has no mappings.
	 * @param database
	 * @param code
	 * @param service
	 * @param job
	 * @param paymentType
	 */
	public static DataPoint getDataPoint(Database database, Code code, Service service, Job job, Service.PaymentType paymentType) {
		DataPoint result = null;
		// Reset on every call, so a true value from an earlier lookup does not carry into this
		// one.
		missingMappings = false; 
		
		// Sources are searched service, then job, then payment type, and the first data point
		// whose code matches is returned. If an earlier source had no mappings, missingMappings stays true
		// even when a later source matches. Returns null when nothing matches.
		if (service != null) {
			List<ServiceDataPoint> serviceDataPoints = database.getServiceDataPointManager().getMappings(service);
			if (serviceDataPoints != null)
				for (ServiceDataPoint serviceDataPoint : serviceDataPoints) {
					DataPoint datapoint = database.getDataPointManager().get(serviceDataPoint.getDataPointId());
					// Codes are enum constants, so identity comparison matches them; a mapping
					// whose data point id does not resolve is skipped.
					if (datapoint != null && datapoint.getCode() == code)
						return datapoint;
				}
			else
				missingMappings = true;
		}
		if (job != null) {
			List<JobDataPoint> jobDataPoints = database.getJobDataPointManager().getMappings(job);
			if (jobDataPoints != null)
				for (JobDataPoint jobDataPoint : jobDataPoints) {
					DataPoint datapoint = database.getDataPointManager().get(jobDataPoint.getDataPointId());
					if (datapoint != null && datapoint.getCode() == code)
						return datapoint;
				}
			else
				missingMappings = true;
		}
		if (paymentType != null) {
			// Payment type mappings are looked up by the enum's integer value.
			List<PaymentTypeDataPoint> paymentTypeDataPoints = database.getPaymentTypeDataPointManager().getMappings(paymentType.getValue());
			if (paymentTypeDataPoints != null)
				for (PaymentTypeDataPoint paymentTypeDataPoint : paymentTypeDataPoints) {
					DataPoint datapoint = database.getDataPointManager().get(paymentTypeDataPoint.getDataPointId());
					if (datapoint != null && datapoint.getCode() == code)
						return datapoint;
				}			
			else
				missingMappings = true;
		}
		
		return result;
	}
	
	/**
	 * Must be called before addToOptions, which otherwise adds to a null list; calling it again
	 * discards the existing options.
	 */
	public void setupOptions() {
		options = new ArrayList<Option>(); 
	}
	
	public void addToOptions(DataPoint.Option dpo) {
		options.add(dpo); 
	}
	
	/**
	 * Linear scan that returns the first data point whose id equals desiredId, or null when none
	 * does.
	 */
	public static DataPoint findInListById(List<DataPoint> dplist, int desiredId) {
		// Locate it in the list.
		DataPoint result = null;
		
		for (DataPoint i : dplist) {
			if (i.getId() == desiredId) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	public static DataPoint findInListByCode(List<DataPoint> dplist, int desiredCode) {
		DataPoint result = null;
		try {
			// Data points without a code are skipped; a null list or any other exception during
			// the scan is caught, sets ShiftNavigationActivity.SNAnop to 0 and yields null.
			for (DataPoint i : dplist) {
				if (i.getCode() != null && i.getCode().getValue() == desiredCode) {
					result = i;
					break;
				}
			}
		} catch (Exception e) {
			ShiftNavigationActivity.SNAnop = 0;
		}
		return result;
	}
	
    public boolean isNumeric() {
        // Anything other than String counts as numeric, including Integer, Decimal and an unset
        // (null) data type.
        return this.dataType != DataType.String;
    }
    
    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueTableId() {
		return valueTableId;
	}

	public void setValueTableId(int valueTableId) {
		this.valueTableId = valueTableId;
	}

	public List<Option> getOptions() {
		return options;
	}

	public void setOptions(List<Option> options) {
		this.options = options;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}
	
	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public DataPoint.Code getCode() {
		return code;
	}

	public void setCode(DataPoint.Code code) {
		this.code = code;
	}


	public enum DisplayType {
		SystemGenerated(1), SingleLineText(2), MultiLineText(3), Date(4), Time(5), DateTime(6), FixedPulldown(7), InsertablePulldown(8), FixedPreferredList(9), InsertablePreferredList(10), Signature(11), Boolean(12), Photo(13), CreditCard(14);
		private int value;

		private DisplayType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans values() for the stored number and returns null when none matches; for example 7
		 * gives FixedPulldown and 15 gives null.
		 */
		public static DisplayType valueOf(int value) {
			DisplayType result = null;
			for (DisplayType type : DisplayType.values()) {
				if (type.getValue() == value) {
					result = type;
					break;
				}
			}
			return result;
		}
	}

    public enum DataType {

        /**
         * The numbers are not contiguous, so valueOf(9) yields Decimal while valueOf(3) yields
         * null.
         */
        String(1), Integer(2), Decimal(9);
        private int value;

        private DataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static DataType valueOf(int value) {
            DataType result = null;
            for (DataType type : DataType.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

	public enum Code {
		/**
		 * Values do not follow declaration order and some are large, such as VendorPallets at 2000
		 * and CheckNumber at 10000, so conversions must go through valueOf(int) rather than
		 * ordinal().
		 */
		None(0), Generic(1), Carrier(2), StartTime(3), EndTime(4), Job(5), CheckCo(6), PaymentType(7), PricingModel(8), DoorNumber(9), PONumber(10), TrailerNumber(11), TruckNumber(12), Cases(13), Items(14), Shipper(15), Gallons(16), HoursWorked(17), TrailerState(18), FuelLevel(19), Pallets(20), Slot(21), Temperature(22), FromSlot(23), ToSlot(24), Pounds(36), CalculatedManHours(43), CustomerSignature(25), SupervisorSignature(26), ReceiptID(27), DepartureTime(48), DockID(49), VendorPallets(2000), CreatedPallets(28), ConsolidatedPallets(29), CheckNumber(10000), IssuerNumber(30), ExpressCode(31), CustomerContactName(32), CustomerContactPhone(33), StateAbbrev(34), LicenseNumber(35);
		private int value;

		private Code(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Overloads the generated name-based valueOf; an int with no matching constant returns
		 * null.
		 */
		public static Code valueOf(int value) {
			Code result = null;
			for (Code type : Code.values()) {
				if (type.getValue() == value) {
					result = type;
					break;
				}
			}
			return result;
		}
		
	}
	
    /** An option for pulldown, radio, preferred list, etc. */
    public static class Option extends PersistentObject
            implements Comparable<Option> {

        private String value;
        
        private int dataPointId;

        private boolean frequent;

		public int getDataPointId() {
			return dataPointId;
		}

		public void setDataPointId(int dataPointId) {
			this.dataPointId = dataPointId;
		}
        
        public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isFrequent() {
			return frequent;
		}

		public void setFrequent(boolean frequent) {
			this.frequent = frequent;
		}

		/** Show the text of the option */
        @Override
        public String toString() {
        	// Null text shows as an empty string.
        	return value != null ? value : "";
        }
        
    	@Override
    	public int compareTo(DataPoint.Option option) {
    		// Null values sort before any text and equal each other; otherwise String.compareTo
    		// decides, so "Zebra" comes before "apple" because uppercase letters sort first.
    		String other = option.getValue();
    		if (value == null)
    			return other == null ? 0 : -1;
    		return other != null ? value.compareTo(other) : 1;
    	}
    }
}
