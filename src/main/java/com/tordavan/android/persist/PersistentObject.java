/*
 * Holds an ID and creation and modification dates in plain fields with direct getters and setters.
 * Setters store the given references without validation or copying, so callers share any Date
 * instance they pass in.
 */
package com.tordavan.android.persist;

import java.util.Date;

/**
 * A basic implementation of the IPersistentObject interface.
 *
 */
public class PersistentObject implements IPersistentObject {
    /**
     * Boxed, so it can be null; SQLiteMappingPersister treats an object with a null ID as having
     * nothing to match.
     */
    protected Long _id;
    protected Date _dateCreated;
    protected Date _dateModified;

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getId() {
        return _id;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(Long id) {
        _id = id;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDateCreated() {
        return _dateCreated;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateCreated(Date date) {
        _dateCreated = date;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDateModified() {
        return _dateModified;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateModified(Date date) {
        _dateModified = date;
    }

}
