/*
 * Builds the query string for stream scan requests and declares the session contract that
 * subclasses fill in with authentication, headers, query parameters, invalidation and release.
 * appendQuery writes a fixed path and two scan options, then one 0/1 flag per setting read from
 * the shared Settings. The static helpers add more parameters, using '?' for the first one and '&'
 * after that.
 */
package app.billing;

import com.fsecure.ufo.doorman.UltralightAuthNetworkException;
import com.fsecure.ufo.doorman.UltralightAuthenticationException;

import java.util.Map;

/**
 * Authentication session for scan calls.
 */
public abstract class ScanAuthSession {

	/**
	 * Read by appendFlag each time a query is built, so it must be set before appendQuery runs.
	 */
	protected Settings settings;

	protected ScanAuthSession (Settings settings) {
		this.settings = settings;
	}

	public abstract Map<String, String> getQueryParams (String sessionId, String clientId) throws UltralightAuthenticationException;

	public abstract void invalidate ();

	public abstract String authenticate (String sessionId, String clientId) throws UltralightAuthNetworkException, UltralightAuthenticationException;

	public abstract Map<String, String> getHeaders (String sessionId, String clientId) throws UltralightAuthenticationException;

	public abstract void release ();

	/**
	 * Appends stream scan related parameters to the provided string builder.
	 * The method also adds question mark to the string.
	 */
	public final void appendQuery (StringBuilder b, boolean testCall) {
		b.append("/respmod");
		b.append('?');
		b.append("scan_riskware=1");
		b.append('&');
		b.append("scan_archives=0");
		// Every flag passes first as false because the '?' is already written, so each flag is
		// joined with '&'.
		appendFlag(b, "allow_upstream_qos_component_telemetry", "ULSETT_a5", false);
		appendFlag(b, "allow_upstream_qos_service_telemetry", "ULSETT_a6", false);
		appendFlag(b, "allow_upstream_crash_trace", "ULSETT_a7", false);
		appendFlag(b, "allow_upstream_crash_dump", "ULSETT_a8", false);
		appendFlag(b, "allow_upstream_metadata", "ULSETT_a9", false);
		appendFlag(b, "allow_upstream_application_files", "ULSETT_a10", false);
		appendFlag(b, "allow_upstream_data_files", "ULSETT_a16", false);
		appendFlag(b, "allow_3rd_hash_lookup", "ULSETT_a17", false);
		appendFlag(b, "allow_3rd_cloud_upload", "ULSETT_a18", false);

		// test_call goes last, after all nine flags.
		if (testCall) {
			b.append('&');
			b.append("test_call=1");
		}
	}

	/**
	 * Appends test_call parameter to the provided string builder
	 */
	public static final void appendTestCall (StringBuilder b, boolean first) {
		if (first) {
			b.append('?');
		} else {
			b.append('&');
		}
		b.append("test_call=1");
	}

	private void appendFlag (StringBuilder b, String key, String setting, boolean first) {
		if (first) {
			b.append('?');
		} else {
			b.append('&');
		}
		b.append(key);
		// For example, if ULSETT_a5 is enabled this adds
		// "&allow_upstream_qos_component_telemetry=1", otherwise "=0".
		if (settings.isEnabled(setting)) {
			b.append("=1");
		} else {
			b.append("=0");
		}
	}

	/**
	 * Only the first entry can get '?', because first is cleared after each pair. Pairs come in
	 * the map's iteration order, keys and values are appended as given, and an empty map appends
	 * nothing.
	 */
	public static void appendParams (StringBuilder url, Map<String, String> params, boolean first) {
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			String keyValuePair = key + '=' + value;
			if (first) {
				url.append('?');
			} else {
				url.append('&');
			}
			url.append(keyValuePair);
			first = false;
		}
	}
}
