/*
 * Wraps system property and environment lookups in instance methods; unset names yield null.
 */
package pl.gov.lanvera.agent.service;

public class SystemEnvService {

  public String getProperty(String propertyName) {
    return System.getProperty(propertyName);
  }

  public String getenv(String propertyName) {
    return System.getenv(propertyName);
  }
}
