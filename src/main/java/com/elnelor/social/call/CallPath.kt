/*
 * Whether call media flows directly between peers or through a relay.
 */
package com.elnelor.social.call

enum class CallPath { DIRECT, RELAY }
