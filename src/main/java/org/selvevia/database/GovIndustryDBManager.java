/*
 * Opens the SQLite database that holds government industry data and makes sure each of its ten
 * model tables exists. initDataSource builds the JDBC URL and stores the resulting dao. initTables
 * works through that dao, so initDataSource must run first.
 */
package org.selvevia.database;

import org.selvevia.model.Constant;
import org.selvevia.model.TableInterface;
import org.selvevia.model.btimes.govindustry.Industry;
import org.selvevia.model.btimes.govindustry.Industry4Plus2;
import org.selvevia.model.btimes.govindustry.Industry4Plus2Major;
import org.selvevia.model.btimes.govindustry.Industry4Plus2Middle;
import org.selvevia.model.btimes.govindustry.IndustryCompanyDetail;
import org.selvevia.model.btimes.govindustry.IndustryDistrict;
import org.selvevia.model.btimes.govindustry.IndustryLeadingDetail;
import org.selvevia.model.btimes.govindustry.IndustryLeadingSummary;
import org.selvevia.model.btimes.govindustry.IndustryTop100Detail;
import org.selvevia.model.btimes.govindustry.IndustryTop100Summary;
import org.selvevia.utils.Tools;
import org.apache.commons.lang3.StringUtils;

/**
 * Industry Gov DBManager
 */
public class GovIndustryDBManager extends SqliteDBManager {
    @Override
    public void initDataSource(String dir) throws Exception {
        String rootDir = Tools.getRootDir();
        // A blank tool root, whether null, empty or whitespace only, falls back to the constant
        // root directory.
        if(StringUtils.isBlank(rootDir)) rootDir = Constant.ROOT_DIR;
        // The root is joined directly to "data/db/", so it must end with a path separator for the
        // file path to resolve.
        dao = DBUtils.initDao("jdbc:sqlite:" + rootDir + "data/db/gov-industry.db");
    }

    @Override
    void initTables() {
        Class<? extends TableInterface>[] tables = new Class[]{
                Industry.class,
                Industry4Plus2.class,
                Industry4Plus2Major.class,
                Industry4Plus2Middle.class,
                IndustryCompanyDetail.class,
                IndustryDistrict.class,
                IndustryLeadingDetail.class,
                IndustryLeadingSummary.class,
                IndustryTop100Detail.class,
                IndustryTop100Summary.class
        };
        for (Class tableClass : tables) {
            // Only tables whose name is absent get created, so repeated startups leave existing
            // tables in place.
            if (!dao.exists(Tools.getTableName(tableClass))) dao.create(tableClass, false);
        }
    }
}
