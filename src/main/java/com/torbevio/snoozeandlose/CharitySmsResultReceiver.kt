/*
 * Hands each donation text's send result to CharitySms.result with its id, result code, message
 * index and error code; intents without an id are ignored.
 */
package com.torbevio.snoozeandlose

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CharitySmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Index defaults to 0 and errorCode to -1; exceptions are logged, not rethrown.
            CharitySms.result(
                context, intent.getStringExtra("id") ?: return, resultCode,
                intent.getIntExtra("index", 0), intent.getIntExtra("errorCode", -1),
            )
        } catch (error: Exception) { Log.e("CharitySms", "Donation callback failed", error) }
    }
}
