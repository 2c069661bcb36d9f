/*
 * Holds one reward offer as parsed from JSON by Gson, using the serialized names on each field,
 * and lets it travel between Android components as a Parcelable. writeToParcel and
 * createFromParcel must handle the fields in the same order and with the same types. Only imageUrl
 * may be null, and canRedeem is the only field that can change after construction.
 */
package com.pi.reperformance.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Reward(
        @SerializedName("reward_id")
        val rewardId: String,
        @SerializedName("coupon_code")
        val couponCode: String,
        @SerializedName("discount_description")
        val costCredits: String,
        @SerializedName("cost_dollars_total")
        val costDollarsTotal: Double,
        @SerializedName("discount")
        val discountNonMembers: Int,
        @SerializedName("pro_discount")
        val discountProMembers: Int,
        @SerializedName("cost_non_members")
        val dollarSaveNonMembers: Double,
        @SerializedName("cost_pro_members")
        val dollarSaveProMembers: Double,
        @SerializedName("image_url")
        val imageUrl: String?,
        @SerializedName("logo_url")
        val logoUrl: String,
        @SerializedName("product_description")
        val productDescription: String,
        @SerializedName("can_redeem")
        var canRedeem: Boolean
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Reward> = object : Parcelable.Creator<Reward> {
            override fun createFromParcel(parcel: Parcel): Reward {
                // Reads the fields back in the exact order writeToParcel wrote them, so a field
                // added or moved in one place must be matched in the other. A non-null string that
                // reads back null throws here. The last int becomes true for any non-zero value.
                return Reward(parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readDouble(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt() != 0)
            }

            // The Parcel framework fills this array of the requested size, which starts out all
            // null.
            override fun newArray(size: Int): Array<Reward?> {
                return arrayOfNulls<Reward?>(size)
            }
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(rewardId)
            writeString(couponCode)
            writeString(costCredits)
            writeDouble(costDollarsTotal)
            writeInt(discountNonMembers)
            writeInt(discountProMembers)
            writeDouble(dollarSaveNonMembers)
            writeDouble(dollarSaveProMembers)
            // writeString accepts null, and the reading side leaves this one value without a
            // non-null assertion.
            writeString(imageUrl)
            writeString(logoUrl)
            writeString(productDescription)
            // Parcel has no boolean write here, so the flag is stored as 1 or 0.
            writeInt(if (canRedeem) 1 else 0)
        }
    }
}
