/*
 * Declares no members, and being final it cannot be subclassed.
 */
package com.gallavio.signup;

public final class SignupConstants {}
