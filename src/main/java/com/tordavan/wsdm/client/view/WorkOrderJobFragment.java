/*
 * Shows and edits the data points of one job on a work-order transaction. newInstance supplies the
 * map from each job to its data point mappings, the transaction's stored job data points, the
 * listener and a preferred job. onCreateView settles which job is selected. For a completed
 * transaction it fills a read-only list through makeImmutableFields; otherwise it shows a job
 * spinner whose selection drives makeFields. Both field builders first call AddFakeDataPoints so
 * transaction.addonJobLinks matches the saved addon jobs, and saveDataPoints rebuilds those links
 * from the entered values before handing them to the listener.
 */
package com.tordavan.wsdm.client.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.AddonJob;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DataPointMapping;
import com.tordavan.wsdm.client.model.FakeDataPoint;
import com.tordavan.wsdm.client.model.Job;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionJob;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkOrderJobFragment extends WorkOrderDataPointFragment implements WorkOrderEditor
{
    private int nop;
	/**
	 * Callbacks from the host. setListener stores the same object here and as the base class's
	 * data-point listener, so base-class events and job events reach one receiver.
	 */
	public interface WorkOrderJobFragmentListener extends WorkOrderDataPointFragmentListener
	{
        void onCancelWorkOrderJob();
        void onDoneWorkOrderJob();
        void onNextWorkOrderJob();
        void onSaveJobDataPoints(List<DataPointValue> dataPointValues, boolean replaceTransactionJobs);
        void onJobSelected(Job job);
	}

	private WorkOrderJobFragmentListener listener;
    private Job selectedJob;
    /**
     * The key set gives the spinner its jobs, in this map's iteration order. selectedJob is looked
     * up here with get and containsKey, so Job's equals and hashCode decide whether it matches.
     */
    private Map<Job, List<DataPointMapping>> jobDataPointMappings;
    private Database db;

    /**
     * None of these values go through fragment arguments. setRetainInstance(true) keeps the
     * instance, and with it these fields, across activity recreation. db comes from the activity's
     * static database.
     */
    public static WorkOrderJobFragment newInstance(WorkOrderJobFragmentListener listener,
	        Map<Job, List<DataPointMapping>> dataPointMappings,
            List<Transaction.JobDataPoint> jobDataPoints, Transaction transaction,
            Job selectedJob)
    {
	    WorkOrderJobFragment result = new WorkOrderJobFragment();
	    result.setRetainInstance(true);
	    result.setLayoutId(R.layout.fragment_work_order_job);
	    result.setContentViewId(R.id.work_order_job_content);
	    result.setJobDataPointMappings(dataPointMappings);
	    result.setDataPoints(jobDataPoints);
	    result.setListener(listener);
        result.setSelectedJob(selectedJob);
        result.currentTransaction = transaction;
        result.db = WSDMClientActivity.getDatabase();
	    return result;
    }

    /**
     * Rebuilds transaction.addonJobLinks from the addon jobs of the transaction's job whose added
     * job is already saved on the transaction, and marks each matching fake data point "true".
     * aojList and the selected job's mapping list are iterated without null checks, so both must
     * exist when a match occurs.
     */
    public void AddFakeDataPoints(Transaction transaction)
    {
        List<DataPointMapping> curDPMs = jobDataPointMappings.get(selectedJob);
        List<TransactionJob> txJobList = db.getTransactionJobPersister().getByTransactionID(transaction.getId());
        List<AddonJob> aojList = db.getAddonJobManager().getAddonJobs(transaction.getJobId());
        List<FakeDataPoint> foundFakes = new ArrayList<>();
        FakeDataPoint tempfdp;
        int aojAddedJobId;

        for(AddonJob aoj : aojList)
        {
            aojAddedJobId = aoj.getAddedJobId();
            // With no saved transaction jobs, no addon can match and addonJobLinks ends up empty.
            if(txJobList != null && txJobList.size() > 0)
            {
                for(TransactionJob txJob : txJobList)
                {
                    // The saved job id is narrowed to int so it can be compared with the addon's
                    // added job id.
                    int txJobId = (int)txJob.getJobId();
                    if(aojAddedJobId == txJobId)
                    {
                        for(DataPointMapping dpm : curDPMs)
                        {
                            if(dpm.getDataPoint() instanceof FakeDataPoint)
                            {
                                tempfdp = (FakeDataPoint)dpm.getDataPoint();
                                // A fake data point is matched by its id being equal to the added
                                // job id. Example: the transaction's job has an addon adding job
                                // 42, job 42 is saved on the transaction, and the fake point with
                                // id 42 is collected. If job 42 is saved twice, the fake is
                                // collected twice.
                                if(tempfdp.getId().longValue() == aojAddedJobId)
                                    foundFakes.add(tempfdp);
                            }

                        }

                    }
                }

            }
        }

        // The links are replaced rather than appended to, so links from an earlier call do not
        // survive.
        transaction.addonJobLinks = new ArrayList<>();
        for(FakeDataPoint fdp : foundFakes)
        {
            DataPointMapping dpm = new DataPointMapping();
            dpm.setDataPoint(fdp);
            // The link is taken from the fake point's own addon, not from the addon loop above.
            AddonJob aoj = fdp.getAddon();
            transaction.addonJobLinks.add(aoj);
            // A throwaway mapping wraps the fake so the base class's value setter can record it as
            // checked.
            onDataPointValueSet("true", dpm, null);
        }
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState)
	{
        Log.i(getClass().getSimpleName(), "onCreateView - entering");
        ShiftActivity.currentActiveFragment = 12;
        int index = 0;

        // The order of this list fixes the spinner positions, and index below refers to it.
        List<Job> jobs = new ArrayList<>(jobDataPointMappings.keySet());

        // The loop does not break, so the last job whose id matches wins, and with no match index
        // stays 0. Example: job ids [5, 9, 12] with selected id 9 gives index 1. selectedJob is
        // then swapped for the map's own key object, so later map lookups find it.
        if(selectedJob != null && jobs.size() > 0)
        {
            long selectedJobId = selectedJob.getId();
            int jobIndex = -1;
            for(Job job : jobs)
            {
                jobIndex++;
                long jobId = job.getId();
                if(selectedJobId == jobId)
                    index = jobIndex;
            }

            selectedJob = jobs.get(index);
        }
        else if(jobs.size() > 0)
            selectedJob = jobs.get(0);
		// Inflate the layout for this fragment
        View rootView;
        Button jobcancelbutton;
        Button jobnextbutton;
        Button jobdonebutton;

        ListView work_order_immutable_list = null;

        // A completed transaction gets the read-only layout. Otherwise the base class inflates the
        // layout id set in newInstance, which contains the content view that makeFields fills.
        if(currentTransaction.isComplete())
        {
            rootView = inflater.inflate(R.layout.fragment_work_order_immutable, container, false);

            jobcancelbutton = (Button) rootView.findViewById(R.id.work_order_immutable_cancel);
            jobnextbutton = (Button) rootView.findViewById(R.id.work_order_immutable_next);
            jobdonebutton = (Button) rootView.findViewById(R.id.work_order_immutable_done);

            work_order_immutable_list = (ListView) rootView.findViewById(R.id.work_order_immutable_list);
        }
        else
        {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            jobcancelbutton = (Button) rootView.findViewById(R.id.work_order_job_cancel);
            jobnextbutton = (Button) rootView.findViewById(R.id.work_order_job_next);
            jobdonebutton = (Button) rootView.findViewById(R.id.work_order_job_done);
        }
        // Each button is null-checked because a layout may lack it.
        if(jobcancelbutton != null)
            jobcancelbutton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i(getClass().getSimpleName(), "pressed jobcancelButton");
                    listener.onCancelWorkOrderJob();
                }
            });
        if(jobnextbutton != null)
            jobnextbutton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i(getClass().getSimpleName(),
                            "pressed jobnextButton");
                    listener.onNextWorkOrderJob();
                }
            });

		if(jobdonebutton != null)
			jobdonebutton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i(getClass().getSimpleName(),
							"pressed jobdoneButton");
					listener.onDoneWorkOrderJob();
				}
			});

        // The blank rows frame the job-name row. makeImmutableFields then appends one row per
        // mapping of the selected job.
        if(currentTransaction.isComplete())
        {
            List<Utils.ImmutableDataItem> immutableDataItems = new ArrayList<>();
            immutableDataItems.add(new Utils.ImmutableDataItem("",""));
            immutableDataItems.add(new Utils.ImmutableDataItem("Job:",selectedJob.getName()));
            immutableDataItems.add(new Utils.ImmutableDataItem("",""));

            makeImmutableFields(immutableDataItems);

            Utils.ImmutableDataViewAdapter immutableDataViewAdapter =
                    new Utils.ImmutableDataViewAdapter(getContext(), getActivity(), immutableDataItems);
            if(work_order_immutable_list != null)
                work_order_immutable_list.setAdapter(immutableDataViewAdapter);

        }
        else
        {
            TextView jobStraightText = (TextView) rootView.findViewById(R.id.work_order_job_straighttext);
            Spinner jobSpinner = (Spinner) rootView.findViewById(R.id.work_order_job_picker);

            // The editable layout shows a spinner instead of plain text.
            jobStraightText.setVisibility(View.GONE);

            SpinnerAdapter adapter = new JobAdapter(this.getContext(), jobs);

            jobSpinner.setAdapter(adapter);
            jobSpinner.setOnItemSelectedListener(new JobSelectedListener());
            // The spinner reports the initial selection to JobSelectedListener, which builds the
            // fields for the chosen job.
            jobSpinner.setSelection(index);
        }

        Log.i(getClass().getSimpleName(), "onCreateView - exiting");
		return rootView;
	}

	public void setJobDataPointMappings(Map<Job, List<DataPointMapping>> dataPointMappings)
	{
        jobDataPointMappings = dataPointMappings;
	}

	public void setListener(WorkOrderJobFragmentListener listener)
	{
        setDataPointFragmentListener(listener);
		this.listener = listener;
	}

    public Map<Job, List<DataPointMapping>> getJobDataPointMappings()
    {
        return jobDataPointMappings;
    }

    public Job getSelectedJob()
    {
        return selectedJob;
    }

    /**
     * Clears and rebuilds every field. AddFakeDataPoints runs first so addonJobLinks is current
     * before the override lookup below.
     */
    @Override
    protected void makeFields()
    {
        // Old views are removed so that switching jobs does not stack one job's fields on
        // another's.
        getContentView().removeAllViews();

        AddFakeDataPoints(currentTransaction);

        if(jobDataPointMappings.containsKey(selectedJob))
        {
            for(DataPointMapping mapping : jobDataPointMappings.get(selectedJob))
            {
                Transaction.DataPoint jobDataPoint = null;
                // The mapping's data point id, as an int, is matched against the transaction's
                // stored data points; the first stored point with that id wins.
                int desiredDataPointId = mapping.getDataPoint().getId().intValue();
                List<? extends Transaction.DataPoint> dataPointList =
                        (List<? extends Transaction.DataPoint>)getDataPoints();

                if(dataPointList != null)
                {
                    for(Transaction.DataPoint dp : dataPointList)
                    {
                        if(dp.getDataPointId() == desiredDataPointId)
                        {
                            jobDataPoint = dp;
                            break;
                        }
                    }
                }

                String overrideValue = "";
                // The addon override is only checked when nothing is stored. It compares added job
                // ids to this data point id, which is how fake points are keyed. Example: data
                // point 42 with no stored value and a link adding job 42 gets the override "1".
                if (jobDataPoint == null)
                {
                    if(currentTransaction.addonJobLinks != null)
                    {
                        int dpid;
                        for (AddonJob aoj : currentTransaction.addonJobLinks)
                        {
                            int aojid = aoj.getAddedJobId();
                            dpid = aoj.getDataPointId();
                            if (aojid == desiredDataPointId) {
                                overrideValue = "1";
                            }
                        }
                    }
                }

                View fieldView;
                // The field factory is asked for a read-only view when the transaction is
                // complete.
                if(currentTransaction.isComplete())
                {
                    fieldView = getFieldFactory().getDataPointImmutableFieldView(mapping, jobDataPoint, overrideValue);
                }
                else
                {
                    fieldView = getFieldFactory().getDataPointFieldView(mapping, jobDataPoint, overrideValue);
                }

                // Inserting at index 0 prepends, so the fields appear in reverse mapping order:
                // mappings A, B, C are shown as C, B, A.
                getContentView().addView(fieldView, 0);
            }
        }
    }

    /**
     * Appends one label/value row per mapping of the selected job, in mapping order. The
     * stored-value lookup and the addon override work as in makeFields.
     */
    protected void makeImmutableFields(List<Utils.ImmutableDataItem> immutableDataItems)
    {

        AddFakeDataPoints(currentTransaction);

        currentTransaction.getFreshCurrentJobDataPoints();

        if(jobDataPointMappings.containsKey(selectedJob))
        {
            for(DataPointMapping mapping : jobDataPointMappings.get(selectedJob))
            {
                Transaction.DataPoint jobDataPoint = null;
                int desiredDataPointId = mapping.getDataPoint().getId().intValue();
                List<? extends Transaction.DataPoint> dataPointList =
                        (List<? extends Transaction.DataPoint>)getDataPoints();
                if(dataPointList != null)
                {
                    for(Transaction.DataPoint dp : dataPointList)
                    {
                        if(dp.getDataPointId() == desiredDataPointId)
                        {
                            jobDataPoint = dp;
                            break;
                        }
                    }
                }

                String overrideValue = "";
                if (jobDataPoint == null)
                {
                    if(currentTransaction.addonJobLinks != null)
                    {
                        int dpid;
                        for (AddonJob aoj : currentTransaction.addonJobLinks)
                        {
                            int aojid = aoj.getAddedJobId();
                            dpid = aoj.getDataPointId();
                            if (aojid == desiredDataPointId) {
                                overrideValue = "1";
                            }
                        }
                    }
                }

                String label = mapping.getDataPoint().getName() + ":";

                String value = "";
                // A stored value is shown as it is. Without one, only a Boolean display type with
                // the override set shows "Yes"; every other case shows an empty string.
                if(jobDataPoint != null)
                {
                    value = jobDataPoint.getValue();
                }
                else
                {
                    switch(mapping.getDataPoint().getDisplayType())
                    {
                        case Boolean:
                            if(overrideValue == "1")
                                value = "Yes";
                            break;
                        default:
                            break;
                    }
                }
                immutableDataItems.add(new Utils.ImmutableDataItem(label, value));
            }
        }
    }

    @Override
    protected void saveDataPoints(List<DataPointValue> dataPointValues)
    {
        // addonJobLinks is rebuilt from the fake points among the saved values before the listener
        // runs, so the listener sees the current addons. replaceTransactionJobs is passed as true.
        currentTransaction.addonJobLinks = new ArrayList<>();
        for(DataPointValue dpv : dataPointValues)
        {
            DataPoint dp = dpv.getDataPoint();
            // Only fake points add addon links; ordinary values pass through to the listener
            // unchanged.
            if(dp instanceof FakeDataPoint)
            {
                AddonJob aoj = ((FakeDataPoint)dp).getAddon();
                currentTransaction.addonJobLinks.add(aoj);
            }
        }
        listener.onSaveJobDataPoints(dataPointValues, true);
    }

    public void setSelectedJob(Job selectedJob)
    {
        this.selectedJob = selectedJob;
    }

    /**
     * Renders each job by name, with the same view for the closed spinner and its dropdown.
     */
    private class JobAdapter extends ArrayAdapter<Job>
    {
        public JobAdapter(Context context, List<Job> objects)
        {
            // Resource 0 is passed because getJobLabelView inflates its own row.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return getJobLabelView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            return getJobLabelView(position, convertView, parent);
        }

        private View getJobLabelView(int position, View convertView, ViewGroup parent)
        {
            Job job = getItem(position);

            if (convertView == null)
            {
                // A recycled view is reused; otherwise the platform dropdown item layout is
                // inflated, and its text1 view holds the name at 20sp.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout
                        .simple_spinner_dropdown_item, parent, false);
            }

            TextView label = (TextView) convertView.findViewById(android.R.id.text1);

            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            label.setText(job.getName());

            return convertView;
        }
    }

    private class JobSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // The selection is stored and the listener told before the fields are rebuilt, so
            // makeFields uses the new job.
            selectedJob = (Job) adapterView.getItemAtPosition(i);
            listener.onJobSelected(selectedJob);
            makeFields();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
        }
    }

    /**
     * Builds a fresh two-column row on every call, with no reuse of convertView. Both TextViews
     * have weight 5, so each takes half the width. The label is right-aligned and the value
     * left-aligned, so they meet in the middle with 10px margins.
     */
    private class ImmutableJobAdapter extends ArrayAdapter<Utils.ImmutableDataItem>
    {
        public ImmutableJobAdapter(Context context, List<Utils.ImmutableDataItem> objects)
        {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Utils.ImmutableDataItem immutableItem = getItem(position);
            Activity activity = getActivity();

            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);

            TextView label = new TextView(activity);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 5);
            lparams.setMargins(0, 4, 10, 0);
            label.setLayoutParams(lparams);
            label.setText(immutableItem.label);
            label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            label.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            layout.addView(label);

            TextView value = new TextView(activity);
            LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 5);
            vparams.setMargins(10, 4, 0, 0);
            value.setLayoutParams(vparams);
            value.setText(immutableItem.value);
            value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            value.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            layout.addView(value);

            return layout;
        }
    }
}
