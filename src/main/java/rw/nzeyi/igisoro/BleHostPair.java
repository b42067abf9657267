package rw.nzeyi.igisoro;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.welie.blessed.BluetoothCentral;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import rw.nzeyi.igisoro.model.BleGattPlayers;
import rw.nzeyi.igisoro.model.IGattService;

public class BleHostPair extends Activity {

    private static final String TAG = "igisoro";

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    // Makes sure the Google Mobile Ads SDK is initialized only once.
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    // Set once the ad view has been laid out for the first time.
    private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);

    /**
     * Counts the filled guest buttons (0 to 8). It is also the index of the next free button.
     */
    private int totalPlayers = 0;

    /**
     * GUI variables
     */
    private final Button[] guests = new Button[8];
    /**
     * Entry k is true once guests[k] holds a discovered guest.
     */
    private final boolean[] enabledButtons = new boolean[8];

    /*
      Set of discovered guest device addresses
     */
    private final Set<String> discoveredDevs = new HashSet<>();

    /*
      Discovered guest devices, in the order of their buttons
     */
    private final List<BluetoothCentral> discoveredGuests = new ArrayList<>();

    private BluetoothManager bluetoothManager = null;

    /**
     * The two request codes tell onActivityResult and onRequestPermissionsResult which request
     * they are answering.
     */
    private static final int BLE_ENABLE_BLUETOOTH_REQUEST_CODE = 4;

    private static final int BLE_PERMISSIONS_REQUEST_CODE = 6;

    private static final String[] OLD_BLE_PERMISSIONS = {
            ACCESS_FINE_LOCATION,
            BLUETOOTH,
            BLUETOOTH_ADMIN,
            ACCESS_COARSE_LOCATION
    };

    private final static String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            BLUETOOTH_SCAN,
            BLUETOOTH_CONNECT,
            BLUETOOTH_ADVERTISE,
            ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION
    };

    /**
     * True only when every permission in the set for this API level is granted. S is Android 12,
     * API 31, where the BLUETOOTH_* runtime permissions replace BLUETOOTH and BLUETOOTH_ADMIN.
     */
    boolean haveBlePermissions(Activity activity) {
        boolean gotPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Check BT permissions for Android 12+
            for (String permission : ANDROID_12_BLE_PERMISSIONS) {
                // Check for permissions
                gotPermissions = gotPermissions && (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        else {
            // Check BT permissions for Android 12-
            for (String permission : OLD_BLE_PERMISSIONS) {
                // Check for permissions
                gotPermissions = gotPermissions && (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
            }
        }
        return gotPermissions;
    }

    /**
     * Requests BLE permissions if they're missing
     *
     * @param activity for context
     * @return true if the permissions are still missing
     */
    boolean dontHaveBlePermissionsThenGetThem(Activity activity) {
        // Returns false without prompting when every permission is already granted.
        if (haveBlePermissions(activity))
            return false;

        // Request the BLE permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);
        else
            ActivityCompat.requestPermissions(activity, OLD_BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);

        // requestPermissions only shows the dialog and returns at once. The answer arrives in
        // onRequestPermissionsResult, which calls onBLEReady if everything was granted.
        return !haveBlePermissions(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call the superclass method first
        super.onCreate(savedInstanceState);

        setContentView(R.layout.host_pair);

        // Disable portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        /*
          Initialize the GUI
         */
        discoveredDevs.clear();
        discoveredGuests.clear();

        // Checking for runtime permissions (Android 6.0 and above)
        if (dontHaveBlePermissionsThenGetThem(this))
            Log.i(TAG, "@onCreate: No BLE permissions.");

        guests[0] = findViewById(R.id.player1Btn);
        guests[1] = findViewById(R.id.player2Btn);
        guests[2] = findViewById(R.id.player3Btn);
        guests[3] = findViewById(R.id.player4Btn);
        guests[4] = findViewById(R.id.player5Btn);
        guests[5] = findViewById(R.id.player6Btn);
        guests[6] = findViewById(R.id.player7Btn);
        guests[7] = findViewById(R.id.player8Btn);
        // This loop covers the 8 buttons and clears their guest flags.
        for (int k=0; k<8; k++) {
            guests[k].setOnClickListener(clickStartGameListener);
            enabledButtons[k] = false;
        }

        bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        /*
          Make sure we have a bluetooth adapter first
         */
        if (bluetoothManager.getAdapter() == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Gather consent before initializing the Google Mobile Ads SDK.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(this, error -> {
            if (error != null) {
                // Consent not obtained in current session.
                Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
            }

            if (googleMobileAdsConsentManager.canRequestAds()) {
                initializeMobileAdsSdk();
            }

            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                // Regenerate the options menu to include a privacy setting.
                invalidateOptionsMenu();
            }
        });

        // Try to load ads using consent obtained in a previous session.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }

        // Use ViewTreeObserver to load the ad only once the initial layout is complete.
        View adContainerView = findViewById(R.id.adView);
        adContainerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        () -> {
                            // Check if the initial layout has been completed.
                            if (!initialLayoutComplete.getAndSet(true)) {
                                // Load a banner ad if the Mobile Ads SDK is ready.
                                if (googleMobileAdsConsentManager.canRequestAds()) {
                                    loadBanner();
                                }
                            }
                        });
    }

    @Override
    public void onStart() {
        // Ask the user to enable Bluetooth if it's off, otherwise start hosting.
        super.onStart();
        // onStart runs every time the activity becomes visible, not only after onCreate.
        if (!bluetoothManager.getAdapter().isEnabled()) {
            // Checking for runtime permissions (Android 6.0 and above)
            if (dontHaveBlePermissionsThenGetThem(this)) {
                Log.e(TAG, "Don't have BLE permissions!");
                return;
            }
            try {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BLE_ENABLE_BLUETOOTH_REQUEST_CODE);
            } catch (SecurityException ex) {
                Log.e(TAG, "BLE ERROR", ex);
            }
        } else {
            onBLEReady();
        }
    }

    void onBLEReady() {
        // Checking for runtime permissions (Android 6.0 and above)
        if (dontHaveBlePermissionsThenGetThem(this)) {
            Log.e(TAG, "Don't have BLE permissions!");
            return;
        }

        // Initializes the host players with local player 0
        BleGattPlayers.initHostPlayers(this, false, (byte) 0);
        // Advertising stops on the first connection, so each run of onBLEReady admits one guest at
        // a time. The button change is posted with runOnUiThread so the views are touched on the
        // UI thread, whatever thread the callback runs on.
        BleGattPlayers.localBleGattServerPlayer.startAdvertising((central, connected) -> {
            if (connected) {
                BleGattPlayers.localBleGattServerPlayer.stopAdvertising();
                BleHostPair.this.runOnUiThread(() -> {
                    addNewPlayerDevice(central);
                });
            }
        });

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        /*
          Arriving here after asking the user to enable Bluetooth
         */
        if (requestCode == BLE_ENABLE_BLUETOOTH_REQUEST_CODE) {
            // RESULT_OK comes back only when the user actually turned Bluetooth on.
            if (resultCode == RESULT_OK)
                onBLEReady();
            else {
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, "Bluetooth not enabled. Leaving...", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        /* Arriving here after asking for permissions.
         */
        if (requestCode == BLE_PERMISSIONS_REQUEST_CODE) {
            // All permissions are checked again instead of reading grantResults, so a partial
            // grant still counts as a refusal.
            if (haveBlePermissions(this) && !bluetoothManager.getAdapter().isEnabled())
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLE_ENABLE_BLUETOOTH_REQUEST_CODE);
            else if (haveBlePermissions(this))
                onBLEReady();
            else {
                Log.d(TAG, "Bluetooth Discovery not allowed");
                Toast.makeText(this, "Please allow BlueTooth permissions to enable 2 DEVICES mode.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The server player may never have been created if Bluetooth stayed off or permissions
        // were refused.
        if (BleGattPlayers.localBleGattServerPlayer != null)
            BleGattPlayers.localBleGattServerPlayer.stopAdvertising();
        super.onDestroy();
    }

    private void addNewPlayerDevice(BluetoothCentral central) {
        // mutex is declared further down, but field initializers run when the object is built,
        // before onCreate. It is therefore never null here.
        synchronized (mutex) {
            // The cap of 8 matches the guests and enabledButtons arrays, so totalPlayers can
            // never index past them. An address already in discoveredDevs is ignored, so a
            // central that reconnects does not get a second button.
            if (totalPlayers < 8 && !discoveredDevs.contains(central.getAddress())) {
                discoveredDevs.add(central.getAddress());
                // Add to BluetoothCentrals
                discoveredGuests.add(central);
                // Checking for runtime permissions (Android 6.0 and above)
                if (dontHaveBlePermissionsThenGetThem(this)) {
                    Log.e(TAG, "Don't have BLE permissions!");
                    return;
                }
                try {
                    // Fall back to the start of the address when the device has no name
                    String label = central.getName();
                    // Worked example: an address "aa:bb:cc:dd:ee:ff" gives the label "AA:BB".
                    if (label.length() < 1) label = central.getAddress().substring(0, 5).toUpperCase();
                    // onClick looks up discoveredGuests by the button's index, so guest i must
                    // sit in discoveredGuests at index i and on guests[i]. Keep additions in step
                    // with totalPlayers.
                    guests[totalPlayers].setText(label);
                    guests[totalPlayers].setEnabled(true);
                    guests[totalPlayers].setVisibility(View.VISIBLE);
                    enabledButtons[totalPlayers] = true;
                    totalPlayers++;
                    Log.e(TAG, "Added new guest device: " + central.getName()+"/"+central.getAddress());
                } catch (SecurityException ex) {
                    Log.e(TAG, "BLE ERROR", ex);
                }
            }
        }
    }

     /*
      * Starts the game with the selected guest device.
      */
    private final View.OnClickListener clickStartGameListener = new View.OnClickListener() {
        @SuppressLint("MissingPermission")
        public void onClick(View v) {
            int guestNo = -1;

            // Only the first totalPlayers buttons hold guests. A click on any other button leaves
            // guestNo at -1 and does nothing.
            for (int i=0; i<totalPlayers; i++) {
                if (guests[i].getId() == v.getId()) {
                    guestNo = i;
                    break;
                }
            }
            if (guestNo != -1) {
                // The remote address must be set before GameActivity starts, because nothing else
                // passes the chosen guest along.
                BleGattPlayers.remoteBleGattClientPlayer.address = discoveredGuests.get(guestNo).getAddress();
                Intent intent = new Intent(BleHostPair.this, GameActivity.class);
                // Keep GameActivity out of the history stack
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Set the play mode and the local player type
                intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_BLE_GATT);
                // SERVER_TYPE is a byte, so the receiver has to read it with getByteExtra.
                intent.putExtra("PLAYER_TYPE", IGattService.SERVER_TYPE);
                startActivity(intent);

                // Finishing here means that leaving the game does not return to pairing.
                finish();
            }
        }
    };


    /**
     * Thread management using system lock
     */
    private final Object mutex = new Object();

    /*
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // Visible only if privacy options are required; the consent callback asks again.
        menu.findItem(R.id.action_more).setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        View menuItemView = findViewById(item.getItemId());
        PopupMenu popup = new PopupMenu(this, menuItemView);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(
                menuItem -> {
                    if (menuItem.getItemId() == R.id.privacy_settings) {
                        // Handle changes to user consent.
                        googleMobileAdsConsentManager.showPrivacyOptionsForm(
                                this,
                                formError -> {
                                    if (formError != null) {
                                        Toast.makeText(this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        return true;
                    }
                    return false;
                });
        return super.onOptionsItemSelected(item);
    }

    /** Loads a banner ad into the ad view. */
    private void loadBanner() {
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initializeMobileAdsSdk() {

        // Consent may become available in the callback of gatherConsent and also from a previous
        // session. This guard makes sure MobileAds.initialize is called only once.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Load an ad if the layout is complete.
                if (initialLayoutComplete.get()) {
                    loadBanner();
                }
            }
        });

        // Load an ad if the activity is already laid out.
        if (initialLayoutComplete.get()) {
            loadBanner();
        }
    }
}
