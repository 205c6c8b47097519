/*
 * Builds one input field per data point mapping inside a layout and tracks the values entered for
 * them, then hands those values to a subclass to persist. The setters for layoutId, contentViewId,
 * mappings, data points and currentTransaction must run before onCreateView. onCreateView inflates
 * the layout, creates the field factory and calls makeFields. makeFields seeds dataPointValues
 * from the transaction's stored data points and adds the views. The factory reports each edit back
 * through onDataPointValueSet, which updates the list and notifies the listener about required
 * mappings. saveState passes the list to saveDataPoints.
 */
package com.tordavan.wsdm.client.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.FakeDataPoint;
import com.tordavan.wsdm.client.model.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class WorkOrderDataPointFragment extends Fragment implements WorkOrderEditor, DataPointFieldFactory.DataPointFieldValueListener{

    private int layoutId;
    private int contentViewId;
    /**
     * Holds at most one entry per data point id. makeFields seeds it and onDataPointValueSet edits
     * it. As a field it outlives view recreation.
     */
    private List<DataPointValue> dataPointValues = new ArrayList<>(); //stores the user-created value
    private List<DataPointMapping> dataPointMappings;
    /**
     * Values already stored on the transaction, matched to mappings by data point id. When null,
     * every field is built empty.
     */
    private Collection<? extends Transaction.DataPoint> dataPoints;
    /**
     * makeFields dereferences this to choose read-only or editable fields, so it must be set
     * before the view is created.
     */
    public Transaction currentTransaction;


    private WorkOrderDataPointFragmentListener dataPointFragmentListener;

    private ViewGroup contentView;
    private DataPointFieldFactory fieldFactory;

    public static class DataPointValue {
        public String value;
        public DataPoint dataPoint;
        public DataPoint.Option dataPointOption;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }


        public DataPoint getDataPoint() {
            return dataPoint;
        }

        public void setDataPoint(DataPoint dataPoint) {
            this.dataPoint = dataPoint;
        }

        public DataPoint.Option getDataPointOption() {
            return dataPointOption; 
        }

        public void setDataPointOption(DataPoint.Option dataPointOption) {
            this.dataPointOption = dataPointOption;
        }

        /**
         * Linear search that compares codes by reference and returns the first match, or null. It
         * needs every entry to have a non-null data point.
         */
        public static DataPointValue findDataPointValueFromListByDataPointCode(List<DataPointValue> dpvList, DataPoint.Code dataPointCode) {
            for (DataPointValue dataPointValue :  dpvList) {
                DataPoint dp = dataPointValue.getDataPoint();
                DataPoint.Code dpc = dp.getCode();
                if (dpc == dataPointCode) {
                    return dataPointValue;
                }
            }

            return null;
        }
        
    }
    
    //implemented by the owner of the fragment to
    //receive changes of required data point values
    public interface WorkOrderDataPointFragmentListener {
        /**
         * Receives a null dataPointValue when the stored value for a required mapping was removed.
         */
        void onRequiredDataPointValueChanged(DataPointMapping dataPointMapping, DataPointValue dataPointValue);

    }

    protected WorkOrderDataPointFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Created before makeFields because makeFields uses it; passing this routes field edits
        // back to onDataPointValueSet.
        this.fieldFactory = new DataPointFieldFactory(this.getActivity(), this);
        View view =  inflater.inflate(layoutId, container, false);
        // contentViewId must name a ViewGroup inside layoutId, since fields are added to it.
        this.contentView = (ViewGroup) view.findViewById(contentViewId);
        this.makeFields();
        return view;
    }

    @Override
    public void onDataPointValueSet(String value, DataPointMapping dataPointMapping, DataPoint.Option option) {
        //delete an existing value (by checking if value is false, e.g. in the case of a checkbox)
        //or create a new one if none exists yet

        DataPointValue dataPointValueExists = null;
        // Separates a deletion from an insert or update, because both paths share the entry found
        // by the loop.
        boolean removed = false;
        for(DataPointValue dataPointValue_ : this.dataPointValues) {
            if (dataPointValue_.getDataPoint().getId().intValue() == dataPointMapping.getDataPoint().getId().intValue())  {
                dataPointValueExists = dataPointValue_;
                //user turned off checkbox: drop the stored value
                if(value == null || value.equalsIgnoreCase("false")) {
                    if(this.dataPointFragmentListener != null && dataPointMapping.isRequired()) {
                        this.dataPointFragmentListener.onRequiredDataPointValueChanged(dataPointMapping, null);
                    }

                    // The break that follows stops the for-each loop right after this removal.
                    this.dataPointValues.remove(dataPointValue_);
                    removed = true;
                }
                break;
            }
        }

        // With no matching entry, a null or "false" value still lands here and is stored as a new
        // entry.
        if(!removed) {
            if(dataPointValueExists == null) {
                dataPointValueExists = new DataPointValue();
                this.dataPointValues.add(dataPointValueExists);
            }
            dataPointValueExists.setValue(value);

            // The data point and option are overwritten on every edit, so the option always
            // reflects the latest selection.
            dataPointValueExists.setDataPoint(dataPointMapping.getDataPoint());
            dataPointValueExists.setDataPointOption(option);

            //notify the listener about values of required data points
            if(this.dataPointFragmentListener != null && dataPointMapping.isRequired()) {
                this.dataPointFragmentListener.onRequiredDataPointValueChanged(dataPointMapping, dataPointValueExists);
            }
        }

        //is this a fake data point (e.g. "addons" from WO Screen)
        if(dataPointMapping.getDataPoint() instanceof FakeDataPoint) {
            FakeDataPoint fdp = (FakeDataPoint) dataPointMapping.getDataPoint();
            // Only add-ons whose data point id is above zero are linked to a job data point.
            if(fdp.getAddon().getDataPointId() > 0) {

                int addonDataPointId = fdp.getAddon().getDataPointId();
                //find the job mapping of the add-on's data point
                List<DataPointMapping> jobDataPointMappings = ((WorkOrderJobFragment) this).getJobDataPointMappings().get(
                        (((WorkOrderJobFragment) this).getSelectedJob())
                );
                DataPointMapping requiredDataPointMapping = null;
                for(DataPointMapping dp : jobDataPointMappings) {
                    DataPoint realDataPoint = dp.getDataPoint();
                    // Compared as long, because the add-on id is an int and the data point id is
                    // widened.
                    if(realDataPoint.getId().longValue() == addonDataPointId) {
                        requiredDataPointMapping = dp;
                        break;
                    }
                }

                //mark the mapping as required or not on the controller
                WorkOrderFragmentController controller = (WorkOrderFragmentController) this.dataPointFragmentListener;
                if(requiredDataPointMapping != null) {
                    // Exact, case-sensitive match: "true" marks the mapping required, while
                    // "TRUE", "false" or null clear it.
                    if("true".equals(value)) {
                        requiredDataPointMapping.setFlags(DataPointMapping.Flag.Required.getValue());
                        controller.addRequiredJobDataPoint(requiredDataPointMapping);
                    } else {
                        // Zero clears every flag on the mapping, not only Required.
                        requiredDataPointMapping.setFlags(0);
                        controller.removeRequiredJobDataPoint(requiredDataPointMapping);
                    }
                    // Refreshes only when a matching job mapping was found; otherwise the add-on
                    // edit changes nothing on the controller.
                    controller.refresh();
                }
            }
        }

    }

    public List<DataPointMapping> getDataPointMappings() {
        return dataPointMappings;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getContentViewId() {
        return contentViewId;
    }

    public Collection<? extends Transaction.DataPoint> getDataPoints() {
        return dataPoints;
    }

    public DataPointFieldFactory getFieldFactory() {
        return fieldFactory;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setContentViewId(int contentViewId) {
        this.contentViewId = contentViewId;
    }

    public void setDataPointMappings(List<DataPointMapping> dataPointMappings) {
        this.dataPointMappings = dataPointMappings;
    }

    public void setDataPoints(Collection<? extends Transaction.DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    public void setContentView(ViewGroup contentView) {
        this.contentView = contentView;
    }

    public WorkOrderDataPointFragmentListener getDataPointFragmentListener() {
        return dataPointFragmentListener;
    }

    public void setDataPointFragmentListener(WorkOrderDataPointFragmentListener dataPointFragmentListener) {
        this.dataPointFragmentListener = dataPointFragmentListener;
    }

    /**
     * Passes the full list, including values seeded from the transaction that the user never
     * touched.
     */
    @Override
    public void saveState() {
        //save dataPoints
        this.saveDataPoints(this.dataPointValues);

    };

    @Override
    public String getTheTag() {
        // The fragment's own tag as set by its FragmentManager, which is null if none was given.
        return super.getTag();
    };

    /**
     * Receives the live list, not a copy.
     */
    protected abstract void saveDataPoints(List<DataPointValue> dataPointValues);

    protected void makeFields() {
        //required mappings go last, so they end up at the top of the list
        List<DataPointMapping> requiredMappings = new ArrayList<>();
        List<DataPointMapping> optionalMappings = new ArrayList<>();
        for(DataPointMapping dataPointMapping : this.dataPointMappings) {
            if(dataPointMapping.isRequired()) {
                requiredMappings.add(dataPointMapping);
            } else {
                optionalMappings.add(dataPointMapping);
            }
        }
        // Optional mappings come first and required ones follow, each group keeping its input
        // order.
        optionalMappings.addAll(requiredMappings);


        // Each view goes in at index 0, which reverses the order. For example, [A optional, B
        // required] is shown as B above A.
        for (DataPointMapping dataPointMapping : optionalMappings) {
            Transaction.DataPoint dataPoint = null;
            if(this.dataPoints != null) {
                for(Transaction.DataPoint dp_ : this.dataPoints) {
                    // The stored data point id is compared with the mapping's id as an int.
                    if(dp_.getDataPointId() == dataPointMapping.getDataPoint().getId().intValue()) {
                        //value exists, include into datapoint values to save
                        dataPoint = dp_;

                        DataPointValue dataPointValue = new DataPointValue();
                        dataPointValue.setDataPoint(dataPointMapping.getDataPoint());
                        dataPointValue.setValue(dataPoint.getValue());

                        for(DataPoint.Option option : dataPointMapping.getDataPoint().getOptions()) {
                            // Null options and null ids are skipped. The option whose id equals
                            // the stored option id is attached.
                            if(option != null && option.getId() != null && option.getId().intValue() == dp_.getDataPointOptionId()) {
                                dataPointValue.setDataPointOption(option);
                                break;
                            }
                        }
                        // On a second onCreateView the list still holds entries. Skipping existing
                        // ones avoids duplicates and keeps the user's edits over the stored
                        // values.
                        boolean alreadyStored = false;
                        for(DataPointValue existing : this.dataPointValues) {
                            if(existing.getDataPoint().getId().intValue() == dataPointMapping.getDataPoint().getId().intValue()) {
                                alreadyStored = true;
                                break;
                            }
                        }
                        if(!alreadyStored) {
                            this.dataPointValues.add(dataPointValue);
                        }
                        break;
                    }
                }
            }

            View fieldView = null;
            // A completed transaction gets read-only views. Both calls receive the matched stored
            // data point, or null, and an empty string.
            if(this.currentTransaction.isComplete()) {
                fieldView = this.fieldFactory.getDataPointImmutableFieldView(dataPointMapping, dataPoint, "");
            } else {
                fieldView = this.fieldFactory.getDataPointFieldView(dataPointMapping, dataPoint, "");
            }

            contentView.addView(fieldView, 0);
        }
    }


}
