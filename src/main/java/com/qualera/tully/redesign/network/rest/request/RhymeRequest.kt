package com.qualera.tully.redesign.network.rest.request

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import com.qualera.tully.Models.LyricsWordSynonym

import java.lang.reflect.Type
import java.net.URLEncoder
import java.util.ArrayList

/**
 * The key is URL-encoded as UTF-8, so "blue sky" is sent as blue+sky; baseUrl is read here, so
 * changing it only affects requests built afterwards.
 */
class RhymeRequest(key: String, responseListener: Response.Listener<ArrayList<LyricsWordSynonym>>, errorListener: Response.ErrorListener) : BaseRequest<ArrayList<LyricsWordSynonym>>(
    Request.Method.GET,
    "$baseUrl/words?rel_rhy=${URLEncoder.encode(key, "UTF-8")}&md=d", responseListener, errorListener) {

    /**
     * TypeToken keeps the generic list type at runtime so Gson builds LyricsWordSynonym elements.
     */
    override val resultType: Type = object : TypeToken<ArrayList<LyricsWordSynonym>>() {}.type

    companion object {
        /** The rhyme API; runs and tests point it at a local server. */
        @JvmStatic
        var baseUrl = "https://api.datamuse.com"
    }

}
