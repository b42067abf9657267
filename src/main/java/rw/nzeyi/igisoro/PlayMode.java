/*
 * Acts as the landscape main menu that sends each button to a game screen. Single play goes to the
 * difficulty chooser; same-device two-player, assisted and spectacle modes start GameActivity with
 * mode and assisted extras; the learn button opens a web page through ACTION_VIEW. Two-device play
 * first makes sure every runtime Bluetooth permission is granted, using one of two permission sets
 * chosen by SDK level. When a prompt is needed, the click handler stops and
 * onRequestPermissionsResult shows the host/guest dialog after the user answers. Ad consent,
 * one-time SDK initialization and the banner load are coordinated by two AtomicBoolean flags, and
 * a popup from the options menu offers the privacy options form.
 */
package rw.nzeyi.igisoro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayMode extends Activity {

    /**
     * Sent with every permission request and matched in onRequestPermissionsResult, so answers to
     * other requests are ignored.
     */
    private static final int BLE_PERMISSIONS_REQUEST_CODE = 6;
    private static final String TAG = "igisoro";

    /**
     * With this constant true, showBleDialog always takes the GATT host/guest dialog and the
     * BluePair screen is not reached.
     */
    static final boolean USE_GATT = true; // Use GATT instead of OS-layer connection

    /**
     * Used when the device runs below Android 12 (API 31); all three must be granted for
     * haveBlePermissions to return true.
     */
    private static final String[] OLD_BLE_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH, // For general BLE access
            Manifest.permission.BLUETOOTH_ADMIN // For setup and turning on/off BLE
    };

    // Android 12+ (API level 31+) should use this
    private static final String[] ANDROID_12_BLE_PERMISSIONS = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE
    };

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private final AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);

    /**
     * Returns true only when every permission in the set for the running SDK level is granted. The
     * && short-circuits, so once one permission is missing the rest are not checked. Example: on
     * Android 12+, SCAN granted and CONNECT denied gives false.
     */
    boolean haveBlePermissions(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // We are on Android 12 or higher
            boolean havePermissions = true;
            for( String permission : ANDROID_12_BLE_PERMISSIONS) {
                havePermissions = havePermissions &&
                        (ActivityCompat.checkSelfPermission(context, permission) ==
                                PackageManager.PERMISSION_GRANTED); }
            return havePermissions;
        } else { // Old Android
            boolean havePermissions = true;
            for( String permission : OLD_BLE_PERMISSIONS) {
                havePermissions = havePermissions &&
                        (ActivityCompat.checkSelfPermission(context, permission) ==
                                PackageManager.PERMISSION_GRANTED); }
            return havePermissions;
        }
    }

    /**
     * Returns false when the caller may continue at once, and true when it must stop because a
     * permission prompt was issued or permissions are still missing.
     */
    boolean dontHaveBlePermissionsThenGetThem(Activity context) {
        if (haveBlePermissions(context))
            return false; // No need to prompt the user, they have already been given
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(context,
                    ANDROID_12_BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);
        } else { // Old Android
            ActivityCompat.requestPermissions(context,
                    OLD_BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);
        }
        // requestPermissions answers through onRequestPermissionsResult, so a check made right
        // after it generally still sees missing permissions and returns true.
        return !haveBlePermissions(context); // might still be false from an earlier denial
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_mode);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Button singleBtn = findViewById(R.id.singleBtn);
        Button doubleBtn = findViewById(R.id.doubleBtn);
        Button pairBtn = findViewById(R.id.pairBtn);
        Button assistantBtn = findViewById(R.id.assistantBtn);
        Button spectacleBtn = findViewById(R.id.spectacleBtn);
        Button learnBtn = findViewById(R.id.learnBtn);

        // Single play first goes through the level chooser, which sets the difficulty before
        // starting GameActivity.
        singleBtn.setOnClickListener(v -> startActivity(new Intent(PlayMode.this, PlayLevel.class)));
        doubleBtn.setOnClickListener(v -> {
            Intent intent = new Intent(PlayMode.this, GameActivity.class);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_DOUBLE); // but on the same device !!
            startActivity(intent);
        });
        pairBtn.setOnClickListener(v -> {
            // A true result ends the click here; if the user then grants the permissions,
            // onRequestPermissionsResult opens the dialog instead.
            if (dontHaveBlePermissionsThenGetThem(PlayMode.this))
                return; // Ask permissions and try again later when we have them.
            showBleDialog();
        });
        assistantBtn.setOnClickListener(view -> {
            final Intent intent = new Intent(PlayMode.this, GameActivity.class);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_DOUBLE); // but on the same device !!
            // Same two-player mode as the double button, with the assisted flag added.
            intent.putExtra(GameActivity.PARAM_PLAY_ASSISTED, true);    
            startActivity(intent);
          });
        spectacleBtn.setOnClickListener(view -> {
            final Intent intent = new Intent(PlayMode.this, GameActivity.class);
            // Spectacle mode is also started with the assisted flag set.
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_SPECTACLE); // but on the same device !!
            intent.putExtra(GameActivity.PARAM_PLAY_ASSISTED, true);
            startActivity(intent);
          });
        learnBtn.setOnClickListener(view -> {
            // Opens the rules page in whatever app handles ACTION_VIEW for that URI.
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://game-rules.example/igisoro"));
            startActivity(intent);
          });

        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(
                PlayMode.this,
                consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                    }
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initializeMobileAdsSdk();
                    }
                    if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                        // Regenerate the options menu to include the privacy setting.
                        invalidateOptionsMenu();
                    }
                });
        // Consent may already allow ads from an earlier session, so the SDK starts without waiting
        // for the callback; the guard in initializeMobileAdsSdk absorbs a second call.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }

        // Wait until the ad view is laid out before loading the banner.
        findViewById(R.id.adView)
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    // Only the first layout pass gets past getAndSet; if consent is not yet given
                    // then, the flag still turns true so a later initializeMobileAdsSdk loads the
                    // banner.
                    if (!initialLayoutComplete.getAndSet(true)
                            && googleMobileAdsConsentManager.canRequestAds()) {
                        loadBanner();
                    }
                });
    }

    @Override // Overrides OS super.onRequestPermissionsResult
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == BLE_PERMISSIONS_REQUEST_CODE) {
            // grantResults is not read; the whole permission set is checked again, so a partial
            // grant is handled as a denial.
            if (haveBlePermissions(PlayMode.this)) { // permission was granted
                showBleDialog();
            } else { // permission denied
                Log.d(TAG, "Bluetooth Discovery not allowed");
                Toast.makeText(PlayMode.this, "Please allow BlueTooth permissions to enable 2 DEVICES mode.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showBleDialog() {
        if (USE_GATT) showBleGATTDialog();
        else startActivity(new Intent(PlayMode.this, BluePair.class));
    }

    /**
     * Shows a dialog that picks the host or guest side of BLE pairing. Both choices start the
     * pairing activity with PLAY_MODE MODE_BLUETOOTH and finish this menu.
     */
    public void showBleGATTDialog() {
        // Built fresh on each call; the play_as layout is expected to contain hostBtn and
        // guestBtn.
        final Dialog dialog = new Dialog(PlayMode.this);
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setCancelable(false); // forces user to read the message
        dialog.setContentView(R.layout.play_as);
        Button hostBtn = dialog.findViewById(R.id.hostBtn);
        Button guestBtn = dialog.findViewById(R.id.guestBtn);

        hostBtn.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(PlayMode.this, BleHostPair.class);
            // NO_HISTORY keeps the pairing screen out of the back stack, and finish() below also
            // closes this menu, so going back from pairing does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_BLUETOOTH);
            startActivity(intent);
            finish();
        });

        guestBtn.setOnClickListener(v -> {
            dialog.dismiss();
            // Mirrors the host button, differing only in the target pairing activity.
            Intent intent = new Intent(PlayMode.this, BleGuestPair.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_BLUETOOTH);
            startActivity(intent);
            finish();
        });

        // The dialog is not cancelable, so this listener is the only way to close it without
        // choosing a side. Returning true consumes every key: Back dismisses it and all other keys
        // are ignored.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
            }
            return true;
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // The item is shown only when privacy options are required; the consent callback calls
        // invalidateOptionsMenu so this check runs again after consent is gathered.
        MenuItem moreItem = menu.findItem(R.id.action_more);

        // Visible only if privacy options are required.
        moreItem.setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());

        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The popup anchors to a view looked up with the menu item's own id; it is shown for every
        // selected item, and the superclass result is returned unchanged.
        View menuItemView = findViewById(item.getItemId()); // SAME ID AS MENU ID
        PopupMenu popupMenu = new PopupMenu(PlayMode.this, menuItemView);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener( menuItem -> {

            if(menuItem.getItemId() == R.id.privacy_settings) {
                // Handle privacy settings menu button click.
                googleMobileAdsConsentManager.showPrivacyOptionsForm(
                        PlayMode.this,
                        formError -> {
                            if (formError != null) {
                                Toast.makeText(PlayMode.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

                return true;
            } else return false;

        });

        return super.onOptionsItemSelected(item);
    }

    private void loadBanner() {
        // Create an ad request.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initializeMobileAdsSdk() {
        // getAndSet makes the first caller the only one that reaches MobileAds.initialize; every
        // later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {
            // Load an ad.
            if (initialLayoutComplete.get()) {
                // Once initialization completes, the banner is requested again if layout is
                // already done.
                loadBanner();
            }
        });

        // Start loading ads here...

        if (initialLayoutComplete.get()) {
            // Also requests a banner right away, before initialization completes, when the ad view
            // has already been laid out.
            loadBanner();
        }
    }

}
