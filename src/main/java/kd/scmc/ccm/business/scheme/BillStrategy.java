package kd.scmc.ccm.business.scheme;

/**
 * A bill strategy of a scheme: the bill entity it applies to and its calculate date field.
 */
public class BillStrategy {
	private final String assingEntityKey;
	private final String calculateDate;

	public BillStrategy(String assingEntityKey, String calculateDate) {
		this.assingEntityKey = assingEntityKey;
		this.calculateDate = calculateDate;
	}

	/** The assigning entity key (the bos_entityobject id). */
	public String getAssingEntityKey() {
		return assingEntityKey;
	}

	/** The calculate date field, "entry.field" when it is on an entry. */
	public String getCalculateDate() {
		return calculateDate;
	}
}
