package com.tordavan.android.persist;

import java.util.Date;

/**
 * Interface for describing objects that have persistent data.
 */
public interface IPersistentObject {
    /**
     * Get the ID of the object.
     * @return Object ID.
     */
    public Long getId();
    /**
     * Set the ID of the object.
     * @param id
     */
    public void setId(Long id);
    /**
     * Get the date the object was created.
     * @return Date the object was created.
     */
    public Date getDateCreated();
    /**
     * Set the date the object was created.
     * @param date Date the object was created.
     */
    public void setDateCreated(Date date);
    /**
     * Get the date the object was last modified.
     * @return Date object was last modified.
     */
    public Date getDateModified();
    /**
     * Set the date the object was last modified.
     * @param date Date object was last modified.
     */
    public void setDateModified(Date date);
}
