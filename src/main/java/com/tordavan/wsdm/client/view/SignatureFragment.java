/*
 * Shows a signature pad with a title and three buttons (refuse, clear, save) and reports the
 * outcome to the host activity, which must implement SignatureFragmentListener or attaching fails.
 * Saving shrinks the drawn bitmap, marks the Signature as signed with the current shift session's
 * id and persists it before the callback. Refusing sends an unsigned Signature with no image. When
 * an employee was given, the callback names that employee and the fragment pops itself off the
 * back stack; with no employee, the listener's supervisor is named and the fragment stays shown.
 */
package com.tordavan.wsdm.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.SignatureCaptureView;
import com.tordavan.wsdm.client.model.Employee;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.model.Signature;

public class SignatureFragment extends Fragment {

    private SignatureCaptureView signatureCaptureView;
    private Signature signature;
    private ShiftSession shiftSession;
    private Employee employee;
    private SignatureFragmentListener listener;
    /**
     * Set by newInstance and copied into the title view each time the view is created.
     */
    public String desiredTitleText;
    /**
     * Passed back unchanged in every callback so the host can tell which flow opened this pad.
     */
    private int source;

    public interface SignatureFragmentListener {
        void signatureActionReceived(Employee employee, Signature signature, Bitmap signatureImage, int source);
        Employee getSupervisor();
        ShiftSession getCurrentShiftSession();
    }

    /**
     * Stores the values directly on the instance rather than in an arguments Bundle. A null
     * employee selects the supervisor path in both save and refuse.
     */
    public static SignatureFragment newInstance(Employee employee, ShiftSession session, String titleText, int source) {
        SignatureFragment signview = new SignatureFragment();
        signview.desiredTitleText = titleText;
        signview.setEmployee(employee);
        signview.source = source;
        return signview;
    }

    public SignatureFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_signature, container, false);
        signatureCaptureView = (SignatureCaptureView)rootView.findViewById(R.id.signature_view);
        // Each view creation starts with a new Signature, so state set by an earlier save or
        // refuse does not carry over.
        signature = new Signature();

        shiftSession = getShiftSession();
        employee = getEmployee();
        TextView titleText = (TextView)rootView.findViewById(R.id.signatureinfo);
        titleText.setText(desiredTitleText);

        Button refuse = (Button)rootView.findViewById(R.id.btnSignatureRefuse);
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefuse();
            }
        });

        Button clear = (Button)rootView.findViewById(R.id.btnSignatureClear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClear();
            }
        });

        Button save = (Button)rootView.findViewById(R.id.btnSignatureSave);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCaptureSignature();
            }
        });

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only listener, so it must implement the interface; any other
        // context throws here.
        if (context instanceof SignatureFragmentListener)
            listener = (SignatureFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement SignatureFragmentListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; the button handlers all call through this field.
        listener = null;
    }

    protected boolean isEndShiftAvailable() {
        return false;
    }

    public void onCaptureSignature() {
        Bitmap b = signatureCaptureView.getBitmap();
        Bitmap b2 = b;
        // Scaled to a fixed 152 by 45 pixels without filtering, whatever the drawn area's aspect
        // ratio. The scaled copy is what gets stored and sent; b itself is left as it was.
        b2 = Bitmap.createScaledBitmap(b2, 152, 45, false);
        signature.setSigned(true);
        // Requires the host to have a current shift session with a non-null id.
        int sssid = listener.getCurrentShiftSession().getId().intValue();
        signature.setShiftSessionId(sssid);
        signature.setSignature(b2);
        signature.saveSignature();
        // Only the employee path removes this fragment; the supervisor path leaves navigation to
        // the host.
        if (employee != null) {
            listener.signatureActionReceived(employee, signature, b2, source);
            getFragmentManager().popBackStack();
        }
        else {
            listener.signatureActionReceived(listener.getSupervisor(), signature, b2, source);
        }
    }

    public void onClear() {
        signatureCaptureView.clearCanvas();
    }

    public void onRefuse() {
        // The canvas is wiped so nothing drawn before the refusal stays visible, and the image
        // passed on is null.
        signature.setSigned(false);
        signatureCaptureView.clearCanvas();
        if (employee != null) {
            listener.signatureActionReceived(employee, signature, null, source);
            getFragmentManager().popBackStack();
        }
        else {
            listener.signatureActionReceived(listener.getSupervisor(), signature, null, source);
        }
    }

    public int getSource() {
        return source;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee _employee) {
        employee = _employee;
    }

    public ShiftSession getShiftSession() {
        return shiftSession;
    }
    public void setShiftSession(ShiftSession _shiftSession) {
        shiftSession = _shiftSession;
    }
}
