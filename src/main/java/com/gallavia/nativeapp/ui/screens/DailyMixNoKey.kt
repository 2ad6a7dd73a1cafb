package com.gallavia.nativeapp.ui.screens

// Default item key: no explicit key for any item.
private object DailyMixNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key this item by its position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
