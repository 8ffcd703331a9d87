package com.pridalia.dps.mobile.sdk

/**
 * Mutable pair of two nullable values.
 */
class ValuePair (var first: Any? = null, var second: Any? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ValuePair) return false

        if (first != other.first) return false
        if (second != other.second) return false

        return true
    }

    override fun hashCode(): Int {
        return (first?.hashCode()?:0) * 31 + (second?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "${Z.a("", 425)}${first}${Z.a("", 3465)}${second})"
    }

}
