package com.gallavio.systeminformation.model

import fj.c_2
import java.io.Serializable

class LoginInfo : Serializable {

    /**
     * Defaults to an empty list rather than null.
     */
    @c_2("loginfields")
    var loginFields: List<String> = emptyList()

}
