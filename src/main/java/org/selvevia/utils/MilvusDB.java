package org.selvevia.utils;

import java.util.List;

import org.selvevia.model.Config;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.dml.SearchParam;

/**
 * Vector search in the Milvus server of config/milvus.json; the client connects on first use.
 */
public class MilvusDB {

    private static MilvusServiceClient client;

    private MilvusDB() {
    }

    private static synchronized MilvusServiceClient client() {
        if (client == null) {
            Config config = new ConfigLoader().load("milvus", Config.class);
            client = new MilvusServiceClient(ConnectParam.newBuilder().withUri(config.getBaseUrl()).build());
        }
        return client;
    }

    /** The topK rows nearest by inner product to each vector in the collection's "embeddings" field. */
    public static R<SearchResults> search(String collectionName, List<List<Float>> vectors,
                                          List<String> outputFields, int topK) {
        return client().search(SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(MetricType.IP)
                .withVectorFieldName("embeddings")
                .withVectors(vectors)
                .withOutFields(outputFields)
                .withTopK(topK)
                .build());
    }
}
