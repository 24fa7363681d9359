// Stand-in for the COM proxy of the capture device's transport SDK, which is not available here.
// Nothing is captured: the transport reports its file started at once, needs no automation and
// leaves the local file as the caller made it.
package net.sylerix.flip.engine.plugin.transport;

public class IPipelineTransport {
    public IPipelineTransport(String clsid) {
    }

    public IPipelineTransport(int iid) {
    }

    public IPipelineTransport(Object server) {
    }

    public IPipelineTransport(String clsid, int timeout, int retries) {
    }

    public void SetContent(String content) {
    }

    public void Transport(String localPath) {
    }

    public int NeedsAutomation() {
        return 0;
    }

    public int IsFileStarted() {
        return 1;
    }

    public String get_Error() {
        return "";
    }

    public void Terminate() {
    }

    public void StartStream() {
    }

    public void StopStream() {
    }
}
