package com.weldenia.eventguest

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Migration du schéma Realm
 */
class EventGuestRealmMigration : RealmMigration {

    /**
     * A null realm leaves the schema null, so the migration does nothing.
     */
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        //Applique la migration si le schéma est plus vieux que v1.
        if (oldVersion.toInt() < 1) {
            //on récupère le schéma de notre base de données
            val schema = realm?.schema
            //Ajoute le champ nom à la classe Event si nécessaire
            if (schema?.get("Event")?.hasField("nom") != true) {
                schema?.get("Event")?.addField("nom", String::class.java)
            }

            //Ajoute le champ supprime à la classe Message si nécessaire
            if (schema?.get("Message")?.hasField("supprime") != true) {
                schema?.get("Message")?.addField("supprime", Boolean::class.java)
            }
        }
    }
}
