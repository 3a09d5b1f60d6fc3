/*
 * Draws one row of the share dialog's user list as a text button for the user at the given index.
 * The caller's changed flags and the composer's own checks form a dirty mask that decides whether
 * the row is recomposed or skipped. The click handler is built from the shared dialog state and
 * kept in the composer. It is rebuilt only when the scope, social state or user instance changes,
 * and the label is a separately remembered composable for the same user.
 */
package com.elnelor.social.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.elnelor.social.data.ConversationSummary;
import com.elnelor.social.data.UserSummary;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

import kotlinx.coroutines.CoroutineScope;

// Row content for one user in the share dialog's user list.
public final class ShareDialogItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * The row reads only the entry at its own index, so an index outside this list throws.
     */
    private final List<UserSummary> items;
    private final CoroutineScope coroutineScope;
    private final SocialState social;
    /**
     * Busy is read here to enable the button; the other state holders are only handed on to the
     * click handler.
     */
    private final MutableState<Boolean> busy;
    private final MutableState<List<ConversationSummary>> conversations;
    private final MutableState<Set<String>> selected;
    private final MutableState<String> query;
    private final MutableState<String> error;

    public ShareDialogItemContent(List<UserSummary> items, CoroutineScope coroutineScope, SocialState social,
            MutableState<Boolean> busy, MutableState<List<ConversationSummary>> conversations,
            MutableState<Set<String>> selected, MutableState<String> query, MutableState<String> error) {
        this.items = items;
        this.coroutineScope = coroutineScope;
        this.social = social;
        this.busy = busy;
        this.conversations = conversations;
        this.selected = selected;
        this.query = query;
        this.error = error;
    }

    /**
     * Generic entry point that unboxes the index and changed flags and delegates to the primitive
     * overload.
     */
    @Override
    public Unit invoke(LazyItemScope item, Integer index, Composer composer, Integer changed) {
        invoke(item, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope item, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Work out which parameters changed so the row can be skipped when nothing did
        int dirty;
        // Bits under mask 6 belong to item and bits under 0x30 to index. When the caller left them
        // unset, the composer is asked, and 4 or 32 records a change while 2 or 16 records none.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(item) ? 4 : 2);
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // When shouldExecute returns false, the body is skipped and skipToGroupEnd keeps the row's
        // previous output.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            UserSummary user = items.get(index);
            // The fixed group key keeps the remembered slot below in the same position across
            // recompositions, and endReplaceGroup must close it before tracing ends.
            composer.startReplaceGroup(1309391872);
            ComposerKt.sourceInformation(composer, "CN(user)*266@33291L284,266@33576L47,266@33244L379:Social.kt#vu6l1q");
            // The button is disabled while a share is running, or when user.isSelf() returns true.
            boolean enabled = !busy.getValue() && !user.isSelf();
            ComposerKt.sourceInformationMarkerStart(composer, -373402140, "CC(remember):Social.kt#9igjgp");
            // A bitwise or rather than a short-circuit one lets all three changedInstance calls
            // run, so each argument is recorded every time.
            boolean invalid = composer.changedInstance(coroutineScope) | composer.changedInstance(social)
                    | composer.changedInstance(user);
            Object onClick = composer.rememberedValue();
            // The empty marker means nothing has been stored yet.
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = new ShareDialogUserClick(coroutineScope, social, user, conversations, selected, query,
                        error);
                composer.updateRememberedValue(onClick);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The label lambda is remembered under its own key and given the same composer, so it
            // recomposes with this row.
            ButtonKt.TextButton((Function0<Unit>) onClick, null, enabled, null, null, null, null, null, null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-1402272213, true,
                    new ShareDialogUserLabel(user), composer, 54), composer, 805306368, 506);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
