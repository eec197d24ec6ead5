package com.qualera.tully.redesign.model.asset

/**
 * A project rename sent to the JS app.
 */
class UpdateProjectModel {
    /**
     * id and catalogId pick the project. title is the new name.
     */
    var catalogId: Int? = null
    var id: Int? = null
    var title: String? = null
}
