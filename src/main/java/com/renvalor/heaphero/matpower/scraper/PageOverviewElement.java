package com.renvalor.heaphero.matpower.scraper;

/**
 * Rows of the overview page of the Eclipse MAT report that MScraper takes over, by their label.
 */
public enum PageOverviewElement {
    HeapSize("Used heap dump"),
    ObjectCount("Number of objects"),
    classCount("Number of classes"),
    classLoaders("Number of class loaders"),
    gcRoots("Number of GC roots"),
    identifierSize("Identifier size"),
    compressedOP("Compressed object pointers");

    private final String text;

    PageOverviewElement(String text) {
        this.text = text;
    }

    /**
     * Returns null for a label that is none of these.
     */
    public static PageOverviewElement fromText(String text) {
        for (PageOverviewElement element : values()) {
            if (element.text.equalsIgnoreCase(text.trim())) {
                return element;
            }
        }
        return null;
    }
}
