/*
 * Builds a GraphQL query that fetches one project by its integer id, together with its lyrics, and
 * turns the JSON reply into typed Kotlin objects. ProjectQuery supplies the query text, a fixed
 * operation id and the projectId variable, and Apollo's OperationRequestBodyComposer turns these
 * into the request body. On the way back, SimpleOperationResponseParser feeds the reply through
 * responseFieldMapper into Data, which builds GetProject, which in turn builds each Lyric. Each
 * nested class keeps a RESPONSE_FIELDS array, and both its reader and its marshaller address
 * fields by the same indices, so the array order and those index uses must change together.
 */
package com.qualera.tully

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Query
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
import com.qualera.tully.type.CustomType
import java.io.IOException
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * Equality and hashing come only from projectId, because variables is declared in the body rather
 * than in the constructor.
 */
data class ProjectQuery(val projectId: Int) : Query<ProjectQuery.Data, ProjectQuery.Data, Operation.Variables> { 
  override fun operationId(): String = OPERATION_ID 
  
  override fun queryDocument(): String = QUERY_DOCUMENT 
  
  /**
   * The raw data type and the wrapped type are both Data, so the parsed object is passed back
   * unchanged.
   */
  override fun wrapData(data: Data?): Data? = data
  
  override fun name(): OperationName = OPERATION_NAME 
  
  override fun variables(): Operation.Variables = variables  

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper<Data> { responseReader -> Data.invoke(responseReader) }

  @Throws(IOException::class)
  override fun parse(source: BufferedSource): Response<Data> = parse(source, ScalarTypeAdapters.DEFAULT) 
  
  @Throws(IOException::class)
  override fun parse(byteString: ByteString): Response<Data> = parse(byteString, ScalarTypeAdapters.DEFAULT) 
  
  @Throws(IOException::class)
  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  
  @Throws(IOException::class)
  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters): Response<Data> = parse(Buffer().write(byteString), scalarTypeAdapters)

  /**
   * The shorter overloads pass autoPersistQueries false and withQueryDocument true, so the request
   * body carries the full query text.
   */
  override fun composeRequestBody(): ByteString = OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT)

  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString = OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters)

  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString = OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters)

  data class Data(val getProject: GetProject?) : Operation.Data {
    // A null getProject passes null to writeObject, so the field is written as null rather than
    // left out.
    override fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeObject(RESPONSE_FIELDS[0], getProject?.marshaller())
    }

    companion object {
      /**
       * The argument map tells Apollo to fill getProject's id argument from the projectId
       * variable. The field is marked nullable, so a missing project gives Data(null).
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf<ResponseField>(
        ResponseField.forObject("getProject", "getProject", 
        mapOf<String, Any>(
          "id" to mapOf(
          "kind" to "Variable", 
          "variableName" to "projectId"
        )
        ), true, null)
      )

      operator fun invoke(reader: ResponseReader): Data = Data(
        reader.readObject<GetProject>(RESPONSE_FIELDS[0]) { reader -> GetProject.invoke(reader) }
      )

      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper<Data> { reader -> Data.invoke(reader) }
    }
  }

  data class GetProject(
    val id: Int,
    val title: String,
    val lyrics: List<Lyric>,
    val __typename: String = "AMPProject"
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeInt(RESPONSE_FIELDS[0], this@GetProject.id)
      writer.writeString(RESPONSE_FIELDS[1], this@GetProject.title)
      // Each lyric is written through its own marshaller as a nested object within the list.
      writer.writeList(RESPONSE_FIELDS[2], this@GetProject.lyrics) { value, listItemWriter ->
        value?.forEach { value -> listItemWriter.writeObject(value.marshaller()) }
      }
      writer.writeString(RESPONSE_FIELDS[3], this@GetProject.__typename)
    }

    companion object {
      /**
       * Index order here is 0 id, 1 title, 2 lyrics, 3 __typename, and marshaller and invoke both
       * rely on it.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf<ResponseField>(
        ResponseField.forInt("id", "id", null, false, null),
        ResponseField.forString("title", "title", null, false, null),
        ResponseField.forList("lyrics", "lyrics", null, false, null),
        ResponseField.forString("__typename", "__typename", null, false, null)
      )

      /**
       * Every field is declared non-null, so a null or missing value makes `!!` throw
       * NullPointerException instead of producing a partial object.
       */
      operator fun invoke(reader: ResponseReader): GetProject = GetProject(
      reader.readInt(RESPONSE_FIELDS[0])!!, 
      reader.readString(RESPONSE_FIELDS[1])!!, 
      reader.readList<Lyric>(RESPONSE_FIELDS[2]) { reader -> reader.readObject<Lyric> { reader -> Lyric.invoke(reader) } }!!.map { it!! }, 
      reader.readString(RESPONSE_FIELDS[3])!!
      )

      fun Mapper(): ResponseFieldMapper<GetProject> = ResponseFieldMapper<GetProject> { reader -> GetProject.invoke(reader) }
        
    }
  }

  data class Lyric(
    val __typename: String = "AMPLyrics",
    val id: Int,
    val created_at: Any,
    val updated_at: Any,
    val content: String,
    val catalog_id: Int,
    val project_id: Int
  ) {
    fun marshaller(): ResponseFieldMarshaller = ResponseFieldMarshaller { writer ->
      writer.writeString(RESPONSE_FIELDS[0], this@Lyric.__typename)
      writer.writeInt(RESPONSE_FIELDS[1], this@Lyric.id)
      // writeCustom needs the CustomTypeField subtype. The cast succeeds because index 2, like
      // index 3, is built with forCustomType.
      writer.writeCustom(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField, this@Lyric.created_at)
      writer.writeCustom(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField, this@Lyric.updated_at)
      writer.writeString(RESPONSE_FIELDS[4], this@Lyric.content)
      writer.writeInt(RESPONSE_FIELDS[5], this@Lyric.catalog_id)
      writer.writeInt(RESPONSE_FIELDS[6], this@Lyric.project_id)
    }

    companion object {
      /**
       * created_at and updated_at use CustomType.TIMESTAMP. Their Kotlin type is Any because the
       * supplied ScalarTypeAdapters decide the runtime value.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf<ResponseField>(
        ResponseField.forString("__typename", "__typename", null, false, null),
        ResponseField.forInt("id", "id", null, false, null),
        ResponseField.forCustomType("created_at", "created_at", null, false, CustomType.TIMESTAMP, null),
        ResponseField.forCustomType("updated_at", "updated_at", null, false, CustomType.TIMESTAMP, null),
        ResponseField.forString("content", "content", null, false, null),
        ResponseField.forInt("catalog_id", "catalog_id", null, false, null),
        ResponseField.forInt("project_id", "project_id", null, false, null)
      )

      /**
       * Arguments follow RESPONSE_FIELDS order, which puts __typename first, unlike GetProject
       * where it comes last.
       */
      operator fun invoke(reader: ResponseReader): Lyric = Lyric(
      reader.readString(RESPONSE_FIELDS[0])!!, 
      reader.readInt(RESPONSE_FIELDS[1])!!, 
      reader.readCustomType<Any>(RESPONSE_FIELDS[2] as ResponseField.CustomTypeField)!!, 
      reader.readCustomType<Any>(RESPONSE_FIELDS[3] as ResponseField.CustomTypeField)!!, 
      reader.readString(RESPONSE_FIELDS[4])!!, 
      reader.readInt(RESPONSE_FIELDS[5])!!, 
      reader.readInt(RESPONSE_FIELDS[6])!!
      )

      fun Mapper(): ResponseFieldMapper<Lyric> = ResponseFieldMapper<Lyric> { reader -> Lyric.invoke(reader) }
        
    }
  }

  companion object {
    /**
     * operationId() returns this fixed hex string as the identifier sent to the server.
     */
    const val OPERATION_ID: String =
        "e913113c26138cbd1ee4cd4e6977319578b9533924e53533344fb1d3bfed09fd"

    /**
     * In the raw string, ${'$'} yields a literal dollar sign so Kotlin does not treat $projectId
     * as a template. minify then compacts the whitespace before sending.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
      """
      query ProjectQuery(${'$'}projectId: Int!) {
        getProject(id: ${'$'}projectId) {
          id
          title
          lyrics {
            __typename
            id
            created_at
            updated_at
            content
            catalog_id
            project_id
          }
          __typename
        }
      }
      """
    )

    /**
     * The name matches the operation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "ProjectQuery"
    }
  }
  
  /**
   * Marked transient, so this anonymous object is not written when the query is serialized.
   */
  @Transient
  private val variables: Operation.Variables = object: Operation.Variables() {
    // A new map with one key is built on each call. The key must match the $projectId variable in
    // QUERY_DOCUMENT for the server to bind it.
    override fun valueMap(): Map<String, Any> {
      val result = mutableMapOf<String, Any>()
      result["projectId"] = projectId
      return result
    }

    // Writes the same single value under the same name as valueMap, so both views agree. For
    // example, ProjectQuery(42) gives {"projectId": 42}.
    override fun marshaller(): InputFieldMarshaller {
      return InputFieldMarshaller { writer ->
        writer.writeInt("projectId", projectId) 
      }
    }
  }
}
