package de.braretix.permission.client.model;

/**
 * A role as the permission service names it. Its string form is both {@link #asString()} and
 * {@link #toString()}, so a key written from a Role rebuilds the same Role with {@link #create}.
 */
public final class Role {

	private final String _role;

	private Role(String role) {
		_role = role;
	}

	public static Role create(String role) {
		return new Role(role);
	}

	public String asString() {
		return _role;
	}

	@Override
	public String toString() {
		return _role;
	}
}
