/*
 * Reloads both follow lists, and the open card if there is one, once the social state has a
 * positive revision.
 */
package com.elnelor.social.ui

fun refreshOrbitOnRevision(social: SocialState?, vm: OrbitViewModel) {
    if (social == null || social.revision <= 0) return
    vm.following.load(); vm.followers.load()
    if (vm.selected != null) vm.reloadCard()
}
