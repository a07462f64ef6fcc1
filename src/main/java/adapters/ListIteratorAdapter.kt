/*
 * Hands a Kotlin iterator of interfaces to libbox as its NetworkInterfaceIterator.
 */
package adapters

import libbox.NetworkInterface
import libbox.NetworkInterfaceIterator

class ListIteratorAdapter(private val iterator: Iterator<NetworkInterface>) : NetworkInterfaceIterator {
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): NetworkInterface = iterator.next()
}
