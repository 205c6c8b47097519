/*
 * Lays out receipts, a per-transaction summary report and a shift summary as 32-character text
 * lines, and sends them with optional logo and signature images to a receipt printer over the
 * socket of a paired Bluetooth device. Each public print method builds labeled lines through pad
 * and centerText and writes them through printString. It catches any exception into the shared
 * errmessage and reports success as whether the connection status is still usable at the end.
 * printString and printTaggedText drive a three-state status: one failed write moves SUCCESS to
 * RECONNECT and retries, and a second failure moves to FAILURE, after which both skip every later
 * write on this instance. Labeled helpers drop lines whose value is null or empty, so callers pass
 * a single space to force a spacer line.
 */
package com.tordavan.wsdm.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.datecs.api.printer.Printer;
import com.tordavan.android.bluetooth.BluetoothConnectionManager;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.TransactionServiceDataPointPersister;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatecsPrinter {
	/**
	 * pad and centerText take their padding as substrings of this string, so no run of padding can
	 * be longer than it.
	 */
	private static String spaceStr = "                                ";
	/**
	 * Printed as a full-width separator line between receipt sections.
	 */
	private static String dashStr = "--------------------------------";
    private static final int PAPER_WIDTH_CHARS = 32;

	/**
	 * printImage scales every image to this width in pixels and keeps its aspect ratio.
	 */
	private static final int PAPER_WIDTH_PIXELS = 385;
    /**
     * Static, so it is shared by every instance; each exception caught by a print method
     * overwrites it.
     */
    private static String errmessage;
    private static int nop;
    private enum Status {SUCCESS, RECONNECT, FAILURE}
    private Context context;
    private Printer printer;
    /**
     * Changed only by printString and printTaggedText: SUCCESS after a good write, RECONNECT after
     * one failed write, FAILURE after a failed retry. Once FAILURE is set, isReady stays false and
     * nothing resets it on this instance.
     */
    private Status status;

    private DateFormat dateTimeFormat;
    private DateFormat timeFormat;

    private Set<Integer> groupPricedGroupIds;

    /**
     * Wraps the output stream of the most recently paired socket; an IOException from opening that
     * stream propagates to the caller, and every new instance starts in SUCCESS.
     */
    public DatecsPrinter(Context context, BluetoothConnectionManager conn) throws IOException {
        this.context = context;
        this.status = Status.SUCCESS;
        printer = new Printer(conn.getLastPairedSocket().getOutputStream());
        // Used for the timestamps on receipt and report headers, on a 12-hour clock with an AM/PM
        // marker; timeFormat below gives only the time, for laborer time in and out.
        dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy hh:mma");
        timeFormat = new SimpleDateFormat("hh:mm a");
        groupPricedGroupIds = new HashSet<Integer>();
    }

    /**
     * Returns true when no exception was thrown and the printer has not entered FAILURE.
     */
    public boolean printReceipt(Database database, DistributionCenter distributionCenter, Transaction transaction,
                                Transaction.PrintReceiptData printReceiptInfo) throws IOException {
        boolean result = false;

        try {
            // The header calls the printer directly, so an IOException there is not retried; the
            // catch below turns it into a false result.
            printReceiptHeader(distributionCenter);
            printer.setAlign(0);
            // A value of " " makes pad return label, 30 spaces and value, which prints as a blank
            // 32-character line; an empty value would print nothing.
            simplerPrintDataPointValueForReceipt(" ", " ");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.carrier, "Carrier:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.poNumber, "PO #:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.trailerNumber, "Trailer #:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.truckNumber, "Truck #:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.numberOfCases, "No. Cases:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.numberOfItems, "No. Items:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.doorNumber, "Door #:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.service, "Service:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.workCodes, "Work Codes:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.paymentMethod, "Payment Method:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.total, "Total:");
            printString(dashStr);
            printCenterString("Manager Signature");
            // supervisorSignature has no null check, so it must be set; a null raises an exception
            // that the catch below turns into false. customerSignature is optional and its block
            // is skipped when it is null.
            printImage(printReceiptInfo.supervisorSignature.getSignatureBitmap());
            printString(dashStr);
            if (printReceiptInfo.customerSignature != null) {
                printCenterString("Customer Signature");
                printImage(printReceiptInfo.customerSignature.getSignatureBitmap());
                printString(dashStr);
            }
            printString("");
            printCenterString("Thank You");
            printCenterString("Have a Nice Day");
            printString("");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.transactionId, "Transaction ID:");
            simplerPrintDataPointValueForReceipt(printReceiptInfo.fedTaxId, "Federal ID#:");
            printString(dashStr);
            printString("");
            printString("");
            // Failed writes inside printString do not throw, so a run that hit FAILURE still ends
            // here, with the remaining lines skipped and isReady returning false.
            result = isReady();
        }
        catch (Exception ex) {
            errmessage = ex.getMessage();
        }

        return result;
    }

	
    public boolean printDuplicateReceipt(ShiftSession shiftSession, Transaction.Receipt receipt,
                                         Transaction transaction) {
		return false;
	}
	
	
	/**
	 * Reads the distribution center from ShiftActivity and each transaction's stored rows from
	 * WSDMClientActivity's database. It prints a header, then one indented block per transaction,
	 * then a footer with the first transaction's ID.
	 */
	public Boolean printSummaries(ShiftSession shiftSession, List<Transaction> transactions) {
		boolean result = false;

		try {
			DistributionCenter dc = ShiftActivity.getDistributionCenter();
			String fedTaxId = dc.getCompanyTaxId();
            List<DataPoint> dataPoints = ShiftActivity.allDataPointsList;
			String dateString;
			printBlankLine();
			printBoldCenterString("Summary Report");
			printBlankLine();
			printCenterString("(not a receipt)");
			printBlankLine();
			printCenterString(dc.getName());
			String phone = dc.getCompanyPhone();
			if (phone != null && phone.length() > 0) {
				printCenterString(phone);
			}
			printBlankLine();
            dateString = dateTimeFormat.format(new Date());

            printCenterString(dateString);
            // Service and job values are named by looking up their data point id in this list; a
            // value whose id is not found or whose data point has an empty name is left out.
            List<DataPoint> dpList = WSDMClientActivity.getDatabase().getDataPointManager().getAll(false);

            String value;

			for (Transaction txinfo : transactions) {
				printBlankLine();
                // Every manager is queried again for each transaction, the full employee list
                // included.
                List<Transaction.ServiceDataPoint> sdpList = WSDMClientActivity.getDatabase().getTransactionServiceDataPointManager().getServiceDataPoints(txinfo);
                List<Transaction.JobDataPoint> jdpList = WSDMClientActivity.getDatabase().getTransactionJobDataPointManager().getJobDataPoints(txinfo, txinfo.getJob());
                List<Transaction.Laborer> laborers =  WSDMClientActivity.getDatabase().getTransactionLaborerManager().getLaborers(txinfo);
                List<Employee> employeeList = WSDMClientActivity.getDatabase().getEmployeeManager().getAll();
                WSDMClientActivity.getDatabase().getTransactionPaymentDataPointManager().getDataPoints(txinfo);
                List<Transaction.WorkCode> workCodes = WSDMClientActivity.getDatabase().getTransactionWorkCodeManager().getWorkCodes(txinfo);
				printString(txinfo.getService().getName() + ":");

                String label;

                for (Transaction.ServiceDataPoint sdp : sdpList) {
                    value = sdp.getValue();

                    if (value != null && value.length() > 0) {
                        DataPoint dp = DataPoint.findInListById(dpList, sdp.getDataPointId());

                        if (dp != null) {
                            label = dp.getName();

                            if (label != null && label.length() > 0) {
                                // Each extra leading space is counted in the 32 columns. For
                                // example, "  Door #:" takes 9 of them and leaves 23 for the value
                                // and its padding.
                                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);
                            }
                        }
                    }
                }

                label = "Job:";
                value = txinfo.getJob().getName();
                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);

                for (Transaction.JobDataPoint jdp : jdpList) {
                    value = jdp.getValue();

                    if (value != null && value.length() > 0) {
                        DataPoint dp = DataPoint.findInListById(dpList, jdp.getDataPointId());

                        if (dp != null) {
                            label = dp.getName();

                            if (label != null && label.length() > 0) {
                                simplerPrintDataPointValueForReceiptWithLeading4LeadingSpaces(value, label);
                            }
                        }
                    }
                }

                label = "Laborers:";
                // A single space is non-empty, so the "Laborers:" heading still prints, as a line
                // with nothing visible on the right.
                value = " ";
                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);

                for (Transaction.Laborer laborer : laborers) {
                    int contribution = laborer.getContribution();
                    int employeeId = laborer.getEmployeeId();
                    // If the employee id is not in the list, label stays null and no line is
                    // printed for that laborer.
                    Employee employee = Employee.findInListById(employeeList, employeeId);
                    label = null;

                    if (employee != null) {
                        label = employee.getDisplayName();
                        // A contribution of 50 prints as "50%".
                        value = String.format("%s", contribution) + "%";
                    }

                    if (label != null && label.length() > 0) {
                        simplerPrintDataPointValueForReceiptWithLeading4LeadingSpaces(value, label);
                    }


                    // Time in and out are read from the transaction, not the laborer, and are
                    // printed inside the laborer loop. A transaction with three laborers prints
                    // them three times, and one with no laborers prints them not at all.
                    Date timeIn = txinfo.getTimeIn();
                    if (timeIn != null) {
                        label = "Time In:";
                        value = timeFormat.format(timeIn);
                        simplerPrintDataPointValueForReceiptWithLeading6LeadingSpaces(value, label);
                    }

                    Date timeOut = txinfo.getTimeOut();
                    if (timeOut != null) {
                        label = "Time Out:";
                        value = timeFormat.format(timeOut);
                        simplerPrintDataPointValueForReceiptWithLeading6LeadingSpaces(value, label);
                    }

                }

                label = "Pricing:";
                value = txinfo.getPricingModel().getName();
                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);

                label = "Work Codes:";
                if (workCodes != null && workCodes.size() > 0) {
                    // TextUtils.join uses each work code's toString and puts only a comma between
                    // them. The empty string in the else branch makes the helper skip the line.
                    value = TextUtils.join(",", workCodes);
                } else {
                    value = "";
                }
                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);

                label = "Charge:";
                // The charge is read only after this call.
                txinfo.setPricingModel(dataPoints, txinfo.getPricingModel());
                value = "$" + Utils.formatPrice(txinfo.getCharge(), false);
                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);

                label = "Payment Method:";
                value = txinfo.getPaymentType().name();
                simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(value, label);


            }

			printBlankLine();
            printBlankLine();
			// Only the first transaction's ID goes in the footer. An empty list makes get(0) throw
			// after the header has printed, and the catch returns false.
			Transaction txinfo = (Transaction) transactions.get(0);

			if (txinfo != null) {
                value = String.format("%d", txinfo.getId());
                simplerPrintDataPointValueForReceipt(value, "Transaction ID:");
                simplerPrintDataPointValueForReceipt(fedTaxId, "Federal ID#:");
				printBlankLine();
			}

			printString(dashStr);
			printBlankLine();
			printBlankLine();

			result = isReady();
		}
        catch (Exception ex) {
            errmessage = ex.getMessage();
        }
        return result;
	}
	
	
	public boolean printShiftSummary(ShiftSession.PrintShiftInfo printShiftInfo) throws IOException {
		boolean result = false;

		try {
            // Unlike printReceipt, no header or logo comes first; alignment is set once, and every
            // later line is a padded 32-character string.
            printer.setAlign(0);
            simplerPrintDataPointValueForReceipt(" ", " ");
            simplerPrintDataPointValueForReceipt(printShiftInfo.center, "Center:");
            simplerPrintDataPointValueForReceipt(printShiftInfo.supervisor, "Supervisor:");
            simplerPrintDataPointValueForReceipt(printShiftInfo.date, "Date:");
            simplerPrintDataPointValueForReceipt(printShiftInfo.dock, "Dock:");
            simplerPrintDataPointValueForReceipt(printShiftInfo.shiftType, "Shift:");
            simplerPrintDataPointValueForReceipt(" ", " ");
            // The services count is the number of transaction summaries passed in.
            int txCount = printShiftInfo.printTransactionSummaries.size();
            String tstr = String.valueOf(txCount);
            simplerPrintDataPointValueForReceipt(tstr, "Total Services:");
            simplerPrintDataPointValueForReceipt(" ", " ");

            for (Transaction.PrintTransactionSummary pts : printShiftInfo.printTransactionSummaries) {
                    simplerPrintDataPointValueForReceipt(pts.service, "Service:");
                    simplerPrintDataPointValueForReceipt(pts.carrier, "Carrier:");
                    simplerPrintDataPointValueForReceipt(pts.poNumber, "PO #:");
                    simplerPrintDataPointValueForReceipt(pts.doorNumber, "Door #:");
                    simplerPrintDataPointValueForReceipt(pts.price, "Price:");

                    // The counter starts at -1, so the pre-increment gives 0 for the first crew
                    // member, who alone gets the "Crew:" label.
                    int laborerCount = -1;
                    for (String crewItem: pts.crew) {
                        if (++laborerCount == 0) {
                            simplerPrintDataPointValueForReceipt(crewItem, "Crew:");
                        }
                        else {
                            // With an empty label, pad right-aligns the name, so later crew
                            // members line up under the first one's name.
                            simplerPrintDataPointValueForReceipt(crewItem, "");
                        }
                    }
                    simplerPrintDataPointValueForReceipt(" ", " ");
            }

            // A label of "----" with a one-space value prints as a short rule at the left margin.
            simplerPrintDataPointValueForReceipt(" ", "----");

            if (printShiftInfo.printCenterServiceSummaries != null &&
                    printShiftInfo.printCenterServiceSummaries.size() > 0) {

                int pcssicount = -1;

                for (ShiftSession.PrintCenterServiceSummaryInfo pcssi : printShiftInfo.printCenterServiceSummaries) {
                    ++pcssicount;
                    // The spacer goes between service summaries, never before the first one.
                    if (pcssicount > 0) {
                        simplerPrintDataPointValueForReceipt(" ", " ");
                    }
                    simplerPrintDataPointValueForReceipt(pcssi.service, "Service:");
                    simplerPrintDataPointValueForReceipt(pcssi.jobTitle, "Job:");
                    for (String laborerstr : pcssi.laborers) {
                        simplerPrintDataPointValueForReceipt(laborerstr, " ");
                    }
                }

                simplerPrintDataPointValueForReceipt(" ", "----");
            }
            simplerPrintDataPointValueForReceipt(" ", " ");
            simplerPrintDataPointValueForReceipt(" ", " ");

            String tstr1 = Utils.formatPrice(printShiftInfo.grandTotal, 10000, true);

            simplerPrintDataPointValueForReceipt(tstr1, "Grand Total:");
            tstr1 = Utils.formatPrice(printShiftInfo.cashOnHand, 10000, true);
            simplerPrintDataPointValueForReceipt(tstr1, "Cash on hand:");
            tstr1 = Utils.formatPrice(printShiftInfo.depositTotal, 10000, true);
            simplerPrintDataPointValueForReceipt(tstr1, "Deposit Total:");
			printString(dashStr);
			printString("");
			printString("");

            result = isReady();
		}
        catch (Exception ex) {
            errmessage = ex.getMessage();
        }

		return result;
	}
	
	
	/**
	 * Scales the image to 385 pixels wide with the height in proportion. For example, a 770x200
	 * signature becomes 385x100, since 200*385/770 = 100 in integer division. A zero-width bitmap
	 * makes the division throw ArithmeticException.
	 */
	private void printImage(Bitmap bitmap) throws IOException
	{
	    int width = bitmap.getWidth();
	 
	    int height = bitmap.getHeight() * PAPER_WIDTH_PIXELS / width;
	    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH_PIXELS, height, false);
	 
	    int[] bitmapIntArray = new int[height * PAPER_WIDTH_PIXELS];
	 
	    // The stride equals the scaled width, so the array holds the pixels row after row with no
	    // gaps, one int per pixel.
	    scaledBitmap.getPixels(bitmapIntArray, 0, PAPER_WIDTH_PIXELS, 0, 0, PAPER_WIDTH_PIXELS, height);
	 
	    printer.printImage(bitmapIntArray, PAPER_WIDTH_PIXELS, height, 1, true);
		// Image writes bypass printString, so an IOException here propagates without changing
		// status.
		printer.flush();
	}
    
    
    /**
     * Returns true only when the text reached the printer. From SUCCESS a failed write sets
     * RECONNECT and calls itself once. A second failure sets FAILURE, and the third call returns
     * false through isReady, so the recursion is at most three deep.
     */
    private boolean printString(String string) {
		boolean result;

		if (isReady()) {
			try
			{
				printer.printText(string);
				// Every line is followed by a paper feed and a flush, so each call sends its line
				// to the printer at once.
				printer.feedPaper(30);
				printer.flush();
				status = Status.SUCCESS;
				result = true;
			}
			catch (IOException e)
			{
				// retry once in RECONNECT state, then give up
				if (status == Status.SUCCESS)
					status = Status.RECONNECT;
				else
					status = Status.FAILURE;

				result = printString(string);
			}
		}
		else
			result = false;

		return result;
	}


    /**
     * Always returns true, whatever printString reported.
     */
    private boolean printCenterString(String value) {
        String nstr = centerText(value, PAPER_WIDTH_CHARS);
        printString(nstr);
        return true;
    }

    private boolean printBoldCenterString(String value) {
        String nstr = centerText(value, PAPER_WIDTH_CHARS);
        printString(nstr);
        return true;
    }


    private boolean printBlankLine() {
        return printString("");
    }

    private boolean printTaggedText(String string) {
		boolean result;

		// Uses the same SUCCESS, RECONNECT and FAILURE handling as printString.
		if (isReady()) {
			try
			{
				printer.printTaggedText(string);
				printer.feedPaper(30);
				printer.flush();
				status = Status.SUCCESS;
				result = true;
			}
			catch (IOException e)
			{
				if (status == Status.SUCCESS)
					status = Status.RECONNECT;
				else
					status = Status.FAILURE;

				result = printString(string);
			}
		}
		else
			result = false;

		return result;
	}


    /**
     * RECONNECT counts as ready, so the single retry after a failed write is still allowed.
     */
    private boolean isReady() {
		switch (status) {
			case SUCCESS:
			case RECONNECT:
				return true;

			case FAILURE:
				return false;

			default:
				return false;
		}
	}


    /**
     * Called by printReceipt before any body line. Its direct printer calls can throw IOException,
     * which is not retried.
     */
    private void printReceiptHeader(DistributionCenter distributionCenter) throws IOException {
		printer.setIntensity(2);
		printer.setAlign(1);

        printLineFeed();

        String tstr = Utils.getLogoPath(context);
        // decodeFile returns null when the file is missing or cannot be decoded, and then the logo
        // is just left out.
        Bitmap bm = BitmapFactory.decodeFile(tstr);

        if (bm != null) {
            printImage(bm);
        }

        printLineFeed();

        printer.flush();

		printString("");
		printCenterString(distributionCenter.getName());
		printCenterString(dateTimeFormat.format(new Date()));
        printLineFeed();
		printer.flush();
	}
	
	
	/**
	 * The disclaimer, when present, is printed centered; five line feeds follow in every case.
	 */
	private void printReceiptFooter(DistributionCenter distributionCenter) throws IOException {
		if (! TextUtils.isEmpty(distributionCenter.getReceiptDisclaimer())) {
			printer.setAlign(1);

            printLineFeed();
			printString(distributionCenter.getReceiptDisclaimer());
		}

        printLineFeed();
		printLineFeed();
		printLineFeed();
		printLineFeed();
		printLineFeed();
	}
	

	private boolean printServiceDataPointValueForReceipt(Database database, Transaction transaction, DataPoint.Code code,
			String label, boolean filter) throws IOException {
		
		TransactionServiceDataPointPersister sdpp = database.getTransactionServiceDataPointManager();
		Service service = transaction.getService();
		Job job = transaction.getJob();
		Service.PaymentType paymentType = transaction.getPaymentType();
		// The data point is chosen by its code together with the transaction's service, job and
		// payment type, and its stored value is read for this transaction.
		DataPoint dp = DataPoint.getDataPoint(database, code, service, job, paymentType);
		Transaction.TransactionDataPoint dataPoint = sdpp.getTransactionDataPoint(transaction, dp);
		
		return printDataPointValueForReceipt(database, transaction, dataPoint, label, filter);
	}


	private boolean printJobDataPointValueForReceipt(Database database, Transaction transaction, DataPoint.Code code, 
			String label, boolean filter) throws IOException {
		
		Service service = transaction.getService();
		Job job = transaction.getJob();
		Service.PaymentType paymentType = transaction.getPaymentType();
		DataPoint dp = DataPoint.getDataPoint(database, code, service, job, paymentType);
		Transaction.TransactionDataPoint dataPoint = database.getTransactionJobDataPointManager().getTransactionDataPoint(transaction, dp);
		
		return printDataPointValueForReceipt(database, transaction, dataPoint, label, filter);
	}


	/**
	 * Writes through the printer directly, with no feed, flush or status change, and returns false
	 * when the data point or its value is missing.
	 */
	private boolean printDataPointValueForReceipt(Database database, Transaction transaction, Transaction.TransactionDataPoint dataPoint, 
			String label, boolean filter) throws IOException {

		boolean result = false;
		
		if (dataPoint != null && ! TextUtils.isEmpty(dataPoint.getValue())) {

			printer.printText(pad(label, dataPoint.getValue(), PAPER_WIDTH_CHARS));

			result = true;
		}
		
		return result;
	}


    /**
     * The leading spaces become part of the label, so each one takes a column from the room left
     * for the value.
     */
    private boolean simplerPrintDataPointValueForReceiptWithLeading1LeadingSpace(String value, String label) throws IOException {
        boolean result = false;

        if (value != null && ! TextUtils.isEmpty(value)) {
            String tabbedLabel = " " + label;
            String tstr = pad(tabbedLabel, value, PAPER_WIDTH_CHARS);
            printString(tstr);
            result = true;
        }

        return result;
    }

    private boolean simplerPrintDataPointValueForReceiptWithLeading2LeadingSpaces(String value, String label) throws IOException {
        boolean result = false;

        if (value != null && ! TextUtils.isEmpty(value)) {
            String tabbedLabel = "  " + label;
            String tstr = pad(tabbedLabel, value, PAPER_WIDTH_CHARS);
            printString(tstr);
            result = true;
        }

        return result;
    }

    private boolean simplerPrintDataPointValueForReceiptWithLeading4LeadingSpaces(String value, String label) throws IOException {
        boolean result = false;

        if (value != null && ! TextUtils.isEmpty(value)) {
            String tabbedLabel = "    " + label;
            String tstr = pad(tabbedLabel, value, PAPER_WIDTH_CHARS);
            printString(tstr);
            result = true;
        }

        return result;
    }

    private boolean simplerPrintDataPointValueForReceiptWithLeading6LeadingSpaces(String value, String label) throws IOException {
        boolean result = false;

        if (value != null && ! TextUtils.isEmpty(value)) {
            String tabbedLabel = "      " + label;
            String tstr = pad(tabbedLabel, value, PAPER_WIDTH_CHARS);
            printString(tstr);
            result = true;
        }

        return result;
    }



	/**
	 * Returns true once the line has been handed to printString, even if printString skipped or
	 * failed the write.
	 */
	private boolean simplerPrintDataPointValueForReceipt(String value, String label) throws IOException {
		boolean result = false;

		if (value != null && ! TextUtils.isEmpty(value)) {
		    String tstr = pad(label, value, PAPER_WIDTH_CHARS);
            printString(tstr);
			result = true;
		}

		return result;
	}


    // label left, value right-aligned; an overlong value is cut and ends in "."
    private String pad(String label, String value, int width) {
        // For example, "Total:" (6) with "$12.50" (6) gives 6 + 20 spaces + 6 = 32 characters.
        // "Payment Method:" (15) with a 20-character value passes 31, so the value is cut to 15,
        // gets a ".", and is padded with 1 space.
        String result = label;

        if (! TextUtils.isEmpty(value)) {
            int labellng = label.length();
            int valuelng = value.length();

            String value1 = value;

            // Trimming starts only past 31 characters and cuts to 30, which leaves room for the
            // "." and at least one space.
            if (labellng + valuelng > width - 1) {
                while (labellng + valuelng > width - 2) {
                    value1 = value1.substring(0, valuelng - 1);
                    valuelng = value1.length();
                }
                value1 = value1 + ".";
                valuelng = value1.length();
            }

            // In both branches label plus value comes to at most 31, so at least one space always
            // separates them and the line is exactly width characters.
            int neededspaces = width - (labellng + valuelng);
            result = String.format("%s%s%s", label, spaceStr.substring(0, neededspaces), value1);
        }

        return result;
    }
    /**
     * Any odd extra space goes on the right. "Thank You" (9) gets 11 spaces on the left and 12 on
     * the right. Longer text is cut to width characters, and width must be at most 32, or
     * substring throws.
     */
    private String centerText(String label, int width) {
        if (label.length() > width) label = label.substring(0, width);
        int labellng = label.length();
        int neededspaces = width - labellng;
        int leftSpace = neededspaces / 2;
        int rightSpace = neededspaces - leftSpace;
        return String.format("%s%s%s", spaceStr.substring(0, leftSpace), label, spaceStr.substring(0, rightSpace));
    }

    /**
     * Writes five spaces directly, with no feed, flush or status change; an IOException
     * propagates.
     */
    private void printLineFeed() throws IOException {
        printer.printText("     ");
    }
}
