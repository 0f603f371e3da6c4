package org.selvevia.model;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.selvevia.model.btimes.AIWriterOption;
import org.selvevia.model.btimes.ServiceType;
import org.selvevia.utils.Exceptions;
import org.selvevia.utils.Tools;

public class Enums {

    private Enums() {
    }

    /**
     * Working folders, all under the project root. Config is tracked; the others lie under data/
     * and are created on use.
     */
    public enum Dirs {
        Config("config"),
        Data("data"),
        Tmp("data/tmp"),
        Downloads("data/downloads"),
        Logs("data/logs"),
        Profiles("data/profiles"),
        DB("data/db"),
        AmazonFile("data/amazon"),
        PDF("data/pdf"),
        PDFEmbeddings("data/pdf-embeddings"),
        RefProducts("data/ref-products"),
        ProductFinder("data/product-finder");

        private final String path;

        Dirs(String path) {
            this.path = path;
        }

        /**
         * The folder, or a file or folder below it; the folder itself and the parent of the result
         * are created.
         */
        public File toPath(String... names) {
            File base = new File(Tools.getRootDir() + path);
            File file = names.length == 0 ? base : FileUtils.getFile(base, names);
            File dir = names.length == 0 ? base : file.getParentFile();
            dir.mkdirs();
            return file;
        }
    }

    /** Which offers of an ASIN count; id is the DOM id of its filter box on Keepa's offer list. */
    public enum SellerType {
        All("ft-allOffers"), Prime("ft-isPrime"), FBM("ft-isFBM");

        public final String id;

        SellerType(String id) {
            this.id = id;
        }
    }

    /** The tone of a feed, as the AI names it. */
    public enum Sentiment {
        Positive, Negative, Neutral;

        /** The constant of the name, in any case; null for none. */
        public static Sentiment parse(String name) {
            for (Sentiment sentiment : values()) {
                if (sentiment.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return sentiment;
                }
            }
            return null;
        }
    }

    /** States of a legal check job and of its searches; key() is the value stored in their status columns. */
    public enum JobStatus {
        Pending(0), Running(1), Summary(2), Done(3), Stop(4), Fail(5);

        private final int key;

        JobStatus(int key) {
            this.key = key;
        }

        public int key() {
            return key;
        }
    }

    /** Kinds of what the program asks for and keeps, such as the answers of the AI. */
    public enum StorageCategory {
        AIAnswer
    }

    /** Chat models: the name the API takes and the price in dollars per 1K prompt and completion tokens. */
    public enum GPTModel {
        GPT35_TURBO("gpt-3.5-turbo", 0.0005f, 0.0015f),
        GPT4_TURBO("gpt-4-turbo", 0.01f, 0.03f);

        public final String model;
        public final float promptPrice;
        public final float completionPrice;

        GPTModel(String model, float promptPrice, float completionPrice) {
            this.model = model;
            this.promptPrice = promptPrice;
            this.completionPrice = completionPrice;
        }

        /** The constant of an API model name; null for none. */
        public static GPTModel parse(String model) {
            for (GPTModel value : values()) {
                if (value.model.equals(model)) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum SearchEngine {
        Bing
    }

    /**
     * The chat models of the AI services. parseFromOption takes the model the option names and
     * sets the option's service to the one that answers with it.
     */
    public enum AIModel {
        GPT35_TURBO(ServiceType.ChatGPT, GPTModel.GPT35_TURBO),
        GPT4_TURBO(ServiceType.ChatGPT, GPTModel.GPT4_TURBO);

        public final ServiceType serviceType;
        public final GPTModel gptModel;

        AIModel(ServiceType serviceType, GPTModel gptModel) {
            this.serviceType = serviceType;
            this.gptModel = gptModel;
        }

        public static AIModel parseFromOption(AIWriterOption option) {
            for (AIModel model : values()) {
                if (model.gptModel == option.getGptModel()) {
                    option.setServiceType(model.serviceType);
                    return model;
                }
            }
            throw new Exceptions.BusinessException("No AI model: " + option.getGptModel());
        }
    }

    /**
     * The best chat model of each AI service, for the answers that weigh most. parseFromOption
     * sets it on the option for the option's service.
     */
    public enum BestModel {
        GPT4_TURBO(ServiceType.ChatGPT, GPTModel.GPT4_TURBO);

        public final ServiceType serviceType;
        public final GPTModel gptModel;

        BestModel(ServiceType serviceType, GPTModel gptModel) {
            this.serviceType = serviceType;
            this.gptModel = gptModel;
        }

        public static BestModel parseFromOption(AIWriterOption option) {
            for (BestModel model : values()) {
                if (model.serviceType == option.getServiceType()) {
                    option.setGptModel(model.gptModel);
                    return model;
                }
            }
            throw new Exceptions.BusinessException("No AI model of service: " + option.getServiceType());
        }
    }

    /** The queue TopicManager hands a topic's crawl to. */
    public enum RabbitMQ_Queue {
        FeedCrawler
    }
}
