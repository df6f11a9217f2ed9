/*
 * Robolectric tests that drive MainActivity through its lifecycle, NFC intents and
 * bottom-navigation taps, and check its views, status drawable, toasts and started intents.
 * WebsiteStub serves the chip table on a fresh local port for each test. A paused executor holds
 * every AsyncTask until the test calls runAll, so each test decides when a website fetch happens
 * and sees its result afterwards. setUp must install the executor and the address property before
 * start builds the activity. The chip helper encodes tag payloads field by field, which lets each
 * test state chip values as plain numbers.
 */
package com.evveria.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds queued tasks until runAll, which runs them on the calling thread.
     */
    private final PausedExecutorService websiteTasks = new PausedExecutorService();
    private HttpServer website;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The website task runs when the test says so, and on this thread.
        ShadowPausedAsyncTask.overrideExecutor(websiteTasks);
        website = WebsiteStub.start();
        System.setProperty("website.url", WebsiteStub.tableAddress(website));
    }

    @After
    public void tearDown() {
        website.stop(0);
        // Cleared so a later test never sees a port whose server has stopped.
        System.clearProperty("website.url");
    }

    private void start() {
        // setup takes the activity through create, start, postCreate, resume and visible. runAll
        // then executes whatever background work those steps queued, such as the table fetch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        websiteTasks.runAll();
    }

    /** The record's 4 header bytes, then each field most significant bit first, 7 bits a byte. */
    private static byte[] chip(long... fields) {
        // The widths add up to 145 bits, which fit in 21 bytes of 7 bits each. Each byte's lowest
        // bit and the 4 header bytes stay zero. For example, a first field of 1 sets only its last
        // bit, bit 6, so payload[4] becomes 1 << 1 = 0x02. A value of -1 fills a field with ones,
        // bits beyond a field's width are ignored, and fewer than ten values make fields[f] throw.
        int[] widths = {7, 4, 40, 20, 20, 20, 10, 10, 7, 7};
        byte[] payload = new byte[4 + 21];
        int bit = 0;
        for (int f = 0; f < widths.length; f++) {
            for (int i = widths[f] - 1; i >= 0; i--, bit++) {
                if ((fields[f] >> i & 1) == 1) payload[4 + bit / 7] |= 1 << (7 - bit % 7);
            }
        }
        return payload;
    }

    private void scan(NdefRecord record) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)}));
        // Runs any fetch the scan queued before the test looks at the screen.
        websiteTasks.runAll();
    }

    private void scan(byte[] payload) {
        scan(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
    }

    private void scanRowOne() {
        // The asserts below show how these values read on screen: 250131 shows as 31 Jan 2025, 57
        // as "57 h", and 4 and 37 as the minimum and maximum temperatures.
        scan(chip(1, 2, 123456789, 250131, 240115, 241201, 57, 3, 4, 37));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void tap(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        // setSelectedItemId goes through the item-selected listener. The one-second idle lets
        // posted and delayed work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int statusLight() {
        // Returns the resource id the status drawable was created from, which can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(R.id.statusImageView)).getDrawable()).getCreatedFromResId();
    }

    private Intent started() {
        // Returns null when nothing was started, and each returned intent is consumed.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsReadyToScanAndSaysWhenThereIsNoNfc() {
        // Robolectric reports no NFC hardware unless told otherwise, so the app shows "No NFC".
        start();
        assertEquals(View.VISIBLE, visibility(R.id.readyToScanLayout));
        assertEquals(View.INVISIBLE, visibility(R.id.mainLayoutChipScanner));
        assertEquals("No NFC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAsksToActivateNfcAndDispatchesTagsToItself() {
        // Both the adapter's hardware flag and the package manager's feature must be set for the
        // app to find NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        assertEquals("Please activate NFC", ShadowToast.getTextOfLatestToast());
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // The activity registered itself for foreground dispatch, so tags come back to it.
        assertSame(activity, adapter.getEnabledActivity());

        adapter.setEnabled(true);
        // Cleared first so the earlier "Please activate NFC" toast can't satisfy the null check.
        ShadowToast.reset();
        controller.pause().resume();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanShowsTheChipsOwnFieldsWhenTheWebsiteIsUnreachable() throws Exception {
        // Stopped before start, so the fetch fails and the screen falls back to the chip's own
        // fields with an empty title and an orange light.
        website.stop(0);
        start();
        scanRowOne();
        assertEquals(View.VISIBLE, visibility(R.id.mainLayoutChipScanner));
        assertEquals(View.INVISIBLE, visibility(R.id.readyToScanLayout));
        assertEquals("Chip ID 123456789", text(R.id.textViewChipID));
        assertEquals("", text(R.id.textViewChipTitle));
        assertEquals(View.VISIBLE, visibility(R.id.statusImageView));
        assertEquals(R.drawable.orange, statusLight());
        assertEquals("31 Jan 2025", text(R.id.textViewExpiryDateContent));
        assertEquals("15 Jan 2024", text(R.id.textViewFirstUseContent));
        assertEquals("01 Dec 2024", text(R.id.textViewLastUseContent));
        assertEquals("57 h", text(R.id.textViewHoursUsedContent));
        assertEquals("3", text(R.id.textViewRegenrationsContent));
        assertEquals("4°C", text(R.id.textViewMinTempContent));
        assertEquals("37°C", text(R.id.textViewMaxTempContent));
        tap(R.id.navigation_order);
        assertEquals("Order Chip", started().getStringExtra(Intent.EXTRA_SUBJECT));

        // Back online: the next resume fetches the table off the main thread and fills the panel.
        website = WebsiteStub.start();
        System.setProperty("website.url", WebsiteStub.tableAddress(website));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // runAll runs on its caller, so a separate thread makes the fetch run off the main thread.
        // join waits for it, and idling the looper then delivers its result.
        Thread fetch = new Thread(websiteTasks::runAll);
        fetch.start();
        fetch.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mutation Biochip M1", text(R.id.textViewChipTitle));
        assertEquals("FAM", text(R.id.textView2DNA2Mod2Content));
    }

    @Test
    public void scanShowsTheRowOfTheWebsiteTable() {
        start();
        scanRowOne();
        assertEquals("Mutation Biochip M1", text(R.id.textViewChipTitle));
        assertEquals("Detects two point mutations on two spots, read at room temperature",
                text(R.id.textViewChipDesc).trim());
        assertEquals("Wild type", text(R.id.textView1DNA1Content));
        assertEquals("Cy3", text(R.id.textView1DNA1Mod1Content));
        assertEquals("Mutant", text(R.id.textView1DNA2Content));
        assertEquals("Cy5", text(R.id.textView1DNA2Mod2Content));
        assertEquals("Control", text(R.id.textView2DNA1Content));
        assertEquals("Biotin", text(R.id.textView2DNA1Mod1Content));
        assertEquals("Reference", text(R.id.textView2DNA2Content));
        assertEquals("FAM", text(R.id.textView2DNA2Mod2Content));
    }

    @Test
    public void fieldsOfAllOnesStayUnsetAndUnknownRowsAndOtherRecordsLoadNothing() {
        start();
        // A URI record still switches the screen to the scanner layout.
        scan(NdefRecord.createUri("https://www.vendor.example/"));
        assertEquals(View.VISIBLE, visibility(R.id.mainLayoutChipScanner));
        // A text record built this way carries a status byte and language code rather than the
        // chip layout, so no chip ID is shown.
        scan(NdefRecord.createTextRecord("en", "hi"));
        assertEquals("", text(R.id.textViewChipID));

        // Every field all ones reads as unset, which gives the title "Blank Biochip", empty values
        // and a green light.
        scan(chip(-1, -1, -1, -1, -1, -1, -1, -1, -1, -1));
        assertEquals("Blank Biochip", text(R.id.textViewChipTitle));
        assertEquals("Chip ID ", text(R.id.textViewChipID));
        assertEquals("", text(R.id.textViewExpiryDateContent));
        assertEquals(" h", text(R.id.textViewHoursUsedContent));
        assertEquals(R.drawable.green, statusLight());

        // Type 100 matches no table row, so the title stays empty and the light turns red.
        scan(chip(100, 3, 42, 0, 0, 0, 0, 0, 0, 0));
        assertEquals("", text(R.id.textViewChipTitle));
        assertEquals("Chip ID 42", text(R.id.textViewChipID));
        assertEquals(R.drawable.red, statusLight());
    }

    @Test
    public void contactAndOrderMailTheScan() {
        start();
        // Before any scan, the mails carry only fixed subjects.
        tap(R.id.navigation_contact);
        assertEquals("Contact Specialist", text(R.id.textViewHint));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals("Contact", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(R.id.navigation_order);
        assertEquals("Order Chip", started().getStringExtra(Intent.EXTRA_SUBJECT));

        scanRowOne();
        tap(R.id.navigation_contact);
        mail = started();
        assertEquals("Chip ID 123456789", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Mutation Biochip M1\n"));
        // After the scan, the body lists the row's title first and the status as a word.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Status\nyellow\n"));
        tap(R.id.navigation_order);
        mail = started();
        assertEquals("mailto:order@vendor.example", mail.getDataString());
        assertEquals("Mutation Biochip M1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void kitsAndSpecOpenTheRowsLinksOnlyAfterAScan() {
        start();
        tap(R.id.navigation_kits);
        assertEquals("Please scan your chip to open equivalent chip information", text(R.id.textViewHint));
        tap(R.id.navigation_spec);
        // Before a scan, the spec tab starts nothing.
        assertNull(started());

        scanRowOne();
        tap(R.id.navigation_kits);
        assertEquals("View Compatible Kits", text(R.id.textViewHint));
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.vendor.example/biochips/kits/1", link.getDataString());
        tap(R.id.navigation_spec);
        assertEquals("https://www.vendor.example/biochips/spec/1.pdf", started().getDataString());
    }

    @Test
    public void scannerTabShowsTheLastScanAgainAndClearsItWhenTappedTwice() {
        start();
        scanRowOne();
        tap(R.id.navigation_contact);
        tap(R.id.navigation_scanner);
        assertEquals(View.VISIBLE, visibility(R.id.mainLayoutChipScanner));
        assertEquals(View.INVISIBLE, visibility(R.id.mainLayoutHintText));

        // A second tap on the tab already selected clears the scan, so kits falls back to the scan
        // hint.
        tap(R.id.navigation_scanner);
        assertEquals(View.VISIBLE, visibility(R.id.readyToScanLayout));
        assertEquals(View.INVISIBLE, visibility(R.id.mainLayoutChipScanner));
        tap(R.id.navigation_kits);
        assertEquals("Please scan your chip to open equivalent chip information", text(R.id.textViewHint));
    }

    @Test
    public void bytesToHexGivesTwoUppercaseDigitsAByte() {
        // 0xFF shows as "FF" rather than a sign-extended value.
        assertEquals("0AFF", MainActivity.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
    }
}
