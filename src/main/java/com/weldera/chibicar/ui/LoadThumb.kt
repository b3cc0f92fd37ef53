package com.weldera.chibicar.ui

import android.graphics.Bitmap

import com.weldera.chibicar.turo.PhotoRef
import com.weldera.chibicar.turo.TuroPhotos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode a Turo photo's thumbnail off the main thread, or null if its stored file is missing. */
suspend fun AppViewModel.loadThumb(ref: PhotoRef, px: Int): Bitmap? =
    withContext(Dispatchers.IO) { graph.turoStore.photo(ref.path)?.takeIf { it.isFile }?.let { TuroPhotos.thumb(it, px) } }
