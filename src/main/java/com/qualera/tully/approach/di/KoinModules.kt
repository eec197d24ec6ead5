/*
 * Declares the Koin dependency graph: singletons for the broadcast manager, database, network
 * client, repository and utilities, plus view models. Each `get()` resolves across modules, so all
 * modules must be loaded together, and `androidContext()` must be set when Koin starts.
 */
package com.qualera.tully.approach.di

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.qualera.tully.Utils.NetworkStatusHelper
import com.qualera.tully.approach.data.LyricRepository
import com.qualera.tully.approach.data.LyricSource
import com.qualera.tully.approach.database.AppDB
import com.qualera.tully.approach.database.dao.LyricsQueueDao
import com.qualera.tully.approach.network.ApolloApi
import com.qualera.tully.approach.network.ApolloManager
import com.qualera.tully.approach.utils.DocumentFileCopier
import com.qualera.tully.approach.utils.NotificationsUtil
import com.qualera.tully.approach.utils.export.ExportFilesUtil
import com.qualera.tully.approach.viewmodel.LyricSharedViewModel
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * This module will encompass stuff like event buses and other stuff that be used across application
 */
val appModule = module {
    single { LocalBroadcastManager.getInstance(androidContext()) }
}

val viewModelModule = module {

    // Resolves `LyricSource` from `dataModule` and `NetworkStatusHelper` from `utilModule`.
    viewModel { MainStudioViewModel(lyricSource = get(), appContext = androidContext(), networkStatusHelper = get()) }

    viewModel { LyricSharedViewModel(lyricSource = get()) }

    viewModel { TracksStudioViewModel(lyricSource = get()) }

}

val dataModule = module {

    // `bind` lets requests for `LyricSource` receive this same repository instance.
    single { LyricRepository(apolloApi = get(), dao = get(), ctx = androidContext()) } bind LyricSource::class

}

val daoModule = module {

    single { AppDB.create(androidContext()) }

    // Taken from the single `AppDB`, so every DAO user shares one database.
    single<LyricsQueueDao> { get<AppDB>().lyricsQueueDao() }
}

val networkModule = module {

    // Requests for `ApolloApi` get this one `ApolloManager`.
    single { ApolloManager() } bind ApolloApi::class

}

val utilModule = module {

    single { ExportFilesUtil(ctx = androidContext()) }

    single { NotificationsUtil(ctx = androidContext()) }

    single { NetworkStatusHelper(androidContext()) }

    // `factory` builds a new copier on each injection, unlike the singletons above.
    factory { DocumentFileCopier(androidContext()) }

}
