// Stand-in for androidx.activity's IntentSenderRequest (not served here).
package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Unlike androidx's IntentSenderRequest, this is not Parcelable.
 */
public final class IntentSenderRequest {
    public final IntentSender intentSender;
    public final Intent fillInIntent;
    public final int flagsMask, flagsValues;

    public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }
}
