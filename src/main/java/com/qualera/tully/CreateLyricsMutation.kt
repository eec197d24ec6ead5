/*
 * Defines a GraphQL mutation for the Apollo client that sends one AMPLyricsInput as the variable
 * "data" to createLyrics and reads back the created record. OperationRequestBodyComposer builds
 * the request from the minified document, the operation id and the variables object.
 * SimpleOperationResponseParser parses the reply and calls responseFieldMapper, which turns the
 * reader into Data and then into CreateLyrics. Reading and writing both index the same
 * RESPONSE_FIELDS arrays, so the positions in those arrays must stay in step with the marshaller
 * and invoke code that use them.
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
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.qualera.tully.type.AMPLyricsInput
import com.qualera.tully.type.CustomType
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

data class CreateLyricsMutation(val `data`: AMPLyricsInput) : Mutation<CreateLyricsMutation.Data, CreateLyricsMutation.Data, Operation.Variables> {
  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  override fun name(): OperationName = OPERATION_NAME

  override fun variables(): Operation.Variables = variables
  
  /**
   * Built once per instance and marked transient, so it is left out of Java serialization. It
   * reads data through the outer instance, so valueMap and marshaller always reflect the
   * constructor argument.
   */
  @Transient
  private val variables: Operation.Variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      result["data"] = this@CreateLyricsMutation.data
      return result
    }

    // The key "data" must match both the $data variable in QUERY_DOCUMENT and the variableName in
    // Data's field arguments, or the server receives an unbound variable.
    override fun marshaller(): InputFieldMarshaller {
      return InputFieldMarshaller { writer ->
        writer.writeObject("data", this@CreateLyricsMutation.data.marshaller())
      }
    }
  }

  override fun responseFieldMapper(): ResponseFieldMapper<Data> {
    return Data.Mapper()
  }

  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  /**
   * Copies the bytes into a fresh okio Buffer and delegates, so every parse overload ends in
   * SimpleOperationResponseParser. The overloads without adapters use ScalarTypeAdapters.DEFAULT,
   * which then decodes the TIMESTAMP fields.
   */
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * Sends the full minified document and does not request persisted queries.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = false,
      withQueryDocument = true,
      scalarTypeAdapters = scalarTypeAdapters
  )

  override fun composeRequestBody(): ByteString = composeRequestBody(
      ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(
      operation = this,
      autoPersistQueries = autoPersistQueries,
      withQueryDocument = withQueryDocument,
      scalarTypeAdapters = scalarTypeAdapters
  )

  /**
   * The wrapped type and the data type are the same class, so nothing is converted.
   */
  override fun wrapData(data: Data?): Data? = data

  data class Data(
    val createLyrics: CreateLyrics?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller {
      return ResponseFieldMarshaller { writer ->
        writer.writeObject(RESPONSE_FIELDS[0], createLyrics?.marshaller())
      }
    }

    companion object {
      /**
       * A single nullable object field whose argument data is bound to the operation variable
       * named "data" rather than to a literal value.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forObject("createLyrics", "createLyrics", mapOf<String, Any>(
          "data" to mapOf<String, Any>("kind" to "Variable", "variableName" to "data")
        ), true, null)
      )

      /**
       * If createLyrics is null in the response, readObject does not call the lambda and the
       * result is Data(null).
       */
      operator fun invoke(reader: ResponseReader): Data {
        return Data(
          reader.readObject<CreateLyrics>(RESPONSE_FIELDS[0], { reader ->
            CreateLyrics.invoke(reader)
          })
        )
      }

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { responseReader ->
        CreateLyricsMutation.Data.invoke(responseReader)
      }
    }
  }

  /**
   * __typename defaults to "AMPLyrics" only for direct construction; parsed instances take the
   * server's value. The timestamps are typed Any because whichever adapter is passed in
   * ScalarTypeAdapters decodes them.
   */
  data class CreateLyrics(
    val __typename: String = "AMPLyrics",
    val id: Int,
    val created_at: Any,
    val updated_at: Any,
    val content: String,
    val catalog_id: Int,
    val project_id: Int
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], __typename)
      writer.writeInt(RESPONSE_FIELDS[1], id)
      // writeCustom needs the CustomTypeField subtype. Indices 2 and 3 are built with
      // forCustomType, so this cast holds.
      writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, created_at)
      writer.writeCustom(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField, updated_at)
      writer.writeString(RESPONSE_FIELDS[4], content)
      writer.writeInt(RESPONSE_FIELDS[5], catalog_id)
      writer.writeInt(RESPONSE_FIELDS[6], project_id)
    }

    companion object {
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forInt("id", "id", null, false, null),
        ResponseField.forCustomType("created_at", "created_at", null, false, CustomType.TIMESTAMP,
            null),
        ResponseField.forCustomType("updated_at", "updated_at", null, false, CustomType.TIMESTAMP,
            null),
        ResponseField.forString("content", "content", null, false, null),
        ResponseField.forInt("catalog_id", "catalog_id", null, false, null),
        ResponseField.forInt("project_id", "project_id", null, false, null)
      )

      /**
       * Every field is declared non-null and each read is forced with !!, so a null from the
       * reader throws instead of producing a partial record. The index order must match the
       * RESPONSE_FIELDS array above.
       */
      operator fun invoke(reader: ResponseReader): CreateLyrics {
        return CreateLyrics(
          __typename = reader.readString(RESPONSE_FIELDS[0])!!,
          id = reader.readInt(RESPONSE_FIELDS[1])!!,
          created_at = reader.readCustomType<Any>(RESPONSE_FIELDS[2] as
              ResponseField.CustomTypeField)!!,
          updated_at = reader.readCustomType<Any>(RESPONSE_FIELDS[3] as
              ResponseField.CustomTypeField)!!,
          content = reader.readString(RESPONSE_FIELDS[4])!!,
          catalog_id = reader.readInt(RESPONSE_FIELDS[5])!!,
          project_id = reader.readInt(RESPONSE_FIELDS[6])!!
        )
      }

      fun Mapper(): ResponseFieldMapper<CreateLyrics> = ResponseFieldMapper { reader ->
        invoke(reader)
      }
    }
  }

  companion object {
    /**
     * Returned by operationId(). The composer only uses it when composeRequestBody is called with
     * autoPersistQueries set to true.
     */
    const val OPERATION_ID: String =
        "7213c072d9d7a7c63d68ba100c440c99bfd5cec2bfbbcd8e2116f2570839325b"

    /**
     * Minified once when the class loads. ${'$'} emits a literal dollar sign, so Kotlin does not
     * treat $data as a string template.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      "mutation CreateLyrics(${'$'}data: AMPLyricsInput!) {\n" +
          "  createLyrics(data: ${'$'}data) {\n" +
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
     * The name "CreateLyrics" matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "CreateLyrics"
    }
  }
}
