/*
 * A shared, stateless callback that does nothing, for places that need a no-op action.
 */
package dev.companion.mobile

internal object EmptyAction : ()->Unit
{
    override fun invoke() {}
}
