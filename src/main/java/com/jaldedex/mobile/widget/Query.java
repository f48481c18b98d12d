/*
 * Holds the GraphQL documents that the widget worker sends, built once as static strings when the
 * class loads. Each list query splices in the same page size. The starred and recent queries
 * select identical project fields and differ only in their root field. The tasks query fetches
 * four aliased slices of the same task list — past due, today, upcoming and undated — using the
 * date range that NetworkWorker supplies in start and end.
 */
package com.jaldedex.mobile.widget;

public class Query {

    /**
     * Selects the current user's id and handle.
     */
    public static final String QUERY = "query UserQuery {me { id handle } }";

    /**
     * Page size spliced into every list query below. Static fields initialise in textual order, so
     * this must stay above the queries. If it were moved after them, the Integer would still be
     * null at concatenation time and the text would read "first: null".
     */
    private static Integer limit = 20;

    /**
     * Requests the first 20 starred-project edges, each with its cursor and a node carrying paths,
     * info, shared preferences, its space (id, name, color) and updated_at. The missing newlines
     * before the closing braces don't matter to GraphQL.
     */
    public static String STARRED_PROJECTS_QUERY = "query starredProjects {\n" +
            "starredProjects(first: "+limit+") {\n" +
            "edges {\n" +
            "cursor\n" +
            "node {\n" +
            "id\n" +
            "edit_path\n" +
            "view_path\n" +
            "info\n" +
            "shared_preferences\n" +
            "space {\n" +
            "id\n" +
            "name\n" +
            "color\n" +
            "}\n" +
            "updated_at\n" +
            "}" +
            "}" +
            "}" +
        "}";

    /**
     * Same selection as the starred query, rooted at recentProjects instead.
     */
    public static String RECENT_PROJECTS_QUERY = "query recentProjects {\n" +
            "recentProjects(first: "+limit+") {\n" +
            "edges {\n" +
            "cursor\n" +
            "node {\n" +
            "id\n" +
            "edit_path\n" +
            "view_path\n" +
            "info\n" +
            "shared_preferences\n" +
            "space {\n" +
            "id\n" +
            "name\n" +
            "color\n" +
            "}\n" +
            "updated_at\n" +
            "}" +
            "}" +
            "}" +
        "}";

    /**
     * $start, $end and $completed are non-null, so the request must always supply them;
     * NetworkWorker also sends type, while $assignees and $spaceIds stay unset. pastDue takes the
     * last 20 tasks whose range ends at $start. today takes those between $start and $end.
     * upcoming takes those from $end onward. noDate passes a null dateRange. Each alias returns
     * totalCount plus edges of task nodes. The alias names match the keys TaskServiceFactory
     * chooses between.
     */
    public static String TASKS_QUERY = "query TasksSummaryQuery (\n" +
                "$end: DateTimeDesc!\n" +
                "$start: DateTimeDesc!\n" +
                "$assignees: [String!]\n" +
                "$completed: Boolean!\n" +
                "$spaceIds: [String!]\n" +
                "$type: TaskFilteringType\n" +
            ") {\n" +
                "pastDue: tasks(\n" +
                    "last: "+ limit + "\n" +
                    "filterby: {\n" +
                        "dateRange: { end: $start }\n" +
                        "assignees: $assignees\n" +
                        "completed: $completed\n" +
                        "spaceIds: $spaceIds\n" +
                        "type: $type\n" +
                    "}\n" +
                ") {\n" +
                    "totalCount\n" +
                    "edges {\n" +
                        "cursor\n" +
                        "node {\n" +
                            "id\n" +
                            "node_id\n" +
                            "completed\n" +
                            "text_string\n" +
                            "end\n" +
                            "line_number\n" +
                            "document_id\n" +
                        "}\n" +
                    "}\n" +
                "}\n" +
                "today: tasks(\n" +
                    "first: "+ limit + "\n" +
                    "filterby: {\n" +
                        "dateRange: { start: $start, end: $end }\n" +
                        "assignees: $assignees\n" +
                        "completed: $completed\n" +
                        "spaceIds: $spaceIds\n" +
                        "type: $type\n" +
                    "}\n" +
                ") {\n" +
                    "totalCount\n" +
                    "edges {\n" +
                        "cursor\n" +
                        "node {\n" +
                            "id\n" +
                            "node_id\n" +
                            "completed\n" +
                            "text_string\n" +
                            "end\n" +
                            "line_number\n" +
                            "document_id\n" +
                        "}\n" +
                    "}\n" +
                "}\n" +
                "upcoming: tasks(\n" +
                    "first: "+ limit + "\n" +
                    "filterby: {\n" +
                        "dateRange: { start: $end }\n" +
                        "assignees: $assignees\n" +
                        "completed: $completed\n" +
                        "spaceIds: $spaceIds\n" +
                        "type: $type\n" +
                    "}\n" +
                ") {\n" +
                    "totalCount\n" +
                    "edges {\n" +
                        "cursor\n" +
                        "node {\n" +
                            "id\n" +
                            "node_id\n" +
                            "completed\n" +
                            "text_string\n" +
                            "end\n" +
                            "line_number\n" +
                            "document_id\n" +
                        "}\n" +
                    "}\n" +
                "}\n" +
                "noDate: tasks(\n" +
                    "first: "+ limit + "\n" +
                    "filterby: {\n" +
                        "dateRange: null\n" +
                        "assignees: $assignees\n" +
                        "completed: $completed\n" +
                        "spaceIds: $spaceIds\n" +
                        "type: $type\n" +
                    "}\n" +
                ") {\n" +
                    "totalCount\n" +
                    "edges {\n" +
                        "cursor\n" +
                        "node {\n" +
                            "id\n" +
                            "node_id\n" +
                            "completed\n" +
                            "text_string\n" +
                            "end\n" +
                            "line_number\n" +
                            "document_id\n" +
                            "}\n" +
                        "}\n" +
                    "}\n" +
                "}";
}
