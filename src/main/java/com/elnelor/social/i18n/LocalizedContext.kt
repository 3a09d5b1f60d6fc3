package com.elnelor.social.i18n

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.LayoutInflater

/**
 * Wraps a context so that resources, assets and the theme come from the localized context,
 * while everything else stays on the base context. Layout inflaters are cloned into this
 * wrapper so inflated views use the localized resources.
 */
internal class LocalizedContext(base: Context, private val localized: Context) : ContextWrapper(base) {
    // Theme built from the localized resources, with the base theme's attributes copied over.
    private val localizedTheme: Resources.Theme =
        localized.resources.newTheme().apply { setTo(base.theme) }

    /**
     * Resources, assets and theme must come from one localized source, or views could mix
     * languages.
     */
    override fun getResources(): Resources = localized.resources

    override fun getAssets(): AssetManager = localized.assets

    override fun getTheme(): Resources.Theme = localizedTheme

    override fun getSystemService(name: String): Any? =
        if (Context.LAYOUT_INFLATER_SERVICE == name)
            /**
             * The inflater comes from the base context and is cloned into this wrapper, so views
             * it inflates resolve resources through this wrapper.
             */
            LayoutInflater.from(baseContext).cloneInContext(this)
        else super.getSystemService(name)
}
