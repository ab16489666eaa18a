/*
 * Realm entity keyed by id; its maries list of Person may be null.
 */
package com.weldenia.eventguest.api.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Client(
        @PrimaryKey
        open var id: Int = 0,
        open var maries: RealmList<Person>? = null
) : RealmObject()
