package com.bridevia.easythermalprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> listAdapter;
    private ArrayList<String> deviceList = new ArrayList<>();
    String intentinput = "";
    Integer pcnt = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get the intent that started this activity
        Intent intent = getIntent();

        // Get intent action and type
        String action = intent.getAction();
        String type = intent.getType();

        // Check if the intent is for sharing text
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Any other type leaves intentinput empty, so every query parameter lookup finds
            // nothing.
            if ("text/plain".equals(type)) {
                // Handle the shared text
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    intentinput = sharedText;
                }
            }
        }

        Button btnScan = findViewById(R.id.btnScan);
        ListView listView = findViewById(R.id.listView);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceList);
        listView.setAdapter(listAdapter);

        btnScan.setOnClickListener(v -> startScanning());
        btnScan.setVisibility(View.GONE);
        // This header is shorter than 17 characters, so the click guard below ignores it.
        deviceList.add("Bluetooth List");
        listAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            TextView selectedItem = (TextView) view;

            String text = selectedItem.getText().toString();
            // Entries without a trailing MAC address (such as the header) cannot be printed to
            if (text.length() < 17) {
                return;
            }
            // Each device entry ends with a MAC address such as "AA:BB:CC:DD:EE:FF", which is
            // exactly 17 characters after the name and newline.
            String address = text.substring(text.length() - 17);
            Toast.makeText(this, "Connect to printer.", Toast.LENGTH_SHORT).show();
            // Connecting the socket blocks, so the printing runs off the UI thread.
            new Thread(() -> {
                // The shared text is read as a URI, and each receipt field comes from a query
                // parameter; "<br>" in b1 becomes a line break, and a missing parameter prints empty.
                Uri uri = Uri.parse(intentinput);
                String tpr = "";
                tpr += Objects.toString(uri.getQueryParameter("n1"), "")+"\n";
                tpr += Objects.toString(uri.getQueryParameter("n2"), "")+"\n";
                tpr += "โทร: "+Objects.toString(uri.getQueryParameter("n3"), "")+"\n";
                tpr += "เลขที่: "+Objects.toString(uri.getQueryParameter("c1"), "")+"\n";
                tpr += "ลูกค้า: "+Objects.toString(uri.getQueryParameter("c2"), "")+"\n";
                tpr += "วันที่: "+Objects.toString(uri.getQueryParameter("c3"), "")+"\n";
                tpr += Objects.toString(uri.getQueryParameter("b1"), "").replace("<br>","\n");
                printViaBluetooth(address, tpr);
            }).start();
        });


        // Registering receiver to listen for discovered devices
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so that no ACTION_FOUND broadcast is
        // missed.
        registerReceiver(receiver, filter);
        startScanning(); // Start discovery when the activity launches

    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Reading the device name requires BLUETOOTH_CONNECT on newer Android versions.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Permission deny broadcast...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Devices with no name are left out, and the name plus address string keeps the
                // list free of duplicates.
                if (device != null && device.getName() != null) {
                    String deviceInfo = device.getName() + "\n" + device.getAddress();

                    if (!deviceList.contains(deviceInfo)) {
                        deviceList.add(deviceInfo);
                        listAdapter.notifyDataSetChanged(); // Update the list
                    }
                }
            }
        }
    };

    /**
     * Prints one field every 2 seconds on the main looper, with pcnt selecting fields 0 to 5; the
     * chain stops once pcnt reaches 6.
     */
    private void startDelayTask(String address, String tpr) {
        // Create a Handler
        Handler handler = new Handler(Looper.getMainLooper());

        // Delay for 2000ms (2 seconds)
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Task to run after the delay
                Uri uri = Uri.parse(tpr);
                String tprnt = "";
                if(pcnt==0){
                    tprnt = Objects.toString(uri.getQueryParameter("n1"), "");
                }else if(pcnt==1){
                    tprnt = Objects.toString(uri.getQueryParameter("n2"), "");
                }else if(pcnt==2){
                    tprnt = "โทร: " + Objects.toString(uri.getQueryParameter("n3"), "");
                }else if(pcnt==3){
                    tprnt = "เลขที่: " + Objects.toString(uri.getQueryParameter("c1"), "");
                }else if(pcnt==4){
                    tprnt = "ลูกค้า: " + Objects.toString(uri.getQueryParameter("c2"), "");
                }else if(pcnt==5){
                    tprnt = "วันที่: " + Objects.toString(uri.getQueryParameter("c3"), "");
                }
                printViaBluetooth(address, tprnt);
                pcnt++;
                if(pcnt<6) startDelayTask(address, tpr);
            }
        }, 2000);
    }

    @SuppressLint("MissingPermission")
    private void startScanning() {
        // Without the permission it is requested, and discovery starts once the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission fail...", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
            return;
        }
        // A running discovery is cancelled first, so the call restarts the scan.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery(); // Stop if already running
        }
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // BLUETOOTH_SCAN is the first permission asked for; once granted, the scan starts.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver); // Unregister receiver when activity is destroyed
    }



    public void printViaBluetooth(String bluetoothAddress, String txt) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        UUID sppUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Common SPP UUID

        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
            socket = device.createRfcommSocketToServiceRecord(sppUUID);
            socket.connect();

            OutputStream outputStream = socket.getOutputStream();

            // TIS-620 is a single-byte Thai charset. The three extra line feeds advance the paper
            // past the text. An unsupported charset throws, and the catch below handles it.
            outputStream.write((txt + "\n\n\n").getBytes("TIS-620")); // Ensure correct encoding, required for thai language
            outputStream.flush();
            socket.close();

        } catch (Exception e) {
            e.printStackTrace();
            // May be called from a background thread, so the toast is shown on the UI thread
            runOnUiThread(() -> Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show());
            // A failed connect or write leaves the socket open, so it is closed here.
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) { }
            }
        }
    }



    public Bitmap textToBitmap(String text, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24); // Adjust font size if needed
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);

        // Use StaticLayout for multi-line text support
        StaticLayout staticLayout = new StaticLayout(text, new TextPaint(paint), width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // The canvas is filled white first, so only the drawn text reads as dark when it is
        // converted to raster bits.
        Bitmap bitmap = Bitmap.createBitmap(width, staticLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        staticLayout.draw(canvas);

        return bitmap;
    }

    public byte[] decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int offset = 0;
        // Each row takes ceil(width/8) bytes. For example, width 384 gives 48 bytes per row, and
        // 100 rows give 4800 bytes plus the 8-byte header.
        byte[] command = new byte[((width + 7) / 8) * height + 8]; // 8 bytes for GS v 0 command

        // Start GS v 0 command for ESC/POS raster image
        command[offset++] = 0x1D;
        command[offset++] = 0x76;
        command[offset++] = 0x30;
        command[offset++] = 0x00; // Normal density
        // Width in bytes and height in dots are sent little-endian. For example, height 300 is
        // sent as 44 then 1.
        command[offset++] = (byte) ((width + 7) / 8 % 256);
        command[offset++] = (byte) ((width + 7) / 8 / 256);
        command[offset++] = (byte) (height % 256);
        command[offset++] = (byte) (height / 256);

        // Convert bitmap pixels to monochrome data, using the red channel as the monochrome value
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < (width + 7) / 8; x++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = x * 8 + bit;
                    // A pixel whose red value is below 128 prints as a dot, and the leftmost pixel
                    // is the most significant bit. Padding bits past the width stay 0.
                    if (px < width && Color.red(bitmap.getPixel(px, y)) < 128) {
                        value |= (1 << (7 - bit));
                    }
                }
                command[offset++] = (byte) value;
            }
        }
        return command;
    }

}
