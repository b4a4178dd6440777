/*
 * Describes ORDER BY terms: each SortPair renders as column, optional NOCASE collation, then ASC
 * or DESC, and SQLSelectQuery joins them with commas.
 */
package com.obletec.howler.db;

/**
 * ORDER BY terms of a select.
 */
public class Sort {
    public enum Order { ASC, DESC }

    public enum Collate { NO_CASE }

    public static class SortPair {
        private final String column;
        private final Order order;
        private final Collate collate;

        public SortPair(String column, Order order) {
            this(column, order, null);
        }

        /**
         * collate may be null, which writes no COLLATE clause.
         */
        public SortPair(String column, Order order, Collate collate) {
            this.column = column;
            this.order = order;
            this.collate = collate;
        }

        /**
         * COLLATE has to come before the direction.
         */
        @Override
        public String toString() {
            // Example: ("name", DESC, NO_CASE) gives "name COLLATE NOCASE DESC"; without collate
            // it gives "name DESC".
            return column + (collate == Collate.NO_CASE ? " COLLATE NOCASE " : " ") + order;
        }
    }
}
