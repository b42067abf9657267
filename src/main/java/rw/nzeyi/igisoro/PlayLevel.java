/*
 * Shows a landscape menu of three single-player difficulty buttons and runs the ad consent and
 * banner sequence. Each button starts GameActivity in MODE_SINGLE with its own AutoGamePlayer
 * level. onCreate asks the consent manager to gather consent, and three places may then lead to
 * SDK setup and a banner load: the consent callback, a direct canRequestAds check and a layout
 * listener on the ad view. Two AtomicBoolean flags keep SDK initialization to a single run and let
 * a banner load once both layout and consent allow it. The options menu opens a popup whose
 * privacy item shows the consent manager's privacy options form.
 */
package rw.nzeyi.igisoro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.atomic.AtomicBoolean;

import rw.nzeyi.igisoro.model.AutoGamePlayer;

public class PlayLevel extends Activity {

    private static final String TAG = "igisoro";

    /**
     * Obtained through getInstance in onCreate and read again by the menu code and the layout
     * listener, so it must be set before either of them runs.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Flips to true on the first initializeMobileAdsSdk call; later calls see true from getAndSet
     * and return without initializing again.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Becomes true on the ad view's first global layout; initializeMobileAdsSdk reads it to decide
     * whether a banner can be loaded right away.
     */
    private AtomicBoolean initialLayoutComplete = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_level);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Button beginnerBtn = findViewById(R.id.beginnerBtn);
        Button easierBtn = findViewById(R.id.easierBtn);
        Button advancedBtn = findViewById(R.id.advancedBtn);

        beginnerBtn.setOnClickListener(v -> {
            Intent intent = new Intent(PlayLevel.this, GameActivity.class);
            // NO_HISTORY keeps the game screen out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_SINGLE);
            intent.putExtra(GameActivity.PARAM_PLAY_LEVEL, AutoGamePlayer.LEVEL_BEGINNER);
            startActivity(intent);
        });
        easierBtn.setOnClickListener(v -> {
            Intent intent = new Intent(PlayLevel.this, GameActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_SINGLE);
            intent.putExtra(GameActivity.PARAM_PLAY_LEVEL, AutoGamePlayer.LEVEL_EASIER);
            startActivity(intent);
        });
        advancedBtn.setOnClickListener(v -> {
            Intent intent = new Intent(PlayLevel.this, GameActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra(GameActivity.PARAM_PLAY_MODE, GameActivity.MODE_SINGLE);
            intent.putExtra(GameActivity.PARAM_PLAY_LEVEL, AutoGamePlayer.LEVEL_ADVANCED);
            startActivity(intent);
         });

        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // The callback runs when consent gathering ends, with consentError null when no error
        // occurred; it may start the SDK and refresh the menu.
        googleMobileAdsConsentManager.gatherConsent(
            PlayLevel.this,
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
        // Consent may already allow ads from an earlier session, so the SDK is started here
        // without waiting for the callback; the AtomicBoolean guard makes a second call from the
        // callback a no-op.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }

        // Wait until the ad view is laid out before loading the banner.
        findViewById(R.id.adView)
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    // Only the first layout pass gets past getAndSet. Example: layout completes
                    // before consent, so the flag turns true but no banner loads; later
                    // initializeMobileAdsSdk sees the flag and loads it.
                    if (!initialLayoutComplete.getAndSet(true)
                        && googleMobileAdsConsentManager.canRequestAds()) {
                        loadBanner();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // Visible only if privacy options are required; the consent callback asks again.
        menu.findItem(R.id.action_more).setVisible(googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The popup anchors to a view looked up with the menu item's own id, which assumes the
        // action item's view carries that id.
        View menuItemView = findViewById(item.getItemId()); // SAME ID AS MENU ID
        PopupMenu popupMenu = new PopupMenu(PlayLevel.this, menuItemView);
        
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener( menuItem -> {

            if(menuItem.getItemId() == R.id.privacy_settings) {
                // Handle privacy settings menu button click.
                googleMobileAdsConsentManager.showPrivacyOptionsForm(
                    PlayLevel.this,
                    formError -> {
                        if (formError != null) {
                            Toast.makeText(PlayLevel.this, formError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

                return true;
            } else return false;

        });

        // The popup is shown for every selected item, and the superclass result is returned
        // regardless of what the popup does.
        return super.onOptionsItemSelected(item);
    }

    private void loadBanner() {
        // Create an ad request.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first of the consent callback and the
        // direct check in onCreate reaches MobileAds.initialize.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Load an ad.
                if (initialLayoutComplete.get()) {
                    // If layout already finished, a banner is requested again once initialization
                    // completes, in addition to the immediate request below.
                    loadBanner();
                }
            }
        });

        // Start loading ads here...

        if (initialLayoutComplete.get()) {
            // Requests a banner without waiting for initialization to complete, but only when the
            // ad view has already been laid out.
            loadBanner();
        }
    }

}
