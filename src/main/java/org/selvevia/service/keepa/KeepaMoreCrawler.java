/*
 * Collects the sellers offering one ASIN by driving a browser through the keepamore product
 * viewer. fetchStoresByASIN loads the viewer, picks the country, imports the single ASIN and waits
 * for the listing. It then opens that product's detail popup, narrows its offers to the configured
 * seller type, and pages through the offer table building Store records. The inherited
 * sellToCountry and sellerType steer both the filtering and the fields stamped on each Store. A
 * NoActiveListingException from the filter step yields an empty set rather than an error.
 */
package org.selvevia.service.keepa;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.selvevia.model.Enums;
import org.selvevia.model.Exceptions;
import org.selvevia.model.keepa.Store;
import org.selvevia.utils.PageUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepaMoreCrawler extends AbstractKeepaCrawler {
	private static final Logger logger = LoggerFactory.getLogger(KeepaMoreCrawler.class);

	@Override
	Set<Store> fetchStoresByASIN(WebDriver driver, String asin) {
		driver.get("https://keepamore.com/viewer");
		PageUtils.WaitTime.Normal.execute();

		selectKeepaMoreCountry(driver, sellToCountry);

		Set<String> asins = new HashSet<>();
		asins.add(asin);
		importASINsForKeepaMoreProductViewer(driver, asins);

		waitForKeepaMoreProductViewerListing(driver);

		// Starts empty, so when no offers match the seller type the caller gets an empty set.
		Set<Store> stores = new HashSet<>();
		try {
			listenStatus();
			triggerDetailPopup(driver, asin);
			PageUtils.WaitTime.Normal.execute();
			filterStores(driver);
			stores = parseStores(driver, asin);
		}
		catch (Exceptions.NoActiveListingException ignored) {
		}
		return stores;
	}

	private void triggerDetailPopup(WebDriver driver, String asin) {
		List<WebElement> rows = driver.findElements(By.cssSelector(".v-vl-visible-items tr"));
		for (WebElement row : rows) {
			if (!StringUtils.containsIgnoreCase(row.getText(), asin)) {
				continue;
			}
			List<WebElement> linkElms = row.findElements(By.className("link"));
			// The second element with class link in the matching row opens the popup; a row with
			// fewer than two such elements throws IndexOutOfBoundsException.
			PageUtils.click(driver, linkElms.get(1));
			PageUtils.WaitTime.Normal.execute();
			return;
		}
		// Reached only when no visible row's text contains the ASIN, ignoring case.
		throw new org.selvevia.utils.Exceptions.BusinessException("Unable to find product row for asin: " + asin);
	}

	@Override
	void filterStores(WebDriver driver) {
		// The data tab must be opened before the offers tab exists, and each click is followed by
		// a wait so the next selector can be found.
		PageUtils.click(driver, By.cssSelector("div[data-name=data]"));
		PageUtils.WaitTime.Normal.execute();

		PageUtils.click(driver, By.cssSelector("div[data-name=offers]"));
		PageUtils.WaitTime.Normal.execute();

		PageUtils.click(driver, By.cssSelector(".grid-cols-2-3-1>div:nth-child(3) div.n-checkbox:first-child"));

		// All keeps the default filter, so the empty-result check below is also skipped.
		if (sellerType == Enums.SellerType.All) {
			return;
		}

		if (sellerType == Enums.SellerType.Prime) {
			PageUtils.click(driver, By.cssSelector(".grid-cols-2-3-1>div:first-child>div>div:first-child>.n-checkbox"));
		}
		else if (sellerType == Enums.SellerType.FBM) {
			PageUtils.click(driver, By.cssSelector(".grid-cols-2-3-1>div:first-child>div>div:nth-child(3)>.n-checkbox"));
		}

		PageUtils.WaitTime.Normal.execute();
		// A missing empty-state element means offers are present, so NoSuchElementException is
		// swallowed; only "No Data" text aborts.
		try {
			WebElement emptyElm = driver.findElement(By.cssSelector(".grid-cols-2-3-1 .n-empty__description"));
			if (StringUtils.containsIgnoreCase(emptyElm.getText(), "No Data")) {
				throw new Exceptions.NoActiveListingException();
			}
		}
		catch (NoSuchElementException ignored) {
		}
	}

	@Override
	Set<Store> parseStores(WebDriver driver, String asin) {
		Set<Store> stores = new HashSet<>();
		// Up to three attempts; stores collected before a NoSuchElementException are kept for the
		// next attempt.
		for (int i = 0; i < 3; i++) {
			try {
				WebElement nextPageElm = driver.findElement(By.cssSelector(".n-pagination .n-pagination-item--button:last-child"));
				while (true) {
					List<WebElement> rows = driver.findElements(By.cssSelector(".n-modal>.n-card__content table>tbody td[data-col-key=sellerName]"));
					for (WebElement row : rows) {
						Store store = new Store();
						// StringUtils.split drops empty tokens, so "Acme\nA1B2" gives name Acme
						// and id A1B2, while a single line is taken as the id only.
						String[] parts = StringUtils.split(row.getText(), "\n");
						if (parts.length == 2) {
							store.setStoreId(parts[1]);
							store.setName(parts[0]);
						}
						else if (parts.length == 1) {
							store.setStoreId(parts[0]);
						}
						else {
							warn("Unable to find the store ID");
							continue;
						}
						store.setAsin(asin);
						store.setCountry(sellToCountry.name());
						store.setSellerType(sellerType.name());
						store.generateId();
						stores.add(store);
					}

					// A disabled next button marks the last page, so the method returns without
					// clicking again.
					if (StringUtils.containsIgnoreCase(nextPageElm.getAttribute("class"), "n-pagination-item--disabled")) {
						return stores;
					}

					PageUtils.click(driver, nextPageElm);
					PageUtils.WaitTime.Shorter.execute();
				}
			}
			catch (NoSuchElementException ignored) {
				warn(String.format("Unable to parse stores, retrying: %d/%d", i + 1, 3));
			}
		}
		// After three failed attempts, whatever was collected is returned.
		return stores;
	}

	@Override
	protected boolean requestReport(WebDriver driver, Store store, Set<String> skipNames) {
		return false;
	}
}
