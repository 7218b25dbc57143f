/*
 * Stand-in for the ad and cross-promotion service's native ad: the texts and image links it is
 * made with, and a click on its registered view opens its link.
 */
package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class CMSAd {

    private final String name, callToAction, iconLink, customCreative1link, customCreative2link, link;

    public CMSAd(String name, String callToAction, String iconLink, String customCreative1link,
                 String customCreative2link, String link) {
        this.name = name;
        this.callToAction = callToAction;
        this.iconLink = iconLink;
        this.customCreative1link = customCreative1link;
        this.customCreative2link = customCreative2link;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String iconLink() {
        return iconLink;
    }

    public String customCreative1link() {
        return customCreative1link;
    }

    public String customCreative2link() {
        return customCreative2link;
    }

    public void registerViewForInteraction(final Context context, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /** A view the ad network requires beside the ad (such as a choices icon): none here. */
    public View mustIncludeView(Context context) {
        return null;
    }
}
