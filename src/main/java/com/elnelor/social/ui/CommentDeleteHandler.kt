/*
 * Deletes a given comment by its id through the post detail view model.
 */
package com.elnelor.social.ui

import com.elnelor.social.data.Comment

internal class CommentDeleteHandler(private val detail: PostDetailViewModel) : (Comment) -> Unit { override fun invoke(comment: Comment) = detail.deleteComment(comment.id) }
