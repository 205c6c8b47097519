package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.List;

/**
 * An employee of the distribution center. The password is kept as stored by the server, that is
 * Utils.encodePassword of the plain text, and offline login compares against it. Employees sort by
 * display name.
 */
public class Employee extends PersistentObject implements Comparable<Employee> {
    /**
     * Type of a regular employee, as EmployeePersister.getRegularEmployeeList selects.
     */
    private static final int TYPE_REGULAR = 1;

    private Integer type;
    private String firstName;
    private String middleName;
    private String lastName;
    private String namePrefix;
    private String nameSuffix;
    private String employeeNumber;
    private String username;
    private String password;
    private Long flags;
    private Integer availableShiftId;

    /**
     * Returns the employee in the list whose id equals id, or null if there is none.
     */
    public static Employee findInListById(List<Employee> employees, int id) {
        Employee result = null;

        for (Employee employee : employees) {
            if (employee.getId() != null && employee.getId().longValue() == id) {
                result = employee;
                break;
            }
        }

        return result;
    }

    /**
     * Prefix, first name, last name and suffix, joined by single spaces; missing parts are left out.
     */
    public String getDisplayName() {
        StringBuilder result = new StringBuilder();

        for (String part : new String[] { namePrefix, firstName, lastName, nameSuffix }) {
            if (part != null && part.trim().length() > 0) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(part.trim());
            }
        }

        return result.toString();
    }

    public boolean isRegular() {
        return type != null && type.intValue() == TYPE_REGULAR;
    }

    /**
     * The display name, so an employee can be shown directly, as in the contribution dialog's title.
     */
    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public int compareTo(Employee another) {
        return getDisplayName().compareToIgnoreCase(another.getDisplayName());
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getFlags() {
        return flags;
    }

    public void setFlags(Long flags) {
        this.flags = flags;
    }

    public Integer getAvailableShiftId() {
        return availableShiftId;
    }

    public void setAvailableShiftId(Integer availableShiftId) {
        this.availableShiftId = availableShiftId;
    }
}
