/*
 * Describes an asset to load by file name, download URL, size and optional local file, and lets it
 * be passed between Android components as a Parcelable.
 */
package com.qualera.tully.redesign.model.studio

import android.os.Parcel
import android.os.Parcelable

import java.io.File

data class AssetLoadingModel(
    val fileName: String?,
    val downloadUrl: String?,
    val fileSize: Long,
    val localFile: File?,
) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them; the File travels as a
     * Serializable, and as? yields null if it was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readSerializable() as? File
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileName)
        parcel.writeString(downloadUrl)
        parcel.writeLong(fileSize)
        parcel.writeSerializable(localFile)
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AssetLoadingModel> {
        override fun createFromParcel(parcel: Parcel): AssetLoadingModel {
            return AssetLoadingModel(parcel)
        }

        override fun newArray(size: Int): Array<AssetLoadingModel?> {
            return arrayOfNulls(size)
        }
    }

}
