/*
 * Draws the comment at a lazy-list index as a CommentRow, with a delete handler bound to the
 * detail view model, and highlights it when its id matches focusComment.
 */
package com.elnelor.social.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elnelor.social.data.Comment

class PostScreenCommentContent(
    private val items: List<Any?>,
    private val onAuthor: (String) -> Unit,
    private val detail: PostDetailViewModel,
    private val onReportComment: (Comment) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a Comment.
        val comment = items[index] as Comment
        val deleteHandler = remember(detail) { CommentDeleteHandler(detail) }
        CommentRow(comment, onAuthor, deleteHandler, onReportComment, comment.id == detail.focusComment)
    }
}
