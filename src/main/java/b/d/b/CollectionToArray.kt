/*
 * Copies a collection's elements into an array while tolerating a size that changes during
 * iteration: the reported size only sizes the first buffer, and the iterator decides the final
 * length. The one-argument overload returns a new array, or the shared empty one. The two-argument
 * overload fills the caller's array when it is large enough, otherwise it creates an array with
 * the same component type. Either way a full buffer is regrown and a partly filled new buffer is
 * trimmed with Arrays.copyOf.
 */
@file:JvmName("CollectionToArray")
package b.d.b

import java.util.Arrays

/**
 * A single zero-length array is shared by every empty result, so that case allocates nothing.
 */
private val EMPTY = emptyArray<Any?>()

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY
    val iter = collection.iterator()
    // The iterator may yield nothing even when size was nonzero, for example if the collection
    // shrank meanwhile; that case falls through to EMPTY.
    if (iter.hasNext()) {
        var result = arrayOfNulls<Any>(size)
        var i = 0
        while (true) {
            result[i++] = iter.next()
            when {
                // A full buffer is returned as is when the iterator is done, so an exact fit is
                // never copied.
                i >= result.size -> {
                    if (!iter.hasNext()) return result
                    // grow by about half, capped just below Int.MAX_VALUE
                    val newSize = (i*3+1 ushr 1).let {
                        // Example: i=4 gives (4*3+1) ushr 1 = 6, which is above 4, so 6 is used;
                        // when overflow stops the value from exceeding i, the cap is used, and an
                        // OutOfMemoryError is thrown once i has reached the cap.
                        when {
                            it > i -> it
                            i >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                            else -> Int.MAX_VALUE - 2
                        }
                    }
                    result = Arrays.copyOf(result, newSize)
                }
                // A buffer with spare slots is trimmed to the i elements actually read.
                !iter.hasNext() -> return Arrays.copyOf(result, i)
            }
        }
    }
    return EMPTY
}

fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if(array.isNotEmpty()) {
            // A null at index 0 tells the caller that no elements were written.
            array[0] = null
        }
        return array
    }
    val iter = collection.iterator()
    if (!iter.hasNext()) {
        if(array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    // The reflective array keeps the caller's runtime component type, so the result can be cast
    // back to the caller's array type.
    var result : Array<Any?> = if (size <= array.size) array
    else {
        @Suppress("UNCHECKED_CAST")
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while(true) {
        result[i++] = iter.next()
        val resultSize = result.size
        when {
            i >= resultSize -> {
                if (!iter.hasNext()) return result
                // grow by about half, capped just below Int.MAX_VALUE
                val newSize = (resultSize*3+1 ushr 1).let {
                    when {
                        it > i -> it
                        i >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                        else -> Int.MAX_VALUE - 2
                    }
                }
                result = Arrays.copyOf(result, newSize)
            }
            // the caller's array was big enough: mark the end with null
            !iter.hasNext() -> return when (result) {
                // it[i] is in range because the branch above handles i reaching the length; other
                // buffers are trimmed to i instead.
                array -> result.also { it[i] = null }
                else -> Arrays.copyOf(result, i)
            }
        }
    }
}
