/*
 * Plain data holder; MasterActivity gives name and nameInAsset the same value for every bundled
 * sound.
 */
package com.myapplication.models;

/**
 * One sound of a category: bundled with the app (fromApp, copied out of assets as nameInAsset) or
 * served from the web (path is then its URL).
 */
public class Ringtone {
    public String name;
    public String path;
    public String nameInAsset;
    public boolean fromApp;
}
