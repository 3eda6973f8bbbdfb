package dev.companion.mobile

// Default per-item lambda for lazy items: yields null for every item
val DefaultItemKey: (Any?) -> Any? = { null }
