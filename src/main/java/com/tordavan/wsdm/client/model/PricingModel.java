/*
 * Computes whole-number prices for jobs from tiered price policies and stores the pricing-model
 * record those policies belong to. A price policy owns an ordered list of tiers. Each tier owns
 * units, which are conditions on data point values, and args, which are rates charged per unit.
 * getJobPricing and getAggregatePricing pick policies by job id and add them up through
 * getPricingForPolicy. That method takes the first tier whose units all match, then adds the
 * tier's rates times data point values to its base price, using matchUnit and multiply. Tiers and
 * units are loaded from the database on first use and cached on the policy and tier objects, so
 * later calls reuse them.
 */
package com.tordavan.wsdm.client.model;

import android.text.TextUtils;
import android.util.Log;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Models sort by name through compareTo, and toString returns the name.
 */
public class PricingModel extends PersistentObject implements Comparable<PricingModel> {
    /**
     * Bits tested against flags by isOverrideable and isDefaultPaymentTypeLocked.
     */
    private static final int PM_FLAG_OVERRIDEABLE   = 0x0001;
    private static final int PM_FLAG_DEF_PMT_LOCKED = 0x0002;

    /**
     * Links a pricing model to a price policy by their two ids.
     */
    public static class PricingModelPolicy extends PersistentObject {
        private int pricingModelId;
        private int pricePolicyId;

        public int getPricingModelId() {
            return pricingModelId;
        }

        public void setPricingModelId(int pricingModelId) {
            this.pricingModelId = pricingModelId;
        }

        public int getPricePolicyId() {
            return pricePolicyId;
        }

        public void setPricePolicyId(int pricePolicyId) {
            this.pricePolicyId = pricePolicyId;
        }
    }

    /**
     * A set of tiers priced for one job, or for the whole model when jobId is zero or less;
     * getJobPricing and getAggregatePricing both follow that rule. tiers starts null and is filled
     * from the database by getPricingForPolicy.
     */
    public static class PricePolicy extends PersistentObject {
        private int jobId;
        private int serviceId;
        private List<Tier> tiers;

        public int getPricePolicyId() {
            return getId().intValue();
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

        public List<Tier> getTiers() {
            return tiers;
        }

        public void setTiers(List<Tier> incoming) {
            tiers = incoming;
        }
    }

    /**
     * One candidate price band. A maxPrice of zero or less leaves the tier uncapped. units and
     * args start null, and getPricingForPolicy loads units lazily.
     */
    public static class Tier extends PersistentObject {
        private int pricePolicyId;
        private int basePrice = 0;
        private int maxPrice = -1;
        private int workTierId = -1;

        private List<TierUnit> units;
        private List<TierArg>  args;

        public int getPricePolicyId() {
            return pricePolicyId;
        }

        public void setPricePolicyId(int pricePolicyId) {
            this.pricePolicyId = pricePolicyId;
        }

        public int getBasePrice() {
            return basePrice;
        }

        public void setBasePrice(int basePrice) {
            this.basePrice = basePrice;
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

        public List<TierUnit> getUnits() {
            return units;
        }

        public void setUnits(List<TierUnit> units) {
            this.units = units;
        }

        public List<TierArg> getArgs() {
            return args;
        }

        public void setArgs(List<TierArg> args) {
            this.args = args;
        }
    }

    /**
     * A condition a data point must meet for its tier to match. An option id above zero matches on
     * the data point id alone. Otherwise startUnit and endUnit bound the floored numeric value,
     * and a negative bound leaves that side open (see matchUnit).
     */
    public static class TierUnit extends PersistentObject {
        private int priceTierId;
        private int dataPointId;
        private int dataPointOptionId = -1;
        private int startUnit = -1;
        private int endUnit = -1;

        public int getPriceTierId() {
            return priceTierId;
        }

        public void setPriceTierId(int priceTierId) {
            this.priceTierId = priceTierId;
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

    /**
     * Adds rate for every unitCount units of the data point's value to the tier price; multiply
     * does the arithmetic.
     */
    public static class TierArg extends PersistentObject {
        private int priceTierId;
        private int rate;
        private int unitCount;
        private int dataPointId;

        public int getPriceTierId() {
            return priceTierId;
        }

        public void setPriceTierId(int priceTierId) {
            this.priceTierId = priceTierId;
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

    private int companyId;
    private String name;
    private int flags;

    /**
     * Both default to -1; a maxPrice of zero or less means there is no model-wide cap.
     */
    private int overrideLimit = -1;
    private int maxPrice = -1;

    private Service.PaymentType defaultPaymentType;

    private List<PricePolicy> pricePolicies;
    private List<PricingModelPolicy> pricingModelPolicies;

    private int nop;

    /**
     * Prices one job plus its add-ons. If a policy has jobId zero or less, the first such policy
     * decides the price alone: it is priced against allJobDataValues, capped by maxPrice and
     * returned, and jobDataValues is not read on that path. Otherwise every policy carrying this
     * job's id is summed against jobDataValues. Each add-on job then adds the first policy
     * carrying its own id. Example: job policies of 1200 and 300 plus an add-on of 500 give 2000,
     * which a maxPrice of 1800 caps to 1800.
     */
    public int getJobPricing(Job job, List<Job> addonJobs, List<? extends Transaction.DataPoint> serviceDataValues, List<? extends Transaction.DataPoint> jobDataValues, List<? extends Transaction.DataPoint> allJobDataValues) {
        int result = 0;

        // Returns on the first model-wide policy, so later policies are never reached on that
        // path.
        for (PricePolicy policy : pricePolicies) {
            if (policy.getJobId() > 0)
                continue;

            result = getPricingForPolicy(policy, serviceDataValues, allJobDataValues, allJobDataValues);

            if (maxPrice > 0 && result > maxPrice)
                result = maxPrice;

            return result;
        }

        boolean addonsAdded = false;

        for (PricePolicy policy : pricePolicies) {
            if (policy.getJobId() == job.getId().intValue()) {
                result += getPricingForPolicy(policy, serviceDataValues, jobDataValues, allJobDataValues);

                // The add-on sum runs once, for the first policy that carries the job's id.
                if (!addonsAdded) {
                    addonsAdded = true;

                    // An add-on with no policy of its own adds nothing. The inner break stops an
                    // add-on from being counted twice when several policies carry its id.
                    for (Job addonJob : addonJobs) {
                        for (PricePolicy policy2 : pricePolicies) {
                            if (policy2.getJobId() == addonJob.getId().intValue()) {
                                result += getPricingForPolicy(policy2, serviceDataValues, allJobDataValues, allJobDataValues);

                                break;
                            }
                        }
                    }
                }
            }
        }

        // The cap applies to the whole sum, add-ons included.
        if (maxPrice > 0 && result > maxPrice)
            result = maxPrice;

        return result;
    }

    /**
     * Totals the price of all given jobs. It has the same model-wide early return as
     * getJobPricing. Otherwise each job adds every policy carrying its id. There is no add-on
     * pass, and the model maxPrice is not applied to this sum.
     */
    public int getAggregatePricing(List<Job> jobs, List<? extends Transaction.DataPoint> serviceDataValues, List<? extends Transaction.DataPoint> allJobDataValues) {
        int result = 0;

        for (PricePolicy policy : pricePolicies) {
            if (policy.getJobId() > 0)
                continue;

            result = getPricingForPolicy(policy, serviceDataValues, allJobDataValues, allJobDataValues);

            if (maxPrice > 0 && result > maxPrice)
                result = maxPrice;

            return result;
        }

        for (Job job : jobs) {
            for (PricePolicy policy : pricePolicies) {
                if (policy.getJobId() == job.getId().longValue()) {
                    // Type 1 jobs are priced only on the data points mapped to that job
                    if (job.getType() == 1) {
                        // Builds the job's own value list: each value in allJobDataValues whose
                        // data point id appears in the job's mappings from
                        // ShiftActivity.allJobDataPointsList. That shared list must be loaded
                        // before this runs. A value is added once for each mapping entry that
                        // matches it.
                        List<Transaction.DataPoint> tjdpList = new ArrayList<Transaction.DataPoint>();
                        List<JobDataPoint> jdpList = JobDataPoint.getFromAllList(job, ShiftActivity.allJobDataPointsList);

                        for (Transaction.DataPoint tdp : allJobDataValues)
                            for (JobDataPoint jdp : jdpList)
                                if (jdp.getDataPointId() == tdp.getDataPointId())
                                    tjdpList.add(tdp);

                        // allJobDataValues is still passed so that tier args can read any job
                        // value.
                        result += getPricingForPolicy(policy, serviceDataValues, tjdpList, allJobDataValues);
                    }
                    else
                        result += getPricingForPolicy(policy, serviceDataValues, allJobDataValues, allJobDataValues);
                }
            }
        }

        return result;
    }

    /**
     * Picks a tier and prices it, returning 0 when no tier matches. Tiers are tried in list order.
     * A tier matches when every one of its units is met by at least one service or job data point.
     * A tier with no units matches at once, so it acts as a default and no tier after it is tried.
     * Example: tier A needs data point 7 in the range 1..5 and tier B has no units; a value of "8"
     * for point 7 fails A, so B is chosen.
     */
    public int getPricingForPolicy(PricePolicy policy, List<? extends Transaction.DataPoint> serviceDataValues, List<? extends Transaction.DataPoint> jobDataValues, List<? extends Transaction.DataPoint> allJobDataValues) {
        int result = 0;

        long policyId = policy.getId();

        Tier matchedTier = null;

        List<Tier> tiers = policy.getTiers();

        // Null means not yet loaded. The fetched list is stored on the policy, so the database is
        // read only once; an empty list stays cached and is not reloaded.
        if (policy.getTiers() == null) {
            tiers = WSDMClientActivity.getDatabase().getPricingModelTierManager().getTiersByPricePolicyId(policyId);
            policy.setTiers(tiers);
        }

        nop = 3;

        for (Tier tier : tiers) {
            boolean match = true;

            List<TierUnit> tierUnits = tier.getUnits();

            if (tierUnits == null) {
                // The same lazy load for units, selected by this tier's id.
                tierUnits = WSDMClientActivity.getDatabase().getPriceTierUnitManager().get("price_tier_id=" + tier.getId());
                tier.setUnits(tierUnits);
            }

            //Match service and job data points against the units of this tier
            for (TierUnit unit : tierUnits) {
                boolean unitMatch = false;

                // Service values are checked before job values, and a match in either list meets
                // the unit.
                for (Transaction.DataPoint dataPoint : serviceDataValues) {
                    if (matchUnit(unit, dataPoint)) {
                        unitMatch = true;
                        break;
                    }
                }

                for (Transaction.DataPoint dataPoint : jobDataValues) {
                    if (matchUnit(unit, dataPoint)) {
                        unitMatch = true;
                        break;
                    }
                }

                if (!unitMatch) {
                    match = false;
                    break;
                }
            }

            //Match success or default tier
            if (match || tierUnits.size() < 1) {
                matchedTier = tier;
                break;
            }
        }

        if (matchedTier != null) {
            // A base price of zero or less counts as 0.
            if (matchedTier.getBasePrice() > 0)
                result = matchedTier.getBasePrice();
            else
                result = 0;

            // Each arg reads the first service data point with its id and falls back to
            // allJobDataValues, not jobDataValues. An arg with no matching data point adds
            // nothing.
            for (TierArg arg : matchedTier.getArgs()) {
                boolean rateMatch = false;

                for (Transaction.DataPoint serviceDataPoint : serviceDataValues) {
                    if (arg.getDataPointId() == serviceDataPoint.getDataPointId()) {
                        result += multiply(arg.getRate(), serviceDataPoint.getValue(), arg.getUnitCount());

                        rateMatch = true;
                        break;
                    }
                }

                if (!rateMatch) {
                    for (Transaction.DataPoint jobDataPoint : allJobDataValues) {
                        if (arg.getDataPointId() == jobDataPoint.getDataPointId()) {
                            result += multiply(arg.getRate(), jobDataPoint.getValue(), arg.getUnitCount());
                            break;
                        }
                    }
                }
            }

            // The tier cap is applied here, before any cap the caller applies for the model.
            int maxPrice = matchedTier.getMaxPrice();

            if (maxPrice > 0 && result > maxPrice)
                result = maxPrice;
        }

        return result;
    }

    public boolean isOverrideable() {
        return (flags & PM_FLAG_OVERRIDEABLE) != 0;
    }

    public boolean isDefaultPaymentTypeLocked() {
        return (flags & PM_FLAG_DEF_PMT_LOCKED) != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getOverrideLimit() {
        return overrideLimit;
    }

    public void setOverrideLimit(int overrideLimit) {
        this.overrideLimit = overrideLimit;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
    }

    public Service.PaymentType getDefaultPaymentType() {
        return defaultPaymentType;
    }

    public void setDefaultPaymentType(Service.PaymentType defaultPaymentType) {
        this.defaultPaymentType = defaultPaymentType;
    }

    /**
     * Creates the list on first access, so this getter never returns null; getPricePolicies
     * returns its field as it is.
     */
    public List<PricingModelPolicy> getPricingModelPolicies() {
        if (pricingModelPolicies == null)
            pricingModelPolicies = new ArrayList<PricingModelPolicy>();

        return pricingModelPolicies;
    }

    public void addPricingModelPolicy(PricingModelPolicy pmp) {
        if (pricingModelPolicies == null)
            pricingModelPolicies = new ArrayList<PricingModelPolicy>();

        if (pricingModelPolicies != null)
            pricingModelPolicies.add(pmp);
    }

    public void addPricePolicy(PricePolicy pp) {
        if (pricePolicies == null)
            pricePolicies = new ArrayList<PricePolicy>();

        if (pricePolicies != null)
            pricePolicies.add(pp);
    }

    /**
     * Replaces the policy list with a new empty list and returns it for the caller to fill.
     */
    public List<PricePolicy> resetPricePolicies() {
        pricePolicies = new ArrayList<PricePolicy>();

        return pricePolicies;
    }

    /**
     * Null until addPricePolicy, resetPricePolicies or setPricePolicies has run.
     */
    public List<PricePolicy> getPricePolicies() {
        return pricePolicies;
    }

    public void setPricePolicies(List<PricePolicy> pricePolicies) {
        this.pricePolicies = pricePolicies;
    }

    public void setPolicies(List<PricingModelPolicy> pricingModelPolicies) {
        this.pricingModelPolicies = pricingModelPolicies;
    }

    @Override
    public int compareTo(PricingModel other) {
        // Orders models by name using the case-sensitive String.compareTo.
        return getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns true when the data point has the unit's data point id and either the unit names an
     * option (id above zero) or the floored value lies within startUnit..endUnit inclusive, where
     * a negative bound is open. An empty or unparseable value counts as 0, and a parse failure is
     * logged. Example: "12.9" floors to 12, which matches start 10 and end 12 but not start 13.
     */
    private static boolean matchUnit(TierUnit unit, Transaction.DataPoint dataPoint) {
        boolean result = false;

        if (unit.getDataPointId() == dataPoint.getDataPointId()) {
            if (unit.getDataPointOptionId() > 0) {
                result = true;
            } else {
                int value = 0;

                if (!TextUtils.isEmpty(dataPoint.getValue())) {
                    try {
                        value = (int) Math.floor(Double.parseDouble(dataPoint.getValue()));
                    } catch (NumberFormatException e) {
                        Log.e(PricingModel.class.getSimpleName(), "Failed to match unit.", e);
                    }
                }

                if ((unit.getStartUnit() < 0 || value >= unit.getStartUnit()) && (unit.getEndUnit() < 0 || value <= unit.getEndUnit()))
                    result = true;
            }
        }

        return result;
    }

    /**
     * Returns value × rate ÷ unitCount in whole units using integer arithmetic, reading at most
     * four fractional digits of value. unitCount must not be zero: a zero divisor throws
     * ArithmeticException, which this catch does not handle. Example: rate 250, value "7.5",
     * unitCount 2. The integer part gives 250×3=750 plus 1×250/2=125. The fraction "5" scales to
     * 5000, divided by 2 gives 2500, and 2500×250/10000 adds 62. The total is 937 against an exact
     * 937.5.
     */
    private static int multiply(int rate, String value, int unitCount) {
        int result = 0;

        try {
            if (!TextUtils.isEmpty(value)) {
                final int           fprec = 4;
                final int           fbase = (int)Math.pow(10, fprec);
                int index = value.indexOf(".");
                int main;
                int frac;

                if (index >= 0)
                    main = Integer.parseInt(value.substring(0, index));
                else
                    main = Integer.parseInt(value);

                // Dividing main first keeps the intermediate product smaller than rate × main. The
                // remainder line adds back the share lost to that division.
                result = rate * (main / unitCount);
                result += (main % unitCount) * rate / unitCount;

                if (index >= 0) {
                    index++;

                    int vlng  = value.length();
                    // Digits after the fourth are dropped, so "1.23456" is read as 1.2345.
                    int minn  = Math.min(vlng - index, fprec);
                    int eindex = index + minn;

                    String fracv = value.substring(index, eindex);

                    // Scale the fractional digits to fprec places
                    frac = (int)(Integer.parseInt(fracv) * Math.pow(10, fprec-fracv.length())) / unitCount;

                    result += frac * rate / fbase;
                }
            }
        }
        catch (NumberFormatException e) {
            // After a parse failure the total computed so far is returned, so an unparseable
            // fraction still keeps the integer part.
            Log.e(PricingModel.class.getSimpleName(), "Failed to match unit.", e);
        }

        return result;
    }
}
