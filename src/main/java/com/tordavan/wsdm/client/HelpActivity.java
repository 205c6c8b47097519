/*
 * Shows a screen listing three fixed help topics, each drawn by an inner ArrayAdapter as a large
 * coloured TextView. Tapping a row picks that topic's step text by its position and splits it with
 * Utils.splitString at width 60. The pieces are then trimmed and joined with newlines, and the
 * result is shown through MyDialogs.showAlert with an OK button. The static helpActivity reference
 * is used as the Context both for row views and for the dialog, so it has to be set before the
 * adapter draws. The base activity is told that end-shift and sync are not available here, and
 * onSave closes the screen with a done result.
 */
package com.tordavan.wsdm.client;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordavan.wsdm.client.util.MyDialogs;
import com.tordavan.wsdm.client.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists fixed help topics, and tapping one shows its text in an alert. helpActivity holds the
 * latest instance; it is set on create and cleared on destroy if it still refers to that instance.
 */
public class HelpActivity extends WSDMClientActivity {
    public static HelpActivity helpActivity;
    private HelpListAdapter helplistAdapter;

    private ListView workOrderList;

    @Override
    protected void onCreateWSDMClientActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help);

        // Set before the adapter is created: getView and the click handler read this static field,
        // not a passed Context.
        helpActivity = this;
        final List<String> helpItemsList = new ArrayList<>();
        // The order of these entries is tied to the case numbers in the click switch below.
        // Reordering one without the other shows the wrong text under a topic.
        helpItemsList.add("How To Get Datecs Printer Bluetooth Password");
        helpItemsList.add("How To Pair Android with Printer");
        helpItemsList.add("How To Clear Data from Device");

        final ListView help_activity_list = (ListView) findViewById(R.id.help_activity_list);
        helplistAdapter = new HelpListAdapter(this, helpItemsList);

        help_activity_list.setAdapter(helplistAdapter);
        help_activity_list.setEmptyView(findViewById(R.id.help_activity_list_empty));

        help_activity_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String questionStr = helpItemsList.get(i);
                String itemStr="";

                // Position i doubles as the case number. Any position without a case leaves
                // itemStr empty, so the alert shows a blank message.
                switch (i) {
                    case 0:
                        itemStr =
                        "1) Make sure the printer is OFF.\n" +
                        "2) Press and hold the LF button.\n" +
                        "3) Press and release the ON/OFF button.\n" +
                        "4) Release the LF button.\n" +
                        "5) The printer prints out a self-diagnostic.\n" +
                        "6) At the end of the printout is the Address.\n" +
                        "7) The password for the device is the last 4 chars.\n" +
                        "8) For example: 00 0A D2 10 2B 96 = 2B96\n";
                        break;

                    case 1:
                        itemStr =
                                "1) Make sure the printer is on.\n" +
                                "2) Open the device's Settings app.\n" +
                                "3) Tap the Bluetooth option.\n" +
                                "4) Swipe the On/Off toggle to the ON position.\n" +
                                "5) Give the device a minute to scan for Available Devices\n" +
                                "6) Find the Available Device matching the Address of the Printer\n" +
                                "7) Tap that line.\n" +
                                "8) Pin is the last 4 characters in the Address.\n" +
                                "9) Hit OK.\n" +
                                "10) Consult the manual in case these instructions do not work.\n" ;
                        break;

                    case 2:
                        itemStr =
                        "On occasion, it may be necessary to clear all data\n" +
                        "from the tablet relating to this application.\n" +
                        "a~\n" +
                        "Do NOT do this unless directed by a supervisor.\n" +
                        "a~\n" +
                        "a~\n" +
                        "1) Exit the program.\n" +
                        "2) Go to the Apps section\n" +
                        "3) Find the Settings icon and touch it.\n" +
                        "4) Scroll down until you find the Apps or Applications section\n" +
                        "5) Scroll down the list of Apps on the device\n\n" +
                        "   until you find the WSDM Client\n" +
                        "6) If you see a Clear Data button, touch it.\n" +
                        "7) If you do not see a Clear Data button,\n" +
                        "   look for a Storage line. The Clear Data may be in that area.\n" +
                        "8) You will be asked for confirmation.\n" +
                        "a~\n" +
                        "All data will be wiped from the device. The app itself remains.\n"
                        ;
                        break;

                default:
                    break;

                }


                List<String> resultList = Utils.splitString(itemStr, 60);
                StringBuilder sb = new StringBuilder();

                for (String tstr : resultList) {
                    // A newline goes before every piece after the first, including "a~" pieces.
                    // Skipping the text but keeping the separator is what leaves the blank line.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    // "a~" lines are placeholders that become blank lines
                    if (!tstr.equalsIgnoreCase("a~")) {
                        String tstr1 = tstr.trim();
                        sb.append(tstr1);
                    }
                }

                // The topic string and the joined text go to MyDialogs.showAlert, along with an
                // "OK" label and a listener. Both the listener and the code after the call set
                // WSDMClientActivityNop to 1.
                MyDialogs.showAlert(helpActivity, questionStr, sb.toString(), false, null, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WSDMClientActivityNop = 1;
                            }
                        }, "", null, null, null, null, null);

                WSDMClientActivityNop = 1;
            }
        });

    }

    private class HelpListAdapter extends ArrayAdapter<String> {

        public HelpListAdapter(Context context, List<String> objects) {
            // Resource id 0 is passed because getView builds every row in code and never inflates
            // a layout.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused: a new LinearLayout and TextView are built on each call.
            String desiredString = getItem(position);

            LinearLayout result = new LinearLayout(helpActivity);
            result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            result.setOrientation(LinearLayout.HORIZONTAL);

            TextView helpitemView = new TextView(helpActivity);
            // Weight 5 is the only weighted child, so the TextView fills the row's width.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 5);
            lparams.setMargins(10, 10, 10, 0);
            helpitemView.setLayoutParams(lparams);
            helpitemView.setText(desiredString);
            helpitemView.setTextSize(24);
            helpitemView.setPadding(20,10,20, 10);
            helpitemView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            helpitemView.setTextColor(ContextCompat.getColor(helpActivity, R.color.colorPrimaryDark));

            result.addView(helpitemView);

            return result;
        }
    }


    @Override
    protected boolean isEndShiftAvailable() {
        return false;
    }

    @Override
    protected boolean isSyncAvailable() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cleared only when the field still points at this instance, so destroying an older
        // instance does not wipe the reference held by a newer one.
        if (helpActivity == this) {
            helpActivity = null;
        }
        super.onDestroy();
    }


    /**
     * Public with a single View parameter, the signature Android needs for an android:onClick
     * handler declared in XML. It returns SettingsActivity.RESULT_CODE_DONE to the caller and then
     * closes the screen.
     */
    public void onSave(View v) {
        setResult(SettingsActivity.RESULT_CODE_DONE);
        finish();
    }

}
