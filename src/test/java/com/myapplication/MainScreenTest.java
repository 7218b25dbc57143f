/*
 * Robolectric tests of the main screen: start-up values, the category grid filled from the local
 * sound server, moving between grid and list, and the dialog shown when there are no categories.
 * Each test starts MainActivity through the shared base-class helpers. It then reads results from
 * the views and from static state in Constants, CMSMain and UIApplication, so what start-up left
 * there decides the assertions. Sound URLs point at localhost:8765, the port these tests expect
 * the server on.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.myapplication.helpers.Constants;
import com.myapplication.models.Ringtone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class MainScreenTest extends AppTestBase {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void appStartPassesCmsFlagsAndMeasuresTheScreen() {
        assertTrue(CMSMain.fromServer);   // CMSfromServer is "YES"
        assertFalse(CMSMain.crossPromotion);   // crossPromotion is "NO"
        // 1080 x 1920 px at 480 dpi
        assertEquals(4.59, UIApplication.screenInches, 0.01);
        // The 4.59 above is the diagonal, sqrt(1080² + 1920²) ≈ 2203 px, divided by 480 dpi; at
        // that size the scale equals the density, 3.0.
        assertEquals(3.0, UIApplication.scale, 0.001);
        assertEquals(1080, UIApplication.WIDTH, 0);

        RuntimeEnvironment.setQualifiers("w600dp-h960dp-mdpi");   // 7 inches: density times 1.5
        // The static values are recomputed by an explicit call after each qualifier change;
        // 600×960 px over 160 dpi gives a diagonal of about 1132 px, ≈ 7.07 inches.
        UIApplication.getScreenSizeInInches(RuntimeEnvironment.getApplication());
        assertEquals(1.5, UIApplication.scale, 0.001);
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");   // 9.4 inches: density doubled
        // 1280×800 px over 160 dpi gives a diagonal of about 1509 px, ≈ 9.43 inches.
        UIApplication.getScreenSizeInInches(RuntimeEnvironment.getApplication());
        assertEquals(2.0, UIApplication.scale, 0.001);
    }

    @Test
    public void mainScreenShowsTheCategoriesWithTheirWebSounds() throws Exception {
        MainActivity activity = startMain();
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        // Both rows are read only once they are bound; reading earlier could find fewer children.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("Dogs", ((TextView) grid.getChildAt(0).findViewById(R.id.textCategory)).getText());
        assertEquals("Cats", ((TextView) grid.getChildAt(1).findViewById(R.id.textCategory)).getText());
        // The category keys are joined with a trailing ';', the form that the sound server's
        // /categories/ path splits on.
        assertEquals("dogs;cats;", Constants.categoriesUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingContainerR).getVisibility());
        // Puppy, the bundled sound, comes first and the downloaded ones follow; compare the
        // server-down test, where only Puppy remains.
        assertEquals("[Puppy, Bark, Woof]", names(0));
        assertEquals("[Meow, Purr]", names(1));
        // A downloaded entry keeps the server's full URL as its path; index 1 is Bark because
        // bundled Puppy sits at 0.
        assertEquals("http://localhost:8765/sounds/dogs/Bark.mp3", Constants.getInstance().categories.get(0).ringtones.get(1).path);
    }

    @Test
    public void withTheServerDownTheBundledSoundsStay() throws Exception {
        // Stopping the shared server before start makes the download fail, yet both categories
        // still appear with only their bundled sounds.
        server.stop(0);
        MainActivity activity = startMain();
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("[Puppy]", names(0));
        assertEquals("[]", names(1));
    }

    @Test
    public void aCategoryOpensItsListAndBackReturnsThenFinishes() throws Exception {
        MainActivity activity = startMain();
        RecyclerView list = openCategory(activity, 0);
        // Opening a category sets the static flags that the back presses below read.
        assertTrue(Constants.isListDisplayed);
        assertEquals(0, Constants.SELECTED_CATEGORY_POSITION);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Puppy", ((TextView) row(list, 0, R.id.textName)).getText());
        assertEquals("Bark", ((TextView) row(list, 1, R.id.textName)).getText());
        View header = activity.findViewById(R.id.header);
        // The header is identified by the resource its bitmap was decoded from, which
        // Robolectric's shadow records.
        assertEquals(R.drawable.category_1_header,
                shadowOf(((BitmapDrawable) header.getBackground()).getBitmap()).getCreatedFromResId());
        // Back is pressed only once the list container has slid fully in to x = 0.
        waitFor(() -> activity.findViewById(R.id.secondScreenContainer).getX() == 0);

        // The first back press returns from the list to the grid without finishing; the second,
        // from the grid, finishes.
        activity.onBackPressed();
        assertFalse(Constants.isListDisplayed);
        View grid = activity.findViewById(R.id.gridLayout);
        waitFor(() -> grid.getX() == 0);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noCategoriesGiveADialogThatFinishes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The categories are cleared after create() but before start and resume, so the activity
        // becomes visible with nothing to show; the dialog comes later, hence the wait.
        Constants.getInstance().categories.clear();
        MainActivity activity = controller.start().resume().visible().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the one that ends the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
    }

    /**
     * Joins a category's ringtone names in list order, for example "[Puppy, Bark, Woof]" for Dogs,
     * so a whole list is compared in one assertion.
     */
    private static String names(int category) {
        ArrayList<String> names = new ArrayList<>();
        for (Ringtone ringtone : Constants.getInstance().categories.get(category).ringtones) names.add(ringtone.name);
        return names.toString();
    }
}
