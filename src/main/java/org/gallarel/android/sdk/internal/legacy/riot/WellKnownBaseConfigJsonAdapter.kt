/*
 * Moshi adapter that converts WellKnownBaseConfig to and from a JSON object whose only recognised
 * key is "base_url". fromJson reads the object once and then builds a new instance. toJson always
 * writes the key, even when its value is null.
 */
package org.gallarel.android.sdk.internal.legacy.riot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WellKnownBaseConfigJsonAdapter(moshi: Moshi) : JsonAdapter<WellKnownBaseConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("base_url")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "baseURL")

    override fun toString(): String = "GeneratedJsonAdapter(WellKnownBaseConfig)"

    override fun fromJson(reader: JsonReader): WellKnownBaseConfig {
        reader.beginObject()
        var baseURL: String? = null
        var baseURLSet = false
        while (reader.hasNext()) {
            // selectName gives 0 for "base_url" and -1 for any other key; unknown keys are
            // skipped, so extra fields never fail parsing.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    baseURL = nullableStringAdapter.fromJson(reader)
                    baseURLSet = true
                }
            }
        }
        reader.endObject()
        return WellKnownBaseConfig().apply {
            // The flag separates an absent key, which keeps the constructor default, from an
            // explicit null, which overwrites it.
            this.baseURL = if (baseURLSet) baseURL else this.baseURL
        }
    }

    override fun toJson(writer: JsonWriter, value_: WellKnownBaseConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("base_url")
        nullableStringAdapter.toJson(writer, value_.baseURL)
        writer.endObject()
    }
}
