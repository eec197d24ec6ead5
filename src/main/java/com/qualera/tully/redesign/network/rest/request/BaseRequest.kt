package com.qualera.tully.redesign.network.rest.request

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.qualera.tully.redesign.model.volley.ErrorModel
import com.qualera.tully.redesign.model.volley.ResultModel
import com.qualera.tully.redesign.model.volley.Status
import com.qualera.tully.redesign.network.rest.TullyErrorListener

import java.io.UnsupportedEncodingException
import java.lang.reflect.Type
import java.nio.charset.Charset

/**
 * Base request used for manage post and get requests.
 *
 * @param method type of http method. This can be [Request.Method.POST] or [Request.Method.GET].
 * @param url of the server.
 * @param responseListener listener notified with the parsed response.
 * @param errorListener listener notified when the request fails.
 * @constructor creates a [BaseRequest].
 *
 * @see [Request]
 */
@Suppress("DEPRECATION")
abstract class BaseRequest<TYPE>(method: Int, url: String,
                                 private val responseListener: Response.Listener<TYPE>,
                                 errorListener: Response.ErrorListener) : Request<TYPE>(method, url, TullyErrorListener.newInstance(errorListener)) {

    /**
     * Used for parse object obtained from server as a request response.
     *
     * @see [Gson]
     */
    private val gson: Gson by lazy { initGson() }

    /**
     * Type of result expected from server.
     */
    abstract val resultType: Type

    /**
     * Parses the network response into [resultType]; a blank body with status 200 is treated as a successful [ResultModel].
     * @param response Response from the network.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<TYPE> {
        return try {
            // Decodes with the charset from the Content-Type header, falling back to Volley's
            // default when none is given.
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
            // An empty 200 body is replaced by a serialized success ResultModel, so the result
            // type must accept that shape.
            val model = if (json.isBlank() && response.statusCode == 200 ) gson.toJson(ResultModel(Status.SUCCESS, null)) else json
            Response.success(gson.fromJson(model, resultType), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (e: JsonSyntaxException) {
            Response.error(ParseError(e))
        }
    }

    /**
     * Turns the error body into a [VolleyError] whose message comes from the server's [ErrorModel].
     * @param volleyError error returned by the network.
     */
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        // With no response body there is nothing to read a server message from, so Volley's
        // default handling applies.
        return if (volleyError.networkResponse == null || volleyError.networkResponse.data == null) {
            super.parseNetworkError(volleyError)
        } else {
            var errorModel: ErrorModel? = try {
                // A null result or null data falls through to the raw-content checks below.
                gson.fromJson<ResultModel<ErrorModel>>(getDataErrorString(volleyError), object : TypeToken<ResultModel<ErrorModel>>() {}.type)?.data
            } catch (e: Exception) {
                // Unparseable bodies keep the original error's text as the message.
                ErrorModel(volleyError.toString())
            }
            if (errorModel == null) {
                if (volleyError.networkResponse?.data != null) {
                    val content = String(volleyError.networkResponse.data)
                    // A body mentioning "already exists" is reported as a duplicate email account.
                    errorModel = if (content.isNotEmpty() && content.contains("already exists")) {
                        ErrorModel("There is an account already associated with this email address.")
                    } else {
                        ErrorModel(volleyError.toString())
                    }
                }
            }
            // The new error carries the original as its cause, so status code and body stay
            // reachable.
            super.parseNetworkError(VolleyError(errorModel?.message ?: "", volleyError))
        }
    }

    /**
     * Gives the raw body, or the error's own text when the body is empty, so parsing always has
     * input.
     */
    private fun getDataErrorString(volleyError: VolleyError): String {
        val content = String(volleyError.networkResponse.data)
        return if (content.isNotEmpty())
            String(volleyError.networkResponse.data)
        else volleyError.toString()
    }

    /**
     * Delivers the parsed response to the response listener.
     * @param response response object.
     */
    override fun deliverResponse(response: TYPE) {
        responseListener.onResponse(response)
    }

    /**
     * Creates a Gson instance in which the Status class will be deserialized through specifics.
     *
     * @see [Status.Deserializer]
     */
    private fun initGson(): Gson {
        val builder = GsonBuilder()
        // Registers the custom Status handling so unknown values become null.
        builder.registerTypeAdapter(Status::class.java, Status.Deserializer())
        return builder.create()
    }

}
