package com.elnelor.social.ui

/** phases of a background post **/
enum class DraftStatus { UPLOADING, DONE, FAILED }
