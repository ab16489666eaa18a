package com.weldenia.eventguest.api.model

import android.content.Context
import com.weldenia.eventguest.R
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/**
 * Un message ets un groupement d'image et/ou de texte
 */
open class Message(@PrimaryKey open var id: Int = 0,
                   open var created: Long = 0,
                   open var supprime: Boolean = false,
                   open var modere: Boolean = false,
                   open var coeur: Int = 0,
                   open var photo: Picture? = null,
                   open var texte: String = ""
) : RealmObject(), Serializable {

    /**
     * Initialise une couleur de background
     */
    fun getColor(context: Context): Int {
        // Ensemble de couleur dans lequel piocher (ici l'array "backgroundText")
        val randomColors = context.resources.getIntArray(R.array.backgroundText)
        // Permet de faire correspondre facilement une couleur à un fond de texte via le hashcode
        val index = Math.max(this.texte.hashCode(), 0) % randomColors.size

        // The same text always gives the same color. Negative hashes all map to index 0; with 5
        // colors, hash 12 gives index 2. An empty array throws on the modulo.
        return randomColors[index]
    }
}
