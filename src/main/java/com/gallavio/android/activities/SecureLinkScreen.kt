/*
 * Base activity for secure-link screens. On first creation it builds the subclass's fragment,
 * fills its arguments from the intent through fillArguments, adds the edit-mode flag and attaches
 * the fragment to R.id.container.
 */
package com.gallavio.android.activities

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ethiotelecom.androidsync.R
import com.gallavio.ui.common.BasicFragmentActivity

abstract class SecureLinkScreen : BasicFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.link_permissions_activity)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        // On recreation the fragment manager restores the fragment with its arguments, so adding
        // another would duplicate it.
        if (savedInstanceState != null) return

        val fragmentManager: FragmentManager = supportFragmentManager
        val transaction: FragmentTransaction = fragmentManager.beginTransaction()

        // Defaults to false when the intent or its extras are absent.
        val editMode = intent?.extras?.getBoolean(EXTRA_EDIT_MODE) ?: false
        createFragment().also {fragment ->
            fragment.arguments = Bundle().apply {
                fillArguments(intent?.extras, this)
                putBoolean("ARGUMENT_EDIT_MODE", editMode)
            }
            transaction.add(R.id.container, fragment)
        }

        transaction.commit()
    }

    /**
     * Up behaves the same as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    protected abstract fun createFragment(): SecureLinkFragment

    protected abstract fun fillArguments(inputExtras: Bundle?, outputArguments: Bundle)

    companion object {
        const val EXTRA_EDIT_MODE = "EXTRA_EDIT_MODE"
    }
}
