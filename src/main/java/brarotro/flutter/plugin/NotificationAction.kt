/*
 * Holds one notification action as three strings, name, type and value. Gson can fill it from JSON
 * keys of the same names through the SerializedName annotations, and Android components can pass
 * it to each other as a Parcelable. Equality and hashing use all three fields, and a null value
 * hashes to 0.
 */
package brarotro.flutter.plugin

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class NotificationAction(
    @field:SerializedName(PAYLOAD_KEY_NAME) private val name: String = "",
    @field:SerializedName(PAYLOAD_KEY_TYPE) val type: String = "",
    @field:SerializedName(PAYLOAD_KEY_VALUE) val value: String? = ""
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationAction) return false
        if (this.name != other.name) return false
        if (this.type != other.type) return false
        if (this.value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = this.name.hashCode()
        result = 31 * result + this.type.hashCode()
        result = 31 * result + (this.value?.hashCode() ?: 0)

        return result
    }

    override fun toString(): String {
        return "MCENotificationAction(name=$name, type=$type, value=$value)"
    }

    /**
     * Writes name, type and value in that order, and createFromParcel must read them back in the
     * same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(type)
        parcel.writeString(value)
    }

    class NotificationActionCreator : Parcelable.Creator<NotificationAction> {
        override fun createFromParcel(parcel: Parcel): NotificationAction {
            // Name and type must be non-null in the parcel or this throws; only value may be null.
            val name = parcel.readString()!!
            val type = parcel.readString()!!
            val value = parcel.readString()

            return NotificationAction(name, type, value)
        }

        override fun newArray(size: Int): Array<NotificationAction?> {
            return arrayOfNulls(size)
        }
    }

    companion object {


        private const val PAYLOAD_KEY_NAME = "name"
        private const val PAYLOAD_KEY_TYPE = "type"
        private const val PAYLOAD_KEY_VALUE = "value"

        @JvmField
        val CREATOR: Parcelable.Creator<NotificationAction> = NotificationActionCreator()

    }
}
