/*
 * Wraps vm.removeImage for one image id as a no-argument callback.
 */
package dev.companion.mobile

class RemoveImageAction(private val vm: ChatViewModel, private val id: String) : () -> Unit {
    override fun invoke() {
        vm.removeImage(id)
    }
}
