/*
 * Sends the member login-info update SOAP call. It builds a mergeMemberInfo envelope with a fixed
 * U flag, the store code, the card number, the trimmed email and the password, and posts it
 * through SoapHelper. Parsing follows the same pattern as the login call but also collects every
 * errArray element into a list via SoapHelper.parseMessageNode. A null result means no return node
 * or a parse failure; otherwise the list may be empty but is never null.
 */
package jp.co.melsalor.salonapps.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.common.SoapHelper;
import jp.co.melsalor.salonapps.common.Url;
import jp.co.melsalor.salonapps.model.MypageLoginInfoChange;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MypageLoginInfoChangeService {

    /**
     * menberCode is sent as cardNb and companyCode as nyutenpoCd.
     */
    public MypageLoginInfoChange changeLoginInfo(Context mContext, long menberCode, long companyCode, String emailAd, String password) {

        String request = createRequest(menberCode, companyCode, emailAd, password);

        String resultStr = SoapHelper.sendRequest(mContext, Url.ENDPOINT_POINT_MYPAGE_LOGININFO_CHANGE, "urn:mergeMemberInfo", request);

        Log.d("response", resultStr);

        return createModel(resultStr);
    }

    private MypageLoginInfoChange createModel(String resultStr) {

        long cardNb = 0;
        int notify = 0;
        int rownum = 0;
        String errCd = null;
        String errMes = null;
        // Starts empty and is passed to the model even when the response holds no errArray
        // elements.
        List<SoapHelper.MessageBean> errArray = new ArrayList<SoapHelper.MessageBean>();

        try {
            Node returnNode = SoapHelper.findReturnNode(SoapHelper.stringToDOM(resultStr).getFirstChild());
            if (returnNode == null) {
                return null;
            }

            // 取り出したresponseBodyからレスポンスデータを取得
            NodeList results = returnNode.getChildNodes();

            for (int i = 0; i < results.getLength(); i++) {
                Node res = results.item(i);

                // 対象のnodeのnamespaceを確認
                if (res.getNodeType() != Node.ELEMENT_NODE || !res.getNamespaceURI().equals("http://inout.webapi.hsp/xsd")) {
                    continue;
                }

                // errArray may repeat, and each occurrence becomes one list entry in document
                // order; it is handled before the text read because its content is nested
                // elements.
                if (res.getNodeType() == Node.ELEMENT_NODE && res.getLocalName().equals("errArray")) {
                    errArray.add(SoapHelper.parseMessageNode(res));
                    continue;
                }

                Node resVal = res.getFirstChild();
                // An empty element has no child node, so it is skipped and the field keeps its
                // default.
                if (resVal == null) {
                    continue;
                }
                String text = resVal.getNodeValue();

                // Unknown names are ignored, and for repeated scalar names the last value wins.
                switch (res.getLocalName()) {

                    case "cardNb":
                        cardNb = Long.parseLong(text);
                        break;
                    case "notify":
                        notify = Integer.parseInt(text);
                        break;
                    case "rownum":
                        rownum = Integer.parseInt(text);
                        break;
                    case "errCd":
                        errCd = text;
                        break;
                    case "errMes":
                        errMes = text;
                        break;
                    case "errArray":
                        break;
                }
            }

        } catch (Exception e) {
            Log.d("response", e.toString());
            // Any exception, including a non-numeric field, discards the error messages collected
            // so far and returns null.
            return null;
        }

        return new MypageLoginInfoChange(cardNb, notify, rownum, errCd, errMes, errArray);
    }

    /**
     * Values are written as decimal or escaped text inside fixed element names; torokuKoushinKb is
     * always sent as U.
     */
    private String createRequest(long menberCode, long companyCode, String emailAd, String password) {
        // 前後の空白をtrimする
        if (emailAd != null) {
            // Only the email is trimmed; the password is sent unchanged.
            emailAd = emailAd.trim();
        }

        String xmlStr = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
                "xmlns:act=\"http://action.webapi.hsp\" " +
                "xmlns:xsd=\"http://inout.webapi.hsp/xsd\"> " +
                "  <soap:Header/>" + "   <soap:Body>" + "      <act:mergeMemberInfo>" +
                "         <!--Optional:-->" + "         <act:in>" +
                "            <!--Optional:-->" + "            <xsd:torokuKoushinKb>U</xsd:torokuKoushinKb>" +
                "            <xsd:nyutenpoCd>" + Long.toString(companyCode) + "</xsd:nyutenpoCd>" +
                "            <xsd:cardNb>" + Long.toString(menberCode) + "</xsd:cardNb>" +
                "            <xsd:emailAd>" + escapeXml(emailAd) + "</xsd:emailAd>" + "            <xsd:password>" + escapeXml(password) + "</xsd:password>" +
                "         </act:in>" + "      </act:mergeMemberInfo>" + "   </soap:Body>" + "</soap:Envelope>";

        return xmlStr;
    }

    // XMLの特殊文字をエスケープする (nullはそのまま返す)
    private static String escapeXml(String value) {
        // Because null is returned unchanged, concatenation writes a null email or password into
        // the envelope as the text "null".
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

}
