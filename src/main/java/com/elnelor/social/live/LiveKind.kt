/*
 * Which side of a live session is held: publishing or watching.
 */
package com.elnelor.social.live

enum class LiveKind { BROADCAST, WATCH }
