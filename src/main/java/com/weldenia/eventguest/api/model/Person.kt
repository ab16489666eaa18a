package com.weldenia.eventguest.api.model

import io.realm.RealmObject

/**
 * Entité pour nommer les mariés
 */
open class Person(
        open var nom: String = "",
        open var prenom: String = ""
) : RealmObject()
