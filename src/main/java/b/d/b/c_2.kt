@file:JvmName("c_2")
package b.d.b

import java.util.Arrays

private val a = emptyArray<Any?>()

fun a(collection: Collection<*>): Array<Any?> {
    val s = collection.size
    // An empty collection gets the shared empty array, so callers must not expect a fresh
    // instance.
    if (s == 0) return a
    val iter = collection.iterator()
    if (iter.hasNext()) {
        var r = arrayOfNulls<Any>(s)
        var i = 0
        // The loop trusts the iterator, not size, so a collection that changes while being copied
        // yields an array trimmed or grown to what was actually seen.
        while (true) {
            r[i++] = iter.next()
            when {
                i >= r.size -> {
                    if (!iter.hasNext()) return r
                    // grow by about half, capped just below Int.MAX_VALUE
                    val l = (i*3+1 ushr 1).let {
                        when {
                            // With i = 10 this gives 15. The ushr reads i*3+1 as unsigned, so a
                            // sum past Int.MAX_VALUE still halves correctly.
                            it > i -> it
                            i >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                            else -> Int.MAX_VALUE - 2
                        }
                    }
                    r = Arrays.copyOf(r, l)
                }
                !iter.hasNext() -> return Arrays.copyOf(r, i)
            }
        }
    }
    return a
}

fun a(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val s = collection.size
    if (s == 0) {
        if(array.isNotEmpty()) {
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

    // A larger array is created with the caller's component type, so the result keeps its runtime
    // element type.
    var r : Array<Any?> = if (s <= array.size) array
    else {
        @Suppress("UNCHECKED_CAST")
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, s) as Array<Any?>
    }
    var i = 0
    while(true) {
        r[i++] = iter.next()
        val ri = r.size
        when {
            i >= ri -> {
                if (!iter.hasNext()) return r
                // grow by about half, capped just below Int.MAX_VALUE
                val l = (ri*3+1 ushr 1).let {
                    when {
                        it > i -> it
                        i >= Int.MAX_VALUE - 2 -> throw OutOfMemoryError()
                        else -> Int.MAX_VALUE - 2
                    }
                }
                r = Arrays.copyOf(r, l)
            }
            // the caller's array was big enough: mark the end with null
            !iter.hasNext() -> return when (r) {
                array -> r.also { it[i] = null }
                else -> Arrays.copyOf(r, i)
            }
        }
    }
}
