package org.selvevia.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.selvevia.model.Enums;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.model.keepa.Store;

import com.alibaba.fastjson2.JSON;

/**
 * Files of the Keepa services: the browser's downloads, converted reports and the local store
 * cache (data/stores/country/sellerType/asin.json).
 */
public class KeepaUtils {

    private KeepaUtils() {
    }

    /** Empties the download folder, subfolders included. */
    public static void deleteDownloadFiles() {
        try {
            FileUtils.cleanDirectory(Enums.Dirs.Downloads.toPath());
        } catch (IOException e) {
            throw new Exceptions.BusinessException(e);
        }
    }

    /** The converted copy of a raw report: .../source/x.csv gives .../x.csv. */
    public static File sourceFileToConvertFile(File sourceFile) {
        return new File(sourceFile.getAbsoluteFile().getParentFile().getParentFile(), sourceFile.getName());
    }

    /** The stores cached for the ASIN; null when none are. */
    public static Set<Store> findStoresFromLocal(String asin, KeepaCountry country, Enums.SellerType sellerType) {
        String json = Tools.readFileToString(storesFile(asin, country, sellerType));
        return json == null ? null : new HashSet<>(JSON.parseArray(json, Store.class));
    }

    public static void saveStoresToLocal(String asin, Set<Store> stores, KeepaCountry country, Enums.SellerType sellerType) {
        Tools.writeStringToFile(storesFile(asin, country, sellerType), JSON.toJSONString(stores));
    }

    private static File storesFile(String asin, KeepaCountry country, Enums.SellerType sellerType) {
        return FileUtils.getFile(Enums.Dirs.Data.toPath(), "stores", country.name(), sellerType.name(), asin + ".json");
    }
}
