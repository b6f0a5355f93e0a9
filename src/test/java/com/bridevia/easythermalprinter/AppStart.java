/*
 * Drives MainActivity end to end under Robolectric from system properties and prints what a user
 * and the printer would see. run builds the activity from a share intent, answers its permission
 * request, broadcasts each found printer, taps a list row and then collects the bytes that reached
 * the printer socket. The static helpers share, grant, found, printerSocket and printed are also
 * used by MainActivityTest. toastsSeen carries across showToasts calls, so each new toast is
 * echoed once.
 */
package com.bridevia.easythermalprinter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The start: Robolectric, the app's host here, plays the phone of a fresh install. It opens
 * MainActivity as a text/plain share of -Dreceipt, answers the app's permission request as the user
 * would (it grants, or denies with -Ddenied=true), reports each printer of -Dprinters (name=MAC,
 * comma-separated) as found, taps list row -Drow (default 1, the first printer) and prints the
 * toasts, the list and what the printer received over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Running count of toasts already echoed; showToasts compares ShadowToast's total against it.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its start lifecycle, so any permission request and
        // toast it makes on start are already recorded when the next lines look.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share(System.getProperty("receipt"))).setup().get();
        showToasts();
        // Null when the activity made no request; then no result is delivered at all.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean denied = Boolean.getBoolean("denied");
            System.out.println("asks for: " + String.join(", ", request.requestedPermissions)
                    + (denied ? " (denied)" : " (granted)"));
            // Granting at application level first keeps later permission checks consistent with
            // the granted results; a denied run leaves the permissions ungranted.
            if (!denied) {
                grant(request.requestedPermissions);
            }
            // One result per requested permission, all granted or all denied.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Each comma-separated entry must have the form name=MAC; both halves are trimmed, so
        // spaces around them are allowed.
        for (String printer : System.getProperty("printers", "").split(",")) {
            String[] nameAndAddress = printer.split("=");
            found(nameAndAddress[0].trim(), nameAndAddress[1].trim());
            showToasts();
        }
        ListView listView = activity.findViewById(R.id.listView);
        // Row 0 is the list's header row, so the default 1 is the first found printer; a row at or
        // past the count skips the tap and leaves received empty.
        int row = Integer.getInteger("row", 1);
        String received = "";
        if (row < listView.getCount()) {
            shadowOf(listView).performItemClick(row);
            showToasts();
            received = printed();
            // Catches a toast raised while printing, such as a connection error, which also ends
            // printed's wait.
            showToasts();
        }
        for (int i = 0; i < listView.getCount(); i++) {
            // Rows hold name and MAC on two lines; they are joined so each row prints on one line.
            System.out.println("list: " + listView.getItemAtPosition(i).toString().replace("\n", " / "));
        }
        System.out.println("printer received:\n" + received);
    }

    /**
     * Only the latest toast's text is printed, so if several appeared since the last call the
     * earlier ones are not shown.
     */
    private void showToasts() {
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The intent that another app's share of a receipt URL sends. */
    static Intent share(String receipt) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, receipt);
    }

    /** The Bluetooth stack's part: a device found by discovery, named unless name is null. */
    static void found(String name, String address) {
        // Android's getRemoteDevice rejects an address that is not a valid MAC with an
        // IllegalArgumentException.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (name != null) {
            shadowOf(device).setName(name);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the queued broadcast on the main looper, so the activity's receiver has handled the
        // device before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one socket that Robolectric's Bluetooth devices hand out: the printer's end. */
    static BluetoothSocket printerSocket() throws Exception {
        // Tests use this to read the printer's side of the connection or to make connecting fail
        // before the app tries.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Waits up to 10 s for the print thread: until the printer has received the closing "\n\n\n" or
     * a new toast is shown. Returns what was received, decoded from TIS-620.
     */
    static String printed() throws Exception {
        // The sink yields whatever the app writes to the socket's output stream.
        InputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Any toast counted after this point, for instance an error, ends the wait.
        int toasts = ShadowToast.shownToastCount();
        long deadline = System.currentTimeMillis() + 10_000;
        // A timeout returns the partial data instead of throwing.
        while (!received.toString("TIS-620").endsWith("\n\n\n") && ShadowToast.shownToastCount() == toasts
                && System.currentTimeMillis() < deadline) {
            // Reading only what is available keeps read from blocking; with nothing available it
            // reads zero bytes and the write adds nothing.
            byte[] bytes = new byte[sink.available()];
            received.write(bytes, 0, sink.read(bytes));
            Thread.sleep(10);
            // Lets work posted to the main thread by the print thread, such as a toast, run so the
            // toast count can change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.toString("TIS-620");
    }
}
