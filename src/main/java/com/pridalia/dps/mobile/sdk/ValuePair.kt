/*
 * Holds two mutable, nullable values compared by content, where equals and hashCode both use first
 * and second.
 */
package com.pridalia.dps.mobile.sdk

/**
 * Mutable pair of two nullable values.
 */
class ValuePair<A, B> (var first: A? = null, var second: B? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ValuePair<*, *>) return false

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    override fun hashCode(): Int {
        // A null value hashes as 0; hashes 2 and 5 give 2*31+5 = 67, swapped give 157.
        return (first?.hashCode()?:0) * 31 + (second?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "${XorStringUtil.xorTransform("", 425)}${first}${XorStringUtil.xorTransform("", 3465)}${second})"
    }

}
