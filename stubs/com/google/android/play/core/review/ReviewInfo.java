// Stands in for Play Core's in-app review token (Play Core is not on Maven Central).
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
