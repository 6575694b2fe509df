package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Each record is keyed by one pair of replaced role and replacement, so each pair can be added and
 * removed on its own.
 */
public interface SingleRoleAssignmentProducer {

	/**
	 * Allows the given role to see any items for which the replaced role is
	 * visible.
	 */
	WaitForOffsets addRoleReplacement(Role replacedRole, Role roleToAdd);

	/**
	 * Removes only this one pair. Other replacements of replacedRole stay.
	 */
	WaitForOffsets deleteRoleReplacement(Role replacedRole, Role roleToDelete);

	/**
	 * @param rolePredicate determines which roles will be deleted.
	 */
	void republish(Predicate<Role> rolePredicate, Runnable doRepublish);

	/**
	 * use {@link #republish(Predicate, Runnable)} instead
	 *
	 */
	@Deprecated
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
