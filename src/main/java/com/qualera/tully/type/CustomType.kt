package com.qualera.tully.type

import com.apollographql.apollo.api.ScalarType

/**
 * The server's custom scalars. TIMESTAMP maps to kotlin.Any, so Apollo's default adapter hands the
 * raw JSON value to the parsers.
 */
enum class CustomType : ScalarType {
  TIMESTAMP {
    // Must match the scalar's name in the server schema exactly.
    override fun typeName(): String = "TIMESTAMP"

    override fun className(): String = "kotlin.Any"
  }
}
