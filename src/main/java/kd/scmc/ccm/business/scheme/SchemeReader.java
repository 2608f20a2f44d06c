/*
 * Builds a CreditScheme from one ccm_scheme record. The dimension is loaded through
 * DimensionReader, the check type's quota type is wrapped in a QuotaType, and each entry row that
 * has a bill strategy becomes a BillStrategy, in entry order.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.setting.DimensionReader;

/**
 * Loads a credit scheme from ccm_scheme.
 */
public class SchemeReader {

	/** The scheme with the given id, or null if there is none. */
	public CreditScheme getScheme(long id) {
		DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(id, "ccm_scheme");
		if (schemeObj == null) {
			return null;
		}
		// A scheme without a dimension gets a null dimension instead of failing, so callers of
		// getDimension must check for null.
		DynamicObject dimensionObj = schemeObj.getDynamicObject("dimension");
		Dimension dimension = dimensionObj == null ? null
				: new DimensionReader().getDimension(dimensionObj.getLong("id"));

		DynamicObject checkType = schemeObj.getDynamicObject("checktype");
		// A QuotaType is always made, even when there is no check type; its text is then null.
		QuotaType quotaType = new QuotaType(checkType == null ? null : checkType.getString("quotatype"));

		List<BillStrategy> billStrategies = new ArrayList<>();
		for (DynamicObject row : schemeObj.getDynamicObjectCollection("entry")) {
			DynamicObject strategy = row.getDynamicObject("billstrategy");
			// Rows without a bill strategy are skipped, so the strategy list can be shorter than
			// the entry.
			if (strategy == null) {
				continue;
			}
			DynamicObject assingEntity = strategy.getDynamicObject("assingentity");
			// The assigning entity key is the text of its primary key, or null when the strategy
			// has no assigning entity.
			String entityKey = assingEntity == null ? null : String.valueOf(assingEntity.getPkValue());
			billStrategies.add(new BillStrategy(entityKey, strategy.getString("calculatedate")));
		}
		return new CreditScheme(schemeObj.getLong("id"), dimension, quotaType, billStrategies);
	}
}
