/*
 * Maps each report section to help content shown when that report was not produced. GC_REPORT,
 * THREAD_REPORT and HEAP_REPORT hold a bare documentation URL. The other six constants hold a
 * complete anchor element labelled 'How to fix it?' that opens in a new tab, so callers inserting
 * these values into HTML must treat the two groups differently.
 */
package com.renvalor.ycrash.ui;

public enum DocsHyperlinks {
    GC_REPORT("https://docs.product.example/features/faq/gc-report-not-generated.html"),
    THREAD_REPORT("https://docs.product.example/features/faq/thread-dump-not-generated.html"),
    HEAP_REPORT ("https://docs.product.example/features/faq/heap-dump-not-generated.html"),
    PROCESS_REPORT ("<a href=\"https://docs.product.example/features/faq/processes-report-not-generated.html\" class=\"hyperlink font-underline font-semibold\" " +
            "target=\"_blank\">How to fix it?</a>"),
    NETWORK_REPORT ("<a href=\"https://docs.product.example/features/faq/network-report-not-generated" +
            ".html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
    RESOURCES_REPORT ("<a href=\"https://docs.product.example/features/faq/resources-report-not-generted" +
            ".html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a> "),
    STORAGE_REPORT ("<a href=\"https://docs.product.example/features/faq/storage-report-not-generated" +
            ".html\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">How to fix it?</a>"),
    /**
     * This anchor points to a section within its page rather than to the top of the page.
     */
    APP_REPORT ("<a href=\"https://docs.product.example/features/faq/capture-application-log" +
            ".html#how-to-capture-the-application-log-file\" class=\"hyperlink font-underline font-semibold\" " +
            "target=\"_blank\">How to fix it?</a>"),
    KERNEL_REPORT ("<a href=\"https://docs.product.example/features/faq/kernal-buffer-not-generated.html\" class=\"hyperlink font-underline font-semibold\" " +
            "target=\"_blank\">How to fix it?</a>");


    /**
     * Set once by the constructor and returned unchanged by getHyperlink.
     */
    private String docsHyperlink;

    DocsHyperlinks(String docsHyperlink) {
        this.docsHyperlink = docsHyperlink;
    }

    public String getHyperlink(){ return docsHyperlink;}
}
