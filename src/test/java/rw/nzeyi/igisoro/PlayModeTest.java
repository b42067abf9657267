package rw.nzeyi.igisoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayModeTest {
    @Test
    public void launcherOpensMenu() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("rw.nzeyi.igisoro");
        assertNotNull(launch);
        Activity menu = Robolectric.buildActivity(PlayMode.class, launch).setup().get();
        Button single = menu.findViewById(R.id.singleBtn);
        single.performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(PlayLevel.class.getName(), next.getComponent().getClassName());
    }
}
