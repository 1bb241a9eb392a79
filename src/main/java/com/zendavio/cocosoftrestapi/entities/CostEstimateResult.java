package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Map;

@Deprecated
public class CostEstimateResult implements Serializable {

	private CostEstimateParameter parameters;
	private Map<Integer, CostEstimate> estimatesPerCategory;

	/**
	 * @return the parameters
	 */
	public CostEstimateParameter getParameters() {
		return parameters;
	}


	/**
	 * @return the estimatesPerCategory
	 */
	public Map<Integer, CostEstimate> getEstimatesPerCategory() {
		return estimatesPerCategory;
	}

	/**
	 * 
	 * @param categoryId
	 * @return the cost estimate for the given category id (vehicle category id) or 
	 * null if category id is not an element of category ids that are part of cost estimates
	 */
	public CostEstimate getEstimateForCategoryId(int categoryId) {		
		// categoryId is boxed to Integer for the map lookup; a null map and an unknown id both
		// yield null.
		return estimatesPerCategory != null ? estimatesPerCategory.get(categoryId) : null;
	}
}
