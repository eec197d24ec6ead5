package com.qualera.tully.Utils

private val supportedAudioExtensions = setOf("wav", "mp3", "m4a", "aac", "ogg", "flac")
private val supportedLyricsExtensions = setOf("txt")

/** Audio files the import can bring into a project, told by the file's extension. */
fun String.isSupportedAudioExtension() = lowercase() in supportedAudioExtensions

/** Text files the import can read as lyrics, told by the file's extension. */
fun String.isSupportedLyricsExtension() = lowercase() in supportedLyricsExtensions
