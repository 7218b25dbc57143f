/*
 * Sets up the process when it starts: computes screen figures into public static fields, registers
 * ad test devices, starts CMS with two flags read from string resources, and configures the global
 * image loader. getScreenSizeInInches returns the diagonal and fills WIDTH, HEIGHT, inches and
 * scale as a side effect.
 */
package com.myapplication;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class UIApplication extends Application {

    public static float WIDTH, HEIGHT;
    public static double screenInches;
    public static float scale;
    public static double inches;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so the static screen fields are filled before the CMS and image-loader
        // setup.
        screenInches = UIApplication.getScreenSizeInInches(this.getApplicationContext());

        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");

        AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050");
        AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6");
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");

        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");

        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");

        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");

        AdSettings.addTestDevice("fbbc6bef1e400b99fdaf3d1c206f7dae");



        // Each flag is true only when its string resource equals "YES", ignoring case.
        CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),
                getString(R.string.crossPromotion).equalsIgnoreCase("YES"));
        initImageLoader();
    }
    /**
     * The ImageLoader singleton must be initialised before use. RGB_565 takes 2 bytes per pixel
     * instead of 4, and WeakMemoryCache lets the garbage collector reclaim cached bitmaps.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns the diagonal from the default display's metrics: 1080x1920 at 480 dpi gives 2.25² +
     * 4² = 21.0625, whose square root is about 4.59 inches.
     */
    public static double getScreenSizeInInches(Context pContext) {
        WindowManager manager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics pDm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(pDm);

        // x = (horizontal pixels / horizontal pixels per inch)^2
        double widthPixels = pDm.widthPixels;
        double heightPixels = pDm.heightPixels;
        double dpi = pDm.densityDpi;

        double wi = widthPixels / dpi;
        double x = Math.pow(wi, 2);

        // y = (vertical pixels / vertical pixels per inch)^2

        double hi = heightPixels / dpi;
        double y = Math.pow(hi, 2);

        // screen inches = sqrt(x + y)
        DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
        // Uses the resource metrics instead, with int products summed before the square root.
        inches = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / dm.densityDpi;
        scale = dm.density;
        // Scales density for larger screens: density 2.0 becomes 4.0 above 9 inches, 3.0 above 6,
        // and stays 2.0 otherwise.
        if (inches > 9) {
            scale *= 2;
        } else if (inches > 6){
            scale *= 1.5;
        }

        Display display = manager.getDefaultDisplay();
        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();

        return Math.sqrt(x + y);
    }
}
