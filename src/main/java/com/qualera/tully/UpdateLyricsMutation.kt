/*
 * Sends an integer id and an AMPLyricsInput to the GraphQL updateLyrics field and reads back the
 * updated lyrics record. An instance supplies the minified query document, the operation id and
 * its variables. The composeRequestBody overloads pass these to OperationRequestBodyComposer.
 * Every parse overload ends in SimpleOperationResponseParser, which uses responseFieldMapper to
 * build Data and, inside it, UpdateLyrics. Each nested class keeps a RESPONSE_FIELDS array whose
 * index order is shared by its reader and its marshaller.
 */
package com.qualera.tully

import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.qualera.tully.type.AMPLyricsInput
import com.qualera.tully.type.CustomType
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Because this is a data class, two mutations with equal id and data compare equal; the variables
 * object reads both values from the enclosing instance.
 */
data class UpdateLyricsMutation(
  val id: Int,
  val data: AMPLyricsInput
): Mutation<UpdateLyricsMutation.Data, UpdateLyricsMutation.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * The wrapped and raw data types are both Data, so the parsed value is returned unchanged.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun variables(): Operation.Variables = variables

  /**
   * SimpleOperationResponseParser calls this mapper to turn the response's data object into a Data
   * through Data.invoke.
   */
  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { reader ->
    Data.invoke(reader)
  }

  override fun name(): OperationName = OPERATION_NAME

  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Wrapping the bytes in an okio Buffer lets ByteString input follow the same BufferedSource
   * path.
   */
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  /**
   * Overloads without an adapters argument use ScalarTypeAdapters.DEFAULT in place of a
   * caller-supplied set.
   */
  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT)

  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT)

  /**
   * Passing autoPersistQueries=false and withQueryDocument=true puts the full query text in the
   * body.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)

  override fun composeRequestBody(): ByteString =
      OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument,
      scalarTypeAdapters)

  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    // A new map is built on each call; its keys must match $id and $data in QUERY_DOCUMENT.
    override fun valueMap(): Map<String, Any> {
      val result: MutableMap<String, Any> = mutableMapOf()
      result["id"] = id
      result["data"] = data
      return result
    }

    // The same two values are written here, and data is written through its own marshaller, so
    // AMPLyricsInput controls how its fields are encoded.
    override fun marshaller(): InputFieldMarshaller {
      return InputFieldMarshaller.invoke { writer ->
        writer.writeInt("id", id)
        writer.writeObject("data", data.marshaller())
      }
    }
  }

  data class Data(
    val updateLyrics: UpdateLyrics?
  ): Operation.Data {
    /**
     * When updateLyrics is null, writeObject receives a null marshaller.
     */
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], this@Data.updateLyrics?.marshaller())
    }

    companion object {
      /**
       * The field's arguments name the operation variables "id" and "data", so renaming a key in
       * valueMap breaks the link; the true flag marks the field as nullable.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("updateLyrics", "updateLyrics", mapOf<String, Any>("id" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "id"
          ), "data" to mapOf<String, Any>(
              "kind" to "Variable",
              "variableName" to "data"
          )), true, null)
      )

      /**
       * The nested object is read through UpdateLyrics(reader), and a null field gives Data(null).
       */
      operator fun invoke(reader: ResponseReader): Data {
        return Data(
          updateLyrics = reader.readObject<UpdateLyrics>(RESPONSE_FIELDS[0]) { reader ->
            UpdateLyrics(reader)
          }
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper.invoke { reader ->
        Data.invoke(reader)
      }
    }
  }

  /**
   * The "AMPLyrics" default applies only when code builds this directly, because invoke always
   * passes the value it read.
   */
  data class UpdateLyrics(
    val __typename: String = "AMPLyrics",
    val id: Int,
    val created_at: Any,
    val updated_at: Any,
    val content: String,
    val catalog_id: Int,
    val project_id: Int
  ) {
    /**
     * Indices 2 and 3 are cast to CustomTypeField because created_at and updated_at are TIMESTAMP
     * custom scalars.
     */
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller.invoke { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this@UpdateLyrics.__typename)
      writer.writeInt(RESPONSE_FIELDS[1], this@UpdateLyrics.id)
      writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, this@UpdateLyrics.created_at)
      writer.writeCustom(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField, this@UpdateLyrics.updated_at)
      writer.writeString(RESPONSE_FIELDS[4], this@UpdateLyrics.content)
      writer.writeInt(RESPONSE_FIELDS[5], this@UpdateLyrics.catalog_id)
      writer.writeInt(RESPONSE_FIELDS[6], this@UpdateLyrics.project_id)
    }

    companion object {
      /**
       * All seven fields are declared non-null; reordering this array means changing the matching
       * indices in marshaller and invoke.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forInt("id", "id", null, false, null),
          ResponseField.forCustomType("created_at", "created_at", null, false, CustomType.TIMESTAMP, null),
          ResponseField.forCustomType("updated_at", "updated_at", null, false, CustomType.TIMESTAMP, null),
          ResponseField.forString("content", "content", null, false, null),
          ResponseField.forInt("catalog_id", "catalog_id", null, false, null),
          ResponseField.forInt("project_id", "project_id", null, false, null)
      )

      /**
       * Each value goes through !!, so a null from the reader throws a NullPointerException
       * instead of producing a partial UpdateLyrics.
       */
      operator fun invoke(reader: ResponseReader): UpdateLyrics {
        return UpdateLyrics(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          id = reader.readInt(RESPONSE_FIELDS[1])!!,
          created_at = reader.readCustomType<Any>(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField)!!,
          updated_at = reader.readCustomType<Any>(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField)!!,
          content = reader.readString(RESPONSE_FIELDS[4])!!,
          catalog_id = reader.readInt(RESPONSE_FIELDS[5])!!,
          project_id = reader.readInt(RESPONSE_FIELDS[6])!!
        )
      }

      fun Mapper(): ResponseFieldMapper<UpdateLyrics> = ResponseFieldMapper.invoke { reader ->
        UpdateLyrics.invoke(reader)
      }
    }
  }

  companion object {
    const val OPERATION_ID: String =
        "87e868bd260abdb51fab7f429926dc79e8764441944c19a26ec7a4fee5557533"

    /**
     * Minifying runs once when the companion initializes, and the \$ escapes stop Kotlin from
     * reading $id and $data as string templates.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      "mutation UpdateLyrics(\$id: Int!, \$data: AMPLyricsInput!) {\n" +
          "  updateLyrics(id: \$id, data: \$data) {\n" +
          "    __typename\n" +
          "    id\n" +
          "    created_at\n" +
          "    updated_at\n" +
          "    content\n" +
          "    catalog_id\n" +
          "    project_id\n" +
          "  }\n" +
          "}"
    )

    /**
     * "UpdateLyrics" matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "UpdateLyrics"
    }
  }
}
