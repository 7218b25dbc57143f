/*
 * Process-wide singleton plus static fields shared by activities, adapters and tasks. They hold
 * the category list, which settings.xml fills and GetCategoriesTask extends, the native ads, and
 * screen flags that callers read and write directly.
 */
package com.myapplication.helpers;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.myapplication.models.Category;

import java.util.ArrayList;

/**
 * App-wide state: the categories read from settings.xml and the server, the native ads, and the
 * screen state shared by MainActivity and the list adapter.
 */
public class Constants {

    public static boolean multiCategory;
    public static String categoryName = "";
    public static String topImg = "";
    public static String categoriesUrl = "";
    public static String URL;
    /**
     * -1 means no category is selected; AppTestBase resets it to this before each test.
     */
    public static int SELECTED_CATEGORY_POSITION = -1;
    public static boolean isListDisplayed;

    private static Constants instance;

    public ArrayList<Category> categories = new ArrayList<>();
    public ArrayList<CMSAd> myNativeAds = new ArrayList<>();

    /**
     * Created lazily on the first call; synchronized so that two threads cannot each create an
     * instance.
     */
    public static synchronized Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }
}
