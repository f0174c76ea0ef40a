/*
 * Source of the configuration, the application jar and its signature, each located by URL.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;

import pl.gov.lanvera.agent.domain.Configuration;

public interface ResourceProvider {
    Configuration getConfiguration(String configUrl);
    File getApplication(String applicationUrl, String installPath);
    String getApplicationSignature(String applicationUrl);
}
