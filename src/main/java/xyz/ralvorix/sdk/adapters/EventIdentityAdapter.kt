/*
 * Converts EventIdentity to and from a JSON object with Gson's streaming API. write puts each
 * non-null, non-blank field under its key and logs blank ones at debug level. It writes JSON null
 * for a null identity. read accepts the same keys in any order and skips unknown keys. Keys it
 * never meets stay null, so an identity with a blank address comes back with a null address.
 */
package xyz.ralvorix.sdk.adapters

import android.annotation.SuppressLint
import android.util.Log
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import xyz.ralvorix.sdk.model.EventIdentity

/*
 * Serializes EventIdentity as a flat JSON object:
 *  {
 *      "address": ...,
 *      "customerUserId": ...
 *  }
 * Null or blank values are left out.
 * */
@SuppressLint("LongLogTag")
class EventIdentityAdapter : TypeAdapter<EventIdentity>() {

    @SuppressLint("LongLogTag")
    override fun write(writer: JsonWriter?, value: EventIdentity?) {

        if (null != value) {
            writer?.beginObject()

            // There are two possible values in `value`:
            // address, customerUserId

            value.address?.let {
                // A whitespace-only string is dropped too, so the output can be an empty object
                // when both fields are blank or null.
                if (it.isNotBlank()) {
                    writer?.name(kEventIdentityKeyAddress)
                    writer?.value(it)
                } else {
                    Log.d(IDENTITY_ADAPTER_TAG, "Skipped blank wallet address")
                }
            }

            value.customerUserId?.let {
                if (it.isNotBlank()) {
                    writer?.name(kEventIdentityKeyCustomerUserId)
                    writer?.value(it)
                } else {
                    Log.d(IDENTITY_ADAPTER_TAG, "Skipped blank customer user ID")
                }
            }

            writer?.endObject()
        } else {
            writer?.nullValue()
        }
    }

    override fun read(reader: JsonReader?): EventIdentity {
        var address: String? = null
        var customerUserId: String? = null

        reader?.beginObject()
        while (reader != null && reader.hasNext()) {
            when (reader.nextName()) {
                // nextString fails on a JSON null value, which write never emits for these keys.
                kEventIdentityKeyAddress -> address = reader.nextString()
                kEventIdentityKeyCustomerUserId -> customerUserId = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader?.endObject()

        return EventIdentity(address = address, customerUserId = customerUserId)
    }
}

/**
 * write and read share these keys, so renaming one changes both directions at once.
 */
private const val kEventIdentityKeyAddress = "address"

private const val kEventIdentityKeyCustomerUserId = "customerUserId"

private const val IDENTITY_ADAPTER_TAG = "EventIdentityAdapter"
