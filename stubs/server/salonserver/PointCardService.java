/*
 * Stand-in for the point-card system: the SOAP 1.2 endpoints login, pointSearch, pointHistorySearch and
 * mergeMemberInfo (fields and answers as the app's SOAP services and common.SoapHelper build and read them),
 * computed from the point cards of salon-data.json. Served by SalonServer under its POINT_PATH.
 */
package salonserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class PointCardService {

    private static final String ACTION = "http://action.webapi.hsp";
    private static final String XSD = "http://inout.webapi.hsp/xsd";
    private static final Map<String, String> OPERATIONS = new HashMap<>();

    static {
        OPERATIONS.put("Login.LoginHttpsSoap12Endpoint", "login");
        OPERATIONS.put("PointSearch.PointSearchHttpsSoap12Endpoint", "pointSearch");
        OPERATIONS.put("PointHistorySearch.PointHistorySearchHttpsSoap12Endpoint", "pointHistorySearch");
        OPERATIONS.put("MemberRegist.MemberRegistHttpsSoap12Endpoint", "mergeMemberInfo");
    }

    /** cardNb, companyCd, emailAd (login ID), password, notify, history[] {kaiageDt, rejiNb, reason, addpointQt}; logins is added */
    private final JSONArray cards;

    PointCardService(JSONArray cards) {
        this.cards = cards;
    }

    JSONObject card(long cardNb) throws JSONException {
        for (JSONObject c : SalonServer.list(cards)) {
            if (c.getLong("cardNb") == cardNb) {
                return c;
            }
        }
        return null;
    }

    /** The answer envelope for a request envelope sent to endpoint (the path's last part). */
    String answer(String endpoint, String xml) throws Exception {
        String operation = OPERATIONS.get(endpoint);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        if (operation == null || doc.getElementsByTagNameNS(ACTION, operation).getLength() == 0) {
            throw new IllegalArgumentException("no operation " + operation + " at " + endpoint);
        }
        Map<String, String> in = new HashMap<>();
        NodeList fields = doc.getElementsByTagNameNS(XSD, "*");
        for (int i = 0; i < fields.getLength(); i++) {
            in.put(fields.item(i).getLocalName(), ((Element) fields.item(i)).getTextContent().trim());
        }
        String result;
        switch (operation) {
            case "login":
                result = login(in);
                break;
            case "pointSearch":
                result = pointSearch(in);
                break;
            case "pointHistorySearch":
                result = pointHistorySearch(in);
                break;
            default:
                result = mergeMemberInfo(in);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soapenv:Body><ns:" + operation + "Response xmlns:ns=\"" + ACTION + "\"><ns:return xmlns:ax=\"" + XSD + "\">"
                + result + "</ns:return></ns:" + operation + "Response></soapenv:Body></soapenv:Envelope>";
    }

    private String login(Map<String, String> in) throws JSONException {
        for (JSONObject c : SalonServer.list(cards)) {
            if (String.valueOf(c.getLong("companyCd")).equals(in.get("companyCd")) && c.getString("emailAd").equals(in.get("emailAd"))
                    && c.getString("password").equals(in.get("password"))) {
                c.put("logins", c.optInt("logins") + 1);
                return field("cardNb", c.getLong("cardNb")) + field("notify", c.getInt("notify")) + field("rownum", 1);
            }
        }
        return field("cardNb", 0) + error("501", "ログインIDまたはパスワードが正しくありません");
    }

    private String pointSearch(Map<String, String> in) throws JSONException {
        JSONObject c = card(number(in.get("cardNb")));
        if (c == null) {
            return error("502", "カードが見つかりません");
        }
        int points = 0;
        for (JSONObject h : SalonServer.list(c.getJSONArray("history"))) {
            points += h.getInt("addpointQt");
        }
        return field("cardNb", c.getLong("cardNb")) + field("pointQt", points);
    }

    /** The card's history, newest first; rownum = most records to give (0 = all). */
    private String pointHistorySearch(Map<String, String> in) throws JSONException {
        JSONObject c = card(number(in.get("cardNb")));
        if (c == null || c.getLong("companyCd") != number(in.get("companyCd"))) {
            return error("502", "カードが見つかりません");
        }
        List<JSONObject> history = SalonServer.list(c.getJSONArray("history"));
        history.sort((a, b) -> b.optString("kaiageDt").compareTo(a.optString("kaiageDt")));
        long max = number(in.get("rownum"));
        if (max > 0 && history.size() > max) {
            history = history.subList(0, (int) max);
        }
        StringBuilder records = new StringBuilder();
        for (JSONObject h : history) {
            records.append("<ax:records>").append(field("kaiageDt", h.getString("kaiageDt"))).append(field("rejiNb", h.getInt("rejiNb")))
                    .append(field("reason", h.getString("reason"))).append(field("addpointQt", h.getInt("addpointQt")))
                    .append("</ax:records>");
        }
        return field("rownum", history.size()) + records;
    }

    /** Changes the card's login ID and password: 502 unknown card, 510 input errors (errArray), 518 login ID taken. */
    private String mergeMemberInfo(Map<String, String> in) throws JSONException {
        JSONObject c = card(number(in.get("cardNb")));
        if (c == null || c.getLong("companyCd") != number(in.get("nyutenpoCd"))) {
            return error("502", "カードが見つかりません");
        }
        String loginId = in.getOrDefault("emailAd", "");
        String password = in.getOrDefault("password", "");
        List<String> problems = new ArrayList<>();
        if (!"U".equals(in.get("torokuKoushinKb"))) {
            problems.add("登録更新区分が正しくありません");
        }
        if (loginId.isEmpty()) {
            problems.add("ログインIDを入力してください");
        }
        if (password.length() < 8) {
            problems.add("パスワードは8文字以上で入力してください");
        }
        if (!problems.isEmpty()) {
            StringBuilder errors = new StringBuilder(error("510", "入力内容に誤りがあります"));
            for (String p : problems) {
                errors.append("<ax:errArray>").append(field("message", p)).append("</ax:errArray>");
            }
            return errors.toString();
        }
        for (JSONObject other : SalonServer.list(cards)) {
            if (other != c && other.getLong("companyCd") == c.getLong("companyCd") && other.getString("emailAd").equals(loginId)) {
                return error("518", "このログインIDは既に使用されています");
            }
        }
        c.put("emailAd", loginId).put("password", password);
        return field("cardNb", c.getLong("cardNb")) + field("notify", c.getInt("notify")) + field("rownum", 1);
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String error(String code, String message) {
        return field("errCd", code) + field("errMes", message);
    }

    private static String field(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<ax:" + name + ">" + text + "</ax:" + name + ">";
    }
}
