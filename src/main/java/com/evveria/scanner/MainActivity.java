/*
 * Reads a bit-packed chip record from an NFC text tag, looks up descriptive text for it in a table
 * scraped from a web page, and shows both on one screen with bottom-navigation shortcuts to mail,
 * kit and spec-sheet links. Foreground dispatch delivers tags to onNewIntent, which turns the
 * record payload into a bit list for loadChipDataFromString. That method slices fixed bit ranges
 * into fields, picks a row of chipDataFromWebsite, and fills the views plus the email subject and
 * body fields. WebsiteTask refills the table on each resume and then replays lastScannedChipText,
 * so a scan made before the table arrived is redrawn. The navigation listener reads the links and
 * email strings that the last load left behind.
 */
package com.evveria.scanner;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String WEBSITE_URL = "https://www.vendor.example/biochips/encdec/";
    /**
     * doInBackground looks for each table cell in the page as the start marker, then
     * "row;column;", then the value, up to the end marker.
     */
    private static final String WEBSITE_START_MARKER = "<p>";
    private static final String WEBSITE_END_MARKER = "</p>";
    /**
     * Lookup table for bytesToHex, indexed by one 4-bit nibble (0–15).
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Rows are indexed by the 7-bit row field of a scan. Column 0 is the title, 1 is HTML
     * description, 2–9 are the two detection spots' DNA and modification texts, 10 is the kits
     * link and 11 is the spec-sheet link.
     */
    private String[][] chipDataFromWebsite = new String[99][12];
    /**
     * Bit list of the last loaded scan, kept so WebsiteTask can redraw it once fresh table data
     * arrives; null until the first load.
     */
    private List<Boolean> lastScannedChipText = null;

    /**
     * Copied from columns 10 and 11 by loadChipDataFromString and cleared on a scanner reset. The
     * kits and spec tabs show a "please scan" hint while they are null.
     */
    private String compatibleKitsLink = null;
    private String specSheetLink = null;

    /**
     * Decides whether the scanner tab shows the chip layout or the ready-to-scan layout when it is
     * restored.
     */
    private Boolean chipDetected = false;

    /**
     * Reopens this activity with SINGLE_TOP, so foreground dispatch hands tags to onNewIntent.
     */
    private PendingIntent mPendingIntent;
    private NfcAdapter nfcAdapter;

    /**
     * Two hex digits per byte, high nibble first, uppercase; for example {10, -1} gives v = 10 →
     * "0A" and v = 255 → "FF", so "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * -1 means no tab recorded yet. Comparing against it lets a second tap on the scanner tab be
     * told apart from the first.
     */
    private int lastSelectedNavItemId = -1;
    /**
     * Filled by loadChipDataFromString and cleared on a scanner reset. An empty subject falls back
     * to a default subject when the mail screen opens.
     */
    private String lastScannedEmailSubject = "";
    private String lastScannedEmailSubjectForOrder = "";
    private String lastScannedEmailBody = "";

    /**
     * Each handled tab records its id in lastSelectedNavItemId and returns true so it stays
     * selected; any other id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            final LinearLayout hintLayout = findViewById(R.id.mainLayoutHintText);
            final TextView contextMenuHintText = findViewById(R.id.textViewHint);
            final LinearLayout yourChipLayout = findViewById(R.id.mainLayoutChipScanner);
            final LinearLayout readyToScanLayout = findViewById(R.id.readyToScanLayout);

            switch (item.getItemId()) {
                case R.id.navigation_contact:
                    contextMenuHintText.setText("Contact Specialist");
                    hintLayout.setVisibility(View.VISIBLE);
                    readyToScanLayout.setVisibility(View.INVISIBLE);
                    yourChipLayout.setVisibility(View.INVISIBLE);

                    // The hint stays on screen for about 1000 ms before the mail composer opens.
                    // When no app handles the intent, the exception is swallowed and the hint
                    // remains.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, lastScannedEmailSubject.length() == 0 ? "Contact" : lastScannedEmailSubject);
                            emailIntent.putExtra(Intent.EXTRA_TEXT, lastScannedEmailBody);
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    }, 1000);


                    lastSelectedNavItemId = item.getItemId();
                    return true;
                case R.id.navigation_order:
                    contextMenuHintText.setText("Order Chip");
                    hintLayout.setVisibility(View.VISIBLE);
                    readyToScanLayout.setVisibility(View.INVISIBLE);
                    yourChipLayout.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:order@vendor.example"));
                            // The order mail carries only the chip title as subject, with no body.
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, lastScannedEmailSubjectForOrder.length() == 0 ? "Order Chip" : lastScannedEmailSubjectForOrder);

                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(emailIntent);
                            } catch (ActivityNotFoundException ignored) {
                            }
                        }
                    }, 1000);

                    lastSelectedNavItemId = item.getItemId();
                    return true;
                case R.id.navigation_scanner:
                    // Tapping the scanner tab while it is already selected discards the scan:
                    // links and email strings are cleared and the ready-to-scan layout returns.
                    if (lastSelectedNavItemId == R.id.navigation_scanner) {
                        chipDetected = false;

                        specSheetLink = null;
                        compatibleKitsLink = null;
                        lastScannedEmailBody = "";
                        lastScannedEmailSubject = "";
                        lastScannedEmailSubjectForOrder = "";

                        hintLayout.setVisibility(View.INVISIBLE);
                        readyToScanLayout.setVisibility(View.VISIBLE);
                        yourChipLayout.setVisibility(View.INVISIBLE);
                    } else {
                        // Coming from another tab restores whichever layout matches chipDetected,
                        // keeping the last scan visible.
                        hintLayout.setVisibility(View.INVISIBLE);
                        readyToScanLayout.setVisibility(chipDetected ? View.INVISIBLE : View.VISIBLE);
                        yourChipLayout.setVisibility(chipDetected ? View.VISIBLE : View.INVISIBLE);
                    }

                    lastSelectedNavItemId = item.getItemId();
                    return true;
                case R.id.navigation_kits:
                    // Without a scanned row carrying a kits link, only the hint shows. The link
                    // field is read when the delayed runnable runs, about a second later.
                    if (compatibleKitsLink != null) {
                        contextMenuHintText.setText("View Compatible Kits");
                        hintLayout.setVisibility(View.VISIBLE);
                        readyToScanLayout.setVisibility(View.INVISIBLE);
                        yourChipLayout.setVisibility(View.INVISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(compatibleKitsLink));
                                startActivity(intent);
                            }
                        }, 1000);
                    } else {
                        contextMenuHintText.setText("Please scan your chip to open equivalent chip information");
                        hintLayout.setVisibility(View.VISIBLE);
                        yourChipLayout.setVisibility(View.INVISIBLE);
                        readyToScanLayout.setVisibility(View.INVISIBLE);
                    }

                    lastSelectedNavItemId = item.getItemId();
                    return true;
                case R.id.navigation_spec:
                    // Same pattern as the kits tab, using the spec-sheet link from column 11.
                    if (specSheetLink != null) {
                        contextMenuHintText.setText("View Specification Sheet");
                        hintLayout.setVisibility(View.VISIBLE);
                        readyToScanLayout.setVisibility(View.INVISIBLE);
                        yourChipLayout.setVisibility(View.INVISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(specSheetLink));
                                startActivity(intent);
                            }
                        }, 1000);
                    } else {
                        contextMenuHintText.setText("Please scan your chip to open equivalent chip information");
                        hintLayout.setVisibility(View.VISIBLE);
                        yourChipLayout.setVisibility(View.INVISIBLE);
                        readyToScanLayout.setVisibility(View.INVISIBLE);
                    }

                    lastSelectedNavItemId = item.getItemId();
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before inflation so the layout is built with
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final LinearLayout yourChipLayout = findViewById(R.id.mainLayoutChipScanner);
        final LinearLayout readyToScanLayout = findViewById(R.id.readyToScanLayout);

        readyToScanLayout.setVisibility(View.VISIBLE);
        yourChipLayout.setVisibility(View.INVISIBLE);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Selecting the item runs the listener. With lastSelectedNavItemId still -1 it takes the
        // restore branch, not the reset branch.
        navigation.setSelectedItemId(R.id.navigation_scanner);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the screen still works for navigation, but no tags can arrive.
        if (nfcAdapter == null) {
            Toast.makeText(this, "No NFC", Toast.LENGTH_SHORT).show();
        }
        // SINGLE_TOP makes a tag intent reach onNewIntent of the running instance instead of
        // starting a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Reset so the programmatic scanner selection below restores the previous scan instead of
        // counting as a second tap and clearing it, for example on return from the mail app.
        lastSelectedNavItemId = -1;
        navigation.setSelectedItemId(R.id.navigation_scanner);

        // The website table is fetched again on every resume, from the address in the system
        // property website.url when it is set.
        new WebsiteTask(this).execute(System.getProperty("website.url", WEBSITE_URL));



        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled())
                Toast.makeText(this, "Please activate NFC", Toast.LENGTH_SHORT).show();
            // Null filters and tech lists mean every discovered tag is routed to this activity
            // while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        } else {
            // When no adapter was found earlier it is looked up again. Dispatch is enabled only on
            // a later resume, once the field is non-null.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter == null) {
                Toast.makeText(this, "No NFC", Toast.LENGTH_SHORT).show();
            }
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }


    /**
     * Drives the screen as if a tag had been read, sending a fixed byte array through the same bit
     * decoding and loading as onNewIntent.
     */
    private void fakeChipDetection() {
        chipDetected = true;

        final LinearLayout yourChipLayout = findViewById(R.id.mainLayoutChipScanner);
        final LinearLayout readyToScanLayout = findViewById(R.id.readyToScanLayout);
        readyToScanLayout.setVisibility(View.INVISIBLE);
        yourChipLayout.setVisibility(View.VISIBLE);

        byte[] byteArray = {3, 33, -27, -5, 51, 29, -9, -57, -85, 37, -113, 87, 21, 29, -81, -67, 55, -51, -15, -55, -47, -5, -35, -73, -125, -79, -5, 93, -45, 93, 0};

        // 31 bytes give 31 × 7 = 217 bits, more than the 145 bits the loader slices.
        byte[] byteArray2 = {1, 1, -27, -5, 51, 27, 65, -3, 63, -31, -1, -1, -1, -1, -1, -3, 1, 1, 1, -55, -55, -5, 93, -33, -1, -1, -1, -1, -1, -3, 0};
        List<Boolean> booleanList2 = byteArrayToBooleanList(byteArray2);

        loadChipDataFromString(booleanList2);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the tag intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent);
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // The chip layout is shown before the payload is checked. A tag without usable text
            // therefore shows the chip layout with whatever values the views already hold.
            chipDetected = true;

            final LinearLayout yourChipLayout = findViewById(R.id.mainLayoutChipScanner);
            final LinearLayout readyToScanLayout = findViewById(R.id.readyToScanLayout);
            readyToScanLayout.setVisibility(View.INVISIBLE);
            yourChipLayout.setVisibility(View.VISIBLE);


            Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (parcelables == null || parcelables.length <= 0) return;

            // Only the first record of the first NDEF message is read; any further records are
            // ignored.
            NdefMessage message = (NdefMessage) parcelables[0];
            NdefRecord[] records = message.getRecords();
            if (records == null || records.length <= 0) return;

            byte[] byteArray = parseTextRecord(records[0]);
            // Records that are not well-known text records, or too short for all 145 bits, carry
            // no chip data
            if (byteArray == null) return;
            List<Boolean> booleanList = byteArrayToBooleanList(byteArray);
            if (booleanList.size() < 145) return;

            loadChipDataFromString(booleanList);
        }
    }

    /**
     * Runs the page download and table parse on a worker thread, then replays the last scan on the
     * UI thread from onPostExecute.
     */
    static class WebsiteTask extends AsyncTask<String, Void, String> {
        private MainActivity activity;

        WebsiteTask(MainActivity asyncActivity) {
            activity = asyncActivity;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String httpStringResult = HttpUtils.getContents(params[0]);

                // Each of the 99 × 12 cells is searched for separately in the page text. For
                // example, "<p>5;0;Sensor A</p>" puts "Sensor A" into row 5, column 0.
                for (int i = 0; i < 99; i++) {
                    for (int j = 0; j < 12; j++) {
                        String cellStartMarker = WEBSITE_START_MARKER + i + ";" + j + ";";
                        // beginIndex points just past "row;column;". endIndex is the first end
                        // marker after it, found in the remaining text and shifted back by
                        // beginIndex to index into the whole page.
                        int beginIndex = httpStringResult.indexOf(cellStartMarker) + cellStartMarker.length();
                        String result = httpStringResult.substring(beginIndex);
                        int endIndex = result.indexOf(WEBSITE_END_MARKER) + beginIndex;
                        result = httpStringResult.substring(beginIndex, endIndex);

                        activity.chipDataFromWebsite[i][j] = result;
                    }
                }

                // Any exception stops the loop. Cells already written keep their new values, and
                // the null result keeps onPostExecute from replaying the scan.
                return httpStringResult;
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Re-applies the last scan on the UI thread so fresh website data reaches the screen.
            if (result != null && activity.lastScannedChipText != null)
                activity.loadChipDataFromString(activity.lastScannedChipText);
        }
    }

    /**
     * Reads the bits most significant first, shifting left before adding each one; for example
     * [true, false, true, true] goes 1, 2, 5, 11. The widest field, 40 bits, fits in a long.
     */
    private Long toLong(List<Boolean> arrayOfBooleans) {
        int length = arrayOfBooleans.size();
        Boolean value;
        Long result = 0L;
        for (int i = 0; i < length; i++) {
            value = arrayOfBooleans.get(i);
            result = result << 1;
            if (value) result += 1;
        }
        return result;
    }


    /**
     * Keeps bits 7 down to 1 of each byte, most significant first, so each byte yields seven
     * booleans. For example byte 3 (00000011) gives six false values and then one true.
     */
    private List<Boolean> byteArrayToBooleanList(byte[] byteArray) {
        int length = byteArray.length * 8;
        List<Boolean> result = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            int pos = 7 - i % 8;
            // Bit 0 of every byte is skipped, which is why 21 bytes (147 bits) are needed to cover
            // the 145 bits the loader reads.
            if (pos == 0) continue;
            // The byte is sign-extended to int, but the mask keeps a single bit, so for example
            // -128 still tests true at bit 7.
            if (((1 << pos) & byteArray[i / 8]) > 0) {
                result.add(true);
            } else {
                result.add(false);
            }
        }
        return result;
    }

    /**
     * Bit layout: 0–6 row, 7–10 status, 11–50 chip ID, 51–70 expiry, 71–90 first use, 91–110 last
     * use, 111–120 hours used, 121–130 regenerations, 131–137 min temperature, 138–144 max
     * temperature. A field of all ones counts as unset and is replaced by a default.
     */
    private void loadChipDataFromString(List<Boolean> lastScannedChipText) {
        this.lastScannedChipText = lastScannedChipText;
        Log.e("Debug", lastScannedChipText.toString());

        List<Boolean> bitsToTake = lastScannedChipText.subList(0, 7);
        // Seven bits give rows 0–126. All ones (127) maps to row 0.
        String rowData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "0";

        bitsToTake = lastScannedChipText.subList(7, 11);
        // Four bits give 0–14; all ones (15) becomes "1", the green status.
        String statusData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "1";

        bitsToTake = lastScannedChipText.subList(11, 51);
        String chipIDData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(51, 71);
        // The 20-bit date fields hold a yyMMdd number in decimal; for example 200315 is later read
        // as 15 Mar 2020.
        String expirationDateData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(71, 91);
        String firstUseData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(91, 111);
        String lastUseData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(111, 121);
        // Hours used and regenerations are 10 bits (0–1022 shown). The temperatures below are 7
        // bits (0–126), with no sign.
        String hoursUsedData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(121, 131);
        String regenerationsData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(131, 138);
        String minTempData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        bitsToTake = lastScannedChipText.subList(138, 145);
        String maxTempData = bitsToTake.contains(false) ? toLong(bitsToTake).toString() : "";

        String compatibleKitsLink, specSheetLink;
        String chipTitle, chipDescription, chipSB1DNA1, chipSB1Modification1, chipSB1DNA2, chipSB1Modification2, chipSB2DNA1, chipSB2Modification1, chipSB2DNA2, chipSB2Modification2 = "";

        // Row values above 98 fall outside chipDataFromWebsite and get an empty row.
        int rowDataInt = Integer.parseInt(rowData);

        if (chipDataFromWebsite.length > 0) {
            // chipDataFromWebsite has 99 rows. Row 127 or another value above 98 picks a fresh
            // 12-element array whose cells are all null.
            String[] chipData = rowDataInt < chipDataFromWebsite.length ? chipDataFromWebsite[rowDataInt] : new String[12];
            chipTitle = chipData[0];
            chipDescription = chipData[1];
            chipSB1DNA1 = chipData[2];
            chipSB1Modification1 = chipData[3];
            chipSB1DNA2 = chipData[4];
            chipSB1Modification2 = chipData[5];
            chipSB2DNA1 = chipData[6];
            chipSB2Modification1 = chipData[7];
            chipSB2DNA2 = chipData[8];
            chipSB2Modification2 = chipData[9];
            compatibleKitsLink = chipData[10];
            specSheetLink = chipData[11];

            ((TextView) findViewById(R.id.textViewChipTitle)).setText(chipTitle);
            TextView descriptionTextView = findViewById(R.id.textViewChipDesc);
            // The description is rendered as HTML. A null cell leaves the view's previous text in
            // place.
            if (chipDescription != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descriptionTextView.setText(Html.fromHtml(chipDescription, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    descriptionTextView.setText(Html.fromHtml(chipDescription));
                }
            }

            ((TextView) findViewById(R.id.textView1DNA1Content)).setText(chipSB1DNA1);
            ((TextView) findViewById(R.id.textView1DNA1Mod1Content)).setText(chipSB1Modification1);
            ((TextView) findViewById(R.id.textView1DNA2Content)).setText(chipSB1DNA2);
            ((TextView) findViewById(R.id.textView1DNA2Mod2Content)).setText(chipSB1Modification2);
            ((TextView) findViewById(R.id.textView2DNA1Content)).setText(chipSB2DNA1);
            ((TextView) findViewById(R.id.textView2DNA1Mod1Content)).setText(chipSB2Modification1);
            ((TextView) findViewById(R.id.textView2DNA2Content)).setText(chipSB2DNA2);
            ((TextView) findViewById(R.id.textView2DNA2Mod2Content)).setText(chipSB2Modification2);


            // Stored for the kits and spec tabs. They stay null when the row has no such cell, so
            // those tabs keep showing the scan hint.
            this.compatibleKitsLink = compatibleKitsLink;
            this.specSheetLink = specSheetLink;

        } else {
            chipTitle = "";
            chipDescription = "";
            chipSB1DNA1 = "";
            chipSB1Modification1 = "";
            chipSB1DNA2 = "";
            chipSB1Modification2 = "";
            chipSB2DNA1 = "";
            chipSB2Modification1 = "";
            chipSB2DNA2 = "";
            chipSB2Modification2 = "";
        }

        String statusInfo = "-";
        ImageView statusImageView = findViewById(R.id.statusImageView);
        TextView statusTextView = findViewById(R.id.textViewStatus);
        // Status values 4–14 match no case, so the image and text keep their earlier visibility
        // and statusInfo stays "-".
        switch (Integer.parseInt(statusData)) {
            case 0:
                statusImageView.setVisibility(View.INVISIBLE);
                statusTextView.setVisibility(View.INVISIBLE);
                statusInfo = "-";
                break;
            case 1:
                statusImageView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
                statusImageView.setImageResource(R.drawable.green);
                statusInfo = "green";
                break;
            case 2:
                statusImageView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
                statusImageView.setImageResource(R.drawable.orange);
                statusInfo = "yellow";
                break;
            case 3:
                statusImageView.setVisibility(View.VISIBLE);
                statusTextView.setVisibility(View.VISIBLE);
                statusImageView.setImageResource(R.drawable.red);
                statusInfo = "red";
                break;
        }

        TextView chipIdTextView = findViewById(R.id.textViewChipID);
        // The chip ID is wrapped in a font tag so Html.fromHtml colours it.
        final String chipIdString = "<font color=#3f4d61>Chip ID " + chipIDData + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chipIdTextView.setText(Html.fromHtml(chipIdString, Html.FROM_HTML_MODE_COMPACT));
        } else {
            chipIdTextView.setText(Html.fromHtml(chipIdString));
        }

        TextView expirationDateTextView = findViewById(R.id.textViewExpiryDateContent);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        SimpleDateFormat outSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        SimpleDateFormat yearStartSdf = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
        try {
            // With the two-digit year window starting on 1 Jan 2000, "20" parses as 2020 and "99"
            // as 2099.
            sdf.set2DigitYearStart(yearStartSdf.parse("01012000"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String expirationDateInfo = "-";
        try {

            // An empty field, meaning all-ones bits, throws ParseException. The view keeps its
            // previous text and "-" goes into the email body.
            expirationDateInfo = outSdf.format(sdf.parse(expirationDateData));
            expirationDateTextView.setText(expirationDateInfo);
        } catch (ParseException ignored) {
        }


        TextView firstUseTextView = findViewById(R.id.textViewFirstUseContent);
        String firstUseInfo = "-";

        try {
            firstUseInfo = outSdf.format(sdf.parse(firstUseData));
            firstUseTextView.setText(firstUseInfo);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView lastUseTextView = findViewById(R.id.textViewLastUseContent);
        String lastUseInfo = "-";
        try {
            lastUseInfo = outSdf.format(sdf.parse(lastUseData));
            lastUseTextView.setText(lastUseInfo);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.textViewHoursUsedContent)).setText(hoursUsedData + " h");
        ((TextView) findViewById(R.id.textViewRegenrationsContent)).setText(regenerationsData);
        ((TextView) findViewById(R.id.textViewMinTempContent)).setText(minTempData + "°C");
        ((TextView) findViewById(R.id.textViewMaxTempContent)).setText(maxTempData + "°C");

        // The subject and body feed the contact tab, and the chip title feeds the order tab's
        // subject.
        lastScannedEmailSubject = "Chip ID " + chipIDData;
        lastScannedEmailSubjectForOrder = chipTitle == null ? "" : chipTitle;

        // Plain-text summary of every shown value, sent as the contact mail's body; it reuses the
        // formatted dates and the "-" placeholders.
        lastScannedEmailBody = chipTitle + "\n" +
                chipDescription + "\n" +
                "Chip ID " + chipIDData + "\n" +
                "----------------------------------------------------------\n" +
                " \n" +
                "Detection Spot 1\n" +
                "----------------------------\n" +
                "\n" +
                "DNA type 1\n" +
                chipSB1DNA1 + "\n" +
                "\n" +
                "Modification 1\n" +
                chipSB1Modification1 + "\n" +
                "\n" +
                "DNA type 2\n" +
                chipSB1DNA2 + "\n" +
                "\n" +
                "Modification 2\n" +
                chipSB1Modification2 + "\n" +
                "\n" +

                "Detection Spot 2\n" +
                "----------------------------\n" +
                "\n" +
                "DNA type 1\n" +
                chipSB2DNA1 + "\n" +
                "\n" +
                "Modification 1\n" +
                chipSB2Modification1 + "\n" +
                "\n" +
                "DNA type 2\n" +
                chipSB2DNA2 + "\n" +
                "\n" +
                "Modification 2\n" +
                chipSB2Modification2 + ".\n" +
                "\n" +
                "----------------------------\n" +
                "\n" +

                "Expiration Date\n" +
                expirationDateInfo + "\n" +
                "\n" +
                "Status\n" +
                statusInfo + "\n" +
                "\n" +
                "First use\n" +
                firstUseInfo + "\n" +
                "\n" +
                "Last use\n" +
                lastUseInfo + "\n" +
                "\n" +

                "# Hours used\n" +
                hoursUsedData + " h" + "\n" +
                "\n" +
                "# Regenerations\n" +
                regenerationsData + "\n" +
                "\n" +
                "Min. meas. temp.\n" +
                minTempData + "°C" + "\n" +
                "\n" +
                "Max. meas. temp.\n" +
                maxTempData + "°C" + "\n" +
                "\n";
    }

    /**
     * Returns chip bytes only for a well-known text record (TNF_WELL_KNOWN with type RTD_TEXT);
     * any other record gives null.
     */
    private byte[] parseTextRecord(NdefRecord record) {

        if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && (record.getTnf() == NdefRecord.TNF_WELL_KNOWN)) {
            try {
				/*
				 * Payload is UTF8 text: Status byte followed by locale code and
				 * text Bit_7 of Status byte == 0 for UTF8
				 */
                byte[] payload = record.getPayload();

                // The first four payload bytes are dropped and the rest is returned. A payload
                // shorter than four bytes makes copyOfRange throw, which yields null.
                return Arrays.copyOfRange(payload, 4, payload.length);
            } catch (Exception e) {
                return null;
            }
        }
        return null;

    }


}
