package app.logout

/**
 * Told by LogoutHandler once a forced logout (credentials no longer valid) has run.
 */
interface AlertViewController {
    fun showAlert()
}
