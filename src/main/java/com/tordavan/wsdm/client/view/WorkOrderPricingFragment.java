/*
 * Edits the pricing of one work-order transaction: its pricing model, payment type, charge with an
 * optional override and reason, comments, and its overage, shortage and damage exceptions; a
 * completed transaction gets a read-only summary list instead. newInstance fills every field
 * before the view exists, and onCreateView then builds the widgets from that state. Choosing a
 * pricing model reprices the transaction, then updateFee and updatePaymentField refresh the charge
 * field and payment spinner and report the payment type to the listener. Charges are ints in
 * ten-thousandths of a currency unit, so 12.50 is 125000. saveState gathers the edits, replaces
 * the transaction's payment data points (built by the check dialog) in the database and the shared
 * list, and passes everything to the listener.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.android.ui.SpinnerAdapterWithBlankOption;
import com.tordavan.android.ui.StaticCollectionView;
import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.ShiftActivity;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.model.DataPoint;
import com.tordavan.wsdm.client.model.DistributionCenter;
import com.tordavan.wsdm.client.model.PaymentTypeDataPoint;
import com.tordavan.wsdm.client.model.PricingModel;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.Transaction;
import com.tordavan.wsdm.client.model.TransactionException;
import com.tordavan.wsdm.client.model.TransactionGroup;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.TransactionPaymentDataPointPersister;
import com.tordavan.wsdm.client.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extends PhotosDialogFragment, which supplies showPhotosDialog and calls back onPhotosAccepted;
 * implements WorkOrderEditor through saveState. All working state lives in instance fields rather
 * than a saved Bundle, which is why newInstance retains the instance.
 */
public class WorkOrderPricingFragment extends PhotosDialogFragment implements WorkOrderEditor {
    
    /**
     * Host callbacks. In this class, saveState calls onSaveWorkOrderPricing, the cancel and done
     * buttons call their matching methods, and onWorkOrderPaymentTypeSet is called on every
     * payment spinner selection and from every updatePaymentField run, with null when no type is
     * chosen.
     */
    public interface WorkOrderPricingFragmentListener {
        void onGetWorkOrderPricingCheckInfo();
        void onSavePaymentDataPoints(List<Transaction.PaymentDataPoint> pdpList);
        void onSaveWorkOrderPricing(int charge, int overrideCharge, String overrideReason, String comments,
                                    Service.PaymentType paymentType, PricingModel pricingModel,
                                    List<TransactionException> exceptions);
        void onCancelWorkOrderPricing();
        void onDoneWorkOrderPricing();
        void onWorkOrderPaymentTypeSet(Service.PaymentType paymentType);
    }

    /**
     * Draws the rows of one exception list. Each instance is bound directly to one of the three
     * type-specific lists, so code that changes a list must call this adapter's
     * notifyDataSetChanged to refresh the rows.
     */
    private class TransactionExceptionAdapter extends ArrayAdapter<TransactionException> {

        public TransactionExceptionAdapter(Context context, List<TransactionException> objects) {
            // Passes 0 as the layout resource because getView inflates its own row layout and
            // never uses the base class's default view.
            super(context, 0, objects);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            final TransactionException exception = getItem(position);

            // Reuses a recycled row when one is given; the findViewById lookups and text updates
            // below still run on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_work_order_pricing_exception, parent, false);
            }

            TextView itemLabel = (TextView) convertView.findViewById(R.id.list_item_work_order_pricing_exception_item);
            TextView faultLabel = (TextView) convertView.findViewById(R.id.list_item_work_order_pricing_exception_fault);
            TextView photosLabel = (TextView) convertView.findViewById(R.id.list_item_work_order_pricing_exception_photos);
            ImageView addPhotosIcon = (ImageView) convertView.findViewById(R.id.list_item_work_order_pricing_exception_add_photo);

            // For item "A12" with count 3 the label reads "# A12(3)".
            itemLabel.setText("# " + exception.getItem()+ "(" + exception.getItemCount() + ")");
            // Notifies the host activity stored in onAttach each time the row is bound, which
            // includes every redraw after notifyDataSetChanged, not just when a photo is added.
            photoListener.onPhotoAdded(exception);

            // Only Damage rows carry a fault label and photo controls. Each adapter holds
            // exceptions of a single type, so one list never mixes the two row shapes.
            if (exception.getType() == TransactionException.Type.Damage) {
                faultLabel.setText(exception.isFaultOfCarrier() ?
                        getString(R.string.work_order_pricing_exception_fault_carrier) :
                        getString(R.string.work_order_pricing_exception_fault_unloader)
                );
                StringBuilder photos = new StringBuilder();
                photos.append(getString(R.string.work_order_pricing_add_exception_photos));
                // Appends the photo count to the localized label, for example "(2)" for two
                // photos, and "(0)" when the photo list is still null.
                photos.append(exception.getPhotos() != null ? "(" + exception.getPhotos().size() + ")" : "(0)");
                photosLabel.setText(photos);

                // The label and the icon each get their own listener instance, but both open the
                // same photos dialog for this exception.
                photosLabel.setOnClickListener(getPhotoOnClickListener(exception));
                addPhotosIcon.setOnClickListener(getPhotoOnClickListener(exception));
            }
            else {
                // INVISIBLE rather than GONE keeps these views' space in the row layout for
                // overage and shortage rows.
                faultLabel.setVisibility(View.INVISIBLE);
                photosLabel.setVisibility(View.INVISIBLE);
                addPhotosIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Builds the tap handler that opens the photo dialog for one damage exception.
         */
        private View.OnClickListener getPhotoOnClickListener(final TransactionException exception) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the current pricing edits through saveState before the photos dialog
                    // opens, so charge, comments and exceptions reach the listener first.
                    saveState();

                    final String title = "#" + exception.getItem() + " " +
                            getString(R.string.work_order_pricing_exception_damages_photos_title);

                    // Collects the paths of the exception's existing photos to preload the dialog;
                    // the list stays empty when the exception has no photo list yet.
                    List<String> damagePhotosFileNames = new ArrayList<>();
                    if (exception.getPhotos() != null) {
                        for (TransactionException.Photo photo : exception.getPhotos()) {
                            damagePhotosFileNames.add(photo.getFilePath());
                        }

                    }

                    // Records which exception the dialog is for; onPhotosAccepted writes its
                    // result into this field, so it has to be set before showPhotosDialog.
                    photosException = exception;

                    showPhotosDialog(damagePhotosFileNames, title);
                }
            };
        }
    }

    /**
     * Must be implemented by the host activity, because onAttach casts the context to this type
     * and the cast fails with a ClassCastException otherwise.
     */
    public interface PhotoListener{
        void onPhotoAdded(TransactionException exception);
    }

    private DistributionCenter distributionCenter;
    private Transaction transaction;
    private TransactionGroup transactionGroup;
    private List<DataPoint> dataPoints;
    private PricingModel pricingModel;
    private Spinner pricingModelSpinner;
    private Spinner paymentTypeSpinner;
    private Spinner checkCompanySpinner;
    /**
     * Options of the check-company data point, in spinner order; spinner position i maps to index
     * i - 1 because of the leading blank row.
     */
    private List<DataPoint.Option> checkcompanyList;
    /**
     * Kept so validateCheckInfoDialog can enable or disable the OK button; null until the check
     * dialog is first shown.
     */
    AlertDialog checkInfoDialog;
    private EditText chargeEdit;
    /**
     * The current payment selection; null means no type is chosen, which shows the payment label
     * in red.
     */
    private Service.PaymentType paymentType;
    private EditText commentsEdit;
    EditText check_info_auth_nr, check_info_express_code, check_info_customer_contact, check_info_phone_nr, check_info_state;
    EditText check_info_license;
    private List<Service.PaymentType> paymentTypes;
    private List<Transaction.WorkCode> workCodes;
    private List<PricingModel> pricingModels;
    private TextView workCodesValue;
    private StaticCollectionView overagesList;
    private BaseAdapter overagesAdapter;
    private StaticCollectionView shortagesList;
    private BaseAdapter shortagesAdapter;
    private StaticCollectionView damagesList;
    private BaseAdapter damagesAdapter;
    /**
     * The three exception lists are filled by type in setExceptions and changed by the add, edit
     * and remove dialogs. Each backs one adapter, and saveState merges them.
     */
    private List<TransactionException> overageExceptions = new ArrayList<>();
    private List<TransactionException> shortageExceptions = new ArrayList<>();
    private List<TransactionException> damageExceptions = new ArrayList<>();
    private View overageAddView;
    private View shortageAddView;
    private View damageAddView;
    private WorkOrderPricingFragmentListener listener;
    /**
     * Override amount in ten-thousandths; 0 means the computed charge stands. saveState recomputes
     * it from the charge field, and updateFee may cap it at the model's limit.
     */
    private int overrideCharge;
    private String overrideReason;
    private Button overrideReasonButton;
    /**
     * Index into checkcompanyList of the chosen company, or -1 when the blank row is selected; the
     * OK button stays disabled while it is negative.
     */
    private int checkcompanySelected = -1;
    /**
     * Fetched once when the fragment object is constructed, not when its view is created.
     */
    private Database db = WSDMClientActivity.getDatabase();
    private TextView paymentTypeLabel;
    PhotoListener photoListener;
    /**
     * The exception whose photos dialog is open; set by the row click handler and read in
     * onPhotosAccepted.
     */
    private TransactionException photosException;

    /**
     * Fills every field before the view exists; onCreateView reads all of them and so depends on
     * this factory, or an equivalent set of setter calls, having run first.
     */
    public static WorkOrderPricingFragment newInstance(DistributionCenter distributionCenter,
                                                       Transaction transaction, TransactionGroup transactionGroup,
                                                       List<DataPoint> dataPoints, List<PricingModel> pricingModels,
                                                       List<Service.PaymentType> paymentTypes,
                                                       List<Transaction.WorkCode> workCodes,
                                                       List<TransactionException> exceptions,
                                                       WorkOrderPricingFragmentListener listener) {
        WorkOrderPricingFragment result = new WorkOrderPricingFragment();
        // Retaining the instance keeps these fields, which are not saved to a Bundle, when the
        // activity is recreated.
        result.setRetainInstance(true);
        result.setDistributionCenter(distributionCenter);
        result.setTransaction(transaction);
        result.setTransactionGroup(transactionGroup);
        result.dataPoints = dataPoints;
        result.setPricingModels(pricingModels);
        result.setPaymentTypes(paymentTypes);
        result.setWorkCodes(workCodes);
        result.setExceptions(exceptions);
        result.setListener(listener);

        // Makes sure the transaction's current payment data points are initialized before the
        // stored rows are loaded below.
        if (transaction.currentPaymentDataPoints == null) {
            transaction.setCurrentPaymentDataPoints();
        }
        // Loads this transaction's stored payment data points. The check dialog's OK button
        // replaces this list, and saveState writes whatever it holds at save time.
        result.pdpList = WSDMClientActivity.getDatabase().getTransactionPaymentDataPointManager().getPaymentDataPoints(transaction);

        return result;
    }

    private int pricingFragmentNop;
    /**
     * Payment data points for this transaction, as loaded from the database or as last built by
     * the check dialog.
     */
    List<Transaction.PaymentDataPoint> pdpList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShiftActivity.currentActiveFragment = 14;

        Button pricingcancelbutton;
        Button pricingdonebutton;

        View rootView;
        // A completed transaction gets a read-only list built by makeImmutableFields in place of
        // the editable form; its layout has no next step, so that button is hidden.
        if (transaction.isComplete()) {
            rootView = inflater.inflate(R.layout.fragment_work_order_immutable, container, false);

            pricingcancelbutton = (Button) rootView.findViewById(R.id.work_order_immutable_cancel);
            Button pricingnextbutton = (Button) rootView.findViewById(R.id.work_order_immutable_next);
            pricingdonebutton = (Button) rootView.findViewById(R.id.work_order_immutable_done);

            ListView work_order_immutable_list = (ListView) rootView.findViewById(R.id.work_order_immutable_list);

            pricingnextbutton.setVisibility(View.GONE);

            List<Utils.ImmutableDataItem> immutableDataItems = new ArrayList<>();

            // A blank first row puts an empty line above the summary items.
            immutableDataItems.add(new Utils.ImmutableDataItem("",""));

            makeImmutableFields(immutableDataItems);

            Utils.ImmutableDataViewAdapter immutableDataViewAdapter = new Utils.ImmutableDataViewAdapter(getContext(), getActivity(), immutableDataItems);

            // Guarded because the layout may not contain the list view; without it the summary is
            // built but not shown.
            if (work_order_immutable_list != null) {
                work_order_immutable_list.setAdapter(immutableDataViewAdapter);
            }

        }
        else {
            rootView = inflater.inflate(R.layout.fragment_work_order_pricing, container, false);

            pricingModelSpinner = (Spinner) rootView.findViewById(R.id.work_order_pricing_model_spinner);
            paymentTypeSpinner = (Spinner) rootView.findViewById(R.id.work_order_pricing_payment_spinner);
            paymentTypeLabel = (TextView) rootView.findViewById(R.id.work_order_pricing_payment_label);
            chargeEdit = (EditText) rootView.findViewById(R.id.work_order_pricing_charge_value);
            overrideReasonButton = (Button) rootView.findViewById(R.id.work_order_pricing_charge_override);
            commentsEdit = (EditText) rootView.findViewById(R.id.work_order_pricing_comments_value);
            workCodesValue = (TextView) rootView.findViewById(R.id.work_order_pricing_work_codes_value);
            overagesList = (StaticCollectionView) rootView.findViewById(R.id.work_order_pricing_overrages_list);
            shortagesList = (StaticCollectionView) rootView.findViewById(R.id.work_order_pricing_shortages_list);
            damagesList = (StaticCollectionView) rootView.findViewById(R.id.work_order_pricing_damages_list);

            overrideReasonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForOverrideReason();
                }
            });

            // With an empty list, adds three default types to the list object passed in, so the
            // caller's list also gains them.
            if (paymentTypes.size() == 0) {
                paymentTypes.add(Service.PaymentType.Invoice);
                paymentTypes.add(Service.PaymentType.Cash);
                paymentTypes.add(Service.PaymentType.Check);
            }

            transaction.loadAddonJobs();     // set add-on jobs

            // Re-reads the charge field on each change and shows the override-reason button only
            // when the typed amount differs from the computed charge. With a charge of 125000,
            // typing "12.5" gives 125000 and hides the button, while "13" gives 130000 and shows
            // it. Empty or unparseable text counts as 0.
            chargeEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    pricingFragmentNop = 1;

                    String tstr = chargeEdit.getText().toString();
                    int editcharge = 0;

                    if (tstr.length() > 0) {
                        try {
                            Double tdbl = Double.parseDouble(tstr);
                            // Scales to ten-thousandths; intValue truncates toward zero, and
                            // amounts above 214748.3647 are clamped to Integer.MAX_VALUE by the
                            // double-to-int conversion.
                            editcharge = Double.valueOf(tdbl * 10000).intValue();
                        } catch (NumberFormatException e) {
                            editcharge = 0;
                        }
                    }

                    if (editcharge == transaction.getCharge()) {
                        overrideReasonButton.setVisibility(View.GONE);
                    } else {
                        overrideReasonButton.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });

            pricingcancelbutton = (Button) rootView.findViewById(R.id.work_order_pricing_cancel);
            pricingdonebutton = (Button) rootView.findViewById(R.id.work_order_pricing_done);

            // Wrapped below with a blank first row, so spinner position i maps to pricingModels
            // index i - 1.
            ArrayAdapter<PricingModel> pricingModelAdapter = new ArrayAdapter<>(getContext(), R.layout.myspinner, pricingModels);
            pricingModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A real model is applied to the transaction first and then to the group. The
                    // recomputed charge is shown, and the field is editable only when the model
                    // allows overrides. Choosing the blank row clears the model. updateFee runs in
                    // both cases.
                    if (i > 0) {
                        PricingModel pm = getPricingModels().get(i - 1);

                        pricingModel = pm;

                        transaction.setPricingModel(dataPoints, pricingModel);
                        if (transactionGroup != null) {
                            transactionGroup.ApplyPricingModel(dataPoints, transaction, pricingModel);
                        }

                        int ncharge = transaction.getCharge();
                        chargeEdit.setText(Utils.formatPrice(ncharge, false));

                        Boolean overrideable = pricingModel.isOverrideable();

                        if (!overrideable ) {
                            chargeEdit.setEnabled(false);
                        }
                        else {
                            chargeEdit.setEnabled(true);
                        }

                    } else {
                        pricingModel = null;
                    }
                    updateFee();
                    pricingFragmentNop = 3;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // A Spinner also reports its first selection to onItemSelected, so the selections made
            // below run the listener above as well.
            pricingModelSpinner.setAdapter(new SpinnerAdapterWithBlankOption(pricingModelAdapter, R.layout.spinner_option_blank, getContext()));

            // Finds the saved model by name and selects it, adding one for the blank row; with no
            // saved model, the first real model (position 1) is selected.
            pricingModel = transaction.getPricingModel();
            if (pricingModel != null) {
                for (PricingModel model : pricingModels) {
                    if (model.getName().equals(pricingModel.getName())) {
                        pricingModelSpinner.setSelection(pricingModels.indexOf(model)+1);
                        break;
                    }
                }
            } else if (pricingModels.size() > 0) {
                // If none is explicitly set then we must be doing the default
                pricingModelSpinner.setSelection(1);
            }

            // Opens the check dialog for Check and the credit-card dialog for CreditCard. The
            // spinner listener below enables this button only for Check.
            final Button paymenttypeinfobutton = (Button) rootView.findViewById(R.id.work_order_pricing_check_info);
            // Add listener for popup dialog for check information or credit card information (to be implemented)
            paymenttypeinfobutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (paymentType == Service.PaymentType.Check) {
                        showCheckInfoDialog();
                    }
                    else if (paymentType == Service.PaymentType.CreditCard) {
                        showCreditCardInfoDialog();
                    }
                }
            });

            paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Disabled before every selection change, then re-enabled only when Check is
                    // chosen.
                    paymenttypeinfobutton.setEnabled(false);

                    if (i > 0) {
                        paymentType = paymentTypes.get(i - 1);
                        if (paymentType == Service.PaymentType.Check) {
                            paymenttypeinfobutton.setEnabled(true);
                        }
                        listener.onWorkOrderPaymentTypeSet(paymentType);
                    } else {
                        paymentType = null;
                        listener.onWorkOrderPaymentTypeSet(null);
                    }

                    // A missing payment type is marked by a red label; updatePaymentField applies
                    // the same rule.
                    paymentTypeLabel.setTextColor(paymentType == null ?
                            ContextCompat.getColor(getContext(), R.color.red) : ContextCompat.getColor(getContext(), R.color.textColorLabel));

                    if (transaction.isComplete()) {
                        paymenttypeinfobutton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            ArrayAdapter<Service.PaymentType> paymentTypeAdapter = new ArrayAdapter<>(getContext(), R.layout.myspinner, paymentTypes);
            paymentTypeSpinner.setAdapter(new SpinnerAdapterWithBlankOption(paymentTypeAdapter, R.layout.spinner_option_blank, getContext()));

            // Restores the saved type. If it is not in the list, indexOf returns -1, so the
            // selection becomes 0, the blank row.
            paymentType = transaction.getPaymentType();
            if (paymentType != null) {
                paymentTypeSpinner.setSelection(paymentTypes.indexOf(paymentType) + 1);
            }

            // Shows the override-reason button at start only for a transaction that is already
            // overridden; the charge TextWatcher toggles it afterwards.
            overrideReasonButton.setVisibility((transaction.isOverridden() ? View.VISIBLE : View.GONE));

            // A zero charge leaves the field empty rather than showing 0.00.
            if (transaction.getCharge() > 0) {
                chargeEdit.setText(Utils.formatPrice(transaction.getCharge(), false));
            }
            overrideCharge = transaction.getOverrideCharge();

            commentsEdit.setText(transaction.getComments());
            // Joins the codes' toString values with commas, for example "A,B", or shows the
            // localized "none".
            workCodesValue.setText(workCodes != null && workCodes.size() > 0 ? TextUtils.join(",", workCodes) : getString(R.string.none));

            // The three exception sections are set up the same way: an adapter over the type's
            // list, an empty-state label, a tap that opens the edit/remove menu, and an add button
            // that opens the add dialog for that type.
            overagesAdapter = new TransactionExceptionAdapter(getContext(), overageExceptions);
            overagesList.setEmptyView(rootView.findViewById(R.id.work_order_pricing_overrage_exceptions_empty_label));
            overagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Passes the tapped row's view, which anchors the popup menu, and the
                    // exception at that position in the backing list.
                    showTransactionExceptionActionMenu(view, overageExceptions.get(i));
                }
            });
            overagesList.setAdapter(overagesAdapter);

            overageAddView = rootView.findViewById(R.id.work_order_pricing_add_overrage_button);
            if (transaction.isComplete()) {
                overageAddView.setVisibility(View.GONE);
            }
            else {
                overageAddView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSaveExceptionDialog(TransactionException.Type.Overage, null);
                    }
                });
            }

            shortagesAdapter = new TransactionExceptionAdapter(getContext(), shortageExceptions);
            shortagesList.setEmptyView(rootView.findViewById(R.id.work_order_pricing_shortage_exceptions_empty_label));
            shortagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    showTransactionExceptionActionMenu(view, shortageExceptions.get(i));
                }
            });
            shortagesList.setAdapter(shortagesAdapter);

            shortageAddView = rootView.findViewById(R.id.work_order_pricing_add_shortage_button);
            if (transaction.isComplete()) {
                shortageAddView.setVisibility(View.GONE);
            }
            else {
                shortageAddView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSaveExceptionDialog(TransactionException.Type.Shortage, null);
                    }
                });
            }

            damagesAdapter = new TransactionExceptionAdapter(getContext(), damageExceptions);
            damagesList.setEmptyView(rootView.findViewById(R.id.work_order_pricing_damage_exceptions_empty_label));
            damagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    showTransactionExceptionActionMenu(view, damageExceptions.get(i));
                }
            });
            damagesList.setAdapter(damagesAdapter);

            damageAddView = rootView.findViewById(R.id.work_order_pricing_add_damage_button);

            if (transaction.isComplete()) {
                damageAddView.setVisibility(View.GONE);
            }
            else {
                damageAddView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSaveExceptionDialog(TransactionException.Type.Damage, null);
                    }
                });
            }

            // If the spinner shows a different name than the current model, the model is found by
            // id and selected, offset by one for the blank row, which runs the selection listener.
            // Otherwise updateFee is called here, so the charge field is set even though the
            // selection does not change.
            if ((pricingModel != null) && pricingModels.size() > 0) {
                if (!pricingModelSpinner.getSelectedItem().toString().equals(pricingModel.getName()))
                {
                    int tindex = -1;
                    for (PricingModel pm : pricingModels) {
                        tindex++;
                        long pmid = pm.getId();
                        long opmid = pricingModel.getId();
                        if (pmid == opmid)
                        {
                            pricingModelSpinner.setSelection(tindex + 1);
                            break;
                        }
                    }
                } else {
                    updateFee();
                }
            }

            // A prepaid transaction gets payment type Prepaid when it has no override reason and
            // None when it has one. Otherwise a model's default payment type, when not None, is
            // written to the transaction. Either way the group is told to apply the transaction's
            // payment type.
            if (transaction.hasFlag(Transaction.Flag.Prepaid)) {
                if (TextUtils.isEmpty(transaction.getOverrideReason())) {
                    paymentType = Service.PaymentType.Prepaid;
                } else {
                    paymentType = Service.PaymentType.None;
                }
                transactionGroup.applyPaymentType(transaction);
            } else if ((pricingModel != null) && (pricingModel.getDefaultPaymentType() != Service.PaymentType.None)) {
                transaction.setPaymentType(pricingModel.getDefaultPaymentType());
                transactionGroup.applyPaymentType(transaction);
            }

            // Turns None and Prepaid into a blank spinner selection, sets whether the spinner is
            // enabled, and reports the result to the listener.
            updatePaymentField();   // update payment dropbox

            // A transaction attached to another one keeps its payment type fixed.
            if (transaction.getAddedToTransactionId() > 0) {
                paymentTypeSpinner.setEnabled(false);
            }

            if (transaction.isComplete()) {
                paymentTypeSpinner.setEnabled(false);

                pricingModelSpinner.setEnabled(false);
                commentsEdit.setEnabled(false);
                chargeEdit.setEnabled(false);

                overagesList.setEnabled(false);
                shortagesList.setEnabled(false);
                damagesList.setEnabled(false);
            }
        }

        //// common buttons
        // add cancel button listener
        pricingcancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both layouts supply a cancel and a done button, and both are wired here to the
                // listener.
                listener.onCancelWorkOrderPricing();
            }
        });

        // add done button listener
        pricingdonebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDoneWorkOrderPricing();
            }
        });

        return rootView;
    }

    /**
     * Stores the host as the photo listener; the cast requires the activity to implement
     * PhotoListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.photoListener = (PhotoListener) context;
    }

    public void setPricingModels(List<PricingModel> pricingModels) {
        this.pricingModels = pricingModels;
    }

    public List<PricingModel> getPricingModels() {
        return pricingModels;
    }

    public void setWorkCodes(List<Transaction.WorkCode> workCodes) {
        this.workCodes = workCodes;
    }

    public void setPaymentTypes(List<Service.PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setTransactionGroup(TransactionGroup transactionGroup) {
        this.transactionGroup = transactionGroup;
    }

    public void setDistributionCenter(DistributionCenter distributionCenter) {
        this.distributionCenter = distributionCenter;
    }

    /**
     * Sorts the given exceptions into the three lists by type; a null argument adds nothing.
     * Entries are appended, so calling this twice duplicates them, and a type outside the three
     * cases is dropped.
     */
    public void setExceptions(List<TransactionException> exceptions) {
        if (exceptions != null) {
            for (TransactionException exception : exceptions) {
                switch (exception.getType()) {
                    case Overage:
                        overageExceptions.add(exception);
                        break;
                    case Shortage:
                        shortageExceptions.add(exception);
                        break;
                    case Damage:
                        damageExceptions.add(exception);
                        break;
                }
            }
        }
    }

    public void setListener(WorkOrderPricingFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing for a completed transaction. Otherwise it merges the exceptions (overages,
     * shortages, then damages), works out the override from the charge field, replaces the stored
     * payment data points and reports everything to the listener.
     */
    @Override
    public void saveState() {
        if (!transaction.isComplete()) {
            List<TransactionException> exceptions = new ArrayList<>();
            exceptions.addAll(overageExceptions);
            exceptions.addAll(shortageExceptions);
            exceptions.addAll(damageExceptions);

            NumberFormat.getCurrencyInstance(new Locale("en", "US"));
            // Compares the typed amount with the computed charge. With a charge of 125000, "15.00"
            // gives 150000 and becomes the override, while "12.50" gives an override of 0. An
            // empty field or a parse failure, which also shows an alert, leaves editcharge at 0,
            // so the override is 0 either way.
            int charge = transaction.getCharge();
            int editcharge = 0;
            if (!TextUtils.isEmpty(chargeEdit.getText())) {
                try {
                    String tstr = chargeEdit.getText().toString();
                    Double tdbl = Double.parseDouble(tstr);
                    editcharge = Double.valueOf(tdbl * 10000).intValue();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Failed to parse charge amount.", e);
                    Dialogs.showAlert(getActivity(), "Number Error", "Invalid charge amount.");
                }
            }
            if (charge == editcharge) {
                overrideCharge = 0;
            } else {
                overrideCharge = editcharge;
            }
            // Takes the reason stored on the transaction by the override dialog, not any reason
            // held from earlier in this fragment.
            overrideReason = transaction.getOverrideReason();

            // remove pdps for this transaction
            db.getTransactionPaymentDataPointManager().removeAll(transaction);

            // now remove the corresponding entries for this transaction from the master transactionpayentdatapoints list
            // Old rows for this transaction are removed from the database and from the shared
            // master list before pdpList is added and saved. Repeated saves therefore replace the
            // entries rather than piling up copies.
            TransactionPaymentDataPointPersister.removeAllFromListByTransactionId(ShiftActivity.allTransactionPaymentDataPoints, transaction.getIdByValue());

            // Move the pdp list to where the pdp's for this transaction are currently stored.
            ShiftActivity.allTransactionPaymentDataPoints.addAll(pdpList);

            // The transaction now shares this list object. The check dialog later assigns a new
            // list to pdpList, so the transaction keeps the old one until the next save.
            transaction.currentPaymentDataPoints = pdpList;

            // save pdpList to the database
            for (Transaction.PaymentDataPoint pdp : pdpList) {
                // Each entry is saved after the old rows for this transaction were removed above,
                // so the table ends up holding exactly pdpList.
                db.getTransactionPaymentDataPointManager().save(pdp);
            }

            // Passes the computed charge and the override separately, together with the current
            // comments, payment type, model and merged exceptions.
            listener.onSaveWorkOrderPricing(charge, overrideCharge, overrideReason, commentsEdit.getText().toString(),
                    paymentType, pricingModel, exceptions);
        }

    }

    /**
     * Replaces, rather than extends, the photo set of the exception stored in photosException: an
     * existing list is cleared and one Photo is added per accepted path, each linked to the
     * exception's id. Only the damages adapter is refreshed, since only damage rows show photo
     * counts.
     */
    @Override
    protected void onPhotosAccepted(List<String> photoFilePaths) {
        if (photosException.getPhotos() == null) {
            photosException.setPhotos(new ArrayList<TransactionException.Photo>());
        }
        photosException.getPhotos().clear();

        for (String photoFilePath : photoFilePaths) {
            TransactionException.Photo photo = new TransactionException.Photo();
            photo.setTransactionExceptionId(photosException.getId().intValue());

            String filename = photoFilePath;

            photo.setFilePath(filename);
            photosException.addPhoto(photo);
        }

        damagesAdapter.notifyDataSetChanged();
    }

    /**
     * Serves both adding and editing: a null existingException means a new exception of
     * exceptionType, otherwise the given one is edited in place.
     */
    private void showSaveExceptionDialog(final TransactionException.Type exceptionType, final TransactionException existingException) {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.new_transaction_exception_view, null, false);
        final EditText itemEdit = (EditText) contentView.findViewById(R.id.new_transaction_exception_item_number);
        final Switch faultSwitch = (Switch) contentView.findViewById(R.id.new_transaction_exception_fault);
        final NumberPicker itemCountPicker = (NumberPicker) contentView.findViewById(R.id.new_transaction_exception_item_count);

        // Limits the quantity to 1 through 99999 without wrapping; NumberPicker clamps a stored
        // count outside that range when it is set below.
        itemCountPicker.setMaxValue(99999);      // maximum quantity
        itemCountPicker.setMinValue(1);         // minimum quantity is 1
        itemCountPicker.setWrapSelectorWheel(false);

        if (existingException != null) {
            itemEdit.setText(existingException.getItem());
            itemCountPicker.setValue(existingException.getItemCount());
        }

        String title = null;

        // The carrier/unloader fault switch applies only to damage exceptions.
        if (exceptionType != TransactionException.Type.Damage) {
            faultSwitch.setVisibility(View.GONE);
        }

        // Picks the add or edit title for the type.
        switch (exceptionType) {
            case Overage:
                title = existingException == null ? getString(R.string.work_order_pricing_add_overage_title) :
                        getString(R.string.work_order_pricing_edit_overage_title);
                break;
            case Shortage:
                title = existingException == null ? getString(R.string.work_order_pricing_add_shortage_title) :
                        getString(R.string.work_order_pricing_edit_shortage_title);
                break;
            case Damage:
                title = existingException == null ? getString(R.string.work_order_pricing_add_damage_title) :
                        getString(R.string.work_order_pricing_edit_damage_title);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        builder.setView(contentView)
                .setTitle(title)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(existingException == null ? getString(R.string.add) : getString(R.string.save),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Edits change the existing object itself. The remove-then-add
                                // that follows moves it to the end of its list, so editing A in
                                // [A, B, C] gives [B, C, A].
                                TransactionException ex = existingException;
                                if (ex == null) {
                                    ex = new TransactionException();
                                    ex.setType(exceptionType);
                                    // A new exception is tied to this transaction's id.
                                    ex.setTransactionId(transaction.getId().intValue());
                                }

                                ex.setItem(itemEdit.getText().toString());
                                ex.setItemCount(itemCountPicker.getValue());

                                switch (exceptionType) {
                                    case Overage:
                                        if (existingException != null) {
                                            overageExceptions.remove(ex);
                                        }
                                        overageExceptions.add(ex);
                                        overagesAdapter.notifyDataSetChanged();
                                        break;
                                    case Shortage:
                                        if (existingException != null) {
                                            shortageExceptions.remove(ex);
                                        }
                                        shortageExceptions.add(ex);
                                        shortagesAdapter.notifyDataSetChanged();
                                        break;
                                    case Damage:
                                        // Only damage exceptions record whether the carrier was at
                                        // fault.
                                        ex.setFaultOfCarrier(faultSwitch.isChecked());
                                        if (existingException != null) {
                                            damageExceptions.remove(ex);
                                        }
                                        damageExceptions.add(ex);
                                        damagesAdapter.notifyDataSetChanged();
                                        break;
                                }
                            }
                        })
                .show();
    }

    /**
     * Edit reopens the save dialog with the exception's own type. Remove looks through the
     * overage, shortage and damage lists in that order and removes it from the first list that
     * holds it. Menu items other than these two return false.
     */
    private void showTransactionExceptionActionMenu(View view, final TransactionException exception) {
        PopupMenu menu = new PopupMenu(getContext(), view);
        menu.getMenuInflater().inflate(R.menu.transaction_exception_actions, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.transaction_exception_action_edit:
                        showSaveExceptionDialog(exception.getType(), exception);
                        break;
                    case R.id.transaction_exception_action_remove:
                        if (overageExceptions.contains(exception)) {
                            overageExceptions.remove(exception);
                            overagesAdapter.notifyDataSetChanged();
                        }
                        else if (shortageExceptions.contains(exception)) {
                            shortageExceptions.remove(exception);
                            shortagesAdapter.notifyDataSetChanged();
                        }
                        else if (damageExceptions.contains(exception)) {
                            damageExceptions.remove(exception);
                            damagesAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Prefills the transaction's current reason. OK stores the text both in this fragment and on
     * the transaction; Cancel changes neither. The charge is not changed here.
     */
    private void askForOverrideReason() {
        View overrideReasonView = LayoutInflater.from(getContext()).inflate(R.layout.pricing_override_reason, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
        final EditText userInput = (EditText) overrideReasonView.findViewById(R.id.pricing_override_reason_dialog_edit);
        userInput.setText(transaction.getOverrideReason());

        alertDialogBuilder.setView(overrideReasonView);

        alertDialogBuilder.setTitle("Override Reason").setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        overrideReason = userInput.getText().toString();
                        transaction.setOverrideReason(overrideReason);

                        pricingFragmentNop = 3;

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    private void showCreditCardInfoDialog() {
    }

    /**
     * Field-level so validateCheckInfoDialog can read the check number while the dialog is open.
     */
    EditText checkNrEdit;           // declared at class level (rather than locally) to permit examination of its contents anytime
    /**
     * One entry per data point mapped to the Check payment type, primed from pdpList; the OK
     * handler reads data point ids from it.
     */
    List<WorkOrderDataPointFragment.DataPointValue> paymentTypeDataPointValues;
    /**
     * Set when the distribution center has the CheckAuth flag; then the extra fields are hidden
     * and the OK handler skips them.
     */
    boolean hideAdditionalData;
    /**
     * Builds the check-payment dialog. It loads the data points mapped to Check, primes each with
     * the value saved in pdpList for the same data point id, fills the fields by data point code,
     * and sets up the company spinner. OK stays disabled until validateCheckInfoDialog finds both
     * a company and a check number.
     */
    private void showCheckInfoDialog() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_check_info, null, false);
        List<PaymentTypeDataPoint> paymentTypeDataPointList =
                WSDMClientActivity.getDatabase().getPaymentTypeDataPointManager().getMappings(Service.PaymentType.Check.getValue());

        paymentTypeDataPointValues = new ArrayList<>();
        for (PaymentTypeDataPoint ptdp : paymentTypeDataPointList) {
            WorkOrderDataPointFragment.DataPointValue dpv = new WorkOrderDataPointFragment.DataPointValue();
            int dpId = ptdp.getDataPointId();
            // Resolves the mapping's data point id against the shared list of all data points.
            DataPoint dp = DataPoint.findInListById(ShiftActivity.allDataPointsList, dpId);
            dpv.setDataPoint(dp);

            // prime data triple with corresponding data point value in transaction, if available

            Transaction.PaymentDataPoint tpdp =
                    TransactionPaymentDataPointPersister.findDataPointFromListByDataPointId(pdpList, dpId);

            if (tpdp != null) {
                // Values come from pdpList, so after a saved OK the dialog reopens with what was
                // entered last.
                dpv.setValue(tpdp.value);
            }

            paymentTypeDataPointValues.add(dpv);

            pricingFragmentNop = 3;
        }

        // Each edit of the check number revalidates the OK button.
        checkNrEdit = (EditText) rootView.findViewById(R.id.check_info_check_nr);
        WorkOrderDataPointFragment.DataPointValue dpv =
                WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                        DataPoint.Code.CheckNumber);         // select corresponding data point value
        if (dpv != null) {
            String tstr = dpv.value;
            checkNrEdit.setText(tstr);
        }

        checkNrEdit.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    validateCheckInfoDialog();
                                }
                            }
        );

        // Field-level like the others, so the OK handler can read it after this method returns.
        check_info_auth_nr = (EditText) rootView.findViewById(R.id.check_info_auth_nr);
        dpv =
                WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                        DataPoint.Code.IssuerNumber);         // select corresponding data point value
        if (dpv != null) {
            String tstr = dpv.value;
            check_info_auth_nr.setText(tstr);
        }

        // hide the additional fields when the distribution center uses check authorization
        View additionalDataView = (LinearLayout) rootView.findViewById(R.id.check_info_additional_data);
        // With CheckAuth the extra customer fields are hidden and never looked up, so their fields
        // keep whatever they held before.
        hideAdditionalData = distributionCenter.hasFlag(DistributionCenter.Flag.CheckAuth);
        if (hideAdditionalData) {
            additionalDataView.setVisibility(View.GONE);
        }
        else {
            // change label for this set of fields to "Issuer #:"
            TextView check_info_auth_nr_text = (TextView) rootView.findViewById(R.id.check_info_auth_nr_text);
            // Without CheckAuth, the shared first field is relabeled as the issuer number.
            check_info_auth_nr_text.setText("Issuer #:");

            check_info_express_code = (EditText) rootView.findViewById(R.id.check_info_express_code);
            dpv =
                    WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                            DataPoint.Code.ExpressCode);         // select corresponding data point value
            if (dpv != null) {
                String tstr = dpv.value;
                check_info_express_code.setText(tstr);
            }

            check_info_customer_contact = (EditText) rootView.findViewById(R.id.check_info_customer_contact);
            dpv =
                    WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                            DataPoint.Code.CustomerContactName);         // select corresponding data point value
            if (dpv != null) {
                String tstr = dpv.value;
                check_info_customer_contact.setText(tstr);
            }
            check_info_phone_nr = (EditText) rootView.findViewById(R.id.check_info_phone_nr);
            dpv =
                    WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                            DataPoint.Code.CustomerContactPhone);         // select corresponding data point value
            if (dpv != null) {
                String tstr = dpv.value;
                check_info_phone_nr.setText(tstr);
            }
            check_info_state = (EditText) rootView.findViewById(R.id.check_info_state);
            dpv =
                    WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                            DataPoint.Code.StateAbbrev);         // select corresponding data point value
            if (dpv != null) {
                String tstr = dpv.value;
                check_info_state.setText(tstr);
            }
            check_info_license = (EditText) rootView.findViewById(R.id.check_info_license);
            dpv =
                    WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                            DataPoint.Code.LicenseNumber);         // select corresponding data point value
            if (dpv != null) {
                String tstr = dpv.value;
                check_info_license.setText(tstr);
            }
        }

        checkCompanySpinner = (Spinner) rootView.findViewById(R.id.check_info_company_spinner);

        // access applicable data point
        DataPoint checkcompanyDP =
                DataPoint.findInListByCode(ShiftActivity.allDataPointsList, DataPoint.Code.CheckCo.getValue());
        // Starts with an empty list, so a missing check-company data point leaves the spinner with
        // only the blank row.
        checkcompanyList = new ArrayList<>();
        if (checkcompanyDP != null) {
            checkcompanyList = checkcompanyDP.getOptions();
        }

        ArrayAdapter<DataPoint.Option> checkcompanyAdapter = new ArrayAdapter<>(getContext(), R.layout.myspinner, checkcompanyList);
        checkCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps to option i - 1 because of the blank row; either way the OK
                // button is revalidated.
                if (i > 0) {
                    DataPoint.Option option = checkcompanyList.get(i - 1);
                    checkcompanySelected = i - 1;
                    validateCheckInfoDialog();
                } else {
                    checkcompanySelected = -1;
                    validateCheckInfoDialog();
                }

                pricingFragmentNop = 3;

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        checkCompanySpinner.setAdapter(new SpinnerAdapterWithBlankOption(checkcompanyAdapter, R.layout.spinner_option_blank, getContext()));
        dpv =
                WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues,
                        DataPoint.Code.CheckCo);         // select corresponding data point value
        // select correct entry in dropdown
        if (dpv != null) {
            // Selects the option whose value equals the saved one, adding one for the blank row;
            // with no match the blank stays selected and OK stays disabled.
            String tstr = dpv.value;

            for (DataPoint.Option option : checkcompanyList) {
                String ostr = option.getValue();
                if (ostr.equals(tstr)) {
                    checkCompanySpinner.setSelection(checkcompanyList.indexOf(option) + 1);
                    break;
                }
            }

        }

        // Title shown through a custom view for its larger text size.
        String title = "Payment Information";

        // custom title view for a larger title text size
        TextView myPaymentInfoTitleView = new TextView(getContext());
        myPaymentInfoTitleView.setText(title);              // set title text
        // Set in scale-independent pixels, so it follows the user's font-size setting.
        myPaymentInfoTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        checkInfoDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setView(rootView)
                .setCustomTitle(myPaymentInfoTitleView)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // perform action as a result of pressing ok button
                        String tstr;
                        // OK builds a new pdpList from scratch. The check company and check number
                        // are always added, in that order, and the other fields only when
                        // non-empty. Nothing is written to the database here; saveState persists
                        // the list later.
                        WorkOrderDataPointFragment.DataPointValue dpv;

                        // save value into key-value pair for transmission later
                        pdpList = new ArrayList<>();


                        // Casting the selection is possible because OK is only enabled once a real
                        // company, not the blank row, is chosen.
                        DataPoint.Option checkCoOption = (DataPoint.Option)checkCompanySpinner.getSelectedItem();
                        Transaction.PaymentDataPoint tpdp = new Transaction.PaymentDataPoint();
                        tpdp.setTransactionId(transaction.getId().intValue());
                        tpdp.dataPointId = checkCoOption.getDataPointId();
                        tpdp.value = checkCoOption.getValue();
                        // Unlike the text fields, the company entry also records which option was
                        // chosen, by its id.
                        tpdp.dataPointOptionId = checkCoOption.getId().intValue();
                        pdpList.add(tpdp);

                        tstr = checkNrEdit.getText().toString();
                        tpdp = new Transaction.PaymentDataPoint();
                        tpdp.setTransactionId(transaction.getId().intValue());

                        DataPoint.Code checkNumberDataPointCode = DataPoint.Code.CheckNumber;
                        dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, checkNumberDataPointCode);
                        if (dpv != null) {
                            // Each entry's data point id comes from the matching mapping; if no
                            // mapping has that code, the id is left at its default.
                            tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                        }

                        tpdp.value = tstr;
                        pdpList.add(tpdp);

                        tstr = check_info_auth_nr.getText().toString();
                        // Empty issuer numbers are left out of pdpList.
                        if ((tstr != null) && (tstr.length() > 0)) {
                            tpdp = new Transaction.PaymentDataPoint();
                            tpdp.setTransactionId(transaction.getId().intValue());

                            DataPoint.Code issuerNumberDataPointCode = DataPoint.Code.IssuerNumber;
                            dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, issuerNumberDataPointCode);
                            if (dpv != null) {
                                tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                            }

                            tpdp.value = tstr;
                            pdpList.add(tpdp);
                        }

                        // Skipped under CheckAuth, where these fields are hidden and were never
                        // looked up.
                        if (!hideAdditionalData) {
                            tstr = check_info_express_code.getText().toString();
                            if ((tstr != null) && (tstr.length() > 0)) {
                                tpdp = new Transaction.PaymentDataPoint();
                                tpdp.setTransactionId(transaction.getId().intValue());

                                DataPoint.Code expressCodeDataPointCode = DataPoint.Code.ExpressCode;
                                dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, expressCodeDataPointCode);
                                if (dpv != null) {
                                    tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                                }

                                tpdp.value = tstr;
                                pdpList.add(tpdp);
                            }

                            tstr = check_info_customer_contact.getText().toString();
                            if ((tstr != null) && (tstr.length() > 0)) {
                                tpdp = new Transaction.PaymentDataPoint();
                                tpdp.setTransactionId(transaction.getId().intValue());

                                DataPoint.Code customerContactNameDataPointCode = DataPoint.Code.CustomerContactName;
                                dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, customerContactNameDataPointCode);
                                if (dpv != null) {
                                    tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                                }


                                tpdp.value = tstr;
                                pdpList.add(tpdp);
                            }

                            tstr = check_info_phone_nr.getText().toString();
                            if ((tstr != null) && (tstr.length() > 0)) {
                                tpdp = new Transaction.PaymentDataPoint();
                                tpdp.setTransactionId(transaction.getId().intValue());

                                DataPoint.Code customerContactPhoneDataPointCode = DataPoint.Code.CustomerContactPhone;
                                dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, customerContactPhoneDataPointCode);
                                if (dpv != null) {
                                    tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                                }

                                tpdp.value = tstr;
                                pdpList.add(tpdp);
                            }

                            tstr = check_info_state.getText().toString();
                            if ((tstr != null) && (tstr.length() > 0)) {
                                tpdp = new Transaction.PaymentDataPoint();
                                tpdp.setTransactionId(transaction.getId().intValue());

                                DataPoint.Code stateAbrevDataPointCode = DataPoint.Code.StateAbbrev;
                                dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, stateAbrevDataPointCode);
                                if (dpv != null) {
                                    tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                                }

                                tpdp.value = tstr;
                                pdpList.add(tpdp);
                            }

                            tstr = check_info_license.getText().toString();
                            if ((tstr != null) && (tstr.length() > 0)) {
                                tpdp = new Transaction.PaymentDataPoint();
                                tpdp.setTransactionId(transaction.getId().intValue());

                                DataPoint.Code licenseNumberDataPointCode = DataPoint.Code.LicenseNumber;
                                dpv = WorkOrderDataPointFragment.DataPointValue.findDataPointValueFromListByDataPointCode(paymentTypeDataPointValues, licenseNumberDataPointCode);
                                if (dpv != null) {
                                    tpdp.dataPointId = dpv.dataPoint.getId().intValue();
                                }

                                tpdp.value = tstr;
                                pdpList.add(tpdp);
                            }
                        }

                    }
                })
                .show()
        ;

        // Starts with OK disabled. getButton is called after show(), because an AlertDialog
        // creates its buttons only when it is shown.
        checkInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * Enables OK only when a company is chosen and the check number is non-empty; for example, a
     * chosen company with a blank number keeps it disabled. It does nothing before the check
     * dialog exists.
     */
    private void validateCheckInfoDialog() {
        if (checkInfoDialog != null) {
            if (checkcompanySelected < 0) {
                checkInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            else {
                String checkNumber = checkNrEdit.getText().toString();
                if ((checkNumber == null) || (checkNumber.length() == 0)) {
                    checkInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
                else {
                    checkInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        }
    }

    /**
     * Decides what the charge field shows and whether it is editable. With a model set, it first
     * refreshes the payment field and reprices the transaction, skipping repricing for prearranged
     * transactions. It then picks the first case that applies: prepaid, prearranged with no
     * override, a model without overrides, an overridden transaction, any model or positive
     * charge, or else it hides the field.
     */
    private void updateFee() {
        boolean overrideable = true;
        if (pricingModel != null) {
            overrideable = pricingModel.isOverrideable();
            updatePaymentField();   // ensure proper default payment type is set
            if (!transaction.hasFlag(Transaction.Flag.Prearranged)) {
                transactionGroup.updatePricing(false, ShiftActivity.allDataPointsList, transaction);
            }
        }

        chargeEdit.setVisibility(View.VISIBLE);

        boolean prepaid = false;
        // A transaction counts as standard when it has no override reason; prepaid and prearranged
        // labels apply only then.
        boolean standard = TextUtils.isEmpty(transaction.getOverrideReason());
        boolean hidePrices = distributionCenter.hasFlag(DistributionCenter.Flag.HidePrices);
        if (standard && transaction.hasFlag(Transaction.Flag.Prepaid)) {
            prepaid = true;
        } else if (standard && transaction.hasFlag(Transaction.Flag.Prearranged)) {
            // prearranged and not overridden (standard)
            chargeEdit.setText(getString(R.string.work_order_pricing_charge_value_prearranged));
            chargeEdit.setEnabled(false);
        }

        if (prepaid) {
            chargeEdit.setText(getString(R.string.work_order_pricing_charge_value_prepaid));
            chargeEdit.setEnabled(false);
        } else if (transaction.hasFlag(Transaction.Flag.Prearranged) && (overrideCharge == 0)) {
            chargeEdit.setText(Utils.formatPrice(transaction.getCharge(), false));
            overrideReasonButton.setVisibility(transaction.isOverridden() ? View.VISIBLE : View.GONE);
        } else if (!overrideable) {
            chargeEdit.setText(Utils.formatPrice(transaction.getCharge(), false));
            chargeEdit.setEnabled(false);
            overrideReasonButton.setVisibility(View.GONE);
        } else if (transaction.isOverridden() && overrideable) {
            PricingModel currentModel = pricingModel;
            // A limit of -1 or below means no cap. With a charge of 125000 and a limit of 20000,
            // an override of 150000 exceeds 145000, so the alert shows and the override is reduced
            // to 145000.
            if ((currentModel.getOverrideLimit() > -1) &&
                    (overrideCharge > (transaction.getCharge() + currentModel.getOverrideLimit()))) {
                String price;
                String limit;
                // With HidePrices the alert shows a placeholder in place of both amounts.
                if (hidePrices) {
                    price = getString(R.string.work_order_pricing_charge_value_priced);
                    limit = price;
                } else {
                    limit = Utils.formatPrice(currentModel.getOverrideLimit(), true);
                    price = Utils.formatPrice(transaction.getCharge(), true);
                }
                Dialogs.showAlert(getActivity(), "Override Limit",
                        currentModel.getName() + " limit: " + limit + ", Current value: " + price);
                overrideCharge = transaction.getCharge() + currentModel.getOverrideLimit();
            }

            // With HidePrices an overridden charge cannot be edited.
            if (hidePrices) {
                chargeEdit.setEnabled(false);
            } else {
                chargeEdit.setText(Utils.formatPrice(transaction.getOverrideCharge(), false));
                chargeEdit.setEnabled(true);
                overrideReasonButton.setVisibility(View.VISIBLE);
            }
        } else if ((pricingModel != null) || (transaction.getCharge() > 0)) {

            // With HidePrices the field is emptied and locked; otherwise a pending override is
            // shown along with its reason button, or else the computed charge without it.
            if (hidePrices) {
                chargeEdit.setEnabled(false);
                chargeEdit.setText(null);
            } else {
                if (overrideCharge != 0) {
                    chargeEdit.setText(Utils.formatPrice(overrideCharge, false));
                    overrideReasonButton.setVisibility(View.VISIBLE);
                } else {
                    String tstr = Utils.formatPrice(transaction.getCharge(), false);
                    chargeEdit.setText(tstr);
                    overrideReasonButton.setVisibility(View.GONE);
                }
            }
        } else {
            // With no model and a zero charge, the charge field is hidden.
            chargeEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the payment spinner with paymentType. None and Prepaid become null and the blank row,
     * and Prepaid also locks the spinner. Cash, Check and Invoice use the enum's numeric value
     * directly as the spinner position. The spinner is enabled only when a model is set, the
     * transaction is not complete, the type is not Prepaid and the model does not lock its default
     * payment type. The result is always reported to the listener.
     */
    private void updatePaymentField() {
        boolean radEnabled = true;
        if (paymentType != null) {
            switch (paymentType) {
                case None:
                    paymentType = null;
                    paymentTypeSpinner.setSelection(0);
                    break;
                case Cash:
                case Check:
                case Invoice:
                    paymentTypeSpinner.setSelection(paymentType.getValue());
                    break;
                case Prepaid:
                    paymentType = null;
                    paymentTypeSpinner.setSelection(0);
                    radEnabled = false;
                    break;
            }
        }
        paymentTypeLabel.setTextColor(paymentType == null ?
                ContextCompat.getColor(getContext(), R.color.red) : ContextCompat.getColor(getContext(), R.color.textColorLabel));

        if (transaction.isComplete()) {
            radEnabled = false;
        }
        // Without a pricing model the payment type cannot be chosen.
        if (pricingModel != null) {
            paymentTypeSpinner.setEnabled(radEnabled && !pricingModel.isDefaultPaymentTypeLocked());
        } else {
            paymentTypeSpinner.setEnabled(false);
        }
        listener.onWorkOrderPaymentTypeSet(paymentType);
    }


    /**
     * Appends read-only label/value rows for a completed transaction: model, work codes, charge,
     * payment, comments, then the exceptions by type.
     */
    protected void makeImmutableFields(List<Utils.ImmutableDataItem> immutableDataItems) {

        String pricingModelStr = "";
        // Reads the transaction's own model; this local hides the field of the same name.
        PricingModel pricingModel = transaction.getPricingModel();
        if (pricingModel != null) {
            pricingModelStr =  pricingModel.getName() ;
        }
        immutableDataItems.add(new Utils.ImmutableDataItem("Pricing Model:", pricingModelStr));

        // A null or empty code list shows the localized "none"; otherwise the codes are joined
        // with commas.
        String workCodesStr;
        // work codes
        if ((workCodes == null) || (workCodes != null && workCodes.size()==0)) {
            workCodesStr = getString(R.string.none);
        }
        else {
            workCodesStr = TextUtils.join(",", workCodes);

        }
        immutableDataItems.add(new Utils.ImmutableDataItem("Work Code(s):", workCodesStr));

        // charge amount
        String chargeStr = String.format( Locale.getDefault(), "%.2f", transaction.getCharge() / 10000.0);
        // The charge comes from dividing by 10000.0 and formatting to two decimals in the default
        // locale, so 125000 shows as "12.50".
        immutableDataItems.add(new Utils.ImmutableDataItem("Charge:", chargeStr));

        // payment type
        // get transaction based payment type
        paymentType = transaction.getPaymentType();
        // Also sets the paymentType field. None uses the row constructor with extra flags; the
        // other types get plain rows, and a null type adds no payment row.
        if (paymentType == Service.PaymentType.None) {
            immutableDataItems.add(new Utils.ImmutableDataItem("Payment:", "None", false, false, true, true));
        }

        if (paymentType == Service.PaymentType.Cash) {
            immutableDataItems.add(new Utils.ImmutableDataItem("Payment:", "Cash"));
        }
        else if (paymentType == Service.PaymentType.Check) {
            immutableDataItems.add(new Utils.ImmutableDataItem("Payment:", "Check"));
        }
        else if (paymentType == Service.PaymentType.Prepaid) {
            immutableDataItems.add(new Utils.ImmutableDataItem("Payment:", "Prepaid"));
        }
        else if (paymentType == Service.PaymentType.Invoice) {
            immutableDataItems.add(new Utils.ImmutableDataItem("Payment:", "Invoice"));
        }
        else if (paymentType == Service.PaymentType.CreditCard) {
            immutableDataItems.add(new Utils.ImmutableDataItem("Payment:", "Credit Card"));
        }

        // add blank line for spacing
        immutableDataItems.add(new Utils.ImmutableDataItem("",""));

        // comments
        String commentStr = transaction.getComments();
        immutableDataItems.add(new Utils.ImmutableDataItem("Comments:", commentStr));

        immutableDataItems.add(new Utils.ImmutableDataItem("",""));

        // transaction exceptions
        // overrage transaction exceptions
        String exceptionLabelStr, exceptionStr;
        // Each non-empty section puts its label only on its first row. A damage row reads, for
        // example, "Item #A12 - count = 3 (carrier)".
        if ((overageExceptions != null) && (overageExceptions.size() > 0)) {
            exceptionLabelStr = "Overages:";

            for (TransactionException exception : overageExceptions) {
                exceptionStr = "Item #" + exception.getItem() + " - count = " + exception.getItemCount() ;

                immutableDataItems.add(new Utils.ImmutableDataItem(exceptionLabelStr, exceptionStr));
                exceptionLabelStr = "";     // only print the label the first time through
            }
        }
        // shortage transaction exceptions
        if ((shortageExceptions != null) && (shortageExceptions.size() > 0)) {
            exceptionLabelStr = "Shortages:";

            for (TransactionException exception : shortageExceptions) {
                exceptionStr = "Item #" + exception.getItem() + " - count = " + exception.getItemCount() ;

                immutableDataItems.add(new Utils.ImmutableDataItem(exceptionLabelStr, exceptionStr));
                exceptionLabelStr = "";     // only print the label the first time through
            }
        }
        // damage transaction exceptions
        if ((damageExceptions != null) && (damageExceptions.size() > 0)) {
            exceptionLabelStr = "Damages:";

            for (TransactionException exception : damageExceptions) {
                exceptionStr = "Item #" + exception.getItem() + " - count = " + exception.getItemCount();
                if (exception.isFaultOfCarrier()) {
                    exceptionStr += " (carrier)";
                }

                immutableDataItems.add(new Utils.ImmutableDataItem(exceptionLabelStr, exceptionStr));
                exceptionLabelStr = "";     // only print the label the first time through
            }
        }

    }

}
