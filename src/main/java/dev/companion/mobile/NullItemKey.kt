/*
 * Function object that takes any value and always returns null.
 */
package dev.companion.mobile

class NullItemKey<T> : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
