/*
 * Pairs the application download URL with its parsed parameters; ConfigurationParser builds it and
 * ApplicationProvider reads it.
 */
package pl.gov.lanvera.agent.domain;

import pl.wavesoftware.eid.utils.EidPreconditions;

public class Configuration {

  private String applicationUrl;
  private ApplicationParams applicationParams;

  /**
   * Both arguments go through EidPreconditions.checkNotNull before being stored, so a parse that
   * lacks either element is rejected here.
   */
  public Configuration(String applicationUrl, ApplicationParams applicationParams) {
    EidPreconditions.checkNotNull(applicationUrl, "20170201:122105");
    EidPreconditions.checkNotNull(applicationParams, "20170201:122121");
    this.applicationUrl = applicationUrl;
    this.applicationParams = applicationParams;
  }

  public String getApplicationUrl() {
    return applicationUrl;
  }

  public ApplicationParams getApplicationParams() {
    return applicationParams;
  }
}
