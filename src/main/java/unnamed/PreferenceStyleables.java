/*
 * Pairs public int arrays of attribute ids with index constants into those arrays. A TypedArray
 * obtained with one of these arrays holds its values in that array's order, so each constant
 * indexes only the array its prefix names. For example, Preference_title = 34 reads the value for
 * Preference[34], which is 2130969288. The arrays are public and mutable, so a write into one
 * changes what every later lookup asks for. No constant is checked against its array's length at
 * run time.
 */
package unnamed;

/**
 * Positions of attributes within the int arrays below, used to read values out of a TypedArray.
 * Several names share a value because each counts from zero in a different array, so a constant
 * only means something together with the array it belongs to.
 */
public final class PreferenceStyleables {

	/**
	 * Index 1 of the five-entry ListPreference; its index 0 is ListPreference_android_entries,
	 * declared at the end of the constants.
	 */
	public static final int ListPreference_android_entryValues = 1;

	/**
	 * PreferenceGroup has 3 entries, and no constant here names its index 0.
	 */
	public static final int PreferenceGroup_initialExpandedChildrenCount = 1;

	public static final int ListPreference_entries = 2;

	public static final int PreferenceGroup_orderingFromXml = 2;

	public static final int ListPreference_entryValues = 3;

	/**
	 * The last index of ListPreference, the one entry it has beyond MultiSelectListPreference; the
	 * same id, 2130969322, is the only entry of EditTextPreference, read there at index 0.
	 */
	public static final int ListPreference_useSimpleSummaryProvider = 4;

	/**
	 * PreferenceImageView has 4 entries, and only indexes 2 and 3 have constants.
	 */
	public static final int PreferenceImageView_maxHeight = 2;

	public static final int PreferenceImageView_maxWidth = 3;

	public static final int MultiSelectListPreference_android_entries = 0;

	public static final int MultiSelectListPreference_android_entryValues = 1;

	/**
	 * SeekBarPreference constants run from 1 to 6 over its 7 entries; index 0, 16842994, has no
	 * name here.
	 */
	public static final int SeekBarPreference_android_max = 1;

	public static final int MultiSelectListPreference_entries = 2;

	public static final int SeekBarPreference_adjustable = 2;

	public static final int MultiSelectListPreference_entryValues = 3;

	public static final int SeekBarPreference_min = 3;

	public static final int SeekBarPreference_seekBarIncrement = 4;

	/**
	 * Preference_android_icon through Preference_widgetLayout count 0 to 35 without gaps.
	 * That is the same span as the 36 entries of Preference, so adding or removing an entry
	 * there shifts every later constant in this run.
	 */
	public static final int Preference_android_icon = 0;

	public static final int SeekBarPreference_showSeekBarValue = 5;

	public static final int Preference_android_persistent = 1;

	public static final int SeekBarPreference_updatesContinuously = 6;

	public static final int Preference_android_enabled = 2;

	public static final int Preference_android_layout = 3;

	/**
	 * SwitchPreference constants count 0 to 9 over its 10 entries; they are interleaved with the
	 * Preference run but independent of it.
	 */
	public static final int SwitchPreference_android_summaryOn = 0;

	public static final int Preference_android_title = 4;

	public static final int SwitchPreference_android_summaryOff = 1;

	public static final int Preference_android_selectable = 5;

	public static final int SwitchPreference_android_disableDependentsState = 2;

	public static final int Preference_android_key = 6;

	public static final int SwitchPreference_android_switchTextOn = 3;

	public static final int Preference_android_summary = 7;

	public static final int SwitchPreference_android_switchTextOff = 4;

	public static final int Preference_android_order = 8;

	/**
	 * Reads 2130968802, the same id CheckBoxPreference reads at index 3, because
	 * CheckBoxPreference lacks the two entries at 3 and 4 here.
	 */
	public static final int SwitchPreference_disableDependentsState = 5;

	public static final int Preference_android_widgetLayout = 9;

	public static final int SwitchPreference_summaryOff = 6;

	public static final int Preference_android_dependency = 10;

	public static final int SwitchPreference_summaryOn = 7;

	public static final int Preference_android_defaultValue = 11;

	public static final int SwitchPreference_switchTextOff = 8;

	public static final int Preference_android_shouldDisableView = 12;

	public static final int SwitchPreference_switchTextOn = 9;

	public static final int Preference_android_fragment = 13;

	public static final int Preference_android_singleLineTitle = 14;

	/**
	 * SwitchPreferenceCompat_android_summaryOn to SwitchPreferenceCompat_switchTextOn count 0 to 9,
	 * the span of the 10 entries in SwitchPreference and SwitchPreferenceCompat.
	 */
	public static final int SwitchPreferenceCompat_android_summaryOn = 0;

	public static final int Preference_android_iconSpaceReserved = 15;

	public static final int SwitchPreferenceCompat_android_summaryOff = 1;

	public static final int Preference_allowDividerAbove = 16;

	public static final int SwitchPreferenceCompat_android_disableDependentsState = 2;

	/**
	 * BackgroundStyle has 2 entries, and only index 0 is named.
	 */
	public static final int BackgroundStyle_android_selectableItemBackground = 0;

	public static final int Preference_allowDividerBelow = 17;

	public static final int SwitchPreferenceCompat_android_switchTextOn = 3;

	public static final int Preference_defaultValue = 18;

	public static final int SwitchPreferenceCompat_android_switchTextOff = 4;

	/**
	 * CheckBoxPreference constants count 0 to 5 over its 6 entries. Indexes 0 to 2 match
	 * SwitchPreference's, and the later ones sit two lower: e.g. summaryOff is 4 here and 6 there,
	 * both reading 2130969209.
	 */
	public static final int CheckBoxPreference_android_summaryOn = 0;

	public static final int Preference_dependency = 19;

	public static final int SwitchPreferenceCompat_disableDependentsState = 5;

	public static final int CheckBoxPreference_android_summaryOff = 1;

	public static final int Preference_enableCopying = 20;

	public static final int SwitchPreferenceCompat_summaryOff = 6;

	public static final int CheckBoxPreference_android_disableDependentsState = 2;

	public static final int Preference_enabled = 21;

	public static final int SwitchPreferenceCompat_summaryOn = 7;

	public static final int CheckBoxPreference_disableDependentsState = 3;

	public static final int Preference_fragment = 22;

	public static final int SwitchPreferenceCompat_switchTextOff = 8;

	public static final int CheckBoxPreference_summaryOff = 4;

	public static final int Preference_icon = 23;

	public static final int SwitchPreferenceCompat_switchTextOn = 9;

	public static final int CheckBoxPreference_summaryOn = 5;

	public static final int Preference_iconSpaceReserved = 24;

	public static final int Preference_isPreferenceVisible = 25;

	/**
	 * DialogPreference_android_dialogTitle to DialogPreference_positiveButtonText count 0 to 11, the
	 * span of the 12 entries in DialogPreference.
	 */
	public static final int DialogPreference_android_dialogTitle = 0;

	public static final int Preference_key = 26;

	public static final int DialogPreference_android_dialogMessage = 1;

	public static final int Preference_layout = 27;

	public static final int DialogPreference_android_dialogIcon = 2;

	public static final int Preference_order = 28;

	public static final int DialogPreference_android_positiveButtonText = 3;

	public static final int Preference_persistent = 29;

	public static final int DialogPreference_android_negativeButtonText = 4;

	public static final int Preference_selectable = 30;

	public static final int DialogPreference_android_dialogLayout = 5;

	public static final int Preference_shouldDisableView = 31;

	public static final int DialogPreference_dialogIcon = 6;

	public static final int Preference_singleLineTitle = 32;

	public static final int DialogPreference_dialogLayout = 7;

	public static final int Preference_summary = 33;

	public static final int DialogPreference_dialogMessage = 8;

	public static final int Preference_title = 34;

	public static final int DialogPreference_dialogTitle = 9;

	public static final int Preference_widgetLayout = 35;

	public static final int DialogPreference_negativeButtonText = 10;

	public static final int DialogPreference_positiveButtonText = 11;

	/**
	 * Index 0 of PreferenceFragmentCompat holds 16842994, the value Preference holds at index 3
	 * and reads through Preference_android_layout; the same id sits at a different position in
	 * each array.
	 */
	public static final int PreferenceFragmentCompat_android_layout = 0;

	public static final int PreferenceFragmentCompat_android_divider = 1;

	/**
	 * EditTextPreference has one entry, so 0 is its only valid index.
	 */
	public static final int EditTextPreference_useSimpleSummaryProvider = 0;

	public static final int PreferenceFragmentCompat_android_dividerHeight = 2;

	public static final int PreferenceFragmentCompat_allowDividerAfterLastItem = 3;

	/**
	 * Declared apart from the other ListPreference constants, but it belongs to the same run of 0
	 * to 4.
	 */
	public static final int ListPreference_android_entries = 0;

	/**
	 * Every array lists its entries in ascending numeric order. Keep that order when editing, and
	 * re-check the index constants above, since any insertion moves the positions after it.
	 */
	public static final int[] BackgroundStyle = { 16843534, 2130969164 };

	/**
	 * Equals SwitchPreference with its entries 3, 4, 8 and 9 left out, which is why the index
	 * constants past 2 differ between the two arrays.
	 */
	public static final int[] CheckBoxPreference = { 16843247, 16843248, 16843249,
			2130968802, 2130969209, 2130969210 };

	/**
	 * The six android_ constants take indexes 0 to 5, where the smaller values sit, and the six
	 * others take 6 to 11.
	 */
	public static final int[] DialogPreference = { 16843250, 16843251, 16843252,
			16843253, 16843254, 16843255, 2130968795, 2130968796,
			2130968797, 2130968801, 2130969080, 2130969123 };
	
	public static final int[] EditTextPreference = { 2130969322 };
	
	/**
	 * Same entries as MultiSelectListPreference with one more value at the end, so indexes 0 to 3
	 * read the same attributes in both.
	 */
	public static final int[] ListPreference = { 16842930, 16843256, 2130968846,
			2130968847, 2130969322 };
	/**
	 * Four entries, indexes 0 to 3, so index 4 taken from ListPreference would run past its end.
	 */
	public static final int[] MultiSelectListPreference = { 16842930, 16843256, 2130968846,
		2130968847};
	/**
	 * The value at index 3, 16842994, also opens SeekBarPreference and PreferenceFragmentCompat;
	 * each array reads it at its own index.
	 */
	public static final int[] Preference = { 16842754, 16842765, 16842766,
		16842994, 16843233, 16843238, 16843240, 16843241, 16843242,
		16843243, 16843244, 16843245, 16843246, 16843491, 16844124,
		16844129, 2130968616, 2130968618, 2130968788, 2130968791, 2130968841,
		2130968842, 2130968904, 2130968923, 2130968928, 2130968939, 2130968952,
		2130968958, 2130969090, 2130969113, 2130969163, 2130969167, 2130969177,
		2130969208, 2130969288, 2130969332 };
	/**
	 * Four entries, all named by the constants 0 to 3.
	 */
	public static final int[] PreferenceFragmentCompat = { 16842994, 16843049, 16843050,
			2130968617 };
	/**
	 * Index 0, 16843239, has no named constant.
	 */
	public static final int[] PreferenceGroup = { 16843239, 2130968936, 2130969091 };
	public static final int[] PreferenceImageView = { 16843039, 16843040, 2130969049,
			2130969052 };

	/**
	 * Seven entries, so SeekBarPreference_updatesContinuously, 6, is the last valid index.
	 */
	public static final int[] SeekBarPreference = { 16842994, 16843062, 2130968611,
			2130969056, 2130969160, 2130969172, 2130969319 };

	/**
	 * The switch-text ids sit at 3 and 4 for the android_ names and at 8 and 9 for the plain
	 * names, e.g. SwitchPreference_switchTextOn = 9 reads 2130969218.
	 */
	public static final int[] SwitchPreference = { 16843247, 16843248, 16843249,
			16843627, 16843628, 2130968802, 2130969209, 2130969210, 2130969217,
			2130969218 };
	
	/**
	 * Holds exactly the same values, in the same order, as SwitchPreference.
	 */
	public static final int[] SwitchPreferenceCompat = { 16843247, 16843248, 16843249,
		16843627, 16843628, 2130968802, 2130969209, 2130969210, 2130969217,
		2130969218 };
	
}
