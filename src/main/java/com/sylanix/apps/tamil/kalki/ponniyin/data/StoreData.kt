/*
 * Pairs a store version number with a mutable list of categories.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

@Suppress("SpellCheckingInspection")
data class StoreData(var version: Int = 0, var categories: MutableList<CategoryData> = mutableListOf())
