package org.selvevia.model.keepa;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.selvevia.model.Enums;

import lombok.Data;

/**
 * A seller store found on an ASIN's offer list, and the state of its report download.
 */
@Data
@Table("keepa_store")
public class Store {
    @Name
    @org.nutz.dao.entity.annotation.Column
    @ColDefine(width = 255)
    private String id;
    @org.nutz.dao.entity.annotation.Column
    private String storeId;
    @org.nutz.dao.entity.annotation.Column
    private String name;
    @org.nutz.dao.entity.annotation.Column
    private String asin;
    @org.nutz.dao.entity.annotation.Column
    private String country;
    @org.nutz.dao.entity.annotation.Column
    private String sellerType;
    @org.nutz.dao.entity.annotation.Column
    private int status;

    public enum Status {
        Downloaded(1), Skipped(2), Failed(3);

        private final int status;

        Status(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /** One row per store, market and seller type; the ASIN it was found with is not part of it. */
    public void generateId() {
        this.id = country + "-" + sellerType + "-" + storeId;
    }

    public boolean downloaded() {
        return status == Status.Downloaded.getStatus();
    }

    public boolean skipped() {
        return status == Status.Skipped.getStatus();
    }

    public boolean failed() {
        return status == Status.Failed.getStatus();
    }

    /** Where the store's raw seller report is kept: data/stores/country/sellerType/source/storeId.csv. */
    public File sourceFile() {
        return FileUtils.getFile(Enums.Dirs.Data.toPath(), "stores", country, sellerType, "source", storeId + ".csv");
    }
}
