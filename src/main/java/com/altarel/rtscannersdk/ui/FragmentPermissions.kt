/*
 * Screen that asks for the camera permission and moves on to the camera once it is held. onCreate
 * either requests the permissions in CameraPermissions.REQUIRED_PERMISSIONS or, if the first one
 * is already granted, queues navigation. onResume also queues navigation whenever that permission
 * is held, and the navigationLaunched flag stops the first resume after onCreate from queuing a
 * second one. The settings button opens the app's system details page, where the permission can be
 * granted; coming back resumes the fragment, which checks again.
 */
package com.altarel.rtscannersdk.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.scanner.CameraPermissions
import databinding.FragmentPermissionsBinding
import com.altarel.rtscannersdk.NavigateToCameraAction

class FragmentPermissions() : Fragment() {

    private var binding: FragmentPermissionsBinding? = null

    /**
     * True only between an onCreate that queued navigation and the following onResume.
     */
    private var navigationLaunched = false

    companion object {

        /**
         * Checks REQUIRED_PERMISSIONS[0] alone.
         */
        fun hasPermission(context: Context) : Boolean {
            return ContextCompat.checkSelfPermission(
                context, CameraPermissions.REQUIRED_PERMISSIONS[0]
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun onSettingsClick(view: View) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${requireContext().packageName}"))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK opens the settings page in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)

        val context = requireContext()
        if (!hasPermission(context)) {
            // 1321 is the request code that onRequestPermissionsResult matches below.
            requestPermissions(CameraPermissions.REQUIRED_PERMISSIONS, 1321)
        } else {
            navigationLaunched = true
            // launchWhenStarted holds the navigation until the fragment reaches STARTED, which
            // onCreate runs before.
            lifecycleScope.launchWhenStarted { NavigateToCameraAction(this@FragmentPermissions).run() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPermissionsBinding.inflate(layoutInflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding!!.settingsButton.setOnClickListener { onSettingsClick(it) }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept while the fragment lives
        // on.
        binding = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1321 -> {
                // Gives null when grantResults is empty, as happens when the request is cancelled.
                onPermissionsResult(grantResults.firstOrNull())
            }
        }
    }

    private fun onPermissionsResult(grantResult: Int?) {
    }


    override fun onResume() {
        super.onResume()

        if (hasPermission(requireContext()) && !navigationLaunched) {
            lifecycleScope.launchWhenStarted { NavigateToCameraAction(this@FragmentPermissions).run() }
        }
        // Cleared on each resume, so only the resume right after an onCreate that navigated is
        // skipped.
        navigationLaunched = false
    }
}
