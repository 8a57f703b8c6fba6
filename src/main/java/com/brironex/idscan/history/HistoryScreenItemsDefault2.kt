package com.brironex.idscan.history

// Maps an item index to the key of the item at that position.
class HistoryScreenItemsDefault2(val `$key`: Function1<Any?, Any?>, val `$items`: List<Any?>) : Function1<Int, Any?> {
    /**
     * index must lie in 0 until items.size, or List.get throws.
     */
    override operator fun invoke(index: Int): Any? =
        `$key`.invoke(`$items`.get(index))
}
