/*
 * Mutable record grouping a camera's connection strings with a parsed JSON object.
 */
package net.galmeza.galmeza;

import org.json.JSONObject;

public class CameraInfo {
    public String url, identifier, ip_address, ssid;
    public JSONObject info;
}
