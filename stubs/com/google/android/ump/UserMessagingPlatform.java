// Stand-in for Google's User Messaging Platform, the consent SDK (not served here). There is no
// consent form to show: a form request is answered at once, without error when consent
// information is up to date and the activity is running, with a FormError otherwise.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null)
            consentInformation = new ConsentInformation();
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(checkForm(activity));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(checkForm(activity));
    }

    private static FormError checkForm(Activity activity) {
        if (!getConsentInformation(activity).canRequestAds())
            return new FormError(FormError.ErrorCode.INVALID_OPERATION, "Consent information is not up to date.");
        if (activity.isFinishing() || activity.isDestroyed())
            return new FormError(FormError.ErrorCode.INVALID_OPERATION, "The activity is not running.");
        return null;
    }
}
