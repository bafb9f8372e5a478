/*
 * Prices device jobs and decides whether a user may keep copying, scanning or faxing.
 * calculateJobCost adds up copy costs per price line plus scan and fax costs for one job.
 * getCreditRemaining subtracts that cost from a transaction's balance and available credit. It
 * stores the result, together with the cheapest one-page cost of each kind, in a
 * CreditRemainingResponse, whose has-credit checks compare the two. The class also builds
 * price-line combinations from paper sizes and picks default paper sizes from a locale string.
 */
package biz.brarorex.extdevice.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxCostModel;
import biz.brarorex.extdevice.client.ServerConnection.FaxJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobType;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;

/**
 * Utility methods for external devices.
 */
public class DeviceUtils {
	
	private static final Logger logger = Logger.getLogger(DeviceUtils.class);
	
    public static final String PAPERSIZE_A4 = "A4";
    public static final String PAPERSIZE_A3 = "A3";
    public static final String PAPERSIZE_LETTER = "LETTER";
    public static final String PAPERSIZE_TABLOID = "TABLOID";

//	=================================================================================

	/**
	 * Calculate the credit remaining for the user based on a single transaction (client-device-transaction) and the current cost models
	 */
	public static CreditRemainingResponse getCreditRemaining(
			DeviceTransactionDetails txnDetails, 
			Map<PriceLine,Double> copyCosts,
			ScanCostModel scanCosts, 
			FaxCostModel faxCosts,
			JobDetails job) {
		
		// A failed transaction returns a response whose has-credit checks all return false.
		if (!txnDetails.isSuccess()) {
			// Transaction failed.
			return CreditRemainingResponse.createInvalidTransResponse();
		}
		
		
		double jobCost = 0;
		int pages = 0;
		// Without a job, cost and pages stay 0, so the response reflects only the balance and the
		// per-page minimums.
		if (job != null) {
			jobCost = DeviceUtils.calculateJobCost(copyCosts, scanCosts, faxCosts, job);
			pages = job.getTotalPages();
		}
		
		double minCopyPageCost = 0d;
        if (copyCosts != null) {
            // A null cost model leaves its minimum at 0, which the has-credit checks treat as
            // free.
            minCopyPageCost = getMinimumPageCopyCost(copyCosts);
        }
        
		double minScanPageCost = 0d;
		if (scanCosts != null) {
			// The price of a one-page job serves as the cheapest scan page, and likewise for faxes
			// below.
			minScanPageCost = scanCosts.calculateCost(1); // cost of a single page
		}
		
        double minFaxPageCost = 0d;
        if (faxCosts != null) {
            minFaxPageCost = faxCosts.calculateCost(1); // cost of a single page
        }
        
        
        // The balance is reduced by the job cost even for unlimited accounts, and it may go
        // negative.
        double balance = txnDetails.balance  - jobCost;
		
		double creditRemaining;
		boolean costOverrun;
		// Negative available credit marks an unlimited account. creditRemaining becomes -1 as a
		// flag, and no overrun is ever reported.
		if (txnDetails.availableCredit < 0) {
			creditRemaining = -1;
			costOverrun = false;
		} else {
	
			// The 0.0001 tolerance stops rounding noise from counting as an overrun: credit 1.00
			// with job cost 1.00000000001 is not an overrun, while cost 1.01 gives -0.0099 and is
			// one. Remaining credit is floored at 0, so it can never be confused with the -1 flag.
			costOverrun = ((txnDetails.availableCredit + 0.0001 - jobCost) < 0);
			
			creditRemaining = Math.max(0d, txnDetails.availableCredit - jobCost);
		}
		
		return new CreditRemainingResponse(true, balance, creditRemaining, jobCost, pages, minCopyPageCost, minScanPageCost,
		        minFaxPageCost, costOverrun);
		
	}
	
	private static double getMinimumPageCopyCost(Map<PriceLine,Double> priceLineCosts) {
		// Starting at Double.MAX_VALUE means an empty map yields MAX_VALUE, so
		// hasCreditForMoreCopying is false unless credit is unlimited.
		double minPageCost = Double.MAX_VALUE;
		for (Iterator i = priceLineCosts.values().iterator(); i.hasNext();) {
			Double cost = (Double) i.next();
			minPageCost = Math.min(minPageCost, cost);
		}
		return minPageCost;
	}
	
//	=================================================================================
	
	public static double calculateJobCost(Map<PriceLine,Double> copyCosts, ScanCostModel scanCosts, 
	        FaxCostModel faxCosts, JobDetails job) { 
		
		// Each cost source is optional, and a null one adds nothing even if the job has items of
		// that kind. job is dereferenced whenever any model is given.
		double cost = 0d;
		
		if (copyCosts != null) {
    		for (Iterator<CopyDetails> i = job.getCopies().iterator(); i.hasNext();) {
    			CopyDetails copyDetails = i.next();
    			PriceLine pl = copyDetails.getPriceLine();
    			
    			Double plCost = copyCosts.get(pl);
    			// A price line with no entry is charged at the cheapest known rate. For example,
    			// 10 pages on an unknown line with costs {0.10, 0.25} add 1.00.
    			if (plCost == null) {
    				// If can't find the pricelineCost
    				double minPageCost = getMinimumPageCopyCost(copyCosts);
    				logger.warn("Unknown cost for: " + pl + " using minimum cost: " + minPageCost);
    				cost += minPageCost * copyDetails.getPages();
    			} else {
    				cost += plCost.doubleValue() * copyDetails.getPages();
    			}
    		}
		}
		
		if (scanCosts != null) {
    		for (Iterator<ScanJobDetails> i = job.getScans().iterator(); i.hasNext();) {
    			ScanJobDetails scanDetails = i.next();
    			cost += scanCosts.calculateCost(scanDetails);
    		}
		}
		
        if (faxCosts != null) {
            for (Iterator<FaxJobDetails> i = job.getFaxes().iterator(); i.hasNext();) {
                FaxJobDetails faxDetails = i.next();
                cost += faxCosts.calculateCost(faxDetails);
            }
        }
        
		// The guard avoids building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Job cost: " + cost + " Job: " + job);
		}
		
		return cost;
	}
	
//	=================================================================================
	
	
	
	/**
	 * Base the combinations on the sizes and the user constraints.
	 */
	public static Collection<PriceLine> buildPriceLineCombinations(
			Collection<String> paperSizes, boolean grayScaleOnly, boolean simplexOnly) {
		
		// Starts with one simplex line per size, grayscale if grayScaleOnly; each pass that runs then
		// adds a variant of every line already present. For [A4, A3] with both flags false, that
		// gives 2 lines, then 4 with duplex added, then 8 with grayscale added. Duplicate sizes
		// produce duplicate lines.
		List<PriceLine> r = new ArrayList<PriceLine>();
		
		// Simplex, grayscale if grayScaleOnly
		for (Iterator<String> i = paperSizes.iterator(); i.hasNext();) {
			String paperSize = i.next();
			r.add(new PriceLine(paperSize, false, grayScaleOnly));
		}
		
		if (!simplexOnly) {
			// Iterating over a copy lets the loop append to r without disturbing the iteration.
			for (Iterator<PriceLine> iter = new ArrayList<PriceLine>(r).iterator(); iter.hasNext();) {
				PriceLine pl = iter.next();
				r.add(new PriceLine(pl.getPaperSize(), true, pl.isGrayScale()));
			}
		}
		if (!grayScaleOnly) {
			for (Iterator<PriceLine> iter = new ArrayList<PriceLine>(r).iterator(); iter.hasNext();) {
				PriceLine pl = iter.next();
				r.add(new PriceLine(pl.getPaperSize(), pl.isDuplex(), true));
			}
		}
		return r;
	}
	
	
	
//	=================================================================================
	
	public static String getDefaultSmallPaperSize(String localeStr) {
	    if (isLocaleUsingISOPaperSizes(localeStr)) {
	        return PAPERSIZE_A4;
	    }
	    // Any locale not using ISO sizes falls back to Letter here and to Tabloid below.
	    return PAPERSIZE_LETTER;
	}
	
	public static String getDefaultLargePaperSize(String localeStr) {
        if (isLocaleUsingISOPaperSizes(localeStr)) {
            return PAPERSIZE_A3;
        }
        return PAPERSIZE_TABLOID;
	}
	
//	=================================================================================
	
	/**
	 * 
	 * @param localeStr lang_country
	 */
	public static boolean isLocaleUsingISOPaperSizes(String localeStr) {
        // Null or blank input becomes empty, which counts as ISO. Only strings ending in "_us" or
        // "_ca", in any case, return false: "en_US" gives false, while "en_GB" and "fr" give true.
        localeStr = StringUtils.trimToEmpty(localeStr).toLowerCase();
        return !localeStr.endsWith("_us") && !localeStr.endsWith("_ca");
	}
	
//  =================================================================================
	
    public static class CreditRemainingResponse {
        
//        =================================================================================
        
        final boolean _validTransaction;
        
        final double _balance;
        /**
         * -1 for unlimited accounts; otherwise never below 0.
         */
        final double _creditRemaining;
        
        final double _jobCost;
        
        final int _totalPages;

        final double _minCopyPageCost;
        final double _minScanPageCost;
        final double _minFaxPageCost;
        
        final boolean _costOverrun;
        
//      =================================================================================
        
        private CreditRemainingResponse(boolean validTransaction, 
                double balance, double creditRemaining, 
                double jobCost,
                int totalPages, 
                double minCopyPageCost, 
                double minScanPageCost, 
                double minFaxPageCost, 
                boolean costOverrun) {
            _validTransaction = validTransaction;
            _balance = balance;
            _creditRemaining = creditRemaining;
            _jobCost = jobCost;
            _totalPages = totalPages;
            _minCopyPageCost = minCopyPageCost;
            _minScanPageCost = minScanPageCost;
            _minFaxPageCost = minFaxPageCost;
            _costOverrun = costOverrun;
        }
        
//      =================================================================================
        
        private static CreditRemainingResponse createInvalidTransResponse() {
            // Every amount is zero and the flag is false, so each has-credit check returns false.
            return new CreditRemainingResponse(false, 0, 0, 0, 0, 0, 0, 0, false);
        }
        
        
//      =================================================================================
        
        public boolean hasValidCopierTransaction() {
            // Same flag as hasValidTransaction.
            return _validTransaction;
        }
        
        public boolean hasValidTransaction() {
            return _validTransaction;
        }
        
        public double getBalance() {
            return _balance;
        }
        
        public boolean hasCreditForMoreCopying() {
            if (!_validTransaction) {
                return false;
            }
         // Check the remaining credit - have we now gone below the minimum ability to copy?
    		if (_creditRemaining < 0) {
    			//	 Unlimited account
    			logger.debug("Unlimited balance, allow");
    			return true;
    		}
            // A zero minimum, which includes the case where no copy cost model was given, always
            // allows more copying.
            if (_minCopyPageCost <= 0) {
                logger.debug("Copying is free, allow.");
                return true;
            }
            // More copying is allowed while the remaining credit covers one more cheapest page,
            // within 0.0001. Credit 0.05 against a 0.05 minimum allows it; credit 0.04 does not.
            if ((_creditRemaining + 0.0001) < _minCopyPageCost) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No enough credit to continue copying. Credit remaining: " + _creditRemaining 
                            + " Job Cost: " + _jobCost 
                            + " Min copy page cost: " + _minCopyPageCost);
                }
                return false;
            }
            return true;
        }
        
        /**
         * Same three checks as for copying, against the one-page scan cost.
         */
        public boolean hasCreditForMoreScanning() {
            if (!_validTransaction) {
                return false;
            }
            // Check the remaining credit - have we now gone below the minimum ability to scan?
            if (_creditRemaining < 0) {
                //   Unlimited account
                logger.debug("Unlimited balance, allow");
                return true;
            }
            if (_minScanPageCost <= 0) {
                logger.debug("Scanning is free, allow.");
                return true;
            }
            if ((_creditRemaining + 0.0001) < _minScanPageCost) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No enough credit to continue scanning. Credit remaining: " + _creditRemaining 
                        + " Job Cost: " + _jobCost 
                        + " Min scan page cost: " + _minScanPageCost);
                }
                return false;
            }
            return true;
        }
        
        /**
         * Same three checks as for copying, against the one-page fax cost.
         */
        public boolean hasCreditForMoreFaxing() {
            if (!_validTransaction) {
                return false;
            }
            // Check the remaining credit - have we now gone below the minimum ability to fax?
            if (_creditRemaining < 0) {
                //   Unlimited account
                logger.debug("Unlimited balance, allow");
                return true;
            }
            if (_minFaxPageCost <= 0) {
                logger.debug("Faxing is free, allow.");
                return true;
            }
            if ((_creditRemaining + 0.0001) < _minFaxPageCost) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No enough credit to continue faxing. Credit remaining: " + _creditRemaining 
                        + " Job Cost: " + _jobCost 
                        + " Min fax page cost: " + _minFaxPageCost);
                }
                return false;
            }
            return true;
        }
        
        public boolean hasCreditForMore(JobType jobType) {
            if (JobType.COPY == jobType) {
                return hasCreditForMoreCopying();
            } else if (JobType.SCAN == jobType) {
                return hasCreditForMoreScanning();
            } else if (JobType.FAX == jobType) {
                return hasCreditForMoreFaxing();
            }
            // Any other job type, including null, gets false.
            return false;
        }
        
        
        public boolean isCostOverrun() {
            return _costOverrun;
        }
        
        public double getCreditRemaining() {
            return _creditRemaining;
        }
        
        public double getJobCost() {
            return _jobCost;
        }
        
        /**
         * Returns the combined page count for copies, scans and faxes, the same as getTotalPages.
         */
        public int getPagesCopied() {
            return _totalPages;
        }
        
        /**
         * @return total number of pages for copy/scan/fax
         */
        public int getTotalPages() {
            return _totalPages;
        }
        
        public double getMinCopyPageCost() {
            return _minCopyPageCost;
        }


		@Override
		public String toString() {
			// Renders as CreditRemaining[valid-txn=...,...] through the builder's comma-separated
			// name=value format.
			return new ToStringBuilder("CreditRemaining")
				.append("valid-txn", _validTransaction)
				.append("credit-remaining", _creditRemaining)
				.append("balance", _balance)
				.append("job-cost", _jobCost)
				.append("total-pages", _totalPages)
				.append("min-copy-page-cost", _minCopyPageCost)
				.append("min-scan-page-cost", _minScanPageCost)
				.append("min-fax-page-cost", _minFaxPageCost)
				.append("cost-overrun", _costOverrun)
				.toString();
		}
		
		
//      =================================================================================
        
    }
    
//  =================================================================================
	
}
