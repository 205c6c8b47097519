/*
 * Persister contract for mapping conditions, adding one query that returns the stored conditions.
 */
package com.tordavan.wsdm.client.persist;

import com.tordavan.android.persist.IPersister;
import com.tordavan.wsdm.client.model.DataPointMapping;

import java.util.List;

public interface MapConditionPersister<T extends DataPointMapping.Condition> extends IPersister<T> {
    List<T> getConditions();
}
