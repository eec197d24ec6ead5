/*
 * Wraps a Volley error listener and passes each error on to it unchanged. BaseRequest creates one
 * through newInstance for every request it builds.
 */
package com.qualera.tully.redesign.network.rest

import com.android.volley.Response
import com.android.volley.VolleyError

class TullyErrorListener(private val errorListener: Response.ErrorListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        errorListener.onErrorResponse(error)
    }

    companion object {
        fun newInstance(errorListener: Response.ErrorListener): TullyErrorListener {
            return TullyErrorListener(errorListener)
        }
    }

}
