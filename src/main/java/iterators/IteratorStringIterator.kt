/*
 * Hands a Kotlin iterator of strings to libbox as its StringIterator.
 */
package iterators

import libbox.StringIterator

class IteratorStringIterator(private val iterator: Iterator<String>) : StringIterator {
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): String = iterator.next()
}
