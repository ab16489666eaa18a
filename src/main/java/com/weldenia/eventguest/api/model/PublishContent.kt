package com.weldenia.eventguest.api.model

/**
 * Format d'un nouveau contenu a l'API EventGuest
 */
data class PublishContent(val texte: String, val photo: Photo?)
