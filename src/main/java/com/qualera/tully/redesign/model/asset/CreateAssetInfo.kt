package com.qualera.tully.redesign.model.asset

import com.reactlibrary.model.AssetMetadata

/**
 * A new asset for the JS app to create: its file, type and metadata, and the catalog and project
 * (parentId) it belongs to; null fields are left out of the request.
 */
class CreateAssetInfo {
    /**
     * Every field starts null, so a field left unset is not sent.
     */
    var catalogId: Int? = null
    var parentId: Int? = null
    var type: String? = null
    var file: FileAsset? = null
    var metadata: AssetMetadata? = null
}
