/*
 * Collects small helpers used across the client: two DESede ciphers that turn strings into Base64
 * text and back, Base64 conversion of bitmaps, device and app lookups, paths for files under the
 * app's external files directory, price formatting, forgiving number parsing and text splitting or
 * casing. It also holds two small data holders and a list adapter that draws each
 * ImmutableDataItem as a label/value row. The helpers share no mutable state except the static key
 * arrays, which both cipher pairs only read, and can be called in any order.
 */
package com.tordavan.wsdm.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordavan.wsdm.client.R;
import com.tordavan.wsdm.client.model.Service;
import com.tordavan.wsdm.client.model.ShiftSession;
import com.tordavan.wsdm.client.persist.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    // DESede key material (24 bytes), to be supplied
    private static final byte[] key = new byte[24];
    // DESede key material (24 bytes), to be supplied
    private static final byte[] passwordKey = new byte[24];
    /**
     * Shared format tag, public and non-final, so any caller can read or reassign it.
     */
    public static String JSON = "json";

    /**
     * One row of read-only detail for ImmutableDataViewAdapter: a label, a value and separate bold
     * and italic flags for each.
     */
    public static class ImmutableDataItem {
        public String label;
        public String value;
        public boolean boldLabel;
        public boolean italizeLabel;
        public boolean boldValue;
        public boolean italizeValue;

        public ImmutableDataItem() {
            super();
        }

        public ImmutableDataItem(String label, String value){
            this.label = label;
            this.value= value;
        }

        public ImmutableDataItem(String label, String value, boolean boldLabel,
                                 boolean italizeLabel, boolean boldValue,
                                 boolean italizeValue){
            this.label = label;
            this.value= value;
            this.boldLabel = boldLabel;
            this.boldValue = boldValue;
            this.italizeLabel = italizeLabel;
            this.italizeValue = italizeValue;
        }
    }

    /**
     * Carries an error raised off the UI thread; active stays false until set() is called and
     * nothing here clears it again.
     */
    public static class BackgroundErrorMessage {
        public boolean active;
        public String errorTitle;
        public String errorMessage;

        public void set(String errorTitle, String errorMessage){
            this.active= true;
            this.errorTitle = errorTitle;
            this.errorMessage= errorMessage;
        }
    }

    /**
     * Adapter that builds its row views in code; the layout id passed to the superclass is 0, so
     * no XML layout is inflated.
     */
    public static class ImmutableDataViewAdapter extends ArrayAdapter<ImmutableDataItem> {
        public Activity activity;

        public ImmutableDataViewAdapter(
                Context context,
                Activity activity,
                List<ImmutableDataItem> immutableDataItems) {
            super(context, 0, immutableDataItems);
            this.activity = activity;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            ImmutableDataItem immutableItem = getItem(position);

            LinearLayout result = new LinearLayout(activity);
            result.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            result.setOrientation(LinearLayout.HORIZONTAL);

            TextView labelView = new TextView(activity);
            // Both text views get weight 5, so label and value split the row width in half.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 5);
            lparams.setMargins(0,4,10,0);

            labelView.setLayoutParams(lparams);
            labelView.setText(immutableItem.label);
            labelView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            labelView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));

            // Bold and italic flags map to one typeface style; with neither flag set the view
            // keeps its default style.
            if(immutableItem.boldLabel && immutableItem.italizeLabel){
                labelView.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (immutableItem.boldLabel){
                labelView.setTypeface(null, Typeface.BOLD);
            } else if (immutableItem.italizeLabel){
                labelView.setTypeface(null, Typeface.ITALIC);
            }

            result.addView(labelView);

            TextView valueView = new TextView(activity);
            LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 5);
            vparams.setMargins(10,4,0,0);
            valueView.setLayoutParams(vparams);
            valueView.setText(immutableItem.value);
            valueView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            valueView.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));

            if(immutableItem.boldValue && immutableItem.italizeValue){
                valueView.setTypeface(null, Typeface.BOLD_ITALIC);
            } else if (immutableItem.boldValue){
                valueView.setTypeface(null, Typeface.BOLD);
            } else if (immutableItem.italizeValue){
                valueView.setTypeface(null, Typeface.ITALIC);
            }

            result.addView(valueView);
            return result;
        }
    }

    /**
     * Encrypts UTF-8 text with DESede under key and returns the ciphertext as unwrapped Base64;
     * decode() reverses it with the same key and padding.
     */
    public static String encode(String plain) {
        byte[] encrypted = null;
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "DESede"));

            encrypted = c.doFinal(plain.getBytes("UTF-8"));
        } catch (Exception ex)
        {
            Log.e(Utils.class.getName(),
                    "Unable to encrypt string: " + ex.getMessage());
        }
        return new String(Base64.encode(encrypted, Base64.NO_WRAP));
    }

    /**
     * Undoes encode(): Base64 text is decoded, decrypted and read back as UTF-8; any failure,
     * including bad Base64 or wrong padding, is logged and null is returned.
     */
    public static String decode(String encrypted) {
        String decoded = null;
        try {
            // The transformation name is upper-cased here, which the cipher lookup accepts as the
            // same algorithm as in encode().
            Cipher c = Cipher.getInstance("DESEDE/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "DESede"));

            byte[] decrypted = c.doFinal(
                    Base64.decode(encrypted, Base64.NO_WRAP));
            decoded = new String(decrypted, "UTF-8");
        } catch (Exception ex)
        {
            Log.e(Utils.class.getName(),
                    "Unable to decrypt string: " + ex.getMessage());
        }
        return decoded;
    }

    /**
     * Same scheme as encode() but under passwordKey and with PKCS7 padding; with the 8-byte DESede
     * block both paddings add the same bytes.
     */
    public static String encodePassword(String plain) {
        byte[] encrypted = null;
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS7Padding");
            c.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(passwordKey, "DESede"));

            encrypted = c.doFinal(plain.getBytes("UTF-8"));
        } catch (Exception ex)
        {
            Log.e(Utils.class.getName(),
                    "Unable to encrypt string: " + ex.getMessage());
        }
        return new String(Base64.encode(encrypted, Base64.NO_WRAP));
    }

    /**
     * Reverses encodePassword(); returns null after logging when decryption fails.
     */
    public static String decodePassword(String encrypted) {
        String decoded = null;
        try {
            Cipher c = Cipher.getInstance("DESEDE/ECB/PKCS7Padding");
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(passwordKey, "DESede"));

            byte[] decrypted = c.doFinal(
                    Base64.decode(encrypted, Base64.NO_WRAP));
            decoded = new String(decrypted, "UTF-8");
        } catch (Exception ex)
        {
            Log.e(Utils.class.getName(),
                    "Unable to decrypt string: " + ex.getMessage());
        }
        return decoded;
    }

    /**
     * Compresses the bitmap with the given format and quality (0-100) into memory and returns it
     * as Base64 without line breaks.
     */
    public static String encodeImageToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64.DEFAULT also accepts text with line breaks; BitmapFactory returns null when the bytes
     * are not a decodable image.
     */
    public static Bitmap decodeImageBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the versionName from the package manager, or "0" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "0";
            Log.e(Utils.class.getName(), "Unable to get package info");
        }
        return version;
    }

    /**
     * Clears the saved username and password, then opens the system installer on the named APK in
     * the app's external files directory.
     */
    public static void installUpdatedApk(Context context, String filename,
                                         SettingsManager settingsManager){
        final String type = "application/vnd.android.package-archive";
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);

        // clear stored credentials before we update
        settingsManager.setUsername("");
        settingsManager.setPassword("");

        // getExternalFilesDir(null) can return null when external storage is unavailable, and
        // getPath() would then throw.
        File f = new File(context.getExternalFilesDir(null).getPath(), filename);

        promptInstall.setDataAndType(Uri.fromFile(f), type);
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(promptInstall);
    }

    /**
     * Each service's icon is stored as service_<id>.png, e.g. id 7 gives .../service_7.png.
     */
    public static String getIconPath(Context context, Service service){
        return context.getExternalFilesDir(null).getPath() + "/service_" + service.getId() + ".png";
    }

    public static String getLogoPath(Context context){
        return context.getExternalFilesDir(null)
                .getPath() + "/logo.gif";
    }

    /**
     * Prices are integers scaled by 10000, so 25000 becomes "$2.50" with showSymbol true.
     */
    public static String formatPrice(int price, boolean showSymbol){
        return formatPrice(price, 10000, showSymbol);
    }

    /**
     * Divides by precision and prints exactly two decimals, so 25000 with precision 100 gives
     * "250.00".
     */
    public static String formatPrice(int price, int precision, boolean showSymbol){
        double p = (double)price / precision;
        DecimalFormat df= new DecimalFormat("0.00");
        return (showSymbol) ? "$" + df.format(p) : df.format(p);
    }

    /**
     * Lists plain files in the completedShifts folder whose names end with "." plus the extension,
     * e.g. "json" keeps a.json and skips a.txt and folders.
     */
    public static List<String> getFilenamesInExternalStorage(
            Context context, String extension) {
        List<String> fileList = new ArrayList<String>();
        String path = Environment.getExternalStorageDirectory()+
                "/Android/data/com.tordavan.wsdm.client/files/completedShifts";
        File dir = new File(path);
        if(dir == null) {
            dir.mkdirs();
        }
        // listFiles() returns null when the folder does not exist, which leaves the list empty.
        File[] listfile = dir.listFiles();

        if(listfile != null) {
            for (File f : listfile) {
                if (f.isFile()) {
                    String name = f.getName();
                    if (name.endsWith("." + extension)) {
                        fileList.add(f.getName());
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Derives a shift id as whole seconds between the shift's creation time and a fixed reference
     * date taken in the device's default time zone.
     */
    public static long getCalculatedShiftIdValue(ShiftSession shiftSession){
        return (shiftSession.getDateCreated().getTime()
                - new GregorianCalendar(2009, Calendar.JUNE, 01).getTime().getTime())/1000;
    }

    /**
     * Parses both strings as doubles, treating any that fail to parse (including null) as 0, so
     * "2" and "x" give "2.0".
     */
    public static String addTwoNumericStrings(String astr, String bstr){
        Double aval = 0D;
        Double bval = 0D;
        try {
            aval = Double.parseDouble(astr);
        } catch (Exception e){
            ;
        }
        try {
            bval = Double.parseDouble(bstr);
        } catch (Exception e){
            ;
        }
        // Double.toString always prints a decimal part, so "2" plus "3" gives "5.0", not "5".
        Double sum = aval + bval;
        return sum.toString();
    }

    /**
     * Returns 0 for anything Integer.parseInt rejects, such as null, "" or "12.5".
     */
    public static int getValueFromString(String incoming) {
        int i = 0;
        try {
            i = Integer.parseInt(incoming);
        } catch (Exception e) {
            ;
        }
        return i;
    }

    /**
     * Splits msg into pieces of at most lineSize characters, breaking only at word boundaries;
     * lineSize must be at least 2 or the pattern's repeat range is invalid.
     */
    public static List<String> splitString(String msg, int lineSize) {
        List<String> res = new ArrayList<String>();

        // With lineSize 10 the pattern takes up to 9 characters ending on a word boundary plus one
        // optional non-word character, so "hello world foo" yields "hello " and "world foo".
        Pattern p = Pattern.compile("\\b.{1,"+(lineSize-1)+"}\\b\\W?");
        Matcher m = p.matcher(msg);

        while(m.find()) {
            System.out.println(m.group().trim());
            // Pieces keep their trailing spaces; only the printed copy is trimmed.
            res.add(m.group());
        }
        return res;
    }

    /**
     * Capitalises the first letter of each space-separated word and lower-cases the rest, so
     * "hELLO  wORLD" becomes "Hello World".
     */
    public static String properCase (String input) {
        // Splitting on single spaces leaves empty strings between doubled spaces; the length check
        // below skips them, so runs of spaces collapse to one.
        String[] words = input.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words){
            if (w.length()>0){
                if (sb.length()>0){
                    sb.append(" ");
                }
                sb.append(Character.toUpperCase(w.charAt(0)) + w.subSequence(1, w.length()).toString().toLowerCase());
            }
        }
        String result = sb.toString();
        return result.trim();
    }
}
