package com.elnelor.social.data

/** A pending follow request is listed as the requesting user, whom approve and reject take. */
typealias FollowRequestItem = UserSummary
