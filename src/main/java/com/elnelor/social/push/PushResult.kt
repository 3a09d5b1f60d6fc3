package com.elnelor.social.push

/**
 * Every outcome except SHOWN means no notification was posted.
 */
enum class PushResult {
  SHOWN,
  NOT_FOR_THIS_ACCOUNT,
  DUPLICATE,
  SUPPRESSED,
  ALREADY_READ,
  GONE,
  STALE,
  IN_APP,
  CLEARED,
  MISSED,

  /** Nothing was shown because notifications are off in the settings. */
  BLOCKED_BY_SETTINGS,
  UNKNOWN
}
