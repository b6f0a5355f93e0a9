/*
 * Robolectric tests of MainActivity built on AppStart's helpers. Each test grants the permissions
 * it needs, opens the activity from a share intent, feeds discovery broadcasts and list taps, and
 * checks the list rows, the adapter's discovery state, toasts and the text received by the printer
 * socket. The final test calls textToBitmap and decodeBitmap directly and checks the raster
 * command bit by bit against the bitmap's pixels.
 */
package com.bridevia.easythermalprinter;

import static com.bridevia.easythermalprinter.AppStart.found;
import static com.bridevia.easythermalprinter.AppStart.grant;
import static com.bridevia.easythermalprinter.AppStart.printed;
import static com.bridevia.easythermalprinter.AppStart.printerSocket;
import static com.bridevia.easythermalprinter.AppStart.share;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The expected prints show each parameter on its own line, "+" turned into spaces, some values
     * given prefixes, and "<br>" in b1 splitting the body into two lines.
     */
    private static final String RECEIPT = "https://shop.example/receipt?n1=ร้านกาแฟ&n2=Main+Road&n3=021234567"
            + "&c1=42&c2=Somchai&c3=2026-12-16&b1=Coffee+40<br>Total+40";

    private static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The cast assumes the adapter holds strings; row 0 is the header.
     */
    private static List<String> rows(MainActivity activity) {
        ListView listView = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            rows.add((String) listView.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void openingShowsTheListAndScans() {
        grant(Manifest.permission.BLUETOOTH_SCAN);
        ActivityController<MainActivity> controller = open(share(RECEIPT));
        MainActivity activity = controller.get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals(List.of("Bluetooth List"), rows(activity));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(adapter.isDiscovering());
        // Cancelling first means the next check proves the Scan button restarts discovery instead
        // of seeing the scan started on open.
        adapter.cancelDiscovery();
        activity.findViewById(R.id.btnScan).performClick();
        assertTrue(adapter.isDiscovering());

        // After destroy no receiver for ACTION_FOUND may remain registered.
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void withoutScanPermissionItIsRequestedAndScanningWaitsForTheGrant() {
        // No permission is granted here, so opening both shows a toast and requests the two
        // permissions.
        MainActivity activity = open(share(RECEIPT)).get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        assertEquals("Permission fail...", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(request.requestedPermissions));
        // With both denied, discovery must not start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The grant precedes the second result so the application's permission state matches the
        // granted results it reports.
        grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void sharedReceiptIsPrintedOnTheTappedPrinter() throws Exception {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = open(share(RECEIPT)).get();
        // Confirms that a text/plain SEND intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(share(RECEIPT), 0).activityInfo.name);
        found("Printer", "00:11:22:33:44:55");
        ListView listView = activity.findViewById(R.id.listView);

        // Tapping the header row must neither connect nor toast.
        shadowOf(listView).performItemClick(0);
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(listView).performItemClick(1);

        assertEquals("Connect to printer.", ShadowToast.getTextOfLatestToast());
        // The three trailing newlines end the print, which is also the condition printed() waits
        // for.
        assertEquals("ร้านกาแฟ\nMain Road\nโทร: 021234567\nเลขที่: 42\nลูกค้า: Somchai\nวันที่: 2026-12-16\n"
                + "Coffee 40\nTotal 40\n\n\n", printed());
    }

    @Test
    public void receiptWithoutBodyIsPrintedWithoutIt() throws Exception {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Cutting at "&b1=" drops the body, so the header lines are followed directly by the three
        // closing newlines.
        MainActivity activity = open(share(RECEIPT.substring(0, RECEIPT.indexOf("&b1=")))).get();
        found("Printer", "00:11:22:33:44:55");

        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(1);

        assertEquals("ร้านกาแฟ\nMain Road\nโทร: 021234567\nเลขที่: 42\nลูกค้า: Somchai\nวันที่: 2026-12-16\n"
                + "\n\n\n", printed());
    }

    @Test
    public void printerFailureIsShownInAToast() throws Exception {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = open(share(RECEIPT)).get();
        found("Printer", "00:11:22:33:44:55");
        BluetoothSocket socket = printerSocket();
        // Closing the shared socket and setting a connect exception makes the app's connection
        // attempt fail.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Printer refused"));

        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(1);

        // The error toast ends printed's wait with nothing received, and the toast carries the
        // exception's toString.
        assertEquals("", printed());
        assertEquals("java.io.IOException: Printer refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherShareTypesLeaveTheReceiptEmpty() {
        Intent intent = share(RECEIPT).setType("text/html");

        // Only text/plain fills intentinput; any other type leaves it an empty string rather than
        // null.
        assertEquals("", open(intent).get().intentinput);
    }

    @Test
    public void foundDevicesAreListedOnceWithNameAndAddress() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = open(share(RECEIPT)).get();

        found("Kitchen", "00:11:22:33:44:55");
        found("Front", "66:77:88:99:AA:BB");
        // A repeated address must not add a second row, and a device with no name is not listed;
        // rows keep discovery order.
        found("Kitchen", "00:11:22:33:44:55");
        found(null, "12:34:56:78:9A:BC");

        assertEquals(List.of("Bluetooth List", "Kitchen\n00:11:22:33:44:55", "Front\n66:77:88:99:AA:BB"),
                rows(activity));
    }

    @Test
    public void withoutConnectPermissionFoundDevicesAreNotListed() {
        grant(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity activity = open(share(RECEIPT)).get();

        found("Kitchen", "00:11:22:33:44:55");

        // Without CONNECT permission the receiver only shows this toast and the list keeps just
        // its header.
        assertEquals("Permission deny broadcast...", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Bluetooth List"), rows(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textIsRasterizedAsEscPosImage() {
        MainActivity activity = open(share(RECEIPT)).get();
        Bitmap bitmap = activity.textToBitmap("Total 40 บาท", 100);
        int height = bitmap.getHeight();

        byte[] command = activity.decodeBitmap(bitmap);

        assertEquals(100, bitmap.getWidth());
        // The background must be white, so the bottom-right pixel is expected to be blank.
        assertEquals(Color.WHITE, bitmap.getPixel(99, height - 1));
        // The header is GS v 0 with mode 0, then the width in bytes as low and high bytes,
        // ceil(100 / 8) = 13, then the height low and high; for example, a height of 300 gives 44
        // and 1.
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 13, 0, (byte) height, (byte) (height >> 8)},
                Arrays.copyOf(command, 8));
        // Each row takes 13 bytes after the 8-byte header.
        assertEquals(8 + 13 * height, command.length);
        int dark = 0;
        for (int y = 0; y < height; y++) {
            // Going to 104 also checks the four padding bits of each row's last byte, which must
            // be 0 because isDark is false for x of 100 or more.
            for (int x = 0; x < 104; x++) {
                // Bits run most significant first: x = 9 is byte 1 of the row with a shift of 6.
                boolean bit = (command[8 + y * 13 + x / 8] >> (7 - x % 8) & 1) == 1;
                // A pixel counts as dark when its red channel is below 128.
                boolean isDark = x < 100 && Color.red(bitmap.getPixel(x, y)) < 128;
                assertEquals("pixel " + x + "," + y, isDark, bit);
                dark += bit ? 1 : 0;
            }
        }
        // At least one set bit proves the text was actually drawn.
        assertTrue(dark > 0);
    }
}
