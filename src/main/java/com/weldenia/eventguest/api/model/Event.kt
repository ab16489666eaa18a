package com.weldenia.eventguest.api.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Un évenment nécessite un titre et un code.
 */
open class Event(
        @PrimaryKey
        open var id: Int = 0,
        open var nom: String? = null,
        open var titre: String = "",
        open var code: String = ""
) : RealmObject()
