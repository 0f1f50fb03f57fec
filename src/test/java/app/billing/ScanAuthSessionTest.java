/*
 * Checks how ScanAuthSession builds scan URLs: the query built from Settings flags, the test_call
 * marker and the joining of extra parameters. query() gives a LocalScanAuthSession a Settings with
 * three ULSETT_ flags and returns what appendQuery writes into an empty builder.
 */
package app.billing;

import static org.junit.Assert.assertEquals;

import app.billing.stubs.LocalScanAuthSession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ScanAuthSessionTest {

    private static String query(boolean testCall) {
        Map<String, Boolean> values = new LinkedHashMap<>();
        values.put("ULSETT_a5", true);
        values.put("ULSETT_a6", false);
        values.put("ULSETT_a17", true);
        StringBuilder url = new StringBuilder();
        new LocalScanAuthSession(new Settings(values)).appendQuery(url, testCall);
        return url.toString();
    }

    @Test
    public void scanQueryCarriesEveryFlag() {
        // Every one of the eleven parameters appears, each with 0 or 1, in this fixed order,
        // including flags the settings do not mention.
        String flags = "/respmod?scan_riskware=1&scan_archives=0"
                + "&allow_upstream_qos_component_telemetry=1&allow_upstream_qos_service_telemetry=0"
                + "&allow_upstream_crash_trace=0&allow_upstream_crash_dump=0&allow_upstream_metadata=0"
                + "&allow_upstream_application_files=0&allow_upstream_data_files=0"
                + "&allow_3rd_hash_lookup=1&allow_3rd_cloud_upload=0";
        assertEquals(flags, query(false));
        // The marker follows the flags with '&', because the query is already open.
        assertEquals(flags + "&test_call=1", query(true));
    }

    @Test
    public void testCallOpensTheQueryOnlyWhenFirst() {
        StringBuilder url = new StringBuilder("/scan");
        // The boolean says whether this parameter opens the query: true writes '?', false writes
        // '&'.
        ScanAuthSession.appendTestCall(url, true);
        ScanAuthSession.appendTestCall(url, false);
        assertEquals("/scan?test_call=1&test_call=1", url.toString());
    }

    @Test
    public void paramsAreJoinedAfterOneQuestionMark() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "2");
        params.put("c", "3");
        StringBuilder url = new StringBuilder("/scan");
        ScanAuthSession.appendParams(url, params, true);
        assertEquals("/scan?a=1&b=2&c=3", url.toString());

        // An empty map adds nothing, not even a separator.
        ScanAuthSession.appendParams(url, Collections.emptyMap(), false);
        assertEquals("/scan?a=1&b=2&c=3", url.toString());
    }
}
