/*
 * Moshi adapter that converts WellKnownPreferredConfig to and from a JSON object whose only
 * recognised key is "preferredDomain". fromJson reads the object's names in a single pass. It then
 * applies the value it found to a freshly constructed instance.
 */
package org.gallarel.android.sdk.internal.legacy.riot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WellKnownPreferredConfigJsonAdapter(moshi: Moshi) : JsonAdapter<WellKnownPreferredConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("preferredDomain")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "preferredDomain")

    override fun toString(): String = "GeneratedJsonAdapter(WellKnownPreferredConfig)"

    override fun fromJson(reader: JsonReader): WellKnownPreferredConfig {
        reader.beginObject()
        var preferredDomain: String? = null
        var preferredDomainSet = false
        while (reader.hasNext()) {
            // Index 0 matches "preferredDomain" and -1 means an unknown key, which is skipped. If
            // the key repeats, the last value read wins.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    preferredDomain = nullableStringAdapter.fromJson(reader)
                    preferredDomainSet = true
                }
            }
        }
        reader.endObject()
        return WellKnownPreferredConfig().apply {
            // Absent key keeps the constructor default, while an explicit JSON null replaces it
            // with null.
            this.preferredDomain = if (preferredDomainSet) preferredDomain else this.preferredDomain
        }
    }

    override fun toJson(writer: JsonWriter, value_: WellKnownPreferredConfig?) {
        // A null top-level value is rejected here, though a null preferredDomain is still written
        // as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("preferredDomain")
        nullableStringAdapter.toJson(writer, value_.preferredDomain)
        writer.endObject()
    }
}
