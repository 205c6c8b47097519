/*
 * Holds a payout schedule's name, with two nested record types that each point back to a schedule
 * through payoutScheduleId, and an enum that turns the stored line-type code into a value. The
 * schedule itself keeps only its name: its lines and pricing models are separate objects linked by
 * that id, not lists held on the schedule.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

/**
 * A named payout schedule with its lines and the pricing models it applies to.
 */
public class PayoutSchedule extends PersistentObject {
    /**
     * The int value is the stored code; valueOf(int) returns null for an unknown code.
     */
    public static enum LineType {
        /**
         * Each code must stay unique, because valueOf(int) returns the first constant whose code
         * matches.
         */
        Service(1),
        Job(2);

        private int value;

        LineType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans values() for a matching code. For example, 2 gives Job, while 0 or 3 gives null
         * instead of throwing, so callers must handle null. This overload takes an int, unlike the
         * built-in valueOf(String), which looks a constant up by name.
         */
        public static LineType valueOf(int value) {
            LineType result = null;

            for (LineType type : LineType.values()) {
                if (type.getValue() == value) {
                    result = type;
                    // Stops at the first match, so a repeated code would always resolve to the
                    // earlier constant.
                    break;
                }
            }

            return result;
        }
    }

    /**
     * One line of a payout schedule, tied to its schedule by payoutScheduleId rather than held
     * inside it. Its type is a LineType and may be null.
     */
    public static class Line extends PersistentObject {
        private Integer payoutScheduleId;
        private String description;
        private LineType type;
        private String payoutDescription;
        private String workCode;

        public Integer getPayoutScheduleId() {
            return payoutScheduleId;
        }

        public void setPayoutScheduleId(Integer payoutScheduleId) {
            this.payoutScheduleId = payoutScheduleId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public LineType getType() {
            return type;
        }

        public void setType(LineType type) {
            this.type = type;
        }

        public String getPayoutDescription() {
            return payoutDescription;
        }

        public void setPayoutDescription(String payoutDescription) {
            this.payoutDescription = payoutDescription;
        }

        public String getWorkCode() {
            return workCode;
        }

        public void setWorkCode(String workCode) {
            this.workCode = workCode;
        }
    }

    /**
     * A pricing model name tied to a payout schedule; not the same class as model.PricingModel.
     */
    public static class PricingModel extends PersistentObject {
        private String name;
        /**
         * Many pricing models can carry the same schedule id, so the link runs from each pricing
         * model to one schedule.
         */
        private Integer payoutScheduleId;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getPayoutScheduleId() {
            return payoutScheduleId;
        }

        public void setPayoutScheduleId(Integer payoutScheduleId) {
            this.payoutScheduleId = payoutScheduleId;
        }
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
