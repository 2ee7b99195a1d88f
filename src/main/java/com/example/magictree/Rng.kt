/*
 * Produces repeatable pseudo-random floats from a seed, and builds per-name generators by XOR-ing
 * a base seed with a 32-bit string hash.
 */
package com.example.magictree

/** Генератор по образцу mulberry32 — детерминированный. */
class Rng(seed: Long) {
    /**
     * Only the low 32 bits of the seed are kept.
     */
    private var s = seed.toInt()
    fun next(): Float {
        s += 0x6D2B79F5.toInt()
        var t = s
        var t1 = t xor (t.ushr(15))
        t1 *= (t or 1)
        t1 = t1 xor (t1 + ((t1 xor t1.ushr(7)) * (t1 or 0x3d)))
        val r = (t1 xor t1.ushr(14)).toLong() and 0xffffffffL
        // Division by 2^32 gives values just under 1, but the top ones round to 1.0f as Float.
        return (r / 4294967296.0).toFloat()
    }
    fun range(a: Float, b: Float) = a + (b - a) * next()
    /**
     * coerceIn keeps a result of 1.0 below b; a=2, b=5, next 0.5 gives 3.
     */
    fun rangeInt(a: Int, b: Int) = if (b <= a) a else (a + (b - a) * next()).toInt().coerceIn(a, b - 1)
}

/** Hash-FNV1a 32-bit для seed-deriving. */
fun hashString(str: String): Long {
    var h = 2166136261L
    for (c in str) {
        h = h xor c.code.toLong()
        // The mask keeps h within 32 unsigned bits, so the next product fits in a Long.
        h = (h * 16777619L) and 0xffffffffL
    }
    return h
}

/** Derive sub-RNG для имени. */
fun deriveRng(baseSeed: Long, name: String): Rng = Rng(baseSeed xor hashString(name))
