// Stand-in for the host platform's feature-toggle service client; the module only receives it.
package com.appiancorp.features;

public class FeatureToggleClient {
}
