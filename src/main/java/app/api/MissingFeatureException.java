/*
 * Unchecked exception carrying the missing Feature. Its message is "Missing " followed by the
 * feature's string form, so a null feature gives "Missing null".
 */
package app.api;

import core.Feature;

/**
 * Thrown when a required {@link Feature} is missing.
 */
public final class MissingFeatureException extends UnsupportedOperationException {
    public final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public final String getMessage() {
        String featureString = String.valueOf(feature);
        return new StringBuilder(featureString.length() + 8).append("Missing ").append(featureString).toString();
    }
}
