/*
 * Shows the ringtone categories and their ringtones, switching between a two-column category grid
 * and a single-category list that slide sideways over each other. init joins the lowercased
 * category names into a semicolon-separated string, downloadFromWeb appends it to a URL and runs
 * GetCategoriesTask, and the completion listener picks a layout from how many categories Constants
 * holds. State is shared through static Constants fields such as SELECTED_CATEGORY_POSITION and
 * isListDisplayed, which itemClick, animate and onBackPressed read and write. Permission and
 * settings results feed back into the list adapter to resume a pending play or set a ringtone, and
 * CMS callbacks hide the loading view or finish the activity.
 */
package com.myapplication;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.myapplication.adapters.GridAdapter;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingHelper;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.SaveAsHelper;
import com.myapplication.helpers.download.GetCategoriesTask;
import com.myapplication.models.Ringtone;

import java.util.ArrayList;

/**
 * Receives category taps through GridAdapter.ItemClick; the listener registers this activity with
 * the grid adapter only when there are two or more categories.
 */
public class MainActivity extends MasterActivity implements GridAdapter.ItemClick {

    private RelativeLayout root;
    private RelativeLayout adView;
    private RecyclerView gridLayout;
    private RecyclerView listLayout;
    GridAdapter gridAdapter;
    MyListAdapter listAdapter;
    private RelativeLayout header, secondScreenContainer;
    private ImageView back;
    /**
     * Header bitmap decoded by setHeader; its bottom-left pixel supplies the list background
     * colour.
     */
    Bitmap bmpForBackground;
    private ProgressBar progressBar;
    /**
     * Built fresh by setTaskListener just before each download, since the task receives it in its
     * constructor.
     */
    GetCategoriesTask.TaskCompleteListener taskListener;
    LoadingHelper mLoadingHelper;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout, and before
     * init, which uses back.
     */
    private void findViews() {
        root = findViewById(R.id.root);
        adView = findViewById(R.id.adView);
        gridLayout = findViewById(R.id.gridLayout);
        secondScreenContainer = findViewById(R.id.secondScreenContainer);
        header = findViewById(R.id.header);
        back = findViewById(R.id.back);
        listLayout = findViewById(R.id.listLayout);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViews();
        init();
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");

        // Created last; the interstitial callbacks check it for null in case they arrive before
        // this point.
        mLoadingHelper = new LoadingHelper(findViewById(R.id.loadingContainerR));
    }

    /**
     * In multi-category mode this clears categoryName and topImg, and wires the back button only
     * when there is more than one category; in single-category mode an empty categoryName shows an
     * alert whose OK finishes the activity, unless checkFromGooglePlay returns true.
     */
    private void init() {
        if (Constants.multiCategory) {
            Constants.categoryName = "";
            Constants.topImg = "";
            if (Constants.getInstance().categories.size() > 1) {
                // The drawable is found by name at runtime; getIdentifier returns 0 when no
                // drawable named back_btn exists.
                back.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
                back.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Playback is stopped first so a ringtone does not keep playing once the
                        // grid slides back into view.
                        MusicController.getInstance(MainActivity.this).stop();
                        animate(false);
                    }
                });
            }
        } else if (Constants.categoryName.equals("") && !CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Ako je multicategory na no, categoryName ne sme da bude prazno")
                    .setNeutralButton("OK", dialogClickListener).show();
        }
        // Reset before the loop so a second call does not append twice; for names "Dogs", null,
        // "Cats" the result is "dogs;cats;", because null names are skipped.
        Constants.categoriesUrl = "";
        for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
            if (Constants.getInstance().categories.get(i).nameCategory != null) {
                Constants.categoriesUrl += Constants.getInstance().categories.get(i).nameCategory.toLowerCase() + ";";
            }
        }
    }

    /**
     * Shared by the alerts that end the activity: their only button is the neutral OK, and
     * pressing it finishes the activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onFirstInit() {
        downloadFromWeb();
    }

    long createTime = -1;

    /**
     * setTaskListener must run first, otherwise the task would get the listener from a previous
     * call, or null on the first one.
     */
    private void downloadFromWeb() {
        setTaskListener();
        // The base URL from resources plus the joined names, e.g. base + "dogs;cats;".
        Constants.URL = getString(R.string.url_custom_categories) + Constants.categoriesUrl;
        // From Honeycomb on, plain execute runs AsyncTasks one at a time on a single thread, so
        // the thread pool executor lets this download run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new GetCategoriesTask(
                    getApplicationContext(),
                    Constants.URL,
                    taskListener
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        else
            new GetCategoriesTask(
                    getApplicationContext(),
                    Constants.URL,
                    taskListener
            ).execute((Void) null);
    }


    private void setTaskListener() {
        taskListener = new GetCategoriesTask.TaskCompleteListener() {
            @Override
            public void onTaskCompleted(Boolean result) {
                // The layout is chosen from the category count that Constants holds once the task
                // has finished.
                switch (Constants.getInstance().categories.size()) {
                    // No categories: an alert that finishes the activity, skipped when
                    // checkFromGooglePlay returns true.
                    case 0: {
                        if (!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                            new AlertDialog.Builder(MainActivity.this).setMessage("Nemate ni jednu kategoriju u settings.xml")
                                    .setNeutralButton("OK", dialogClickListener).show();
                        }
                    }
                    break;
                    // One category: the grid is skipped and that category's list is shown at once,
                    // and isListDisplayed is set so that back exits instead of sliding.
                    case 1: {
                        gridLayout.setVisibility(View.INVISIBLE);
                        listLayout.setVisibility(View.VISIBLE);
                        Constants.SELECTED_CATEGORY_POSITION = 0;
                        secondScreenContainer.setVisibility(View.VISIBLE);
                        header.setBackgroundResource(getResources().getIdentifier("header", "drawable", getPackageName()));
                        setListView();
                        Constants.isListDisplayed = true;
                    }
                    break;
                    // Two or more: a two-column grid with the back button shown, and the list
                    // stays hidden until itemClick slides it in.
                    default: {
                        gridLayout.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
                        gridAdapter = new GridAdapter(MainActivity.this);
                        gridAdapter.setItemClick(MainActivity.this);
                        gridLayout.setHasFixedSize(true);
                        gridLayout.setAdapter(gridAdapter);
                        back.setVisibility(View.VISIBLE);
                        listLayout.setVisibility(View.INVISIBLE);

                    }
                    break;
                }
                // Reached after each case's break, so the spinner is hidden whatever the count.
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Looks up the header by a one-based index first, then by lowercased display name: for
     * position 2 it tries "category_3_header", then for display name "Cats" it tries
     * "category_cats_header". If neither exists bg stays 0, and setBackgroundResource(0) removes
     * the background.
     */
    @Override
    public void itemClick(final int position) {
        Constants.SELECTED_CATEGORY_POSITION = position;
        int bg = getResources().getIdentifier("category_" + (position + 1) + "_header",
                "drawable", getPackageName());
        if (bg == 0) {
            String categoryName = Constants.getInstance().categories.get(position).displayNameCategory;
            if (categoryName != null) {
                bg = getResources().getIdentifier("category_" + categoryName.toLowerCase() + "_header", "drawable",
                        getPackageName());
            }
        }
        header.setBackgroundResource(bg);

        setListView();
        // The slide runs only for a non-empty category; for an empty one setListView has already
        // shown an alert instead.
        if (calculateNumberOfElementsInList() > 0) animate(true);
    }


    public void setListView() {
        // Copies the grid's width and height and places the container below adView, so the list
        // screen takes the same area as the grid.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                gridLayout.getLayoutParams().width,
                gridLayout.getLayoutParams().height);
        params.addRule(RelativeLayout.BELOW, R.id.adView);

        int numOfElements = calculateNumberOfElementsInList();

        // Three outcomes: ringtones present builds the adapter; none and no network shows a dialog
        // whose OK only closes it; none while online shows an alert that finishes the activity,
        // unless checkFromGooglePlay returns true.
        if (numOfElements > 0) {
            listAdapter = new MyListAdapter(MainActivity.this, numOfElements);
            // setHeader also tints listLayout from the header image.
            setHeader();
            listLayout.setAdapter(listAdapter);
            listLayout.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false));
            listLayout.setHasFixedSize(false);
            secondScreenContainer.setLayoutParams(params);
            secondScreenContainer.requestLayout();
        } else if (!isNetworkConnected()) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getString(R.string.no_network))
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    }).show();
        } else if (!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this))
            new AlertDialog.Builder(this).setMessage("Nesto nije u redu, nije povukao ni jednu pesmu")
                    .setNeutralButton("OK", dialogClickListener).show();
    }

    /**
     * Counts any non-null active network as connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return (cm.getActiveNetworkInfo() != null);
    }

    /**
     * resID stays 0 when there are no categories or no drawable matches, and then neither the
     * header nor the list colour changes. In multi-category mode a single category forces position
     * 0; otherwise the plain "header" drawable is used.
     */
    private void setHeader() {
        int resID = 0;
        if (Constants.getInstance().categories.size() > 0) {
            if (Constants.multiCategory) {
                if (Constants.getInstance().categories.size() == 1)
                    Constants.SELECTED_CATEGORY_POSITION = 0;
                resID = getResources().getIdentifier("category_" + (Constants.SELECTED_CATEGORY_POSITION + 1) + "_header",
                        "drawable", getPackageName());
                if (resID == 0) {
                    String categoryName = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).displayNameCategory;
                    if (categoryName != null)
                        resID = getResources().getIdentifier("category_" + categoryName.toLowerCase() + "_header", "drawable",
                                getPackageName());
                }
            } else resID = getResources().getIdentifier("header", "drawable", getPackageName());
        }

        if (resID > 0) {
            bmpForBackground = BitmapFactory.decodeResource(getResources(), resID);
            // Samples the bottom-left pixel: for a 720x200 bitmap that is (0, 199), so the list
            // background continues the header's bottom edge.
            listLayout.setBackgroundColor(bmpForBackground.getPixel(0, bmpForBackground.getHeight() - 1));
            header.setBackgroundResource(resID);
        }
    }

    /**
     * Requires SELECTED_CATEGORY_POSITION to be a valid index into categories.
     */
    public int calculateNumberOfElementsInList() {
        return Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();
    }

    /**
     * Reused on every call and cleared at the start of animate, so no earlier slide is played
     * again.
     */
    ArrayList<ObjectAnimator> animators = new ArrayList<ObjectAnimator>();

    /**
     * toLeft true slides the list in and false slides it out. isListDisplayed is set first so
     * onBackPressed sees the new state even during the slide.
     */
    public void animate(final boolean toLeft) {
        Constants.isListDisplayed = toLeft;

        animators.clear();
        // A zero-length jump puts the container at its starting X before it is made visible. With
        // a grid 1080 wide, showing the list starts the container at 1080 and slides it to 0 while
        // the grid goes to -1080; hiding it slides the container back to 1080 and the grid to 0.
        ObjectAnimator containerToStart = ObjectAnimator.ofFloat(secondScreenContainer, "X", toLeft ? gridLayout.getWidth() : 0);
        AnimatorSet animInitial = new AnimatorSet();
        animInitial.play(containerToStart);
        animInitial.setDuration(0);
        animInitial.start();

        // Made visible in both directions; when hiding, the container just slides off to the
        // right.
        secondScreenContainer.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.VISIBLE);

        ObjectAnimator gridSlide = ObjectAnimator.ofFloat(gridLayout, "X", toLeft ? -gridLayout.getWidth() : 0);
        animators.add(gridSlide);
        ObjectAnimator containerSlide = ObjectAnimator.ofFloat(secondScreenContainer, "X", toLeft ? 0 : gridLayout.getWidth());
        animators.add(containerSlide);
        ObjectAnimator[] objectAnimators = animators.toArray(new ObjectAnimator[animators.size()]);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(objectAnimators);
        set.setDuration(500);
        set.start();

        // Going back shows the back-button interstitial 600 ms later, after the 500 ms slide has
        // finished.
        if (!toLeft)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    CMSMain.showInterstitialForActionID(MainActivity.this, getString(R.string.cms_back_button));
                }
            }, 600);
    }


    @Override
    public void onBackPressed() {
        // Takes the exit path when the grid is showing, in single-category mode, or with at most
        // one category; otherwise the list slides back to the grid.
        if (!Constants.isListDisplayed || !Constants.multiCategory || Constants.getInstance().categories.size() <= 1) {
            if (Constants.isListDisplayed) {
                MusicController.getInstance(this).stop();
            }
            // Finishes here only when no exit interstitial is shown; if one is,
            // takeoverADhiddenForActionID finishes the activity once it closes.
            if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_app_exit)))
                finish();
        } else {
            MusicController.getInstance(this).stop();
            animate(false);
        }
    }


    @Override
    public void nativeAvaiableForActionID(String actionID) {
        // Always reads the ads for the cms_native action, whatever actionID arrived, and replaces
        // the shared myNativeAds list with them.
        ArrayList<CMSAd> nativeAds = CMSMain.getNativeAdsForActionID(this, getString(R.string.cms_native));

        Constants.getInstance().myNativeAds.clear();
        Constants.getInstance().myNativeAds.addAll(nativeAds);

        if (nativeAds.size() > 0) {
            // List rows are rebuilt only when ads arrived and the list exists; an exception is
            // printed instead of thrown so an ad refresh cannot crash the screen.
            try {
                if (listAdapter != null) {
                    listAdapter.populateHolders(calculateNumberOfElementsInList());
                    listAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);

        // Pairs with onBackPressed: hiding the exit ad ends the activity, while other actions only
        // run the parent's handling.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit)))
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; an empty array, as when the request is cancelled, does
        // nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resumePendingPlay();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // user denies permission: explain it again, or offer to open the app settings
                // when the system no longer shows the request dialog

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setTitle(getString(R.string.permission_denied));
                    builder1.setMessage(getString(R.string.permission_storage_ringtone));
                    builder1.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            // Asks again with request code 102, which brings the answer back into
                            // this method.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder1.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder1.show();
                } else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setTitle(getString(R.string.permission_denied));
                    builder1.setMessage(getString(R.string.permission_storage_ringtone_settings));
                    builder1.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",getPackageName(),null);
                            i.setData(uri);
                            // The settings screen reports no grant, so onActivityResult checks the
                            // permission again for code 102.
                            startActivityForResult(i, 102);
                        }
                    });
                    builder1.setNegativeButton(getString(R.string.cancel), null);
                    builder1.show();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        // After a contact is picked, the sound named by the adapter's soundName and fromApp is
        // saved through SaveAsHelper.
        if (requestCode == MyListAdapter.CONTACT_CHOOSER_ACTIVITY_CODE && result == RESULT_OK) {
            SaveAsHelper saveAsHelper = new SaveAsHelper();
            saveAsHelper.saveAs(listAdapter.soundName, listAdapter.fromApp, getApplicationContext(), data);
        }

        // 102 follows the storage-permission flow; 103 follows the write-settings screen opened by
        // checkSystemWritePermission.
        if (requestCode == 102) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                resumePendingPlay();
            }
        } else if (requestCode == 103) {
            // If writing settings is still refused this shows the settings dialog again, which can
            // come back here as 103. Once allowed, storage permission is requested if missing,
            // otherwise the ringtone is set for the adapter's soundName and currentWhich.
            if (checkSystemWritePermission()) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                else
                    listAdapter.setRingtoneFromExternalStorage(listAdapter.soundName, listAdapter.currentWhich);
            }
        }
    }

    /**
     * Replays an asset sound from the pending row's Ringtone tag; any other sound is downloaded
     * again from the web. Does nothing before the list adapter exists.
     */
    public void resumePendingPlay() {
        if (listAdapter != null) {
            if (listAdapter.fromApp && listAdapter.pendingPlayView != null) {
                listAdapter.loadSongFromAssets((Ringtone) listAdapter.pendingPlayView.getTag(), listAdapter.pendingPlayView);
            } else listAdapter.downloadCurrentSoundFromWeb();
        }
    }

    /**
     * Returns true below Android M, where Settings.System.canWrite does not exist. From M it
     * returns canWrite, and when that is false it also offers the write-settings screen, whose
     * result comes back as 103.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(getString(R.string.permission_denied));
                builder1.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder1.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 103);
                    }
                });
                builder1.setNegativeButton(getString(R.string.cancel), null);
                builder1.show();
            }
        }
        return retVal;
    }

    @Override
    public void onPause() {
        // Playback stops before the activity leaves the foreground.
        MusicController.getInstance(getApplicationContext()).stop();

        if (listAdapter != null && listAdapter.pendingPlayView != null) {
            // The row is the parent of the pending view; its spinner is hidden before the adapter
            // stops playback, so the row does not stay in a loading state.
            ViewGroup row = (ViewGroup) listAdapter.pendingPlayView.getParent();
            row.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            listAdapter.musicStop();
        }

        super.onPause();
    }

    /**
     * The loading view is hidden both when the start interstitial is ready and when it is
     * unavailable, so it never waits for an ad that will not come.
     */
    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        CMSMain.showStartInterstitialForActionID(this, actionID);
        if (mLoadingHelper != null) mLoadingHelper.hideLoading();
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        if (mLoadingHelper != null) mLoadingHelper.hideLoading();
    }
}
