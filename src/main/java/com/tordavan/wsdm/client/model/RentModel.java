/*
 * Stores a rent model record with flags and a maximum charge. Its nested Tier, TierArg and
 * TierUnit records follow the same tier, rate and condition layout as PricingModel. No rent is
 * calculated here: the classes only carry fields. Type converts between stored integer codes and
 * enum constants.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class RentModel extends PersistentObject {
    public static enum Type {
        Payable(1),
        Payroll(2);

        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up a constant by its stored code and returns null for any code other than 1 or 2,
         * so callers reading stored values must handle null. It overloads the name-based
         * valueOf(String) that every enum has.
         */
        public static Type valueOf(int value) {
            Type result = null;

            for (Type type : RentModel.Type.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * One rent band of a model, linked to it by rentModelId; type marks it as Payable or Payroll.
     */
    public static class Tier extends PersistentObject {
        private int rentModelId;
        private Type type;
        private int baseRent;

        public int getRentModelId() {
            return rentModelId;
        }

        public void setRentModelId(int rentModelId) {
            this.rentModelId = rentModelId;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public int getBaseRent() {
            return baseRent;
        }

        public void setBaseRent(int baseRent) {
            this.baseRent = baseRent;
        }
    }

    /**
     * A rate charged for every unitCount units of a data point's value, linked to its tier by
     * rentTierId.
     */
    public static class TierArg extends PersistentObject {
        private int rentTierId;
        private int dataPointId;
        private int rate;
        private int unitCount;

        public int getRentTierId() {
            return rentTierId;
        }

        public void setRentTierId(int rentTierId) {
            this.rentTierId = rentTierId;
        }

        public int getRate() {
            return rate;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public int getUnitCount() {
            return unitCount;
        }

        public void setUnitCount(int unitCount) {
            this.unitCount = unitCount;
        }

        public int getDataPointId() {
            return dataPointId;
        }

        public void setDataPointId(int dataPointId) {
            this.dataPointId = dataPointId;
        }
    }

    /**
     * A data point condition for a rent tier. Unlike PricingModel.TierUnit, the option id and
     * bounds here default to 0, not -1.
     */
    public static class TierUnit extends PersistentObject {
        private int rentTierId;
        private int dataPointId;
        private int dataPointOptionId;
        private int startUnit;
        private int endUnit;

        public int getRentTierId() {
            return rentTierId;
        }

        public void setRentTierId(int rentTierId) {
            this.rentTierId = rentTierId;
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

        public int getStartUnit() {
            return startUnit;
        }

        public void setStartUnit(int startUnit) {
            this.startUnit = startUnit;
        }

        public int getEndUnit() {
            return endUnit;
        }

        public void setEndUnit(int endUnit) {
            this.endUnit = endUnit;
        }
    }

    private int flags;
    /**
     * Stored as given; no code in this class applies it.
     */
    private int maxCharge;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

    public void setMaxCharge(int maxCharge) {
        this.maxCharge = maxCharge;
    }
}
