package com.solvano.ricksanchezsoundboard.ui;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Makes a media store entry the phone's default sound of a RingtoneManager type.
 */
public class RingtoneUtils {

    public static void setRingtone(Context context, Uri uri, int type) {
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
    }
}
