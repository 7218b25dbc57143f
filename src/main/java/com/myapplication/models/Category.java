/*
 * Plain data holder; ringtones starts empty and gets bundled sounds from settings.xml first, then
 * web sounds from the server.
 */
package com.myapplication.models;

import java.util.ArrayList;

/**
 * A category from settings.xml: nameCategory is asked of the server, displayNameCategory is shown.
 */
public class Category {
    public String nameCategory;
    public String displayNameCategory;
    public ArrayList<Ringtone> ringtones = new ArrayList<>();
}
