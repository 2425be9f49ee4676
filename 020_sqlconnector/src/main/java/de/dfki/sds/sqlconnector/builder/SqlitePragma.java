package de.dfki.sds.sqlconnector.builder;

public interface SqlitePragma {

    /**
     * In SQLite a negative cache_size is a size in KiB rather than a page count, so -20000 asks
     * for about 20000 KiB of page cache.
     */
    public static final SqlitePragma[] STD_PERFORMANCE = {
        Synchronous.NORMAL,
        TempStore.MEMORY,
        CacheSize.of(-20000)
    };

    public static final SqlitePragma[] READ_OLNY = {
        QueryOnly.ON,
        Synchronous.NORMAL,
        TempStore.MEMORY,
        CacheSize.of(-20000)
    };

    public default String value() {
        String n = toString();
        // For an enum, toString is the constant name. PageSize._8192 gives "8192", while
        // Synchronous.FULL stays "FULL".
        return n.startsWith("_") ? n.substring(1) : n;
    }

    public abstract String key();

    public default String stmt() {
        return "PRAGMA " + key() + " = " + value();
    }

    // ############################################################

    public enum Synchronous implements SqlitePragma {
        FULL, NORMAL, OFF;

        @Override
        public String key() {
            return "synchronous";
        }
    }


    public enum JournalMode implements SqlitePragma {
        DELETE, TRUNCATE, PERSIST, MEMORY, WAL;

        @Override
        public String key() {
            return "journal_mode";
        }
    }

    public enum PageSize implements SqlitePragma {
        _512, _1024, _2048, _4096, _8192, _16384, _32768, _65536;

        @Override
        public String key() {
            return "page_size";
        }

    }

    public static class CacheSize implements SqlitePragma {

        /**
         * Positive, so SQLite counts it as 2000 pages, unlike the negative KiB form used in the
         * presets.
         */
        public static final CacheSize DEFAULT = CacheSize.of(2000);

        public static CacheSize of(int value) {
            return new CacheSize(value);
        }

        private final int value;

        private CacheSize(int value) {
            this.value = value;
        }

        @Override
        public String key() {
            return "cache_size";
        }

        @Override
        public String value() {
            return String.valueOf(value);
        }

    }

    public enum SharedCache implements SqlitePragma {
        OFF, ON;

        @Override
        public String key() {
            return "shared_cache";
        }
    }

    public enum LockingMode implements SqlitePragma {
        NORMAL, EXCLUSIVE;

        @Override
        public String key() {
            return "locking_mode";
        }
    }

    public enum ForeignKeys implements SqlitePragma {
        ON, OFF;

        @Override
        public String key() {
            return "foreign_keys";
        }
    }

    public enum RecursiveTriggers implements SqlitePragma {
        ON, OFF;

        @Override
        public String key() {
            return "recursive_triggers";
        }
    }

    public enum TempStore implements SqlitePragma {
        DEFAULT, FILE, MEMORY;

        @Override
        public String key() {
            return "temp_store";
        }
    }

    // queries only (SELECTs)
    public enum QueryOnly implements SqlitePragma {
        OFF, ON;

        @Override
        public String key() {
            return "query_only";
        }
    }

    public static class ThreadCount implements SqlitePragma {
        /**
         * AUTO uses the String constructor to carry the word "auto". Numeric counts go through of
         * and the int constructor.
         */
        public static final ThreadCount AUTO = new ThreadCount("auto");
        public static final ThreadCount DEFAULT = ThreadCount.of(4);

        public static ThreadCount of(int value) {
            return new ThreadCount(value);
        }

        private final String value;

        private ThreadCount(String value) {
            this.value = value;
        }

        private ThreadCount(int value) {
            this.value = Integer.toString(value);
        }

        @Override
        public String key() {
            return "thread_count";
        }

        @Override
        public String value() {
            return value;
        }
    }

    public enum SelectTrace implements SqlitePragma {
        ON, OFF;

        @Override
        public String key() {
            return "parser_trace";
        }
    }

    public enum CountChanges implements SqlitePragma {
        ON, OFF;

        @Override
        public String key() {
            return "count_changes";
        }
    }

    // ############################################################

    public static String toUrlParam(SqlitePragma... pragmas) {
        String result = "";
        for (SqlitePragma p : pragmas) {
            // For example, Synchronous.OFF followed by ForeignKeys.ON yields
            // "?synchronous=OFF&foreign_keys=ON".
            result += (result.isEmpty() ? "?" : "&") + p.key() + "=" + p.value();
        }
        return result;
    }

}
