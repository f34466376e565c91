/*
 * Holds the typed payloads of pushed camera events. Each nested subclass has a static parse that
 * runs XmlMapParser over the payload bytes and copies a few keys into fields. ResultResponse,
 * EraseResponse and FormatResponse read "result" under "root". PropertyResponse reads a top-level
 * "prop", and ProcessingResponse reads a top-level "processing" fraction. FocusResponse reads
 * "result", "location" and "size" under "root". Absent keys leave the field at its default.
 */
package jp.co.sellerex.camerakit.internal;

import android.graphics.RectF;

import java.util.LinkedHashMap;

public class Response {

    public static class ResultResponse extends Response {

        public String getResult() {
            return result;
        }
        protected String result = null;

        public void setResult(String val) {
            result = val;
        }

        /**
         * result stays null when parsing yields no tree, there is no root map, or root has no
         * "result" key. A non-String value throws ClassCastException at the cast.
         */
        public static ResultResponse parse(byte[] data) {
            ResultResponse response = new ResultResponse();
            LinkedHashMap<String, Object> tree = new XmlMapParser().parseXml(data);
            LinkedHashMap<String, Object> root = (tree != null) ? XmlMapParser.asMap(tree.get("root")) : null;
            if (root != null && root.containsKey("result")) {
                response.setResult((String)(root.get("result")));
            }
            return response;
        }
    }

    public static class EraseResponse extends Response {

        public String getResult() {
            return result;
        }
        protected String result = null;

        public void setResult(String val) {
            result = val;
        }

        /**
         * This follows the same rules as ResultResponse.parse: a missing tree, root or "result"
         * key leaves result null.
         */
        public static EraseResponse parse(byte[] data) {
            EraseResponse response = new EraseResponse();
            LinkedHashMap<String, Object> tree = new XmlMapParser().parseXml(data);
            LinkedHashMap<String, Object> root = (tree != null) ? XmlMapParser.asMap(tree.get("root")) : null;
            if (root != null && root.containsKey("result")) {
                response.setResult((String)(root.get("result")));
            }
            return response;
        }
    }

    public static class FormatResponse extends Response {

        public String getResult() {
            return result;
        }
        protected String result = null;

        public void setResult(String val) {
            result = val;
        }

        /**
         * This also follows ResultResponse.parse: a missing tree, root or "result" key leaves
         * result null.
         */
        public static FormatResponse parse(byte[] data) {
            FormatResponse response = new FormatResponse();
            LinkedHashMap<String, Object> tree = new XmlMapParser().parseXml(data);
            LinkedHashMap<String, Object> root = (tree != null) ? XmlMapParser.asMap(tree.get("root")) : null;
            if (root != null && root.containsKey("result")) {
                response.setResult((String)(root.get("result")));
            }
            return response;
        }
    }

    public static class PropertyResponse extends Response {

        public String getProp() {
            return prop;
        }
        protected String prop = null;

        public void setProp(String val) {
            prop = val;
        }

        /**
         * Unlike the result-based responses, "prop" is read from the top level of the tree rather
         * than from under "root".
         */
        public static PropertyResponse parse(byte[] data) {
            PropertyResponse response = new PropertyResponse();
            LinkedHashMap<String, Object> tree = new XmlMapParser().parseXml(data);
            if (tree != null && tree.containsKey("prop")) {
                response.setProp((String)(tree.get("prop")));
            }
            return response;
        }
    }

    public static class ProcessingResponse extends Response {

        public float getRatio() {
            return ratio;
        }
        protected float ratio = 0;

        public void setRatio(float val) {
            ratio = val;
        }

        /**
         * Example: "3/4" gives a ratio of 0.75. "5/0" or a value without exactly one slash leaves
         * it at 0, and a non-numeric part throws NumberFormatException.
         */
        public static ProcessingResponse parse(byte[] data) {
            ProcessingResponse response = new ProcessingResponse();
            LinkedHashMap<String, Object> tree = new XmlMapParser().parseXml(data);
            if (tree != null && tree.containsKey("processing")) {
                String s = (String)(tree.get("processing"));
                String[] tokens = s.split("/");
                if (tokens.length == 2) {
                    float a = Float.parseFloat(tokens[0]);
                    float b = Float.parseFloat(tokens[1]);
                    if (b != 0) response.setRatio(a / b);
                }
            }
            return response;
        }
    }

    public static class FocusResponse extends Response {

        public String getResult() {
            return result;
        }
        /**
         * The default is "none", both when nothing is parsed and when the payload has no result.
         */
        protected String result = "none";

        public RectF getArea() {
            return area;
        }
        protected RectF area = null;

        public void setArea(RectF val) {
            area = val;
        }

        /**
         * This expects a "root" map. Without one, root.get throws, and CameraSocket.dispatchEvent
         * catches and logs the exception.
         */
        public static FocusResponse parse(byte[] data) {
            FocusResponse response = new FocusResponse();
            LinkedHashMap<String, Object> tree = new XmlMapParser().parseXml(data);
            LinkedHashMap<String, Object> root = (tree != null) ? XmlMapParser.asMap(tree.get("root")) : null;
            response.result = (String)(root.get("result"));

            if(response.result == null) {
                response.result = "none";
            }

            // The area is set only for "ok" and stays null for any other result.
            if (response.result.equals("ok")) {
                String[] components;

                // Example: location "10x20" and size "30x40" give left 10, top 20, right 40,
                // bottom 60.
                String s = root.get("location").toString();
                components = s.split("x");
                float x = Float.parseFloat(components[0]);
                float y = Float.parseFloat(components[1]);
                s = root.get("size").toString();
                components = s.split("x");
                float w = Float.parseFloat(components[0]);
                float h = Float.parseFloat(components[1]);
                response.area = new RectF(x, y, x + w, y + h);
            }
            return response;
        }
    }

}
