/*
 * Decides whether a server feature can be used by combining the server's reported SAPI version
 * with the client customization. Each Feature carries a version predicate built by sapiAtLeast.
 * isSupported evaluates that predicate against the stored system information and also requires the
 * customization to enable the feature. Instances are built either from the controller's current
 * data or from given system information paired with the controller's customization.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.SapiVersion;

import functional.SystemInformationCheck;

public class ServerCaps {

    private final SystemInformation systemInformation;
    private final Customization customization;

    private ServerCaps(SystemInformation systemInformation, Customization customization) {
        this.systemInformation = systemInformation;
        this.customization = customization;
    }

    public static SystemInformationCheck<SystemInformation> sapiAtLeast(SapiVersion version) {
        // Throws rather than returning false when the version is the unknown marker, so callers
        // can tell an unknown server from an old one; otherwise the parsed version passes when it
        // compares equal to or above the required one.
        return information -> {
            String sapiVersion = information.getSapiVersion();
            if (sapiVersion.equals("SAPI_VERSION_UNKNOWN")) {
                throw new UnknownSapiVersionException("Unknown sapi version in current configuration");
            }
            int compareResult = SapiVersion.parse(sapiVersion).compareTo(version);
            return compareResult >= 0;
        };
    }

    /**
     * The opposite of sapiAtLeast: versions comparing below the given one pass.
     */
    public static SystemInformationCheck<SystemInformation> lowerThan(SapiVersion version) {
        // An unknown version still throws here, because the exception raised inside sapiAtLeast is
        // not caught.
        return information -> !sapiAtLeast(version).test(information);
    }

    public enum Feature {
        REMOVE_SHARE_MULTIPLE_LABELS(
            sapiAtLeast(SapiVersion.parse("29.0.0"))
        ),
        SECURE_LINKS_FOR_ITEMS_AND_LABELS(
            sapiAtLeast(SapiVersion.parse("29.0.0.1"))
        ),
        CLIENT_FACE_DETECTION(
            sapiAtLeast(SapiVersion.parse("29.0.0.7"))
        ),
        EXPIRATION_DATE_FOR_SECURE_LINKS(
            sapiAtLeast(SapiVersion.parse("29.0.0.10"))
        ),
        // The server pushes the picture of the day, so the daily POTD work is not needed.
        POTD_PUSH_FROM_SERVER(
            sapiAtLeast(SapiVersion.parse("29.0.0.10"))
        );

        private final SystemInformationCheck<SystemInformation> predicate;

        Feature(SystemInformationCheck<SystemInformation> systemCheck) {
            predicate = systemCheck;
        }

        static SystemInformationCheck predicateOf(Feature feature) {
            return feature.predicate;
        }
    }

    public static ServerCaps fromController(Controller controller) {
        return new ServerCaps(controller.getSystemInformation(), controller.getCustomization());
    }

    public static ServerCaps fromSystemInfo(SystemInformation systemInformation) {
        return new ServerCaps(systemInformation, Controller.getInstance().getCustomization());
    }

    public boolean isSupported(Feature feature) throws UnknownSapiVersionException {
        // Any failure other than an unknown version, for example a null version string failing on
        // equals, makes the feature unsupported instead of propagating.
        try {
            boolean featureOnServer = Feature.predicateOf(feature).test(systemInformation);
            boolean featureOnCustomization = customization.isFeatureEnabled(feature);
            return featureOnCustomization && featureOnServer;
        } catch (UnknownSapiVersionException e) {
            throw e;
        } catch (Throwable e) {
            return false;
        }
    }
}
