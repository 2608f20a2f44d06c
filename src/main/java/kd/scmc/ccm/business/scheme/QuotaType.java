package kd.scmc.ccm.business.scheme;

/**
 * The quota type of a scheme's check type: amount, days, overdueamt or qty.
 */
public class QuotaType {
	private final String quotaType;

	public QuotaType(String quotaType) {
		this.quotaType = quotaType;
	}

	public String getQuotaType() {
		return quotaType;
	}
}
