/*
 * Declares the studio network contract: token and catalog-id fetches that return nothing, a
 * catalog id getter, and a project query plus two lyric mutations, each returned as a nullable
 * Flow of responses.
 */
package com.qualera.tully.approach.network

import com.apollographql.apollo.api.Response
import com.qualera.tully.CreateLyricsMutation
import com.qualera.tully.ProjectQuery
import com.qualera.tully.UpdateLyricsMutation
import com.qualera.tully.redesign.Studio.Model.Lyrics
import kotlinx.coroutines.flow.Flow

interface ApolloApi {
    fun fetchToken()
    fun fetchCatalogId()
    fun getSelectedCatalogId(): Int
    fun getProject(id: Int): Flow<Response<ProjectQuery.Data>>?
    fun createLyric(lyric: Lyrics): Flow<Response<CreateLyricsMutation.Data>>?
    fun updateLyric(id: Int, lyric: Lyrics): Flow<Response<UpdateLyricsMutation.Data>>?
}
