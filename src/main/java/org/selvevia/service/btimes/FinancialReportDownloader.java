/*
 * Runs an endless download cycle. The MySQL connection and report-service context are set up once,
 * and then each pass starts the web driver and creates a translator. Each pass then crawls past
 * reports from CNInfo, then current reports from three exchange sources, then rewrites stored Hong
 * Kong stock names from Traditional to Simplified Chinese. A successful pass waits about an hour
 * before the next one. A WebDriverException closes the driver and waits, and the loop then
 * restarts from start().
 */
package org.selvevia.service.btimes;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;

import java.util.List;

import org.selvevia.database.MySQLDBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.ServiceOption;
import org.selvevia.model.Storage;
import org.selvevia.model.btimes.Stock;
import org.selvevia.model.btimes.tipranks.Translation;
import org.selvevia.service.btimes.report.AbstractReport;
import org.selvevia.service.btimes.report.CNInfo;
import org.selvevia.service.btimes.report.HKEZXNews;
import org.selvevia.service.btimes.report.ReportService;
import org.selvevia.service.btimes.report.SSE;
import org.selvevia.service.btimes.report.SZSE;
import org.selvevia.utils.PageUtils;
import org.selvevia.utils.UITools;
import org.nutz.dao.Cnd;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinancialReportDownloader extends BTService
{
    private static final Logger logger = LoggerFactory.getLogger( FinancialReportDownloader.class );

    @Inject
    private MySQLDBManager mysql;
    @Inject
    private ReportService reportService;

    /**
     * Created anew on each pass after the driver starts, so it stays null until the first pass
     * reaches that point; translateStockName depends on it.
     */
    private BingTranslator translator;

    @Override
    public <T extends ServiceOption> void run( T option )
    {
        // Runs once, outside the loop, so a retry after a driver error reuses the same connection
        // and context.
        mysql.connect();
        reportService.setContext( this );

        // Only WebDriverException is caught inside the loop; any other exception ends run.
        while ( true )
        {
            try
            {
                start();
                listenStatus();
                startDriver();

                translator = new BingTranslator( this, mysql );
                listenStatus();

                crawlPastReports();

                crawlReports();
                translateStockName();

                positive( "All reports are downloaded successfully, sleep for 1 hour" );

                waitAndListenStatus( PageUtils.WaitTime.Shorter, 3600 );
            }
            catch ( WebDriverException e )
            {
                logger.error( "Web driver error, retry in 20 seconds: ", e );
                error( "Web driver error, retry in 20 seconds: " + e.getMessage() );
                // Quits the driver and waits; the next pass starts a new one.
                closeDriver( null );
                PageUtils.WaitTime.Long.execute();
            }
        }
    }

    /**
     * Update stock name to be translated in Simplified Chinese
     */
    private void translateStockName()
    {
        Cnd cnd = Cnd.where( "category", "=", Enums.StorageCategory.Stock.slug )
                     .and( "content", "like", "%\"stockType\":\"HK\"%" )
                     .and( "reference", "!=", Enums.BingLang.ZHSimplified.code );
        List<Storage> list = mysql.query( Storage.class, cnd, this );
        int size = list.size();
        positive( "Found stocks need translation: " + size );
        int i = 0;
        for ( Storage storage : list )
        {
            Stock stock = storage.contentData( Stock.class );
            // Pre-increment makes the counter read 1/size on the first record, for example 1/5
            // through 5/5.
            info( String.format( "Translating: %s, %d/%d", JSON.toJSONString( stock ), ++i, size ) );
            Translation translation = translator.translate( stock.getStockName(),
                                                           Enums.BingLang.ZHTraditional,
                                                           Enums.BingLang.ZHSimplified );
            // The translated name replaces the original inside the same JSON content, and the
            // record is updated in place.
            stock.setStockName( translation.getZh() );
            storage.setContent( JSON.toJSONString( stock ) );
            storage.setReference( Enums.BingLang.ZHSimplified.code );
            mysql.update( storage, Storage.class, this );
        }
        positive( "All stocks are translated: " + list.size() );
    }

    private void crawlPastReports()
    {
        CNInfo cnInfo = new CNInfo();
        cnInfo.setContext( this );
        // Status is checked per stock below, so a long history run can be interrupted between
        // stocks.
        List<Stock> stocks = reportService.findStocksForHistoryDownload( null );
        for ( Stock stock : stocks )
        {
            listenStatus();
            UITools.clearText( getContentPanel() );
            info( "Crawling past reports of stock: " + stock.getStockCode() );

            try
            {
                // A NullPointerException for one stock is only reported, and the loop continues
                // with the next stock.
                cnInfo.crawlPastReports( driver, stock );
            }
            catch ( NullPointerException e )
            {
                error( "Unable to crawl past reports due to null value returned: " + stock.getStockCode() );
            }
        }
    }

    private void crawlReports()
    {
        // The sources are crawled in this order, and each receives this service as its context
        // before crawling.
        AbstractReport[] services = new AbstractReport[]{
                new SZSE(), // 深交所
                new SSE(), // 上交所
                new HKEZXNews(), // 港交所
        };

        for ( AbstractReport service : services )
        {
            listenStatus();
            UITools.clearText( getContentPanel() );

            service.setContext( this );
            String name = service.getClass().getSimpleName();
            info( "Start service: " + name );
            int count = service.crawlReports( driver );
            // A count of zero is only warned about and does not stop the remaining sources.
            if ( count == 0 )
            {
                warn( "No reports found of: " + name );
            }
            else
            {
                info( String.format( "Found %d reports of %s", count, name ) );
            }
        }
        info( "All reports are crawled" );
    }
}
