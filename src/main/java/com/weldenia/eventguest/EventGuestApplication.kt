package com.weldenia.eventguest

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Configure Realm : schéma en version 1, migré depuis les versions antérieures par
 * EventGuestRealmMigration.
 */
class EventGuestApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    Realm.init(this)
    Realm.setDefaultConfiguration(RealmConfiguration.Builder()
        .schemaVersion(1)
        .migration(EventGuestRealmMigration())
        .build())
  }
}
