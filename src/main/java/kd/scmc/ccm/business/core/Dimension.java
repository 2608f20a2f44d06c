package kd.scmc.ccm.business.core;

import java.util.Collections;
import java.util.List;

/**
 * A credit dimension: its roles in entry order.
 */
public class Dimension {
	private final long id;
	private final List<Role> roles;

	public Dimension(long id, List<Role> roles) {
		this.id = id;
		this.roles = Collections.unmodifiableList(roles);
	}

	public long getId() {
		return id;
	}

	public List<Role> getRoles() {
		return roles;
	}
}
