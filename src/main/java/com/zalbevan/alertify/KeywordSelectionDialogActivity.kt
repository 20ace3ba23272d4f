/*
 * Lets the user add a keyword to the app whose package name arrives in the "package name" extra.
 * The activity first resolves the app's icon and label through PackageManager. If that fails, it
 * falls back to the icon stored in NotificationListener and to the raw package name. On confirm
 * the text is lowercased, prefixed with "!" when the radio button is checked, and then either
 * added to the existing entity's keyword list or used to create a new active entity. The activity
 * then finishes with RESULT_OK.
 */
package com.zalbevan.alertify

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

class KeywordSelectionDialogActivity: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.getExtras()
        val pName = extras?.getString("package name")
        // With no package name there is nothing to look up, so the activity closes before
        // inflating its layout.
        if (pName == null){ finish(); return }
        setContentView(R.layout.keyword_dialog)
        val icon = findViewById<ImageView>(R.id.kd_icon) as ImageView
        val name = findViewById<TextView>(R.id.kd_title) as TextView
        val editText = findViewById<EditText>(R.id.kd_editText) as EditText
        val radioButton = findViewById<RadioButton>(R.id.kd_checkBox) as RadioButton
        val confirm = findViewById<Button>(R.id.kd_confirm) as Button
        val cancel = findViewById<Button>(R.id.kd_cancel) as Button
        cancel.setOnClickListener { finish() }
        // These are the defaults shown when the lookup fails: the info icon, and the package name
        // as the title.
        var appIcon: Drawable = getDrawable(R.drawable.ic_info_black_24dp)!!
        var appName: String? = pName
        try {
            // If this call throws, control jumps to the catch block, which leaves appName as the
            // package name.
            appIcon = packageManager.getApplicationIcon(pName)
            val appInfo = packageManager.getApplicationInfo(pName, PackageManager.GET_META_DATA)
            if(appInfo != null) {appName = packageManager.getApplicationLabel(appInfo).toString()}else{appName = "(unknown)"}
            name.text = appName
        }catch(e: Exception) {
            // The app is not installed; fall back to the icon stored for it, if any
            if (NotificationListener.containsAppEntity(pName)) {
                val storedIcon = NotificationListener.getAppEntity(pName).icon
                if(storedIcon != null){appIcon = storedIcon}
            }
            name.text = appName
        }
        icon.setImageDrawable(appIcon)
        confirm.setOnClickListener {
            val s = editText.text
            // Lowercasing makes "Sale" and "sale" map to the same stored keyword for the duplicate
            // check in addKeyword.
            var kwd: String? = s?.toString()?.toLowerCase()
            val blockKwd = radioButton.isChecked
            // The `!!` cannot fail here, because appName starts as the non-null pName and is only
            // ever reassigned to non-null strings.
            addKeyword(pName, kwd, blockKwd, appIcon, appName!!)
        }
    }

    private fun addKeyword(pName: String, _keyword: String?, blockKwd: Boolean, icon: Drawable, appName: String){
        var keyword = _keyword
        if (keyword != null && keyword != "") {
            // For example, "sale" with the radio button checked becomes "!sale". The duplicate
            // check runs after the prefix is added, so "sale" and "!sale" can both be stored.
            if(blockKwd) keyword = "!" + keyword

            if(NotificationListener.containsAppEntity(pName)){
                val keywords = NotificationListener.getAppEntity(pName).keywords
                if (!keywords.contains(keyword)) {
                    // Keep the empty keyword at the end of the list
                    val emptyIndex = if (keywords.contains("")) (keywords.size - 1) else -1
                    if (emptyIndex != -1)
                        keywords.add(emptyIndex, keyword)
                    else
                        keywords.add(keyword)
                }
            }
            else newAppEntity(keyword, pName, appName, icon)
        } else {
            // A blank or null input stores the empty keyword, at most once per app.
            if(NotificationListener.containsAppEntity(pName)){
                val keywords = NotificationListener.getAppEntity(pName).keywords
                if (!keywords.contains("")) keywords.add("")
            }
            else newAppEntity("", pName, appName, icon)
        }
        // RESULT_OK is returned on every confirm, including when the keyword was already present
        // and nothing changed.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Creates an entity with that single keyword, stores it under the package name and marks the
     * package active.
     */
    private fun newAppEntity(keyword: String, pName: String, appName: String, icon: Drawable){
        val newKeywords = ArrayList<String>()
        newKeywords.add(keyword)
        var newApp= AppEntity(appName, pName, icon, newKeywords)
        NotificationListener.putAppEntity(newApp.package_name, newApp)
        NotificationListener.setAppActive(pName, true)
    }
}
