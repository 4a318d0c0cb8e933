/*
 * Single callback reporting a tapped promotion, identified by its app id string.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.delegates

interface LaunchPromoDelegate {

    fun promoClicked(appId: String)

}
