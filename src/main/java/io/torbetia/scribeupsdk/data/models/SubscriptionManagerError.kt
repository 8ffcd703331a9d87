/*
 * Parcelable error handed to the listener. writeToParcel and createFromParcel must keep the same
 * order, code then message, or restored values are corrupted; the companion is named CREATOR
 * because Android looks it up by that name.
 */
package io.torbetia.scribeupsdk.data.models

import android.os.Parcel
import android.os.Parcelable

/** An error the subscription manager reports to its listener: a numeric code and a message. */
data class SubscriptionManagerError(
    val code: Int,
    val message: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(message)
    }

    companion object CREATOR : Parcelable.Creator<SubscriptionManagerError> {
        override fun createFromParcel(source: Parcel) =
            SubscriptionManagerError(source.readInt(), source.readString())

        override fun newArray(size: Int): Array<SubscriptionManagerError?> = arrayOfNulls(size)
    }
}
