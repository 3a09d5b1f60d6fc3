/*
 * Lists the stages of a broadcast's lifecycle, from SETUP through LIVE to ENDED.
 */
package com.elnelor.social.live

enum class BroadcastPhase { SETUP, STARTING, GOING_ON_AIR, LIVE, RECONNECTING, AWAY, ENDED }
