/*
 * Holds six optional device strings and gives them value semantics: two profiles are equal exactly
 * when every property matches, nulls included, and the hash mixes the same six fields so equal
 * profiles hash alike. toString writes each property after its own label segment and closes with a
 * parenthesis.
 */
package com.pridalia.dps.mobile.sdk

class DeviceProfile(
    var manufacturer: String? = null,
    var mcc: String? = null,
    var mnc: String? = null,
    var release: String? = null,
    var product: String? = null,
    var screenSize: String? = null
) 
{
    /**
     * The properties are var, so mutating a profile changes its equality and hash; one used as a
     * set element or map key must not be altered.
     */
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is DeviceProfile) return false

        if (manufacturer != other.manufacturer) return false
        if (mcc != other.mcc) return false
        if (mnc != other.mnc) return false
        if (release != other.release) return false
        if (product != other.product) return false
        if (screenSize != other.screenSize) return false


        return true
    }



    override fun hashCode(): Int
    {
        // Null fields count as 0; all-null gives 0, and with only mcc set the result is its hash
        // times 31^4, wrapping on Int overflow.
        var result = manufacturer?.hashCode() ?: 0
        result = 31 * result + (mcc?.hashCode() ?: 0)
        result = 31 * result + (mnc?.hashCode() ?: 0)
        result = 31 * result + (release?.hashCode() ?: 0)
        result = 31 * result + (product?.hashCode() ?: 0)
        result = 31 * result + (screenSize?.hashCode() ?: 0)


        return result
    }



    override fun toString(): String
    {
        val sb = StringBuilder()
        sb.append(XorStringUtil.xorTransform("", -69))
        // StringBuilder.append writes a null property as the text "null".
        sb.append(manufacturer)

        sb.append(XorStringUtil.xorTransform("", 26))
        sb.append(mcc)

        sb.append(XorStringUtil.xorTransform("", 231))
        sb.append(mnc)

        sb.append(XorStringUtil.xorTransform("", 4))
        sb.append(release)

        sb.append(XorStringUtil.xorTransform("", 5))
        sb.append(product)

        sb.append(XorStringUtil.xorTransform("", 4))
        sb.append(screenSize)



        sb.append(")")


        return sb.toString()
    }
}
