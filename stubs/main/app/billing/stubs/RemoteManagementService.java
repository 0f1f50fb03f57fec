/*
 * Stand-in for the remote management service, which cannot be had here: it reads a merged-values
 * JSON document, maps it onto CosmosMergedValues with Gson, and hands it to app control's handler.
 */
package app.billing.stubs;

import app.billing.AppControlCosmosHandler;

import com.fsecure.ms.cosmos.CosmosMergedValues;
import com.google.gson.Gson;

import java.io.Reader;

public final class RemoteManagementService {

    private RemoteManagementService() {
    }

    /** @return what the handler returns: true when the values were applied. */
    public static boolean deliver(Reader document) {
        return new AppControlCosmosHandler().handleValues(new Gson().fromJson(document, CosmosMergedValues.class));
    }
}
