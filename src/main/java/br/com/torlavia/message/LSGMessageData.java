/*
 * Wraps a JSONObject holding one request: identity fields under "id", "componente", "classe" and
 * "metodo", a nested "parametro" object, and an optional "ping" flag. The typed getters return the
 * caller's default when a key is absent, so the underlying JSON library throws only when a present
 * key holds a value of the wrong type.
 */
package br.com.torlavia.message;

import org.json.JSONObject;

public class LSGMessageData {
    
    private JSONObject data;
    
    public LSGMessageData(){
        data = new JSONObject();
    }
    
    /**
     * Parses the text as a JSON object; malformed text makes the JSONObject constructor throw.
     */
    public LSGMessageData(String data){
        setData(new JSONObject(data));
    }
    
    public LSGMessageData(JSONObject data){
        setData(data);
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
    
    public void setId(String id){
        data.put("id", id);
    }
    
    public String getId(){
        return getDataValueAsString("id", "");
    }

    public void setComponent(String component) {
        data.put("componente", component);
    }
    
    public String getComponent(){
        return getDataValueAsString("componente", "");
    }

    public void setClassName(String className) {
        data.put("classe", className);
    }

    public String getClassName() {
        return getDataValueAsString("classe", "");
    }
    
    public void setMethod(String method){
        data.put("metodo", method);
    }

    public String getMethod() {
        return getDataValueAsString("metodo", "");
    }
    
    public void setParameters(JSONObject parameters){
        this.data.put("parametro", parameters);
    }
    
    /**
     * Reads the current parameter object, or starts a new one if none exists, then stores it back
     * under "parametro", so the first call creates the nested object.
     */
    public void addParameter(String name, String value){
        JSONObject parameters = getParameters();
        
        if(parameters == null){
            parameters = new JSONObject();
        }
        
        parameters.put(name, value);
        
        setParameters(parameters);
    }

    /**
     * Returns null rather than an empty object when no parameters are present; getJSONObject
     * throws if "parametro" holds a non-object value.
     */
    public JSONObject getParameters() {
        if(data.has("parametro")){
            return data.getJSONObject("parametro");
        }else{
            return null;
        }
    }
    
    public boolean isPing(){
        return getDataValueAsBoolean("ping", false);
    }
    
    public String getDataValueAsString(String name, String defaultVal){
        return this.data.has(name) ? this.data.getString(name) : defaultVal;
    }
    
    public int getDataValueAsInt(String name, int defaultVal){
        return this.data.has(name) ? this.data.getInt(name) : defaultVal;
    }
    
    public boolean getDataValueAsBoolean(String name, boolean defaultVal){
        return this.data.has(name) ? this.data.getBoolean(name) : defaultVal;
    }
    
    /**
     * Two-level lookup: the default is returned both when there is no parameter object and when
     * the key is missing from it. For example, getParameterValueAsInt("porta", 0) on
     * {"parametro":{}} yields 0.
     */
    public String getParameterValueAsString(String name, String defaultVal){
        JSONObject parameter = getParameters();
        
        if(parameter != null){
            return parameter.has(name) ? parameter.getString(name) : defaultVal;
        }
        
        return defaultVal;
    }
    
    public int getParameterValueAsInt(String name, int defaultVal){
        JSONObject parameter = getParameters();
        
        if(parameter != null){
            return parameter.has(name) ? parameter.getInt(name) : defaultVal;
        }
        
        return defaultVal;
    }
    
    public boolean getParameterValueAsBoolean(String name, boolean defaultVal){
        JSONObject parameter = getParameters();
        
        if(parameter != null){
            return parameter.has(name) ? parameter.getBoolean(name) : defaultVal;
        }
        
        return defaultVal;
    }
}
