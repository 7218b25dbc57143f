/*
 * Base activity that, on create, fills the shared Constants singleton from the settings XML
 * resource. On the first resume it runs the subclass's onFirstInit and asks the CMS for the
 * app-start interstitial. loadSettings walks the pull parser's events once, in document order, so
 * each sound tag joins the category tag most recently opened before it. The CMS callbacks are
 * implemented empty here and can be overridden by subclasses.
 */
package com.myapplication;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.kovacnicaCmsLibrary.CMSCallback;
import com.kovacnicaCmsLibrary.CMSMain;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the app's screens: it reads res/xml/settings.xml into Constants, and on the first
 * resume starts the screen's own work and asks the CMS for the start interstitial.
 */
public abstract class MasterActivity extends Activity implements CMSCallback {

    /**
     * Cleared on the first onResume, so later resumes, such as returning from another screen,
     * neither rerun onFirstInit nor ask again for the interstitial.
     */
    private boolean firstResume = true;

    /** Runs once, on the first onResume. */
    protected abstract void onFirstInit();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate always runs before onResume, so the categories are filled before onFirstInit
        // runs.
        loadSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            onFirstInit();
            CMSMain.requestStartInterstitialForActionID(this, getString(R.string.cms_app_start));
        }
    }

    /**
     * settings.xml: the root's multiCategory ("yes") and categoryName, each category's name and
     * displayName, and the sounds bundled in assets as name.mp3.
     */
    private void loadSettings() {
        // Cleared first because the Constants instance outlives this activity; a recreated
        // activity would otherwise add every category a second time.
        Constants.getInstance().categories.clear();
        XmlResourceParser parser = getResources().getXml(R.xml.settings);
        try {
            Category category = null;
            // Only START_TAG events are acted on; end tags and text are skipped, so nesting is
            // never checked and ownership of sounds comes from order alone.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                switch (parser.getName()) {
                    case "settings":
                        // A missing attribute, or any value other than yes in any letter case,
                        // makes multiCategory false.
                        Constants.multiCategory = "yes".equalsIgnoreCase(parser.getAttributeValue(null, "multiCategory"));
                        String categoryName = parser.getAttributeValue(null, "categoryName");
                        // A missing categoryName becomes the empty string rather than null.
                        Constants.categoryName = categoryName == null ? "" : categoryName;
                        break;
                    case "category":
                        category = new Category();
                        category.nameCategory = parser.getAttributeValue(null, "name");
                        category.displayNameCategory = parser.getAttributeValue(null, "displayName");
                        Constants.getInstance().categories.add(category);
                        break;
                    case "sound":
                        Ringtone ringtone = new Ringtone();
                        ringtone.name = parser.getAttributeValue(null, "name");
                        ringtone.nameInAsset = ringtone.name;
                        ringtone.fromApp = true;
                        // The path names the files-folder copy that ToSDCardMover writes from
                        // assets, not the asset itself, so this file may not exist yet.
                        ringtone.path = MyListAdapter.getFilesFolderPath(this) + "/" + ringtone.name + ".mp3";
                        // A sound that appears before any category tag is dropped.
                        if (category != null) category.ringtones.add(ringtone);
                        break;
                }
            }
        } catch (Exception e) {
            // A parse failure keeps the categories and sounds read up to that point.
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
    }
}
