/*
 * Overrides the personal-info property states so that only first name and last name are offered,
 * each in its default state; all other behaviour comes from EditPersonalInfoController.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.profile.ProfileFieldsProvider;
import com.gallavio.domain.profile.ProfileHelper;

import views.PersonalInfoView;

import java.util.SortedMap;
import java.util.TreeMap;

public class ProfileDefaultsController extends EditPersonalInfoController {

    public ProfileDefaultsController(final PersonalInfoView view, final ProfileHelper profileHelper, final ProfileFieldsProvider fieldsProvider) {
        super(view, profileHelper, fieldsProvider);
    }

    @Override
    public SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertyStates() {
        // A new map is built on each call and is sorted by the Property type's natural ordering,
        // so callers can change it without affecting later calls.
        TreeMap<ProfileProperty.Property, ProfileProperty.State> propertyTreeMap =
                new TreeMap<ProfileProperty.Property, ProfileProperty.State>();
        propertyTreeMap.put(ProfileProperty.Property.FIRSTNAME, ProfileProperty.Property.FIRSTNAME.getDefaultState());
        propertyTreeMap.put(ProfileProperty.Property.LASTNAME, ProfileProperty.Property.LASTNAME.getDefaultState());
        return propertyTreeMap;
    }
}
