package com.gallavio.android.fragments;

/**
 * The personal info tab of the account settings: the profile form with e-mail validation.
 */
public class AccountEditPersonalInfoFragment extends CompletePersonalInfoFragment {
}
