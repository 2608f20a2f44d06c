package kd.scmc.ccm.business.scheme;

import java.util.Collections;
import java.util.List;

import kd.scmc.ccm.business.core.Dimension;

/**
 * A credit control scheme (ccm_scheme).
 */
public class CreditScheme {
	private final long id;
	private final Dimension dimension;
	private final QuotaType quotaType;
	private final List<BillStrategy> billStrategies;

	public CreditScheme(long id, Dimension dimension, QuotaType quotaType, List<BillStrategy> billStrategies) {
		this.id = id;
		this.dimension = dimension;
		this.quotaType = quotaType;
		this.billStrategies = Collections.unmodifiableList(billStrategies);
	}

	public long getId() {
		return id;
	}

	/** The dimension, null when the scheme has none. */
	public Dimension getDimension() {
		return dimension;
	}

	public QuotaType getQuotaType() {
		return quotaType;
	}

	/** The bill strategies in entry order. */
	public List<BillStrategy> getBillStrategies() {
		return billStrategies;
	}
}
