/*
 * Process-wide singleton that owns at most one MediaPlayer at a time. play always stops and
 * releases the previous player, then prepares a fresh one synchronously and reports the view
 * through MusicInterface. stop reports musicStop on every call, even when nothing played. The
 * completion listener is handed to each new player only inside play, so it must be set before play
 * to affect that sound.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Plays one sound at a time through a MediaPlayer made for each play, and tells the list what
 * plays and what stopped.
 */
public class MusicController {

    public interface MusicInterface {
        void musicPlay(View clickedView);

        void musicStop();
    }

    private static MusicController instance;

    /**
     * Null when nothing is playing, after stop, or after a failed play.
     */
    private MediaPlayer mediaPlayer;
    private MusicInterface musicInterface;
    private MediaPlayer.OnCompletionListener completionListener;

    public static synchronized MusicController getInstance(Context context) {
        if (instance == null) {
            instance = new MusicController();
        }
        return instance;
    }

    public void setMusicInterface(MusicInterface musicInterface) {
        this.musicInterface = musicInterface;
    }

    public void setMusicCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Stops what plays and plays the file at path. The view, hidden while the sound was fetched,
     * shows again whether or not the file plays.
     */
    public void play(View view, String path) {
        // Stopping first fires musicStop before musicPlay, so the listener resets the old row
        // before the new one is marked.
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread while the source is opened; a bad path or
            // unreadable file ends in the catch.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.start();
            if (musicInterface != null) musicInterface.musicPlay(view);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed player is released and dropped, so a later stop or isPlaying never touches
            // it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        view.setVisibility(View.VISIBLE);
    }

    /** Stops and releases the player; safe when nothing plays or the player was released. */
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // already released by the completion listener
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (musicInterface != null) musicInterface.musicStop();
    }

    /** Throws IllegalStateException when the completion listener has released the player. */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
