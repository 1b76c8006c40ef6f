/*
 * Looks up a card's point balance. It sends a pointSearch SOAP envelope carrying the card number,
 * reads the fields of the return node, and builds a PointSearch from pointQt and errCd; a missing
 * return node or any exception gives null.
 */
package jp.co.melsalor.salonapps.service;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import jp.co.melsalor.salonapps.common.SoapHelper;
import jp.co.melsalor.salonapps.common.Url;
import jp.co.melsalor.salonapps.model.PointSearch;

import org.w3c.dom.Node;

/** ポイント残高の照会 */
public class PointSearchService {

    public PointSearch getPointSearch(Context mContext, long cardNb) {

        String request = SoapHelper.createEnvelope("pointSearch", "<xsd:cardNb>" + cardNb + "</xsd:cardNb>");

        String resultStr = SoapHelper.sendRequest(mContext, Url.ENDPOINT_POINT_SEARCH, "urn:pointSearch", request);

        Log.d("response", resultStr);

        try {
            Node returnNode = SoapHelper.findReturnNode(SoapHelper.stringToDOM(resultStr).getFirstChild());
            if (returnNode == null) {
                return null;
            }
            Map<String, String> fields = SoapHelper.readFields(returnNode);
            String pointQt = fields.get("pointQt");
            // A missing pointQt counts as 0 rather than an error, while a non-numeric value such
            // as "12a" throws and so results in null; for example "120" becomes 120.
            return new PointSearch(pointQt == null ? 0 : Integer.parseInt(pointQt), fields.get("errCd"));
        } catch (Exception e) {
            Log.d("response", e.toString());
            return null;
        }
    }
}
