/*
 * Tests native ads inside a category list, and the auto-resizing text view. The first test pads
 * Dogs to ten sounds and puts two ads into CMSMain's static nativeAds list. It then fires the
 * activity's callback and checks where the ad rows land, how they bind, and how they disappear
 * when the list is cleared and the callback fires again. The second test measures an
 * AutoResizeTextView in a fixed 200 by 40 box using real text metrics.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.customComponents.AutoResizeTextView;
import com.myapplication.helpers.Constants;
import com.myapplication.models.Ringtone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

public class NativeAdTest extends AppTestBase {

    @Test
    public void nativeAdsTakeEveryFifthRowAndGoWhenTheAdsGo() throws Exception {
        MainActivity activity = startMain();
        for (int i = 0; i < 7; i++) {   // Dogs: 3 sounds + 7
            Ringtone ringtone = new Ringtone();
            ringtone.name = "Sound " + i;
            ringtone.path = "http://localhost:8765/sounds/dogs/none.mp3";
            // The sounds are added before openCategory, so the list is built with all ten.
            Constants.getInstance().categories.get(0).ringtones.add(ringtone);
        }
        RecyclerView list = openCategory(activity, 0);
        String icon = "drawable://" + R.drawable.play_btn;
        View choices = new View(activity);   // the one view the ad asks to show beside it
        // The first ad has an empty creative 1 and a null creative 2, while the second has all
        // three images; this is why rows 4 and 9 show different containers below.
        CMSMain.nativeAds.add(new CMSAd("Ad one", "Install", icon, "", null, "https://example.com/one") {
            @Override
            public View mustIncludeView(Context context) {
                return choices;
            }
        });
        CMSMain.nativeAds.add(new CMSAd("Ad two", "Open", icon, icon, icon, "https://example.com/two"));
        // The callback is called directly because the stub CMSMain never calls it; this makes the
        // activity take up the ads now in nativeAds.
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));

        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // 10 sounds plus 2 ads gives 12 rows: an ad after every four sounds puts ads at 4 and 9,
        // and rows 10 and 11 are the last two sounds.
        assertEquals(12, adapter.getItemCount());
        for (int i = 0; i < 12; i++) {
            assertEquals("row " + i, i == 4 || i == 9 ? MyListAdapter.NATIVE_AD : MyListAdapter.SONG, adapter.getItemViewType(i));
        }
        waitFor(() -> list.findViewHolderForAdapterPosition(4) != null);
        assertEquals("Ad one", ((TextView) row(list, 4, R.id.adTitle)).getText());
        assertEquals("Install", ((Button) row(list, 4, R.id.buttonAd)).getText());
        assertEquals(View.GONE, row(list, 4, R.id.container2).getVisibility());
        // The icon loads asynchronously, so the test waits until it is visible before rebinding.
        waitFor(() -> row(list, 4, R.id.iconI).getVisibility() == View.VISIBLE);   // loaded
        adapter.notifyDataSetChanged();   // the ad row is bound again
        waitFor(() -> list.findViewHolderForAdapterPosition(4) != null);
        // After a second bind the ad's must-include view is in chViewId once, not twice.
        assertEquals(1, ((ViewGroup) row(list, 4, R.id.chViewId)).getChildCount());

        // Scrolling to the end binds rows 9 and 11, so their views can be read.
        list.scrollToPosition(11);
        waitFor(() -> list.findViewHolderForAdapterPosition(11) != null);
        assertEquals(View.VISIBLE, row(list, 9, R.id.container2).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 9, R.id.container).getVisibility());
        assertEquals("Sound 6", ((TextView) row(list, 11, R.id.textName)).getText());   // 11 - 2 ads

        // With the ads gone and the callback fired again, row 9 still has a holder, but its root
        // layout is hidden.
        CMSMain.nativeAds.clear();
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        adapter.notifyDataSetChanged();
        waitFor(() -> list.findViewHolderForAdapterPosition(9) != null);
        assertEquals(View.GONE, row(list, 9, R.id.rootlayout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text measures
    public void autoResizeTextViewShrinksOnlyWhatDoesNotFit() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AutoResizeTextView view = new AutoResizeTextView(activity);
        // Fixed 200×40 px layout parameters, plus exact measure specs, give the view a box it has
        // to fit.
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 40));
        float size = view.getTextSize();
        view.setText("Fits");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 40);
        // Short text keeps the starting size exactly, with a delta of 0.
        assertEquals(size, view.getTextSize(), 0);

        view.setText("A title far too long for one small box of this size, so it has to shrink");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 40);
        // Only the direction is checked: long text must end up smaller than the starting size.
        assertTrue(view.getTextSize() < size);
    }
}
