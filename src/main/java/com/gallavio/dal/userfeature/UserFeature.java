/*
 * Maps each user feature constant to the lowercase string that getFeatureName returns. The string
 * is fixed per constant when the enum is created and never changes.
 */
package com.gallavio.dal.userfeature;

public enum UserFeature {
    PHONEBACKUP("phonebackup"),
    FACERECOGNITION("facerecognition"),
    EDITPICTURE("editpicture"),
    SCENES("tagging"), //Assigned "tagging" as feature name for scenes creation
    MONTAGES("montages"),
    VERSIONING("versioning"),
    PDFVIEWER("pdfviewer"),
    DESKTOP("desktop"),
    SECURELINKS("securelinks"),
    COLLAGE("collage"),
    SCANNER("scanner");

    private final String name;

    UserFeature(String featureName) {
        this.name = featureName;
    }

    public String getFeatureName() {
        return name;
    }
}
