package com.weldenia.eventguest.api.model

/**
 * Format d'une photo lors de la transmission d'un nouveau contenu a l'API EventGuest
 */
data class Photo(val binaire: String)
