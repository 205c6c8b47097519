/*
 * Checks how a TransactionGroup prices its member work orders: the group total, and the combined
 * price kept on each member. Members are built with tx and added through addTransaction, and
 * prices are integers in the same units as the charges.
 */
package com.tordavan.wsdm.client.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prices a work-order group shows: its total and each member's combined price. */
@RunWith(RobolectricTestRunner.class)
public class TransactionGroupTest
{
	private static Transaction tx(long id, int charge, int overrideCharge, int flags, int addedTo)
	{
		Transaction tx = new Transaction();
		tx.setId(id);
		tx.setCharge(charge);
		tx.setOverrideCharge(overrideCharge);
		tx.setFlags(flags);
		tx.setAddedToTransactionId(addedTo);
		return tx;
	}

	private static TransactionGroup group(boolean groupPricing, Transaction... members)
	{
		TransactionGroup group = new TransactionGroup();
		group.setGroupPricing(groupPricing);
		for (Transaction member : members)
		{
			group.addTransaction(member);
		}
		return group;
	}

	@Test
	public void totalSumsTheMembersOrTakesTheFirstInGroupPricing()
	{
		int prepaid = Transaction.Flag.Prepaid.getValue();
		// The shown prices are 40000 for charged, 30000 for overridden because its override
		// replaces 25000, and 0 for paid because of the Prepaid flag.
		Transaction charged = tx(1, 40000, 0, 0, 0), overridden = tx(2, 25000, 30000, 0, 0), paid = tx(3, 10000, 0, prepaid, 0);
		// An override replaces the charge; a prepaid work order adds nothing.
		assertEquals(70000, group(false, charged, overridden, paid).getTotalPrice());
		// With group pricing, the total is only the first member's shown price. That gives 40000
		// here, 30000 when the overridden one is first, 0 when the prepaid one is first, and 0 for
		// an empty group.
		assertEquals(40000, group(true, charged, overridden, paid).getTotalPrice());
		assertEquals(30000, group(true, overridden, charged).getTotalPrice());
		assertEquals(0, group(true, paid, charged).getTotalPrice());
		assertEquals(0, group(true).getTotalPrice());
	}

	@Test
	public void membersAreKeptOncePerIdWithTheirShownPrice()
	{
		Transaction overridden = tx(2, 25000, 30000, 0, 0), paid = tx(3, 10000, 0, Transaction.Flag.Prepaid.getValue(), 0);
		TransactionGroup group = group(false, overridden, paid, tx(2, 25000, 0, 0, 0));
		// Adding a second transaction with id 2 does not make a separate member.
		assertEquals(2, group.getTransactions().size());
		// Combined prices are already set after addTransaction, without a call to
		// updateCombinedPrices.
		assertEquals(30000, overridden.getCombinedPrice());
		assertEquals(0, paid.getCombinedPrice());
	}

	@Test
	public void addedOnWorkOrdersCountInTheCombinedPriceOfTheirMainOneOutsideGroupPricing()
	{
		Transaction main = tx(1, 40000, 0, 0, 0), addOn = tx(4, 5000, 0, 0, 1), paidAddOn = tx(5, 7000, 0, Transaction.Flag.Prepaid.getValue(), 1);
		TransactionGroup group = group(false, main, addOn, paidAddOn);
		group.updateCombinedPrices();
		// The add-on's 5000 joins the main order's 40000, while the prepaid add-on's 7000 adds
		// nothing. Once group pricing is switched on, the main order drops back to its own 40000.
		assertEquals(45000, main.getCombinedPrice());
		assertEquals(5000, addOn.getCombinedPrice());
		group.setGroupPricing(true);
		group.updateCombinedPrices();
		assertEquals(40000, main.getCombinedPrice());
	}
}
