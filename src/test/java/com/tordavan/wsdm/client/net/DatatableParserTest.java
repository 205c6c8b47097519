/*
 * Feeds DatatableParser a JSON payload built from small per-table strings, then checks through the
 * database's managers that the rows landed. table wraps rows as the add array of one table, with
 * empty update and delete arrays. parse joins the tables into the datatables array beside an ok
 * status and runs parseDatatablesToDB on the test database. A false result means nothing from that
 * payload stays, and later payloads still go through.
 */
package com.tordavan.wsdm.client.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordavan.wsdm.client.TestSupport;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Shift;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

/** The datatables payload, in the shape the stand-in server sends, written into the database. */
@RunWith(RobolectricTestRunner.class)
public class DatatableParserTest extends TestSupport.WithDatabase
{
	private static String table(String name, String rows)
	{
		// Rows are passed as ready-made JSON text, so a caller can give several objects separated
		// by commas.
		return "{\"tablename\":\"" + name + "\",\"add\":[" + rows + "],\"update\":[],\"delete\":[]}";
	}

	private boolean parse(String... tables) throws Exception
	{
		StringBuilder json = new StringBuilder("{\"status\":\"ok\",\"errorMessage\":\"\",\"datatables\":[");
		for (int i = 0; i < tables.length; i++)
		{
			// Commas go only between tables, which keeps the array valid JSON.
			json.append(i > 0 ? "," : "").append(tables[i]);
		}
		return new DatatableParser(db).parseDatatablesToDB(new JSONObject(json.append("]}").toString()));
	}

	@Test
	public void writesEveryTableAndSupervisorsLeaveTheServiceJobsAlone() throws Exception
	{
		// The final entry carries only a tablename for DockDoor, and the parse still succeeds.
		assertTrue(parse(
				table("Service", "{\"ServiceID\":1,\"Version\":1,\"Code\":5,\"Name\":\"Unload\",\"Type\":1,\"Flags\":9}"),
				table("Job", "{\"JobID\":21,\"Name\":\"Floor load\",\"Type\":1},{\"JobID\":22,\"Name\":\"Palletized\",\"Type\":0}"),
				table("ServiceJob", "{\"ServiceID\":1,\"JobID\":21},{\"ServiceID\":1,\"JobID\":22}"),
				table("AddonJob", "{\"AddToJobID\":21,\"AddedJobID\":22,\"Flags\":0,\"DataPointID\":0}"),
				table("DataPoint", "{\"DataPointID\":19,\"Code\":2,\"Name\":\"Carrier\",\"DataType\":1,\"DisplayType\":10}"),
				table("DataPointOption", "{\"DataPointOptionID\":501,\"DataPointID\":19,\"Value\":\"UPS\",\"Frequent\":true}"),
				table("AvailableShift", "{\"AvailableShiftID\":1,\"Name\":\"Day\",\"StartHour\":6,\"EndHour\":14,\"Flags\":0}"),
				table("Employee", "{\"EmployeeID\":110,\"Type\":1,\"AvailableShiftID\":1,\"FirstName\":\"Ann\",\"LastName\":\"Lee\"},"
						+ "{\"EmployeeID\":111,\"Type\":2,\"AvailableShiftID\":1,\"FirstName\":\"Ben\",\"LastName\":\"Khan\",\"Username\":\"bkhan\"}"),
				// Shift 1 and service 1 share an id: the supervisors must not replace the service's jobs.
				table("ShiftSupervisor", "{\"AvailableShiftID\":1,\"EmployeeID\":111}"),
				table("TxInfo", "{\"TxInfoID\":900002,\"StatusID\":1,\"ServiceID\":1,\"JobID\":21,"
						+ "\"TimeIn\":\"2025-01-15 12:30:00.0\",\"TimeOut\":\"2025-01-15 14:00:00.0\"}"),
				"{\"tablename\":\"DockDoor\"}"));

		Service unload = db.getServiceManager().get(1);
		assertEquals("Unload", unload.getName());
		// Flags 9 is SignatureRequired and Priced together.
		assertTrue(unload.hasFlag(Service.Flag.SignatureRequired) && unload.hasFlag(Service.Flag.Priced));
		// Both ServiceJob rows for service 1 remain after the ShiftSupervisor rows for shift 1 are
		// written.
		assertEquals(2, db.getServiceJobMappingManager().getSecondaryObjects(unload, false).size());
		assertEquals(1, db.getAddonJobManager().getAddonJobs(21).size());
		assertEquals("UPS", db.getDataPointManager().get(19).getOptions().get(0).getValue());

		Shift day = db.getShiftManager().get(1);
		List<Employee> supervisors = db.getShiftSupervisorManager().getSecondaryObjects(day, false);
		assertEquals(1, supervisors.size());
		assertEquals("bkhan", supervisors.get(0).getUsername());
		// The shift's employee list holds both employees, one of type 1 and one of type 2.
		assertEquals(2, db.getEmployeeManager().getEmployeeList(day).size());
		// A 12:30 time in is half past noon, not half past midnight.
		assertEquals("2025-01-15 12:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(db.getTransactionManager().get(900002).getTimeIn()));
	}

	@Test
	public void aBadRowRollsBackTheWholePayload() throws Exception
	{
		String employee = table("Employee", "{\"EmployeeID\":110,\"Type\":1,\"FirstName\":\"Ann\"}");
		// Each of these three payloads fails: a Job id that is not a number, a Job entry with no
		// row arrays, and a body with no datatables at all. The employee row parsed ahead of the
		// bad Job table is not kept either, so both counts stay at 0.
		assertFalse(parse(employee, table("Job", "{\"JobID\":\"twenty-one\",\"Name\":\"Floor load\"}")));
		assertFalse(parse(employee, "{\"tablename\":\"Job\"}"));
		assertFalse(new DatatableParser(db).parseDatatablesToDB(new JSONObject(Collections.singletonMap("status", "ok"))));
		assertEquals(0, db.getEmployeeManager().count());
		assertEquals(0, db.getJobManager().count());

		// The transaction was ended each time: a good payload afterwards is kept.
		assertTrue(parse(employee));
		assertEquals(1, db.getEmployeeManager().count());
	}
}
