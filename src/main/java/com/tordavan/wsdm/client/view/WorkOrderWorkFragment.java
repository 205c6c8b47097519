/*
 * Shows and edits the labor side of one work order: which employees worked it, each one's
 * percentage share, and the time-in/out, downtime, dock and gate times. newInstance stores the
 * inputs. onAttach splits the laborer-to-employee map into two lists paired by index, plus a list
 * of pool employees not yet assigned. onCreateView then builds either a read-only summary list,
 * when the transaction is complete, or the editing screen. Time edits change the fields in place
 * and go to a WorkOrderWorkFragmentListener at once, and laborer removal also calls saveState.
 * Adding or removing a laborer resets the shares to an even integer split and hands out the
 * remainder one point at a time so they total 100.
 */
package com.tordavan.wsdm.client.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordavan.android.util.DateUtils;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WorkOrderFragmentController;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expects newInstance, or the same setters, to run before the fragment is attached. onAttach reads
 * laborerEmployees and employeePool, and onCreateView and the click handlers use transaction and
 * listener without null checks.
 */
public class WorkOrderWorkFragment extends Fragment implements WorkOrderEditor {
    /**
     * Input map from each laborer record to its employee. It is read only in onAttach, where it is
     * split into the laborers and selectedEmployees lists.
     */
    private Map<Transaction.Laborer, Employee> laborerEmployees;
    /**
     * Laborers currently on the work order, in display order. Entry i pairs with selectedEmployees
     * entry i, because adding, moving and removing all change both lists at matching positions.
     */
    private List<Transaction.Laborer> laborers;
    /**
     * Employees of the current laborers, paired by index with laborers. LaborerAdapter takes a
     * row's name from here by row position, not from the laborer record.
     */
    private List<Employee> selectedEmployees;

    /**
     * Required start and end times. onCreateView paints their labels red while they are null.
     */
    private Date timeIn;
    private Date timeOut;
    /**
     * Optional times that the user can also clear back to null. Each pair, such as dockIn and
     * dockOut, is sent to the listener together whenever either end changes.
     */
    private Date downtimeStart;
    private Date downtimeEnd;
    private Date dockIn;
    private Date dockOut;
    private Date gateIn;
    private Date gateOut;
    /**
     * Row positions, not employee ids, of the laborers whose checkboxes are ticked. The remove
     * button is shown only while this set has entries, and the set is cleared after each removal.
     */
    private Set<Integer> selectedLaborers;
    /**
     * Every employee who could work the order, exactly as passed to setEmployeePool.
     */
    private List<Employee> employeePool;
    /**
     * Pool employees whose id matches no current laborer's employee. This list backs
     * availableEmployeeAdapter and decides whether the add button stays visible.
     */
    private List<Employee> availableEmployees;
    private WorkOrderWorkFragmentListener listener;
    private LaborerAdapter laborerAdapter;
    private ArrayAdapter<Employee> availableEmployeeAdapter;
    private Transaction transaction;
    private View addButton;
    private View removeButton;
    /**
     * Sets the order of the add-laborer context menu: menu item id i is index i of this list. It
     * starts as the very list object given to setEmployeePool and is refilled by
     * rebuildEmployeeList.
     */
    private List<Employee> employeeList;

    /**
     * Builds a retained fragment from its inputs. Time in and out come from the parameters, while
     * the downtime, dock and gate times are read from the transaction, so transaction must not be
     * null.
     */
    public static WorkOrderWorkFragment newInstance(Map<Transaction.Laborer, Employee> laborers,
                                                    List<Employee> employeePool,
                                                    Transaction transaction,
                                                    Date timeIn, Date timeOut,
                                                    WorkOrderWorkFragmentListener listener) {
        WorkOrderWorkFragment result = new WorkOrderWorkFragment();
        // Retaining the instance keeps the fields set below across configuration changes, since
        // none of them is written to a saved-state Bundle here.
        result.setRetainInstance(true);
        result.setLaborerEmployees(laborers);
        result.setEmployeePool(employeePool);
        result.setTransaction(transaction);
        result.setTimeIn(timeIn);
        result.setTimeOut(timeOut);
        result.setDownTimeStart(transaction.getDownTimeStart());
        result.setDownTimeEnd(transaction.getDownTimeEnd());
        result.setDockIn(transaction.getDockIn());
        result.setDockOut(transaction.getDockOut());
        result.setGateIn(transaction.getGateIn());
        result.setGateOut(transaction.getGateOut());
        result.setListener(listener);
        return result;
    }

    /**
     * Picks the layout from transaction.isComplete(). A complete transaction gets a read-only list
     * filled by makeImmutableFields; any other gets the editing screen with time pickers and the
     * laborer list. In both cases the cancel, next and done buttons forward to the listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShiftActivity.currentActiveFragment = 17;
        View rootView = null;
        Button workcancelbutton, worknextbutton, workdonebutton;
        if (transaction.isComplete()) {
            rootView = inflater.inflate(R.layout.fragment_work_order_immutable, container, false);

            workcancelbutton = rootView.findViewById(R.id.work_order_immutable_cancel);

            worknextbutton = rootView.findViewById(R.id.work_order_immutable_next);


            workdonebutton = rootView.findViewById(R.id.work_order_immutable_done);

            ListView work_order_immutable_list = rootView.findViewById(R.id.work_order_immutable_list);


            List<Utils.ImmutableDataItem> ImmutableDataItems = new ArrayList<>();

            // A blank first row comes before the laborer rows that makeImmutableFields appends.
            ImmutableDataItems.add(new Utils.ImmutableDataItem("", ""));
            makeImmutableFields(ImmutableDataItems);

            Utils.ImmutableDataViewAdapter immutableDataViewAdapter = new Utils.ImmutableDataViewAdapter(this.getContext(), this.getActivity(), ImmutableDataItems);

            //populate list
            if (work_order_immutable_list != null) {
                // Reached only when the inflated layout holds the list view; otherwise the built
                // rows are not shown anywhere.
                work_order_immutable_list.setAdapter(immutableDataViewAdapter);

            }
        } else {

            rootView = inflater.inflate(R.layout.fragment_work_order_work,
                    container, false);

            // ArrayAdapter wraps the availableEmployees list object itself. Later adds and removes
            // on that list therefore appear once notifyDataSetChanged is called.
            availableEmployeeAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1, availableEmployees);

            // LaborerAdapter shares the laborers list the same way, so the add, move and remove
            // handlers only need to change the list and notify.
            laborerAdapter = new LaborerAdapter(getContext(), laborers);
            ListView laborersList = rootView.findViewById(
                    R.id.work_order_work_laborers);
            laborersList.setAdapter(laborerAdapter);
            // The empty label takes the list's place while there are no laborers.
            laborersList.setEmptyView(rootView.findViewById(R.id.work_order_work_laborers_empty_label));
            final TextView timeInLabel = rootView.findViewById(R.id.work_order_work_time_in_label);
            final TextView timeOutLabel = rootView.findViewById(R.id.work_order_work_time_out_label);
            final TextView timeInValueView = rootView.findViewById(R.id.work_order_work_time_in_value);
            final TextView timeOutValueView = rootView.findViewById(R.id.work_order_work_time_out_value);
            Button timeInButton = rootView.findViewById(R.id.work_order_work_time_in_button);
            Button timeOutButton = rootView.findViewById(R.id.work_order_work_time_out_button);
            final TextView downtimeStartValueView = rootView.findViewById(R.id.work_order_work_downtime_start_value);
            final TextView downtimeEndValueView = rootView.findViewById(R.id.work_order_work_downtime_end_value);
            Button downtimeStartButton = rootView.findViewById(R.id.work_order_work_downtime_start_button);
            Button downtimeStartClearButton = rootView.findViewById(R.id.work_order_work_downtime_start_clear_button);
            Button downtimeEndClearButton = rootView.findViewById(R.id.work_order_work_downtime_end_clear_button);

            Button downtimeEndButton = rootView.findViewById(R.id.work_order_work_downtime_end_button);
            final TextView dockInValueView = rootView.findViewById(R.id.work_order_work_dock_in_value);
            final TextView dockOutValueView = rootView.findViewById(R.id.work_order_work_dock_out_value);
            final TextView gateInValueView = rootView.findViewById(R.id.work_order_work_gate_in_value);
            final TextView gateOutValueView = rootView.findViewById(R.id.work_order_work_gate_out_value);
            Button dockInButton = rootView.findViewById(R.id.work_order_work_dock_in_button);
            Button dockInClearButton = rootView.findViewById(R.id.work_order_work_dock_in_clear_button);

            Button dockOutButton = rootView.findViewById(R.id.work_order_work_dock_out_button);
            Button dockOutClearButton = rootView.findViewById(R.id.work_order_work_dock_out_clear_button);

            Button gateInButton = rootView.findViewById(R.id.work_order_work_gate_in_button);
            Button gateInClearButton = rootView.findViewById(R.id.work_order_work_gate_in_clear_button);

            Button gateOutButton = rootView.findViewById(R.id.work_order_work_gate_out_button);
            Button gateOutClearButton = rootView.findViewById(R.id.work_order_work_gate_out_clear_button);

            workcancelbutton = rootView.findViewById(R.id.work_order_work_cancel);
            workcancelbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCancelWorkOrderWork();
                }
            });
            worknextbutton = rootView.findViewById(R.id.work_order_work_next);
            worknextbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNextWorkOrderWork();
                }
            });


            workdonebutton = rootView.findViewById(R.id.work_order_work_done);

            workdonebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDoneWorkOrderWork();
                }
            });

            // 12-hour pattern with AM/PM in the configured locale; for example 14:05 shows as 2:05
            // PM in an English locale. The same instance is captured by every picker callback
            // below.
            final DateFormat format = new SimpleDateFormat("h:mm a", getResources().getConfiguration().locale);

            // A missing required time shows the none text under a red label. A set one shows its
            // formatted value under the normal label color.
            if (timeIn != null) {
                timeInLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorLabel));
                timeInValueView.setText(format.format(timeIn));
            } else {
                timeInLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                timeInValueView.setText(getString(R.string.none));
            }

            if (timeOut != null) {
                timeOutLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorLabel));
                timeOutValueView.setText(format.format(timeOut));
            } else {
                timeOutLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                timeOutValueView.setText(getString(R.string.none));
            }

            // The optional times only switch between their formatted value and the none text;
            // their labels are never colored.
            if (downtimeStart != null) {
                downtimeStartValueView.setText(format.format(downtimeStart));
            } else {
                downtimeStartValueView.setText(getString(R.string.none));
            }
            if (downtimeEnd != null) {
                downtimeEndValueView.setText(format.format(downtimeEnd));
            } else {
                downtimeEndValueView.setText(getString(R.string.none));
            }
            if (dockIn != null) {
                dockInValueView.setText(format.format(dockIn));
            } else {
                dockInValueView.setText(getString(R.string.none));
            }
            if (dockOut != null) {
                dockOutValueView.setText(format.format(dockOut));
            } else {
                dockOutValueView.setText(getString(R.string.none));
            }
            if (gateIn != null) {
                gateInValueView.setText(format.format(gateIn));
            } else {
                gateInValueView.setText(getString(R.string.none));
            }
            if (gateOut != null) {
                gateOutValueView.setText(format.format(gateOut));
            } else {
                gateOutValueView.setText(getString(R.string.none));
            }

            // Each picker opens at the current clock time in 12-hour mode (the final false
            // argument). The stored Date is built by DateUtils.setTime from a fresh new Date()
            // plus the picked hour and minute, not from the earlier value. The label is then
            // updated and both start and end go to the listener, so it always gets the current
            // pair.
            timeInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    timeIn = DateUtils.setTime(new Date(), hour, minute, 0, 0);

                                    timeInValueView.setText(format.format(timeIn));
                                    // Picking a time replaces the red warning color shown while
                                    // the value was missing.
                                    timeInLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorLabel));
                                    listener.onWorkOrderTimesSet(timeIn, timeOut);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            // Same flow as time in, but it writes timeOut. The listener again gets both values,
            // and timeIn may still be null here.
            timeOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    timeOut = DateUtils.setTime(new Date(), hour, minute, 0, 0);

                                    timeOutValueView.setText(format.format(timeOut));
                                    timeOutLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorLabel));
                                    listener.onWorkOrderTimesSet(timeIn, timeOut);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            // The downtime, dock and gate pickers below follow the time-in pattern. Each reports
            // through its own listener method and has no label color to reset.
            downtimeStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    downtimeStart = DateUtils.setTime(new Date(), hour, minute, 0, 0);
                                    downtimeStartValueView.setText(format.format(downtimeStart));
                                    listener.onWorkOrderDownTimesSet(downtimeStart, downtimeEnd);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            // Clearing sets the field to null and shows the none text. It still notifies the
            // listener, passing null for the cleared end and the current value for the other.
            downtimeStartClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    downtimeStart = null;
                    downtimeStartValueView.setText(getString(R.string.none));
                    listener.onWorkOrderDownTimesSet(downtimeStart, downtimeEnd);
                }
            });

            downtimeEndClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    downtimeEnd = null;
                    downtimeEndValueView.setText(getString(R.string.none));
                    listener.onWorkOrderDownTimesSet(downtimeStart, downtimeEnd);
                }
            });

            downtimeEndButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    downtimeEnd = DateUtils.setTime(new Date(), hour, minute, 0, 0);
                                    downtimeEndValueView.setText(format.format(downtimeEnd));
                                    listener.onWorkOrderDownTimesSet(downtimeStart, downtimeEnd);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            // Dock times go through onWorkOrderDockTimesSet, always with dockIn first and dockOut
            // second, whichever one changed.
            dockInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    dockIn = DateUtils.setTime(new Date(), hour, minute, 0, 0);
                                    dockInValueView.setText(format.format(dockIn));
                                    listener.onWorkOrderDockTimesSet(dockIn, dockOut);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            dockInClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dockIn = null;
                    dockInValueView.setText(getString(R.string.none));
                    listener.onWorkOrderDockTimesSet(dockIn, dockOut);
                }
            });


            dockOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    dockOut = DateUtils.setTime(new Date(), hour, minute, 0, 0);
                                    dockOutValueView.setText(format.format(dockOut));
                                    listener.onWorkOrderDockTimesSet(dockIn, dockOut);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            dockOutClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dockOut = null;
                    dockOutValueView.setText(getString(R.string.none));
                    listener.onWorkOrderDockTimesSet(dockIn, dockOut);
                }
            });


            // Gate times follow the same rule through onWorkOrderGateTimesSet, with gateIn first.
            gateInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    gateIn = DateUtils.setTime(new Date(), hour, minute, 0, 0);
                                    gateInValueView.setText(format.format(gateIn));
                                    listener.onWorkOrderGateTimesSet(gateIn, gateOut);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            gateInClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    gateIn = null;
                    gateInValueView.setText(getString(R.string.none));
                    listener.onWorkOrderGateTimesSet(gateIn, gateOut);
                }
            });


            gateOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar currentDate = Calendar.getInstance();
                    new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                                    gateOut = DateUtils.setTime(new Date(), hour, minute, 0, 0);
                                    gateOutValueView.setText(format.format(gateOut));
                                    listener.onWorkOrderGateTimesSet(gateIn, gateOut);
                                }
                            },
                            currentDate.get(Calendar.HOUR_OF_DAY),
                            currentDate.get(Calendar.MINUTE), false).show();
                }
            });

            gateOutClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    gateOut = null;
                    gateOutValueView.setText(getString(R.string.none));
                    listener.onWorkOrderGateTimesSet(gateIn, gateOut);
                }
            });

            // Laborers are added through a context menu registered on the add button, and a plain
            // click opens it directly. Its items come from onCreateContextMenu and the choice is
            // handled in onContextItemSelected.
            addButton = rootView.findViewById(
                    R.id.work_order_work_laborer_add);
            registerForContextMenu(addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().openContextMenu(view);
                }
            });

            removeButton = rootView.findViewById(
                    R.id.work_order_work_laborer_remove);
            // Removes every ticked laborer and returns their employees to the available list. It
            // then re-splits the remaining shares, rebuilds the menu order, saves and redraws.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<Transaction.Laborer> removedLaborers
                            = new ArrayList<>();
                    List<Employee> removedEmployees = new ArrayList<>();
                    // The positions are read before anything is removed, so each one still points
                    // at the laborer and employee shown in that row.
                    for (Integer selectedLaborerIndex : selectedLaborers) {
                        Employee employee = selectedEmployees.get(
                                selectedLaborerIndex);
                        Transaction.Laborer laborer = laborers.get(
                                selectedLaborerIndex);
                        laborer.setTransactionId(transaction.getId().intValue());
                        employeeList.add(employee);
                        availableEmployees.add(employee);
                        removedLaborers.add(laborer);
                        removedEmployees.add(employee);
                    }
                    // removeAll drops the collected laborers. Their paired employees leave
                    // selectedEmployees further down, which keeps the two lists aligned.
                    laborers.removeAll(removedLaborers);
                    int percentSum = 0;
                    // Even split of 100 over the remaining laborers by integer division. The
                    // division sits inside the loop, so an empty list never divides by zero. With
                    // three left, each gets 33 and percentSum reaches 99.
                    for (Transaction.Laborer l : laborers) {
                        int contribution = 100 / laborers.size();
                        l.setContribution(contribution);
                        l.setTransactionId(transaction.getId().intValue());
                        percentSum += contribution;
                    }
                    // Hands out the leftover points one each from the top of the list. In the
                    // three-laborer case the first gets 34, giving 34, 33, 33. The leftover is
                    // always smaller than the list size, so every point finds a laborer.
                    if (percentSum < 100) {
                        for (Transaction.Laborer l : laborers) {
                            if (percentSum < 100) {
                                int contribution = l.getContribution();
                                l.setContribution(++contribution);
                                percentSum++;
                            } else {
                                break;
                            }
                        }
                    }
                    selectedEmployees.removeAll(removedEmployees);
                    // The stored positions no longer match the rows once the lists shrink, so the
                    // selection is emptied. The remove button is hidden just below to match.
                    selectedLaborers.clear();
                    // Rebuilds the menu order so the returned employees appear among the sorted
                    // available ones.
                    rebuildEmployeeList();
                    Collections.sort(availableEmployees);
                    removeButton.setVisibility(View.GONE);
                    // Sends the updated laborer list and time in/out to the listener through
                    // onSaveWorkOrderWork.
                    saveState();
                    laborerAdapter.notifyDataSetChanged();
                    availableEmployeeAdapter.notifyDataSetChanged();
                    // Shows the add button again, since the add path hides it once no employee is
                    // left available.
                    if (availableEmployees.size() > 0) {
                        addButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The remove button starts hidden and appears only once a checkbox is ticked.
            removeButton.setVisibility(View.GONE);


            if (transaction.isComplete()) {
                addButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                timeInButton.setVisibility(View.GONE);
                timeOutButton.setVisibility(View.GONE);
                downtimeStartButton.setVisibility(View.GONE);
                downtimeStartClearButton.setVisibility(View.GONE);

                downtimeEndButton.setVisibility(View.GONE);
                downtimeEndClearButton.setVisibility(View.GONE);

            }
        }

        // Wires cancel, next and done for whichever layout was inflated, including the read-only
        // one, where no listeners were set earlier.
        workcancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelWorkOrderWork();
            }
        });
        worknextbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNextWorkOrderWork();
            }
        });


        workdonebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDoneWorkOrderWork();
            }
        });

        return rootView;
    }

    /**
     * Exposes the fragment's tag through the WorkOrderEditor interface.
     */
    @Override
    public String getTheTag() {
        return getTag();
    }


    /**
     * Splits laborerEmployees into the laborers and selectedEmployees lists. Both are copied from
     * the same map, so entry i of each comes from one map entry. It then starts with nothing
     * ticked and fills availableEmployees with pool members not already working the order. This
     * runs before onCreateView, which builds its adapters on these lists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        laborers = new ArrayList<>(laborerEmployees.keySet());
        selectedEmployees = new ArrayList<>(laborerEmployees.values());
        selectedLaborers = new HashSet<>();
        availableEmployees = new ArrayList<>();
        for (Employee employee : employeePool) {
            boolean add = true;
            for (Employee laborer : selectedEmployees) {
                // Ids are compared as int values, because == on two Integer objects compares
                // references rather than numbers.
                if (employee.getId().intValue() == laborer.getId().intValue()) {
                    add = false;
                    break;
                }
            }
            if (add) {
                availableEmployees.add(employee);
            }
        }
    }

    /**
     * Lists every employee in employeeList order, using each index as the item id so
     * onContextItemSelected can find the employee again. Employees already working the order get a
     * trailing asterisk. After rebuildEmployeeList has run, they come after the sorted available
     * ones.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getResources().getString(
                R.string.work_order_work_add_laborer_dialog_title));
        for (int i = 0; i < employeeList.size(); i++) {

            Employee e = employeeList.get(i);
            if (selectedEmployees != null && selectedEmployees.contains(e)) {
                menu.add(0, i, 0, e.getDisplayName() + " *");
            } else {
                menu.add(0, i, 0, e.getDisplayName());
            }
        }
    }

    /**
     * Maps the chosen item id back to its employee by index, so employeeList must not change
     * between building the menu and handling the choice. A chosen employee who already works the
     * order is moved; any other becomes a new laborer. Returns true to mark the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Employee employee = employeeList.get(item.getItemId());
        // The new laborer object is created up front but used only in the add branch.
        Transaction.Laborer laborer = new Transaction.Laborer();
        // if already in the list, move to the bottom
        if (selectedEmployees.contains(employee)) {
            // The employee and its laborer move to the end together; no laborer is added and
            // contributions stay as they are.
            int index = selectedEmployees.indexOf(employee);
            // One index, taken from selectedEmployees, is used for both lists, which depends on
            // their pairing by position.
            selectedEmployees.remove(index);
            selectedEmployees.add(employee);
            laborers.add(laborers.remove(index));
            laborerAdapter.notifyDataSetChanged();
        }
        // if not in the list, add it
        else {
            // The new laborer gets only an employee id here. LaborerAdapter.getView fills in the
            // transaction id later, while it is still 0.
            laborer.setEmployeeId(employee.getId().intValue());
            laborers.add(laborer);
            int percentSum = 0;
            // Every laborer, the new one included, is reset to the even share. With three laborers
            // that is 33 each, a sum of 99.
            for (Transaction.Laborer l : laborers) {
                int contribution = 100 / laborers.size();
                l.setContribution(contribution);
                percentSum += contribution;
            }
            // The leftover skips the new laborer and goes one point each to existing laborers from
            // the top. In the three-laborer case the first becomes 34 and the new one keeps 33.
            // The leftover is below the laborer count, so the existing laborers always absorb all
            // of it.
            if (percentSum < 100) {
                for (Transaction.Laborer l : laborers) {
                    if (l != laborer) {
                        if (percentSum < 100) {
                            int contribution = l.getContribution();
                            l.setContribution(++contribution);
                            percentSum++;
                        } else {
                            break;
                        }
                    }
                }
            }
            // The employee is appended last to match the laborer appended above. It is also
            // removed from the available pool before the menu order is rebuilt.
            selectedEmployees.add(employee);
            availableEmployees.remove(employee);
            rebuildEmployeeList();
            // Hides the add button once nobody is left to add.
            if (availableEmployees.isEmpty()) {
                addButton.setVisibility(View.GONE);
            }
            laborerAdapter.notifyDataSetChanged();
            availableEmployeeAdapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Refills employeeList with the available employees in sorted order, then the selected
     * employees in laborer order; the context menu shows this order. Collections.sort requires
     * Employee to be Comparable.
     */
    private void rebuildEmployeeList() {
        employeeList.clear();
        for (Employee e : availableEmployees) {
            employeeList.add(e);
        }
        Collections.sort(employeeList);
        for (Employee e : selectedEmployees) {
            employeeList.add(e);
        }
    }

    /**
     * Builds one row per laborer: a removal checkbox, the employee's name, the share as a percent
     * and a control that opens the percent editor. The row's employee is taken from
     * selectedEmployees at the same position.
     */
    private class LaborerAdapter extends ArrayAdapter<Transaction.Laborer> {
        public LaborerAdapter(Context context,
                              List<Transaction.Laborer> objects) {
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final Transaction.Laborer laborer = getItem(position);
            final Employee employee = selectedEmployees.get(position);
            // A laborer with no transaction id yet, such as a newly added one, gets the current
            // transaction's id when its row is first drawn.
            if (laborer.getTransactionId() == 0) {
                laborer.setTransactionId(transaction.getId().intValue());
            }
            // Reuses a recycled row when one is passed in; otherwise inflates a new one.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item_work_order_work_laborer, parent,
                        false);
            }
            final CheckBox checkBox = convertView.findViewById(
                    R.id.list_item_work_order_work_checkbox);
            final TextView nameLabel = convertView.findViewById(
                    R.id.list_item_work_order_work_laborer_name);
            final View editView = convertView.findViewById(
                    R.id.list_item_work_order_work_laborer_edit);
            final TextView percentLabel = convertView.findViewById(
                    R.id.list_item_work_order_work_laborer_percent);
            final ImageView arrowImage = convertView.findViewById(
                    R.id.list_item_work_order_work_laborer_arrow);
            // Detaches the old listener first, so setting the checked state on a recycled row
            // cannot fire it and change selectedLaborers for some other position.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selectedLaborers.contains(position));
            checkBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton compoundButton, boolean b) {
                            // A tick records the row position and shows the remove button.
                            // Unticking hides the button only when no ticks remain.
                            if (b) {
                                selectedLaborers.add(position);
                                removeButton.setVisibility(View.VISIBLE);
                            } else {
                                selectedLaborers.remove(position);
                                if (selectedLaborers.isEmpty()) {
                                    removeButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
            nameLabel.setText(employee.getFirstName() + " "
                    + employee.getLastName());
            if (!transaction.isComplete()) {
                // Tapping the name toggles the checkbox, which in turn runs the listener above.
                nameLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });
            }
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPercentEditDialog(laborer, employee);
                }
            });
            // Shows the integer share with a percent sign, for example 34%.
            percentLabel.setText(laborer.getContribution() + "%");
            if (transaction.isComplete()) {
                checkBox.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
                editView.setEnabled(false);
            }
            return convertView;
        }
    }

    public void setLaborerEmployees(Map<Transaction.Laborer, Employee> laborerEmployees) {
        this.laborerEmployees = laborerEmployees;
    }

    public void setListener(WorkOrderWorkFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Sorts the given list in place and keeps it as both employeePool and the starting
     * employeeList, so the context menu first shows the pool in sorted order.
     */
    public void setEmployeePool(List<Employee> employeePool) {
        this.employeePool = employeePool;
        this.employeeList = employeePool;
        Collections.sort(employeeList);
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }


    public void setTimeIn(Date timeIn) {
        this.timeIn = timeIn;
    }

    public void setTimeOut(Date timeOut) {
        this.timeOut = timeOut;
    }

    public void setDownTimeStart(Date downtimeStart) {
        this.downtimeStart = downtimeStart;
    }

    public void setDownTimeEnd(Date downtimeEnd) {
        this.downtimeEnd = downtimeEnd;
    }

    public void setDockIn(Date dockIn) {
        this.dockIn = dockIn;
    }

    public void setDockOut(Date dockOut) {
        this.dockOut = dockOut;
    }

    public void setGateIn(Date gateIn) {
        this.gateIn = gateIn;
    }

    public void setGateOut(Date gateOut) {
        this.gateOut = gateOut;
    }


    /**
     * Shows a 0 to 100 picker for one laborer's share. Back and outside taps do not dismiss it;
     * only the two buttons close it. Returns the dialog after showing it.
     */
    private AlertDialog showPercentEditDialog(final Transaction.Laborer laborer,
                                              Employee employee) {
        final NumberPicker percentPicker = new NumberPicker(getContext());
        percentPicker.setMaxValue(100);
        percentPicker.setMinValue(0);
        percentPicker.setWrapSelectorWheel(false);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        percentPicker.setLayoutParams(layoutParams);

        // The title is the employee's string form, a space, then the edit title text.
        return new AlertDialog.Builder(getContext()).setView(percentPicker).
                setTitle(employee + " "
                        +
                        getString(R.string.work_order_work_edit_laborer_dialog_title))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }

                        })
                .setPositiveButton(getString(R.string.done),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Keeps the picked value for this laborer and splits the rest of
                                // 100 evenly among the others by integer division. For example,
                                // picking 50 with four laborers gives the other three 16 each, a
                                // percentSum of 98. With a single laborer the loop body skips the
                                // edited laborer, so the division never runs and the total equals
                                // the picked value.
                                laborer.setContribution(percentPicker.getValue());
                                int percentSum = percentPicker.getValue();
                                for (Transaction.Laborer l : laborers) {
                                    if (l != laborer) {
                                        int contribution = (100
                                                -
                                                percentPicker.getValue()) /
                                                (laborers.size() - 1);
                                        l.setContribution(contribution);
                                        percentSum += contribution;
                                    }
                                }
                                // The remainder goes one point each to the earliest other
                                // laborers, so the total reaches 100.
                                for (Transaction.Laborer l : laborers) {
                                    // Continuing the example, the first two other laborers rise to
                                    // 17, giving 50, 17, 17, 16. The leftover is below the number
                                    // of other laborers, so one pass always spends it.
                                    if (l != laborer && percentSum < 100) {
                                        l.setContribution(l.getContribution() + 1);
                                        percentSum++;
                                    }
                                }
                                // Redraws the rows so the new percentages appear.
                                laborerAdapter.notifyDataSetChanged();
                            }
                        }).show();
    }

    /**
     * Callbacks through which the fragment reports its edits. Time pairs are sent whole on every
     * change, with null for an unset or cleared end.
     */
    public interface WorkOrderWorkFragmentListener {
        void onWorkOrderTimesSet(Date timeIn, Date timeOut);

        void onWorkOrderDownTimesSet(Date downTimestart, Date downTimeend);

        void onWorkOrderDockTimesSet(Date dockIn, Date dockOut);

        void onWorkOrderGateTimesSet(Date gateIn, Date gateOut);

        /**
         * Receives the live laborers list, not a copy, together with time in and out.
         */
        void onSaveWorkOrderWork(List<Transaction.Laborer> laborers,
                                 Date timeIn, Date timeOut);

        /**
         * Fired by the next button in both layouts; cancel and done below are wired the same way.
         */
        void onNextWorkOrderWork();

        void onCancelWorkOrderWork();

        void onDoneWorkOrderWork();
    }

    /**
     * Sends the current laborers and the start and end times to the listener. Downtime, dock and
     * gate times are not part of this call; they are reported through their own callbacks as they
     * change.
     */
    @Override
    public void saveState() {
        listener.onSaveWorkOrderWork(laborers, timeIn, timeOut);
    }


    /**
     * Appends the read-only rows in order: one per laborer whose employee id matches someone in
     * employeeList, two blank rows, then eight time rows. Each laborer row shows first and last
     * name with the share in parentheses. Times left null appear as empty strings.
     */
    protected void makeImmutableFields(List<Utils.ImmutableDataItem> ImmutableDataItems) {

        String laborersLabel = "Laborers:";
        for (Transaction.Laborer laborer : laborers) {
            WorkOrderFragmentController.nop = 2;
            Employee employee = null;
            // Finds the laborer's employee by int id. A laborer with no match gets no row.
            for (Employee possibleEmployee : employeeList) {
                if (possibleEmployee.getId().intValue() == laborer.getEmployeeId()) {
                    employee = possibleEmployee;
                    break;
                }
            }

            if (employee != null) {
                String EmplStr = employee.getFirstName() + " " + employee.getLastName() + " "
                        + "(" + laborer.getContribution() + ")";
                ImmutableDataItems.add(new Utils.ImmutableDataItem(laborersLabel, EmplStr));
                // Only the first listed laborer carries the label. Later rows get an empty label
                // and read as a continuation, each ending in its share, such as (60).
                laborersLabel = "";
            }
        }
        WorkOrderFragmentController.nop = 1;

        ImmutableDataItems.add(new Utils.ImmutableDataItem("", ""));

        ImmutableDataItems.add(new Utils.ImmutableDataItem("", ""));

        // Same 12-hour pattern as the editing screen, so both views show times alike.
        final DateFormat format = new SimpleDateFormat("h:mm a", this.getResources().getConfiguration().locale);

        String timeinStr = "", timeoutStr = "", donetimeStartStr = "", downtimeStopStr = "", dockInStr = "", dockOutStr = "", gateInStr = "", gateOutStr = "";

        if (timeIn != null) {
            timeinStr = format.format(timeIn);
        }

        if (timeOut != null) {
            timeoutStr = format.format(timeOut);
        }

        if (downtimeStart != null) {
            donetimeStartStr = format.format(downtimeStart);
        }
        if (downtimeEnd != null) {
            downtimeStopStr = format.format(downtimeEnd);
        }
        if (dockIn != null) {
            dockInStr = format.format(dockIn);
        }
        if (dockOut != null) {
            dockOutStr = format.format(dockOut);
        }
        if (gateIn != null) {
            gateInStr = format.format(gateIn);
        }
        if (gateOut != null) {
            gateOutStr = format.format(gateOut);
        }

        //Time In/Out
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Start Time:", timeinStr, true, false, false, true));
        // The rows run start, downtime start, downtime end, end, then dock and gate. Only the
        // start and end rows pass true as the first flag.
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Down Time Start:", donetimeStartStr, false, false, false, true));
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Down Time End:", downtimeStopStr, false, false, false, true));

        ImmutableDataItems.add(new Utils.ImmutableDataItem("End Time:", timeoutStr, true, false, false, true));
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Dock In:", dockInStr, false, false, false, true));
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Dock Out:", dockOutStr, false, false, false, true));
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Gate In:", gateInStr, false, false, false, true));
        ImmutableDataItems.add(new Utils.ImmutableDataItem("Gate Out:", gateOutStr, false, false, false, true));

    }

}
