package com.qualera.tully.redesign.model.volley

/**
 * ResultModel obtained from the server.
 *
 * @property status [Status] obtained from server.
 * @property data of generic type [D].
 * @constructor Creates a [ResultModel] instance.
 */
data class ResultModel<D> (
        val status: Status,
        val data: D) {

    /**
     * Method used for check if response has status [Status.SUCCESS].
     */
    fun isSuccessful(): Boolean {
        // Constant on the left, so a null status (unknown server value) simply gives false.
        return Status.SUCCESS == status
    }

}
