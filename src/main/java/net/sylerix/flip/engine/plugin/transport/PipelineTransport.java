/*
 * Subclass of IPipelineTransport whose no-argument and timeout/retry constructors pass the fixed
 * clsid; the other constructors pass their argument straight to the superclass.
 */
package net.sylerix.flip.engine.plugin.transport;

public class PipelineTransport extends IPipelineTransport {
  public static final String clsid = "{610FEA55-099E-4440-AE21-38552D5CC292}";

  public PipelineTransport() {
    super(clsid);
  }

  public PipelineTransport(int iid) {
    super(iid);
  }

  public PipelineTransport(Object server) {
    super(server);
  }

  public PipelineTransport(int timeout, int retries) {
    super(clsid, timeout, retries);
  }


}
