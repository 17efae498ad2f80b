/*
 * Hosts one manual-backup fragment that a subclass creates, and passes it the backup flag read
 * from the launching intent. The fragment gets back, up and home presses, so it decides what
 * leaving means.
 */
package com.gallavio.android.manualbackup

import android.os.Bundle
import android.view.MenuItem
import com.ethiotelecom.androidsync.R
import com.gallavio.ui.common.BasicFragmentActivity

/**
 * Hosts the fragment of the *Manual Backup* section of the app.
 */
abstract class BaseManualBackupActivity : BasicFragmentActivity() {

    /**
     * Read once from the launch extras, and false when there are no extras or no such key.
     */
    private val bwsActive by lazy { intent.extras?.getBoolean(EXTRA_BWS_ACTIVE) ?: false }

    protected val isBwsActive
        get() = bwsActive

    private var fragment: BaseManualBackupFragment? = null

    /**
     * Back never finishes the activity here; with no fragment attached it does nothing.
     */
    override fun onBackPressed() {
        fragment?.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_manual_backup)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager has already restored the fragment, so adding
        // another would stack a duplicate.
        val restored = supportFragmentManager
            .findFragmentById(R.id.manual_backup_fragment_container) as? BaseManualBackupFragment
        if (restored != null) {
            fragment = restored
            return
        }

        val trx = supportFragmentManager.beginTransaction()

        val fr: BaseManualBackupFragment = createFragment()
        fragment = fr

        fr.arguments = Bundle().apply {
            putBoolean(EXTRA_BWS_ACTIVE, isBwsActive)
        }

        trx.add(R.id.manual_backup_fragment_container, fr)
        trx.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    abstract fun createFragment(): BaseManualBackupFragment

    companion object {
        const val RESULT_UPLOADED_ITEMS_COUNT = "RESULT_UPLOADED_ITEMS_COUNT"
        const val EXTRA_BWS_ACTIVE = "EXTRA_BWS_ACTIVE"
    }
}
