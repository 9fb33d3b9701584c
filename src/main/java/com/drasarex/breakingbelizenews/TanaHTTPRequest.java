/*
 * Holds one server reply: the status, where 1 means success, the error message and the parsed
 * JSON. Each accessor swallows exceptions and returns "", 0 or false, so callers cannot tell a
 * missing key from an empty or zero value.
 */
package com.drasarex.breakingbelizenews;

import org.json.JSONObject;

public class TanaHTTPRequest {
    public int status;
    public String errormessage;
    public JSONObject jsonData;

    public TanaHTTPRequest(int status, String error, JSONObject json){
        this.status = status;
        errormessage = error;
        jsonData = json;
    }

    public String parseJsonString(String s){
        String result = "";
        try{ result = jsonData.getString(s); }catch(Exception ex){}
        return result;
    }

    public int parseJsonInt(String s){
        int result = 0;
        try{ result = jsonData.getInt(s); }catch(Exception ex){}
        return result;
    }

    public void updateJsonData(String key, String value){
        try{ jsonData.put(key, value); }catch(Exception ex){}
    }

    public void updateJsonData(String key, int value){
        try{ jsonData.put(key, value); }catch(Exception ex){}
    }

    public boolean validJsonValue(String key){
        boolean result = false;
        // True only if the key is present, not JSON null, and its string form is non-empty; a
        // number such as 0 counts, since getString turns it into "0".
        try{ if (!jsonData.isNull(key) && !jsonData.getString(key).isEmpty()) result = true; }catch(Exception ex){}
        return result;
    }
}
