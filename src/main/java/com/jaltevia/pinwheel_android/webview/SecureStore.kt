package com.jaltevia.pinwheel_android.webview

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The DataStore that [SecureKeyValueStore] keeps its encrypted values in. */
val Context.secureStore: DataStore<Preferences> by preferencesDataStore(name = "pinwheel_secure_store")
