package unnamed;

public class LevelArtData {

	/**
	 * {x, y, width, height} rows of /img/level_art_01.png (144 by 112). Rows 0 to 8 are the
	 * object types of the object table (frame 9 + kind), rows 9 and 10 the floor tiles (tile type
	 * k is row 9 + k), rows 11 on the wall pieces (row 11 + k, drawn one half at a time).
	 */
	public static final short[][] layout = {
			{ 0, 0, 36, 36 },
			{ 36, 0, 54, 45 },
			{ 90, 0, 36, 18 },
			{ 126, 0, 18, 45 },
			{ 0, 48, 8, 8 },
			{ 8, 48, 8, 8 },
			{ 16, 48, 8, 8 },
			{ 24, 48, 8, 8 },
			{ 32, 48, 8, 8 },
			{ 0, 60, 36, 18 },
			{ 36, 60, 36, 18 },
			{ 0, 80, 36, 29 },
			{ 36, 80, 36, 29 },
			{ 72, 80, 36, 29 },
			{ 108, 80, 36, 29 } };
}
