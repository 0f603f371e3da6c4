/*
 * Sets up a Milvus collection named finance_report for page-and-part text chunks with 1536-float
 * embeddings, loads rows from a CSV into it and builds a vector index on it. The three private
 * methods share the client field and all target the same collection, so createCollection has to
 * run before importData and buildIndex. main only fetches the bean from the application context
 * and exits, calling none of them.
 */
package org.selvevia.service.btimes;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.index.CreateIndexParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.selvevia.model.Enums;
import org.selvevia.service.ApplicationContext;
import org.selvevia.utils.CSVUtils;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.math.NumberUtils;

public class HelloZillizVectorDB {

    /**
     * Nothing in this class assigns this field, so it must already be set before any of the three
     * methods runs.
     */
    private MilvusServiceClient milvusClient;

    /**
     * The key is a caller-supplied VarChar of at most 24 characters because autoID is off; the
     * collection is split over two shards.
     */
    private void createCollection() {
        // Create collection

        FieldType fieldTypeId = FieldType.newBuilder()
                .withName("id")
                .withDataType(DataType.VarChar)
                .withMaxLength(24)
                .withPrimaryKey(true)
                .withAutoID(false)
                .build();

        FieldType fieldTypePage = FieldType.newBuilder()
                .withName("page")
                .withDataType(DataType.Int16)
                .build();

        FieldType fieldTypePart = FieldType.newBuilder()
                .withName("part")
                .withDataType(DataType.Int16)
                .build();

        FieldType fieldTypeVector = FieldType.newBuilder()
                .withName("embeddings")
                .withDataType(DataType.FloatVector)
                .withDimension(1536)
                .build();

        // These field names must match the ones that importData inserts and buildIndex indexes.
        CreateCollectionParam createCollectionReq = CreateCollectionParam.newBuilder()
                .withCollectionName("finance_report")
                .withDescription("PDF finance report")
                .withShardsNum(2)    // Number of shards
                .addFieldType(fieldTypeId)
                .addFieldType(fieldTypePage)
                .addFieldType(fieldTypePart)
                .addFieldType(fieldTypeVector)
                .build();
        milvusClient.createCollection(createCollectionReq);

    }

    private void importData() {
        File file = Enums.Dirs.PDFEmbeddings.toPath("腾讯.pdf.csv");
        List<Map<String, String>> list = CSVUtils.readCSVToList(file);
        List<String> ids = new ArrayList<>();
        List<Integer> pages = new ArrayList<>();
        List<Integer> parts = new ArrayList<>();
        List<List<Float>> vectors = new ArrayList<>();
        for (Map<String, String> entry : list) {
            // NumberUtils.toInt gives 0 for a missing or non-numeric cell, so such rows get page
            // or part 0.
            int page = NumberUtils.toInt(entry.get("Page"));
            int part = NumberUtils.toInt(entry.get("Part"));
            // For example, Page 3 and Part 2 give "00700-3-2"; two rows with the same page and
            // part produce the same key.
            String id = "00700-" + page + "-" + part;
            ids.add(id);
            pages.add(page);
            parts.add(part);
            // Each parsed vector has to hold 1536 values to match the schema dimension.
            Float[] embeddings = Tools.embeddingStringToFloatArray(entry.get("Embeddings"));
            vectors.add(Arrays.asList(embeddings));
        }

        // The four lists are parallel, with one entry per CSV row in file order, so they all have
        // the same length.
        List<InsertParam.Field> fields = new ArrayList<>();
        fields.add(new InsertParam.Field("id", ids));
        fields.add(new InsertParam.Field("page", pages));
        fields.add(new InsertParam.Field("part", parts));
        fields.add(new InsertParam.Field("embeddings", vectors));

        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName("finance_report")
                .withFields(fields)
                .build();

        // All rows go to the server in one insert request.
        milvusClient.insert(insertParam);
    }

    private void buildIndex() {
        // Build index for vector field
        final IndexType INDEX_TYPE = IndexType.IVF_FLAT;
        // With nlist 1 every vector falls into a single cluster, so a search through this index
        // scans all vectors.
        final String INDEX_PARAM = "{\"nlist\":1}";

        // Sync mode is off, so this call returns without waiting for the index build to finish.
        milvusClient.createIndex(CreateIndexParam.newBuilder()
                .withCollectionName("finance_report")
                .withFieldName("embeddings")
                .withIndexType(INDEX_TYPE)
                .withMetricType(MetricType.IP)
                .withExtraParam(INDEX_PARAM)
                .withSyncMode(Boolean.FALSE)
                .build());
    }
    public static void main(String[] args) {
        HelloZillizVectorDB bean = ApplicationContext.getBean(HelloZillizVectorDB.class);
        // The JVM exits with status 0, even if threads started by the context are still running.
        System.exit(0);
    }
}
