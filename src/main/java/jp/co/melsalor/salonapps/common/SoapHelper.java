/*
 * Builds SOAP 1.2 envelopes as text, posts them through HttpHelper.send, and reads replies with a
 * namespace-aware DOM. The helpers chain as follows: createEnvelope, then sendRequest, then
 * stringToDOM on the reply text, then findReturnNode to reach the result element, then readFields
 * or parseMessageNode on its xsd-namespace children. All methods are static and keep no state
 * between calls.
 */
package jp.co.melsalor.salonapps.common;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/** ポイントシステム (SOAP 1.2) との通信 */
public class SoapHelper {

    /** 項目の名前空間 */
    public static final String NS_XSD = "http://inout.webapi.hsp/xsd";

    /** operation の in 要素に fields (xsd: 接頭辞の項目要素) を入れたエンベロープ */
    public static String createEnvelope(String operation, String fields) {
        // fields is pasted in as is, so it must already be well-formed XML that uses the xsd
        // prefix declared here.
        return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:act=\"http://action.webapi.hsp\" xmlns:xsd=\"" + NS_XSD + "\">"
                + "<soap:Header/><soap:Body><act:" + operation + "><act:in>" + fields
                + "</act:in></act:" + operation + "></soap:Body></soap:Envelope>";
    }

    /** エンベロープを送信し、レスポンス本文を返す (失敗時は空文字) */
    public static String sendRequest(Context context, String endpoint, String soapAction, String xml) {
        // In SOAP 1.2 the action travels as the action parameter of the content type, not as a
        // separate header.
        MediaType type = MediaType.parse("application/soap+xml;charset=UTF-8;action=\"" + soapAction + "\"");
        String result = HttpHelper.send(new Request.Builder().url(endpoint).post(RequestBody.create(type, xml)).build());
        // Both HTTP errors and IOExceptions reach the caller as an empty string, which stringToDOM
        // cannot parse.
        return result == null ? "" : result;
    }

    public static Document stringToDOM(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName and getNamespaceURI return null, so
        // findReturnNode and childElements would match nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** ローカル名が return の最初の要素 (深さ優先)、なければ null */
    public static Node findReturnNode(Node node) {
        if (node == null) {
            return null;
        }
        // Matches by local name only, whatever prefix or namespace the element has.
        if (node.getNodeType() == Node.ELEMENT_NODE && "return".equals(node.getLocalName())) {
            return node;
        }
        NodeList children = node.getChildNodes();
        // Children are searched in document order, and the first hit is returned at once, so the
        // earliest return in the tree wins.
        for (int i = 0; i < children.getLength(); i++) {
            Node found = findReturnNode(children.item(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** parent の子要素のうち項目の名前空間のもの */
    public static List<Node> childElements(Node parent) {
        List<Node> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text nodes and elements in any other namespace are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE && NS_XSD.equals(child.getNamespaceURI())) {
                elements.add(child);
            }
        }
        return elements;
    }

    /** 子要素の ローカル名 → 値 (空の要素は含めない) */
    public static Map<String, String> readFields(Node parent) {
        Map<String, String> fields = new HashMap<>();
        for (Node child : childElements(parent)) {
            // getTextContent joins all descendant text; if two children share a local name, the
            // later one overwrites the earlier.
            if (!child.getTextContent().isEmpty()) {
                fields.put(child.getLocalName(), child.getTextContent());
            }
        }
        return fields;
    }

    /** errArray 要素から message を取り出す */
    public static MessageBean parseMessageNode(Node node) {
        MessageBean bean = new MessageBean();
        // message is null when there is no non-empty message child.
        bean.message = readFields(node).get("message");
        return bean;
    }

    public static class MessageBean {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
