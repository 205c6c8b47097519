package com.tordavan.wsdm.client.persist;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.android.persist.IPersister;
import com.tordavan.wsdm.client.model.DataPointMapping;

import java.util.List;

/**
 * Persister contract for the data point mappings of one kind of model object (a service, job or
 * payment type), queried per model object.
 */
public interface DataPointMappingPersister<T extends DataPointMapping.Mapping> extends IPersister<T> {
    List<T> getMappings(IPersistentObject modelObject);
}
