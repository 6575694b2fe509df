package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Each record's key is one role and its value is that role's list of replacements, so each record
 * is one role's complete list.
 */
public interface MultiRoleAssignmentProducer {

	/**
	 * Allows the roles of each list to see any items for which the role they are mapped from
	 * is visible.
	 */
	WaitForOffsets publishRoleReplacements(Map<Role, List<Role>> roleReplacementsPerRole);

	/**
	 * @param rolePredicate determines which roles will be deleted.
	 */
	void republish(Predicate<Role> rolePredicate, Runnable doRepublish);

	/**
	 * Roles are chosen by exact role name plus item type; republishForAllItemRoles ignores the
	 * role name.
	 */
	void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish);

	/**
	 * Does the same thing as {@link #republishForItemRoles(String, Set, Runnable)} but does not rely on a specific set of
	 * public roles. Instead:
	 *      - publicly shared items will be republished if there is a "anonymous@<itemType>,<roleName>" role present.
	 *      - there has to be a "...,<itemId>" role present if the item has a registered version
	 *
	 * @param itemType	itemType to be republished
	 */
	void republishForAllItemRoles(String itemType, Runnable doRepublish);
}
