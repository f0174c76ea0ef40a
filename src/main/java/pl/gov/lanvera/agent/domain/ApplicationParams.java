/*
 * A plain JAXB-bound holder for the agent's application parameters. ConfigurationParser fills it
 * from a signed configuration XML, and ApplicationProvider writes it to wss_configuration.xml and
 * reads it back from there.
 */
package pl.gov.lanvera.agent.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With field access and no explicit names, the root element is applicationParams and each child
 * element takes its field's name, the same names ConfigurationNodeName lists.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationParams {

  @XmlElement
  private String version;
  @XmlElement
  private String logLevel;
  @XmlElement
  private Integer httpPort;
  @XmlElement
  private Integer httpsPort;
  @XmlElement
  private String zrodloUrl;
  /**
   * This port is kept as a String, unlike the two Integer ports, so its text is stored without any
   * numeric parsing.
   */
  @XmlElement
  private String middlewarePort;

  public String getVersion() {
    return version;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public Integer getHttpPort() {
    return httpPort;
  }

  public Integer getHttpsPort() {
    return httpsPort;
  }

  public String getZrodloUrl() {
    return zrodloUrl;
  }

  public String getMiddlewarePort() {
    return middlewarePort;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
  }

  public void setHttpPort(Integer httpPort) {
    this.httpPort = httpPort;
  }

  public void setHttpsPort(Integer httpsPort) {
    this.httpsPort = httpsPort;
  }

  public void setZrodloUrl(String zrodloUrl) {
    this.zrodloUrl = zrodloUrl;
  }

  public void setMiddlewarePort(String middlewarePort) {
    this.middlewarePort = middlewarePort;
  }
}
