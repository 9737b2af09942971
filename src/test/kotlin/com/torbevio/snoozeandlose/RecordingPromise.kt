package com.torbevio.snoozeandlose

import com.facebook.react.bridge.Promise

/** JavaScript's side of a bridge call: records how the promise settled. */
class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, throwable)

  override fun reject(code: String, throwable: Throwable?) {
    this.code = code
    value = throwable
    settled = true
  }
}
