/*
 * Chooses the exam-grouping strategy from a numeric setting, building a new fetcher on each call;
 * two methods map the same codes to reporting or post-processing variants.
 */
package com.ge.med.dragon.rispacs.report.myworklist.order;

public class OrderExamFetcherFactory {
	
	// 1: same order and modality, 2: same patient and modality type, otherwise only the current exam
	public static IOrderExamFetcher generateOrderExamFetcherInstance(int distributeSameOrderType) {
		if(1 == distributeSameOrderType) {
			return new ImpSameOrderIDModalityIDExamFetcher();
			
		}else if(2 == distributeSameOrderType) {
			return new ImpSamePatientIDModalityTypeExamFetcher();
			
		}else {
			return new ImplCurrentExamFetcher();
		}
	}
	
	/**
	 * Mirrors the mapping above but returns fetchers that read post-processing state and owners;
	 * any code other than 1 or 2, such as 0 or -1, falls back to the single-exam fetcher.
	 */
	public static IOrderExamFetcher generatePostProcessOrderExamFetcherInstance(int distributeSameOrderType) {
		if(1 == distributeSameOrderType) {
			return new ImplPostProcessSameOrderIDModalityIDExamFetcher();
			
		}else if(2 == distributeSameOrderType) {
			return new ImplPostProcessSamePatientIDModalityTypeExamFetcher();
			
		}else {
			return new ImplPostProcessCurrentExamFetcher();
		}
	}
}
