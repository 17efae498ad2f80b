package app.clientaction

import app.emailvalidation.EmailValidationPresenter
import com.gallavio.util.StringUtil

/**
 * Action created in response to the moment in which the user validates his
 * email address
 */

public class EmailValidationClientAction(
    action: String,
    private val emailValidationConfirm: EmailValidationPresenter
) : ClientAction(action) {

    private val tokenKey = "token"

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val token: String? = params.get(tokenKey)
        if (token != null) {
            emailValidationConfirm.confirmEmail2(token)
        }
    }

}
