package com.qualera.tully.redesign.network.rest

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.qualera.tully.Models.LyricsWordSynonym
import com.qualera.tully.redesign.network.rest.request.RhymeRequest

import java.util.ArrayList

/**
 * REST manager which has a [RequestQueue]
 */
object TullyVolleyManager {

    /**
     * Request queue used to add requests.
     * @see [RequestQueue]
     */
    private lateinit var requestQueue: RequestQueue

    /**
     * Must run once before any fetch; the queue is lateinit, so fetching earlier throws
     * UninitializedPropertyAccessException.
     */
    fun init(appContext: Context) {
        requestQueue = Volley.newRequestQueue(appContext)
    }

    /**
     * Add a new [RhymeRequest] request.
     *
     * @param key word to find rhymes for.
     * @param responseListener listener notified with the parsed rhymes.
     * @param errorListener listener notified when the request fails.
     */
    fun fetchRhyme(key: String, responseListener: Response.Listener<ArrayList<LyricsWordSynonym>>, errorListener: Response.ErrorListener): Request<ArrayList<LyricsWordSynonym>> {
        // Returns the queued request so the caller can cancel it.
        return requestQueue.add(RhymeRequest(key, responseListener, errorListener))
    }

}
