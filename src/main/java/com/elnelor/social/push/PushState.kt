package com.elnelor.social.push

/**
 * READY is the only state in which this device takes part in push.
 */
enum class PushState {
  /** Push is not part of this build. */
  NOT_IN_THIS_BUILD,

  /** Google Play services are unavailable. */
  NO_PLAY_SERVICES,

  /** Push is switched off on the server side. */
  SERVER_OFF,
  PERMISSION_DENIED,

  /** Message notifications are turned off. */
  MESSAGES_OFF,
  READY
}
