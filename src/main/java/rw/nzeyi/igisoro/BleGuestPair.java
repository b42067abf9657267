/*
 * Lets this device join a game as a guest: it scans over BLE for host devices, shows each newly
 * seen host on one of up to eight buttons, and connects to the host the user taps. onStart checks
 * the adapter and either asks the user to turn Bluetooth on or calls onBLEReady, which sets up the
 * shared guest player in BleGattPlayers and starts the scan; the permission and enable-request
 * results also lead back into onBLEReady. Scan results reach addNewPlayerDevice on the UI thread,
 * which fills hosts and playerButtons at the same index, so a button's position picks the host to
 * connect to. A successful connection opens GameActivity in BLE GATT mode as the client, and a
 * failed one restores the buttons and scans again. Alongside this, the ads consent flow runs, and
 * a banner is loaded once both the SDK is initialized and the first layout has happened.
 */
package rw.nzeyi.igisoro;

import android.Manifest;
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
import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import rw.nzeyi.igisoro.model.BleGattPlayers;
import rw.nzeyi.igisoro.model.IGattService;

/**
 * Guest device pairing with a host Android device over BLE.
 */
public class BleGuestPair extends Activity {

    /**
     * System Bluetooth service, read in onCreate; its adapter is checked in onStart, in
     * onRequestPermissionsResult and again in onDestroy.
     */
    private BluetoothManager bleManager;
    /**
     * Set on the first call, so the ads SDK is initialized at most once even though both the
     * consent callback and onCreate may call initializeMobileAdsSdk.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Becomes true on the first global layout of the ad view; banners are only requested after
     * that point.
     */
    private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Count of hosts shown so far, from 0 to 8; it is the next free slot in playerButtons and
     * hosts, and the bound for the selection loops.
     */
    private int totalPlayers = 0;
    /**
     * The eight host buttons; slot i shows hosts.get(i).
     */
    private final Button[] playerButtons = new Button[8];
    private final boolean[] enabledButtons = new boolean[8];
    /**
     * Addresses already added, so a host reported again by the scan does not take a second button.
     */
    private final Set<String> discoveredAddresses = new HashSet<>();
    /**
     * Hosts in discovery order, indexed the same as the buttons.
     */
    private final List<BluetoothPeripheral> hosts = new ArrayList<>();

    /**
     * Finds the tapped button's slot by view id among the filled slots; for example, tapping the
     * third filled button gives selection 2 and connects to hosts.get(2). A click from any other
     * view leaves selection at -1 and does nothing.
     */
    private final View.OnClickListener playerSelectionListener = v -> {
        int selection = -1;
        for (int i = 0; i < totalPlayers; i++) {
            if (playerButtons[i].getId() == v.getId()) {
                selection = i;
                break;
            }
        }
        if (selection != -1) {
            // Hides every other host so only the chosen one stays visible while connecting.
            for (int i = 0; i < totalPlayers; i++) {
                if (selection != i) {
                    playerButtons[i].setVisibility(View.INVISIBLE);
                } else {
                    playerButtons[i].setVisibility(View.VISIBLE);
                }
            }
            findViewById(R.id.connectionProgress).setVisibility(View.VISIBLE);
            // Scanning stops before connecting, so no new host buttons appear during the attempt.
            BleGattPlayers.remoteBleGattServerPlayer.stopScanning();
            BleGattPlayers.remoteBleGattServerPlayer.connect(hosts.get(selection),
                    (peripheral, success) -> {
                // On failure every host is shown again and scanning restarts, so the user can
                // retry or choose another host.
                if (!success) {
                    for (int i = 0; i < totalPlayers; i++)
                        playerButtons[i].setVisibility(View.VISIBLE);
                    findViewById(R.id.connectionProgress).setVisibility(View.INVISIBLE);
                    onBLEReady();
                } else {
                    Intent intent = new Intent(this, GameActivity.class);
                    // With NO_HISTORY, GameActivity is not kept in the back stack once the user
                    // leaves it; finish() below removes this pairing screen as well.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_BLE_GATT);
                    // Marks this device as the client side of the GATT link, with the chosen host
                    // as the server.
                    intent.putExtra("PLAYER_TYPE", IGattService.CLIENT_TYPE);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guest_pair);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Starts with no known hosts; addNewPlayerDevice fills both collections together.
        hosts.clear();
        discoveredAddresses.clear();
        // The permission request is asynchronous and its answer arrives in
        // onRequestPermissionsResult, so onCreate only logs and carries on.
        if (dontHaveBlePermissionsThenGetThem(this)) {
            Log.i(TAG, "@onCreate: No BLE permissions.");
        }
        bleManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bleManager.getAdapter() == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
        playerButtons[0] = findViewById(R.id.player1Btn);
        playerButtons[1] = findViewById(R.id.player2Btn);
        playerButtons[2] = findViewById(R.id.player3Btn);
        playerButtons[3] = findViewById(R.id.player4Btn);
        playerButtons[4] = findViewById(R.id.player5Btn);
        playerButtons[5] = findViewById(R.id.player6Btn);
        playerButtons[6] = findViewById(R.id.player7Btn);
        playerButtons[7] = findViewById(R.id.player8Btn);
        // All eight buttons share one listener; enabledButtons starts false and turns true only
        // for slots filled by addNewPlayerDevice.
        for (int i = 0; i < 8; i++) {
            playerButtons[i].setOnClickListener(playerSelectionListener);
            enabledButtons[i] = false;
        }
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // Gather consent, then initialize ads and refresh the menu as needed.
        googleMobileAdsConsentManager.gatherConsent(
                this,
                consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        Log.w(TAG, String.format("%s: %s",
                                consentError.getErrorCode(), consentError.getMessage()));
                    }
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initializeMobileAdsSdk();
                    }
                    if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                        // Regenerate the options menu to include a privacy setting.
                        invalidateOptionsMenu();
                    }
                });
        // Initialize the ads SDK right away if consent already allows requesting ads.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }
        // Runs on every layout pass, but getAndSet lets only the first one through, so the banner
        // is requested from here at most once; if ads are not yet allowed, initializeMobileAdsSdk
        // requests it later because the flag is already set.
        findViewById(R.id.adView).getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    if (initialLayoutComplete.getAndSet(true)) {
                        return;
                    }
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        loadBanner();
                    }
                });
    }

    //BLE Stuff

    //Checking BLE permissions
    //-------------------------------------------------------------------------------------------

    boolean haveBlePermissions(Activity activity) {
        // From Android 12 (API level S) the runtime Bluetooth scan, connect and advertise
        // permissions apply; older versions use the legacy Bluetooth and location set. The result
        // is true only when every permission in the chosen array is granted, so a single denial
        // makes it false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean allAllowed = true;
            for (String permission : ANDROID_12_BLE_PERMISSIONS) {
                allAllowed = allAllowed && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
            return allAllowed;
        } else {
            boolean allAllowed = true;
            for (String permission : OLD_BLE_PERMISSIONS) {
                allAllowed = allAllowed && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
            return allAllowed;
        }
    }


    //invoke the permission request
    boolean dontHaveBlePermissionsThenGetThem(Activity activity) {
        // Returns false when every permission is already granted, meaning nothing is missing.
        if (haveBlePermissions(activity)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, OLD_BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);
        }
        // requestPermissions returns while the dialog is still showing, so this check usually
        // still sees the missing permissions and returns true; the user's answer arrives later in
        // onRequestPermissionsResult.
        return !haveBlePermissions(activity);
    }

    /**
     * Runs each time the screen becomes visible, including after onStop has stopped the scan; if
     * Bluetooth is off it asks the system to enable it and waits for onActivityResult, otherwise
     * it starts scanning at once.
     */
    public void onStart() {
        super.onStart();
        //Ensure bluetooth is enabled
        if (!bleManager.getAdapter().isEnabled()) {
            if (dontHaveBlePermissionsThenGetThem(this)) {
                Log.e(TAG, "Don't have BLE permissions!");
                return;
            }
            try {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BLE_ENABLE_BLUETOOTH_REQUEST_CODE);
            } catch (SecurityException e) {
                Log.e(TAG, "BLE ERROR", e);
            }
        } else {
            //BLE initialisations
            onBLEReady();
        }
    }

    void onBLEReady() {
        if (dontHaveBlePermissionsThenGetThem(this)) {
            Log.e(TAG, "Don't have BLE permissions!");
            return;
        }
        // Sets up BleGattPlayers.remoteBleGattServerPlayer, which the scan below and the button
        // listener both use.
        BleGattPlayers.initGuestPlayers(this, false, (byte) 0);
        // Wrapped in runOnUiThread so the view change happens on the UI thread whichever thread
        // calls this method.
        runOnUiThread(() -> findViewById(R.id.progressBar).setVisibility(View.VISIBLE));
        // Each successful scan result is posted to the UI thread, where addNewPlayerDevice drops
        // duplicates and anything beyond eight hosts.
        BleGattPlayers.remoteBleGattServerPlayer.startScanning((peripheral, success) -> {
            if (success) {
                runOnUiThread(() -> addNewPlayerDevice(peripheral));
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled here; declining closes the screen, since no
        // host can be found with Bluetooth off.
        if (requestCode == BLE_ENABLE_BLUETOOTH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onBLEReady();
            } else {
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, "Bluetooth not enabled. Leaving...", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BLE_PERMISSIONS_REQUEST_CODE) {
            // Three outcomes: permissions granted with Bluetooth off asks to enable it, granted
            // with Bluetooth on starts scanning, and anything else stays idle with a message.
            if (haveBlePermissions(this) && !bleManager.getAdapter().isEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLE_ENABLE_BLUETOOTH_REQUEST_CODE);
            } else if (haveBlePermissions(this)) {
                onBLEReady();
            } else {
                Log.d(TAG, "Bluetooth Discovery not allowed");
                Toast.makeText(this, "Please allow BlueTooth permissions to enable 2 DEVICES mode.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart scans again when the screen comes back.
        if (BleGattPlayers.remoteBleGattServerPlayer != null && haveBlePermissions(this))
            BleGattPlayers.remoteBleGattServerPlayer.stopScanning();
    }

    //Finish on BLE
    //--------------
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan still running when the screen is destroyed; stopScanning is guarded
        // against SecurityException like the other Bluetooth calls.
        if (bleManager.getAdapter() != null) {
            if (dontHaveBlePermissionsThenGetThem(this)) {
                Log.e(TAG, "Don't have BLE permissions!");
                return;
            }
            try {
                if (BleGattPlayers.remoteBleGattServerPlayer != null) {
                    BleGattPlayers.remoteBleGattServerPlayer.stopScanning();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "BLE ERROR", e);
            }
        }
    }

    private final Object mutex = new Object();

    private void addNewPlayerDevice(BluetoothPeripheral peripheral) {
        // The mutex makes the capacity check, the duplicate check and the filling of a slot act as
        // one step.
        synchronized (mutex) {
            // Once all eight buttons hold hosts, further results are ignored.
            if (totalPlayers >= 8) {
                return;
            }
            if (discoveredAddresses.contains(peripheral.getAddress())) {
                return;
            }
            discoveredAddresses.add(peripheral.getAddress());
            hosts.add(peripheral);
            if (dontHaveBlePermissionsThenGetThem(this)) {
                Log.e(TAG, "Don't have BLE permissions!");
                return;
            }
            try {
                String hostName = peripheral.getName();
                // An empty name falls back to the first five characters of the address in upper
                // case; for example, address "aa:bb:cc:dd:ee:ff" gives "AA:BB".
                if (hostName.length() < 1) {
                    hostName = peripheral.getAddress().substring(0, 5).toUpperCase();
                }
                playerButtons[totalPlayers].setText(hostName);
                playerButtons[totalPlayers].setEnabled(true);
                playerButtons[totalPlayers].setVisibility(View.VISIBLE);
                enabledButtons[totalPlayers] = true;
                // totalPlayers advances only after the button is filled, so the selection loops
                // only see slots that are ready.
                totalPlayers++;
                Log.e(TAG, "Added new host device: " + peripheral.getName() + "/"
                        + peripheral.getAddress());
                // With all eight buttons in use, the spinner hides and scanning stops, since no
                // further host could be shown.
                if (totalPlayers >= 8) {
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    BleGattPlayers.remoteBleGattServerPlayer.stopScanning();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "BLE ERROR", e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // Visible only if privacy options are required; the consent callback asks again.
        menu.findItem(R.id.action_more).setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle option Menu selection
        View menuItemView = findViewById(item.getItemId());
        PopupMenu popup = new PopupMenu(this, menuItemView);
        popup.getMenuInflater()
                .inflate(R.menu.popup_menu, popup.getMenu());
        popup.show();
        // Handle popup option selection.
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            // Only the privacy settings entry is handled; a form error is shown as a toast, and
            // any other entry returns false.
            if (id == R.id.privacy_settings) {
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

    /** Load a banner ad. */
    private void loadBanner() {
        // Create an ad request.
        AdView adView = findViewById(R.id.adView);
        // A default request with no extra targeting.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /** Called only once when initializing mobile ads sdk */
    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller gets past this check.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The banner loads here or in the check below, whichever finds the first layout
                // already done; if layout has not happened yet, the layout listener in onCreate
                // loads it instead.
                if (initialLayoutComplete.get()) {
                    loadBanner();
                }
            }
        });

        if (initialLayoutComplete.get()) {
            loadBanner();
        }
    }

    private static final String TAG = "igisoro";
    /**
     * Permission sets chosen by SDK level in haveBlePermissions and
     * dontHaveBlePermissionsThenGetThem.
     */
    private static final String[] OLD_BLE_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request codes that route replies: this one is matched in onRequestPermissionsResult, and the
     * enable-Bluetooth code below in onActivityResult.
     */
    private static final int BLE_PERMISSIONS_REQUEST_CODE = 6;
    private static final int BLE_ENABLE_BLUETOOTH_REQUEST_CODE = 4;
}
