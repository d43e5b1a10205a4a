/**
 * Groups a byte count with an array of Vector2 children, tied to a Game.
 */
class EntityGroup {
	byte count;
	Vector2[] children;

	private final Game owner;

	EntityGroup(Game owner) {
		this.owner = owner;
	}
}
