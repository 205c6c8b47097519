package com.tordavan.android.persist;

import java.util.List;

/**
 * All persister implementations must implement this interface.
 *
 * @param <OBJECT_TYPE>
 */
public interface IPersister<OBJECT_TYPE extends IPersistentObject> {
	/**
	 * Get the column name for the object ID.
	 * @return Column name for ID.
	 */
	public String getIdColumnName();
	/**
	 * Get the column name for the object date created.
	 * @return Column name for date created.
	 */
	public String getDateCreatedColumnName();
	/**
	 * Get the column name for the object date modified.
	 * @return Column name for date modified.
	 */
	public String getDateModifiedColumnName();

	/**
	 * Get an object from persistent storage.
	 * @param id Object ID.
	 * @param shouldGetDependents Indicates whether or not to retrieve dependent objects.
	 * @return Retrieved object.
	 */
	public OBJECT_TYPE get(long id,boolean shouldGetDependents);
	/**
	 * Get a list of objects from persistent storage.
	 * @param where A SQL where clause to apply to the query.
	 * @param shouldGetDependents Indicates whether or not to retrieve dependent objects.
	 * @return A List of Objects.
	 */
	public List<OBJECT_TYPE> get(String where,boolean shouldGetDependents);
	/**
	 * Get a list of objects from persistent storage.
	 * @param where A SQL where clause to apply to the query.
	 * @param orderBy An SQL order by clause to apply to the query.
	 * @param shouldGetDependents Indicates whether or not to retrieve dependent objects.
	 * @return A List of Objects.
	 */
	public List<OBJECT_TYPE> get(String where,String orderBy,boolean shouldGetDependents);
	/**
	 * Get a list of objects from persistent storage.
	 * @param where A SQL where clause to apply to the query.
	 * @param limit Maximum number of records to retrieve.
	 * @param shouldGetDependents Indicates whether or not to retrieve dependent objects.
	 * @return A List of Objects.
	 */
	public List<OBJECT_TYPE> get(String where,long limit,boolean shouldGetDependents);
	/**
	 * Get a list of objects from persistent storage.
	 * @param where A SQL where clause to apply to the query.
	 * @param orderBy An SQL order by clause to apply to the query.
	 * @param limit Maximum number of records to retrieve.
	 * @param shouldGetDependents Indicates whether or not to retrieve dependent objects.
	 * @return A List of Objects.
	 */
	public List<OBJECT_TYPE> get(String where,String orderBy,long limit,boolean shouldGetDependents);
	/**
	 * Gets all objects from persistent storage.
	 * @param shouldGetDependents Indicates whether or not to retrieve dependent objects.
	 * @return A List of objects.
	 */
	public List<OBJECT_TYPE> getAll(boolean shouldGetDependents);

	/**
	 * Saves an object to persistent storage.
	 * @param object Object to save.
	 * @param shouldSaveDependents Indicates whether or not to save dependent objects.
	 * @return Boolean indicating success or failure.
	 */
	public boolean save(OBJECT_TYPE object,boolean shouldSaveDependents);

	/**
	 * Delete an object from persistent storage.
	 * @param object Object to delete.
	 * @return Boolean indicating success or failure.
	 */
	public boolean remove(OBJECT_TYPE object);
	/**
	 * Deletes all objects from persistent storage that match the provided where clause.
	 * @param where A SQL where clause to apply to the deletion.
	 * @param whereArgs Values bound to the clause's ? placeholders.
	 * @return Number of objects removed.
	 */
	public int remove(String where, String... whereArgs);
}
