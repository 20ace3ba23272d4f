/*
 * Callback that turns a selected ringtone Uri into a display name.
 */
package com.zalbevan.alertify;

import android.net.Uri;

public interface ringtoneNameCallbackInterface {
    String getRingtoneName(Uri selected_ring);
}
