package com.elnelor.social.ui

/**
 * Upper limit on the number of photos attached to one post.
 */
const val MAX_POST_PHOTOS = 4
