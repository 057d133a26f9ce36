/*
 * Converts `SendGossipWorker.Params` to and from a JSON object using Moshi. `fromJson` collects
 * each known key into a local, then builds `Params`. It calls the primary constructor when both
 * `txnId` and `lastFailureMessage` were seen. Otherwise it calls Kotlin's defaults constructor,
 * found by reflection and cached in `constructorRef`, so the class's own defaults fill the missing
 * ones. `toJson` writes all seven keys in a fixed order.
 */
package org.gallarel.android.sdk.internal.crypto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import org.gallarel.android.sdk.internal.crypto.SendGossipWorker.Params

class SendGossipWorker_ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<Params>() {
    /**
     * The position of each name here is the index `selectName` returns, so the `when` branches in
     * `fromJson` must follow this order.
     */
    private val options = Options.of("sessionId", "secretValue", "requestUserId", "requestDeviceId",
            "requestId", "txnId", "lastFailureMessage")

    /**
     * Used for the two required fields, where a JSON null is rejected.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "sessionId")

    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(),
            "requestUserId")

    @Volatile
    private var constructorRef: Constructor<Params>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("SendGossipWorker.Params").append(')')
    }

    override fun fromJson(reader: JsonReader): Params {
        // All bits start set, and a set bit tells the defaults constructor to use the default for
        // that parameter; bit 5 (0x20) is `txnId` and bit 6 (0x40) is `lastFailureMessage`.
        var mask0 = -1
        var sessionId: String? = null
        var secretValue: String? = null
        var requestUserId: String? = null
        var requestDeviceId: String? = null
        var requestId: String? = null
        var txnId: String? = null
        var lastFailureMessage: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped along with their whole value, nested or not.
                    reader.skipName()
                    reader.skipValue()
                }
                // A present but null required value fails here, while an absent one fails later as
                // a missing property.
                0 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "sessionId", "sessionId", reader)
                1 -> secretValue = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "secretValue", "secretValue", reader)
                // Absent keys among these three stay null and are passed as null, not defaulted.
                2 -> requestUserId = nullableStringAdapter.fromJson(reader)
                3 -> requestDeviceId = nullableStringAdapter.fromJson(reader)
                4 -> requestId = nullableStringAdapter.fromJson(reader)
                5 -> {
                    txnId = nullableStringAdapter.fromJson(reader)
                    // Clearing the bit happens even when the value is JSON null, so an explicit
                    // null overrides the default.
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    lastFailureMessage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000040.inv()
                }
            }
        }
        reader.endObject()
        // Both defaulted properties were present, so the primary constructor can be used directly
        if (mask0 == 0x00000060.inv()) {
            // Each required field that never appeared throws here, after the whole object has been
            // consumed.
            return Params(
                sessionId = sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
                secretValue = secretValue ?: throw Util.missingProperty("secretValue", "secretValue", reader),
                requestUserId = requestUserId,
                requestDeviceId = requestDeviceId,
                requestId = requestId,
                txnId = txnId,
                lastFailureMessage = lastFailureMessage
        )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The parameter list is the seven properties plus the `Int` mask and the marker
                // type Kotlin adds for default arguments.
                localConstructor = Params::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Example: with only `txnId` present, `mask0` is `0x40.inv() and ...`, that is
            // 0xFFFFFFDF, so bit 6 stays set and `lastFailureMessage` takes its default; the
            // trailing null fills the marker slot.
            return localConstructor.newInstance(
                    sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader),
                    secretValue ?: throw Util.missingProperty("secretValue", "secretValue", reader),
                    requestUserId,
                    requestDeviceId,
                    requestId,
                    txnId,
                    lastFailureMessage,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Params?) {
        // Null input is refused; callers needing nulls must wrap the adapter with `nullSafe()`.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionId")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("secretValue")
        stringAdapter.toJson(writer, value_.secretValue)
        writer.name("requestUserId")
        // A null value is written as JSON null or left out, depending on the writer's
        // `serializeNulls` setting.
        nullableStringAdapter.toJson(writer, value_.requestUserId)
        writer.name("requestDeviceId")
        nullableStringAdapter.toJson(writer, value_.requestDeviceId)
        writer.name("requestId")
        nullableStringAdapter.toJson(writer, value_.requestId)
        writer.name("txnId")
        nullableStringAdapter.toJson(writer, value_.txnId)
        writer.name("lastFailureMessage")
        nullableStringAdapter.toJson(writer, value_.lastFailureMessage)
        writer.endObject()
    }
}
