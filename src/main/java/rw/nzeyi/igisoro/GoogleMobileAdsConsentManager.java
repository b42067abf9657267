/*
 * Wraps the User Messaging Platform consent state in one lazily created instance that the whole
 * app shares. gatherConsent refreshes the consent information first. Only when that refresh
 * succeeds does it load and show the form, and only if the SDK says one is required. A refresh
 * error and the form's outcome both end in the same listener, which gets null when nothing failed.
 * canRequestAds and isPrivacyOptionsRequired just read the SDK's state at the moment they are
 * called.
 */
package rw.nzeyi.igisoro;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers ad consent through the User Messaging Platform, one instance per app.
 */
public final class GoogleMobileAdsConsentManager {
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Synchronized so that two concurrent first calls build only one instance; the context passed
     * on any later call is ignored.
     */
    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null)
            instance = new GoogleMobileAdsConsentManager(context);
        return instance;
    }

    /**
     * Called with the error that stopped consent gathering, or null once it is done.
     */
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Updates the consent information, then shows the consent form if one is required.
     */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // The form step runs inside the success callback, so the form is never loaded before the
        // information update ends; the failure callback skips the form and reports the error at
        // once.
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }

    public void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, listener);
    }
}
