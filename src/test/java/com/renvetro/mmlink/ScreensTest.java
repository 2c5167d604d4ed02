/*
 * Robolectric tests drive the app's screens without a device. The launcher sends a first start to
 * the terms, or sends a stored acceptance through the proxy to the main screen. The terms screen
 * enables its agree button only after a scroll and then stores acceptance. Tutorials open from the
 * landing page and keep their slide when recreated, and the licence page loads its HTML as Base64
 * data. Each check reads the next started intent from an activity's shadow, so the assertions
 * follow the order in which intents start. Acceptance lives in the app's private preferences,
 * which Robolectric gives each test fresh, so only a test that writes it sees it.
 */
package com.renvetro.mmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.renvetro.mmlink.activity.LauncherActivity;
import com.renvetro.mmlink.activity.OpenSourceLicenseActivity;
import com.renvetro.mmlink.activity.TermsOfServiceActivity;
import com.renvetro.mmlink.activity.TutorialLandingActivity;
import com.renvetro.mmlink.activity.TutorialPresettingsActivity;
import com.renvetro.mmlink.activity.TutorialScreenSharingActivity;
import com.renvetro.mmlink.activity.UsbAccessoryProxy;
import com.renvetro.mmlink.activity.VNCMobileServer;
import com.renvetro.mmlink.activity.VNCMobileServerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TutorialDoubleImageFragment;
import unnamed.TutorialSingleImageFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application that every activity in a test is built against, so preferences
     * and package-manager settings changed through it are the ones those activities read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next intent the activity started, so two calls read two successive starts; if
     * nothing was started the null intent makes getComponent throw a NullPointerException.
     */
    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The keys are built from resource ids, the same way
     * agreeAtBottomStoresAcceptanceAndOpensMainScreen reads them back. commit writes
     * synchronously, so the flag is stored before the launcher built next reads it.
     */
    private void acceptTerms() {
        app.getSharedPreferences(String.valueOf(R.string.preferences), Context.MODE_PRIVATE).edit()
                .putBoolean(String.valueOf(R.string.tos_accepted), true).commit();
    }

    @Test
    public void firstStartShowsTermsWithAccessoryEntryDisabled() {
        // setupActivity runs create, start and resume, so the launcher has already chosen where to
        // go when it returns.
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);

        assertEquals(TermsOfServiceActivity.class.getName(), started(launcher));
        // Before acceptance the USB accessory entry stays disabled; mainScreenShowsStateAndLinks
        // in ServerAppTest finds the same component enabled once the main screen runs.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, UsbAccessoryProxy.class)));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void acceptedTermsOpenMainScreenThroughProxy() {
        acceptTerms();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // With the flag set the launcher goes to the proxy, not the terms.
        assertEquals(VNCMobileServerProxy.class.getName(), started(launcher));

        // Robolectric only records started intents and never launches them, so the proxy is built
        // on its own to follow the chain one step further.
        VNCMobileServerProxy proxy = Robolectric.setupActivity(VNCMobileServerProxy.class);
        Intent main = shadowOf(proxy).getNextStartedActivity();
        assertEquals(VNCMobileServer.class.getName(), main.getComponent().getClassName());
        // The main screen is opened with an explicit launcher action, the same one the terms
        // screen sends after agreement.
        assertEquals("com.renvetro.mmlink.ACTION_LAUNCHER", main.getAction());
    }

    @Test
    public void agreeAtBottomStoresAcceptanceAndOpensMainScreen() {
        TermsOfServiceActivity terms = Robolectric.setupActivity(TermsOfServiceActivity.class);
        Button agree = terms.findViewById(R.id.tos_agree_btn);
        NestedScrollView scroll = terms.findViewById(R.id.tos_scroll);
        assertEquals(terms.getString(R.string.title_tos_activity), terms.getSupportActionBar().getTitle());

        // The button starts disabled, before any scroll has been seen.
        assertFalse(agree.isEnabled());
        // dispatchOnScrollChanged is not public, so it is called by reflection to fire the
        // scroll-changed listeners; that one dispatch is enough to enable the button here.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(agree.isEnabled());
        agree.performClick();

        // False is the default, so a missing entry fails the check instead of passing it.
        assertTrue(app.getSharedPreferences(String.valueOf(R.string.preferences), Context.MODE_PRIVATE)
                .getBoolean(String.valueOf(R.string.tos_accepted), false));
        Intent main = shadowOf(terms).getNextStartedActivity();
        assertEquals(VNCMobileServer.class.getName(), main.getComponent().getClassName());
        assertEquals("com.renvetro.mmlink.ACTION_LAUNCHER", main.getAction());

        // Once accepted the terms are read-only.
        TermsOfServiceActivity again = Robolectric.setupActivity(TermsOfServiceActivity.class);
        // A second visit hides the agree button entirely instead of disabling it.
        assertEquals(View.GONE, again.findViewById(R.id.tos_agree_btn).getVisibility());
    }

    @Test
    public void tutorialsOpenFromLandingAndKeepTheSlide() {
        TutorialLandingActivity landing = Robolectric.setupActivity(TutorialLandingActivity.class);
        // Each click starts one activity, and it is read back before the next click so the two
        // starts stay in order.
        landing.findViewById(R.id.previous_settings_btn).performClick();
        assertEquals(TutorialPresettingsActivity.class.getName(), started(landing));
        landing.findViewById(R.id.screen_sharing_btn).performClick();
        assertEquals(TutorialScreenSharingActivity.class.getName(), started(landing));

        // A controller is kept instead of using setupActivity, so the same activity can be
        // recreated later.
        ActivityController<TutorialScreenSharingActivity> controller =
                Robolectric.buildActivity(TutorialScreenSharingActivity.class).setup();
        TutorialScreenSharingActivity slides = controller.get();
        assertEquals(app.getString(R.string.title_tutorial_start_screen_sharing),
                slides.getSupportActionBar().getTitle());
        // The pager's adapter is cast to the activity's own SlideAdapter to reach the fragments it
        // builds for each position.
        TutorialScreenSharingActivity.SlideAdapter adapter =
                (TutorialScreenSharingActivity.SlideAdapter) slides.viewPager.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // Position picks the fragment class: slide 0 shows one image and slide 1 shows two.
        assertTrue(adapter.createFragment(0) instanceof TutorialSingleImageFragment);
        assertTrue(adapter.createFragment(1) instanceof TutorialDoubleImageFragment);

        // Passing false skips the smooth scroll, so the item changes at once; recreate saves and
        // restores instance state, and the new activity's pager must still be on slide 1.
        slides.viewPager.setCurrentItem(1, false);
        controller.recreate();
        assertEquals(1, controller.get().viewPager.getCurrentItem());
    }

    @Test
    public void singleImageSlideShowsItsTextAndImage() {
        TutorialPresettingsActivity slides = Robolectric.setupActivity(TutorialPresettingsActivity.class);
        // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, so "f0" finds
        // the first slide.
        TutorialSingleImageFragment slide = (TutorialSingleImageFragment) slides.getSupportFragmentManager()
                .findFragmentByTag("f0");
        TextView text = slide.getView().findViewById(R.id.tutorial_fragment_text);
        assertEquals(app.getString(R.string.tutorial_bluetooth_1), text.getText().toString());
        // The drawable's shadow remembers which resource it was created from, so the picture is
        // checked without comparing bitmaps.
        assertEquals(R.drawable.tutorial_bluetooth_1, shadowOf(((android.widget.ImageView) slide.getView()
                .findViewById(R.id.tutorial_fragment_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void licencesPageListsTheShippedLibraries() {
        OpenSourceLicenseActivity licences = Robolectric.setupActivity(OpenSourceLicenseActivity.class);
        // getLastLoadData returns what was passed to loadData, where the page is Base64 encoded;
        // it is decoded before any text search.
        String data = shadowOf((android.webkit.WebView) licences.findViewById(R.id.os_webview))
                .getLastLoadData().data;
        String page = new String(Base64.decode(data, Base64.DEFAULT));
        // Both checks search the decoded page: the AppCompat entry must be present and the phrase
        // "not available" must be absent.
        assertTrue(page.contains("AndroidX AppCompat"));
        assertFalse(page.contains("not available"));
    }
}
