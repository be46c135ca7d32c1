// Stand-in for the form platform's import log: messages by source row, failed bills and rows counted.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private int failCount;
    private int totalRow;

    public void log(int rowIndex, String message) {
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLog(message));
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public void fail() {
        failCount++;
    }

    public void signTotalRow(int rows) {
        totalRow += rows;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getTotalRow() {
        return totalRow;
    }

    /** One message of a row. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
