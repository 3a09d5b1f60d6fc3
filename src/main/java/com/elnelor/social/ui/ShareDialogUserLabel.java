package com.elnelor.social.ui;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;

import com.elnelor.social.data.UserSummary;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// The label of one user's button in the share dialog's user list: the name and handle.
public final class ShareDialogUserLabel implements Function3<RowScope, Composer, Integer, Unit> {
    private final UserSummary user;

    public ShareDialogUserLabel(UserSummary user) {
        this.user = user;
    }

    @Override
    public Unit invoke(RowScope row, Composer composer, Integer changed) {
        // The changed mask is always 0, so the label gets no skip hints from this caller and is
        // compared on its own.
        ShareUserLabelKt.ShareUserLabel(row, user, composer, 0);
        return Unit.INSTANCE;
    }
}
