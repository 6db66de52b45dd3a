/*
 * Turns a share broadcast into a system chooser: the URL in the incoming intent's data gets the
 * share pretext in front of it and is offered as plain text to any app that accepts ACTION_SEND.
 */
package com.dravolin.electric.electriccarsnews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the custom tab's SHARE action button. The tab puts the open page's URL in the intent's
 * data, and it is shared the way the rows share a link.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The pretext and the URL are joined with nothing between them, so any separator has to be
        // part of the string resource.
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_link_pretext) + intent.getDataString());

        Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.chooser_dialog_title));
        // A receiver has no task of its own to start the chooser in.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
