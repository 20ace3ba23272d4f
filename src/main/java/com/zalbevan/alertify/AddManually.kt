/*
 * Shows a dialog as soon as the object is constructed, asking for a package name. On OK it stores
 * an AppEntity that uses the typed name as both display name and package, with the info icon and a
 * keyword list holding only the empty string, and marks that package active. Cancel does nothing.
 */
package com.zalbevan.alertify

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.EditText

class AddManually(mContext: Context) {

    init {
        showDialog(mContext)
    }

    private fun showDialog(mContext: Context) {
        // The icon is loaded before the dialog is built so that the OK handler can capture it, and
        // the `!!` throws if the drawable cannot be loaded.
        val defaultIcon = mContext.getDrawable(R.drawable.ic_info_black_24dp)!!
        val edittext = EditText(mContext)
        edittext.hint = "com.example.appName"
        val alert = AlertDialog.Builder(mContext)
        alert.setView(edittext)
        alert.setMessage("Enter the package name of the app you wish to add.")
        alert.setPositiveButton(android.R.string.ok,  { dialogInterface, i ->
            val newKeywords = ArrayList<String>()
            newKeywords.add("")
            val newPackage: String = edittext.text.toString()
            // AppEntity takes the display name first (see newAppEntity in
            // KeywordSelectionDialogActivity), so here the package name doubles as the label.
            var newApp= AppEntity(newPackage, newPackage, defaultIcon, newKeywords)
            NotificationListener.putAppEntity(newApp.package_name, newApp)
            NotificationListener.setAppActive(newPackage, true)
        })
        alert.setNegativeButton(android.R.string.cancel,  { dialogInterface, i ->
        })
        alert.show()
    }
}
