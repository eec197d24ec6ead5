/*
 * Shows the import sources once its panel view is assigned, and gates each chosen source on
 * permission to read audio. Assigning contentView fills the vmpi_apps list with the items
 * available for the view's context. It then asks for the permission at once if it is missing, and
 * itemClick checks again on every click. On API 33 and above the permission is READ_MEDIA_AUDIO,
 * on API 23 to 32 it is READ_EXTERNAL_STORAGE, and below 23 nothing is checked. Permitted clicks
 * become a device-import action or an app-launch action carrying the item's package, and every
 * outcome leaves this class through actionListener.
 */
package com.qualera.tully.redesign.controller.project_menu.content

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualera.tully.R
import com.qualera.tully.redesign.adapter.recycler.ImportDataAdapter
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.project_menu.AppLaunchAction
import com.qualera.tully.redesign.controller.project_menu.ImportFromDeviceAction
import com.qualera.tully.redesign.controller.project_menu.RequestPermission
import com.qualera.tully.redesign.enums.ImportItem
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener

class ImportViewController(
    configuration: ControllerConfiguration,
    actionListener: (VCAction) -> Unit
) : BaseController(configuration, actionListener), RecyclerItemClickListener<ImportItem> {

    /**
     * Assigned by ContentViewController when the import stub inflates; its context is used for
     * every permission check.
     */
    var contentView: View? = null
        set(value) {
            field = value
            field?.apply {
                val rvApps: RecyclerView = findViewById(R.id.vmpi_apps)
                // this@ImportViewController is needed because inside apply, this refers to the
                // view.
                rvApps.adapter = ImportDataAdapter(ImportItem.getAvailableItems(context), this@ImportViewController)
                checkPermission()
            }
        }


    override fun itemClick(item: ImportItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If contentView or its context is null the comparison is false, so the click turns
            // into a permission request instead of an action.
            val isPermissionGranted =
                contentView?.context?.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (isPermissionGranted) {
                actOnAction(item)
            } else {
                // Only the permission list and request code are sent; the clicked item is not
                // passed along with the request.
                actionListener?.invoke(
                    RequestPermission(
                        listOf(Manifest.permission.READ_MEDIA_AUDIO),
                        READ_EXTERNAL_STORAGE_REQUEST_CODE
                    )
                )
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val isPermissionGranted =
                contentView?.context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            if (isPermissionGranted) {
                actOnAction(item)
            } else {
                actionListener?.invoke(
                    RequestPermission(
                        listOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        READ_EXTERNAL_STORAGE_REQUEST_CODE
                    )
                )
            }
        } else {
            // Below API 23 permissions are granted at install time, so the action runs directly.
            actOnAction(item)
        }
    }

    /**
     * Same version split as itemClick, but it only requests and never acts; it runs on each
     * non-null contentView assignment.
     */
    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val isPermissionGranted =
                contentView?.context?.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (!isPermissionGranted) {
                actionListener?.invoke(
                    RequestPermission(
                        listOf(Manifest.permission.READ_MEDIA_AUDIO),
                        READ_EXTERNAL_STORAGE_REQUEST_CODE
                    )
                )
            }
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val isPermissionGranted =
            contentView?.context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (isPermissionGranted) {
            return
        }
        actionListener?.invoke(
            RequestPermission(
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                READ_EXTERNAL_STORAGE_REQUEST_CODE
            )
        )
    }

    private fun actOnAction(item: ImportItem) {
        when (item) {
            ImportItem.DEVICE -> {
                actionListener?.invoke(ImportFromDeviceAction)
            }

            ImportItem.DRIVE, ImportItem.DROPBOX, ImportItem.GMAIL -> {
                // Drive, Dropbox and Gmail share one path that differs only in the package name
                // taken from the item.
                actionListener?.invoke(AppLaunchAction(item.appPackage))
            }

            else -> {}
        }
    }

    companion object {
        /**
         * Used for both the READ_MEDIA_AUDIO and READ_EXTERNAL_STORAGE requests.
         */
        private const val READ_EXTERNAL_STORAGE_REQUEST_CODE = 211
    }
}
