/*
 * Builds pricing models in memory from policies, tiers, rate args and unit ranges, then checks the
 * integer price getJobPricing returns for one job and its data point values. Prices are in
 * ten-thousandths, so 250000 is 25.00 and a rate of 500 is 0.05 per unit. The helpers at the
 * bottom build each level: a model holds policies, a policy belongs to one job id, and a tier
 * holds args and units. price wraps a single value into the lists getJobPricing takes. A max price
 * of -1 leaves that level uncapped.
 */
package com.tordavan.wsdm.client.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The price rules: tier choice by unit ranges, base price plus rates, caps, add-ons and the model-wide policy. */
@RunWith(RobolectricTestRunner.class)
public class PricingModelTest
{
	/**
	 * These are the data point ids that the args and units refer to. price uses PALLETS for job 22
	 * and ITEMS for any other job.
	 */
	private static final int ITEMS = 107;
	private static final int PALLETS = 106;

	private final Job floorLoad = job(21);
	private final Job shrinkWrap = job(23);

	@Test
	public void picksTheFirstTierWhoseUnitsTheValuesMeet()
	{
		// Floor load: up to 500 items 25.00 + 0.05 an item, from 501 on 50.00 + 0.04 an item.
		PricingModel model = model(-1, policy(21, tier(250000, -1, arg(ITEMS, 500, 1), unit(ITEMS, 0, 500)),
				tier(500000, -1, arg(ITEMS, 400, 1), unit(ITEMS, 501, -1))));
		// 350 items fall in the 0 to 500 range, so 250000 + 350 x 500 = 425000. 501 items use the
		// second tier: 500000 + 501 x 400 = 700400. An empty value still lands in the first tier
		// and prices at its base alone. Job 22 has no policy, so it prices at 0.
		assertEquals(Arrays.asList(425000, 500000, 700400, 250000, 0),
				Arrays.asList(price(model, floorLoad, "350"), price(model, floorLoad, "500"), price(model, floorLoad, "501"),
						price(model, floorLoad, ""), price(model, job(22), "350")));
	}

	@Test
	public void capsAddsAddOnsAndLetsAModelWidePolicyPriceEverything()
	{
		PricingModel.PricePolicy floor = policy(21, tier(250000, 400000, arg(ITEMS, 500, 1)));
		PricingModel.PricePolicy wrap = policy(23, tier(150000, -1));
		// The tier caps 25.00 + 1000 x 0.05 at 40.00; the add-on adds 15.00; the model caps the sum at 50.00.
		assertEquals(400000, price(model(-1, floor, wrap), floorLoad, "1000"));
		// Shrink wrap is passed in the add-on list, and its policy's 150000 is added on top of the
		// capped 400000.
		assertEquals(550000, model(-1, floor, wrap).getJobPricing(floorLoad, Collections.singletonList(shrinkWrap),
				new ArrayList<Transaction.DataPoint>(), values(ITEMS, "1000"), values(ITEMS, "1000")));
		// A second floor load policy adds its 10.00; the add-on still counts once.
		assertEquals(650000, model(-1, floor, policy(21, tier(100000, -1)), wrap).getJobPricing(floorLoad, Collections.singletonList(shrinkWrap),
				new ArrayList<Transaction.DataPoint>(), values(ITEMS, "1000"), values(ITEMS, "1000")));
		assertEquals(500000, model(500000, floor, wrap).getJobPricing(floorLoad, Collections.singletonList(shrinkWrap),
				new ArrayList<Transaction.DataPoint>(), values(ITEMS, "1000"), values(ITEMS, "1000")));
		// With a job id 0 policy in the model, the result is that policy's 90000. It is not the
		// floor load's 400000, and not the two added together.
		assertEquals(90000, price(model(-1, floor, wrap, policy(0, tier(90000, -1))), floorLoad, "1000"));
	}

	@Test
	public void ratesEachCountOfUnitsAndTheirParts()
	{
		// 2.00 for every 10 pallets: 25 pallets are two and a half counts, 25.5 pallets 2.55 counts.
		PricingModel perTen = model(-1, policy(22, tier(0, -1, arg(PALLETS, 20000, 10))));
		PricingModel perOne = model(-1, policy(22, tier(0, -1, arg(PALLETS, 250, 1))));
		// 3.25 x 250 is 812.5 and 3.25009 x 250 is about 812.52. Both come out as 812, so anything
		// below one ten-thousandth is dropped rather than rounded up.
		assertEquals(Arrays.asList(50000, 51000, 812, 812), Arrays.asList(price(perTen, job(22), "25"), price(perTen, job(22), "25.5"),
				price(perOne, job(22), "3.25"), price(perOne, job(22), "3.25009")));
	}

	private static int price(PricingModel model, Job job, String value)
	{
		List<Transaction.DataPoint> values = values(job.getId() == 22 ? PALLETS : ITEMS, value);
		// The same list goes in as both value arguments, while the add-on job list and the other
		// data point list stay empty.
		return model.getJobPricing(job, new ArrayList<Job>(), new ArrayList<Transaction.DataPoint>(), values, values);
	}

	private static List<Transaction.DataPoint> values(int dataPointId, String value)
	{
		Transaction.JobDataPoint dataPoint = new Transaction.JobDataPoint();
		dataPoint.setDataPointId(dataPointId);
		dataPoint.setValue(value);
		return new ArrayList<Transaction.DataPoint>(Collections.singletonList(dataPoint));
	}

	private static Job job(long id)
	{
		Job job = new Job();
		job.setId(id);
		return job;
	}

	private static PricingModel model(int maxPrice, PricingModel.PricePolicy... policies)
	{
		PricingModel model = new PricingModel();
		model.setMaxPrice(maxPrice);
		model.setPricePolicies(Arrays.asList(policies));
		return model;
	}

	private static PricingModel.PricePolicy policy(int jobId, PricingModel.Tier... tiers)
	{
		PricingModel.PricePolicy policy = new PricingModel.PricePolicy();
		policy.setId((long)jobId);
		policy.setJobId(jobId);
		policy.setTiers(Arrays.asList(tiers));
		return policy;
	}

	/**
	 * Args and units arrive in one varargs list. Anything that is not a TierArg is cast to
	 * TierUnit, so any other type would throw ClassCastException. Both lists are created here, so
	 * a tier given neither still has empty lists rather than null.
	 */
	private static PricingModel.Tier tier(int basePrice, int maxPrice, Object... argsAndUnits)
	{
		PricingModel.Tier tier = new PricingModel.Tier();
		tier.setBasePrice(basePrice);
		tier.setMaxPrice(maxPrice);
		tier.setArgs(new ArrayList<PricingModel.TierArg>());
		tier.setUnits(new ArrayList<PricingModel.TierUnit>());
		for (Object argOrUnit : argsAndUnits)
		{
			if (argOrUnit instanceof PricingModel.TierArg)
			{
				tier.getArgs().add((PricingModel.TierArg)argOrUnit);
			}
			else
			{
				tier.getUnits().add((PricingModel.TierUnit)argOrUnit);
			}
		}
		return tier;
	}

	private static PricingModel.TierArg arg(int dataPointId, int rate, int unitCount)
	{
		PricingModel.TierArg arg = new PricingModel.TierArg();
		arg.setDataPointId(dataPointId);
		arg.setRate(rate);
		arg.setUnitCount(unitCount);
		return arg;
	}

	private static PricingModel.TierUnit unit(int dataPointId, int startUnit, int endUnit)
	{
		PricingModel.TierUnit unit = new PricingModel.TierUnit();
		unit.setDataPointId(dataPointId);
		unit.setStartUnit(startUnit);
		unit.setEndUnit(endUnit);
		return unit;
	}
}
