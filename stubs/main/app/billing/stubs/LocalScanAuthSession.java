/*
 * Stand-in for the scan service's sign-in, which cannot be had here: a ScanAuthSession whose
 * sign-in members answer locally. authenticate() issues a random session token; the query
 * parameters and headers carry it until the session is invalidated or released.
 */
package app.billing.stubs;

import app.billing.ScanAuthSession;
import app.billing.Settings;

import com.fsecure.ufo.doorman.UltralightAuthenticationException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LocalScanAuthSession extends ScanAuthSession {
    private String token;

    public LocalScanAuthSession(Settings settings) {
        super(settings);
    }

    @Override
    public String authenticate(String sessionId, String clientId) {
        token = UUID.randomUUID().toString();
        return token;
    }

    @Override
    public Map<String, String> getQueryParams(String sessionId, String clientId) throws UltralightAuthenticationException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("session", sessionId);
        params.put("client", clientId);
        params.put("token", signedInToken());
        return params;
    }

    @Override
    public Map<String, String> getHeaders(String sessionId, String clientId) throws UltralightAuthenticationException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + signedInToken());
        return headers;
    }

    @Override
    public void invalidate() {
        token = null;
    }

    @Override
    public void release() {
        token = null;
    }

    private String signedInToken() throws UltralightAuthenticationException {
        if (token == null) {
            throw new UltralightAuthenticationException("Not signed in");
        }
        return token;
    }
}
