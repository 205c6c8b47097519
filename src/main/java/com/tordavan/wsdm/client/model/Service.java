/*
 * Stores a service definition: name, description, a flag bitmask, display settings and the jobs it
 * owns. Its enums convert stored integer codes for service type, service code, flags and payment
 * type. Each enum's valueOf(int) scans its constants in order and returns null for an unknown
 * code. hasFlag tests the flags field against Flag bit values. PricingModel uses PaymentType for
 * its default payment type.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.List;

public class Service extends PersistentObject {
    public static enum Type {
        Transactional(1),
        PerUnit(2);

        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any code other than 1 or 2; overloads the name-based valueOf(String)
         * that every enum has.
         */
        public static Type valueOf(int value) {
            Type result = null;

            for (Type type : Type.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }
    }

    public static enum Code {
        Generic(1),
        YardCheck(2),
        YCSpot(3),
        YCRefuel(4),
        Unload(5);

        private int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The same lookup, returning null for any code outside 1 to 5.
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

    /**
     * Each value is a single bit, so a service's flags field can combine several of them; for
     * example, SignatureRequired plus Priced is 0x0009.
     */
    public static enum Flag {
        SignatureRequired(0x0001),
        CaptureEmployeeData(0x0002),
        AddonService(0x0004),
        Priced(0x0008);

        private int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only matches a single-bit value: a combined mask such as 0x0009 returns null, so test
         * masks with hasFlag instead.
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
     * None has code 0, so a zero code maps to None, not to null.
     */
    public static enum PaymentType {
        None(0),
        Cash(1),
        Check(2),
        Invoice(3),
        Prepaid(4),
        CreditCard(5);

        private int value;

        PaymentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any code outside 0 to 5.
         */
        public static PaymentType valueOf(int value) {
            PaymentType result = null;

            for (PaymentType type : PaymentType.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }
    }

    private int                     version;
    private String                  name;
    private String                  description;
    /**
     * The stored bitmask of Flag values, or null when the server sent none.
     */
    private Integer                 flags;
    private String displayLabel;
    private int display1;
    private int display2;
    private int display3;
    private List<DataPoint> dataPointDisplayList;
    private int sortDataPointId;
    private Code                    code;
    private Type                    type;

    /**
     * A raw List, so the element type is not checked at compile time.
     */
    private List                    jobs;

    /**
     * Unboxes flags, so flags must be set to a non-null value before this is called. Example:
     * flags of 0x0009 give true for Priced and false for AddonService.
     */
    public boolean hasFlag(Flag flag) {
        return (flags & flag.getValue()) != 0;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public int getDisplay1() {
        return display1;
    }

    public void setDisplay1(int display1) {
        this.display1 = display1;
    }

    public int getDisplay2() {
        return display2;
    }

    public void setDisplay2(int display2) {
        this.display2 = display2;
    }

    public int getDisplay3() {
        return display3;
    }

    public void setDisplay3(int display3) {
        this.display3 = display3;
    }

    public List<DataPoint> getDataPointDisplayList() {
        return dataPointDisplayList;
    }

    public void setDataPointDisplayList(List<DataPoint> dataPointDisplayList) {
        this.dataPointDisplayList = dataPointDisplayList;
    }

    public int getSortDataPointId() {
        return sortDataPointId;
    }

    public void setSortDataPointId(int sortDataPointId) {
        this.sortDataPointId = sortDataPointId;
    }

    public Code getCode() {
        return code;
    }

    public void setCode(Code code) {
        this.code = code;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List getJobs() {
        return jobs;
    }

    public void setJobs(List jobs) {
        this.jobs = jobs;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing Service, as in service.new
     * PaymentTypeWithDataPoints(). Its public fields pair a payment type with its data points.
     */
    public class PaymentTypeWithDataPoints {
        public PaymentType paymentType;
        public List<DataPoint> dataPoints;
    }
}
