/*
 * Drives MainActivity through Robolectric's lifecycle with NFC switched on and can feed it a tag
 * payload given as hex. It then clicks each bottom-navigation item named in the tabs property.
 * After every step, show waits for background work and the main looper to go quiet, then prints
 * the visible screen, the latest toast and any activities started. The final screen is rendered to
 * a PNG.
 */
package com.evveria.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the app the way a user uses it, with Robolectric as the Android host and the website
 * stand-in from stubs/ serving the chip table:
 * {@code mvn -q test -Dtest=Launcher -Dtag=HEX -Dtabs=kits,spec,order,contact,scanner}.
 * It holds the tag (an NDEF text record's payload in hex) to the phone, taps the named tabs, prints
 * what the screen shows after each step, and writes the screen to target/screen.png.
 * Not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Runs every AsyncTask the app starts. With a single thread, a task submitted later runs only
     * after all earlier ones, which show relies on.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private MainActivity activity;

    @Test
    public void launch() throws Exception {
        HttpServer website = WebsiteStub.start();
        // Set before the activity is built so the app reads this run's port, which changes each
        // time because the server binds port 0.
        System.setProperty("website.url", WebsiteStub.tableAddress(website));
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Only create runs here, so the adapter is switched on before start and resume see it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        controller.start().postCreate(null).resume().visible();
        show("started");

        String tag = System.getProperty("tag", "");
        if (!tag.isEmpty()) {
            // Two hex digits make one byte, so "0AFF" gives {0x0A, (byte) 0xFF}. An odd trailing
            // digit is dropped, and a non-hex digit makes parseInt throw.
            byte[] payload = new byte[tag.length() / 2];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) Integer.parseInt(tag.substring(2 * i, 2 * i + 2), 16);
            }
            NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
            // Delivered as a new intent to the running activity, the way a tag found in the
            // foreground arrives.
            controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)}));
            show("tag " + tag);
        }

        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navigation)).getChildAt(0);
        for (String tab : System.getProperty("tabs", "").split(",")) {
            if (tab.isEmpty()) continue;
            // Each trimmed tab name must match a navigation_<name> id among the item views held in
            // the navigation view's first child.
            int id = activity.getResources().getIdentifier("navigation_" + tab.trim(), "id", activity.getPackageName());
            items.findViewById(id).performClick();
            // Advances the main clock a second so delayed work posted by the click runs before
            // printing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show("tab " + tab);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
        website.stop(0);
    }

    /** Lets the table's fetch finish, then prints the screen. */
    private void show(String step) throws Exception {
        // The empty task can finish only after every earlier background task, so this waits for
        // pending fetches. Idling the main looper afterwards runs the results they posted back.
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes each intent it returns, so each started activity is
        // printed once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString()
                    + "\n  subject: " + intent.getStringExtra(Intent.EXTRA_SUBJECT)
                    + "\n  text: " + intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private void print(View view) {
        // isShown also checks ancestors, so hidden views and whole hidden subtrees are skipped.
        if (!view.isShown()) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view.getId() == R.id.statusImageView) {
            int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("statusImageView: " + activity.getResources().getResourceEntryName(drawable));
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
    }
}
