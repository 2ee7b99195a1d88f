@file:JvmName("RngKt")

package com.example.magictree

/** Hash-FNV1a 32-bit для seed-deriving. */
fun hashString(str: String): Long {
    var h = 2166136261L
    for (c in str) {
        h = h xor c.code.toLong()
        // The mask keeps h within 32 bits, so the Long product cannot overflow.
        h = (h * 16777619L) and 0xffffffffL
    }
    return h
}

/** Derive sub-RNG для имени. */
fun deriveRng(baseSeed: Long, name: String): Rng = Rng(baseSeed xor hashString(name))
