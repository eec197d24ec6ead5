/*
 * Carries the server's error text, which BaseRequest reads back through its message property.
 */
package com.qualera.tully.redesign.model.volley

class ErrorModel(message : String) : MessageModel(message)
