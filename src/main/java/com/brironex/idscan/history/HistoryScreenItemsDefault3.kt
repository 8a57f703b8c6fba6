package com.brironex.idscan.history

// Maps an item index to the content type of the item at that position.
class HistoryScreenItemsDefault3(val `$contentType`: Function1<Any?, Any?>, val `$items`: List<Any?>) : Function1<Int, Any?> {
    /**
     * index must lie in 0 until items.size, or List.get throws.
     */
    override operator fun invoke(index: Int): Any? =
        `$contentType`.invoke(`$items`.get(index))
}
