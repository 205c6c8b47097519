package com.tordavan.wsdm.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EmployeeTest
{
	private static Employee employee(Long id, Integer type, String first, String last)
	{
		Employee employee = new Employee();
		employee.setId(id);
		employee.setType(type);
		employee.setFirstName(first);
		employee.setLastName(last);
		return employee;
	}

	@Test
	public void regularTypeLookupByIdAndSortOrderByName()
	{
		Employee carla = employee(112L, 1, "Carla", "Diaz");
		Employee ann = employee(110L, 2, "ann", "Lee");
		Employee unsaved = employee(null, null, "Ben", "Khan");
		List<Employee> list = new ArrayList<Employee>(Arrays.asList(carla, unsaved, ann));

		// Regular means type 1 only (the laborers who get a timecard period).
		assertTrue(carla.isRegular());
		assertFalse(ann.isRegular());
		assertFalse(unsaved.isRegular());

		// Looked up by id (the printed laborer lines); an employee without an id never matches.
		assertSame(ann, Employee.findInListById(list, 110));
		assertNull(Employee.findInListById(list, 111));

		// The sorted lists go by display name, whatever the case.
		Collections.sort(list);
		assertEquals(Arrays.asList(ann, unsaved, carla), list);
	}
}
