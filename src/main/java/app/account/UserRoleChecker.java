/*
 * Reads the user's roles from the profile repository and reports whether any of them has the
 * no-quota flag.
 */
package app.account;

import com.gallavio.profile.model.UserRole;

import data.profile.ProfileRepository;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

public class UserRoleChecker {

    private final ProfileRepository roleService;

    public UserRoleChecker(ProfileRepository roleService) {
        this.roleService = roleService;
    }

    public Single<List<UserRole>> getRoles() {
        return roleService.getRoles();
    }

    public Single<Boolean> hasNoQuotaRole() {
        // The role list is flattened into single items. any gives false for an empty list and
        // stops at the first role with the flag.
        return getRoles()
                .flatMapObservable(Observable::fromIterable)
                .any(UserRole::isNoQuota);
    }
}
