/*
 * Realm photo entity keyed by id; Serializable because Message, also Serializable, holds one.
 */
package com.weldenia.eventguest.api.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

open class Picture(
        @PrimaryKey
        open var id: Int = 0,
        open var complete_path: String = ""
): RealmObject(), Serializable
