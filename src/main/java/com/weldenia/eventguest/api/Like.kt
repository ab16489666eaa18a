package com.weldenia.eventguest.api

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Un like déjà envoyé : l'id du message aimé, pour ne l'envoyer qu'une fois.
 */
open class Like(
        @PrimaryKey
        open var id: Int = 0
) : RealmObject()
