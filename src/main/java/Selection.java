final class Selection {
    /** The current language, 0..4; string tables are read in this language. */
    static int currentLanguage;
}
