/**
 * Pair of short coordinates held with a reference to an owning Game.
 */
class Vector2 {
	short x;
	short y;

	private final Game owner;

	Vector2(Game owner) {
		this.owner = owner;
	}
}
