/*
 * Turns a pushed camera frame into a typed event. The frame's id byte is looked up in a fixed
 * table of event types. For six of those types a Response subclass is built from the payload's
 * XML, or left empty when there is no payload. An id that is not in the table yields null, and the
 * category is not used. parse accepts a whole frame including its 4-byte header and hands the
 * pieces to create.
 */
package jp.co.sellerex.camerakit.internal;

import java.util.Arrays;
import java.util.HashMap;

public class PushEvent {

    public enum EventType {
        /**
         * create never assigns Unknown, because it only builds events for ids found in the table.
         * Unknown is only the field's starting value.
         */
        Unknown,
        ChangedBatteryLevel,
        RequiredSavingImageForShutterMode,
        EndFocusing,
        ReadyCapturing,
        BeginCapturing,
        BeginNoiseReduction,
        EndNoiseReduction,
        EndCapturing,
        Finished,
        CreatedRecview,
        EndCapturingVideo,
        ProgressRate,
        RequiredSavingImage,
        ChangedLensState,
        EndEditingRawImage,
        EndZooming,
        EndPlayingVideo,
        EndEditingVideo,
        EndWriteBackTransfer,
        EndPlayingVideoForcefully,
        UnlockedAutoFocus,
        UnlockedAutoExposure,
        ChangedMediaState,
        ChangedCameraTemperature,
        EndUnprotectingAllData,
        BeginRecordingVideo,
        ChangedCameraMode,
        EndFormatingCard,
        EndErasingAllDataFromCard,
        EndPixelMapping,
        PowerOn,
        DidChangeCameraPropertyValue
    }

    /**
     * Keys are the unsigned id values 0 to 255, matching how CameraSocket and parse convert the id
     * byte. A signed byte such as 0xc9 would not be found.
     */
    private static final HashMap<Integer, EventType> eventTypes = new HashMap<Integer, EventType>() {{
        put(0x05, EventType.ChangedBatteryLevel);
        put(0x06, EventType.RequiredSavingImageForShutterMode);
        put(0x65, EventType.EndFocusing);
        put(0x66, EventType.ReadyCapturing);
        put(0x67, EventType.BeginCapturing);
        put(0x68, EventType.BeginNoiseReduction);
        put(0x69, EventType.EndNoiseReduction);
        put(0x6a, EventType.EndCapturing);
        put(0x6b, EventType.Finished);
        put(0x6c, EventType.CreatedRecview);
        put(0x6e, EventType.EndCapturingVideo);
        put(0x6f, EventType.ProgressRate);
        put(0x75, EventType.RequiredSavingImage);
        put(0x78, EventType.ChangedLensState);
        put(0x79, EventType.EndEditingRawImage);
        put(0x7a, EventType.EndZooming);
        put(0x7b, EventType.EndPlayingVideo);
        put(0x7c, EventType.EndEditingVideo);
        put(0x7e, EventType.EndWriteBackTransfer);
        put(0x81, EventType.EndPlayingVideoForcefully);
        put(0x82, EventType.UnlockedAutoFocus);
        put(0x83, EventType.UnlockedAutoExposure);
        put(0x84, EventType.ChangedMediaState);
        put(0x85, EventType.ChangedCameraTemperature);
        put(0x86, EventType.EndUnprotectingAllData);
        put(0x87, EventType.BeginRecordingVideo);
        put(0xc9, EventType.ChangedCameraMode);
        put(0xca, EventType.EndFormatingCard);
        put(0xcb, EventType.EndErasingAllDataFromCard);
        put(0xcc, EventType.EndPixelMapping);
        put(0xcd, EventType.PowerOn);
        put(0xce, EventType.DidChangeCameraPropertyValue);
    }};

    public EventType getType() {
        return type;
    }
    protected EventType type = EventType.Unknown;

    /**
     * This returns null when there is no payload or the payload is another Response type.
     */
    public Response.FocusResponse getFocusResponse() {
        if (payload == null) return null;
        if (!(payload instanceof Response.FocusResponse)) return null;
        return (Response.FocusResponse)payload;
    }

    public Response getPayload() {
        return payload;
    }
    protected Response payload = null;

    /**
     * Example: id 0x6f maps to ProgressRate, so the payload is read as a ProcessingResponse. An id
     * such as 0x6d returns null. Exceptions thrown by the parsers propagate to the caller, and
     * CameraSocket.dispatchEvent logs them.
     */
    public static PushEvent create(int category, int id, byte[] data) {
        PushEvent e = null;
        if (eventTypes.containsKey(id)) {
            e = new PushEvent();
            e.type = eventTypes.get(id);
            if (e.type == EventType.EndFocusing) {
                // With no payload bytes, each typed event still gets a default-valued response
                // instead of null.
                if (data != null) e.payload = Response.FocusResponse.parse(data);
                else e.payload = new Response.FocusResponse();
            }
            else if (e.type == EventType.ProgressRate) {
                if (data != null) e.payload = Response.ProcessingResponse.parse(data);
                else e.payload = new Response.ProcessingResponse();
            }
            else if (e.type == EventType.EndFormatingCard) {
                if (data != null) e.payload = Response.FormatResponse.parse(data);
                else e.payload = new Response.FormatResponse();
            }
            else if (e.type == EventType.EndErasingAllDataFromCard) {
                if (data != null) e.payload = Response.EraseResponse.parse(data);
                else e.payload = new Response.EraseResponse();
            }
            else if (e.type == EventType.EndPixelMapping) {
                if (data != null) e.payload = Response.ResultResponse.parse(data);
                else e.payload = new Response.ResultResponse();
            }
            else if (e.type == EventType.DidChangeCameraPropertyValue) {
                if (data != null) e.payload = Response.PropertyResponse.parse(data);
                else e.payload = new Response.PropertyResponse();
            }
        }
        return e;
    }

    public static PushEvent parse(byte[] data) {
        // The data must hold at least the 4 header bytes, or the indexing throws.
        int category = data[0];
        int id = data[1] < 0 ? data[1] + 0x100 : data[1];
        int len = ((data[2] < 0 ? data[2] + 0x100 : data[2]) << 8) | (data[3] < 0 ? data[3] + 0x100 : data[3]);
        if (len < 0) return null;
        // The payload is every byte after the header, whatever the length field says.
        byte[] payload = Arrays.copyOfRange(data, 4, data.length);
        return PushEvent.create(category, id, payload);
    }

}
