package com.torbevio.snoozeandlose

import java.io.File

/** A decoded PCM audio file together with its output format. */
internal data class DecodedAlarmAudio(
  val file: File,
  val sampleRate: Int,
  val channelCount: Int,
  val pcmEncoding: Int,
)
