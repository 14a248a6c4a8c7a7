/*
 * Parses disk-usage output into a list of DFData and returns it as a JSON string.
 * DiskUsageParserFactory picks the parser by inspecting the same dump lines that the chosen parser
 * then reads. So the lines serve twice: once to select a format and once to extract the entries.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFDataServlet extends BaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(DFDataServlet.class);

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        // The factory only chooses the parser variant. The same unmodified list is then handed to
        // that parser, so both steps see identical input.
        DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(dumpLines);
        List<DFData> dfDatas = diskUsageParser.parse(dumpLines);
        return new Gson().toJson(dfDatas);
    }

    @Override
    public String getBucketName() {
        return "gceasydumps-api";
    }

    @Override
    public String getXMLRootElement() {
        return "top";
    }

}
