/*
 * Runs the studio's GraphQL calls through an Apollo client that exists only after an access token
 * arrives. The init block registers DriveModule callbacks. A non-null token builds the client with
 * a bearer-token interceptor, and a non-null catalog id is stored for getSelectedCatalogId.
 * fetchToken and fetchCatalogId only log and call ReactJSHelper; they set neither value
 * themselves. Until a token has been delivered, getProject, createLyric and updateLyric return
 * null instead of a Flow, so callers must handle that case.
 */
package com.qualera.tully.approach.network

import android.util.Log
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.coroutines.toFlow
import com.reactlibrary.DriveModule
import com.reactlibrary.interfaces.StudioCallbacks
import com.reactlibrary.model.Asset
import com.reactlibrary.model.NewProject
import com.qualera.tully.CreateLyricsMutation
import com.qualera.tully.ProjectQuery
import com.qualera.tully.UpdateLyricsMutation
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.redesign.Studio.Model.Lyrics
import com.qualera.tully.type.AMPLyricsInput
import kotlinx.coroutines.flow.Flow
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class ApolloManager : ApolloApi {

    /**
     * Stays 0 until a non-null catalog id is delivered through the callback.
     */
    private var catalogId: Int = 0
    /**
     * Null until the first token callback; each later token replaces it with a newly built client.
     */
    private var client: ApolloClient? = null

    override fun fetchToken() {
        Log.e(TAGG, "fetchToken")
        ReactJSHelper().getAccessToken()
    }

    override fun fetchCatalogId() {
        Log.e(TAGG, "fetchCatalogId")
        ReactJSHelper().getSelectedCatalogId()
    }

    override fun getSelectedCatalogId() = catalogId

    init {
        DriveModule.setStudioCallback(object : StudioCallbacks {
            override fun onProject(projectModel: NewProject?) {

            }

            override fun onRecordingList(recordingList: ArrayList<Asset>) {

            }

            override fun onBeatList(beatList: ArrayList<Asset>) {

            }

            override fun onLyricsList(lyricModelArrayList: ArrayList<Asset>) {

            }

            override fun onProjectList(projectList: ArrayList<NewProject>?) {

            }

            override fun onReceiveAccessToken(accessToken: String?) {
                if (accessToken != null) {
                    // A null token leaves any existing client untouched, so later calls keep using
                    // the previous token.
                    buildApolloClient(accessToken)
                }
                Log.e(TAGG, "access token - ${if (accessToken != null) "received" else "null"}")
            }

            override fun onReceiveSelectedCatalogId(catalogId: Int?) {
                Log.e(TAGG, "catalogId - $catalogId")
                // Null ids are ignored, so the previously stored value is kept.
                catalogId?.let {
                    this@ApolloManager.catalogId = it
                }
            }
        })
    }

    private fun buildApolloClient(token: String) {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AuthorizationInterceptor(token))
            .build()

        client = ApolloClient.builder()
            .serverUrl(serverUrl)
            .okHttpClient(okHttpClient)
            .build()
    }

    override fun getProject(id: Int): Flow<Response<ProjectQuery.Data>>? {
        val project = ProjectQuery(id)
        // Null while no token has built the client yet.
        return client?.query(project)?.toFlow()
    }

    override fun createLyric(lyric: Lyrics): Flow<Response<CreateLyricsMutation.Data>>? {
        val newLyric = CreateLyricsMutation(lyric.toAmpLyricInput())
        return client?.mutate(newLyric)?.toFlow()
    }

    override fun updateLyric(id: Int, lyric: Lyrics): Flow<Response<UpdateLyricsMutation.Data>>? {
        val updateLyric = UpdateLyricsMutation(id, lyric.toAmpLyricInput())
        return client?.mutate(updateLyric)?.toFlow()
    }

    /**
     * projectId is a String here, and toInt throws NumberFormatException if it is not a plain
     * integer, e.g. "abc".
     */
    private fun Lyrics.toAmpLyricInput() = AMPLyricsInput(
        catalog_id = Input.fromNullable(this.catalogId),
        project_id = Input.fromNullable(this.projectId.toInt()),
        content = Input.fromNullable(this.lyrics)
    )

    class AuthorizationInterceptor(val token: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {

            // Every request made by the client carries the token that was fixed when the client
            // was built.
            val request =
                chain.request().newBuilder().addHeader("Authorization", "Bearer $token").build()
            return chain.proceed(request)
        }
    }

    /**
     * serverUrl is read only when a client is built, so changing it affects only clients built
     * afterwards.
     */
    companion object {
        private const val TAGG = "REACT_UPDATE_APOLLO_MANAGER"

        /** The GraphQL endpoint; runs and tests point it at a local server. */
        @JvmStatic
        var serverUrl = "https://api.studio.example/graphql/"
    }
}
