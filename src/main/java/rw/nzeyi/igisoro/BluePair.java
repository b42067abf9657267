package rw.nzeyi.igisoro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluePair extends Activity {

	private static final int BLE_ENABLE_BLUETOOTH_REQUEST_CODE = 4;
	/**
	 * The two request codes must differ so that onActivityResult and onRequestPermissionsResult
	 * can tell their requests apart.
	 */
	private static final int BLE_PERMISSIONS_REQUEST_CODE = 6;
	private static final String TAG = "igisoro";
	/**
	 * Used below API level S. From S on, the set below is requested instead.
	 */
	private final static String[] OLD_BLE_PERMISSIONS =
			{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN};
	private final static String[] ANDROID_12_BLE_PERMISSIONS =
			{Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_ADVERTISE};

	public static String EXTRA_DEVICE_ADDRESS = "opponent_device_address";
	public static String CONNECTION_MODE = "connection_mode";
	public static String MODE_HOST = "HOST";
	public static String MODE_GUEST = "GUEST";

	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
	private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The number of filled slots, from 0 to 8. Slots 0 to totalPlayers-1 hold valid addresses and
	 * buttons.
	 */
	private int totalPlayers = 0;
	private final String[] playerAddresses = new String[8];
	private final Button[] playerButtons = new Button[8];
	/**
	 * Records whether each slot should be enabled once discovery ends. Repeated addresses are set
	 * false.
	 */
	private final boolean[] enabledButtons = new boolean[8];

	boolean discovering = false;

	/**
	 * Maps the clicked button back to its slot index by view id. Clicks are ignored until
	 * discovery finishes, because buttons are still disabled then.
	 */
	private final View.OnClickListener playerSelectionListener = view -> {
		if (discovering) {
			// Don't allow clicks while discovering as buttons are being disabled.
			return;
		}
		int playerId;
		for (playerId = 0; playerId < totalPlayers; ++playerId) {
			if (playerButtons[playerId].getId() == view.getId()) {
				break;
			}
		}
		// The loop ran off the end, so the clicked view is not a filled slot and no dialog opens.
		if (playerId == totalPlayers) {
			playerId = -1;
		}
		if (playerId != -1) {
			showConnectionDialog(playerId);
		}
	};

	private final Object mutex = new Object();
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					// A permission is needed to read the device's name and address. Without it,
					// this device is skipped and the request is raised.
					if (dontHaveBlePermissionsThenGetThem(BluePair.this)) {
						// doDiscovery() will be called when user responds
						return;
					}
					try {
						Log.d(TAG, "Found device (" + device.getName() + ") with UUIDS : " + Arrays.toString(device.getUuids()));
						// Devices without a name are skipped because the button shows the name as
						// its label.
						if (device.getName() != null) {
							addNewPlayerDevice(device);
						}
					} catch (SecurityException e) {
						Log.e(TAG, "BLE ERROR", e);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				onEndDiscovery();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blue_pair);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		playerButtons[0] = findViewById(R.id.player1Btn);
		playerButtons[1] = findViewById(R.id.player2Btn);
		playerButtons[2] = findViewById(R.id.player3Btn);
		playerButtons[3] = findViewById(R.id.player4Btn);
		playerButtons[4] = findViewById(R.id.player5Btn);
		playerButtons[5] = findViewById(R.id.player6Btn);
		playerButtons[6] = findViewById(R.id.player7Btn);
		playerButtons[7] = findViewById(R.id.player8Btn);
		for (int i = 0; i < 8; ++i) {
			playerButtons[i].setOnClickListener(playerSelectionListener);
			enabledButtons[i] = false;
		}

		// Set result CANCELED
		setResult(Activity.RESULT_CANCELED);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the default local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		}

		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
		googleMobileAdsConsentManager.gatherConsent(
				this,
				consentError -> {
					if (consentError != null) {
						// Consent not obtained in current session.
						Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
					}

					// Attempt to initialize the Mobile Ads SDK.
					if (googleMobileAdsConsentManager.canRequestAds()) {
						initializeMobileAdsSdk();
					}

					if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
						// Regenerate the options menu to include a privacy setting.
						invalidateOptionsMenu();
					}
				}
		);

		// Attempt to load ads using consent obtained in the previous session.
		if (googleMobileAdsConsentManager.canRequestAds()) {
			// This uses consent kept from a previous session, so ads can start before the current
			// consent check returns.
			initializeMobileAdsSdk();
		}

		// Wait until the ad view is laid out before loading the banner.
		View adContainerView = findViewById(R.id.adView);
		adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
				() -> {
					// getAndSet lets only the first layout pass load the banner, and only if ads
					// may be requested. Later layouts do nothing.
					if (!initialLayoutComplete.getAndSet(true) && googleMobileAdsConsentManager.canRequestAds()) {
						loadBanner();
					}
				});
	}

	/**
	 * True only if every permission in the set for this API level is granted.
	 */
	boolean haveBlePermissions(Activity activity) {
		boolean hasBlePermissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			hasBlePermissions = true;
			for (String permission : ANDROID_12_BLE_PERMISSIONS) {
				// Manifest.permission.BLUETOOTH_SCAN Manifest.permission.BLUETOOTH_CONNECT Manifest.permission.BLUETOOTH_ADVERTISE
				hasBlePermissions = hasBlePermissions && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
			}
		} else {
			hasBlePermissions = true;
			for (String permission : OLD_BLE_PERMISSIONS) {
				// Manifest.permission.ACCESS_FINE_LOCATION Manifest.permission.BLUETOOTH Manifest.permission.BLUETOOTH_ADMIN
				hasBlePermissions = hasBlePermissions && ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
			}
		}
		return hasBlePermissions;
	}

	/**
	 * @return : Whether the user has given permissions.
	 * If permissions were given, it returns false, to enable the calling activity to continue.
	 * If permissions were not given (yet), it returns true - asks permissions (maybe for first time), and once done, the activity receives onRequestPermissionsResult which may again call your activity.
	 */
	boolean dontHaveBlePermissionsThenGetThem(Activity activity) {
		if (haveBlePermissions(activity)) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			ActivityCompat.requestPermissions(activity,
					ANDROID_12_BLE_PERMISSIONS,
					BLE_PERMISSIONS_REQUEST_CODE);
		} else {
			ActivityCompat.requestPermissions(activity,
					OLD_BLE_PERMISSIONS,
					BLE_PERMISSIONS_REQUEST_CODE);
		}
		// requestPermissions only shows the prompt and returns at once, so this re-check is
		// normally still false. Callers then stop and resume from onRequestPermissionsResult. It
		// returns false here only if the permissions were already granted by the time of the
		// re-check.
		return !haveBlePermissions(activity);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Make sure Bluetooth is enabled
		if (!mBluetoothAdapter.isEnabled()) {
			if (dontHaveBlePermissionsThenGetThem(BluePair.this)) {
				// When user responds, onRequestPermissionsResult(...) will be called
				return;
			}
			try {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, BLE_ENABLE_BLUETOOTH_REQUEST_CODE);
				// the returned value will be checked in onActivityResult(...)
			} catch (SecurityException e) {
				Log.e(TAG, "BLE ERROR", e);
			}
		} else {
			// CAREFUL : Make sure discoverability (done first) and then discovery are mutually exclusive.
			ensureDiscoverable();
			doDiscovery();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case BLE_ENABLE_BLUETOOTH_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// CAREFUL : Make sure discoverability (done first) and then discovery are mutually exclusive.
					ensureDiscoverable();
					doDiscovery();
				} else {
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, "Bluetooth not enabled. Leaving...", Toast.LENGTH_SHORT).show();
					finish();
				}
		}
	}

	/**
	 * After Bluetooth scanning ends.
	 */
	void onEndDiscovery() {
		discovering = false;
		((TextView)findViewById(R.id.playWith)).setText(R.string.play_with);
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		// Slots are added disabled while scanning. Only here do they take the state kept in
		// enabledButtons, so repeated addresses stay disabled.
		for (int i = 0; i < totalPlayers; ++i) {
			if (enabledButtons[i]) {
				playerButtons[i].setEnabled(true);
			} else {
				playerButtons[i].setEnabled(false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister broadcast listeners, before the early returns below
		this.unregisterReceiver(mReceiver);

		// Make sure we're not doing discovery anymore
		if (mBluetoothAdapter != null) {
			if (dontHaveBlePermissionsThenGetThem(BluePair.this)) {
				return;
			}
			try {
				mBluetoothAdapter.cancelDiscovery();
				onEndDiscovery();
			} catch (SecurityException e) {
				Log.e(TAG, "BLE ERROR", e);
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case BLE_PERMISSIONS_REQUEST_CODE:
				// Permissions are re-checked directly rather than read from grantResults. All
				// three must be granted before discovery starts.
				if (haveBlePermissions(BluePair.this) && !mBluetoothAdapter.isEnabled()) {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLE_ENABLE_BLUETOOTH_REQUEST_CODE);
				} else if (haveBlePermissions(BluePair.this)) {
					doDiscovery();
				} else {
					Log.d(TAG, "Bluetooth Discovery not allowed");
					Toast.makeText(this,"Please allow BlueTooth permissions to enable 2 DEVICES mode.", Toast.LENGTH_LONG).show();
				}
		}
	}

	/**
	 * Make this device discoverable for 300 seconds (5 minutes).
	 */
	private void ensureDiscoverable() {
		if (dontHaveBlePermissionsThenGetThem(BluePair.this)) {
			return;
		}
		try {
			if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				// The discoverable window is 300 seconds. The request is skipped when the device
				// is already connectable and discoverable.
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
				startActivity(discoverableIntent);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "BLE ERROR", e);
		}
	}

	/**
	 * Start device discovery with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (dontHaveBlePermissionsThenGetThem(BluePair.this)) {
			// When user gives permissions, this method will be called again
			return;
		}
		try {
			// If we're already discovering, stop it
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
				onEndDiscovery();

			}
			// Request discover from BluetoothAdapter
			mBluetoothAdapter.startDiscovery();
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			// This stays true until ACTION_DISCOVERY_FINISHED or a cancel calls onEndDiscovery.
			// Until then, slot clicks are ignored.
			discovering = true;
		} catch (SecurityException e) {
			// If the scan could not start, the flag stays false and the spinner is hidden.
			findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			Log.e(TAG, "BLE ERROR", e);
		}
	}

	public void showConnectionDialog(int position) {
		// Initialize the dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so touching outside does not close the dialog. The key listener below
		// handles back instead.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.connection);

		// Initialize the buttons
		Button hostBtn = dialog.findViewById(R.id.hostBtn);
		hostBtn.setOnClickListener(v -> {
			dialog.dismiss();
			Intent intent = new Intent(BluePair.this, GameActivity.class);
			// With NO_HISTORY, the game screen is not kept on the back stack. This screen also
			// finishes, so back will not return to either.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_BLUETOOTH);
			// position is captured when the dialog opens, so the address comes from the slot that
			// was clicked.
			intent.putExtra(EXTRA_DEVICE_ADDRESS, playerAddresses[position]);
			intent.putExtra(CONNECTION_MODE, MODE_HOST);
			startActivity(intent);
			BluePair.this.finish();
		});

		Button guestBtn = dialog.findViewById(R.id.guestBtn);
		guestBtn.setOnClickListener(v -> {
			dialog.dismiss();
			Intent intent = new Intent(BluePair.this, GameActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_BLUETOOTH);
			intent.putExtra(EXTRA_DEVICE_ADDRESS, playerAddresses[position]);
			intent.putExtra(CONNECTION_MODE, MODE_GUEST);
			startActivity(intent);
			BluePair.this.finish();
		});

		// Returning true consumes every key while the dialog is open. Only back does anything, and
		// it dismisses.
		dialog.setOnKeyListener((dia, keyCode, keyEvent) -> {
			if(keyCode==KeyEvent.KEYCODE_BACK){
				dia.dismiss();
			}
			return true;
		});

		dialog.show();
	}

	/**
	 *
	 * @param device the BT device.
	 */
	private void addNewPlayerDevice(BluetoothDevice device) {
		// The mutex guards totalPlayers and the three slot arrays, which are updated together.
		synchronized (mutex) {
			// 8 is the size of the button, address and enabled arrays. Devices found after that
			// are dropped.
			if (totalPlayers >= 8) {
				return;
			}
			if (dontHaveBlePermissionsThenGetThem(BluePair.this)) {
				return;
			}
			try {
				playerButtons[totalPlayers].setText(device.getName());
				playerAddresses[totalPlayers] = device.getAddress();
				playerButtons[totalPlayers].setEnabled(false);
				playerButtons[totalPlayers].setVisibility(View.VISIBLE);
				enabledButtons[totalPlayers] = true;
				/*
				  CAREFUL :
				  The discovery list might contain the same port (MAC address) twice in some cases.
				 */
				// filter out duplicate device entries
				for (int i = 0; i < totalPlayers; ++i) {
					// When an address repeats, the newest slot stays enabled and every earlier
					// slot with that address is disabled. Example: A in slot 0 and again in slot 2
					// leaves slot 0 disabled and slot 2 enabled. Each repeat still uses up one of
					// the 8 slots.
					if (playerAddresses[totalPlayers].equals(playerAddresses[i])) {
						// disable the earlier entry with the same address
						enabledButtons[i] = false;
					}
				}
				totalPlayers++;
				Log.e(TAG, "Added new device: " + device.getName() + "/" + device.getAddress());

				// With every slot filled, further scanning cannot add anything, so discovery is
				// stopped and the UI is reset now.
				if (totalPlayers >= 8) {
					findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					if (mBluetoothAdapter.isDiscovering()) {
						mBluetoothAdapter.cancelDiscovery();
						onEndDiscovery();
					}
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

	// ADMOB ADS
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The popup is anchored to the view that has the selected item's id.
		View menuItemView = findViewById(item.getItemId());
		PopupMenu popup = new PopupMenu(this, menuItemView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu, popup.getMenu());
		popup.show();

		popup.setOnMenuItemClickListener(menuItem -> {
			if (menuItem.getItemId() == R.id.privacy_settings) {
				// Handle changes to user consent.
				googleMobileAdsConsentManager.showPrivacyOptionsForm(
						BluePair.this,
						formError -> {
							if (formError != null) {
								Toast.makeText(BluePair.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
				return true;
			}
			return false;
		});
		return super.onOptionsItemSelected(item);
	}

	/** Called to load an ad in this activity. */
	private void loadBanner() {
		// Create an ad request.
		// Start loading the ad in the background.
		((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
	}

	/** Called to initialize the Mobile Ads SDK. */
	private void initializeMobileAdsSdk() {
		// This can be reached from the consent callback and from onCreate. The flag lets only the
		// first caller initialize.
		if (isMobileAdsInitializeCalled.getAndSet(true)) {
			return;
		}

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(
				this,
				new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
						// Ads SDK can have user consent (previous session) and load the ad.
						if (initialLayoutComplete.get()) {
							loadBanner();
						}
					}
				});
		// The SDK may finish initializing before or after the first layout. Loading here and in
		// the completion callback covers both orders.
		if (initialLayoutComplete.get()) {
			loadBanner();
		}
	}
}
