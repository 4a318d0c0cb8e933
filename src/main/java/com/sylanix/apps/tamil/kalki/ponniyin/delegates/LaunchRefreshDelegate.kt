/*
 * Single callback requesting a refresh for a given tab index.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.delegates

interface LaunchRefreshDelegate {

    fun refreshLaunch(tabIndex: Int)

}
