package com.weldenia.eventguest.api

import com.weldenia.eventguest.api.model.Message

/**
 * Class obligatoire pour lire les réponses JSON du serveur.
 */
data class Timeline(val messages: List<Message>)
