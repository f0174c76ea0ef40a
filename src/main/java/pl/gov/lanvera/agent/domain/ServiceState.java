/*
 * An immutable result pairing a failure flag with a process id.
 */
package pl.gov.lanvera.agent.domain;

public class ServiceState {

  private final boolean failure;
  private final int pid;

  public ServiceState(boolean failure, int pid) {
    this.failure = failure;
    this.pid = pid;
  }

  public boolean isFailure() {
    return failure;
  }

  public int getPid() {
    return pid;
  }
}
