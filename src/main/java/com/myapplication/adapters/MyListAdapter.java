/*
 * Shows the ringtones of the category at Constants.SELECTED_CATEGORY_POSITION in a RecyclerView,
 * with a native ad row after every nativeAdStep - 1 songs when ads are loaded, and lets each row
 * play its sound or set it as ringtone, notification or alarm. A click copies the ringtone's name,
 * path and origin into adapter fields (soundName, pathToSound, fromApp, soundFile). The later
 * steps read those fields when they run: the storage-permission check, the asset copy or web
 * download, the choice dialog and the MediaStore write. Playback goes through MusicController,
 * which calls back musicPlay, musicStop and onCompletion to swap the play icons. lastViewClicked
 * and pendingPlayView remember which row's button to update.
 */
package com.myapplication.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.myapplication.R;
import com.myapplication.customComponents.AutoResizeTextView;
import com.myapplication.customComponents.RaterDialog;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.PreferencesManager;
import com.myapplication.helpers.ToSDCardMover;
import com.myapplication.helpers.download.DownloadMusicTask;
import com.myapplication.models.Ringtone;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.UniversalHolder> implements MediaPlayer.OnCompletionListener, MusicController.MusicInterface {

    /**
     * View type codes returned by getItemViewType; holders stores one of them for each adapter
     * position.
     */
    public static final int NATIVE_AD = 1;
    public static final int SONG = 0;

    /**
     * Index of the last item picked in the set-as dialog (0 ringtone, 1 notification, 2 alarm),
     * stored before the write-settings check, which may stop the write from happening now.
     */
    public int currentWhich;

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Drawables are looked up by name at run time: play_btn is the idle icon and play_btn_sel
        // the playing one.
        int identifier = context.getResources().getIdentifier("play_btn", "drawable", context.getPackageName());
        ((ImageView) lastViewClicked).setImageResource(identifier);

        // The finished MediaPlayer is reset and released here, so this instance cannot be used
        // again after completion.
        mp.reset();
        mp.release();

        // Each finished playback asks the CMS library for an interstitial under the action id held
        // in the cms_sound_finish string.
        CMSMain.showInterstitialForActionID(context, context.getString(R.string.cms_sound_finish));
    }

    @Override
    public void musicPlay(View clickedView) {
        int resID = context.getResources().getIdentifier("play_btn_sel", "drawable", context.getPackageName());
        ((ImageView) clickedView).setImageResource(resID);
        lastViewClicked = clickedView;
    }

    @Override
    public void musicStop() {
        int resourceId = context.getResources().getIdentifier("play_btn", "drawable", context.getPackageName());

        // If nothing has played yet, fall back to the play button next to pendingPlayView, the row
        // whose play was deferred by a permission check or download.
        if (lastViewClicked != null) {
            ((ImageView) lastViewClicked).setImageResource(resourceId);
        } else if (pendingPlayView != null) {
            // If pendingPlayView no longer has a parent, the lookup throws, the exception is
            // ignored and the icon stays as it is.
            try {
                ImageView imageView = ((ViewGroup) pendingPlayView.getParent()).findViewById(R.id.imagePlayRingtone);
                imageView.setImageResource(resourceId);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Base holder whose setData does nothing; the placeholder rows built for unknown view types
     * use it directly.
     */
    class UniversalHolder extends RecyclerView.ViewHolder {
        public UniversalHolder(View itemView) {
            super(itemView);
        }

        public void setData(int position) {
        }
    }

    /**
     * Song row: a set-as button, a play button sharing its parent with a progress spinner, and the
     * name label.
     */
    class ItemHolder extends UniversalHolder {

        ImageView imageSetAsRingtone;
        ImageView imagePlayRingtone;
        ProgressBar progressBar;
        LinearLayout rootLayout;
        TextView textName;

        public ItemHolder(View itemView) {
            super(itemView);

            imageSetAsRingtone = itemView.findViewById(R.id.imageSetAsRingtone);
            imagePlayRingtone = itemView.findViewById(R.id.imagePlayRingtone);
            progressBar = itemView.findViewById(R.id.progressBar);
            rootLayout = itemView.findViewById(R.id.rootlayout);
            textName = itemView.findViewById(R.id.textName);
            // Every newly created row starts with the idle play icon.
            imagePlayRingtone.setImageResource(context.getResources().getIdentifier("play_btn", "drawable", context.getPackageName()));
        }

        @Override
        public void setData(int position) {
            // Song index for this adapter position: every nativeAdStep-th slot is an ad, so the
            // ads before the position are subtracted. With a step of 5, positions 4 and 9 are ads,
            // position 5 maps to song 4 and position 11 to song 9.
            int num;
            if (hasNative) {
                num = position - (position / nativeAdStep);
            } else {
                num = position;
            }

            // A position whose index falls outside the selected category's ringtones hides the row
            // instead of binding it.
            if (num < Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size()) {
                rootLayout.setVisibility(View.VISIBLE);
                // mTempRingtone is a single adapter field that every bind overwrites; the click
                // handlers read the ringtone back from the view tags instead.
                mTempRingtone = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.get(num);

                textName.setText(mTempRingtone.name);

                // Both buttons carry the Ringtone as their tag, which is how setRingtone and
                // playRingtoneClickListener find the sound to act on.
                imageSetAsRingtone.setTag(mTempRingtone);
                imageSetAsRingtone.setOnClickListener(setRingtoneClickListener);


                // A recycled row may still show another row's playing icon or spinner, so both are
                // reset before this row's own state is restored.
                int resID = context.getResources().getIdentifier("play_btn", "drawable", context.getPackageName());
                imagePlayRingtone.setImageResource(resID);
                imagePlayRingtone.setVisibility(View.VISIBLE);
                ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);

                imagePlayRingtone.setTag(mTempRingtone);

                // nameOfClickedSound marks the last row whose play button was pressed. When that
                // row is rebound, its state is rebuilt: the spinner while a web download runs, or
                // the playing icon while MusicController is playing.
                if (mTempRingtone.name.equals(nameOfClickedSound)) {
                    if (DownloadMusicTask.TASK_EXECUTE && !mTempRingtone.fromApp) {
                        ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        imagePlayRingtone.setVisibility(View.INVISIBLE);
                    } else {
                        try {
                            if (MusicController.getInstance(context).isPlaying()) {
                                int resourceId = context.getResources().getIdentifier("play_btn_sel", "drawable", context.getPackageName());
                                imagePlayRingtone.setImageResource(resourceId);
                                // lastViewClicked is moved to this recycled view so that musicStop
                                // and onCompletion reset the icon that is actually on screen.
                                lastViewClicked = imagePlayRingtone;
                            }
                        } catch (IllegalStateException ex) {
                            // If the playing check throws IllegalStateException, the row keeps the
                            // idle icon set above.
                            ex.printStackTrace();
                        }
                    }
                }

                imagePlayRingtone.setOnClickListener(playRingtoneClickListener);
            } else {
                rootLayout.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Native ad row, filled from Constants.myNativeAds. Depending on the ad it uses the standard
     * layout or the two-image custom layout.
     */
    class NativeAdHolder extends UniversalHolder {
        ImageView iconI, customCreate1, customCreate2;
        AutoResizeTextView adTitle;
        AutoResizeTextView textAd;
        Button buttonAd;
        CMSAd cmsAd;
        RelativeLayout chViewId, rootlayout, container2;
        LinearLayout container;

        public NativeAdHolder(View itemView) {
            super(itemView);

            iconI = itemView.findViewById(R.id.iconI);
            customCreate1 = itemView.findViewById(R.id.customCreate1);
            customCreate2 = itemView.findViewById(R.id.customCreate2);
            adTitle = itemView.findViewById(R.id.adTitle);
            textAd = itemView.findViewById(R.id.textAd);
            buttonAd = itemView.findViewById(R.id.buttonAd);
            chViewId = itemView.findViewById(R.id.chViewId);
            rootlayout = itemView.findViewById(R.id.rootlayout);
            container2 = itemView.findViewById(R.id.container2);
            container = itemView.findViewById(R.id.container);

            // With no ads loaded, the row is hidden as soon as it is created.
            if (Constants.getInstance().myNativeAds == null || Constants.getInstance().myNativeAds.size() == 0) {
                itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public void setData(int position) {
            if (Constants.getInstance().myNativeAds.size() == 0) {
                if (rootlayout != null) {
                    rootlayout.removeAllViews();
                    rootlayout.setVisibility(View.GONE);
                }
            } else {
                // Ads rotate by ad slot: (position / step) % ad count. With a step of 5 and 3 ads,
                // positions 4, 9 and 14 get ads 0, 1 and 2, and position 19 wraps back to ad 0.
                cmsAd = Constants.getInstance().myNativeAds.get(position / Integer.valueOf(context.getString(R.string.native_ad_step)) % Constants.getInstance().myNativeAds.size());
                rootlayout.setVisibility(View.VISIBLE);

                if (cmsAd != null) {
                    try {
                        // An ad without a first custom creative link uses the standard layout
                        // (icon, title, text, button) and registers container. Otherwise its two
                        // creative images fill container2, the text parts are hidden and
                        // container2 is registered.
                        String url = cmsAd.customCreative1link();

                        if (url == null || url.equals("")) {
                            container.setVisibility(View.VISIBLE);
                            container2.setVisibility(View.GONE);
                            adTitle.setVisibility(View.VISIBLE);
                            textAd.setVisibility(View.VISIBLE);
                            buttonAd.setVisibility(View.VISIBLE);

                            String url1 = cmsAd.iconLink();
                            ImageLoader.getInstance().displayImage(url1, iconI, mImageLoadingListener);
                            rootlayout.setVisibility(View.VISIBLE);


                            cmsAd.registerViewForInteraction(context, container);
                        } else {
                            container.setVisibility(View.INVISIBLE);
                            container2.setVisibility(View.VISIBLE);

                            String url2 = cmsAd.customCreative2link();
                            ImageLoader.getInstance().displayImage(url, customCreate1, mImageLoadingListener);
                            ImageLoader.getInstance().displayImage(url2, customCreate2, mImageLoadingListener);
                            rootlayout.setVisibility(View.VISIBLE);

                            adTitle.setVisibility(View.GONE);
                            textAd.setVisibility(View.GONE);
                            buttonAd.setVisibility(View.GONE);


                            cmsAd.registerViewForInteraction(context, container2);
                        }
                    } catch (Exception e) {
                        // A failure in either branch is only printed; the title and call-to-action
                        // text below are still set.
                        e.printStackTrace();
                    }
                    adTitle.setText(cmsAd.getName());
                    buttonAd.setText(cmsAd.getCallToAction());

                    // mustIncludeView is an extra view supplied by the ad. It is placed into
                    // chViewId only when both exist.
                    View mustView = cmsAd.mustIncludeView(context);
                    chViewId = itemView.findViewById(R.id.chViewId);

                    if (mustView != null && chViewId != null) {
                        // A recycled row may still hold the last ad's view, and an ad's view may
                        // still sit in another row.
                        if (mustView.getParent() != null) {
                            ((ViewGroup) mustView.getParent()).removeView(mustView);
                        }
                        chViewId.removeAllViews();
                        chViewId.addView(mustView);
                        chViewId.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null entry in the ad list hides the row.
                    if (rootlayout != null) {
                        rootlayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
    /**
     * The order matches the which index of the set-as dialog and ringtoneType in
     * setRingtoneFromExternalStorage: 0 ringtone, 1 notification, 2 alarm.
     */
    String[] setRingtoneAsValues = {"Ringtone", "Notification", "Alarm"};
    /**
     * The hosting Activity, also used for dialogs, permission requests and startActivityForResult.
     */
    Activity context;
    /**
     * soundName, pathToSound and fromApp describe the sound of the most recent click. The async
     * steps and dialogs read them when they run, not when the click happened.
     */
    public String soundName;
    /**
     * Name of the sound whose play button was pressed last; ItemHolder.setData compares row names
     * against it.
     */
    public String nameOfClickedSound = "";
    Ringtone mTempRingtone;
    /**
     * File of the current sound, recomputed by each step from fromApp and either pathToSound or
     * soundName.
     */
    File soundFile;
    /**
     * Play button of the row whose playback waits on the storage permission, an asset copy or a
     * download.
     */
    public View pendingPlayView;
    /**
     * Play button currently showing the playing icon; musicStop and onCompletion reset this one.
     */
    public View lastViewClicked;
    public DownloadMusicTask downloadMusicTask;
    int ringtoneCounter = 0;
    String pathToSound;
    public boolean fromApp;
    public static String RINGTONE_NAME;
    /**
     * True when native ads were present at the last populateHolders call; ItemHolder uses it to
     * map positions to song indexes.
     */
    boolean hasNative;

    LayoutInflater layoutInflater;

    float scale;

    private int nativeCounter = 0;

    /**
     * Ad spacing read from the native_ad_step string. It must parse as an integer, and must be at
     * least 2 when ads exist, because populateHolders divides by nativeAdStep - 1.
     */
    int nativeAdStep;

    /**
     * View type for each adapter position; its size is the item count.
     */
    ArrayList<Integer> holders;

    public MyListAdapter(Activity context, int numOfElements) {
        // nativeAdStep is read first because populateHolders needs it. The adapter then registers
        // itself with MusicController for play and stop callbacks and as its completion listener.
        nativeAdStep =  Integer.valueOf(context.getString(R.string.native_ad_step));
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        holders = new ArrayList<>();
        populateHolders(numOfElements);
        MusicController.getInstance(context).setMusicInterface(this);
        MusicController.getInstance(context).setMusicCompletionListener(MyListAdapter.this);
    }

    /**
     * Rebuilds the position-to-type table for numOfElements songs; it does not notify the
     * RecyclerView itself. With ads, one slot is added per nativeAdStep - 1 songs, and each
     * position i with (i + 1) % nativeAdStep == 0 becomes an ad. For 10 songs and a step of 5: 10
     * / 4 = 2 extra slots, so 12 positions, ads at 4 and 9, and 10 songs.
     */
    public void populateHolders(int numOfElements) {
        holders.clear();
        hasNative = Constants.getInstance().myNativeAds!=null && Constants.getInstance().myNativeAds.size() > 0;

        if ((Constants.getInstance().myNativeAds!=null && Constants.getInstance().myNativeAds.size() > 0)) {
            for (int i = 0; i < (numOfElements/(nativeAdStep-1))+numOfElements; i++) {
                if ((i + 1) % nativeAdStep == 0) {
                    holders.add(NATIVE_AD);
                } else {
                    holders.add(SONG);
                }
            }
        } else {
            for (int i = 0; i < numOfElements; i++) {
                holders.add(SONG);
            }
        }
    }

    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final UniversalHolder holder;

        switch (viewType) {
            case SONG:
                View convertView = layoutInflater.inflate(R.layout.list_item, parent, false);
                holder = new ItemHolder(convertView);
                break;
            case NATIVE_AD:
                View convertView2 = layoutInflater.inflate(R.layout.native_ad, parent, false);
                holder = new NativeAdHolder(convertView2);
                break;

            default:
                holder = new UniversalHolder(new RelativeLayout(context));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(UniversalHolder holder, int position) {
        // Nothing is bound while SELECTED_CATEGORY_POSITION is -1, because ItemHolder.setData
        // indexes the categories list with it. The row then keeps whatever it showed before.
        if (Constants.SELECTED_CATEGORY_POSITION != -1) {
            holder.setData(position);
        }
    }

    @Override
    public int getItemCount() {
        return holders.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.get(position);
    }



    View.OnClickListener setRingtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops any playback and resets the play icon, then starts the set-as flow for the
            // tapped row's tagged ringtone.
            MusicController.getInstance(context).stop();
            musicStop();
            setRingtone(v);
        }
    };

    /**
     * Keeps ad images invisible while they load and shows them on completion; after a failure or
     * cancel they stay invisible.
     */
    ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Does nothing while a set-as dialog is open. Bundled sounds go through
     * loadSongFromAssetsToSetRingtone. A web sound is used from the cache if present; otherwise it
     * is downloaded first and the dialog opens when the task reports back. Below API 11 a missing
     * web sound is not downloaded and no dialog appears.
     */
    public void setRingtone(View v) {
        if (!alertDisplayShowed) {
            Ringtone ringtone = (Ringtone) v.getTag();
            soundName = ringtone.name;
            pathToSound = ringtone.path;
            fromApp = ringtone.fromApp;

            if (fromApp) {
                loadSongFromAssetsToSetRingtone(ringtone, v);
            } else {
                soundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");

                if (!soundFile.exists()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        downloadMusicTask = new DownloadMusicTask(context, soundName, pathToSound, v, new DownloadMusicTask.TaskCompleteListener() {
                            @Override
                            public void onTaskCompleted(Boolean result, View v, String nameOfSound) {
                                // Called whatever the result. showDialogForSetRingtones checks
                                // that the file exists and shows the no_network toast if the
                                // download left nothing.
                                showDialogForSetRingtones();
                            }
                        });
                        downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                } else {
                    showDialogForSetRingtones();
                }
            }
        }
    }


    /**
     * True while a set-as dialog is open; cleared on cancel, on the back key or when an item is
     * picked.
     */
    boolean alertDisplayShowed = false;

    View.OnClickListener playRingtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Makes the tapped sound the current one. The play button is hidden right away; the
            // failure branch in downloadCurrentSoundFromWeb makes it visible again.
            Ringtone ringtone = (Ringtone) v.getTag();
            soundName = ringtone.name;
            nameOfClickedSound = soundName;
            pathToSound = ringtone.path;
            fromApp = ringtone.fromApp;

            v.setVisibility(View.INVISIBLE);
            // Bundled sounds, and web sounds not yet cached, go through the storage permission
            // check. pendingPlayView remembers the row for that later step.
            if (fromApp) {
                pendingPlayView = v;
                checkPermissionAndRun();
            } else {
                // A cached web sound is played straight from the .sounds folder, without any
                // permission check.
                soundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");

                if (!soundFile.exists()) {
                    pendingPlayView = v;
                    checkPermissionAndRun();
                } else {
                    if (fromApp) {
                        MusicController.getInstance(context).play(v, getFilesFolderPath(context) + "/" + soundFile.getName().split("\\.")[0] + ".mp3");
                    } else {
                        MusicController.getInstance(context).play(v, getCacheFolderPath(context) + "/" + soundName + ".mp3");
                    }

                }
            }
        }
    };


    /**
     * If the bundled file is missing at pathToSound, ToSDCardMover copies the asset nameInAsset
     * and the row's spinner is shown. The dialog opens, and the spinner hides, in the copy's
     * completion callback. If the file exists, the dialog opens at once.
     */
    private void loadSongFromAssetsToSetRingtone(Ringtone ringtone, final View view) {
        soundFile = new File(pathToSound);
        if (!soundFile.exists()) {
            ToSDCardMover toSDCardMover;
            // Both branches build the same task: from API 11 it runs on the thread-pool executor,
            // otherwise through plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.execute();
            }

            toSDCardMover.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View view, String name) {
                    showDialogForSetRingtones();
                    ViewGroup parentView = (ViewGroup) view.getParent();
                    parentView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            showDialogForSetRingtones();
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }


    /**
     * Play counterpart of loadSongFromAssetsToSetRingtone, with the same copy step. It then plays
     * <name>.mp3 from the files folder: the name the copy task passes back when it had to run, or
     * nameInAsset when the file was already there.
     */
    public void loadSongFromAssets(Ringtone ringtone, final View view) {
        soundFile = new File(pathToSound);
        if (!soundFile.exists()) {
            ToSDCardMover toSDCardMover;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else {
                toSDCardMover = new ToSDCardMover(context, ringtone.nameInAsset, view);
                toSDCardMover.execute();
            }

            toSDCardMover.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View view, String name) {
                    MusicController.getInstance(context).play(view, getFilesFolderPath(context) + "/" + name + ".mp3");
                    ViewGroup parentView = (ViewGroup) view.getParent();
                    parentView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            MusicController.getInstance(context).play(view, getFilesFolderPath(context) + "/" + ringtone.nameInAsset + ".mp3");
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Requires pendingPlayView to be set. Shows the spinner on pendingPlayView's row and downloads
     * into the .sounds cache. Below API 11 nothing is downloaded and the spinner stays visible.
     */
    public void downloadCurrentSoundFromWeb() {
        ((ViewGroup) pendingPlayView.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // Below API 11 this branch is skipped entirely, so no task runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadMusicTask = new DownloadMusicTask(context, soundName, pathToSound, pendingPlayView, new DownloadMusicTask.TaskCompleteListener() {
                @Override
                public void onTaskCompleted(Boolean result, View v, String nameOfSound) {
                    // On success the file is played from the cache under the name the task hands
                    // back. On failure a no_network toast appears and the row returns to a
                    // visible, idle play button with the spinner hidden.
                    if (result) {
                        MusicController.getInstance(context).play(v, getCacheFolderPath(context) + "/" + nameOfSound + ".mp3");
                    } else {
                        Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                        ((ViewGroup) v.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                        int identifier = context.getResources().getIdentifier("play_btn", "drawable", context.getPackageName());
                        ((ImageView) v).setImageResource(identifier);
                        v.setVisibility(View.VISIBLE);
                    }
                }
            });

            try {
                downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Needs fromApp and pendingPlayView, both set by the play click. Without
     * WRITE_EXTERNAL_STORAGE it only requests the permission and returns, without playing. With
     * it, bundled sounds go to loadSongFromAssets and web sounds to downloadCurrentSoundFromWeb.
     */
    private void checkPermissionAndRun() {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        } else {
            //proceed with normal flow
            if (fromApp) {
                loadSongFromAssets((Ringtone) pendingPlayView.getTag(), pendingPlayView);
            } else {
                downloadCurrentSoundFromWeb();
            }

        }
    }

    /**
     * Opens the Ringtone / Notification / Alarm list for the current sound, but only when no such
     * dialog is open and the sound file exists; a missing file gives the no_network toast instead.
     */
    public void showDialogForSetRingtones() {
        if (!alertDisplayShowed) {

            if (fromApp) {
                soundFile = new File(pathToSound);
            } else {
                soundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");
            }

            if (soundFile.exists()) {

                // Set before the dialog is built, so setRingtone and repeated calls cannot open a
                // second one while it is up.
                alertDisplayShowed = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        alertDisplayShowed = false;
                    }
                });

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDisplayShowed = false;
                        }
                        return false;
                    }
                });

                builder.setTitle(context.getString(R.string.set_ringtone_as)).setItems(setRingtoneAsValues, new DialogInterface.OnClickListener() {
                    // The 'which' argument contains the index position
                    // of the selected item
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an item ends the dialog state. The write then runs only if
                        // write-settings permission is already granted; otherwise
                        // checkSystemWritePermission shows its own dialog and the choice remains
                        // in currentWhich.
                        alertDisplayShowed = false;
                        currentWhich = which;

                        if(checkSystemWritePermission()){
                            setRingtoneFromExternalStorage(soundName, which);
                        }
                    }
                });

                if (context instanceof Activity) {
                    // The dialog is not shown once the Activity is finishing.
                    if (!context.isFinishing()) {
                        builder.show();
                    }
                }

            } else {
                Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                alertDisplayShowed = false;
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(context);
            if (!retVal) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.permission_denied));
                builder.setMessage(context.getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(context.getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivityForResult(intent, 103);
                    }
                });

                // Set the negative button
                builder.setNegativeButton(context.getString(R.string.cancel), null);
                // Create the alert dialog using alert dialog builder
                builder.show();
            }
        }

        return retVal;
    }

    @Deprecated
    public void showDialogForSetRingtonesForSongsFromApp() {
        if (!alertDisplayShowed) {
            alertDisplayShowed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alertDisplayShowed = false;
                }
            });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        alertDisplayShowed = false;
                    }
                    return false;
                }
            });

            builder.setTitle(context.getString(R.string.set_ringtone_as)).setItems(setRingtoneAsValues, new DialogInterface.OnClickListener() {
                // The 'which' argument contains the index position
                // of the selected item
                public void onClick(DialogInterface dialog, int which) {
                    alertDisplayShowed = false;
                    currentWhich = which;
                    if (checkSystemWritePermission()) {
                        setRingtoneFromExternalStorage(soundName, which);
                    }
                }
            }).show();
        }
    }


    /**
     * Builds <external storage>/Android/data/<package>/.sounds and creates it if missing. The
     * mkdirs result is not checked, so the returned path may not exist.
     */
    public static String getCacheFolderPath(Context context) {
        File pathFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Android/data/" + context.getPackageName() + File.separator + ".sounds");
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        return pathFile.getAbsolutePath();
    }

    /**
     * Same as getCacheFolderPath for the files folder, from which loadSongFromAssets plays bundled
     * sounds.
     */
    public static String getFilesFolderPath(Context context) {
        File pathFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Android/data/" + context.getPackageName() + File.separator + "files");
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        return pathFile.getAbsolutePath();
    }


    /**
     * From Android 10 a new MediaStore entry gets its own file, into which the sound is copied.
     */
    public static void copySoundInto(ContentResolver resolver, File sound, Uri entry) throws IOException {
        // Below Android 10 nothing is copied, since the entry then points at the file through the
        // DATA column. Try-with-resources closes the stream, and copy errors surface as
        // IOException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try (OutputStream out = resolver.openOutputStream(entry)) {
                Files.copy(sound.toPath(), out);
            }
        }
    }

    public File getCacheFile(String fileName) {
        return new File(getCacheFolderPath(context), fileName);
    }

    /**
     * Writes the current sound into MediaStore and makes it the default for ringtoneType. Any type
     * outside 0..2 skips the write, but the cms_sound_set interstitial at the end is requested
     * every time. The file is chosen by the same fromApp rule as the dialog, and ringtoneName
     * becomes the entry's TITLE.
     */
    public void setRingtoneFromExternalStorage(String ringtoneName, int ringtoneType) {
        if (!(ringtoneType < 0 || ringtoneType > 2)) {
            String setString = "";
            File newSoundFile;
            if (fromApp) {
                newSoundFile = new File(pathToSound);
            } else {
                newSoundFile = new File(getCacheFolderPath(context) + "/" + soundName + ".mp3");
            }

            int ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
            ContentValues values = new ContentValues();
            // From Android 10 MediaStore refuses a path: the file is copied into the new entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
            }

            values.put(MediaStore.MediaColumns.TITLE, ringtoneName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // SIZE is taken from the file; length() reports 0 for a missing file.
            values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
            values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));

            // Every branch flags the entry as ringtone, notification and alarm, so the sound is
            // listed in all three pickers. Only ringtoneManagerType and the message differ.
            if (ringtoneType == 0) {

                setString = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_ringtone);
                ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
            } else if (ringtoneType == 1) {
                // For example, which 1 gives TYPE_NOTIFICATION and the
                // successfully_set_notification message.
                setString = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_notification);
                ringtoneManagerType = RingtoneManager.TYPE_NOTIFICATION;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
            } else if (ringtoneType == 2) {
                setString = "'" + ringtoneName + "' " + context.getString(R.string.successfully_set_alarm);
                ringtoneManagerType = RingtoneManager.TYPE_ALARM;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
            }

            // Picks the internal or external audio table from the file's path; it is used only for
            // the insert below.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
            final ContentResolver resolver = context.getContentResolver();

            int externalUpdated = 0;
            int internalUpdated = 0;

            try {
                // Updating both tables by TITLE doubles as an existence check: the returned counts
                // show whether an entry with this name is already there. Any exception counts as
                // no match and leads to an insert.
                internalUpdated = resolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneName});
                externalUpdated = resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneName});
            } catch (Exception e) {
                internalUpdated = 0;
                externalUpdated = 0;
            }

            if (externalUpdated > 0 || internalUpdated > 0) {
                // An entry with this title already exists: look up its id and use it
                try {
                    Uri parcialRingtoneUri = null;
                    Uri ringtoneUri = null;
                    RingtoneManager ringtoneManager = new RingtoneManager(context.getApplicationContext());
                    Cursor cursor = null;
                    // Only a count of exactly 1 selects a table, and external wins over internal.
                    // If neither count is 1, no cursor is opened, ringtoneUri stays null and the
                    // error toast appears.
                    if (externalUpdated == 1) {
                        cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        parcialRingtoneUri = Uri.parse("content://media/external/audio/media");
                    } else if(internalUpdated == 1) {
                        cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                        parcialRingtoneUri = Uri.parse("content://media/internal/audio/media");
                    }

                    if (cursor != null) {
                        cursor.moveToFirst();
                    }
                    while (cursor!=null && !cursor.isAfterLast()) {
                        String iteratedTitle = cursor.getString(cursor.getColumnIndex("TITLE"));
                        if (ringtoneName.compareToIgnoreCase(iteratedTitle) == 0) {
                            int ringtoneID = cursor.getInt(cursor.getColumnIndex("_id"));
                            ringtoneUri = Uri.withAppendedPath(parcialRingtoneUri, ("" + ringtoneID));
                            break;
                        }
                        cursor.moveToNext();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (ringtoneUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneManagerType, ringtoneUri);
                        Toast.makeText(context.getApplicationContext(), setString, Toast.LENGTH_SHORT).show();
                        showRaterDialog();
                    } else {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable ex) {
                    Log.d("RINGTONES", "catch exception");
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                }
            } else {
                // The insert goes first to the table chosen from the path. If that throws
                // SecurityException or returns null, the internal table and then the external
                // table are tried.
                Uri newUri = null;
                try {
                    newUri = resolver.insert(uri, values);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }

                if (newUri == null) {
                    newUri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                    if (newUri == null) {
                        newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }

                if (newUri != null) {
                    try {
                        // The copy runs before the default is set, so from Android 10 the new
                        // entry holds the sound when it becomes the default. A failure in either
                        // step ends in the error toast.
                        copySoundInto(resolver, newSoundFile, newUri);
                        RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneManagerType, newUri);
                        Toast.makeText(context.getApplicationContext(), setString, Toast.LENGTH_SHORT).show();
                        showRaterDialog();
                    } catch (Throwable ex) {
                        Log.d("RINGTONES", "catch exception");
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                }
            }
        }
        CMSMain.showInterstitialForActionID(context, context.getString(R.string.cms_sound_set));
    }

    private void showRaterDialog() {
        // Shown after each successful set, using the app's preferences and the feedbackMail
        // address; its dismiss listener does nothing.
        RaterDialog raterDialog = new RaterDialog(context,
                PreferencesManager.getInstance(context).getPref(),
                0, 1, 4, context.getString(R.string.feedbackMail));

        raterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        raterDialog.show();
    }

}
