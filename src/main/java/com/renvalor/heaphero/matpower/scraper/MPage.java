/*
 * Maps each scraped page to its path relative to the report directory. Every path begins with the
 * platform file separator, so callers append it directly to the directory path string.
 */
package com.renvalor.heaphero.matpower.scraper;

import java.io.File;

public enum MPage {
    Overview                    (File.separator + "pages" + File.separator + "System_Overview2.html"),
    ClassHistogram              (File.separator + "pages" + File.separator + "Class_Histogram7.html"),
    BiggestObjects              (File.separator + "pages" + File.separator + "Top_Consumers6.html"),
    ThreadsOverview             (File.separator + "pages" + File.separator + "Thread_Overview5.html"),
    /**
     * The leak suspects page is the directory's top-level index rather than a file under pages.
     */
    LeakSuspects                (File.separator + "index.html"),
    SystemProperties            (File.separator + "pages" + File.separator + "System_Properties4.html");

    private String filePath;

    MPage(String filePath) {
        this.filePath = filePath;
    }

    public String filePath() {
        return filePath;
    }
}
