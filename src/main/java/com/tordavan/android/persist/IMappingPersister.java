package com.tordavan.android.persist;

import java.util.Collection;
import java.util.List;

/**
 * An interface defining methods expected of all mapping persister implementations.
 *
 * @param <PRIMARY_OBJECT_TYPE>
 * @param <SECONDARY_OBJECT_TYPE>
 */
public interface IMappingPersister<PRIMARY_OBJECT_TYPE extends IPersistentObject,SECONDARY_OBJECT_TYPE extends IPersistentObject> {

    /**
     * Gets a List of secondary objects that are mapped to the provided
     * primary object.
     * @param primaryObject Primary object.
     * @param getDependents Indicates whether to get dependent objects.
     * @return List of secondary objects.
     */
    public List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(PRIMARY_OBJECT_TYPE primaryObject,boolean getDependents);
    /**
     * Gets a List of secondary objects that are mapped to the provided
     * primary object.
     * @param primaryObject Primary object.
     * @param where A SQL where clause to filter the query.
     * @param getDependents Indicates whether to get dependent objects.
     * @return List of secondary objects.
     */
    public List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(PRIMARY_OBJECT_TYPE primaryObject,String where,boolean getDependents);
    /**
     * Gets a List of secondary objects that are mapped to the provided
     * primary object.
     * @param primaryObject Primary object.
     * @param where A SQL where clause to filter the query.
     * @param joins A List of SQL join clauses to add to the query.
     * @param orderBy An SQL order by clause.
     * @param limit The maximum number of records to return.
     * @param getDependents Indicates whether to get dependent objects.
     * @return List of secondary objects.
     */
    public List<SECONDARY_OBJECT_TYPE> getSecondaryObjects(PRIMARY_OBJECT_TYPE primaryObject,String where,Collection<String> joins,String orderBy,long limit,boolean getDependents);

    /**
     * Gets a list of primary objects that are mapped to the provided
     * secondary object.
     * @param secondaryObject The secondary object.
     * @param getDependents Indicates whether to get dependent objects.
     * @return List of primary objects.
     */
    public List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(SECONDARY_OBJECT_TYPE secondaryObject,boolean getDependents);
    /**
     * Gets a list of primary objects that are mapped to the provided
     * secondary object.
     * @param secondaryObject The secondary object.
     * @param where A SQL where clause to filter the query.
     * @param getDependents Indicates whether to get dependent objects.
     * @return List of primary objects.
     */
    public List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(SECONDARY_OBJECT_TYPE secondaryObject,String where,boolean getDependents);
    /**
     * Gets a list of primary objects that are mapped to the provided
     * secondary object.
     * @param secondaryObject The secondary object.
     * @param where A SQL where clause to filter the query.
     * @param joins A List of SQL join clauses to add to the query.
     * @param orderBy An SQL order by clause.
     * @param limit The maximum number of records to return.
     * @param getDependents Indicates whether to get dependent objects.
     * @return List of primary objects.
     */
    public List<PRIMARY_OBJECT_TYPE> getPrimaryObjects(SECONDARY_OBJECT_TYPE secondaryObject,String where,Collection<String> joins,String orderBy,long limit,boolean getDependents);

    /**
     * Deletes all mappings for the provided primary object.
     * @param primaryObject The primary object to unmap secondaries from.
     * @return Boolean indicating success or failure.
     */
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject);
    /**
     * Deletes all mappings for the provided primary object.
     * @param primaryObject The primary object to unmap secondaries from.
     * @param where A SQL where clause to filter the query.
     * @return Boolean indicating success or failure.
     */
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject,String where);
    /**
     * Deletes the mapping between a primary object and a secondary object.
     * @param primaryObject The primary object to unmap secondaries from.
     * @param secondaryObject The secondary object to unmap from the primary.
     * @return Boolean indicating success or failure.
     */
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject,SECONDARY_OBJECT_TYPE secondaryObject);
    /**
     * Deletes the mappings between a primary object and a list of secondary objects.
     * @param primaryObject The primary object to unmap secondaries from.
     * @param secondaryObjects List of secondary objects to unmap from the primary.
     * @return Boolean indicating success or failure.
     */
    public boolean unMap(PRIMARY_OBJECT_TYPE primaryObject,List<SECONDARY_OBJECT_TYPE> secondaryObjects);

    /**
     * Deletes all mappings for the provided primary object.
     * @param primaryObject The primary object.
     * @return Number of mappings removed.
     */
    public int removePrimary(PRIMARY_OBJECT_TYPE primaryObject);
    /**
     * Deletes all mappings for the provided primary object that match the provided where clause.
     * @param primaryObject The primary object.
     * @param where A SQL where clause to apply to the deletion.
     * @return Number of mappings removed.
     */
    public int removePrimary(PRIMARY_OBJECT_TYPE primaryObject,String where);
    /**
     * Deletes all mappings for the provided secondary object.
     * @param secondaryObject The secondary object.
     * @return Number of mappings removed.
     */
    public int removeSecondary(SECONDARY_OBJECT_TYPE secondaryObject);
    /**
     * Deletes all mappings for the provided secondary object that match the provided where clause.
     * @param secondaryObject The secondary object.
     * @param where A SQL where clause to apply to the deletion.
     * @return Number of mappings removed.
     */
    public int removeSecondary(SECONDARY_OBJECT_TYPE secondaryObject,String where);

}
