package app.soldevel;

/**
 * What one step of an update report tells the server about a path.
 */
enum ReportAction {
    /**
     * The order of the constants fixes their ordinal() and compareTo() order.
     */
    SET_PATH, DELETE_PATH, ADD_FROM
}
