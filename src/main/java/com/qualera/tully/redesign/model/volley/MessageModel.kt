package com.qualera.tully.redesign.model.volley

/**
 * A message sent by the server, read from the "message" field of its answer.
 */
open class MessageModel(val message: String)
