/*
 * Fills one CyriZo from raw log lines. A parser chosen by LogParserFactory for those lines builds
 * the table view, then, for TEXT_VIEW only, a TextViewParser adds the text view to the same
 * object. Each step catches and logs its own exceptions, so a failed table parse still lets the
 * text view run.
 */
package io.cyrizo;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.parser.ILogParser;
import io.cyrizo.parser.LogParserFactory;
import io.cyrizo.parser.TextViewParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyriZoOrchestrator {

    private static final Logger s_logger = LogManager.getLogger(CyriZoOrchestrator.class);

    /**
     * Never throws. The table view is always built, and the text view only for TEXT_VIEW. On
     * failure the CyriZo is returned filled only as far as parsing got.
     */
    public static CyriZo analyze(List<String> rawLog, CyriZoView cyriZoView) {
        CyriZo cyriZo = new CyriZo();
        try {
            //Setup table view
            generateTableView(rawLog, cyriZo);

            //Setup text view
            if (cyriZoView == CyriZoView.TEXT_VIEW) {
                generateTextView(rawLog, cyriZo);
            }

        } catch (Exception e) {
            s_logger.error("Failed to analyze log file: " +  ExceptionUtil.getDetails(e));
        }
        return cyriZo;
    }

    public static void generateTableView(List<String> rawLog, CyriZo cyriZo) {
        try{
            // The factory picks a parser from the raw lines. If it returns null, the parse call
            // throws NullPointerException, which is logged here.
            ILogParser tableViewParser = LogParserFactory.find(rawLog);
            s_logger.info(tableViewParser + " is used for app log parsing!");
            tableViewParser.parse(rawLog, cyriZo);
        } catch (Exception e) {
            s_logger.error("Failed in generateTableView(): " + ExceptionUtil.getDetails(e));
        }
    }

    private static void generateTextView(List<String> rawLog, CyriZo cyriZo) {
        try {
            // A new parser is made on each call and writes into the CyriZo the table view already
            // filled.
            ILogParser textViewParser = new TextViewParser();
            textViewParser.parse(rawLog, cyriZo);
        } catch (Exception e) {
            s_logger.error("Failed in generateTextView(): " + ExceptionUtil.getDetails(e));
        }
    }
}
