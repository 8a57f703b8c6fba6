package com.brironex.idscan.history

// Default content type for list items: none.
object HistoryScreenItemsDefault1 : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
