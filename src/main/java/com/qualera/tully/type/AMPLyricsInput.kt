/*
 * Builds the lyrics input object for a GraphQL request. The marshaller writes each of the three
 * fields only when its Input is defined, so a field left at Input.absent() never appears in the
 * request.
 */
package com.qualera.tully.type

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.InputType
import com.apollographql.apollo.api.internal.InputFieldMarshaller

/**
 * The server's input type AMPLyricsInput { catalog_id, project_id, content }; fields left absent
 * are not sent.
 */
data class AMPLyricsInput(
  val catalog_id: Input<Int> = Input.absent(),
  val project_id: Input<Int> = Input.absent(),
  val content: Input<String> = Input.absent()
) : InputType {
  /**
   * Each check below reads the defined flag, not the value, to decide whether a key is written at
   * all.
   */
  override fun marshaller(): InputFieldMarshaller = InputFieldMarshaller.invoke { writer ->
    if (this@AMPLyricsInput.catalog_id.defined) {
      writer.writeInt("catalog_id", this@AMPLyricsInput.catalog_id.value)
    }
    if (this@AMPLyricsInput.project_id.defined) {
      writer.writeInt("project_id", this@AMPLyricsInput.project_id.value)
    }
    if (this@AMPLyricsInput.content.defined) {
      writer.writeString("content", this@AMPLyricsInput.content.value)
    }
  }
}
