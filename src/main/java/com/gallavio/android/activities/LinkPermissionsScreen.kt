/*
 * Hosts a LinkPermissionsFragment for the folder named in the launching intent. onCreate requires
 * the "folderid" extra, reads "editing" (false when absent) and adds the fragment to the
 * container; the up arrow behaves like back.
 */
package com.gallavio.android.activities

import android.os.Bundle
import com.ethiotelecom.androidsync.R
import com.gallavio.ui.common.BasicFragmentActivity

class LinkPermissionsScreen : BasicFragmentActivity() {

     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContentView(R.layout.link_permissions_activity)

         supportActionBar?.setDisplayHomeAsUpEnabled(true)
         supportActionBar?.setDisplayHomeAsUpEnabled(true)

         val fragmentManager = supportFragmentManager
         val fragmentTransaction = fragmentManager.beginTransaction()

         // A missing intent, extras bundle or folder id makes onCreate throw, so the screen cannot
         // open without a folder.
         val folderId = intent?.extras?.getString("folderid")
             ?: throw UnsupportedOperationException("You are using LinkPermissionsScreen without a folder id. That is not good.")
         val editing = intent?.extras?.getBoolean("editing") ?: false
         val fragment = LinkPermissionsFragment(editing, folderId)
         fragmentTransaction.add(R.id.container, fragment)
         fragmentTransaction.commit()
     }

    companion object

     /**
      * Up goes through onBackPressed, which returns to whatever launched this screen.
      */
     override fun onSupportNavigateUp(): Boolean {
         onBackPressed()
         return true
     }
}
