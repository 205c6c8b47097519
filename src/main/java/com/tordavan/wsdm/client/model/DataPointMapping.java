package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.IPersistentObject;
import com.tordavan.wsdm.client.persist.DataPointMappingPersister;
import com.tordavan.wsdm.client.persist.DataPointPersister;
import com.tordavan.wsdm.client.persist.MapConditionPersister;

import java.util.ArrayList;
import java.util.List;

/**
 * Indicates data point settings for a specific mapping (attachment of an data point to a service, job, payment type).
 * This includes the data point, mapping flags (required, sharable) and a list of conditions.
 */
public class DataPointMapping implements Comparable<DataPointMapping> {
	private DataPoint dataPoint;
	private int flags;
	private List<Condition> conditions;
	/**
	 * Set from outside; isRequired treats it the same as the Required flag.
	 */
	private boolean isConditionallyRequired;
	
	/**
	 * Indicates the condition state for the DP in current operating environment.
	 */
	public enum ConditionState {
		NotApplicable(1),
		Optional(2),
		Required(3);

		private int value;

		ConditionState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
		/**
		 * Returns null for an unknown number instead of throwing.
		 */
		public static ConditionState valueOf(int value) {			
			ConditionState result = null;
			for (ConditionState type : ConditionState.values()) {
				if (type.getValue() == value) {
					result = type;
					break;
				}
			}
			return result;
		}
	}
	
	/**
	 * Returns the condition state for the current operating condition, based on per-mapping conditions as well as mapping default state
	 * @param conditions Conditions deployed from server
	 * @param dataPointId DP whose mapping is being queried
	 * @param dataPointOptionId DP Option that is currently selected
	 */
	public ConditionState applicableToDataPointOption(List<? extends Condition> conditions, int dataPointId, int dataPointOptionId) {
        // With no conditions the result is Optional, even if the mapping carries the Required
        // flag. Once any condition exists the default becomes NotApplicable. The first condition
        // matching both the data point and the selected option decides: it gives Required if that
        // condition or the mapping is required, otherwise Optional.
        ConditionState result = ConditionState.Optional;
        if (!conditions.isEmpty()) {
            result = ConditionState.NotApplicable;
            for (Condition condition : conditions) {
            	//If condition matches DP and DP Option
                if (condition.getDataPointId() == dataPointId && condition.getDataPointOptionId() == dataPointOptionId) {
                	//Must set result to Optional or Required
                	//If condition is not required and DP map is not required, set state to optional
            		if (condition.isRequired() || hasFlag(DataPointMapping.Flag.Required)) {
            			result = ConditionState.Required;
            		} else {
            			result = ConditionState.Optional;
            		}
                	break;
                }
            }
        }
        return result;		
	}
	
	/** Get a data point mapping for a service, job, or payment type.
	 * @param modelObject
	 * @param dataPointPersister
	 * @param dataPointMappingPersister
	 * @param dataPointMapConditionPersister
	 */
	public static List<DataPointMapping> getMappings(IPersistentObject modelObject,
			DataPointPersister dataPointPersister,
			DataPointMappingPersister<? extends Mapping> dataPointMappingPersister,
			MapConditionPersister<? extends Condition> dataPointMapConditionPersister) {
		// Conditions are loaded once and split across the mappings by data point map id, giving
		// one DataPointMapping per stored row in stored order.
		List<DataPointMapping> result = new ArrayList<DataPointMapping>();
		List<? extends Mapping> maps = dataPointMappingPersister.getMappings(modelObject);
		List<? extends Condition> conditions = dataPointMapConditionPersister.getConditions();
		
		for (Mapping map : maps) {
			DataPointMapping mapping = new DataPointMapping();
			mapping.setDataPoint(dataPointPersister.get(map.getDataPointId()));
			mapping.setFlags(map.getFlags());
			List<Condition> conds = new ArrayList<Condition>();
			
			// Keep only the conditions that belong to this mapping
			for (Condition condition : conditions) {
				if (condition.getDataPointMapId() == map.getId())
					conds.add(condition);
			}
			mapping.setConditions(conds);
			
			result.add(mapping);
		}
		return result;
	}

	/** Get a data point mapping for a service.
	 * @param mapping
	 * @param dataPointList All the data points, which we can get locally
	 * @param serviceDataPoints
	 */
	public static List<DataPointMapping> getServiceMappings(Service mapping,
			List<DataPoint> dataPointList,
			List<ServiceDataPoint> serviceDataPoints) 
		{
		// Built only from the lists passed in, with no conditions attached, so getConditions()
		// returns null on these mappings.
		List<DataPointMapping> result = new ArrayList<DataPointMapping>();
		Long serviceId = mapping.getId();
		
		// The id is unboxed and compared numerically. Rows whose data point is missing from
		// dataPointList are dropped.
		for (ServiceDataPoint i : serviceDataPoints) {
			// Skip the ones that aren't for this service
			if (i.getModelObjectId() == serviceId)
			{
				int desiredDataPointId = i.getDataPointId();
				DataPoint desiredDataPoint = DataPoint.findInListById(dataPointList, desiredDataPointId);
				if (desiredDataPoint != null) 
				{
					DataPointMapping dpm = new DataPointMapping();
					dpm.setDataPoint(desiredDataPoint);
					dpm.setFlags(i.getFlags());
					result.add(dpm);
				}
			}
		}
		return result;
	}

	public DataPoint getDataPoint() {
		return dataPoint;
	}

	public void setDataPoint(DataPoint dataPoint) {
		this.dataPoint = dataPoint;
	}

	public int getFlags() {
		return flags;
	}
	
	public boolean hasFlag(Flag testFlag) {
		// Flags is a bit set: a value of 3 has both Required (1) and ShareInGroup (2).
		return ((this.getFlags() & testFlag.getValue()) != 0);
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public boolean isConditionallyRequired() {
		return isConditionallyRequired;
	}

	public void setConditionallyRequired(boolean isConditionallyRequired) {
		this.isConditionallyRequired = isConditionallyRequired;
	}
	
	public boolean isRequired() {
		return this.isConditionallyRequired || hasFlag(DataPointMapping.Flag.Required);
	}

	/**
	 * The operands are reversed, so sorting gives descending data point id, and a null argument
	 * sorts first.
	 */
	@Override
	public int compareTo(DataPointMapping dataPointMapping) {
		return dataPointMapping == null ? 1 : dataPointMapping.getDataPoint().getId().compareTo(this.getDataPoint().getId());
	}

	public interface Condition extends IPersistentObject {
		public int getDataPointMapId();
		public void setDataPointMapId(int dataPointMapId);
		public int getDataPointId();
		public void setDataPointId(int dataPointId);
		public int getDataPointOptionId();
		public void setDataPointOptionId(int dataPointOptionId);
		public boolean isRequired();
		public void setRequired(boolean isRequired);
	}
	
	public interface Mapping extends IPersistentObject {
		public int getFlags();
		public void setFlags(int flags);
		public int getDataPointId();
		public void setDataPointId(int dataPointId);
		public int getModelObjectId();
		public void setModelObjectId(int modelObjectId);
	}
	
	/**
	 * Values are single bits combined in a mapping's flags. valueOf(int) maps only single bits, so
	 * a combined value such as 3 returns null.
	 */
	public enum Flag {
		Required(1),
		ShareInGroup(2);

		private int value;

		Flag(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static Flag valueOf(int value) {
			Flag result = null;
			for (Flag type : Flag.values()) {
				if (type.getValue() == value) {
					result = type;
					break;
				}
			}
			return result;
		}
	}
}
