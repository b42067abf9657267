/*
 * Tests the app's launcher menu. launch resolves the launcher intent from the package manager,
 * checks that it names PlayMode and builds that activity. click presses a button and returns the
 * intent it started, so each test checks where a button leads without that screen being opened.
 * One test walks every button to its target activity, action or permission request. The other
 * opens the privacy option from the action bar's popup, both while the activity runs and after it
 * finishes, and checks that the other screens offer the same item.
 */
package rw.nzeyi.igisoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayModeTest {

    private PlayMode launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The check makes sure the tests start where the app does, from the manifest's launcher
        // entry.
        assertEquals(PlayMode.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PlayMode.class, launch).setup().get();
    }

    private Intent click(PlayMode menu, int button) {
        menu.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent must be
        // read before the next button is pressed.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void eachButtonLeadsToItsScreen() {
        PlayMode menu = launch();
        assertTrue(menu.findViewById(R.id.adView) instanceof AdView);
        // Ads may be requested under test, which the ad view in the layout depends on.
        assertTrue(GoogleMobileAdsConsentManager.getInstance(menu).canRequestAds());

        assertEquals(PlayLevel.class.getName(), click(menu, R.id.singleBtn).getComponent().getClassName());

        Intent two = click(menu, R.id.doubleBtn);
        assertEquals(GameActivity.class.getName(), two.getComponent().getClassName());
        // The default of 0 makes a missing PLAY_MODE extra fail the check. The two-player mode is
        // 2 and the spectacle mode is 4.
        assertEquals(2, two.getIntExtra("PLAY_MODE", 0));
        // Plain two-player play leaves the PLAY_ASSISTED extra out, while the assistant button
        // sets it to true.
        assertFalse(two.hasExtra("PLAY_ASSISTED"));

        Intent assisted = click(menu, R.id.assistantBtn);
        assertEquals(2, assisted.getIntExtra("PLAY_MODE", 0));
        assertTrue(assisted.getBooleanExtra("PLAY_ASSISTED", false));

        Intent spectacle = click(menu, R.id.spectacleBtn);
        assertEquals(GameActivity.class.getName(), spectacle.getComponent().getClassName());
        assertEquals(4, spectacle.getIntExtra("PLAY_MODE", 0));

        Intent rules = click(menu, R.id.learnBtn);
        // The rules button opens a web page through a VIEW intent instead of an activity of this
        // app.
        assertEquals(Intent.ACTION_VIEW, rules.getAction());
        assertEquals(Uri.parse("https://game-rules.example/igisoro"), rules.getData());

        menu.findViewById(R.id.pairBtn).performClick();
        // The pair button asks for permissions, under request code 6, instead of starting a
        // screen.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
    }

    @Test
    public void privacySettingsShowTheFormAndItsError() {
        PlayMode menu = launch();
        // The action bar shows the item, under its own id, once privacy options are required.
        View more = menu.findViewById(R.id.action_more);
        assertTrue(more.isShown());
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is taken from the popup's shadow, so menu items can be clicked without
        // finding their views.
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        // While the activity runs, the item is handled and no error shows as a Toast.
        assertTrue(listener.onMenuItemClick(popup.getMenu().findItem(R.id.privacy_settings)));
        assertEquals(0, ShadowToast.shownToastCount());

        // A form cannot show over an activity that is finishing: its error becomes a Toast.
        menu.finish();
        listener.onMenuItemClick(popup.getMenu().findItem(R.id.privacy_settings));
        assertEquals("The activity is not running.", ShadowToast.getTextOfLatestToast());

        // The other screens with the same popup offer the item too.
        for (Class<? extends Activity> screen : List.of(PlayLevel.class, BluePair.class, BleHostPair.class, BleGuestPair.class))
            assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen).setup().get().findViewById(R.id.action_more).isShown());
    }
}
