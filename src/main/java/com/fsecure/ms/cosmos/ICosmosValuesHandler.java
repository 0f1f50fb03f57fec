package com.fsecure.ms.cosmos;

/**
 * Receives the merged values of the remote management service.
 */
public interface ICosmosValuesHandler {
    /**
     * @return true when the values were applied.
     */
    boolean handleValues(CosmosMergedValues cosmosMergedValues);
}
