/*
 * Builds the XML request bodies for four server actions. Each public builder puts its arguments
 * into two maps and passes them to buildXmlRequest. Values in the first map become escaped
 * attributes, and values in the second map are wrapped in CDATA sections.
 */
package com.cytavex.hss;

import java.util.HashMap;
import java.util.Map;

final class DeviceRequestBuilder {

    public DeviceRequestBuilder() {

    }

    // escapes characters that would break an XML attribute value
    private static String escapeAttribute(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // splits any CDATA terminator so the value cannot close the section
    private static String escapeCData(String value) {
        if (value == null)
            return null;
        // Example: "a]]>b" becomes "a]]]]><![CDATA[>b". The first section closes after "a]]" and a
        // new one opens with ">b", so the parsed text is still "a]]>b".
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Writes the header, an action element and one param element per map entry, attribute params
     * first and CDATA params after. Either map may be null, which gives an action with no params.
     * HashMap iteration order is unspecified, so the order of params inside each group can vary. A
     * null value is formatted as the text "null".
     */
    private static byte[] buildXmlRequest(String actionName, HashMap<String, String> params, HashMap<String, String> cDataParams) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lgyrequest module=\"CM/HSS\">");
        buffer.append(String.format("\n\t<action name=\"%1$s\">", actionName));

        if(params != null) {
            for(Map.Entry<String, String> e : params.entrySet())
                buffer.append(String.format("\n\t\t<param name=\"%1$s\" value=\"%2$s\"/>", e.getKey(), escapeAttribute(e.getValue())));
        }

        if(cDataParams != null) {
            for(Map.Entry<String, String> e : cDataParams.entrySet())
                buffer.append(String.format("\n\t\t<param name=\"%1$s\"><![CDATA[%2$s]]></param>", e.getKey(), escapeCData(e.getValue())));
        }

        buffer.append("\n\t</action>").append("\n</lgyrequest>");

        // getBytes() uses the platform default charset, which on Android is UTF-8 and so matches
        // the encoding the header declares.
        return buffer.toString().getBytes();
    }

    public static byte[] buildGetLibsRequest() {
        return buildXmlRequest("getLibs", null, null);
    }

    public static byte[] buildGetLibUrlRequest(int id, String name, String key) {
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> cDataParams = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        params.put("name", name);
        // The key is sent as CDATA, so characters such as < and & reach the server without entity
        // escaping.
        cDataParams.put("key", key);

        return buildXmlRequest("getLibUrl", params, cDataParams);
    }

    public static byte[] buildIsAuthorizedNetworkRequest() {
        return buildXmlRequest("isAuthorizedNetwork", null, null);
    }

    public static byte[] buildLoginRequest(String login, String password) {
        HashMap<String, String> cDataParams = new HashMap<String, String>();
        cDataParams.put("login", login);
        // The credentials are sent as CDATA, so the password keeps its raw characters apart from a
        // split "]]>".
        cDataParams.put("password", password);

        return buildXmlRequest("login", null, cDataParams);
    }
}
