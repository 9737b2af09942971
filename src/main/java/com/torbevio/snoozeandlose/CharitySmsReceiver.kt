/*
 * Hands a donation deadline alarm's record id to CharitySms.dispatch; intents without an id are
 * ignored.
 */
package com.torbevio.snoozeandlose

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CharitySmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Exceptions are logged, not rethrown.
            CharitySms.dispatch(context, intent.getStringExtra("id") ?: return)
        } catch (error: Exception) { Log.e("CharitySms", "Donation deadline failed", error) }
    }
}
