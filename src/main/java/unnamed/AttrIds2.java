package unnamed;

/**
 * Positions of attributes within the int arrays below, used to read values out of a TypedArray.
 * Several names share a value because each counts from zero in a different array, so a constant
 * only means something together with the array it belongs to.
 */
public final class AttrIds2 {

	public static final int attrIdxA = 1;

	public static final int attrIdxA0 = 1;

	public static final int attrIdxB = 2;

	public static final int attrIdxB0 = 2;

	public static final int attrIdxC = 3;

	public static final int attrIdxD = 4;

	public static final int attrIdxD0 = 2;

	public static final int attrIdxE0 = 3;

	public static final int attrIdxF = 0;

	public static final int attrIdxG = 1;

	public static final int attrIdxG0 = 1;

	public static final int attrIdxH = 2;

	public static final int attrIdxH0 = 2;

	public static final int attrIdxI = 3;

	public static final int attrIdxI0 = 3;

	public static final int attrIdxJ0 = 4;

	/**
	 * attrIdxK through attrIdxLowerT0, by way of X, Y, Z and LowerA0, count 0 to 35 without gaps.
	 * That is the same span as the 36 entries of styleableBig, so adding or removing an entry
	 * there shifts every later constant in this run.
	 */
	public static final int attrIdxK = 0;

	public static final int attrIdxK0 = 5;

	public static final int attrIdxL = 1;

	public static final int attrIdxL0 = 6;

	public static final int attrIdxM = 2;

	public static final int attrIdxN = 3;

	public static final int attrIdxN0 = 0;

	public static final int attrIdxO = 4;

	public static final int attrIdxO0 = 1;

	public static final int attrIdxP = 5;

	public static final int attrIdxP0 = 2;

	public static final int attrIdxQ = 6;

	public static final int attrIdxQ0 = 3;

	public static final int attrIdxR = 7;

	public static final int attrIdxR0 = 4;

	public static final int attrIdxS = 8;

	public static final int attrIdxS0 = 5;

	public static final int attrIdxT = 9;

	public static final int attrIdxT0 = 6;

	public static final int attrIdxU = 10;

	public static final int attrIdxU0 = 7;

	public static final int attrIdxV = 11;

	public static final int attrIdxV0 = 8;

	public static final int attrIdxW = 12;

	public static final int attrIdxW0 = 9;

	public static final int attrIdxX = 13;

	public static final int attrIdxY = 14;

	/**
	 * attrIdxY0, attrIdxZ0 and attrIdxLowerA1 to attrIdxLowerH1 count 0 to 9, the span of the 10
	 * entries in styleableM0 and styleableX0.
	 */
	public static final int attrIdxY0 = 0;

	public static final int attrIdxZ = 15;

	public static final int attrIdxZ0 = 1;

	public static final int attrIdxLowerA0 = 16;

	public static final int attrIdxLowerA1 = 2;

	public static final int attrIdxLowerB = 0;

	public static final int attrIdxLowerB0 = 17;

	public static final int attrIdxLowerB1 = 3;

	public static final int attrIdxLowerC0 = 18;

	public static final int attrIdxLowerC1 = 4;

	public static final int attrIdxLowerD = 0;

	public static final int attrIdxLowerD0 = 19;

	public static final int attrIdxLowerD1 = 5;

	public static final int attrIdxLowerE = 1;

	public static final int attrIdxLowerE0 = 20;

	public static final int attrIdxLowerE1 = 6;

	public static final int attrIdxLowerF = 2;

	public static final int attrIdxLowerF0 = 21;

	public static final int attrIdxLowerF1 = 7;

	public static final int attrIdxLowerG = 3;

	public static final int attrIdxLowerG0 = 22;

	public static final int attrIdxLowerG1 = 8;

	public static final int attrIdxLowerH = 4;

	public static final int attrIdxLowerH0 = 23;

	public static final int attrIdxLowerH1 = 9;

	public static final int attrIdxLowerI = 5;

	public static final int attrIdxLowerI0 = 24;

	public static final int attrIdxLowerJ0 = 25;

	/**
	 * attrIdxLowerK to attrIdxLowerV count 0 to 11, the span of the 12 entries in styleableJ.
	 */
	public static final int attrIdxLowerK = 0;

	public static final int attrIdxLowerK0 = 26;

	public static final int attrIdxLowerL = 1;

	public static final int attrIdxLowerL0 = 27;

	public static final int attrIdxLowerM = 2;

	public static final int attrIdxLowerM0 = 28;

	public static final int attrIdxLowerN = 3;

	public static final int attrIdxLowerN0 = 29;

	public static final int attrIdxLowerO = 4;

	public static final int attrIdxLowerO0 = 30;

	public static final int attrIdxLowerP = 5;

	public static final int attrIdxLowerP0 = 31;

	public static final int attrIdxLowerQ = 6;

	public static final int attrIdxLowerQ0 = 32;

	public static final int attrIdxLowerR = 7;

	public static final int attrIdxLowerR0 = 33;

	public static final int attrIdxLowerS = 8;

	public static final int attrIdxLowerS0 = 34;

	public static final int attrIdxLowerT = 9;

	public static final int attrIdxLowerT0 = 35;

	public static final int attrIdxLowerU = 10;

	public static final int attrIdxLowerV = 11;

	public static final int attrIdxLowerV0 = 0;

	public static final int attrIdxLowerW0 = 1;

	public static final int attrIdxLowerX = 0;

	public static final int attrIdxLowerX0 = 2;

	public static final int attrIdxLowerY0 = 3;

	public static final int attrIdxLowerZ = 0;

	/**
	 * Every array lists its entries in ascending numeric order. Keep that order when editing, and
	 * re-check the index constants above, since any insertion moves the positions after it.
	 */
	public static final int[] styleableA = { 16843534, 2130969164 };

	public static final int[] styleableC = { 16843247, 16843248, 16843249,
			2130968802, 2130969209, 2130969210 };

	public static final int[] styleableJ = { 16843250, 16843251, 16843252,
			16843253, 16843254, 16843255, 2130968795, 2130968796,
			2130968797, 2130968801, 2130969080, 2130969123 };
	
	public static final int[] styleableW = { 2130969322 };
	
	/**
	 * Same entries as styleableE with one more value at the end, so indexes 0 to 3 read the same
	 * attributes in both.
	 */
	public static final int[] styleableY = { 16842930, 16843256, 2130968846,
			2130968847, 2130969322 };
	public static final int[] styleableE = { 16842930, 16843256, 2130968846,
		2130968847};
	public static final int[] styleableBig = { 16842754, 16842765, 16842766,
		16842994, 16843233, 16843238, 16843240, 16843241, 16843242,
		16843243, 16843244, 16843245, 16843246, 16843491, 16844124,
		16844129, 2130968616, 2130968618, 2130968788, 2130968791, 2130968841,
		2130968842, 2130968904, 2130968923, 2130968928, 2130968939, 2130968952,
		2130968958, 2130969090, 2130969113, 2130969163, 2130969167, 2130969177,
		2130969208, 2130969288, 2130969332 };
	public static final int[] styleableU0 = { 16842994, 16843049, 16843050,
			2130968617 };
	public static final int[] styleableZ0 = { 16843239, 2130968936, 2130969091 };
	public static final int[] styleableC0 = { 16843039, 16843040, 2130969049,
			2130969052 };

	public static final int[] styleableF0 = { 16842994, 16843062, 2130968611,
			2130969056, 2130969160, 2130969172, 2130969319 };

	public static final int[] styleableM0 = { 16843247, 16843248, 16843249,
			16843627, 16843628, 2130968802, 2130969209, 2130969210, 2130969217,
			2130969218 };
	
	/**
	 * Holds exactly the same values, in the same order, as styleableM0.
	 */
	public static final int[] styleableX0 = { 16843247, 16843248, 16843249,
		16843627, 16843628, 2130968802, 2130969209, 2130969210, 2130969217,
		2130969218 };
	
}
