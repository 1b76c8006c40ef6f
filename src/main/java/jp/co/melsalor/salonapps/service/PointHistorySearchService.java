/*
 * Looks up a card's point history over SOAP. Both public methods call search, which builds a
 * pointHistorySearch envelope with the company code, card number and a row limit, posts it through
 * SoapHelper, and turns each records child of the return node into a Record. A missing return node
 * and any exception while parsing both give null.
 */
package jp.co.melsalor.salonapps.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.melsalor.salonapps.common.SoapHelper;
import jp.co.melsalor.salonapps.common.Url;
import jp.co.melsalor.salonapps.model.PointHistorySearch;

import org.w3c.dom.Node;

/** ポイント履歴の照会 (新しい順) */
public class PointHistorySearchService {

    /** 全件 */
    public PointHistorySearch getPointHistorySearch(Context mContext, long cardNb, long companyCd) {
        return search(mContext, cardNb, companyCd, 0);
    }

    /** 最新の1件のみ */
    public PointHistorySearch getLatestPointHistorySearch(Context mContext, long cardNb, long companyCd) {
        // The only difference from getPointHistorySearch is rownum: 1 here, 0 there.
        return search(mContext, cardNb, companyCd, 1);
    }

    private PointHistorySearch search(Context mContext, long cardNb, long companyCd, int rownum) {

        // All three values are numbers, so concatenating them into the XML cannot produce markup
        // characters.
        String request = SoapHelper.createEnvelope("pointHistorySearch",
                "<xsd:companyCd>" + companyCd + "</xsd:companyCd>"
                        + "<xsd:cardNb>" + cardNb + "</xsd:cardNb>"
                        + "<xsd:rownum>" + rownum + "</xsd:rownum>");

        String resultStr = SoapHelper.sendRequest(mContext, Url.ENDPOINT_POINT_HISTORY_SEARCH, "urn:pointHistorySearch", request);

        Log.d("response", resultStr);

        try {
            // The parsed document's first child goes to findReturnNode; when it finds nothing, the
            // method returns null before any records are read.
            Node returnNode = SoapHelper.findReturnNode(SoapHelper.stringToDOM(resultStr).getFirstChild());
            if (returnNode == null) {
                return null;
            }
            List<PointHistorySearch.Record> records = new ArrayList<>();
            for (Node node : SoapHelper.childElements(returnNode)) {
                // Only children named records become Record entries; errCd is read separately from
                // the return node further down.
                if (node.getLocalName().equals("records")) {
                    Map<String, String> record = SoapHelper.readFields(node);
                    // rejiNb and addpointQt go through Integer.parseInt, so a missing or
                    // non-numeric value throws and the whole call returns null, not just that
                    // record. A missing reason becomes "".
                    records.add(new PointHistorySearch.Record(record.get("kaiageDt"),
                            Integer.parseInt(record.get("rejiNb")),
                            record.getOrDefault("reason", ""),
                            Integer.parseInt(record.get("addpointQt"))));
                }
            }
            // errCd is null when the return node has no such field, because this is a plain
            // Map.get.
            return new PointHistorySearch(records, SoapHelper.readFields(returnNode).get("errCd"));
        } catch (Exception e) {
            // A parse failure returns the same null as a missing return node, so callers cannot
            // tell the two apart.
            Log.d("response", e.toString());
            return null;
        }
    }
}
