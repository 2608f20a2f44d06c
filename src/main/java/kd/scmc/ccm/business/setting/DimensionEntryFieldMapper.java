package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * Maps the roles of a dimension to the report field keys. Role i in entry order has field key
 * role{i}, filter key role{i}_s and type key role{i}_type. Roles are looked up by role type
 * number; unknown keys give null.
 */
public class DimensionEntryFieldMapper {
	private static final String PREFIX = "role";
	private static final String FILTER_SUFFIX = "_s";
	private static final String TYPE_SUFFIX = "_type";

	private final List<Role> roles;
	private final List<String> roleNumbers = new ArrayList<>();
	private final List<String> roleFieldKeys = new ArrayList<>();
	private final Map<String, Integer> indexByNumber = new HashMap<>();
	private final Map<String, Integer> indexByFieldKey = new HashMap<>();
	private final Map<String, Integer> indexByTypeKey = new HashMap<>();

	/**
	 * @param dimensionId the ccm_dimension pk (a Long, or anything whose text is the id)
	 */
	public DimensionEntryFieldMapper(Object dimensionId) {
		Dimension dimension = new DimensionReader().getDimension(toLong(dimensionId));
		this.roles = dimension == null ? Collections.<Role>emptyList() : dimension.getRoles();
		for (int i = 0; i < roles.size(); i++) {
			String number = roles.get(i).getRoleType();
			roleNumbers.add(number);
			roleFieldKeys.add(PREFIX + i);
			if (!indexByNumber.containsKey(number)) {
				indexByNumber.put(number, i);
			}
			indexByFieldKey.put(PREFIX + i, i);
			indexByTypeKey.put(PREFIX + i + TYPE_SUFFIX, i);
		}
	}

	/** The role type numbers in entry order. */
	public List<String> getRoleNumbers() {
		return Collections.unmodifiableList(roleNumbers);
	}

	/** role0, role1, ... one per role. */
	public List<String> getRoleFieldKeys() {
		return Collections.unmodifiableList(roleFieldKeys);
	}

	public String getRoleFieldKey(String roleNumber) {
		Integer index = indexByNumber.get(roleNumber);
		return index == null ? null : PREFIX + index;
	}

	public String getRoleFilterKey(String roleNumber) {
		Integer index = indexByNumber.get(roleNumber);
		return index == null ? null : PREFIX + index + FILTER_SUFFIX;
	}

	public String getFieldTypeKey(String roleNumber) {
		Integer index = indexByNumber.get(roleNumber);
		return index == null ? null : PREFIX + index + TYPE_SUFFIX;
	}

	/**
	 * The base data entity of a role, given its role number or its type key (role{i}_type).
	 */
	public String getBaseDataKey(String key) {
		Integer index = indexByNumber.get(key);
		if (index == null) {
			index = indexByTypeKey.get(key);
		}
		return index == null ? null : roles.get(index).getBaseDataKey();
	}

	/** The role name for a role field key (role{i}). */
	public LocaleString getRoleDisplayName(String roleFieldKey) {
		Integer index = indexByFieldKey.get(roleFieldKey);
		return index == null ? null : new LocaleString(roles.get(index).getRoleName());
	}

	private static Long toLong(Object id) {
		if (id == null) {
			return null;
		}
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		String text = id.toString().trim();
		return text.isEmpty() ? null : Long.valueOf(text);
	}
}
