package com.elnelor.social.ui

/** root tabs of the main screen **/
enum class MainTab { FEED, DISCOVER, COMPOSE, MESSAGES, ME }
