/*
 * Lists the exact child element names that ConfigurationParser matches under applicationParams,
 * e.g. HTTP_PORT maps to "httpPort".
 */
package pl.gov.lanvera.agent.domain;

public enum ConfigurationNodeName {
  VERSION("version"),
  LOG_LEVEL("logLevel"),
  HTTP_PORT("httpPort"),
  HTTPS_PORT("httpsPort"),
  ZRODLO_URL("zrodloUrl"),
  MIDDLEWARE_PORT("middlewarePort")
  ;

  private String name;

  ConfigurationNodeName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
