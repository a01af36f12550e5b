/*
 * Tests the SAX handlers for HSS XML answers. Each handler reads respstatus through the
 * ResponseStatusHandler base and its own fields from an lgyresponse document. The cases cover
 * trimmed text, keys by name, a confirmation that can be true, false or absent, lib lists, a
 * missing status and a status that is not a number.
 */
package com.cytavex.hss.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytavex.hss.GetLibsHandler;
import com.cytavex.hss.data.Lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlersTest {

    @Test
    public void handlersReadTheStatusAndTheirFields() throws Exception {
        URLHandler url = parse("<lgyresponse><respstatus>0</respstatus><url> https://cdn.example/lib.so </url>"
                + "<md5>9e107d9d372bb6826bd81d3542a419d6</md5></lgyresponse>", new URLHandler());
        assertEquals(0, url.getResponseStatus());
        // The URL text is trimmed of the spaces around it.
        assertEquals("https://cdn.example/lib.so", url.getUrl());
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", url.getMD5());

        // Each key is stored under its name attribute, and the externalId text is read alongside
        // the keys.
        LoginHandler login = parse("<lgyresponse><respstatus>0</respstatus><key name=\"drm\">k1</key>"
                + "<key name=\"sub\">k2</key><externalId>user-7</externalId></lgyresponse>", new LoginHandler());
        assertEquals("k1", login.getKeys().get("drm"));
        assertEquals("k2", login.getKeys().get("sub"));
        assertEquals("user-7", login.getExternalId());
        // A non-zero status is read even when no other element follows it.
        assertEquals(3, parse("<lgyresponse><respstatus>3</respstatus></lgyresponse>", new LoginHandler()).getResponseStatus());

        String network = "<lgyresponse><respstatus>%s</respstatus><confirmed>%s</confirmed></lgyresponse>";
        assertEquals(Boolean.TRUE, parse(String.format(network, 0, "true"), new IsAuthorizedNetworkHandler()).isConfirmed());
        assertEquals(Boolean.FALSE, parse(String.format(network, 0, "false"), new IsAuthorizedNetworkHandler()).isConfirmed());
        // no verdict: refused, or none given
        assertNull(parse(String.format(network, 4, "true"), new IsAuthorizedNetworkHandler()).isConfirmed());
        assertNull(parse("<lgyresponse><respstatus>0</respstatus></lgyresponse>", new IsAuthorizedNetworkHandler()).isConfirmed());

        // the existing handlers read the element text through the base
        GetLibsHandler libs = parse("<lgyresponse><respstatus>0</respstatus><libs>"
                + "<lib id=\"3\" type=\"2\" name=\"libcodec.so\" md5=\"00ff\">https://cdn.example/c.so</lib>"
                + "<lib id=\"4\" type=\"1\" name=\"libdrm.so\"> </lib></libs></lgyresponse>", new GetLibsHandler());
        // id, type, name and md5 come from attributes and the URL from the element text. The
        // second lib's text is a single space, which yields a null URL.
        assertEquals(2, libs.getLibs().size());
        Lib codec = libs.getLibs().get(0);
        assertEquals(3, codec.getId());
        assertEquals("https://cdn.example/c.so", codec.getUrl());
        assertNull(libs.getLibs().get(1).getUrl());

        // an answer without a status is not OK
        assertEquals(-1, parse("<lgyresponse/>", new URLHandler()).getResponseStatus());
        // A status that is not a number makes the parse throw instead of leaving a default status.
        assertTrue(parseFails("<lgyresponse><respstatus>ok</respstatus></lgyresponse>"));
    }

    @Test
    public void aLibWithoutANameIsSkipped() throws Exception {
        GetLibsHandler libs = parse("<lgyresponse><respstatus>0</respstatus><libs>"
                + "<lib id=\"3\" name=\"libcodec.so\">https://cdn.example/c.so</lib>"
                + "<lib id=\"4\">https://cdn.example/other.so</lib></libs></lgyresponse>", new GetLibsHandler());
        // The lib with no name attribute is dropped, while the named one is kept with its URL even
        // without type or md5 attributes.
        assertEquals(1, libs.getLibs().size());
        assertEquals("https://cdn.example/c.so", libs.getLibs().get(0).getUrl());
    }

    /**
     * Returns the same handler with its own type, so its getters can be called on the result
     * directly.
     */
    private static <T extends ResponseStatusHandler> T parse(String xml, T handler) throws Exception {
        // Android's parser gives the local names by default; the JVM's does when namespace aware
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);
        return handler;
    }

    /**
     * Any exception counts as a failure, whether it comes from the parser or from the handler.
     */
    private static boolean parseFails(String xml) {
        try {
            parse(xml, new URLHandler());
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
