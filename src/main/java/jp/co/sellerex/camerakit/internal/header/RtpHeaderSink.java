package jp.co.sellerex.camerakit.internal.header;

import java.util.Map;

import jp.co.sellerex.camerakit.rtpheader.RtpFunction;

/**
 * Takes the header functions of a live view frame, by name.
 */
public interface RtpHeaderSink {
    /**
     * Gets all header functions of one frame in a single call, keyed by function name.
     */
    void onHeaders(Map<String, RtpFunction> functions);
}
