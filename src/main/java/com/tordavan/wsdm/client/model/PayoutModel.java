/*
 * Holds a payout model as a persistable record with a type, flags, a pricing model id and minimum
 * and maximum payouts. Policy ties a payout model id to a job id and a service id. Tier refers to
 * a policy through payoutPolicyId and carries a work tier id. TierArg and TierUnit each refer to a
 * tier through payoutTierId and carry a data point id. The records hold only ids, so links between
 * them are not resolved here.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class PayoutModel extends PersistentObject {
    /**
     * Each constant carries a fixed number (Service 1, Job 2, Proxy 3) that differs from its
     * ordinal, which starts at 0. Conversions to or from these numbers must use getValue and
     * valueOf(int), not ordinal().
     */
    public static enum Type {
        Service(1),
        Job(2),
        Proxy(3);
        
        private int value;
        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Returns the constant whose number equals v, or null for any other value such as 0 or 4.
         */
        public static Type valueOf(int v) {
            Type ret = null;
            for (Type type : values()) {
              if (type.getValue() == v) {
                ret = type;
                break;
              }
            }
            return ret;
          }
    }
    
    /**
     * Associates a payout model with a job and a service through their int ids.
     */
    public static class Policy extends PersistentObject {
        private int payoutModelId;
        private int jobId;
        private int serviceId;

        public int getPayoutModelId() {
            return payoutModelId;
        }

        public void setPayoutModelId(int payoutModelId) {
            this.payoutModelId = payoutModelId;
        }

        public int getJobId() {
            return jobId;
        }

        public void setJobId(int jobId) {
            this.jobId = jobId;
        }

        public int getServiceId() {
            return serviceId;
        }

        public void setServiceId(int serviceId) {
            this.serviceId = serviceId;
        }
    }

    /**
     * One tier of a payout policy. It holds a base payout, a maximum price, a work tier id and int
     * type, single and multiple values, all plain ints that start at 0.
     */
    public static class Tier extends PersistentObject {
        private int payoutPolicyId;
        private int basePayout;
        private int maxPrice;
        private int workTierId;
        private int type;
        private int single;
        private int multiple;

        public int getPayoutPolicyId() {
            return payoutPolicyId;
        }

        public void setPayoutPolicyId(int payoutPolicyId) {
            this.payoutPolicyId = payoutPolicyId;
        }

        public int getBasePayout() {
            return basePayout;
        }

        public void setBasePayout(int basePayout) {
            this.basePayout = basePayout;
        }

        public int getMaxPrice() {
            return maxPrice;
        }

        public void setMaxPrice(int maxPrice) {
            this.maxPrice = maxPrice;
        }

        public int getWorkTierId() {
            return workTierId;
        }

        public void setWorkTierId(int workTierId) {
            this.workTierId = workTierId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getSingle() {
            return single;
        }

        public void setSingle(int single) {
            this.single = single;
        }

        public int getMultiple() {
            return multiple;
        }

        public void setMultiple(int multiple) {
            this.multiple = multiple;
        }
    }

    /**
     * Gives a rate and a unit count for one data point within a payout tier.
     */
    public static class TierArg extends PersistentObject {
        private int payoutTierId;
        private int dataPointId;
        private int rate;
        private int unitCount;

        public int getPayoutTierId() {
            return payoutTierId;
        }

        public void setPayoutTierId(int payoutTierId) {
            this.payoutTierId = payoutTierId;
        }

        public int getDataPointId() {
            return dataPointId;
        }

        public void setDataPointId(int dataPointId) {
            this.dataPointId = dataPointId;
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
    }

    public static class TierUnit extends PersistentObject {
        private int payoutTierId;
        private int dataPointId;
        /**
         * These three fields start at -1, while every other int field in these records starts at
         * 0. A unit built without calling their setters reports -1 for each.
         */
        private int dataPointOptionId = -1;
        private int startUnit = -1;
        private int endUnit = -1;

        public int getPayoutTierId() {
            return payoutTierId;
        }

        public void setPayoutTierId(int payoutTierId) {
            this.payoutTierId = payoutTierId;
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
    private int pricingModelId;
    private int minPayout;
    private int maxPayout;
    /**
     * Stored as the Type enum, unlike the int type in Tier, and null until setType is called.
     */
    private Type type;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getPricingModelId() {
        return pricingModelId;
    }

    public void setPricingModelId(int pricingModelId) {
        this.pricingModelId = pricingModelId;
    }

    public int getMinPayout() {
        return minPayout;
    }

    public void setMinPayout(int minPayout) {
        this.minPayout = minPayout;
    }

    public int getMaxPayout() {
        return maxPayout;
    }

    public void setMaxPayout(int maxPayout) {
        this.maxPayout = maxPayout;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type payoutModelType) {
        this.type = payoutModelType;
    }
}
